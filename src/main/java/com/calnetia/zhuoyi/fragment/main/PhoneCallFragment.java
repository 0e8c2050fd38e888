/*
 * A dial pad that builds a number in a TextView, shows the caller's country and per-minute price,
 * and checks balance with the server before placing a call. Each key press appends a character and
 * calls zoomPhoneCallNumber, which shrinks the text by 2 dip steps while it no longer fits and
 * grows it back as characters are removed. The price list is requested when the activity is
 * created: the success callback replaces mCallPrices, fills the country labels and sorts the list,
 * and the country row hands the list to the price screen. The call key posts a validity request
 * and only dials when the server reports the balance valid. Both requests share the tag
 * "PhoneCallFragment", so onDestroy cancels any still pending.
 */
package com.calnetia.zhuoyi.fragment.main;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.phone.PhoneCallContactsActivity;
import com.calnetia.zhuoyi.activity.phone.PhoneCallHistoryActivity;
import com.calnetia.zhuoyi.activity.phone.PhoneCallPriceActivity;
import com.calnetia.zhuoyi.model.phone.CallPrice;
import com.calnetia.zhuoyi.util.ApiUrlHelper;
import com.calnetia.zhuoyi.util.CharacterParser;
import com.calnetia.zhuoyi.util.DesityUtil;
import com.calnetia.zhuoyi.util.LogUtils;
import com.calnetia.zhuoyi.util.M800Util;
import com.calnetia.zhuoyi.util.SessionUtil;
import com.calnetia.zhuoyi.util.VolleyHelper;
import com.calnetia.zhuoyi.util.CalneTiaJsonObjectRequest;
import com.calnetia.zhuoyi.util.CalneTiaLocationManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Use the {@link PhoneCallFragment#newInstance} factory method to create an instance of
 * this fragment.
 */
public class PhoneCallFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = PhoneCallFragment.class.getSimpleName();

    /**
     * The dialed number lives only in this view's text. Every key handler reads it, appends or
     * trims it, and writes it back.
     */
    private TextView mPhoneCallNumber;
    private RelativeLayout mDelete;
    private LinearLayout mCountryLayout;
    private TextView mCountry;
    private TextView mOutgoingCallPrice;
    private RelativeLayout mOne;
    private RelativeLayout mTwo;
    private RelativeLayout mThree;
    private RelativeLayout mFour;
    private RelativeLayout mFive;
    private RelativeLayout mSix;
    private RelativeLayout mSeven;
    private RelativeLayout mEight;
    private RelativeLayout mNine;
    private RelativeLayout mZero;
    private RelativeLayout mStar;
    private RelativeLayout mHash;
    private RelativeLayout mCall;
    private RelativeLayout mCallHistory;
    private RelativeLayout mContact;
    /**
     * Starts as an empty list and is replaced by the parsed server response. The country row sends
     * whichever list is current at the time it is tapped.
     */
    private List<CallPrice> mCallPrices;
    /**
     * Each entry is the text length at which the font was shrunk by 2 dip, so the stack size times
     * 2 is the total size removed.
     */
    private Stack<Integer> mEllipsizeStack;
    /**
     * Current text size, applied with COMPLEX_UNIT_DIP. zoomPhoneCallNumber only shrinks it while
     * it is above 15, so it can end at 14 or 15.
     */
    private int mFontSize;

    /**
     * Android recreates fragments through a public no-argument constructor, so this one must stay.
     */
    public PhoneCallFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment PhoneCallFragment.
     */
    public static PhoneCallFragment newInstance() {
        return new PhoneCallFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_phone_call, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up here, after onCreateView has returned the inflated layout, so
        // getView() is not null.
        mPhoneCallNumber = (TextView) getView().findViewById(R.id.number);
        // Takes the starting size from the view's pixel text size, passed through
        // DesityUtil.px2dp. All later adjustments start from this value.
        mFontSize = (int) DesityUtil.px2dp(mPhoneCallNumber.getTextSize());
        mEllipsizeStack = new Stack<>();
        mDelete = (RelativeLayout) getView().findViewById(R.id.delete_number);
        mCountryLayout = (LinearLayout) getView().findViewById(R.id.country_layout);
        mCountry = (TextView) getView().findViewById(R.id.country);
        mOutgoingCallPrice = (TextView) getView().findViewById(R.id.outgoing_call_price);
        mOne = (RelativeLayout) getView().findViewById(R.id.one);
        mTwo = (RelativeLayout) getView().findViewById(R.id.two);
        mThree = (RelativeLayout) getView().findViewById(R.id.three);
        mFour = (RelativeLayout) getView().findViewById(R.id.four);
        mFive = (RelativeLayout) getView().findViewById(R.id.five);
        mSix = (RelativeLayout) getView().findViewById(R.id.six);
        mSeven = (RelativeLayout) getView().findViewById(R.id.seven);
        mEight = (RelativeLayout) getView().findViewById(R.id.eight);
        mNine = (RelativeLayout) getView().findViewById(R.id.nine);
        mZero = (RelativeLayout) getView().findViewById(R.id.zero);
        mStar = (RelativeLayout) getView().findViewById(R.id.star);
        mHash = (RelativeLayout) getView().findViewById(R.id.hash);
        mCall = (RelativeLayout) getView().findViewById(R.id.call);
        mCallHistory = (RelativeLayout) getView().findViewById(R.id.history);
        mContact = (RelativeLayout) getView().findViewById(R.id.contact);

        // Every key and the call, history and contact buttons share this fragment's onClick, which
        // dispatches by view id.
        mDelete.setOnClickListener(this);
        mOne.setOnClickListener(this);
        mTwo.setOnClickListener(this);
        mThree.setOnClickListener(this);
        mFour.setOnClickListener(this);
        mFive.setOnClickListener(this);
        mSix.setOnClickListener(this);
        mSeven.setOnClickListener(this);
        mEight.setOnClickListener(this);
        mNine.setOnClickListener(this);
        mZero.setOnClickListener(this);
        mStar.setOnClickListener(this);
        mHash.setOnClickListener(this);
        mCall.setOnClickListener(this);
        mCallHistory.setOnClickListener(this);
        mContact.setOnClickListener(this);

        // A long press clears the whole number and undoes every shrink at once. For example, from
        // 20 with three stack entries the size was 14, and adding 3 × 2 brings it back to 20.
        mDelete.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mPhoneCallNumber.setText("");
                mDelete.setVisibility(View.INVISIBLE);

                mFontSize += mEllipsizeStack.size() * 2;
                mEllipsizeStack.clear();
                mPhoneCallNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mFontSize);
                return true;
            }
        });
        // A long press on zero appends "+" instead of "0". Returning true consumes the event, so
        // the click handler does not also append "0".
        mZero.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mPhoneCallNumber.setText(mPhoneCallNumber.getText().toString() + "+");
                mDelete.setVisibility(View.VISIBLE);

                zoomPhoneCallNumber();
                return true;
            }
        });

        // Passes the list as a Serializable extra. Before the price response arrives, this is the
        // empty list created below.
        mCountryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PhoneCallPriceActivity.class);
                intent.putExtra("callPrices", (Serializable) mCallPrices);
                startActivity(intent);
            }
        });

        // Created before the fetch starts so the country row never passes null.
        mCallPrices = new ArrayList<>();

        // The thread only enqueues the request. The callbacks then run wherever the queue delivers
        // them.
        new Thread() {
            @Override
            public void run() {
                getVoiceAreaList();
            }
        }.start();

        // On API 23 and later, microphone access is a runtime permission. It is requested with
        // code 0 when not already granted.
        if (Build.VERSION.SDK_INT >= 23)
            if (getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED)
                requestPermissions(
                        new String[]{Manifest.permission.RECORD_AUDIO}, 0);
    }

    @Override
    public void onDestroy() {
        // Cancels both tagged requests so their callbacks do not touch this fragment's views after
        // it is destroyed.
        VolleyHelper.cancelPendingRequest("PhoneCallFragment");
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.contact:
                Intent intent = new Intent(getActivity(), PhoneCallContactsActivity.class);
                intent.putExtra("action", PhoneCallContactsActivity.MAKE_PHONE_CALL);
                startActivity(intent);
                break;
            case R.id.delete_number:
                // Drops the last character. The delete key is hidden again once the number is
                // empty.
                String phoneNumber = mPhoneCallNumber.getText().toString();
                phoneNumber = phoneNumber.substring(0, phoneNumber.length() - 1);
                mPhoneCallNumber.setText(phoneNumber);
                if (phoneNumber.length() < 1)
                    mDelete.setVisibility(View.INVISIBLE);

                // May grow the font back if this removal undoes an earlier shrink.
                zoomPhoneCallNumber();
                break;
            case R.id.one:
                // Each dial key follows the same three steps: append its character, show the
                // delete key, then let zoomPhoneCallNumber adjust the size.
                mPhoneCallNumber.setText(mPhoneCallNumber.getText().toString() + "1");
                mDelete.setVisibility(View.VISIBLE);
                zoomPhoneCallNumber();
                break;
            case R.id.two:
                mPhoneCallNumber.setText(mPhoneCallNumber.getText().toString() + "2");
                mDelete.setVisibility(View.VISIBLE);
                zoomPhoneCallNumber();
                break;
            case R.id.three:
                mPhoneCallNumber.setText(mPhoneCallNumber.getText().toString() + "3");
                mDelete.setVisibility(View.VISIBLE);
                zoomPhoneCallNumber();
                break;
            case R.id.four:
                mPhoneCallNumber.setText(mPhoneCallNumber.getText().toString() + "4");
                mDelete.setVisibility(View.VISIBLE);
                zoomPhoneCallNumber();
                break;
            case R.id.five:
                mPhoneCallNumber.setText(mPhoneCallNumber.getText().toString() + "5");
                mDelete.setVisibility(View.VISIBLE);
                zoomPhoneCallNumber();
                break;
            case R.id.six:
                mPhoneCallNumber.setText(mPhoneCallNumber.getText().toString() + "6");
                mDelete.setVisibility(View.VISIBLE);
                zoomPhoneCallNumber();
                break;
            case R.id.seven:
                mPhoneCallNumber.setText(mPhoneCallNumber.getText().toString() + "7");
                mDelete.setVisibility(View.VISIBLE);
                zoomPhoneCallNumber();
                break;
            case R.id.eight:
                mPhoneCallNumber.setText(mPhoneCallNumber.getText().toString() + "8");
                mDelete.setVisibility(View.VISIBLE);
                zoomPhoneCallNumber();
                break;
            case R.id.nine:
                mPhoneCallNumber.setText(mPhoneCallNumber.getText().toString() + "9");
                mDelete.setVisibility(View.VISIBLE);
                zoomPhoneCallNumber();
                break;
            case R.id.star:
                mPhoneCallNumber.setText(mPhoneCallNumber.getText().toString() + "*");
                mDelete.setVisibility(View.VISIBLE);
                zoomPhoneCallNumber();
                break;
            case R.id.zero:
                mPhoneCallNumber.setText(mPhoneCallNumber.getText().toString() + "0");
                mDelete.setVisibility(View.VISIBLE);
                zoomPhoneCallNumber();
                break;
            case R.id.hash:
                mPhoneCallNumber.setText(mPhoneCallNumber.getText().toString() + "#");
                mDelete.setVisibility(View.VISIBLE);
                zoomPhoneCallNumber();
                break;
            case R.id.call:
                // The caller's own number comes from the "phone" preference. It is null when that
                // key was never stored.
                SharedPreferences settings =
                        getActivity().getSharedPreferences("calnetia", Context.MODE_PRIVATE);
                String phone = settings.getString("phone", null);
                // The number is sent as typed, including any "*", "#" or "+".
                m800CallOutValid(mPhoneCallNumber.getText().toString(), phone);
                break;
            case R.id.history:
                startActivity(new Intent(getActivity(), PhoneCallHistoryActivity.class));
                break;
        }
    }

    /**
     * Posts to the call-validity endpoint. The callee and caller are captured only for the success
     * callback, which dials when the response allows it.
     */
    private void m800CallOutValid(final String callee, final String caller) {
        VolleyHelper.addToRequestQueue(new CalneTiaJsonObjectRequest(
                Request.Method.POST, ApiUrlHelper.M800_CALL_OUT_VALID
                , new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Only errorCode 0 is inspected further. For example, entity.valid false shows
                    // the insufficient-balance toast, and true hands both numbers to
                    // M800Util.call.
                    int errorCode = response.getInt("errorCode");
                    if (errorCode == 0) {
                        JSONObject object = response.getJSONObject("entity");
                        boolean valid = object.getBoolean("valid");
                        if (!valid) {
                            Toast.makeText(getActivity(), R.string.insufficient_balance,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            M800Util.call(getActivity(), callee, caller);
                        }
                    }
                    // Runs for every response that parses, whatever its errorCode. A missing key
                    // throws JSONException, which is only printed.
                    SessionUtil.checkSessionInvalid(getActivity(), response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors are only logged, and the user gets no message.
                LogUtils.e(error.getMessage());
            }
        }), "PhoneCallFragment");
    }

    /**
     * Makes at most one size step per call. It shrinks when the full text differs from the text
     * held by the current Layout, as when a shortened form is shown. It grows only when the length
     * is one below the length recorded at the last shrink. Example: at size 20, typing the 12th
     * character shrinks to 18 and pushes 12; deleting back to 11 matches 12 - 1, so the size
     * returns to 20 and 12 is popped.
     */
    private void zoomPhoneCallNumber() {
        if (mFontSize > 15 && !mPhoneCallNumber.getText().toString().
            equals(mPhoneCallNumber.getLayout().getText().toString())) {
            mFontSize -= 2;
            mPhoneCallNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mFontSize);
            mEllipsizeStack.push(mPhoneCallNumber.getText().length());
            return;
        }
        if (!mEllipsizeStack.isEmpty() && mPhoneCallNumber.getText().length() == mEllipsizeStack.peek() - 1) {
            mFontSize += 2;
            mPhoneCallNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mFontSize);
            mEllipsizeStack.pop();
        }
    }

    /**
     * Posts to the voice-area endpoint. On success it parses "entities" with Gson into the
     * CallPrice list, replacing mCallPrices.
     */
    private void getVoiceAreaList() {
        VolleyHelper.addToRequestQueue(new CalneTiaJsonObjectRequest(
                Request.Method.POST, ApiUrlHelper.GET_VOICE_AREA_LIST
                , new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int errorCode = response.getInt("errorCode");
                    if (errorCode == 0) {
                        Gson gson = new Gson();
                        mCallPrices = gson.fromJson(response.getJSONArray("entities").toString()
                                , new TypeToken<List<CallPrice>>() {
                                }.getType());

                        SharedPreferences settings = getActivity().getSharedPreferences(
                                "calnetia", Context.MODE_PRIVATE);
                        // The "voip" preference defaults to 0. Together with the location country
                        // it decides whether the name and price texts are filled.
                        int voip = settings.getInt("voip", 0);
                        boolean findVoice = false;
                        CallPrice cn = null;
                        // Looks for the entry whose code matches the location's country code,
                        // ignoring case. If found, the row is made visible. The texts are set only
                        // when voip is 1 or the country is not CN, so with location "CN" and voip
                        // 0 the row shows without new text.
                        for (CallPrice callPrice : mCallPrices) {
                            CalneTiaLocationManager manager = CalneTiaLocationManager.getInstance();
                            if (manager.countryCode != null
                                    && manager.countryCode.equalsIgnoreCase(callPrice.getCode())) {
                                if (voip == 1 || !manager.countryCode.equalsIgnoreCase("CN")) {
                                    mCountry.setText(callPrice.getName());
                                    mOutgoingCallPrice.setText(String.valueOf(callPrice.getCallPrice()) + "元/分钟");
                                }

                                mCountryLayout.setVisibility(View.VISIBLE);
                                mOutgoingCallPrice.setVisibility(View.VISIBLE);
                                findVoice = true;
                            }

                            // Remembers the CN entry as the fallback for when no entry matches the
                            // location. If several entries have that code, the last one wins.
                            if (callPrice.getCode() != null && callPrice.getCode().equalsIgnoreCase("CN")) {
                                cn = callPrice;
                            }

                            // The sort letter is the first character of CharacterParser's result,
                            // uppercased. For example, a result beginning with "b" gives "B",
                            // while a digit or symbol gives "#".
                            String pinyin = CharacterParser.getInstance().getSelling(callPrice.getName());
                            String sortString = pinyin.substring(0, 1).toUpperCase();
                            if (sortString.matches("[A-Z]"))
                                callPrice.setSortLetter(sortString.toUpperCase());
                            else
                                callPrice.setSortLetter("#");
                        }

                        // Handles the case where no entry matched the location. With a CN entry
                        // the row is shown, and its texts are set only when voip is 1. Without
                        // one, the row is shown empty when voip is 0 and stays as it was
                        // otherwise.
                        if (!findVoice) {
                            if (cn != null) {
                                if (voip == 1) {
                                    mCountry.setText(cn.getName());
                                    mOutgoingCallPrice.setText(String.valueOf(cn.getCallPrice()) + "元/分钟");
                                }

                                mCountryLayout.setVisibility(View.VISIBLE);
                                mOutgoingCallPrice.setVisibility(View.VISIBLE);
                            }
                            else if (voip == 0) {
                                mCountryLayout.setVisibility(View.VISIBLE);
                                mOutgoingCallPrice.setVisibility(View.VISIBLE);
                            }
                        }

                        // Sorts the list in place with the price screen's comparator, after every
                        // entry has been given its sort letter.
                        Collections.sort(mCallPrices, new PhoneCallPriceActivity.CallPricesComparator());
                    }
                    // Like the call-validity callback, this passes every parsed response to the
                    // session check, whatever its errorCode.
                    SessionUtil.checkSessionInvalid(getActivity(), response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtils.e(error.getMessage());
            }
        }), "PhoneCallFragment");
    }
}
