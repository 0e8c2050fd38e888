/*
 * Shows the order received in the intent extras next to the stored balance. On pay it compares the
 * two: a short balance opens a dialog whose positive button starts AccountRechargeActivity;
 * otherwise a cancellable progress dialog opens and BUY_CARD is posted under TAG. The request body
 * is rebuilt from the same extras plus mTotal, so the posted order matches what was displayed. On
 * success the user returns to MainActivity; on failure the server's msg is shown when present.
 * Every callback then dismisses the dialog through MyHandler, and onDestroy cancels any pending
 * requests.
 */
package com.calnetia.zhuoyi.activity.market;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.BaseActivity;
import com.calnetia.zhuoyi.activity.MainActivity;
import com.calnetia.zhuoyi.activity.calnetia.AccountRechargeActivity;
import com.calnetia.zhuoyi.util.ApiUrlHelper;
import com.calnetia.zhuoyi.util.CalneTiaJsonObjectRequest;
import com.calnetia.zhuoyi.util.LogUtils;
import com.calnetia.zhuoyi.util.SessionUtil;
import com.calnetia.zhuoyi.util.VolleyHelper;
import com.calnetia.zhuoyi.view.ProgressHUD;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Pays a SIM card order from SIMFragment with the account balance (BUY_CARD). The order comes in
 * the extras type, name, phone, quantity, province, address (city and street) and total. A balance
 * below the total offers the top-up instead; a paid order returns to MainActivity.
 */
public class SIMPaymentActivity extends BaseActivity {

    private static final String TAG = "SIMPaymentActivity";
    private ProgressHUD mProgressHUD;
    /**
     * The order total from the "total" extra, or 0 when the extra is absent. It drives the
     * display, the balance check and the amount param.
     */
    private double mTotal;

    /**
     * Created on the main thread, so handleMessage dismisses the dialog there. The weak reference
     * means the handler never holds the activity strongly.
     */
    private final MyHandler mHandler = new MyHandler(this);

    private static class MyHandler extends Handler {
        private final WeakReference<SIMPaymentActivity> mActivity;

        public MyHandler(SIMPaymentActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SIMPaymentActivity activity = mActivity.get();
            if (activity != null) {
                activity.mProgressHUD.dismiss();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market_sim_payment);

        final Intent order = getIntent();
        // Read as a double extra. If total was put under another type, the default 0 is returned
        // instead.
        mTotal = order.getDoubleExtra("total", 0);
        ((TextView) findViewById(R.id.sim_payment_type)).setText(order.getStringExtra("type"));
        ((TextView) findViewById(R.id.sim_payment_quantity)).setText(order.getStringExtra("quantity"));
        ((TextView) findViewById(R.id.sim_payment_name)).setText(order.getStringExtra("name"));
        ((TextView) findViewById(R.id.sim_payment_phone)).setText(order.getStringExtra("phone"));
        ((TextView) findViewById(R.id.sim_payment_address)).setText(order.getStringExtra("province") + order.getStringExtra("address"));
        ((TextView) findViewById(R.id.sim_payment_total)).setText(String.format("%.2f", mTotal));
        ((TextView) findViewById(R.id.sim_payment_balance)).setText(getBalance());

        Button pay = (Button) findViewById(R.id.sim_payment_pay);
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored string is read and parsed again on every tap rather than cached.
                // Example: a balance of "30.00" against a total of 45.5 gives 30.0 < 45.5, so the
                // dialog opens and no request is sent.
                if (Double.parseDouble(getBalance()) < mTotal) {
                    new AlertDialog.Builder(SIMPaymentActivity.this)
                            .setTitle(R.string.pop_window_title)
                            .setPositiveButton(R.string.pop_window_mashangchongzhi, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(SIMPaymentActivity.this, AccountRechargeActivity.class));
                                }
                            })
                            .setNegativeButton(R.string.pop_window_zaiguangguang, null)
                            .show();
                } else {
                    mProgressHUD = ProgressHUD.show(SIMPaymentActivity.this, getString(R.string.sim_paying), false, null);
                    mProgressHUD.setCancelable(true);
                    doPay();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        VolleyHelper.cancelPendingRequest(TAG);
        super.onDestroy();
    }

    public void onBackButtonClicked(View view) {
        finish();
    }

    private String getBalance() {
        return getSharedPreferences("calnetia", MODE_PRIVATE).getString("balance", "0.00");
    }

    private void doPay() {
        VolleyHelper.addToRequestQueue(new CalneTiaJsonObjectRequest(
                Request.Method.POST,
                ApiUrlHelper.BUY_CARD,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getInt("errorCode") == 0) {
                                Toast.makeText(SIMPaymentActivity.this, R.string.sim_pay_success, Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(SIMPaymentActivity.this, MainActivity.class);
                                // CLEAR_TOP finishes the activities above an existing
                                // MainActivity, which drops this payment screen and those opened
                                // above the home screen from the stack.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                            } else {
                                // optString falls back to sim_pay_failed when the response carries
                                // no msg.
                                Toast.makeText(SIMPaymentActivity.this, response.optString("msg", getString(R.string.sim_pay_failed)), Toast.LENGTH_SHORT).show();
                            }
                            // Runs after either branch, so a response that reports an invalid
                            // session is handled even when the payment failed.
                            SessionUtil.checkSessionInvalid(SIMPaymentActivity.this, response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        mHandler.sendEmptyMessage(0);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtils.e(error.getMessage());
                        mHandler.sendEmptyMessage(0);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Reads the activity's own intent when the body is built. A missing extra is put
                // into the map as a null value.
                Intent order = getIntent();
                Map<String, String> params = new HashMap<>();
                params.put("type", order.getStringExtra("type"));
                params.put("name", order.getStringExtra("name"));
                params.put("phone", order.getStringExtra("phone"));
                params.put("quantity", order.getStringExtra("quantity"));
                params.put("province", order.getStringExtra("province"));
                params.put("address", order.getStringExtra("address"));
                // String.valueOf(double) sends Java's plain form, so 45.5 goes as "45.5" and not
                // in the two-decimal form shown on screen.
                params.put("amount", String.valueOf(mTotal));
                return params;
            }
        }, TAG);
    }
}
