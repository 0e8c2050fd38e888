package com.m800.sdk.chat;

public interface IM800ChatRoomParticipant {
    /**
     * Unlisted chat types map to M800_USER. Only a null, INVALID or BROADCAST_INVISIBLE type
     * yields INVALID.
     */
    enum ParticipantType {

        /**
         * JID is a user.
         */
        M800_USER,

        /**
         * JID is a system
         */
        M800_SYSTEM,

        /**
         * JID is a SMS
         */
        SMS,

        /**
         * Invalid participant
         */
        INVALID,
    }

    /**
     * Get chat room id
     *
     * @return Chat room id.
     */
    String getRoomID();

    /**
     * Get participant type
     *
     * @return Participant type.
     */
    ParticipantType getParticipantType();
}
