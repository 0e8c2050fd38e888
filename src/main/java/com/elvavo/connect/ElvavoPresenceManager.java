package com.elvavo.connect;

import java.util.Date;

public interface ElvavoPresenceManager {

	void clearCaches();

	boolean isOnline(String jid);

	/**
	 * Returns an error code; the last-seen result arrives through the callback.
	 */
	int getLastSeen(String jid, LastSeenCallback callback, boolean useCache);

	/**
	 * Receives the result of a last-seen lookup as a date plus a state.
	 */
	interface LastSeenCallback {
		enum LastSeenState {
			ONLINE, NEVER_SEEN, LAST_SEEN, ERROR
		}

		void onLastSeen(Date date, LastSeenState state);
	}
}
