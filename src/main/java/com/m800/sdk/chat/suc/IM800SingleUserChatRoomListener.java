/*
 * Callbacks for one-to-one chat rooms, reporting creation, removal and last-update-time changes,
 * keyed by room ID.
 */
package com.m800.sdk.chat.suc;

import java.util.Date;

public interface IM800SingleUserChatRoomListener {

    void onChatRoomCreated(String roomId);
    void onChatRoomRemoved(String roomId);
    void onLastUpdateTimeChanged(String roomId, Date lastUpdateTime);
}
