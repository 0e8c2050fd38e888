/*
 * Reads a whole asset file as UTF-8 text, returning null and logging when opening or reading
 * fails. The stream is closed in the finally block whether or not the read succeeded.
 */
package com.elvavo.utils;

import android.content.Context;

import com.elvavo.ElvavoLog;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class JsonAssetReader {
    @Nullable
    public static String readAssetText(@Nonnull Context context, @Nonnull String filename) {
        String jsonText = null;
        InputStream inputStm = null;

        try {
            try {
                inputStm = context.getAssets().open(filename);

                // The buffer is sized from available() and filled by a single read call, so the
                // text holds only what that one call returned.
                byte[] jsonBytes = new byte[inputStm.available()];
                inputStm.read(jsonBytes);
                jsonText = new String(jsonBytes, "UTF-8");
            } catch (Exception e) {
                ElvavoLog.error("Error on opening country list JSON file - " + filename, e);
            }
        } finally {
            if (inputStm != null) {
                try {
                    inputStm.close();
                } catch (IOException e) {
                    ElvavoLog.error("Error on close JSON file - " + filename, e);
                }
            }
        }

        return jsonText;
    }
}
