/*
 * Reads width, height, MIME type and duration of a video file with MediaMetadataRetriever and
 * wraps them in a Bundle-backed VideoMetadata. getMetadata opens the file, extractMetadata copies
 * each non-empty field into the Bundle under its enum constant's name, and the VideoMetadata
 * getters look values up by that same name, parsing numbers when read. A missing file or an
 * extraction error leaves the Bundle empty, so the getters return their defaults.
 */
package com.elvavo.utils;

import android.annotation.TargetApi;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.elvavo.ElvavoLog;

import java.io.File;

public class VideoHelper {

    /**
     * Each constant pairs a MediaMetadataRetriever key with the Bundle key used for storage, which
     * is the constant's name(); renaming a constant changes the stored keys.
     */
    enum MediaMetaDataField {
        VIDEO_WIDTH(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH),//18
        VIDEO_HEIGHT(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT),//19
        MIME_TYPE(MediaMetadataRetriever.METADATA_KEY_MIMETYPE),//12
        DURATION(MediaMetadataRetriever.METADATA_KEY_DURATION);//9

        int key;

        MediaMetaDataField(int key) {
            this.key = key;
        }

        public int getKey() {
            return key;
        }
    }

    public static class VideoMetadata {
        private Bundle bundle;

        public VideoMetadata(Bundle bundle) {
            this.bundle = bundle;
        }

        public int getVideoWidth() {
            return getInt(MediaMetaDataField.VIDEO_WIDTH, -1);
        }

        public int getVideoHeight() {
            return getInt(MediaMetaDataField.VIDEO_HEIGHT, -1);
        }

        public String getMimeType() {
            return getString(MediaMetaDataField.MIME_TYPE, "");
        }

        /**
         * defaultValue is returned only when the key is absent; any key present holds a non-empty
         * string because extractMetadata skips empty values.
         */
        private String getString(MediaMetaDataField type, String defaultValue) {
            String result = defaultValue;
            if (type != null && bundle != null) {
                if (bundle.containsKey(type.name())) {
                    result = bundle.getString(type.name());
                }
            }
            return result;
        }

        /**
         * Values are stored as strings and parsed here; a missing key or an unparsable value gives
         * defaultValue, e.g. a stored "abc" width makes getVideoWidth return -1.
         */
        private int getInt(MediaMetaDataField type, int defaultValue) {
            int result = defaultValue;
            if (type != null && bundle != null) {
                if (bundle.containsKey(type.name())) {
                    try {
                        result = Integer.parseInt(bundle.getString(type.name()));
                    } catch (Exception ignore) {
                    }
                }
            }
            return result;
        }
    }

    private static final String LOG_TAG = ImageHelper.class.getSimpleName();

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public static VideoMetadata getMetadata(final File video) {
        Bundle metaData = new Bundle();
        // A null, missing or non-regular file skips the retriever and yields metadata with no
        // fields.
        if (video != null && video.exists() && video.isFile()) {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try {
                mediaMetadataRetriever.setDataSource(video.getPath());
                metaData = extractMetadata(mediaMetadataRetriever);
            } catch (Exception exception) {
                ElvavoLog.error(LOG_TAG, exception.toString(), exception);
            }
            // Since API 29 release() declares IOException.
            try {
                // Release is attempted whether setDataSource and extraction succeeded or threw, so
                // the retriever is released on both paths.
                mediaMetadataRetriever.release();
            } catch (Exception exception) {
                ElvavoLog.error(LOG_TAG, exception.toString(), exception);
            }
        }

        return new VideoMetadata(metaData);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private static Bundle extractMetadata(MediaMetadataRetriever retriever) {
        Bundle metaData = new Bundle();
        try {
            if (retriever != null) {
                for (MediaMetaDataField field : MediaMetaDataField.values()) {
                    String value = retriever.extractMetadata(field.getKey());
                    // Fields the file lacks come back null or empty and are left out of the
                    // Bundle, so the getters treat them as absent.
                    if (!TextUtils.isEmpty(value)) {
                        metaData.putString(field.name(), value);
                    }
                }
            }
        } catch (Exception exception) {
            ElvavoLog.error(LOG_TAG, exception.toString(), exception);
        }

        return metaData;
    }
}
