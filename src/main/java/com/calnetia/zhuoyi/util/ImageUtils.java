/*
 * Android picture and file helpers: a HEAD request for a server picture's Last-Modified time,
 * whole-file reads, creating and deleting files, and a two-pass decode that samples a picture down
 * before loading its pixels. For an upload the usual order is uri2filePath to get a path,
 * compressImageFromFile to decode it small, createFile for the target and compressBmpToFile to
 * write the JPEG. The helpers share no state. Failures are logged through LogUtils and turned into
 * null, 0 or an unwritten file, never thrown.
 */
package com.calnetia.zhuoyi.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import com.elvavo.filetransfer.BitmapUtils;
import com.elvavo.utils.ImageHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loading, shrinking and storing the pictures the app shows and uploads (avatar, certificates,
 * guides), and the age of the banner pictures on the server.
 */
public class ImageUtils {
    /** Pictures picked for upload are decoded no larger than needed for this size. */
    private static final int UPLOAD_WIDTH = 480;
    /**
     * Portrait target: this height and UPLOAD_WIDTH are handed together to
     * ImageHelper.calculateInSampleSize as the requested size.
     */
    private static final int UPLOAD_HEIGHT = 800;
    /** A picture written for upload is a JPEG of at most about this many KB. */
    private static final int UPLOAD_KB_LIMIT = 300;

    /**
     * The Last-Modified time of the picture at url, in ms since the epoch, read with a HEAD
     * request; 0 when the server gives none or cannot be reached. Blocks: call it off the main
     * thread.
     */
    public static long getHttpLastModifiedDate(String url) {
        HttpURLConnection connection = null;
        try {
            // openConnection does not connect yet, so the method and both timeouts must be set
            // before getLastModified, which is what sends the request.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            // 10 s to connect and 10 s to read. A timeout is an IOException subclass, so it ends
            // in the catch below and yields 0.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // getLastModified gives the parsed header in ms, or 0 when the header is missing, so
            // to callers a missing header and a failed request look the same.
            return connection.getLastModified();
        } catch (IOException e) {
            LogUtils.e("getHttpLastModifiedDate " + url + ": " + e);
            return 0;
        } finally {
            if (connection != null) {
                // Runs in finally, so the connection is released whether the request succeeded or
                // threw.
                connection.disconnect();
            }
        }
    }

    /**
     * The whole file dir/relPath, or null when it does not exist or cannot be read.
     */
    public static byte[] readFile(File dir, String relPath) {
        File file = new File(dir, relPath);
        // Directories and missing paths both fail isFile, so they return null before any buffer is
        // allocated.
        if (!file.isFile()) {
            return null;
        }
        // The buffer is sized from the length at this moment; an empty file gives a zero-length
        // array, not null.
        byte[] bytes = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int offset = 0;
            int read;
            // read may deliver fewer bytes than asked, so the loop keeps filling from offset until
            // the buffer is full or the stream ends.
            while (offset < bytes.length && (read = in.read(bytes, offset, bytes.length - offset)) != -1) {
                offset += read;
            }
            return bytes;
        } catch (IOException e) {
            LogUtils.e("readFile " + file + ": " + e);
            return null;
        }
    }

    /**
     * The file at absPath, created empty (with its folders) when it does not exist yet.
     */
    public static File createFile(String absPath) {
        File file = new File(absPath);
        File parent = file.getParentFile();
        // createNewFile fails when the parent folder is missing, so the whole folder chain is made
        // first.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try {
            // For an existing file createNewFile returns false and leaves the content alone. Its
            // result is ignored, and the same File comes back in every case, even when creation
            // failed.
            file.createNewFile();
        } catch (IOException e) {
            LogUtils.e("createFile " + absPath + ": " + e);
        }
        return file;
    }

    /**
     * True when dir/relPath is gone afterwards.
     */
    public static boolean deleteFile(File dir, String relPath) {
        File file = new File(dir, relPath);
        // A file that never existed counts as deleted; otherwise the result of delete decides.
        return !file.exists() || file.delete();
    }

    /**
     * Writes the bitmap to file as a JPEG of at most about UPLOAD_KB_LIMIT KB, lowering the quality
     * as far as needed.
     */
    public static void compressBmpToFile(Bitmap bmp, File file) {
        byte[] jpeg = BitmapUtils.compressBitmap(bmp, UPLOAD_KB_LIMIT, Bitmap.CompressFormat.JPEG);
        // On a null result the method returns without opening the file, so an existing file keeps
        // its earlier content.
        if (jpeg == null) {
            return;
        }
        // FileOutputStream truncates the file, so the JPEG replaces whatever was there.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg);
        } catch (IOException e) {
            LogUtils.e("compressBmpToFile " + file + ": " + e);
        }
    }

    /**
     * The picture at path, sampled down for upload; null when it cannot be decoded.
     */
    public static Bitmap compressImageFromFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass: with inJustDecodeBounds set, only outWidth and outHeight are filled and no
        // pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // The sample size is worked out from the real size against 480x800, so the second decode
        // allocates only the reduced bitmap. A file that cannot be decoded makes the second
        // decodeFile return null.
        options.inSampleSize = ImageHelper.calculateInSampleSize(options.outWidth, options.outHeight,
                UPLOAD_WIDTH, UPLOAD_HEIGHT);
        // Must be cleared, or the second pass would again return no bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The drawable resId, sampled down to the screen's size, in a 2-byte-per-pixel format.
     */
    public static Bitmap compressImageFromResource(Context context, int resId) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        // The target here is the screen's pixel size rather than the upload size.
        options.inSampleSize = ImageHelper.calculateInSampleSize(options.outWidth, options.outHeight,
                metrics.widthPixels, metrics.heightPixels);
        options.inJustDecodeBounds = false;
        // RGB_565 has no alpha, so transparent areas of the drawable become opaque.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeResource(context.getResources(), resId, options);
    }

    /**
     * The file path behind a file: or content: (media store) uri; null when it has none.
     */
    public static String uri2filePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        // A uri without a scheme is treated as a plain path.
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        // Any other scheme, such as http, gives null.
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            return null;
        }
        String path = null;
        // Only the DATA column is asked for. A provider that returns no cursor, no rows or no such
        // column leaves path null.
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                // getColumnIndex gives -1 when the column is absent.
                if (index > -1) {
                    path = cursor.getString(index);
                }
            }
            cursor.close();
        }
        return path;
    }
}
