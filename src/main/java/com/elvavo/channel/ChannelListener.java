/*
 * Callbacks for connection changes, numeric error codes, and general or connection exceptions.
 */
package com.elvavo.channel;

public interface ChannelListener {

    void onConnected();

    void onErrorCode(int errorCode);

    void onDisconnected();

    void onException(Exception e);

    void onConnectionException(Exception e);
}
