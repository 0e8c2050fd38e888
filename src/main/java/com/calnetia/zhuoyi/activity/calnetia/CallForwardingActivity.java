/*
 * Shows the phone number and avatar kept in the private "calnetia" preferences, then starts a
 * carrier lookup for that number on a worker thread. The worker passes the raw reply text to
 * MyHandler on the main thread, which parses it, shows the carrier name and sets mCarrierType. The
 * two tap handlers read mCarrierType at tap time to pick an enable or disable code from the same
 * preferences, copy it to the clipboard and open an empty dialer. A separate routine downloads a
 * file to external storage behind a progress dialog and then hands it to the package installer.
 */
package com.calnetia.zhuoyi.activity.calnetia;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.BaseActivity;
import com.calnetia.zhuoyi.util.ApiUrlHelper;
import com.calnetia.zhuoyi.util.ClipboardUtils;
import com.calnetia.zhuoyi.util.LogUtils;
import com.calnetia.zhuoyi.util.NetworkStateUtils;
import com.calnetia.zhuoyi.view.round.CircleImageView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the user's phone number and avatar from the "calnetia" preferences, looks up the number's
 * carrier over HTTP, and lets the user copy a carrier-specific call-forwarding code and open the
 * dialer.
 */
public class CallForwardingActivity extends BaseActivity {
    /**
     * Carrier codes held in mCarrierType: MyHandler sets them from the lookup reply, and the tap
     * handlers switch on them to choose a preference key. CARRIER_UNKNOWN is the fallback that
     * only shows a toast.
     */
    public static final int CARRIER_UNKNOWN = 0;
    public static final int CARRIER_CMCC = 1;
    public static final int CARRIER_UNICOM = 2;
    public static final int CARRIER_TELECOM = 3;

    private CircleImageView mAvatar;
    private TextView mPhone;
    private TextView mCarrier;
    private TextView mOn;
    private TextView mOff;
    private Button mOK;
    /**
     * Stays CARRIER_UNKNOWN until a lookup reply is handled, so a tap before then, or after a
     * failed lookup, only shows the unable-to-set toast.
     */
    private int mCarrierType = CARRIER_UNKNOWN;
    private boolean[] mSelected = {false, false, false};
    /**
     * Created while the activity is constructed on the main thread, so its messages are delivered
     * there and handleMessage can update views.
     */
    private final MyHandler mHandler = new MyHandler(this);

