/*
 * Registers listeners for the system chat room and returns that one room or its ID.
 */
package com.m800.sdk.chat.sc;

import com.m800.sdk.chat.IM800ChatRoom;

public interface IM800SystemChatRoomManager {

    void addChatRoomListener(IM800SystemChatRoomListener l);
    void removeChatRoomListener(IM800SystemChatRoomListener l);
    void clearChatRoomListeners();

    String getSystemChatRoomID();
    IM800ChatRoom getSystemChatRoom();
}
