/*
 * Copies the room ID from a database ChatParticipant when the object is constructed, and derives
 * the participant type from that participant's chat type. Subclasses can overwrite either value
 * later through the protected setters. The getters return whatever was stored last.
 */
package com.m800.sdk.chat.impl;

import com.m800.sdk.chat.IM800ChatRoomParticipant;
import com.elvavo.chat.ElvavoChatType;
import com.elvavo.database.ChatParticipant;

abstract class AbstractChatRoomParticipant implements IM800ChatRoomParticipant {

    private String roomID;

    private ParticipantType participantType;

    AbstractChatRoomParticipant(ChatParticipant chatParticipant) {
        setRoomID(chatParticipant.getRoomId());
        setParticipantType(toParticipantType(chatParticipant.getChatType()));
    }

    @Override
    public String getRoomID() {
        return roomID;
    }

    @Override
    public ParticipantType getParticipantType() {
        return participantType;
    }

    protected void setRoomID(String roomID) {
        this.roomID = roomID;
    }

    protected void setParticipantType(ParticipantType participantType) {
        this.participantType = participantType;
    }

    /**
     * Maps null, INVALID and BROADCAST_INVISIBLE to INVALID, SYSTEM_TEAM to M800_SYSTEM and SMS to
     * SMS. Any other constant falls to M800_USER, so a NATIVE or GROUP participant becomes
     * M800_USER. A newly added chat type is therefore treated as a user unless it is listed here.
     */
    private ParticipantType toParticipantType(ElvavoChatType chatType) {
        final ParticipantType participantType;

        if (chatType == null) {
            participantType = ParticipantType.INVALID;
        } else {
            switch (chatType) {
                case SYSTEM_TEAM:
                    participantType = ParticipantType.M800_SYSTEM;
                    break;
                case SMS:
                    participantType = ParticipantType.SMS;
                    break;
                case INVALID:
                case BROADCAST_INVISIBLE:
                    participantType = ParticipantType.INVALID;
                    break;
                default:
                    participantType = ParticipantType.M800_USER;
                    break;
            }
        }

        return participantType;
    }
}
