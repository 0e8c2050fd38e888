package com.m800.sdk.chat;

import java.util.Date;

/**
 * Read-only view of a chat room; the accessors expose no setters.
 */
public interface IM800ChatRoom {
    enum ChatRoomType {
        SYSTEM,     // System chat room.
        SUC,        // Single User Conversation. 1-on-1 chat room.
        MUC,        // Multi User Conversation. Group chat room.
        SMS,        // SMS chat room
        /**
         * Also the result when the stored chat type is missing or has no mapping.
         */
        INVALID,    // Unknown
    }

    /**
     * Get chat room ID
     * @return Chat room ID
     */
    String getRoomID();

    /**
     * Get date of the chat room creation.
     * @return Date of chat room creation.
     */
    Date getCreationDate();

    /**
     * Get date of last chat room update (new message added, meta data updated etc.)
     * @return Date of last chat room update.
     */
    Date getLastUpdateDate();

    /**
     * Get type of the chat room
     * @return Type of chat room
     */
    ChatRoomType getChatRoomType();

    /**
     * Get draft message of current chat room.
     * @return draft message of the chat room.
     */
    String getDraftMessage();
}
