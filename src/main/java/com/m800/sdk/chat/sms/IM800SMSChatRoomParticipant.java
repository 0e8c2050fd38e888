/*
 * SMS chat room participant, which adds a phone number to the common participant type.
 */
package com.m800.sdk.chat.sms;

import com.m800.sdk.chat.IM800ChatRoomParticipant;

public interface IM800SMSChatRoomParticipant extends IM800ChatRoomParticipant {

    String getPhoneNumber();
}
