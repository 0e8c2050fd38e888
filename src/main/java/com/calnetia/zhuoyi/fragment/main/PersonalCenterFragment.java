/*
 * Builds the personal center screen: a profile header and a set of rows, each opening another
 * activity. onActivityCreated finds the unread-message dot and binds every row's click to start
 * its activity with a plain Intent. onResume reloads the header each time the screen returns: it
 * reads the avatar URL and phone from the "calnetia" preferences and asks the server for sex and
 * name. It then sets the dot from the isMessageUnread flag in the same preferences. The profile
 * request carries TAG, and onDestroy cancels any such request still pending.
 */
package com.calnetia.zhuoyi.fragment.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.personal.BalanceActivity;
import com.calnetia.zhuoyi.activity.personal.BillHistoryActivity;
import com.calnetia.zhuoyi.activity.personal.MessageActivity;
import com.calnetia.zhuoyi.activity.personal.ProfileActivity;
import com.calnetia.zhuoyi.activity.personal.ReceiptActivity;
import com.calnetia.zhuoyi.activity.personal.SettingActivity;
import com.calnetia.zhuoyi.activity.calnetia.AccountRechargeActivity;
import com.calnetia.zhuoyi.activity.calnetia.FeedbackActivity;
import com.calnetia.zhuoyi.activity.calnetia.PhoneRechargeActivity;
import com.calnetia.zhuoyi.activity.calnetia.TransferActivity;
import com.calnetia.zhuoyi.util.ApiUrlHelper;
import com.calnetia.zhuoyi.util.SessionUtil;
import com.calnetia.zhuoyi.util.VolleyHelper;
import com.calnetia.zhuoyi.util.CalneTiaJsonObjectRequest;
import com.calnetia.zhuoyi.view.round.CircleImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalCenterFragment extends Fragment {

    private static final String TAG = "PersonalCenterFragment";

    /**
     * Header views. They are looked up on each loadPersonalInfo call rather than once in
     * onActivityCreated.
     */
    private CircleImageView avatar;
    private TextView name;
    private ImageView gender;
    /**
     * Unread-message dot. onResume sets it from the stored flag, and a click on the message row
     * hides it before leaving.
     */
    private ImageView redPoint;
    private TextView phoneNumber;
    private RelativeLayout gotoProfileMain;
    private RelativeLayout gotoBillHistory;
    private RelativeLayout gotoBalance;
    private RelativeLayout gotoReceipt;
    private RelativeLayout gotoMessage;
    private RelativeLayout gotoSetting;
    private RelativeLayout yimanyouchongzhi;
    private RelativeLayout guoneishoujichongzhi;
    private RelativeLayout lianxikefu;
    private RelativeLayout zhunzeng;


    public static PersonalCenterFragment newInstance() {
        return new PersonalCenterFragment();
    }

    public PersonalCenterFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_personal_center, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Found here because onResume, which runs after onActivityCreated, uses it at once.
        redPoint = (ImageView) getView().findViewById(R.id.unread_msg);
        gotoProfileMain = (RelativeLayout) getView().findViewById(R.id.pc_myinfo);
        // Each row below starts one activity with an Intent that carries no extras or flags.
        gotoProfileMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ProfileActivity.class);
                startActivity(intent);
            }
        });

        gotoBillHistory = (RelativeLayout) getView().findViewById(R.id.pc_bill_histroy);
        gotoBillHistory.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), BillHistoryActivity.class);
                startActivity(intent);

            }
        });

        gotoBalance = (RelativeLayout) getView().findViewById(R.id.pc_balance);
        gotoBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), BalanceActivity.class);
                startActivity(intent);
            }
        });

        gotoReceipt = (RelativeLayout) getView().findViewById(R.id.pc_receipt);
        gotoReceipt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ReceiptActivity.class);
                startActivity(intent);
            }
        });

        gotoMessage = (RelativeLayout) getView().findViewById(R.id.pc_message);
        gotoMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hidden at once. When the screen resumes, onResume sets it again from
                // isMessageUnread, so it reappears if that flag is still true.
                redPoint.setVisibility(View.INVISIBLE);
                Intent intent = new Intent(getActivity(), MessageActivity.class);
                startActivity(intent);
            }
        });

        gotoSetting = (RelativeLayout) getView().findViewById(R.id.pc_setting);
        gotoSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SettingActivity.class);
                startActivity(intent);
            }
        });

        // The recharge, support and transfer rows follow the same pattern as the account rows
        // above, each bound to its own activity.
        yimanyouchongzhi = (RelativeLayout) getView().findViewById(R.id.yimanyouchongzhi);
        yimanyouchongzhi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), AccountRechargeActivity.class);
                startActivity(i);
            }
        });
        guoneishoujichongzhi = (RelativeLayout) getView().findViewById(R.id.guoneishoujichongzhi);
        guoneishoujichongzhi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PhoneRechargeActivity.class);
                startActivity(intent);
            }

        });
        lianxikefu = (RelativeLayout) getView().findViewById(R.id.lianxikefu);
        lianxikefu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FeedbackActivity.class);
                startActivity(intent);

            }
        });
        zhunzeng = (RelativeLayout) getView().findViewById(R.id.zhuaneng);
        zhunzeng.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TransferActivity.class);
                startActivity(intent);
            }
        });

    }


    /**
     * Cancels requests queued under TAG, which here are the GET_INFO requests from
     * loadPersonalInfo.
     */
    @Override
    public void onDestroy() {
        VolleyHelper.cancelPendingRequest(TAG);
        super.onDestroy();
    }

    /**
     * Runs on every onResume, so the views are looked up again and a new GET_INFO request is
     * queued each time the screen returns.
     */
    private void loadPersonalInfo() {
        avatar = (CircleImageView) getView().findViewById(R.id.pc_avatar);
        name = (TextView) getView().findViewById(R.id.pc_myname);
        phoneNumber = (TextView) getView().findViewById(R.id.pc_phone_number);
        gender = (ImageView) getView().findViewById(R.id.pc_sex);
        // Avatar and phone come from the "calnetia" preferences. The avatar loads only when a URL
        // is stored. A null phone makes the TextView show empty text.
        SharedPreferences preferences = getActivity().getSharedPreferences("calnetia", Context.MODE_PRIVATE);
        String avatarUrl = preferences.getString("avatarUrl", null);
        String phone = preferences.getString("phone", null);
        if (avatarUrl != null) {
            Picasso.with(getActivity()).load(avatarUrl).into(avatar);
        }

        phoneNumber.setText(phone);
        // The server reply fills only the gender icon and the name; the avatar and phone stay as
        // read from preferences.
        VolleyHelper.addToRequestQueue(new CalneTiaJsonObjectRequest(
                Request.Method.POST,
                ApiUrlHelper.GET_INFO,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int errorCode = response.getInt("errorCode");
                            if (errorCode == 0) {
                                JSONObject entity = new JSONObject(response.getString("entity"));

                                // getString throws a JSONException if a field is missing, which
                                // skips the rest of the block, including the session check.
                                String sex = entity.getString("sex");
                                String firstName = entity.getString("firstName");
                                String LastName = entity.getString("lastName");
                                // Only the string "1" selects the male icon. Any other value,
                                // including "null", shows the female icon.
                                if (sex.equals("1")) {
                                    gender.setImageResource(R.drawable.ic_sex_male);
                                } else {
                                    gender.setImageResource(R.drawable.ic_sex_female);
                                }
                                // org.json's getString returns a JSON null as the text "null", so
                                // the name is set only when both parts are present. The parts are
                                // joined with no space, last name first: lastName "L" and
                                // firstName "F" give "LF".
                                if (!firstName.equals("null") && !LastName.equals("null")) {
                                    name.setText(LastName + firstName);
                                }

                            } else {
                                // Any non-zero errorCode shows the loading-failed toast and leaves
                                // the header as it was.
                                Toast.makeText(getActivity(), R.string.loading_failed, Toast.LENGTH_SHORT).show();
                            }
                            // Called for zero and non-zero codes alike, with the full response,
                            // after the branch above finishes.
                            SessionUtil.checkSessionInvalid(getActivity(), response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    // Network errors are dropped, so the header keeps what was read from
                    // preferences and any earlier reply.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }), TAG);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The header request is only queued here, so the dot below is set before its reply
        // arrives.
        loadPersonalInfo();
        // Read again on every resume, so the dot follows the stored flag whenever the screen
        // returns.
        boolean isMessageUnread = getActivity().getSharedPreferences("calnetia", Context.MODE_PRIVATE).getBoolean("isMessageUnread", false);
        if (isMessageUnread) {
            redPoint.setVisibility(View.VISIBLE);
        } else {
            redPoint.setVisibility(View.INVISIBLE);
        }
    }
}
