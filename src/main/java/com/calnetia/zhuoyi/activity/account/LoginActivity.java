/*
 * Checks the phone and password fields when the login button is tapped, shows a cancellable
 * progress dialog and posts the LOGIN request tagged with TAG. The response listener stores the
 * session, calls M800Util.register and starts MainActivity in a fresh task. Every outcome ends
 * with an empty message to MyHandler, which closes the progress dialog: success, a rejected login,
 * a JSON error, a network error or a failure to hash. onDestroy cancels whatever is still pending
 * under TAG.
 */
package com.calnetia.zhuoyi.activity.account;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.calnetia.zhuoyi.util.CalneTiaJsonObjectRequest;
import com.calnetia.zhuoyi.util.LogUtils;
import com.calnetia.zhuoyi.util.M800Util;
import com.calnetia.zhuoyi.util.VolleyHelper;
import com.calnetia.zhuoyi.view.ProgressHUD;
import com.elvavo.utils.ElvavoSimpleCrypto;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Logs in with phone and password (LOGIN; the password goes as the hex MD5 the other screens
 * send). On success the session token and the phone are stored in the "calnetia" preferences,
 * where every request reads them, the SDK user is registered and MainActivity opens.
 * SessionUtil and the log-out come back here.
 */
public class LoginActivity extends BaseActivity {

    private static final String TAG = "LoginActivity";
    private EditText mPhone, mPassword;
    private ProgressHUD mProgressHUD;

    /**
     * One handler per activity. It is static and holds the activity only weakly, so a queued
     * message does not keep a finished activity in memory.
     */
    private final MyHandler mHandler = new MyHandler(this);

    private static class MyHandler extends Handler {
        private final WeakReference<LoginActivity> mActivity;

        public MyHandler(LoginActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The activity may already be collected, or the dialog may never have been shown, so
            // both are checked before dismiss.
            LoginActivity activity = mActivity.get();
            if (activity != null && activity.mProgressHUD != null) {
                activity.mProgressHUD.dismiss();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_login);

        mPhone = (EditText) findViewById(R.id.login_phone);
        mPassword = (EditText) findViewById(R.id.login_password);

        Button login = (Button) findViewById(R.id.login);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank fields are checked first, so an empty phone gets the incomplete-form
                // message rather than the length message.
                if (mPhone.getText().toString().isEmpty() || mPassword.getText().toString().isEmpty()) {
                    Toast.makeText(LoginActivity.this, R.string.fill_incompletely, Toast.LENGTH_SHORT).show();
                } else if (mPhone.getText().toString().length() < 11) {
                    Toast.makeText(LoginActivity.this, R.string.phone_number_illegal, Toast.LENGTH_SHORT).show();
                } else {
                    // The dialog is created before the request is sent, so MyHandler has a dialog
                    // to dismiss whichever callback fires.
                    mProgressHUD = ProgressHUD.show(LoginActivity.this, getString(R.string.logging_in), false, null);
                    mProgressHUD.setCancelable(true);
                    try {
                        doLogin();
                    } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
                        e.printStackTrace();
                        // When hashing fails no request is sent, so the dialog is closed here
                        // instead of by a response callback.
                        mHandler.sendEmptyMessage(0);
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        VolleyHelper.cancelPendingRequest(TAG);
        super.onDestroy();
    }

    private void doLogin() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        // Copied into a final local now because getParams runs only when the request body is
        // built, and it must send the phone that was typed at click time.
        final String phone = mPhone.getText().toString();
        MessageDigest md = MessageDigest.getInstance("MD5");
        // The UTF-8 bytes of the password are hashed with MD5 and turned into hex by bytesToHex;
        // only that hex string goes into the params.
        final String passwordMD5 = ElvavoSimpleCrypto.bytesToHex(md.digest(mPassword.getText().toString().getBytes("UTF-8")));

        VolleyHelper.addToRequestQueue(new CalneTiaJsonObjectRequest(
                Request.Method.POST,
                ApiUrlHelper.LOGIN,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // errorCode 0 means success. Any other code shows login_failed and
                            // stores nothing.
                            if (response.getInt("errorCode") == 0) {
                                // entity arrives as a string holding JSON, so it is parsed a
                                // second time to reach token.
                                JSONObject entity = new JSONObject(response.getString("entity"));
                                SharedPreferences.Editor editor = getSharedPreferences("calnetia", MODE_PRIVATE).edit();
                                editor.putString("token", entity.getString("token"));
                                editor.putString("phone", phone);
                                // commit writes synchronously, so the token and phone are saved
                                // before M800Util.register runs and before MainActivity starts.
                                editor.commit();

                                M800Util.register();

                                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                // NEW_TASK with CLEAR_TASK empties the existing task, so Back from
                                // the home screen cannot return to this login screen.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                            } else {
                                Toast.makeText(LoginActivity.this, R.string.login_failed, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Reached after the success branch, the failure branch and a caught JSON
                        // error alike, so the dialog is dismissed in every case.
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
                Map<String, String> params = new HashMap<>();
                params.put("phone", phone);
                params.put("password", passwordMD5);
                return params;
            }
        }, TAG);
    }
}
