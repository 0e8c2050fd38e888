/*
 * Lets the user top up the account with a stored-value card key. The recharge button checks that
 * the key is non-empty, shows a progress overlay and starts a thread that queues a Volley POST
 * tagged with TAG. Both the response callback and the error callback post an empty message to
 * MyHandler, which dismisses the overlay, so each request ends with the overlay closed. On success
 * the host activity is replaced by MainActivity, and onDestroy cancels any request still queued
 * under the same tag.
 */
package com.calnetia.zhuoyi.fragment.calnetia;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.MainActivity;
import com.calnetia.zhuoyi.util.ApiUrlHelper;
import com.calnetia.zhuoyi.util.LogUtils;
import com.calnetia.zhuoyi.util.SessionUtil;
import com.calnetia.zhuoyi.util.VolleyHelper;
import com.calnetia.zhuoyi.util.CalneTiaJsonObjectRequest;
import com.calnetia.zhuoyi.view.ProgressHUD;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账户充值的储值卡定额页面
 */
public class AccountRechargeFragmentByCard extends Fragment {


    /**
     * Used both to tag the queued request and to cancel it in onDestroy; the two uses must match
     * for pending requests to be dropped.
     */
    private static final String TAG = "AccountRechargeFragmentByCard";

    private EditText cardkey;
    private Button recharge;
    private ProgressHUD mProgressHUD;
    /**
     * It holds only a weak reference, so a queued dismiss message does not keep a destroyed
     * fragment reachable.
     */
    private final MyHandler mHandler = new MyHandler(this);


    public static AccountRechargeFragmentByCard newInstance() {
        return new AccountRechargeFragmentByCard();
    }

    public AccountRechargeFragmentByCard() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calnetia_account_recharge_by_card, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //初始化
        cardkey = (EditText)getView().findViewById(R.id.card_key);
        recharge = (Button)getView().findViewById(R.id.account_recharge_by_card);

        //创建充值按钮监听
        recharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //监听储值卡密码长度
                if (cardkey.getText().toString().length() < 1) {
                    // Reached only for an empty field; a key of a single space has length 1,
                    // passes this check and is sent unchanged.
                    Toast.makeText(getActivity(),R.string.card_hint,Toast.LENGTH_SHORT).show();
                } else {
                    //发送定额请求
                    mProgressHUD = ProgressHUD.show(getActivity(), getString(R.string.recharging), false, null);
                    // Making the overlay cancelable does not touch the request; its callback still
                    // sends the dismiss message.
                    mProgressHUD.setCancelable(true);
                    new Thread() {
                        @Override
                        public void run() {
                            rechargeByCard();
                        }
                    }.start();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Cancelling by tag stops delivery of a response that would otherwise call getActivity()
        // and show toasts after the fragment is gone.
        VolleyHelper.cancelPendingRequest(TAG);
        super.onDestroy();
    }

    /**
     * errorCode 0 means success: a toast, MainActivity started and the host activity finished. Any
     * other code shows the failure toast. The session check runs for both outcomes, and a
     * JSONException, for example when errorCode is absent, skips straight to the dismiss message.
     */
    private void rechargeByCard() {
        //用Volley发送充值卡充值的请求
        VolleyHelper.addToRequestQueue(new CalneTiaJsonObjectRequest(Request.Method.POST, ApiUrlHelper.ACCOUNT_RECHARGE, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                //请求返回码
                try {
                    if (response.getInt("errorCode") == 0) {
                        Toast.makeText(getActivity(), R.string.recharging_successfully, Toast.LENGTH_SHORT).show();
                        //返回主界面
                        Intent i = new Intent(getActivity(), MainActivity.class);
                        startActivity(i);
                        getActivity().finish();

                    } else {
                        Toast.makeText(getActivity(), R.string.recharging_failed, Toast.LENGTH_SHORT).show();
                    }

                    SessionUtil.checkSessionInvalid(getActivity(),response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Sent after the try block so the overlay closes whether parsing succeeded or
                // threw.
                mHandler.sendEmptyMessage(0);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtils.e(error.getMessage());
                // On a network error only the message is logged and the overlay dismissed; no
                // toast is shown.
                mHandler.sendEmptyMessage(0);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                //提交的内容：充值金额amount，卡密码code，充值方式type(0代表储值卡）
                //储值卡充值时充值金额为空字符串
                params.put("amount","");
                // The key is read when Volley builds the request body, not at the moment the
                // button was pressed.
                params.put("code",cardkey.getText().toString());
                params.put("type","0");
                return params;
            }
        },TAG);
    }

    /**
     * Closes the overlay for any message it receives; the message code is not inspected.
     */
    private static class MyHandler extends Handler {

        private final WeakReference<AccountRechargeFragmentByCard> mFragment;

        public MyHandler(AccountRechargeFragmentByCard fragment) {
            mFragment = new WeakReference<AccountRechargeFragmentByCard>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            AccountRechargeFragmentByCard fragment = mFragment.get();
            // If the fragment has already been collected, the message is dropped.
            if (fragment != null) {
                fragment.mProgressHUD.dismiss();
            }
        }
    }
}
