/*
 * Deletes the current user's profile image, cover image or caller video on the server and blocks
 * the calling thread until the outcome is known. getResult starts the request through
 * deleteProfileMedia, which returns an error only when the request could not be sent. Otherwise
 * the inner transfer listener later writes packetError, which getResult polls every 100 ms. Once
 * it is set, the outcome is returned to the caller and, if a callback was given, also delivered to
 * that callback on the main thread.
 */
package com.m800.sdk.user.impl;

import com.m800.sdk.common.ErrorMapper;
import com.m800.sdk.common.M800PacketError;
import com.m800.sdk.user.IM800AccountManager;
import com.elvavo.connect.impl.ElvavoConnectImpl;
import com.elvavo.filetransfer.TransferCallback;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ElvavoNetworkUtil;
import com.elvavo.utils.ServiceExecutor;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Use Strategy Pattern to delete user's profile media
 */
class DeleteProfileMediaPatch extends AccountManagerImpl.ProfilePatch {
    enum ProfileMediaType {ProfileImage, CoverImage, CallerVideo}

    private String tag = DeleteProfileMediaPatch.class.getSimpleName();
    private ProfileMediaType mediaType;
    private IM800AccountManager.DeleteUserProfileMediaSourceCallback callback;
    private String errorDescription = null;
    /**
     * Null means the deletion is still pending. It is volatile so the polling loop in getResult
     * sees the value written by the transfer listener, which may run on another thread.
     */
    private volatile M800PacketError packetError;

    public DeleteProfileMediaPatch(ProfileMediaType mediaType, IM800AccountManager.DeleteUserProfileMediaSourceCallback callback) {
        this.mediaType = mediaType;
        this.callback = callback;
    }

    @Override
    public String getPatchName() {
        return tag;
    }

    @Override
    public M800PacketError getResult() {
        // A non-null value here means the request never went out, so the loop below exits at once
        // and no listener will write later.
        M800PacketError requestError = deleteProfileMedia(mediaType);
        if (requestError != null) {
            packetError = requestError;
        }

        // Wait until the transfer listener reports the result
        while (packetError == null) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                // An interruption or other exception during sleep ends the wait with UNDEFINED,
                // unless the listener has just set a result.
                if (packetError == null) {
                    packetError = M800PacketError.UNDEFINED;
                }
            }
        }

        if (callback != null) {
            // The callback runs on the main thread after the wait, so it sees the final
            // packetError. An error without a description falls back to the error's own
            // description text.
            ServiceExecutor.postToMain(new Runnable() {
                @Override
                public void run() {
                    if (packetError == M800PacketError.NO_ERROR) {
                        callback.complete();
                    } else {
                        if (errorDescription == null) {
                            errorDescription = packetError.getDescription();
                        }

                        callback.error(packetError, errorDescription);
                    }
                }
            });
        }

        return packetError;
    }

    private M800PacketError deleteProfileMedia(ProfileMediaType mediaType) {
        M800PacketError packetError = null;

        if (mediaType != null) {
            if (ElvavoNetworkUtil.isNetworkConnected()) {
                ElvavoConnectImpl connection = null;

                try {
                    connection = ElvavoConnectImpl.getInstance();
                } catch (Exception e) {
                }

                if (connection != null) {
                    int code = ElvavoError.UNKNOWN.code();

                    // Each media type maps to its own connection call, and CallerVideo uses
                    // deleteElvavoMePhoto.
                    switch (mediaType) {
                        case ProfileImage:
                            code = connection.deleteProfilePhoto(new DeleteMediaTransferListener());
                            break;
                        case CoverImage:
                            code = connection.deleteCoverPhoto(new DeleteMediaTransferListener());
                            break;
                        case CallerVideo:
                            code = connection.deleteElvavoMePhoto(new DeleteMediaTransferListener());
                            break;
                    }

                    // null means the request was sent and the result comes from the listener
                    packetError = (code == ElvavoError.NO_ERROR.code()) ? null : ErrorMapper.toPacketError(code);
                } else {
                    // When no connection instance is available, including when getInstance throws,
                    // the failure is reported the same way as having no network.
                    packetError = M800PacketError.NETWORK_NOT_AVAILABLE;
                }
            } else {
                packetError = M800PacketError.NETWORK_NOT_AVAILABLE;
            }
        } else {
            packetError = M800PacketError.INVALID_PARAMETER;
        }

        return packetError;
    }

    private class DeleteMediaTransferListener implements TransferCallback {

        @Override
        public void onStart(String fileName, long fileSize) {
        }

        @Override
        public void onProgress(long totalTransferred) {
        }

        /**
         * Any server reply counts as success; the result code, URL and data are ignored.
         */
        @Override
        public void onResult(int resultCode, String remoteUrl, String resultString, @Nonnull Map<String, String> resultData) {
            packetError = M800PacketError.NO_ERROR;
        }

        @Override
        public void onError(int resultCode, String resultString) {
            // Every failure maps to INVALID_REQUEST, whatever resultCode the transfer layer gave.
            packetError = M800PacketError.INVALID_REQUEST;
        }
    }
}
