package com.elvavo.store;

import com.elvavo.filetransfer.FileDownload;

public enum ElvavoStoreDownloadError {
    /**
     * User didn't purchase this content yet
     */
    NotPurchasedYet,

    /**
     * User cannot purchase this content yet
     */
    CannotPurchased,

    /**
     * Client cannot get the download token
     */
    CannotGetDownloadToken,

    /**
     * Content is invalid
     */
    InvalidDownloadContent,

    /**
     * User has downloaded this content already
     */
    DownloadAlready;

    private final int mErrorCode;

    ElvavoStoreDownloadError() {
        // Codes are negative and sit below the FileDownload.DownloadError codes. With N download
        // errors, NotPurchasedYet is -(N+1) and DownloadAlready is -(N+5).
        mErrorCode = - (ordinal() + FileDownload.DownloadError.values().length + 1);
    }

    public int getCode() {
        return mErrorCode;
    }

    public static Enum<?> fromCode(int code) {
        final ElvavoStoreDownloadError[] values = ElvavoStoreDownloadError.values();
        // Inverts the constructor's formula. Any code outside this enum's range goes to
        // FileDownload.DownloadError, which is why the return type is Enum<?>.
        final int errorIndex = -(code + FileDownload.DownloadError.values().length + 1);

        if (errorIndex >= 0 && errorIndex < values.length) {
            return values[errorIndex];
        } else {
            return FileDownload.DownloadError.fromCode(code);
        }
    }
}
