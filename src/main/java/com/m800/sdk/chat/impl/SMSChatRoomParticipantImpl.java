/*
 * Wraps a stored SMS chat participant, exposing the part of its JID before the first "@" as the
 * phone number.
 */
package com.m800.sdk.chat.impl;

import com.m800.sdk.chat.sms.IM800SMSChatRoomParticipant;
import com.elvavo.database.ChatParticipant;

public class SMSChatRoomParticipantImpl extends AbstractChatRoomParticipant implements IM800SMSChatRoomParticipant {

    private String phoneNumber;

    SMSChatRoomParticipantImpl(ChatParticipant participant) {
        super(participant);

        // The JID must not be null; one without "@" becomes the phone number whole.
        setPhoneNumber(participant.getJid().split("@")[0]);
    }

    void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public String getPhoneNumber() {
        return phoneNumber;
    }
}
