/*
 * A TransferCallback with an extra onPrepared call that carries a token and an id.
 */
package com.elvavo.filetransfer;

public interface PreparedCallback extends TransferCallback {
    public void onPrepared(String token, String id);
}
