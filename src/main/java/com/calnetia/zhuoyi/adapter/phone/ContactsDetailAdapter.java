/*
 * Lists a contact's phone numbers, and each row acts on a tap according to the mode chosen at
 * construction. In GET_PHONE_NUMBER mode the number goes to a listener registered through
 * setOnContactClickListener. In MAKE_PHONE_CALL mode the adapter reads the user's stored number,
 * asks the server in a Volley POST whether the call may go out, and only then starts it through
 * M800Util. The context must be an Activity, because the response handler casts it for the session
 * check.
 */
package com.calnetia.zhuoyi.adapter.phone;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.phone.PhoneCallContactsActivity;
import com.calnetia.zhuoyi.util.ApiUrlHelper;
import com.calnetia.zhuoyi.util.LogUtils;
import com.calnetia.zhuoyi.util.M800Util;
import com.calnetia.zhuoyi.util.SessionUtil;
import com.calnetia.zhuoyi.util.VolleyHelper;
import com.calnetia.zhuoyi.util.CalneTiaJsonObjectRequest;
import com.calnetia.zhuoyi.view.awesome.AwesomeTextView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactsDetailAdapter extends BaseAdapter {
    private static final String TAG = "ContactsDetailAdapter";
    private List<String> mPhoneNumbers;
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * One of PhoneCallContactsActivity's mode constants; any other value makes taps do nothing.
     */
    private int mAction;

    /**
     * Null until setOnContactClickListener is called. It is read at tap time, so a listener
     * registered after the rows are built still takes effect.
     */
    private OnContactClickListener mOnContactClickListener;

    public interface OnContactClickListener {
        void onClick(String number);
    }

    public ContactsDetailAdapter(Context context, List<String> phoneList, int action) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mPhoneNumbers = phoneList;
        mAction = action;
    }

    @Override
    public int getCount() {
        return mPhoneNumbers.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.item_phone_call_contacts_detail, null);
        final String phoneNumber = mPhoneNumbers.get(position);
        if (phoneNumber != null) {
            AwesomeTextView phoneIcon = (AwesomeTextView) view.findViewById(R.id.phone_icon);
            TextView phone_number = (TextView) view.findViewById(R.id.phone_number);
            // Numbers shorter than 11 characters get the phone glyph at the header button font
            // size. Longer ones keep the icon the layout defines.
            if (phoneNumber.length() < 11) {
                phoneIcon.setText(mContext.getString(R.string.fa_phone));
                phoneIcon.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        mContext.getResources().getDimensionPixelSize(R.dimen.header_btn_font_size));
            }
            phone_number.setText(phoneNumber);
        }
        // The click handler captures this row's number, so each row acts on its own entry.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (mAction) {
                    case PhoneCallContactsActivity.GET_PHONE_NUMBER:
                        // In this mode a tap with no registered listener is ignored.
                        if (mOnContactClickListener != null) {
                            mOnContactClickListener.onClick(phoneNumber);
                        }
                        break;
                    case PhoneCallContactsActivity.MAKE_PHONE_CALL:
                        // The caller is the number saved under "phone" in the private "calnetia"
                        // preferences, with "86" prefixed, so a stored 1234 becomes 861234.
                        SharedPreferences sharedPreferences = mContext.getSharedPreferences("calnetia", Context.MODE_PRIVATE);
                        String caller = "86" + sharedPreferences.getString("phone", null);
                        m800CallOutValid(phoneNumber, caller);
                        break;
                    default:
                        break;
                }
            }
        });
        return view;
    }

    public void setOnContactClickListener(OnContactClickListener l) {
        mOnContactClickListener = l;
    }

    /**
     * Posts the validity check and acts in the response callback. errorCode 0 with valid false
     * shows the insufficient-balance toast, and valid true places the call from caller to callee.
     * A nonzero errorCode shows nothing, and network failures are only logged.
     */
    private void m800CallOutValid(final String callee, final String caller) {
        CalneTiaJsonObjectRequest request = new CalneTiaJsonObjectRequest(Request.Method.POST, ApiUrlHelper.M800_CALL_OUT_VALID,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int errorCode = response.getInt("errorCode");
                            if (errorCode == 0) {
                                JSONObject entity = response.getJSONObject("entity");
                                boolean valid = entity.getBoolean("valid");
                                if (!valid) {
                                    Toast.makeText(mContext, R.string.insufficient_balance, Toast.LENGTH_SHORT).show();
                                } else {
                                    M800Util.call(mContext, callee, caller);
                                }
                            }
                            // The session check runs for every parsed response, whatever its
                            // errorCode, but is skipped when a missing key throws JSONException
                            // first.
                            SessionUtil.checkSessionInvalid((Activity) mContext, response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtils.e(error.getMessage());
                    }
                });
        // The request is queued under TAG, this adapter's class-name tag.
        VolleyHelper.addToRequestQueue(request, TAG);
    }
}
