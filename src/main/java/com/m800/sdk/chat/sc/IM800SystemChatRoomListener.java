/*
 * Callbacks for the system chat room, reporting its creation and changes to its last update time.
 */
package com.m800.sdk.chat.sc;

import java.util.Date;

public interface IM800SystemChatRoomListener {

    void onChatRoomCreated(String roomId);
    void onLastUpdateTimeChanged(String roomId, Date lastUpdateTime);
}
