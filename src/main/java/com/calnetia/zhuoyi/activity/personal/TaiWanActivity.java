/*
 * Lets the user view and edit one certificate record (a number, an expiry date and a picture) and
 * upload it to the server. On create it either fetches the stored records from the server or, when
 * the launching Intent carries extras, fills the fields from those extras; tapping the picture
 * opens PopupBottomPics with the current field values. The picture reaches the upload through a
 * temporary JPEG at /zy/cert_tmp.jpg on external storage: it is written here after a picture
 * download succeeds, read and Base64-encoded on save, and deleted after a successful upload or
 * when the user backs out. Save runs updateCertInfo on a worker thread, and MyHandler dismisses
 * the progress dialog once the request ends or is skipped.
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

public class TaiWanActivity extends BaseActivity {

    /**
     * Tags every Volley request queued here so onDestroy can cancel them together.
     */
    private static final String TAG = TaiWanActivity.class.getSimpleName();

    /**
     * Dismisses the progress dialog when any message arrives; the message's what value is ignored.
     * It holds the activity through a WeakReference, so a queued message does not keep the
     * activity reachable, and it does nothing once the activity has been collected.
     */
    private static class MyHandler extends Handler {

        private final WeakReference<TaiWanActivity> mActivity;

        public MyHandler(TaiWanActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            TaiWanActivity activity = mActivity.get();
            if (activity != null) {
                // Messages are only sent from updateCertInfo, which runs after the save click has
                // assigned mProgressHUD, so the field is set by the time this runs.
                activity.mProgressHUD.dismiss();
            }
        }
    }

    private EditText certNumber;
    private TextView certExpire;
    private ImageView changeTaiWanPics;
    private RelativeLayout showCalendar;
    private AwesomeTextView save;
    private Calendar myCalendar;
    private ProgressHUD mProgressHUD;
    /**
     * Built during construction on the main thread, so it is bound to the main looper;
     * updateCertInfo's worker thread uses it to hand the dismissal back to the UI thread.
     */
    private final MyHandler mHandler = new MyHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_taiwan);

        certNumber = (EditText) findViewById(R.id.taiwan_number);
        certExpire = (TextView)findViewById(R.id.taiwan_expire);
        showCalendar = (RelativeLayout)findViewById(R.id.taiwan_expire_main);
        changeTaiWanPics = (ImageView)findViewById(R.id.change_taiwan_image);
        // Any extras bundle on the launching Intent selects the changed-photo path, so a caller
        // must pass no extras at all to get the server load.
        if(!isChangePhoto()) {
        	loadCertInfo();
        } else {
        	loadChangedCertInfo();
        }
        // The extras number and expire use the same keys loadChangedCertInfo reads, so the typed
        // values can come back when this screen is started again with a picture.
        changeTaiWanPics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TaiWanActivity.this, PopupBottomPics.class);
                intent.putExtra("type", "3");
                intent.putExtra("number", certNumber.getText().toString());
                intent.putExtra("expire", certExpire.getText().toString());
                startActivity(intent);
            }
        });

        // Holds the last picked date and seeds the dialog; it starts at the current date, not at
        // the expiry shown in certExpire.
        myCalendar = Calendar.getInstance();
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // monthOfYear is zero-based, as is Calendar.MONTH, so it is stored unchanged;
                // month 0 prints as 01 under the MM pattern.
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
                new DatePickerDialog(TaiWanActivity.this, date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        save = (AwesomeTextView)findViewById(R.id.btn_save_taiwan);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three must be present: an empty number, an empty expiry or an ImageView with
                // no drawable stops the save with a toast. The upload itself reads the picture
                // from the temp file, not from this drawable.
                if(certNumber.getText().toString().isEmpty() || certExpire.getText().toString().isEmpty() || changeTaiWanPics.getDrawable() == null ) {
                    Toast.makeText(TaiWanActivity.this, R.string.fill_incompletely, Toast.LENGTH_SHORT).show();
                } else {
                    mProgressHUD = ProgressHUD.show(TaiWanActivity.this, getString(R.string.updating_certificate), false, null);
                    // Cancelable so the user can close the dialog while waiting; the handler's
                    // later dismiss still runs on the same object.
                    mProgressHUD.setCancelable(true);
                    // updateCertInfo reads the picture file from storage, so it is started on its
                    // own thread instead of the click handler's.
                    new Thread() {
                        @Override
                        public void run() {
                            updateCertInfo();
                        }
                    }.start();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cancels queued or in-flight requests tagged with TAG so their listeners are not
        // delivered to this screen after it is destroyed.
        VolleyHelper.cancelPendingRequest(TAG);
        super.onDestroy();
    }

    @Override
	public void onBackPressed() {
		// Removes the temporary picture so the next visit to this screen does not start with this
		// one's file.
		ImageUtils.deleteFile(Environment.getExternalStorageDirectory(), "/zy/cert_tmp.jpg");
		super.onBackPressed();
	}
    
    /**
     * Click handler for the back control in the layout; deletes the temp picture the same way
     * onBackPressed does before finishing.
     */
    public void onBackButtonClicked(View view) {
    	ImageUtils.deleteFile(Environment.getExternalStorageDirectory(), "/zy/cert_tmp.jpg");
        finish();
    }

    /**
     * POSTs to GET_CERT_INFO and, when errorCode is 0, deserializes the entities array into Cert
     * objects and shows the one at index 2. A non-zero errorCode shows the loading string as a
     * toast; a JSON error is only printed and a network error only logged.
     */
    private void loadCertInfo() {
        VolleyHelper.addToRequestQueue(
                new CalneTiaJsonObjectRequest(
                        Request.Method.POST,
                        ApiUrlHelper.GET_CERT_INFO,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    if (response.getInt("errorCode") == 0) {
                                        Gson gson = new Gson();
                                        List<Cert> certs = gson.fromJson(response.getJSONArray("entities")
                                                .toString(), new TypeToken<List<Cert>>() {
                                        }.getType());
                                        // Needs at least three entries; with fewer, or a null
                                        // third entry, the fields stay as laid out. A list of 2
                                        // certificates, for example, leaves the screen blank.
                                        if (certs.size() > 2 && certs.get(2) != null) {
                                            Cert cert = certs.get(2);
                                            certNumber.setText(cert.getCertNo());
                                            certExpire.setText(cert.getCertEndDate());
                                            if(cert.getCertPicUrl() != null) {
                                            	// After Picasso puts the image into the view, its
                                            	// bitmap is compressed into the temp file, so a save
                                            	// without picking a new photo still finds a picture
                                            	// to upload.
                                            	Picasso.with(TaiWanActivity.this).load(cert.getCertPicUrl()).into(changeTaiWanPics, new com.squareup.picasso.Callback() {
													@Override
													public void onSuccess() {
														Bitmap bmp = ((BitmapDrawable)changeTaiWanPics.getDrawable()).getBitmap();
														File file = ImageUtils.createFile(Environment.getExternalStorageDirectory().getAbsolutePath()+"/zy/cert_tmp.jpg");
														ImageUtils.compressBmpToFile(bmp, file);
													}

													@Override
													public void onError() {
													}
												});
                                            } else {
                                            	// Shows a placeholder drawable; nothing is written
                                            	// to the temp file on this branch.
                                            	changeTaiWanPics.setImageDrawable(getResources().getDrawable(R.drawable.passport));
                                            }
                                        }
                                    } else {
                                        Toast.makeText(TaiWanActivity.this, R.string.loading, Toast.LENGTH_SHORT).show();
                                    }
                                    // Every response whose errorCode parsed is passed to
                                    // SessionUtil's session check, whatever the code.
                                    SessionUtil.checkSessionInvalid(TaiWanActivity.this, response);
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
                TAG);
    }

    /**
     * Runs on the worker thread started by save. If the temp picture cannot be read it skips the
     * request and only dismisses the dialog; otherwise it Base64-encodes the bytes and POSTs them
     * with the form fields to UPDATE_CERT_INFO.
     */
    private void updateCertInfo() {

        byte[] bytes = ImageUtils.readFile(Environment.getExternalStorageDirectory(), "/zy/cert_tmp.jpg");
        if (bytes == null) {
            mHandler.sendEmptyMessage(0);  // 如果读卡的照片为空，那么就不必联网,直接退出即可
        } else {
            // Base64.DEFAULT wraps its output with line breaks, and the server receives that text
            // as the certPic form value.
            final String encodedImage = Base64.encodeToString(bytes, Base64.DEFAULT);

            VolleyHelper.addToRequestQueue(
                    new CalneTiaJsonObjectRequest(
                            Request.Method.POST,
                            ApiUrlHelper.UPDATE_CERT_INFO,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    try {
                                        // On success the temp file is deleted and ProfileActivity
                                        // is started with CLEAR_TOP, which removes activities
                                        // above an existing instance of it; then this screen
                                        // finishes.
                                        if (response.getInt("errorCode") == 0) {
                                        	ImageUtils.deleteFile(Environment.getExternalStorageDirectory(), "/zy/cert_tmp.jpg");
                                            Intent intent = new Intent(TaiWanActivity.this, ProfileActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                            Toast.makeText(TaiWanActivity.this, R.string.updating_successfully, Toast.LENGTH_SHORT).show();
                                            finish();
                                        } else {
                                            Toast.makeText(TaiWanActivity.this, R.string.updating_failed, Toast.LENGTH_SHORT).show();
                                        }
                                        SessionUtil.checkSessionInvalid(TaiWanActivity.this, response);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // Dismisses the dialog after the response whether or not it
                                    // parsed; the error listener does the same, so each request
                                    // ends the spinner once.
                                    mHandler.sendEmptyMessage(0);
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    LogUtils.e(error.getMessage());
                                    mHandler.sendEmptyMessage(0);
                                }
                            }) {
                        // Supplies the request's form fields; the number and expiry are read from
                        // the views at the moment this method is called.
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            Map<String, String> stringStringHashMap = new HashMap<>();
                            // The same type value is passed as the type extra to PopupBottomPics.
                            stringStringHashMap.put("certType", "3");
                            stringStringHashMap.put("certNo", certNumber.getText().toString());
                            stringStringHashMap.put("certPic", encodedImage);
                            stringStringHashMap.put("certEndDate", certExpire.getText().toString());
                            return stringStringHashMap;
                        }
                    },
                    TAG
            );
        }
    }
	
    /**
     * True whenever the launching Intent has any extras bundle, not only when it has an image URI.
     */
    private boolean isChangePhoto() {
    	Bundle bundle = getIntent().getExtras();
    	if(bundle == null) {
    		return false;
    	} else {
    		return true;
    	}
    }
    
    /**
     * Fills the screen from the extras: decodes the image at imageUri through the content
     * resolver, and restores number and expire when present. Each extra is optional, and a missing
     * one leaves its field as laid out. A URI that cannot be opened is printed and leaves the
     * image unchanged.
     */
    private void loadChangedCertInfo() {
    	String imageString = getIntent().getStringExtra("imageUri");
    	if(imageString != null) {
    		Uri imageUri = Uri.parse(imageString);
    		Bitmap photo;
    		try {
    			photo = BitmapFactory.decodeStream(this.getContentResolver().openInputStream(imageUri));
    			changeTaiWanPics.setImageBitmap(photo);
    		} catch (FileNotFoundException e) {
    			e.printStackTrace();
    		} 
    	}
    	String number = getIntent().getStringExtra("number");
    	if(number != null) {
    		certNumber.setText(number);
    	}
    	String expire = getIntent().getStringExtra("expire");
    	if(expire != null) {
    		certExpire.setText(expire);
    	}
    }
}
