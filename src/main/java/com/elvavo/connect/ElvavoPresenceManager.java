package com.elvavo.connect;

import java.util.Date;

public interface ElvavoPresenceManager {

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
