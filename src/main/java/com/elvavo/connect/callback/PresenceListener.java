/*
 * Declares one callback that receives an ElvavoPresence when a presence changes.
 */
package com.elvavo.connect.callback;

import com.elvavo.channel.packet.ElvavoPresence;

public interface PresenceListener {
	
	void onPresenceChanged(ElvavoPresence presence);
}
