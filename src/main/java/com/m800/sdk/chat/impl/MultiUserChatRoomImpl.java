/*
 * Snapshots a group chat room for the SDK interface. It draws on a stored room record, the
 * multi-user chat room manager and the room's stored theme property. All values are read once in
 * the constructor, so later changes to the record or the manager show up only in a new instance.
 * Getters return these cached values, and the package-level setters let code in this package
 * replace them.
 */
package com.m800.sdk.chat.impl;

import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoom;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager;
import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.database.ChatRoom;

import java.io.File;

class MultiUserChatRoomImpl extends DatabaseChatRoom implements IM800MultiUserChatRoom {

    private String roomName;
    private String ownerJID;
    private boolean readOnly;
    private boolean smartNotificationEnabled;
    private String themeID;
    private File roomIcon;
    private File roomIconThumbnail;
    private boolean customRoomIcon;
    private boolean notificationSoundEnabled;
    private boolean autoSendLocation;

    MultiUserChatRoomImpl(ChatRoom room) {
        super(room);
        setRoomName(room.getRoomName());

        // Read-only comes from the record's deleted flag, smart notification from its read flag
        // and auto-send location from its location flag.
        setReadOnly(room.isDeleted());
        setSmartNotificationEnabled(room.isRead());
        setAutoSendLocation(room.isLocation());

        // The manager can be null. Then the room reports no custom icon, the icon files stay null
        // and notification sound stays false.
        IM800MultiUserChatRoomManager multiUserChatRoomManager = M800SDK.getInstance().getMultiUserChatRoomManager();
        if (multiUserChatRoomManager != null) {
            // Sound is enabled exactly when mute mode is off for this chat id.
            setNotificationSoundEnabled(!multiUserChatRoomManager.isMuteModeEnabled(room.getChatId()));
            setCustomRoomIcon(multiUserChatRoomManager.hasCustomChatRoomIcon(getRoomID()));
            // hasRoomIcon reads customRoomIcon, so this check must come after setCustomRoomIcon.
            // The full icon and its thumbnail are fetched only for rooms with a custom icon.
            if (hasRoomIcon()) {
                setRoomIcon(multiUserChatRoomManager.getCustomChatRoomIconCacheFile(getRoomID(), false));
                setRoomIconThumbnail(multiUserChatRoomManager.getCustomChatRoomIconCacheFile(getRoomID(), true));
            }
        } else {
            setCustomRoomIcon(false);
        }

        // The theme is looked up by chat id whether or not the manager exists.
        setThemeID(ElvavoChatRoom.getRoomProperty(room.getChatId(), ElvavoChatRoom.Property.theme));
    }

    void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    void setOwnerJID(String ownerJID) {
        this.ownerJID = ownerJID;
    }

    void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    void setSmartNotificationEnabled(boolean smartNotificationEnabled) {
        this.smartNotificationEnabled = smartNotificationEnabled;
    }

    void setThemeID(String themeID) {
        this.themeID = themeID;
    }

    void setRoomIcon(File roomIcon) {
        this.roomIcon = roomIcon;
    }

    void setRoomIconThumbnail(File roomIconThumbnail) {
        this.roomIconThumbnail = roomIconThumbnail;
    }

    void setCustomRoomIcon(boolean customRoomIcon) {
        this.customRoomIcon = customRoomIcon;
    }

    void setNotificationSoundEnabled(boolean notificationSoundEnabled) {
        this.notificationSoundEnabled = notificationSoundEnabled;
    }

    void setAutoSendLocation(boolean autoSendLocation) {
        this.autoSendLocation = autoSendLocation;
    }

    @Override
    public String getRoomName() {
        return roomName;
    }

    @Override
    public boolean hasRoomIcon() {
        return customRoomIcon;
    }

    @Override
    public String getOwnerJID() {
        return ownerJID;
    }

    @Override
    public boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public boolean isSmartNotificationEnabled() {
        return smartNotificationEnabled;
    }

    @Override
    public String getThemeID() {
        return themeID;
    }

    @Override
    public File getRoomIcon() {
        return roomIcon;
    }

    @Override
    public File getRoomIconThumbnail() {
        return roomIconThumbnail;
    }

    @Override
    public boolean isNotificationSoundEnabled() {
        return notificationSoundEnabled;
    }

    @Override
    public boolean shouldAutoSendLocation() {
        return autoSendLocation;
    }
}
