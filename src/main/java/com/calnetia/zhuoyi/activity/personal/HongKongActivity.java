/*
 * Shows and edits the certificate stored at index 1 of the server's certificate list, with a
 * number field, an expiry date picked from a dialog, and a photo. On start it either fetches the
 * certificate from the server or, when the launching intent carries any extras, fills the fields
 * from the extras "imageUri", "number" and "expire". The photo to upload lives in the shared temp
 * file "/zy/cert_tmp.jpg" under external storage. The server load writes that file, and save reads
 * it on a worker thread, Base64-encodes it and posts it with the two text fields. The back paths
 * and a successful save delete it. Every upload outcome posts an empty message to MyHandler, which
 * dismisses the progress HUD started by the save button.
 */
package com.calnetia.zhuoyi.activity.personal;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.BaseActivity;
import com.calnetia.zhuoyi.model.personal.Cert;
import com.calnetia.zhuoyi.util.ApiUrlHelper;
import com.calnetia.zhuoyi.util.ImageUtils;
import com.calnetia.zhuoyi.util.LogUtils;
import com.calnetia.zhuoyi.util.SessionUtil;
import com.calnetia.zhuoyi.util.VolleyHelper;
import com.calnetia.zhuoyi.util.CalneTiaJsonObjectRequest;
import com.calnetia.zhuoyi.view.PopupBottomPics;
import com.calnetia.zhuoyi.view.ProgressHUD;
import com.calnetia.zhuoyi.view.awesome.AwesomeTextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HongKongActivity extends BaseActivity {
    private static final String TAG = "HongKongActivity";
    private EditText certNumber;
    private TextView certExpire;
    private ImageView changeHongKongPics;

    private RelativeLayout showCalendar;
    private Calendar myCalendar;
    private AwesomeTextView save;
    private ProgressHUD mProgressHUD;

    /**
     * Created in a field initializer, so it is bound to the thread that builds the activity. That
     * lets updateCertInfo and the Volley listeners close the HUD by sending it a message from any
     * thread.
     */
    private final MyHandler mHandler = new MyHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_hongkong);

        certNumber = (EditText)findViewById(R.id.hongkong_number);
        certExpire = (TextView)findViewById(R.id.hongkong_expire);

        showCalendar = (RelativeLayout)findViewById(R.id.hongkong_expire_main);
        changeHongKongPics = (ImageView)findViewById(R.id.change_hongkong_image);

        // Any extras at all count as passed values, so an intent carrying only "number" still
        // skips the server load.
        if (!isChangePhoto()) { // 不存在传值，使用服务端返回数据
            loadCertInfo();
        }
        else{ // 否则，使用页面跳转传值
            loadChangedCertInfo();
        }

        changeHongKongPics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the current number and expiry text to the photo picker under the same
                // "number" and "expire" keys that loadChangedCertInfo reads, so typed values are
                // not lost when new extras arrive.
                Intent mIntent = new Intent(HongKongActivity.this, PopupBottomPics.class);
                mIntent.putExtra("type", "2");
                mIntent.putExtra("number", certNumber.getText().toString());
                mIntent.putExtra("expire", certExpire.getText().toString());
                startActivity(mIntent);
            }
        });


        // Starts at the current time, so the first dialog opens on today. onDateSet then moves it,
        // so later dialogs open on the last date picked.
        myCalendar = Calendar.getInstance();
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // monthOfYear is zero-based like Calendar.MONTH, so it is stored as is, and "MM"
                // adds one back when formatting: a monthOfYear of 2 shows as 03.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                String myFormat = "yyyy-MM-dd";
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
                certExpire.setText(sdf.format(myCalendar.getTime()));
            }
        };
        showCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog dialog = new DatePickerDialog(
                        HongKongActivity.this,
                        date,
                        myCalendar.get(Calendar.YEAR),
                        myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)
                );

                dialog.show();
            }
        });

        save = (AwesomeTextView)findViewById(R.id.btn_save_hongkong);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A placeholder drawable also passes the drawable check. The upload itself sends
                // the temp file, not the ImageView's bitmap.
                if(certNumber.getText().toString().isEmpty() ||
                   certExpire.getText().toString().isEmpty() ||
                   changeHongKongPics.getDrawable() == null){
                    Toast.makeText(HongKongActivity.this, R.string.fill_incompletely, Toast.LENGTH_SHORT).show();
                }
                else {
                    // mProgressHUD is assigned here before the worker thread starts. MyHandler
                    // dismisses it without a null check, so this assignment must come first.
                    mProgressHUD = ProgressHUD.show(HongKongActivity.this, getString(R.string.updating_certificate), false, null);
                    mProgressHUD.setCancelable(true);

                    new Thread() {
                        public void run() {
                            updateCertInfo();
                        }
                    }.start();
                }
            }
        });
    }

    @Override
    protected void onDestroy(){
        // Cancels requests queued under TAG, which covers both the load and the update request, so
        // their listeners do not act on a finished activity.
        VolleyHelper.cancelPendingRequest(TAG);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // 删除临时文件
        ImageUtils.deleteFile(Environment.getExternalStorageDirectory(), "/zy/cert_tmp.jpg");
        super.onBackPressed();
    }

    public void onBackButtonClicked(View view) {
        // 删除临时文件
        ImageUtils.deleteFile(Environment.getExternalStorageDirectory(), "/zy/cert_tmp.jpg");
        finish();
    }

    private void loadCertInfo() {
        CalneTiaJsonObjectRequest jsonObjectRequest = new CalneTiaJsonObjectRequest(Request.Method.POST,
                ApiUrlHelper.GET_CERT_INFO, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A missing "errorCode" or "entities" key throws JSONException. That skips
                    // both the UI update and the session check below.
                    if (response.getInt("errorCode") == 0) {
                        Gson gson = new Gson();
                        List<Cert> certs = gson.fromJson(response.getJSONArray("entities").toString(), new TypeToken<List<Cert>>() {
                        }.getType());
                        // Only the second entry is used. A list with one element, or a null at
                        // index 1, leaves the fields empty without any toast.
                        if (certs.size() > 1 && certs.get(1) != null) {
                            Cert cert = certs.get(1);
                            certNumber.setText(cert.getCertNo());
                            certExpire.setText(cert.getCertEndDate());
                            if (cert.getCertPicUrl() != null) {
                                Picasso.with(HongKongActivity.this).load(cert.getCertPicUrl()).into(changeHongKongPics, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        // Copies the loaded picture into the temp file, so saving
                                        // without picking a new photo still uploads the current
                                        // one.
                                        Bitmap bmp = ((BitmapDrawable) changeHongKongPics.getDrawable()).getBitmap();
                                        File file = ImageUtils.createFile(Environment.getExternalStorageDirectory().getAbsolutePath() + "/zy/cert_tmp.jpg");
                                        ImageUtils.compressBmpToFile(bmp, file);
                                    }

                                    @Override
                                    public void onError() {

                                    }
                                });

                            } else {
                                // With no picture URL only the placeholder is shown and no temp
                                // file is written. Saving then closes the HUD without uploading,
                                // unless a temp file already exists.
                                changeHongKongPics.setImageDrawable(getResources().getDrawable(R.drawable.passport));
                            }
                        }
                    } else {
                        Toast.makeText(HongKongActivity.this, R.string.loading_failed, Toast.LENGTH_SHORT).show();
                    }
                    // Runs for both success and error codes, so a response reporting an expired
                    // session is handled either way.
                    SessionUtil.checkSessionInvalid(HongKongActivity.this, response);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtils.e(error.getMessage());
            }
        });

        VolleyHelper.addToRequestQueue(jsonObjectRequest, TAG);
    }

    /**
     * Runs on the worker thread started by the save button. A missing or unreadable temp file
     * means nothing is sent, and the HUD is closed with no toast.
     */
    private void updateCertInfo() {
        byte[] packPicByte = ImageUtils.readFile(Environment.getExternalStorageDirectory(), "/zy/cert_tmp.jpg");
        if (packPicByte == null) {
            // 关闭进度条
            mHandler.sendEmptyMessage(0);
        } else {
            // Base64.DEFAULT inserts line breaks into the encoded text. The server receives the
            // string in that form under "certPic".
            final String packPic = Base64.encodeToString(packPicByte, Base64.DEFAULT);

            CalneTiaJsonObjectRequest jsonObjectRequest = new CalneTiaJsonObjectRequest(Request.Method.POST,
                    ApiUrlHelper.UPDATE_CERT_INFO, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if (response.getInt("errorCode") == 0) {
                            // 删除临时文件
                            ImageUtils.deleteFile(Environment.getExternalStorageDirectory(), "/zy/cert_tmp.jpg");

                            Intent mIntent = new Intent(HongKongActivity.this, ProfileActivity.class);
                            // CLEAR_TOP with SINGLE_TOP reuses a ProfileActivity already in the
                            // task and removes the activities above it, including this one.
                            // finish() also covers the case where none exists.
                            mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(mIntent);
                            Toast.makeText(HongKongActivity.this, R.string.updating_successfully, Toast.LENGTH_SHORT).show();

                            finish();
                        } else {
                            Toast.makeText(HongKongActivity.this, R.string.updating_failed, Toast.LENGTH_SHORT).show();
                        }
                        SessionUtil.checkSessionInvalid(HongKongActivity.this, response);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    // 关闭进度条
                    mHandler.sendEmptyMessage(0);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    LogUtils.e(error.getMessage());
                    // 关闭进度条
                    mHandler.sendEmptyMessage(0);
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("certType", "2");
                    params.put("certNo", certNumber.getText().toString());
                    params.put("certPic", packPic);
                    params.put("certEndDate", certExpire.getText().toString());

                    return params;
                }
            };

            VolleyHelper.addToRequestQueue(jsonObjectRequest, TAG);
        }
    }

    // 判断是否存在传值
    private boolean isChangePhoto() {
        Bundle bundle = getIntent().getExtras();
        return bundle != null;
    }

    // 加载修改后的证件信息
    private void loadChangedCertInfo() {
        // 图片
        String mImageString = getIntent().getStringExtra("imageUri");
        if(mImageString != null) {
            Uri mImageUri = Uri.parse(mImageString);
            Bitmap photo = null;
            try {
                // A URI that cannot be opened is only logged, and the ImageView keeps whatever it
                // had. A stream that decodes to nothing sets a null bitmap, which save then treats
                // as no photo.
                photo = BitmapFactory.decodeStream(getContentResolver().openInputStream(mImageUri));
                changeHongKongPics.setImageBitmap(photo);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        // 证件号码
        String number = getIntent().getStringExtra("number");
        if(number != null){
            certNumber.setText(number);
        }

        // 证件有效期
        String expire = getIntent().getStringExtra("expire");
        if(expire != null){
            certExpire.setText(expire);
        }
    }

    private static class MyHandler extends Handler {
        private final WeakReference<HongKongActivity> mActivity;

        public MyHandler(HongKongActivity activity) {
            mActivity = new WeakReference<HongKongActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            HongKongActivity activity = mActivity.get();
            if(activity != null) {
                // 关闭进度条
                activity.mProgressHUD.dismiss();
            }
        }
    }
}
