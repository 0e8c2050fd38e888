package com.m800.sdk.common;

/**
 * It is notified about status of a file transfer.
 *
 */
public interface IM800FileTransferListener {

    /**
     * Called when the transfer of the file starts.
     *
     * @param fileName
     *            {@code String} name of the file being transferred
     * @param fileSize
     *            {@code long} size of the file being transferred
     */
    void transferStarted(String fileName, long fileSize);

    /**
     * Called during the transfer of the file to indicate progress.
     *
     * @param bytesTransferred
     *            {@code long} number of bytes already transferred
     * @param totalBytes
     *            {@code long} total number of bytes for the file being transferred
     */
    void transferred(long bytesTransferred, long totalBytes);

    /**
     * Called when the transfer of the file fails.
     *
     * @param errorCode
     *            {@code int} error code associated with the failure
     * @param errorMessage
     *            {@code String} message describing the failure
     */
    void transferFailed(int errorCode, String errorMessage);

    /**
     * Called when the transfer of the file is finished.
     *
     * @param transmissionId
     *            {@code int} transmission identifier
     * @param filePath
     *            {@code String} location [file path] where data is available
     * @param storageUrl
     *            {@code String} storage URL of the transferred file
     */
    void transferFinished(int transmissionId, String filePath, String storageUrl);
}
