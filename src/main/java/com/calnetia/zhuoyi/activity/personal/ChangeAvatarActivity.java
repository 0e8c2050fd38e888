/*
 * Replaces the user's avatar with a photo from the camera (followed by a crop) or from the
 * gallery. Either path writes a compressed image to one temporary file under external storage and
 * shows it in the preview. Saving reads that file on a background thread, Base64-encodes it and
 * posts it. On success the returned URL is stored in the "calnetia" preferences and the temporary
 * file is deleted. Every finished or failed upload sends a message to MyHandler, which dismisses
 * the progress HUD on the main thread; imageUri carries the camera target from openCamera to the
 * capture and crop results.
 */
package com.calnetia.zhuoyi.activity.personal;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.BaseActivity;
import com.calnetia.zhuoyi.util.ApiUrlHelper;
import com.calnetia.zhuoyi.util.ImageUtils;
import com.calnetia.zhuoyi.util.LogUtils;
import com.calnetia.zhuoyi.util.MessageTypes;
import com.calnetia.zhuoyi.util.SessionUtil;
import com.calnetia.zhuoyi.util.VolleyHelper;
import com.calnetia.zhuoyi.util.CalneTiaJsonObjectRequest;
import com.calnetia.zhuoyi.view.ProgressHUD;
import com.calnetia.zhuoyi.view.awesome.AwesomeTextView;
import com.calnetia.zhuoyi.view.round.CircleImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeAvatarActivity extends BaseActivity {
    private static final String TAG = "ChangeAvatarActivity";
    /**
     * Appended to the external storage root, giving <root>/zy/avatar_tmp.jpg. openCamera, the
     * gallery result, uploadAvatar and both delete calls all use this path.
     */
    private static final String avatarTmpPath = "/zy/avatar_tmp.jpg";

    private CircleImageView avatar;
    private AwesomeTextView save;
    private RelativeLayout gotoCamera;
    private RelativeLayout gotoGallery;

    /**
     * Set only by openCamera and read back by the TAKE_PHOTO and CROP_PHOTO results; it stays null
     * until the camera has been opened once.
     */
    private Uri imageUri;
    private ProgressHUD mProgressHUD;

    /**
     * Created during field initialisation on the main thread, so messages sent from the upload
     * thread or from response callbacks are handled there.
     */
    private final Handler mHandler = new MyHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_change_avatar);

        SharedPreferences preferences = getSharedPreferences("calnetia", MODE_PRIVATE);
        // A null default means no Picasso load, and the image view keeps whatever its layout
        // provides.
        final String avatarUrl = preferences.getString("avatarUrl", null);

        avatar = (CircleImageView) findViewById(R.id.change_avatar);

        if (avatarUrl != null) {
            Picasso.with(this).load(avatarUrl).into(avatar);
        }

        gotoCamera = (RelativeLayout) findViewById(R.id.goto_camera);
        gotoCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On API 23 and above, missing permissions are requested with code 0; in that case
                // the camera is opened later, from onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= 23) {
                    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                            || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                    } else {
                        openCamera();
                    }
                } else {
                    openCamera();
                }
            }
        });

        gotoGallery = (RelativeLayout) findViewById(R.id.goto_gallery);
        gotoGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= 23) {
                    // The gallery uses request code 1 and needs only the two storage permissions.
                    if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    } else {
                        openGallery();
                    }
                } else {
                    openGallery();
                }
            }
        });

        save = (AwesomeTextView) findViewById(R.id.btn_save_avatar);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A drawable is present when the old avatar loaded or an image was picked. In the
                // first case the upload relies on a temporary file from an earlier pick, and
                // without one it only dismisses the HUD.
                if (avatar.getDrawable() != null) {
                    mProgressHUD = ProgressHUD.show(ChangeAvatarActivity.this,
                            getString(R.string.updating_avatar),
                            false, null);
                    // The HUD must exist before the thread starts, because every path out of
                    // uploadAvatar dismisses it through mHandler.
                    mProgressHUD.setCancelable(true);

                    // File reading and Base64 encoding run off the main thread; the thread ends
                    // once the request is queued.
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            uploadAvatar();
                        }
                    };
                    thread.start();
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
        // Removes a picked but unsaved image so it is not uploaded by a later save.
        ImageUtils.deleteFile(Environment.getExternalStorageDirectory(), avatarTmpPath);
        finish();
    }

    /**
     * POST avatar to the server
     */
    private void uploadAvatar() {
        final byte[] rawImage = ImageUtils.readFile(Environment.getExternalStorageDirectory(),
                avatarTmpPath);
        // With no bytes to send, the only action is to dismiss the HUD.
        if (rawImage == null) {
            mHandler.sendEmptyMessage(0);
        } else {
            // Base64.DEFAULT inserts line breaks into the encoded text, and the server receives it
            // that way in the "data" field.
            final String image64 = Base64.encodeToString(rawImage, Base64.DEFAULT);
            LogUtils.i(image64);
            VolleyHelper.addToRequestQueue(
                    new CalneTiaJsonObjectRequest(Request.Method.POST,
                            ApiUrlHelper.UPDATE_AVATAR,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    try {
                                        if (response.getInt("errorCode") == 0) {
                                            // getString followed by parsing accepts the entity
                                            // whether it arrives as a nested object or as JSON
                                            // text.
                                            JSONObject jsonObject = new JSONObject(response.getString("entity"));
                                            String avatarUrl = jsonObject.getString("avatarUrl");
                                            // Uses the same preferences file and key that onCreate
                                            // reads, so the next open loads the new URL.
                                            SharedPreferences preferences = getSharedPreferences("calnetia", MODE_PRIVATE);
                                            SharedPreferences.Editor editor = preferences.edit();
                                            editor.putString("avatarUrl", avatarUrl);
                                            editor.apply();
                                            ImageUtils.deleteFile(Environment.getExternalStorageDirectory(), avatarTmpPath);
                                            Toast.makeText(ChangeAvatarActivity.this,
                                                    R.string.updating_successfully,
                                                    Toast.LENGTH_SHORT).show();

                                            Intent intent = new Intent(ChangeAvatarActivity.this, ProfileActivity.class);
                                            // CLEAR_TOP removes any activities above an existing
                                            // ProfileActivity in the task, so the user lands on
                                            // that screen rather than on a second copy.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                            finish();
                                        } else {
                                            Toast.makeText(ChangeAvatarActivity.this,
                                                    R.string.updating_failed,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                        SessionUtil.checkSessionInvalid(ChangeAvatarActivity.this, response);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // Placed after the catch, so the HUD is dismissed on success,
                                    // on an error code and on a JSON failure.
                                    mHandler.sendEmptyMessage(0);
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LogUtils.e(error.getMessage());
                            // A network failure only logs and dismisses the HUD; no toast is
                            // shown.
                            mHandler.sendEmptyMessage(0);
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            Map<String, String> params = new HashMap<>();
                            params.put("data", image64);
                            return params;
                        }
                    }, TAG);
        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request codes: TAKE_PHOTO is the camera, CHOOSE_FROM_GALLERY the gallery, and CROP_PHOTO the
        // crop that follows the camera.
        switch (requestCode) {
            case MessageTypes.TAKE_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    // Build up a crop intent
                    Intent intent = new Intent("com.android.camera.action.CROP");
                    intent.setDataAndType(imageUri, "image/*");
                    intent.putExtra("scale", true);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    startActivityForResult(intent, MessageTypes.CROP_PHOTO);
                }
                break;
            case MessageTypes.CHOOSE_FROM_GALLERY:
                if (resultCode == Activity.RESULT_OK) {
                    // If uri2filePath cannot resolve a path, the result is dropped silently.
                    String rawImagePath = ImageUtils.uri2filePath(this, data.getData());
                    if (rawImagePath != null) {
                        File rawImage = new File(rawImagePath);
                        if (rawImage.exists() && rawImage.isFile()) {
                            // Integer division in MiB: a 10.9 MiB file gives 10 and is accepted,
                            // while an 11 MiB file gives 11, is rejected and reports "11".
                            if (rawImage.length() / (1024 * 1024) > 10) {
                                Toast.makeText(this,
                                        String.format(getString(R.string.avatar_size_illegal),
                                                rawImage.length() / (1024 * 1024)),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Bitmap bmp = ImageUtils.compressImageFromFile(rawImagePath);
                                File avatarTmp = ImageUtils.createFile(
                                        Environment.getExternalStorageDirectory()
                                                .getAbsolutePath()
                                                + avatarTmpPath);
                                // The compressed copy goes into the temporary file that
                                // uploadAvatar reads; the gallery original is left untouched.
                                ImageUtils.compressBmpToFile(bmp, avatarTmp);
                                avatar.setImageBitmap(bmp);
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.avatar_nonexistent,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            case MessageTypes.CROP_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    String rawImagePath = ImageUtils.uri2filePath(this, imageUri);
                    if (rawImagePath != null) {
                        File rawImage = new File(rawImagePath);
                        if (rawImage.exists() && rawImage.isFile()) {
                            if (rawImage.length() / (1024 * 1024) > 10) {
                                Toast.makeText(this,
                                        String.format(getString(R.string.avatar_size_illegal),
                                                rawImage.length() / (1024 * 1024)),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Bitmap bmp = ImageUtils.compressImageFromFile(rawImagePath);
                                // Here rawImage is the file behind imageUri, so the compressed
                                // bitmap overwrites the cropped photo in place.
                                ImageUtils.compressBmpToFile(bmp, rawImage);
                                avatar.setImageBitmap(bmp);
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.avatar_nonexistent,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 0: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                }
                return;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openGallery();
                }
                return;
            }
            default:
        }
    }

    private void openCamera() {
        // The target file is created before capture so that the camera has a location behind
        // imageUri to write to.
        File avatarTmp = ImageUtils.createFile(
                Environment.getExternalStorageDirectory().getAbsolutePath()
                        + avatarTmpPath);
        imageUri = Uri.fromFile(avatarTmp);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // A SecurityException from starting the capture is only logged, and no result arrives.
        try {
            startActivityForResult(intent, MessageTypes.TAKE_PHOTO);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    private void openGallery() {
        // GET_CONTENT with an image type lets any app that offers image content answer; its result
        // arrives under CHOOSE_FROM_GALLERY.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, MessageTypes.CHOOSE_FROM_GALLERY);
    }

    /**
     * A static class holding a WeakReference, so queued messages do not keep a finished activity
     * in memory; if the activity is gone, the message is ignored.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<ChangeAvatarActivity> mActivity;

        public MyHandler(ChangeAvatarActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ChangeAvatarActivity activity = mActivity.get();
            if (activity != null) {
                // Every message dismisses the HUD, whatever its what value; mProgressHUD was
                // assigned before the upload thread started.
                activity.mProgressHUD.dismiss();
            }
        }
    }
}
