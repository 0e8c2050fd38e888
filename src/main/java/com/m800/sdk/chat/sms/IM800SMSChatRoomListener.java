/*
 * Callbacks for SMS chat rooms, reporting creation, removal and last-update-time changes, each
 * keyed by room ID.
 */
package com.m800.sdk.chat.sms;

import java.util.Date;

public interface IM800SMSChatRoomListener {

    void onChatRoomCreated(String roomId);
    void onChatRoomRemoved(String roomId);
    void onLastUpdateTimeChanged(String roomId, Date lastUpdateTime);
}
