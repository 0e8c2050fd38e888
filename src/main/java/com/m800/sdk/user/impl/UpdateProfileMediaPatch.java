/*
 * Uploads a new profile image, cover image or caller video for the current user and blocks the
 * caller until the upload ends. getResult first calls uploadMedia, which checks the file (and, for
 * caller videos, its size, resolution and MIME type) and then starts the upload. uploadMedia
 * returns an error only when the upload could not start. The inner transfer listener forwards
 * start, progress, finish and failure to the given callback as they happen, records the result
 * code, full URL and detail, and finally sets result. getResult polls result every 100 ms before
 * posting complete or error to the main thread.
 */
package com.m800.sdk.user.impl;

import android.text.TextUtils;

import com.m800.sdk.common.ErrorMapper;
import com.m800.sdk.common.M800PacketError;
import com.m800.sdk.user.IM800AccountManager;
import com.elvavo.connect.impl.ElvavoConnectImpl;
import com.elvavo.database.DatabaseFactory;
import com.elvavo.filetransfer.TransferCallback;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ImageHelper;
import com.elvavo.utils.ElvavoNetworkUtil;
import com.elvavo.utils.ServiceExecutor;
import com.elvavo.utils.VideoHelper;

import java.io.File;
import java.net.URI;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Use Strategy Pattern to update user's profile media
 */
class UpdateProfileMediaPatch extends AccountManagerImpl.ProfilePatch {
    enum ProfileMediaType {ProfileImage, CoverImage, CallerVideo}

    private String tag = UpdateProfileMediaPatch.class.getSimpleName();
    private File file;
    private ProfileMediaType mediaType;
    private IM800AccountManager.UpdateUserProfileMediaSourceCallback callback;
    /**
     * Null while the upload is pending. It is volatile so the polling loop sees the listener's
     * write.
     */
    private volatile M800PacketError result;

    /**
     * When the upload never started, this stays -1 and the URL and detail stay null. For example,
     * a missing file yields error(INVALID_PARAMETER, its description, -1, null).
     */
    private int resultCode = -1;
    private String remoteUrl = null;
    private String detail = null;
    /**
     * Set by the caller-video checks in uploadMedia. When it is null, the callback gets the
     * result's own description.
     */
    private String errorMessage = null;

    public UpdateProfileMediaPatch(File file, ProfileMediaType mediaType, IM800AccountManager.UpdateUserProfileMediaSourceCallback callback) {
        this.file = file;
        this.mediaType = mediaType;
        this.callback = callback;
    }

    @Override
    public String getPatchName() {
        return tag;
    }

