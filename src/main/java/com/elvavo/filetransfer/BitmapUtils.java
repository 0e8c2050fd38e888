/*
 * Compresses a Bitmap to bytes, lowering the quality step by step until the output fits a size
 * limit, and can wrap those bytes as a Base64 string; errors are logged and give null.
 */
package com.elvavo.filetransfer;

import android.graphics.Bitmap;

import com.elvavo.ElvavoLog;

import java.io.ByteArrayOutputStream;

import javax.annotation.Nonnull;

public class BitmapUtils {
    /**
     * A kbLimit of 0 means one pass at quality 90. Otherwise there are up to five passes at 90,
     * 80, 70, 60 and 50, each into a fresh stream, stopping once the size is at most kbLimit*1024.
     * With kbLimit 100 the cap is 102400 bytes; if even quality 50 is larger, those bytes are
     * still returned.
     */
    public static byte[] compressBitmap(@Nonnull final Bitmap bitmap, final int kbLimit, final Bitmap.CompressFormat format) {
        byte[] resultBytes = null;

        if (bitmap != null && format != null) {
            int level = 90;
            final int byteLimit = kbLimit * 1024;
            int iteration = 0;

            try {
                ByteArrayOutputStream os;
                if (byteLimit != 0) {
                    do {
                        os = new ByteArrayOutputStream();

                        if (bitmap != null && format != null) {
                            bitmap.compress(format, level, os);
                        }

                        iteration++;
                        level -= 10;
                    } while (os.size() > byteLimit && iteration < 5);

                } else {
                    os = new ByteArrayOutputStream();

                    if (bitmap != null && format != null) {
                        bitmap.compress(format, level, os);
                    }
                }
                
                resultBytes = os.toByteArray();

            } catch (Exception e) {
                ElvavoLog.error("bitmapToBytes", "", e);
            }

        } else {
            ElvavoLog.warn("bitmap is null");
        }

        return resultBytes;
    }

    public static String encodeBitmap(@Nonnull final Bitmap bitmap, final Bitmap.CompressFormat format, final int kbLimit) {
        String sResult = null;
        try {
            // Encodes whatever compressBitmap returned; a failure there or in encoding returns
            // null.
            byte[] data = compressBitmap(bitmap, kbLimit, format);
            sResult = org.jivesoftware.smack.util.Base64.encodeBytes(data);
        } catch (Exception e) {
            ElvavoLog.error("encodeBitmapToBytes", "", e);
        }

        return sResult;
    }
}
