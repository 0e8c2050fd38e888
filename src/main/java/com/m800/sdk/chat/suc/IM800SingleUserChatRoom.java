/*
 * One-to-one chat room, which adds only the automatic location-sending flag to the common chat
 * room type.
 */
package com.m800.sdk.chat.suc;

import com.m800.sdk.chat.IM800ChatRoom;

public interface IM800SingleUserChatRoom extends IM800ChatRoom {

    boolean shouldAutoSendLocation();
}
