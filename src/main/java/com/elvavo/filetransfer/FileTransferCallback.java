/*
 * Callback for a file transfer, reporting the start with its content length, progress as bytes
 * transferred, and then an error or a result.
 */
package com.elvavo.filetransfer;

import java.util.Map;

import javax.annotation.Nonnull;

public interface FileTransferCallback {
    public void onStart(FileSource source, long contentLength);

    /**
     * @param code : error response code
     */
    public void onError(int code, FileSource source);

    public void onProgress(long transferred);

    public void onResult(int code, String file_id, FileSource source, @Nonnull Map<String, String> headers);
}
