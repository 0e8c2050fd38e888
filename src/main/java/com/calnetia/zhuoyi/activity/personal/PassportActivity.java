/*
 * Lets the user view and edit passport details: a number, an expiry date picked as yyyy-MM-dd, and
 * a photo. Started without extras, it fetches the saved certificate from the server, fills the
 * form, and writes the downloaded picture to zy/cert_tmp.jpg on external storage. Started with any
 * extras, it fills the form from the imageUri, number and expire values instead. Saving reads that
 * temp file back on a worker thread and posts it Base64 encoded with the form fields. MyHandler
 * dismisses the progress dialog when the save ends, and both back paths and a successful save
 * delete the temp file.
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

public class PassportActivity extends BaseActivity {

    /**
     * Tag used both to queue this screen's Volley requests and to cancel them in onDestroy.
     */
    private static final String TAG = "PassportActivity";
    /**
     * Created with the activity on the main thread, so its messages run on the UI thread even when
     * sent from the worker thread in updateCertInfo; it holds the activity only weakly.
     */
    private final MyHandler mHandler = new MyHandler(this);
    /**
     * Remembers the last picked expiry so the picker reopens on it; it starts at the current date.
     */
    private Calendar myCalendar;
    /**
     * Created each time a save starts and dismissed by MyHandler when that save ends.
     */
    private ProgressHUD mProgressHUD;

    private RelativeLayout showCalendar;

    private ImageView changePassportPics;

    private EditText certNumber;
    private TextView certExpire;
    private AwesomeTextView save;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_passport);

        certNumber = (EditText) findViewById(R.id.passport_number);
        certExpire = (TextView) findViewById(R.id.passport_expire);
        showCalendar = (RelativeLayout) findViewById(R.id.passport_expire_main);

        changePassportPics = (ImageView) findViewById(R.id.change_passport_image);

        // Any extras at all select the second path, which fills the form from the intent instead
        // of fetching the stored certificate.
        if (!isChangePhoto()) {
            loadCertInfo();
        } else {
            loadChangedCertInfo();
        }

        changePassportPics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the current number and expiry with type 1 so the typed values travel
                // along; loadChangedCertInfo reads extras under the same names.
                Intent intent = new Intent(PassportActivity.this, PopupBottomPics.class);
                intent.putExtra("type", "1");
                intent.putExtra("number", certNumber.getText().toString());
                intent.putExtra("expire", certExpire.getText().toString());
                startActivity(intent);
            }
        });

        myCalendar = Calendar.getInstance();

        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                    int dayOfMonth) {
                // The picker's monthOfYear is zero-based like Calendar.MONTH, so it is stored as
                // given; picking month index 4 and day 9 formats as "-05-09" after the year.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                String myFormat = "yyyy-MM-dd";
                // Uses the default locale; the resulting text is what updateCertInfo later sends
                // as certEndDate.
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat);

                certExpire.setText(sdf.format(myCalendar.getTime()));
            }

        };

        showCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens on myCalendar, which is the current date until a date has been picked.
                new DatePickerDialog(PassportActivity.this, date,
                        myCalendar.get(Calendar.YEAR),
                        myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        save = (AwesomeTextView) findViewById(R.id.btn_save_passport);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All three must be present: a number, an expiry, and some drawable in the image
                // view, which the placeholder set in loadCertInfo also satisfies.
                if (!certNumber.getText().toString().isEmpty()
                        && !certExpire.getText().toString().isEmpty() && changePassportPics.getDrawable() != null) {
                    mProgressHUD = ProgressHUD.show(PassportActivity.this, getString(R.string.updating_certificate), false, null);
                    mProgressHUD.setCancelable(true);
                    // The file read and Base64 encoding run off the UI thread; Volley then
                    // delivers the response back on the main thread.
                    new Thread() {
                        @Override
                        public void run() {
                            updateCertInfo();
                        }
                    }.start();
                } else {
                    Toast.makeText(PassportActivity.this, R.string.fill_incompletely, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Drops any load or update still in flight so its callbacks are not delivered to this
        // finished screen.
        VolleyHelper.cancelPendingRequest(TAG);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Discards the temp picture; the same cleanup runs in onBackButtonClicked and after a
        // successful save.
        ImageUtils.deleteFile(Environment.getExternalStorageDirectory(), "/zy/cert_tmp.jpg");
        super.onBackPressed();
    }

    public void onBackButtonClicked(View view) {
        ImageUtils.deleteFile(Environment.getExternalStorageDirectory(), "/zy/cert_tmp.jpg");
        finish();
    }

    /**
     * Posts to GET_CERT_INFO and fills the form from the returned entity list. An empty list
     * leaves the form as it is, a non-zero errorCode shows a toast, and transport errors are only
     * logged.
     */
    private void loadCertInfo() {
        VolleyHelper.addToRequestQueue(
                new CalneTiaJsonObjectRequest(
                        Request.Method.POST,
                        ApiUrlHelper.GET_CERT_INFO,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                int errorCode;
                                try {
                                    errorCode = response.getInt("errorCode");
                                    if (errorCode == 0) {
                                        Gson gson = new Gson();
                                        List<Cert> certs = gson.fromJson(response.getJSONArray("entities").toString(),
                                                new TypeToken<List<Cert>>() { }.getType());
                                        // Only the first certificate is used; any later entries
                                        // are ignored.
                                        if (certs.size() > 0 && certs.get(0) != null) {
                                            Cert cert = certs.get(0);
                                            certNumber.setText(cert.getCertNo());
                                            certExpire.setText(cert.getCertEndDate());
                                            if (cert.getCertPicUrl() != null) {
                                                Picasso.with(PassportActivity.this).load(cert.getCertPicUrl())
                                                        .into(changePassportPics, new com.squareup.picasso.Callback() {
                                                            @Override
                                                            public void onSuccess() {
                                                                // After Picasso has drawn the downloaded picture,
                                                                // its bitmap is saved as the temp file, so an
                                                                // unchanged photo can still be uploaded by
                                                                // updateCertInfo.
                                                                Bitmap bmp = ((BitmapDrawable) changePassportPics.getDrawable()).getBitmap();
                                                                File file = ImageUtils.createFile(Environment.getExternalStorageDirectory().getAbsolutePath() + "/zy/cert_tmp.jpg");
                                                                ImageUtils.compressBmpToFile(bmp, file);
                                                            }

                                                            // A failed download writes no temp file.
                                                            @Override
                                                            public void onError() {

                                                            }
                                                        });
                                            } else {
                                                // Used when the server has no picture; it passes the
                                                // save check even though no temp file exists for it.
                                                changePassportPics.setImageDrawable(getResources().getDrawable(R.drawable.passport));
                                            }
                                        }
                                    } else {
                                        Toast.makeText(PassportActivity.this, R.string.loading_failed, Toast.LENGTH_SHORT).show();
                                    }
                                    // Runs after both zero and non-zero error codes; it is skipped
                                    // only when parsing throws.
                                    SessionUtil.checkSessionInvalid(PassportActivity.this, response);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                LogUtils.e(error.getMessage());
                            }
                        }
                ),
                TAG
        );
    }

    /**
     * Runs on the worker thread started by the save button. Without the temp file it only
     * dismisses the dialog. Otherwise it posts certType 1, the number, the expiry text and the
     * Base64 picture to UPDATE_CERT_INFO. Every outcome ends with a message to mHandler.
     */
    private void updateCertInfo() {
        byte[] buff = ImageUtils.readFile(Environment.getExternalStorageDirectory(), "/zy/cert_tmp.jpg");
        if (buff == null) {
            mHandler.sendEmptyMessage(0);
        } else {
            // DEFAULT mode inserts a line break every 76 output characters; the result is sent as
            // an ordinary form field.
            final String content = Base64.encodeToString(buff, Base64.DEFAULT);
            VolleyHelper.addToRequestQueue(
                    new CalneTiaJsonObjectRequest(
                            Request.Method.POST,
                            ApiUrlHelper.UPDATE_CERT_INFO,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    int errorCode;
                                    try {
                                        errorCode = response.getInt("errorCode");
                                        if (errorCode == 0) {
                                            // The upload is accepted, so the local copy is no
                                            // longer needed.
                                            ImageUtils.deleteFile(Environment.getExternalStorageDirectory(), "/zy/cert_tmp.jpg");
                                            Intent intent = new Intent(PassportActivity.this, ProfileActivity.class);
                                            // CLEAR_TOP closes the activities above an existing
                                            // ProfileActivity in the task, including this one.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                            Toast.makeText(PassportActivity.this, R.string.updating_successfully, Toast.LENGTH_SHORT).show();
                                            finish();
                                        } else {
                                            Toast.makeText(PassportActivity.this, R.string.updating_failed, Toast.LENGTH_SHORT).show();
                                        }
                                        SessionUtil.checkSessionInvalid(PassportActivity.this, response);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // Also reached after finish(); the weak reference still
                                    // resolves then, so the dialog is dismissed.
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
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("certType", "1"); // 1：护照
                            params.put("certNo", certNumber.getText().toString());
                            params.put("certPic", content);
                            params.put("certEndDate", certExpire.getText().toString());
                            return params;
                        }
                    },
                    TAG
            );
        }
    }

    /**
     * Dismisses the progress dialog for any message, since the what value is ignored. The weak
     * reference keeps pending messages from holding a finished activity in memory.
     */
    private static class MyHandler extends Handler {

        private final WeakReference<PassportActivity> mActivity;

        public MyHandler(PassportActivity activity) {
            mActivity = new WeakReference<PassportActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final PassportActivity activity = mActivity.get();
            if (activity != null) {
                activity.mProgressHUD.dismiss();
            }
        }
    }

    /**
     * True whenever the launching intent carries any extras, not only imageUri.
     */
    private boolean isChangePhoto() {
        Bundle extras = getIntent().getExtras();
        return (extras != null);
    }

    /**
     * Each extra is applied only if present, so missing ones leave the views untouched. A URI that
     * cannot be opened is logged and the image stays as it was; no temp file is written here.
     */
    private void loadChangedCertInfo() {
        String imageUri = getIntent().getStringExtra("imageUri");
        if (imageUri != null) {
            Uri mImageUri = Uri.parse(imageUri);
            try {
                Bitmap photo = BitmapFactory.decodeStream(getContentResolver().openInputStream(mImageUri));
                changePassportPics.setImageBitmap(photo);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        String number = getIntent().getStringExtra("number");
        if (number != null) {
            certNumber.setText(number);
        }

        String expire = getIntent().getStringExtra("expire");
        if (expire != null) {
            certExpire.setText(expire);
        }
    }
}
