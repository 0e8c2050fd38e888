package com.elvavo.filetransfer;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * FileSharing deletes pass null paths, a start length of -1 and an empty result map.
 */
public interface TransferCallback {
    /**
     * Called with the result of a successful transfer.
     */
    public void onResult(int response_code, String id, String file_path, @Nonnull Map<String, String> response_headers);
    
    /**
     * When error occurs while transferring, this method will be invoked.
     */
    public void onError(int code, String file_path); 
    
    /**
     * 
     * This method will be invoke periodically reporting the size we have been processed 
     * 
     * @param transfered
     */
    public void onProgress(long transfered);

    /**
     * 
     * This method will be invoked when the transfer starts, reporting the size we need to process 
     * 
     * @param length
     */
    public void onStart(String file_path, long length);
}
