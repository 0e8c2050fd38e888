package com.m800.sdk.chat;

import android.os.Bundle;

import java.util.Date;

public interface IM800ChatMessage {
    /**
     * Enum type to indicate chat message direction.
     */
    enum Direction {
        /**
         * Used together with Status: the Incoming and Outgoing values each have their own group of
         * statuses below.
         */
        Incoming,
        Outgoing
    }

    /**
     * Enum type to indicate chat message status.
     */
    enum Status {
        /**
         * Indicate that this is an invalid message object.
         */
        Invalid,

        /**
         * Normal incoming message status. Message is not yet marked as read.
         */
        IncomingUnread,

        /**
         * Normal incoming message status. Message is already marked as read.
         */
        IncomingRead,

        /**
         * Outgoing message status. Message is being processed.
         */
        OutgoingProcessing,

        /**
         * Outgoing message status. Message is being sent to server.
         */
        OutgoingDelivering,

        /**
         * Outgoing message status. Delivery has been confirmed by server.
         */
        OutgoingDelivered,

        /**
         * Outgoing message status. Delivery failed.
         */
        OutgoingDeliveryFailed,

        /**
         * Outgoing message status. Message has been received by server
         */
        OutgoingServerReceived,

        /**
         * Outgoing message status. Message has been received by client (other end)
         */
        OutgoingClientReceived,
    }

    /**
     * Enum type to indicate chat message type.
     */
    enum ContentType {
        /**
         * Text through SMS carry message content sent by a user.
         */
        Text,
        Image,
        Location,
        Json,
        Audio,
        Video,
        Ephemeral,
        Youtube,
        Youku,
        Itunes,
        SMS,

        /**
         * These GroupChat types record group events, such as joins, leaves, role changes and
         * subject, theme or image changes, rather than user content.
         */
        GroupChatJoined,
        GroupChatLeft,
        GroupChatSubject,
        GroupChatRoleAdmin,
        GroupChatRoleMember,
        GroupChatTheme,
        GroupChatImage,

        // Not supported
        Unsupported,
    }

    /**
     * Get unique ID of the message.
     * @return The unique ID of the message.
     */
    String getMessageID();

    /**
     * Chat room ID.
     * @return Chat room ID the message belongs to.
     */
    String getRoomID();

    /**
     * Get the date/time the message was created.
     * @return Date/time the message was created.
     */
    Date getDate();

    /**
     * Get the direction of the message.
     * @return Direction of the message.
     */
    Direction getDirection();

    /**
     * Get the sender's JID.
     * @return Sender's JID.
     */
    String getSenderJID();

    /**
     * Get the recipient's JID.
     * @return Recipient's JID.
     */
    String getRecipientJID();

    /**
     * Get chat message delivery status
     * @return Status of the chat message
     */
    Status getStatus();

    /**
     * Get chat message content type
     * @return Content type of the chat message
     */
    ContentType getContentType();

    /**
     * Attached location data.
     *
     * @return The attached location data.
     */
    M800MessageLocation getLocation();

    /**
     * Indicate whether the message has been displayed to the recipient.
     * @return True if the message has been displayed to the recipient, false otherwise.
     */
    boolean isDisplayed();

    /**
     * Overwrites fields of this message from a Bundle of changed values. The implementation
     * decides which keys it reads and in what format; the database-backed one logs and skips a
     * value it cannot parse.
     */
    void updateData(Bundle bundle);
}