    @Override
    public M800PacketError getResult() {
        // The callback is passed down so the listener can report progress to it directly, apart
        // from the final complete or error posted below.
        M800PacketError requestError = uploadMedia(file, mediaType, callback);
        if (requestError != null) {
            result = requestError;
        }

        // Wait until the transfer listener reports the result
        while (result == null) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                // An interruption during sleep ends the wait with UNDEFINED, unless the listener
                // has already reported.
                if (result == null) {
                    result = M800PacketError.UNDEFINED;
                }
            }
        }

        if (callback != null) {
            ServiceExecutor.postToMain(new Runnable() {
                @Override
                public void run() {
                    if (result == M800PacketError.NO_ERROR) {
                        callback.complete(resultCode, remoteUrl, detail);
                    } else {
                        if (errorMessage == null) {
                            errorMessage = result.getDescription();
                        }

                        callback.error(result, errorMessage, resultCode, detail);
                    }
                }
            });
        }

        return result;
    }

    private M800PacketError uploadMedia(File file, ProfileMediaType mediaType, IM800AccountManager.UpdateUserProfileMediaSourceCallback transferCallback) {
        M800PacketError packetError = null;

        // The path must exist and be a regular file; a directory or missing file gives
        // INVALID_PARAMETER before any media check.
        if (mediaType != null && file != null && file.exists() && file.isFile()) {
            boolean isVerified = false;

            switch (mediaType) {
                case ProfileImage:
                    // Profile and cover images share the same image check. A failure leaves
                    // isVerified false without setting errorMessage.
                    isVerified = ImageHelper.isValidImageFile(file);
                    break;
                case CoverImage:
                    isVerified = ImageHelper.isValidImageFile(file);
                    break;
                case CallerVideo:
                    long fileSize = file.length();

                    // 716800 bytes is 700 × 1024. For example, an 800000-byte video fails here and
                    // its size is put into errorMessage.
                    if (fileSize <= 716800L) {
                        VideoHelper.VideoMetadata metadata = VideoHelper.getMetadata(file);
                        int width = metadata.getVideoWidth();
                        int height = metadata.getVideoHeight();

                        // A width or height of zero or less means the resolution could not be read
                        // from the metadata.
                        if (width > 0 && height > 0) {
                            String mime = metadata.getMimeType();

                            if (!TextUtils.isEmpty(mime)) {
                                // Only the exact MIME string video/mp4 is accepted.
                                if ("video/mp4".equals(mime)) {
                                    isVerified = true;
                                } else {
                                    errorMessage = "video/mp4 is required, but MimeType of " + file.getName() + " is " + mime;
                                }
                            } else {
                                errorMessage = "Cannot read MimeType in " + file.getName();
                            }
                        } else {
                            errorMessage = "Cannot read video resolution";
                        }
                    } else {
                        errorMessage = "required file size limit is less than 716800 bytes, but file size of " + file.getName() + " is " + fileSize;
                    }
                    break;
            }

            if (isVerified) {
                if (ElvavoNetworkUtil.isNetworkConnected()) {
                    ElvavoConnectImpl connection = null;

                    try {
                        connection = ElvavoConnectImpl.getInstance();
                    } catch (Exception e) {
                    }

                    // When no connection instance is available, including when getInstance throws,
                    // the failure is reported as no network.
                    if (connection != null) {
                        int result = ElvavoError.UNKNOWN.code();

                        switch (mediaType) {
                            case ProfileImage:
                                result = connection.uploadProfilePhoto(file, new UploadMediaTransferListener(transferCallback));
                                break;
                            case CoverImage:
                                result = connection.uploadCoverPhoto(file, new UploadMediaTransferListener(transferCallback));
                                break;
                            case CallerVideo:
                                result = connection.uploadElvavoMePhoto(file, new UploadMediaTransferListener(transferCallback));
                                break;
                        }

                        // null means the upload was started and the result comes from the listener
                        packetError = (result == ElvavoError.NO_ERROR.code()) ? null : ErrorMapper.toPacketError(result);
                    } else {
                        packetError = M800PacketError.NETWORK_NOT_AVAILABLE;
                    }
                } else {
                    packetError = M800PacketError.NETWORK_NOT_AVAILABLE;
                }
            } else {
                packetError = M800PacketError.INVALID_PARAMETER;
            }
        } else {
            packetError = M800PacketError.INVALID_PARAMETER;
        }

        return packetError;
    }

    // Joins the file server address and the relative media path
    private String buildMediaUrl(String mediaUrl, URI fileServerUrl) {
        // Returns null when either part is missing, and onResult then falls back to the relative
        // URL. A leading slash is dropped and the rest is appended directly to the URI text with
        // no separator added, so "/img/p.jpg" becomes the URI text followed by "img/p.jpg".
        String url = null;

        if (fileServerUrl != null && !TextUtils.isEmpty(mediaUrl)) {
            final String fileUrl = mediaUrl.startsWith("/") ? mediaUrl.substring(1) : mediaUrl;
            url = fileServerUrl.toString() + fileUrl;
        }

        return url;
    }

    private class UploadMediaTransferListener implements TransferCallback {
        private IM800AccountManager.UpdateUserProfileMediaSourceCallback profileCallback;
        /**
         * Holds the size reported by onStart, so each progress call can pass both transferred and
         * total bytes.
         */
        private long totalBytes;

        private UploadMediaTransferListener(IM800AccountManager.UpdateUserProfileMediaSourceCallback transferCallback) {
            this.profileCallback = transferCallback;
        }

        @Override
        public void onStart(String fileName, long fileSize) {
            this.totalBytes = fileSize;

            if (profileCallback != null) {
                // Progress callbacks are called directly on whichever thread runs this listener,
                // not posted to the main thread.
                profileCallback.transferStarted(fileName, fileSize);
            }
        }

        @Override
        public void onProgress(long totalTransfered) {
            if (profileCallback != null) {
                profileCallback.transferred(totalTransfered, totalBytes);
            }
        }

        @Override
        public void onResult(int resultCode, String relativeUrl, String resultString, @Nonnull Map<String, String> extraResult) {
            //Build the media's URL for local
            URI fileServerUri = DatabaseFactory.userProfileQueries.getFileServerUri();
            String mediaUrl = buildMediaUrl(relativeUrl, fileServerUri);
            // The full URL is used when it could be built; otherwise the server's relative URL is
            // passed on unchanged.
            String retUrl = TextUtils.isEmpty(mediaUrl) ? relativeUrl : mediaUrl;

            if (profileCallback != null) {
                profileCallback.transferFinished(resultCode, retUrl, resultString);
            }

            // These fields are written before the volatile result, so the thread that sees
            // NO_ERROR also sees them when it builds complete().
            UpdateProfileMediaPatch.this.resultCode = resultCode;
            UpdateProfileMediaPatch.this.remoteUrl = retUrl;
            UpdateProfileMediaPatch.this.detail = resultString;
            result = M800PacketError.NO_ERROR;
        }

        @Override
        public void onError(int resultCode, String detail) {
            if (profileCallback != null) {
                profileCallback.transferFailed(resultCode, detail);
            }

            UpdateProfileMediaPatch.this.resultCode = resultCode;
            UpdateProfileMediaPatch.this.detail = detail;
            // Any transfer error becomes FILE_UPLOAD_FAILURE, while the raw code and detail still
            // reach the callback's error method.
            result = M800PacketError.FILE_UPLOAD_FAILURE;
        }
    }
}