    /**
     * Static and holding only a weak reference, so a pending message does not keep a finished
     * activity alive. If the activity is gone, the message is dropped.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<CallForwardingActivity> mActivity;

        public MyHandler(CallForwardingActivity activity) {
            mActivity = new WeakReference<CallForwardingActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CallForwardingActivity activity = mActivity.get();
            if (activity != null) {
                try {
                    // msg.obj is the whole response body as text. retData is read with getString
                    // and parsed a second time, so the reply is expected to nest a carrier string
                    // inside retData next to errNum.
                    JSONObject jsonObject = new JSONObject(msg.obj.toString());
                    int err = jsonObject.getInt("errNum");
                    if(err == 0) {
                        JSONObject retData = new JSONObject(jsonObject.getString("retData"));
                        String carr = retData.getString("carrier");
                        // An empty carrier string leaves the label showing whatever it had before.
                        if(!retData.getString("carrier").isEmpty()){
                            activity.mCarrier.setText(retData.getString("carrier"));
                        }
                        // Matching is by substring against localized string resources, checked in
                        // this order, so the first resource found in the carrier text decides the
                        // type.
                        if(carr.contains(activity.getText(R.string.cmcc))) {
                            activity.mCarrierType = CARRIER_CMCC;
                        } else if(carr.contains(activity.getText(R.string.unicom))) {
                            activity.mCarrierType = CARRIER_UNICOM;
                        } else if(carr.contains(activity.getText(R.string.telecom))) {
                            activity.mCarrierType = CARRIER_TELECOM;
                        } else{
                            activity.mCarrierType = CARRIER_UNKNOWN;
                        }
                    } else {
                        // Any nonzero errNum is formatted into the toast, and mCarrierType keeps
                        // its earlier value.
                        Toast.makeText(activity, String.format(activity.getString(R.string.phone_querying_failed), err), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // Malformed JSON or a missing key is only logged; the label and the carrier
                    // type keep their earlier values.
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calnetia_call_forwarding);
        // The avatar URL, the user's own number and the six forwarding codes all come from this
        // one preferences file.
        SharedPreferences preferences = getSharedPreferences("calnetia", Context.MODE_PRIVATE);
        String avatarUrl = preferences.getString("avatarUrl", null);
        mAvatar = (CircleImageView)findViewById(R.id.avatar);
        if(avatarUrl != null) {
            // Picasso fetches the image off the main thread and sets it on mAvatar. With no stored
            // URL, the view keeps its layout default.
            Picasso.with(this).load(avatarUrl).into(mAvatar);
        }
        String ownPhone = preferences.getString("phone", null);
        mPhone = (TextView)findViewById(R.id.phone);
        mPhone.setText(ownPhone);
        mCarrier = (TextView)findViewById(R.id.carrier);
        // Starts the lookup at once; the reply arrives later through mHandler.
        getCarrier(ownPhone);

        mOn = (TextView)findViewById(R.id.call_forwarding_on);
        mOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneString = null;
                // Codes are read at tap time, so values written to preferences after the screen
                // opened are used.
                SharedPreferences preferences = getSharedPreferences("calnetia", Context.MODE_PRIVATE);
                switch (mCarrierType) {
                    case CARRIER_CMCC:
                        phoneString = preferences.getString("callForwardingCMCCEnableCode", null);
                        break;
                    case CARRIER_UNICOM:
                        phoneString = preferences.getString("callForwardingUnicomEnableCode", null);
                        break;
                    case CARRIER_TELECOM:
                        phoneString = preferences.getString("callForwardingTelecomEnableCode", null);
                        break;
                    default:
                        Toast.makeText(CallForwardingActivity.this, R.string.unable_to_set_call_forwarding, Toast.LENGTH_SHORT).show();
                        break;
                }
                // A null code, from an unknown carrier or a key never stored, makes the tap do
                // nothing beyond any toast already shown.
                if (phoneString != null) {
                    ClipboardUtils.copy(phoneString, CallForwardingActivity.this);
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    // The dialer opens with an empty number. The code is only on the clipboard, so
                    // the user pastes it in the dialer.
                    intent.setData(Uri.parse("tel:"));
                    startActivity(intent);
                }
            }
        });
        mOff = (TextView)findViewById(R.id.call_forwarding_off);
        mOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the enable handler, but using the three disable-code keys.
                String phoneString = null;
                SharedPreferences preferences = getSharedPreferences("calnetia", Context.MODE_PRIVATE);
                switch (mCarrierType) {
                    case CARRIER_CMCC:
                        phoneString = preferences.getString("callForwardingCMCCDisableCode", null);
                        break;
                    case CARRIER_UNICOM:
                        phoneString = preferences.getString("callForwardingUnicomDisableCode", null);
                        break;
                    case CARRIER_TELECOM:
                        phoneString = preferences.getString("callForwardingTelecomDisableCode", null);
                        break;
                    default:
                        Toast.makeText(CallForwardingActivity.this, R.string.unable_to_set_call_forwarding, Toast.LENGTH_SHORT).show();
                        break;
                }
                if (phoneString != null) {
                    ClipboardUtils.copy(phoneString, CallForwardingActivity.this);
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:"));
                    startActivity(intent);
                }
            }
        });
    }

    public void onBackButtonClicked(View view) {
        finish();
    }

    /**
     * Returns at once in every case. Only the last branch sends a request, on a new thread, and
     * its result reaches the screen only through mHandler.
     */
    private void getCarrier(String phoneNumber) {
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            Toast.makeText(CallForwardingActivity.this, R.string.empty_phone_number,Toast.LENGTH_SHORT).show();
        } else if (!NetworkStateUtils.isNetworkConnected(this)) {
            Toast.makeText(CallForwardingActivity.this, R.string.unable_to_connect_network,Toast.LENGTH_SHORT).show();
        } else {
            // The phone number is appended as-is to the lookup base URL.
            final String requestUrl = ApiUrlHelper.CARRIER_LOOKUP + phoneNumber;
            new Thread() {
                @Override
                public void run() {
                    StringBuilder sb = new StringBuilder();
                    try {
                        URL url = new URL(requestUrl);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("GET");
                        // 填入apikey到HTTP header
                        connection.setRequestProperty("apikey", "YOUR_API_KEY");
                        connection.connect();
                        InputStream is = connection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                        String strRead;
                        // readLine strips line endings, so each line is rejoined with CRLF; the
                        // extra whitespace does not affect JSON parsing.
                        while ((strRead = reader.readLine()) != null) {
                            sb.append(strRead);
                            sb.append("\r\n");
                        }
                        reader.close();
                        LogUtils.i(sb.toString());
                        Message msg = new Message();
                        msg.obj = sb.toString();
                        // Posts the text to the main thread, where MyHandler parses it.
                        mHandler.sendMessage(msg);
                    } catch (Exception e) {
                        // Network or read failures are only logged and no message is sent, so the
                        // carrier stays unknown and no toast appears.
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    /**
     * Checks the URL and the network, shows a non-cancelable progress dialog, then downloads the
     * file and starts the installer on a worker thread.
     */
    private void downLoadApk(final String urlStr) {
        if (urlStr == null || urlStr.isEmpty()) {
            Toast.makeText(CallForwardingActivity.this, R.string.empty_apk_download_url, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!NetworkStateUtils.isNetworkConnected(this)) {
            Toast.makeText(CallForwardingActivity.this, R.string.unable_to_connect_network, Toast.LENGTH_SHORT).show();
            return;
        }
        // The file name is everything after the last slash; for example, a path ending a/b/app.apk
        // gives app.apk. With no slash, lastIndexOf is -1 and the whole string is used.
        final String filename = urlStr.substring(urlStr.lastIndexOf("/") + 1, urlStr.length());
        final ProgressDialog pd;    //进度条对话框
        pd = new ProgressDialog(CallForwardingActivity.this);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMessage(getString(R.string.downloading) + filename);
        // Not cancelable, so the dialog stays up until the dismiss that follows the download
        // attempt.
        pd.setCancelable(false);
        pd.show();
        new Thread(){
            @Override
            public void run() {
                try {
                    String state = Environment.getExternalStorageState();
                    if(state.equals(Environment.MEDIA_MOUNTED)){    //判断sd卡是否存在
                        URL url = new URL(urlStr);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setConnectTimeout(5 * 1000);
                        // The response's content length becomes the bar's maximum, and total
                        // counts bytes written, so the bar fills as the file is copied.
                        pd.setMax(conn.getContentLength());
                        InputStream is = conn.getInputStream();
                        File file = new File(Environment.getExternalStorageDirectory() + "/calnetia", filename);
                        // Creates the calnetia folder on external storage when absent. A file of
                        // the same name is overwritten by the output stream.
                        file.getParentFile().mkdirs();
                        FileOutputStream fos = new FileOutputStream(file);
                        BufferedInputStream bis = new BufferedInputStream(is);
                        byte[] buffer = new byte[1024];
                        int len;
                        int total = 0;
                        while ((len = bis.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                            // Running byte count: for example, three full 1024-byte reads and one
                            // of 500 give 3572.
                            total+=len;
                            pd.setProgress(total);

                        }
                        fos.close();
                        bis.close();
                        is.close();
                        // Toasts are shown through runOnUiThread because this code runs on the
                        // worker thread.
                        CallForwardingActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(CallForwardingActivity.this, R.string.downloading_successfully, Toast.LENGTH_SHORT).show();
                            }
                        });
                        // Reached only after all streams are closed, so the installer is given the
                        // complete file.
                        installApk(file);
                    } else{
                        CallForwardingActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(CallForwardingActivity.this, R.string.sd_card_unavailable, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    CallForwardingActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(CallForwardingActivity.this, R.string.downloading_failed, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                // Runs after both the success path and the catch block, so the dialog is dismissed
                // whatever the outcome.
                pd.dismiss();
            }
        }.start();
    }

    /**
     * Opens the file with the package-archive MIME type, which the system hands to its package
     * installer.
     */
    private void installApk(File file){
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        startActivity(intent);
    }
}
