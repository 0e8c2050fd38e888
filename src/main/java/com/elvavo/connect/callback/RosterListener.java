/*
 * Callbacks for roster sources: a switched source, a new item count, and an update carrying a
 * filter string.
 */
package com.elvavo.connect.callback;

import com.elvavo.roster.ElvavoRosterSource;

public interface RosterListener {

	void onRosterSourceChanged(ElvavoRosterSource sourceId);

	void onRosterSourceCountChanged(ElvavoRosterSource source, int itemCount);

	void onRosterSourceUpdated(ElvavoRosterSource sourceId, String filter);
}
