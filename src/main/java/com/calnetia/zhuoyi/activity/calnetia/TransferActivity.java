/*
 * Lets the user send part of their balance to another phone number after entering their password.
 * Three text watchers keep the transfer button enabled only while all three fields are non-empty.
 * On click, the inputs are checked against the stored own phone and balance, a progress dialog is
 * shown, and doTransfer runs on a new thread. doTransfer hashes the password and queues a tagged
 * POST request. Both the success and the error callback message MyHandler, which dismisses the
 * dialog; pending requests with the tag are cancelled in onDestroy.
 */
package com.calnetia.zhuoyi.activity.calnetia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.BaseActivity;
import com.calnetia.zhuoyi.activity.MainActivity;
import com.calnetia.zhuoyi.util.ApiUrlHelper;
import com.elvavo.utils.ElvavoSimpleCrypto;
import com.calnetia.zhuoyi.util.LogUtils;
import com.calnetia.zhuoyi.util.SessionUtil;
import com.calnetia.zhuoyi.util.VolleyHelper;
import com.calnetia.zhuoyi.util.CalneTiaJsonObjectRequest;
import com.calnetia.zhuoyi.view.ProgressHUD;
import com.calnetia.zhuoyi.view.awesome.AwesomeTextView;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferActivity extends BaseActivity {

    /**
     * Tag given to the queued request; onDestroy cancels by the same literal, so the two must stay
     * equal.
     */
    private static final String TAG = "TransferActivity";
    private EditText transferPhone, transferAmount, userPassword;
    private AwesomeTextView showTransferHistory;
    private Button transfer;
    /**
     * Created on each accepted click and dismissed by MyHandler; null until the first transfer
     * attempt.
     */
    private ProgressHUD mProgressHUD;

    private final MyHandler mHandler = new MyHandler(this);

    private static class MyHandler extends Handler {
        private final WeakReference<TransferActivity> mActivity;

        public MyHandler(TransferActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        /**
         * Any message dismisses the progress dialog. The weak reference keeps a late response from
         * holding a finished activity.
         */
        @Override
        public void handleMessage(Message msg) {
            TransferActivity activity = mActivity.get();
            if (activity != null) {
                activity.mProgressHUD.dismiss();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_calnetia_transfer);

        transferPhone = (EditText) findViewById(R.id.transfer_phone);
        transferAmount = (EditText) findViewById(R.id.transfer_amount);
        userPassword = (EditText) findViewById(R.id.user_password);
        showTransferHistory = (AwesomeTextView) findViewById(R.id.btn_transfer_history);
        showTransferHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TransferActivity.this, TransferHistoryActivity.class);
                TransferActivity.this.startActivity(intent);
            }
        });

        transfer = (Button) findViewById(R.id.transfer);
        // Starts disabled; the watchers below enable it once all three fields have text.
        transfer.setEnabled(false);
        transfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences preferences = getSharedPreferences("calnetia", Context.MODE_PRIVATE);
                // Balance defaults to "0.00" when never stored, so any positive amount then fails
                // the balance check.
                String balance = preferences.getString("balance", "0.00");
                String ownPhone = preferences.getString("phone", null);

                // Checks run in order and stop at the first failure: a missing field, a number
                // shorter than 11 characters (longer is accepted), the own number, a non-positive
                // or unparsable amount, then an amount above the balance.
                if (transferPhone.getText().toString().isEmpty()
                        || transferAmount.getText().toString().isEmpty()
                        || userPassword.getText().toString().isEmpty()) {
                    Toast toast = Toast.makeText(TransferActivity.this, R.string.fill_incompletely, Toast.LENGTH_SHORT);
                    toast.show();
                } else if (transferPhone.getText().toString().length() < 11) {
                    Toast toast = Toast.makeText(TransferActivity.this, R.string.phone_number_illegal, Toast.LENGTH_SHORT);
                    toast.show();
                } else if (transferPhone.getText().toString().equals(ownPhone)) {
                    Toast toast = Toast.makeText(TransferActivity.this, R.string.unable_to_transfer_myself, Toast.LENGTH_SHORT);
                    toast.show();
                } else if (parseAmount(transferAmount.getText().toString()) <= 0) {
                    Toast toast = Toast.makeText(TransferActivity.this, R.string.transfer_amount_illegal, Toast.LENGTH_SHORT);
                    toast.show();
                } else if (Double.valueOf(transferAmount.getText().toString()) > Double.valueOf(balance)) {
                    Toast toast = Toast.makeText(TransferActivity.this, R.string.insufficient_balance, Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    mProgressHUD = ProgressHUD.show(TransferActivity.this, getString(R.string.transferring), false, null);
                    // Cancelable, so the user can close the dialog before the response arrives;
                    // the request itself is not cancelled by that.
                    mProgressHUD.setCancelable(true);
                    // 执行转账操作
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // The two exceptions come only from hashing the password; if one
                                // is thrown no request is queued and the dialog stays until
                                // cancelled.
                                doTransfer();
                            } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                }
            }
        });

        transferPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Changes the button only on transitions: an enabled button is disabled once any
                // field becomes empty, and a disabled one is enabled once all three are filled.
                if (transfer.isEnabled()) {
                    if (transferPhone.getText().toString().isEmpty()
                            || transferAmount.getText().toString().isEmpty()
                            || userPassword.getText().toString().isEmpty()) {
                        transfer.setEnabled(false);
                    }
                } else {
                    if (!transferPhone.getText().toString().isEmpty()
                            && !transferAmount.getText().toString().isEmpty()
                            && !userPassword.getText().toString().isEmpty()) {
                        transfer.setEnabled(true);
                    }
                }
            }
        });

        transferAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same rule as the phone watcher, run on edits to the amount.
                if (transfer.isEnabled()) {
                    if (transferPhone.getText().toString().isEmpty()
                            || transferAmount.getText().toString().isEmpty()
                            || userPassword.getText().toString().isEmpty()) {
                        transfer.setEnabled(false);
                    }
                } else {
                    if (!transferPhone.getText().toString().isEmpty()
                            && !transferAmount.getText().toString().isEmpty()
                            && !userPassword.getText().toString().isEmpty()) {
                        transfer.setEnabled(true);
                    }
                }
            }
        });

        userPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same rule again for edits to the password, so editing any field updates the
                // button.
                if (transfer.isEnabled()) {
                    if (transferPhone.getText().toString().isEmpty()
                            || transferAmount.getText().toString().isEmpty()
                            || userPassword.getText().toString().isEmpty()) {
                        transfer.setEnabled(false);
                    }
                } else {
                    if (!transferPhone.getText().toString().isEmpty()
                            && !transferAmount.getText().toString().isEmpty()
                            && !userPassword.getText().toString().isEmpty()) {
                        transfer.setEnabled(true);
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        VolleyHelper.cancelPendingRequest("TransferActivity");
        super.onDestroy();
    }

    /**
     * 点击 back 按钮返回
     */
    public void onBackButtonClicked(View view) {
        finish();
    }

    /**
     * Returns the parsed value, or -1 for text Double.valueOf rejects such as "1.2.3", so the
     * caller's <= 0 check treats unparsable input like a non-positive amount.
     */
    private static double parseAmount(String text) {
        try {
            return Double.valueOf(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * The request carries only the hex-encoded MD5 of the UTF-8 password bytes. Phone and amount
     * are read in getParams when the queue builds the body, not at click time.
     */
    private void doTransfer() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        final byte[] bytes = userPassword.getText().toString().getBytes("UTF-8");
        MessageDigest md = MessageDigest.getInstance("MD5");
        final String passwordMD5 = ElvavoSimpleCrypto.bytesToHex(md.digest(bytes));

        // json object request
        VolleyHelper.addToRequestQueue(new CalneTiaJsonObjectRequest(
                Request.Method.POST,
                ApiUrlHelper.TRANSFER,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // errorCode 0 means success: toast, open the main screen and finish
                            // this one. Any other code shows a generic failure toast. The session
                            // check then runs for every response that parsed.
                            if (response.getInt("errorCode") == 0) {
                                Toast.makeText(TransferActivity.this, R.string.transferring_successfully, Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(TransferActivity.this, MainActivity.class);
                                startActivity(intent);
                                finish();
                            } else {
                                Toast.makeText(TransferActivity.this, R.string.transferring_failed, Toast.LENGTH_SHORT).show();
                            }
                            SessionUtil.checkSessionInvalid(TransferActivity.this, response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Sent even when parsing failed, so the dialog is dismissed for every
                        // response that arrives.
                        mHandler.sendEmptyMessage(0);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtils.e(error.getMessage());
                        // Network or server errors are only logged, with no toast, before the
                        // dialog is dismissed.
                        mHandler.sendEmptyMessage(0);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // POST form parameters; the password entry is the hex MD5 computed in doTransfer.
                Map<String, String> params= new HashMap<>();
                params.put("phone", transferPhone.getText().toString());
                params.put("amount", transferAmount.getText().toString());
                params.put("password", passwordMD5);
                return params;
            }
        }, TAG);
    }
}
