/*
 * Lets a signed-in user change their password. A save click checks the three fields, shows a
 * cancelable progress dialog and starts a background thread. That thread hashes the old and new
 * passwords and posts them, with the phone number from preferences, as one request tagged with
 * TAG. Every response path sends an empty message to mHandler, which dismisses the dialog, and a
 * successful change also logs the account out. The shared tag lets onDestroy cancel a request that
 * is still pending.
 */
package com.calnetia.zhuoyi.activity.personal;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.BaseActivity;
import com.calnetia.zhuoyi.service.account.AccountService;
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

public class ChangePasswordActivity extends BaseActivity {

    /**
     * Serves as the Volley request tag for cancellation and is also passed to doLogout.
     */
    private static final String TAG = "ChangePasswordActivity";
    
    private AwesomeTextView save;

    private EditText oldPassword;
    private EditText newPassword;
    private EditText reNewPassword;
    /**
     * A new dialog is created on each valid save click, and the handler dismisses whichever one
     * was created last.
     */
    private ProgressHUD mProgressHUD;

    /**
     * Built when the activity is constructed, so it uses the default constructor's looper of the
     * thread that created the activity; it holds the activity only weakly.
     */
    private final MyHandler mHandler = new MyHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_change_password);

        oldPassword = (EditText) findViewById(R.id.old_password);
        newPassword = (EditText) findViewById(R.id.new_password);
        reNewPassword = (EditText) findViewById(R.id.new_re_password);
        save = (AwesomeTextView) findViewById(R.id.save_change_password);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptiness is checked before the match test, so a blank field always gives
                // fill_incompletely even if the other two differ.
                if (!oldPassword.getText().toString().isEmpty() && !newPassword.getText().toString().isEmpty() && !reNewPassword.getText().toString().isEmpty()) {
                    // An exact string comparison: "abc" and "abc " count as different, and then
                    // nothing is sent.
                    if (!newPassword.getText().toString().equals(reNewPassword.getText().toString())) {
                        Toast.makeText(ChangePasswordActivity.this, R.string.password_inconsistent, Toast.LENGTH_SHORT).show();
                    } else {
                        mProgressHUD = ProgressHUD.show(ChangePasswordActivity.this, getString(R.string.changing), false, null);
                        // Lets the user dismiss the dialog.
                        mProgressHUD.setCancelable(true);
                        // Hashing and queuing run off the UI thread. If either caught exception is
                        // thrown, nothing is queued and no message reaches the handler.
                        new Thread() {

                            @Override
                            public void run() {
                                try {
                                    updatePassword();
                                } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
                                    e.printStackTrace();
                                }
                            }
                        }.start();
                    }
                } else {
                    Toast.makeText(ChangePasswordActivity.this, R.string.fill_incompletely, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cancels every request queued with TAG, so its callbacks do not run after the activity is
        // gone.
        VolleyHelper.cancelPendingRequest(TAG);
        super.onDestroy();
    }

    public void onBackButtonClicked(View view) {
        finish();
    }
    
    private void updatePassword() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        // Returns null if no phone was ever stored, and that value is put into the request as is.
        final String phone = getSharedPreferences("calnetia", MODE_PRIVATE).getString("phone", null);

        // A fixed UTF-8 encoding makes the same password give the same bytes, and so the same
        // digest, whatever the platform default charset is.
        byte[] oldPasswordBytes = oldPassword.getText().toString().getBytes("UTF-8");
        byte[] newPasswordBytes = newPassword.getText().toString().getBytes("UTF-8");

        // The server expects hex-encoded MD5 digests of both passwords
        MessageDigest md = MessageDigest.getInstance("MD5");
        // digest() finishes the hash and resets md, so the same instance can be reused for the new
        // password on the next line.
        final String oldPasswordMD5 = ElvavoSimpleCrypto.bytesToHex(md.digest(oldPasswordBytes));
        final String newPasswordMD5 = ElvavoSimpleCrypto.bytesToHex(md.digest(newPasswordBytes));

        // The hashes and phone are final locals because the anonymous request reads them in
        // getParams, which runs when the request body is built.
        VolleyHelper.addToRequestQueue(new CalneTiaJsonObjectRequest(Request.Method.POST, ApiUrlHelper.UPDATE_PASSWORD, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Only errorCode 0 counts as success; any other code is reported as a wrong
                    // old password.
                    if (response.getInt("errorCode") == 0) {
                        // Both branches send the message, so the dialog closes whatever the
                        // outcome.
                        mHandler.sendEmptyMessage(0);
                        Toast.makeText(ChangePasswordActivity.this, R.string.changing_successfully_and_relogin, Toast.LENGTH_SHORT).show();
                        AccountService accountService = new AccountService();
                        // Ends the session after a successful change, so the user must log in
                        // again with the new password.
                        accountService.doLogout(ChangePasswordActivity.this, TAG);
                    } else {
                        mHandler.sendEmptyMessage(0);
                        Toast.makeText(ChangePasswordActivity.this, R.string.changing_failed_and_password_wrong, Toast.LENGTH_SHORT).show();
                    }
                    // Runs after either branch, so a session-expiry code in the response is
                    // handled even when the change failed.
                    SessionUtil.checkSessionInvalid(ChangePasswordActivity.this, response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtils.e(error.getMessage());
                // A network failure also dismisses the dialog.
                mHandler.sendEmptyMessage(0);
                Toast.makeText(ChangePasswordActivity.this, R.string.unable_to_connect_network, Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // These form keys are what the UPDATE_PASSWORD endpoint receives.
                Map<String, String> params = new HashMap<>();
                params.put("phone", phone);
                params.put("oldPassword", oldPasswordMD5);
                params.put("newPassword", newPasswordMD5);
                return params;
            }
        }, TAG);
    }

    /**
     * Being static, it keeps no implicit reference to the activity; the weak reference lets a
     * finished activity be collected while messages are pending.
     */
    private static class MyHandler extends Handler {

        private final WeakReference<ChangePasswordActivity> mActivity;

        public MyHandler(ChangePasswordActivity activity) {
            mActivity = new WeakReference<ChangePasswordActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ChangePasswordActivity activity = mActivity.get();
            // get() returns null once the activity has been collected, and then the message is
            // ignored.
            if (activity != null) {
                activity.mProgressHUD.dismiss();
            }
        }
    }
}
