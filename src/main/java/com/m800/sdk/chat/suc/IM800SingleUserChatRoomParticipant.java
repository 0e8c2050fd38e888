package com.m800.sdk.chat.suc;

import com.m800.sdk.chat.IM800ChatRoomParticipant;

/**
 * One-to-one participants are identified by JID.
 */
public interface IM800SingleUserChatRoomParticipant extends IM800ChatRoomParticipant {

    String getJID();
}
