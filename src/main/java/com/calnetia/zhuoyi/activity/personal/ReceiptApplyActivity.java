/*
 * Displays the amount passed in "applyMoney" and takes the invoice title and the receiver's name,
 * phone and address. The form is refused while any of those four fields is empty. A valid form
 * shows a cancellable progress dialog and posts APPLY_INVOICE under TAG, and the body re-reads
 * applyMoney and buy_ids from the intent when it is built. Success shows a toast and finishes;
 * failure shows the server's msg or receipt_apply_failed. Both outcomes go through
 * SessionUtil.checkSessionInvalid before MyHandler dismisses the dialog.
 */
package com.calnetia.zhuoyi.activity.personal;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.BaseActivity;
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
 * Requests an invoice for the purchases chosen in ReceiptFragmentByBill (extras "applyMoney", the
 * amount, and "buy_ids", the purchase ids joined as "3,7,"): the same APPLY_INVOICE form as the
 * by-amount tab, with type "1" and the ids.
 */
public class ReceiptApplyActivity extends BaseActivity {

    private static final String TAG = "ReceiptApplyActivity";
    private EditText receiptTitle, receiver, receiverPhone, receiverAddress;
    private ProgressHUD mProgressHUD;

    /**
     * Bound to the main thread at construction. It holds the activity weakly, so only a live
     * screen has its dialog dismissed.
     */
    private final MyHandler mHandler = new MyHandler(this);

    private static class MyHandler extends Handler {
        private final WeakReference<ReceiptApplyActivity> mActivity;

        public MyHandler(ReceiptApplyActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ReceiptApplyActivity activity = mActivity.get();
            if (activity != null) {
                activity.mProgressHUD.dismiss();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_receipt_apply);

        ((TextView) findViewById(R.id.receipt_apply_money)).setText(getIntent().getStringExtra("applyMoney"));
        receiptTitle = (EditText) findViewById(R.id.receipt_apply_title);
        receiver = (EditText) findViewById(R.id.receipt_apply_receiver);
        receiverPhone = (EditText) findViewById(R.id.receipt_apply_phone);
        receiverAddress = (EditText) findViewById(R.id.receipt_apply_address);

        Button submit = (Button) findViewById(R.id.receipt_apply_submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are not trimmed before this check, so a field holding only spaces
                // passes.
                if (receiptTitle.getText().toString().isEmpty() || receiver.getText().toString().isEmpty()
                        || receiverPhone.getText().toString().isEmpty() || receiverAddress.getText().toString().isEmpty()) {
                    Toast.makeText(ReceiptApplyActivity.this, R.string.fill_incompletely, Toast.LENGTH_SHORT).show();
                } else {
                    mProgressHUD = ProgressHUD.show(ReceiptApplyActivity.this, getString(R.string.receipt_applying), false, null);
                    mProgressHUD.setCancelable(true);
                    doApplyReceipt();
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

    private void doApplyReceipt() {
        VolleyHelper.addToRequestQueue(new CalneTiaJsonObjectRequest(Request.Method.POST, ApiUrlHelper.APPLY_INVOICE,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getInt("errorCode") == 0) {
                                Toast.makeText(ReceiptApplyActivity.this, R.string.receipt_apply_success, Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                // optString falls back to the local failure text when the response
                                // carries no msg.
                                Toast.makeText(ReceiptApplyActivity.this, response.optString("msg", getString(R.string.receipt_apply_failed)), Toast.LENGTH_SHORT).show();
                            }
                            // Checked whether the application succeeded or not, and after finish,
                            // so an invalid session is caught in either case.
                            SessionUtil.checkSessionInvalid(ReceiptApplyActivity.this, response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The last step of every path through the response, including a caught
                        // JSON error, so the dialog does not stay open.
                        mHandler.sendEmptyMessage(0);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtils.e(error.getMessage());
                        mHandler.sendEmptyMessage(0);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // amount is the applyMoney string unchanged; it is not recomputed from the
                // selected purchases.
                params.put("amount", getIntent().getStringExtra("applyMoney"));
                params.put("title", receiptTitle.getText().toString());
                params.put("receiver", receiver.getText().toString());
                params.put("phone", receiverPhone.getText().toString());
                params.put("address", receiverAddress.getText().toString());
                params.put("type", "1");
                // buy_ids is sent exactly as received, for example "3,7," with its trailing comma.
                // It is neither split nor checked here.
                params.put("buy_ids", getIntent().getStringExtra("buy_ids"));
                return params;
            }
        }, TAG);
    }
}
