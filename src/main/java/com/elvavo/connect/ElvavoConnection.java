/*
 * Declares the connection's surface: a keep-alive switch, settings, connection state, the handler
 * and roster manager, the channel, and disconnect; getChannel may return null.
 */
package com.elvavo.connect;

import com.elvavo.channel.ElvavoChannel;
import com.elvavo.connect.impl.ElvavoConnectConfig;
import com.elvavo.roster.RosterPresenceListener;

import javax.annotation.Nullable;

public interface ElvavoConnection {
	void setKeepAlive(boolean enabled);

	ElvavoConnectConfig getConnectionSettings();

	boolean isConnected();

	ConnectionHandler getConnectionHandler();

	RosterPresenceListener getRosterManager();

    /**
     * Returns current channel
     */
    @Nullable
    ElvavoChannel getChannel();

    void disconnect();
}
