/*
 * Read-only view of a group chat room, adding owner, name, theme, icon files and flags for
 * read-only state, notification sound, smart notification and automatic location sending to the
 * common chat room type.
 */
package com.m800.sdk.chat.muc;

import com.m800.sdk.chat.IM800ChatRoom;

import java.io.File;

public interface IM800MultiUserChatRoom extends IM800ChatRoom {

    String getOwnerJID();
    String getRoomName();
    String getThemeID();
    File getRoomIcon();
    File getRoomIconThumbnail();
    boolean hasRoomIcon();
    boolean isReadOnly();
    boolean isNotificationSoundEnabled();
    boolean isSmartNotificationEnabled();
    boolean shouldAutoSendLocation();
}
