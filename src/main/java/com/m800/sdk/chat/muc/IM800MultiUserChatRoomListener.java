/*
 * Callbacks for group chat room events, each naming the room by ID: creation, removal, the current
 * user leaving, members joining or leaving, role changes, and changes to name, image, theme or
 * last update time.
 */
package com.m800.sdk.chat.muc;

import java.util.Date;

public interface IM800MultiUserChatRoomListener {

    void onChatRoomCreated(String roomId);
    void onChatRoomRemoved(String roomId);
    void onCurrentUserLeft(String roomId);

    void onMemberJoined(String roomId, IM800MultiUserChatRoomParticipant participant);
    void onGroupNameChanged(String roomId, String name);
    /**
     * Only the room ID is passed, so a listener reads the new icon from the room itself.
     */
    void onGroupImageChanged(String roomId);
    void onLastUpdateTimeChanged(String roomId, Date lastUpdateTime);
    void onGroupThemeChanged(String roomId, String themId);
    void onMemberLeft(String roomId, IM800MultiUserChatRoomParticipant participant);
    void onRoleChanged(String roomId, IM800MultiUserChatRoomParticipant participant);
}
