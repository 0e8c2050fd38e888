/*
 * Checks that the trimmed text is not blank, shows a cancellable progress dialog and posts
 * FEEDBACK under TAG. The response shows a success or failure toast and closes the screen only on
 * success. It then passes the response to SessionUtil.checkSessionInvalid whatever the errorCode
 * was. Every callback ends with an empty message to MyHandler, which dismisses the dialog, and
 * onDestroy cancels the requests still pending under TAG.
 */
package com.calnetia.zhuoyi.activity.calnetia;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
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
import com.calnetia.zhuoyi.util.ApiUrlHelper;
import com.calnetia.zhuoyi.util.CalneTiaJsonObjectRequest;
import com.calnetia.zhuoyi.util.LogUtils;
import com.calnetia.zhuoyi.util.MessageTypes;
import com.calnetia.zhuoyi.util.SessionUtil;
import com.calnetia.zhuoyi.util.VolleyHelper;
import com.calnetia.zhuoyi.view.ProgressHUD;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends the user's feedback to customer service (FEEDBACK, param "content"; the field takes at
 * most FEEDBACK_WORD_COUNT_LIMIT characters). An empty text is refused.
 */
public class FeedbackActivity extends BaseActivity {

    private static final String TAG = "FeedbackActivity";
    private EditText mContent;
    private ProgressHUD mProgressHUD;

    /**
     * Created during construction on the main thread, so handleMessage runs there. The weak
     * reference keeps a pending message from holding a closed screen in memory.
     */
    private final MyHandler mHandler = new MyHandler(this);

    private static class MyHandler extends Handler {
        private final WeakReference<FeedbackActivity> mActivity;

        public MyHandler(FeedbackActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FeedbackActivity activity = mActivity.get();
            if (activity != null) {
                activity.mProgressHUD.dismiss();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calnetia_feedback);

        mContent = (EditText) findViewById(R.id.feedback_content);
        // setFilters replaces any filters set in the layout. The LengthFilter caps both typing and
        // pasting at FEEDBACK_WORD_COUNT_LIMIT characters, so the text sent is never longer than
        // that limit.
        mContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MessageTypes.FEEDBACK_WORD_COUNT_LIMIT)});
        Button submit = (Button) findViewById(R.id.feedback_submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // trim makes text made only of spaces or newlines count as empty. The text
                // actually sent in getParams is not trimmed.
                if (mContent.getText().toString().trim().isEmpty()) {
                    Toast.makeText(FeedbackActivity.this, R.string.feedback_empty, Toast.LENGTH_SHORT).show();
                } else {
                    mProgressHUD = ProgressHUD.show(FeedbackActivity.this, getString(R.string.feedback_sending), false, null);
                    mProgressHUD.setCancelable(true);
                    sendFeedback();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        VolleyHelper.cancelPendingRequest(TAG);
        super.onDestroy();
    }

    /**
     * Public with a single View parameter, which is the signature an onClick attribute in the
     * layout needs.
     */
    public void onBackButtonClicked(View view) {
        finish();
    }

    private void sendFeedback() {
        VolleyHelper.addToRequestQueue(new CalneTiaJsonObjectRequest(Request.Method.POST, ApiUrlHelper.FEEDBACK,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getInt("errorCode") == 0) {
                                Toast.makeText(FeedbackActivity.this, R.string.feedback_success, Toast.LENGTH_SHORT).show();
                                // finish is called before the session check and the dialog message
                                // below, and both of those still run on this instance.
                                finish();
                            } else {
                                Toast.makeText(FeedbackActivity.this, R.string.feedback_failed, Toast.LENGTH_SHORT).show();
                            }
                            // Called for success and failure alike, so an invalid session is
                            // detected however the request ended.
                            SessionUtil.checkSessionInvalid(FeedbackActivity.this, response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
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
                // Read from the field when the body is built rather than when Submit was tapped,
                // so the field's text at that moment is what goes out.
                params.put("content", mContent.getText().toString());
                return params;
            }
        }, TAG);
    }
}
