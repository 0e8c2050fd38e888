/*
 * Declares connecting to a preferred server, disconnecting, online and authentication checks, and
 * adding or removing roster listeners.
 */
package com.elvavo.connect;

import com.elvavo.connect.callback.RosterListener;

public interface ConnectionHandler {

	void addRosterListener(RosterListener mainConnectionHandler);

	void connectTo(String preferredServerAddress);

    /**
     * Check channel connection status
     */
	boolean isOnline();

	void disconnect();

	void removeRosterListener(RosterListener mainConnectionHandler);

	boolean isAuthenticated();
}
