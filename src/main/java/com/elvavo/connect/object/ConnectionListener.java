/*
 * Callbacks for the connection lifecycle: connect and disconnect, retry count, failure with error
 * and message, authentication with the JID, rejection, and reconnection outcomes.
 */
package com.elvavo.connect.object;

import com.elvavo.type.ElvavoError;

public interface ConnectionListener {

    void onConnected();

    void onDisconnected();

    void onRetryAttempt(int attempts);

    void onFailed(ElvavoError elvavoError, String errorMessage);

    void onAuthenticated(String jid);

    void onRejected(String reason);

    void onReconnecting();

    void onReconnectFailed(String reason);
}
