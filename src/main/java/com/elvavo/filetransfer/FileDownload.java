/*
 * Holds the kinds of download error, each tied to a negative code that fromCode maps back to the
 * constant.
 */
package com.elvavo.filetransfer;

public class FileDownload {
    @SuppressWarnings("unused")
    private final static String TAG = FileDownload.class.getSimpleName();

    private FileDownload() {
    }

    public enum DownloadError {
        MalformedUrlExceptionError, IoExceptionError, UriSyntaxError, UnknownError, UserCanceled, DownloadInProgress;

        private final int mErrorCode;

        private DownloadError() {
            // The first constant gets -1, the next -2, and so on down to -6 for
            // DownloadInProgress.
            mErrorCode = -1 * (ordinal() + 1);
        }

        public int getCode() {
            return mErrorCode;
        }

        public static com.elvavo.filetransfer.FileDownload.DownloadError fromCode(int c) {
            com.elvavo.filetransfer.FileDownload.DownloadError[] values = values();
            // Inverts the code: -3 gives index 2, which is UriSyntaxError, while 0 or any positive
            // code gives a negative index and null.
            int index = -1 * (c + 1);
            return index >= 0 && index < values.length ? values[index] : null;
        }
    }

}
