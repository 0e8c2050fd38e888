/*
 * Wraps a stored ChatRoom record as a single-user chat room. The record's location flag is copied
 * once, at construction, and shouldAutoSendLocation returns that copy, which afterwards changes
 * only through the package-private setter.
 */
package com.m800.sdk.chat.impl;

import com.m800.sdk.chat.suc.IM800SingleUserChatRoom;
import com.elvavo.database.ChatRoom;

class SingleUserChatRoom extends DatabaseChatRoom implements IM800SingleUserChatRoom {

    boolean autoSendLocation;

    SingleUserChatRoom(ChatRoom chatRoom) {
        super(chatRoom);
        setAutoSendLocation(chatRoom.isLocation());
    }

    void setAutoSendLocation(boolean autoSendLocation) {
        this.autoSendLocation = autoSendLocation;
    }

    @Override
    public boolean shouldAutoSendLocation() {
        return autoSendLocation;
    }
}
