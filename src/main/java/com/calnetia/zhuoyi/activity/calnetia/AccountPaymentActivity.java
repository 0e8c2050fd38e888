/*
 * Shows a bottom payment picker for recharging the account. Tapping a channel posts the amount
 * from the launching intent, with a type code, to the recharge endpoint, then passes the returned
 * order data to the matching payment SDK. Alipay runs on a background thread and reports back
 * through a weak-reference handler, UnionPay reports through onActivityResult, and the WeChat
 * request is only sent from here. On success either reporting path sets result code 100 and closes
 * the screen. Pending Volley requests carry TAG and are cancelled in onDestroy.
 */
package com.calnetia.zhuoyi.activity.calnetia;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.BaseActivity;
import com.calnetia.zhuoyi.model.payment.Alipay;
import com.calnetia.zhuoyi.model.payment.WeiXinPay;
import com.calnetia.zhuoyi.util.ApiUrlHelper;
import com.calnetia.zhuoyi.util.LogUtils;
import com.calnetia.zhuoyi.util.SessionUtil;
import com.calnetia.zhuoyi.util.VolleyHelper;
import com.calnetia.zhuoyi.util.CalneTiaJsonObjectRequest;
import com.calnetia.zhuoyi.util.alipay.PayResult;
import com.calnetia.zhuoyi.view.ProgressHUD;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountPaymentActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Used both for logging and as the Volley request tag, so onDestroy cancels only this screen's
     * requests.
     */
    private static final String TAG = "AccountPaymentActivity";

    /**
     * Passed as the mode argument of UPPayAssistEx.startPay.
     */
    private static final String UNIONPAY_MODE_PRODUCTION = "00";
    private static final String UNIONPAY_MODE_DEVELOPMENT = "01";

    /**
     * Created with a null app id; registerApp is called with the server-supplied app id just
     * before each sendReq.
     */
    final IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain the alipay, weixin_pay and union_pay rows, or the casts and
        // setOnClickListener calls below throw.
        setContentView(R.layout.popup_bottom_payment);

        RelativeLayout rl_alipay = (RelativeLayout) findViewById(R.id.alipay);
        rl_alipay.setOnClickListener(this);

        RelativeLayout rl_weixin = (RelativeLayout) findViewById(R.id.weixin_pay);
        rl_weixin.setOnClickListener(this);

        RelativeLayout rl_unionpay = (RelativeLayout) findViewById(R.id.union_pay);
        rl_unionpay.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // Cancelling before teardown keeps a late recharge response from starting a payment for an
        // activity that is already finishing.
        VolleyHelper.cancelPendingRequest(TAG);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Each row maps to a type code that is sent to the server and also picks the SDK in
        // onResponse: "1" Alipay, "2" WeChat, "3" UnionPay.
        switch (v.getId()) {
            case R.id.alipay:
                pay("1");
                break;
            case R.id.weixin_pay:
                pay("2");
                break;
            case R.id.union_pay:
                pay("3");
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch the child views don't consume, such as one outside the payment rows, closes
        // the picker.
        finish();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results without an intent are ignored, so only the payment plugin's answer with extras
        // reaches the parsing below.
        if (data == null) {
            return;
        }

        // The three outcomes below are compared case-insensitively; any other value is only logged
        // and leaves the screen open.
        String str = data.getExtras().getString("pay_result");
        LogUtils.d(str + ": " + data.toString());

        if (str.equalsIgnoreCase("success")) {
            Toast.makeText(this, R.string.paying_successfully, Toast.LENGTH_SHORT).show();
            setResult(100);//充值成功以后跳回 充值的activity
            finish();
        } else if (str.equalsIgnoreCase("fail")) {
            Toast.makeText(this, R.string.paying_failed, Toast.LENGTH_LONG).show();
        } else if (str.equalsIgnoreCase("cancel")) {
            Toast.makeText(this, R.string.paying_cancelled, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Static, with a weak reference, so a queued Alipay message does not keep a finished activity
     * alive; if the activity is gone the message is dropped.
     */
    private static class MyHandler extends Handler {

        private final WeakReference<AccountPaymentActivity> mActivity;

        public MyHandler(AccountPaymentActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AccountPaymentActivity activity = mActivity.get();
            if (null != activity) {
                switch (msg.what) {
                    case 1: // Alipay result
                        // Parses the raw string returned by PayTask.pay; only its status field
                        // decides what happens next.
                        PayResult payResult = new PayResult((String) msg.obj);
                        payResult.getResult();
                        String resultStatus = payResult.getResultStatus();
                        // "9000" is handled as success (result 100, then finish). "8000" shows the
                        // pay_confirmation text and keeps the screen open. Every other status,
                        // including null, shows the failure toast.
                        if (TextUtils.equals(resultStatus, "9000")) {
                            Toast.makeText(activity, R.string.paying_successfully,
                                    Toast.LENGTH_SHORT).show();
                            activity.setResult(100);
                            activity.finish();
                        } else if (TextUtils.equals(resultStatus, "8000")) {
                            Toast.makeText(activity, R.string.pay_confirmation, Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            Toast.makeText(activity, R.string.paying_failed, Toast.LENGTH_SHORT)
                                    .show();
                        }
                        break;
                    case 2: // query result
                        // Appends msg.obj to the check_result text by string concatenation.
                        Toast.makeText(activity, activity.getString(R.string.check_result)
                                + msg.obj, Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
        }
    }


    /**
     * Built during field initialisation on the thread that creates the activity, so its messages
     * are handled on the main thread, where toasts and finish are allowed.
     */
    private final Handler mHandler = new MyHandler(this);

    /**
     * Shows the progress overlay, then queues a POST whose listeners both dismiss it. In
     * onResponse the dismiss sits after the try block, so a JSONException still removes the
     * overlay.
     */
    private void pay(String dataType) {
        // Copied to a final local so the anonymous listener and getParams can read it.
        final String type = dataType;
        final ProgressHUD progressHUD = ProgressHUD.show(this, getString(R.string.generating_order), true, null);
        VolleyHelper.addToRequestQueue(new CalneTiaJsonObjectRequest(
                Request.Method.POST,
                ApiUrlHelper.ACCOUNT_RECHARGE,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A non-zero errorCode shows the server's "msg" text and starts no
                            // payment.
                            if (response.getInt("errorCode") == 0) {
                                switch (type) {
                                    case "1":
                                        // For Alipay, "entity" is read as a JSON string, and its
                                        // order info is passed unchanged to PayTask on a worker
                                        // thread.
                                        Alipay ali = new Gson().fromJson(response.getString("entity"), Alipay.class);
                                        String aliInfo = ali.getAlipayInfo();

                                        doAlipayThread(aliInfo);
                                        break;
                                    case "2":
                                        // The WeChat prepay fields are copied one-to-one into
                                        // PayReq; the outcome of sendReq is not handled in this
                                        // class.
                                        WeiXinPay wxPayData = new Gson().fromJson(response.getString("entity"), WeiXinPay.class);
                                        PayReq request = new PayReq();
                                        request.appId = wxPayData.getAppId();
                                        request.partnerId = wxPayData.getPartnerId();
                                        request.prepayId = wxPayData.getPrepayId();
                                        request.packageValue = wxPayData.getPackageValue();
                                        request.nonceStr = wxPayData.getNonceStr();
                                        request.timeStamp = wxPayData.getTimeStamp();
                                        request.sign = wxPayData.getSign();
                                        msgApi.registerApp(request.appId);
                                        msgApi.sendReq(request);
                                        break;
                                    case "3":
                                        // For UnionPay, "no" inside the entity object is the
                                        // transaction number. When the plugin is missing, it is
                                        // installed and the break skips payment, so the user must
                                        // tap again afterwards.
                                        String tn = response.getJSONObject("entity").getString("no");
                                        if (!UPPayAssistEx.checkInstalled(AccountPaymentActivity.this)) {
                                            //启动内置插件安装控件
                                            installUPPayPlugin();
                                            break;
                                        }
                                        // A null or empty number launches nothing, but the overlay
                                        // is still dismissed below.
                                        if (null != tn && !tn.isEmpty()) {
                                            UPPayAssistEx.startPay(AccountPaymentActivity.this, null, null, tn, UNIONPAY_MODE_PRODUCTION);
                                        }
                                        break;
                                }

                            } else {
                                Toast.makeText(AccountPaymentActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                            }
                            // Runs after both branches, after any payment SDK has already been
                            // started.
                            SessionUtil.checkSessionInvalid(AccountPaymentActivity.this, response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        progressHUD.dismiss();
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or request errors are only logged and the overlay dismissed; the
                        // user sees no message.
                        LogUtils.e(error.getMessage());
                        progressHUD.dismiss();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("amount", AccountPaymentActivity.this.getIntent().getStringExtra("money"));
                params.put("type", type);

                return params;
            }
        }, TAG);
    }

    /**
     * PayTask.pay blocks until the Alipay flow ends, so it runs on a new thread. The result is
     * posted as what=1 to mHandler, which handles it back on the main thread.
     */
    private void doAlipayThread(final String info) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(AccountPaymentActivity.this);
                String result = alipay.pay(info);

                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();

    }

    private void installUPPayPlugin() {
        // Copies the bundled plugin APK from assets to a calnetia folder on external storage;
        // mkdirs creates that folder when it doesn't exist yet.
        File file = new File(Environment.getExternalStorageDirectory() + "/calnetia/UPPayPluginEx.apk");
        file.getParentFile().mkdirs();

        try {
            InputStream is = getAssets().open("UPPayPluginEx.apk");
            OutputStream os = new FileOutputStream(file);

            // Copies in 1024-byte chunks until read returns no more bytes.
            byte[] buf = new byte[1024];
            int len;
            while((len = is.read(buf)) > 0) {
                os.write(buf, 0, len);
            }

            os.close();
            is.close();
        } catch (IOException e) {
            // A copy error is only printed, and the install intent below is still started.
            e.printStackTrace();
        }

        // The package-archive MIME type makes the system installer handle the copied file.
        startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file),
                "application/vnd.android.package-archive"));
    }

}
