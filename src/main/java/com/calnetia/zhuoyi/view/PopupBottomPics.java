/*
 * Activity shown as a bottom sheet that gets a photo for an ID document and hands it back. The
 * camera and gallery buttons first ask for permissions on API 23 and up, and resume through
 * onRequestPermissionsResult. onActivityResult resolves a file path, decodes it small with
 * ImageUtils, writes it compressed into the shared temp file and passes that file's uri to
 * backToDocument. The temp file serves as both the camera output and the final upload, so each
 * pick overwrites the previous one.
 */
package com.calnetia.zhuoyi.view;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Toast;

import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.BaseActivity;
import com.calnetia.zhuoyi.activity.personal.HongKongActivity;
import com.calnetia.zhuoyi.activity.personal.PassportActivity;
import com.calnetia.zhuoyi.activity.personal.TaiWanActivity;
import com.calnetia.zhuoyi.util.ImageUtils;

import java.io.File;

/**
 * The photo picker of the ID document screens, shown as a bottom sheet. It takes a photo or picks
 * one from the gallery, writes it compressed to <external storage>/zy/cert_tmp.jpg (the file the
 * document screens upload) and reopens the document screen of its "type" ("1" passport, "2" Hong
 * Kong and Macau, "3" Taiwan) with "imageUri" (that file) and the unsaved "number" and "expire".
 */
public class PopupBottomPics extends BaseActivity {
    /**
     * Relative to the external storage root; certTmp joins the two.
     */
    private static final String CERT_TMP_PATH = "/zy/cert_tmp.jpg";
    /**
     * Each code serves both the permission request and startActivityForResult, so each path
     * resumes in its matching branch.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_bottom_pics);

        findViewById(R.id.pics_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runtime checks apply only from API 23; earlier versions grant these permissions
                // at install.
                if (Build.VERSION.SDK_INT >= 23
                        && (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                        || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                    // READ is requested too, though it is not checked. The retry below looks only
                    // at the first grant result, which here is CAMERA.
                    requestPermissions(new String[]{Manifest.permission.CAMERA,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CAMERA);
                } else {
                    openCamera();
                }
            }
        });
        findViewById(R.id.pics_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= 23
                        && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Here the first grant result, the one the retry checks, is
                    // READ_EXTERNAL_STORAGE.
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_GALLERY);
                } else {
                    openGallery();
                }
            }
        });
        findViewById(R.id.pics_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private File certTmp() {
        return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + CERT_TMP_PATH);
    }

    private void openCamera() {
        // The file is created first so the camera app has a place to write. With EXTRA_OUTPUT the
        // full picture goes there instead of into the result data, which is why the camera branch
        // below ignores data.
        File tmp = ImageUtils.createFile(certTmp().getAbsolutePath());
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmp));
        try {
            startActivityForResult(intent, REQUEST_CAMERA);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_GALLERY);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked. On a denial nothing happens and the sheet stays
        // open.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == REQUEST_CAMERA) {
                openCamera();
            } else if (requestCode == REQUEST_GALLERY) {
                openGallery();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel in the camera or the gallery returns quietly.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        String rawImagePath = null;
        if (requestCode == REQUEST_CAMERA) {
            // The camera wrote into the temp file, so that file is the source.
            rawImagePath = certTmp().getAbsolutePath();
        } else if (requestCode == REQUEST_GALLERY && data != null) {
            // A provider without a DATA path yields null here, which leads to the toast below.
            rawImagePath = ImageUtils.uri2filePath(this, data.getData());
        }
        // Decoded sampled down toward 480x800 before being recompressed.
        Bitmap bmp = rawImagePath == null ? null : ImageUtils.compressImageFromFile(rawImagePath);
        if (bmp == null) {
            Toast.makeText(this, R.string.avatar_nonexistent, Toast.LENGTH_SHORT).show();
            return;
        }
        // The temp file is reopened and overwritten. For a camera shot this replaces the source
        // with its compressed copy, which works because bmp is already in memory.
        File tmp = ImageUtils.createFile(certTmp().getAbsolutePath());
        // If compressing fails, the file keeps its earlier content and the document screen still
        // gets its uri.
        ImageUtils.compressBmpToFile(bmp, tmp);
        backToDocument(Uri.fromFile(tmp));
    }

    /** Reopens the document screen of the type, replacing the one that opened this picker. */
    private void backToDocument(Uri imageUri) {
        Class<?> screen;
        String type = getIntent().getStringExtra("type");
        // Any type other than "2" or "3", including a missing one, goes to the passport screen.
        if ("2".equals(type)) {
            screen = HongKongActivity.class;
        } else if ("3".equals(type)) {
            screen = TaiWanActivity.class;
        } else {
            screen = PassportActivity.class;
        }
        Intent intent = new Intent(this, screen);
        // If the screen is already in the task, the activities above it are cleared. number and
        // expire are sent back so what the user typed survives the trip.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("imageUri", imageUri.toString());
        intent.putExtra("number", getIntent().getStringExtra("number"));
        intent.putExtra("expire", getIntent().getStringExtra("expire"));
        startActivity(intent);
        finish();
    }
}
