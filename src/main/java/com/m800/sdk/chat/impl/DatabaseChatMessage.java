/*
 * Holds a snapshot of one stored chat message. It is filled from a ChatMessageView at construction
 * and can later be patched by updateData with string values from a Bundle. The constructor reads
 * the message row and takes the sender and recipient JIDs from the view. It converts direction,
 * status and content type through ChatMappers. isDisplayed combines the stored displayed flag with
 * the current status, so both must be kept current.
 */
package com.m800.sdk.chat.impl;

import android.os.Bundle;
import android.text.TextUtils;

import com.m800.sdk.IM800Message;
import com.m800.sdk.chat.IM800ChatMessage;
import com.m800.sdk.chat.M800MessageLocation;
import com.elvavo.ElvavoLog;
import com.elvavo.database.ChatMessageTable;
import com.elvavo.database.ChatMessageView;

import java.util.Date;

class DatabaseChatMessage implements IM800ChatMessage {

    private static final String TAG = DatabaseChatMessage.class.getSimpleName();

    /**
     * Every field except location is assigned as returned, so null values from the view or row are
     * stored unchanged.
     */
    DatabaseChatMessage(ChatMessageView chatMessageView) {
        final ChatMessageTable chatMessage = chatMessageView.getChatMessage();
        setMessageID(chatMessage.getMessageId());
        setRoomID(chatMessage.getRoomId());
        setDate(new Date(chatMessage.getTimestamp(-1L)));
        setDirection(ChatMappers.toDirection(chatMessage.getDirection()));
        setSenderJID(chatMessageView.getSenderJid());
        setRecipientJID(chatMessageView.getRecipientJid());
        setStatus(ChatMappers.toMessageStatus(chatMessage.getStatus()));
        setContentType(ChatMappers.getContentType(chatMessage));

        setDisplayed(chatMessage.isDisplayed());

        // Location Data; -1 marks a missing coordinate
        double latitude = chatMessage.getLatitude();
        double longitude = chatMessage.getLongitude();
        // Both coordinates must be present. Latitude 22.3 with longitude -1 leaves location null,
        // and getLocation then returns null.
        if (latitude != -1 && longitude != -1) {
            setLocation(new M800MessageLocation(latitude, longitude));
        }
    }

    private String messageID;

    private String roomID;

    private Date date;

    private Direction direction;

    private String senderJID;

    private String recipientJID;

    private Status status;

    private ContentType contentType;

    private M800MessageLocation location;

    /**
     * Raw flag from storage or updateData; callers see it only through isDisplayed, which also
     * checks the status.
     */
    private boolean displayed;

    void setMessageID(String messageID) {
        this.messageID = messageID;
    }

    void setRoomID(String roomID) {
        this.roomID = roomID;
    }

    void setDate(Date date) {
        this.date = date;
    }

    void setDirection(Direction direction) {
        this.direction = direction;
    }

    void setSenderJID(String senderJID) {
        this.senderJID = senderJID;
    }

    void setRecipientJID(String recipientJID) {
        this.recipientJID = recipientJID;
    }

    void setStatus(Status status) {
        this.status = status;
    }

    void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    void setLocation(M800MessageLocation location) {
        this.location = location;
    }

    void setDisplayed(boolean displayed) {
        this.displayed = displayed;
    }

    @Override
    public String getMessageID() {
        return messageID;
    }

    @Override
    public String getRoomID() {
        return roomID;
    }

    @Override
    public Date getDate() {
        return date;
    }

    @Override
    public Direction getDirection() {
        return direction;
    }

    @Override
    public String getSenderJID() {
        return senderJID;
    }

    @Override
    public String getRecipientJID() {
        return recipientJID;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public ContentType getContentType() {
        return contentType;
    }

    @Override
    public M800MessageLocation getLocation() {
        return location;
    }

    /**
     * True only when the status is OutgoingClientReceived and the flag is set. An incoming
     * message, or one still at OutgoingDelivered, reports false even if the flag is true.
     */
    @Override
    public boolean isDisplayed() {
        return getStatus() == IM800ChatMessage.Status.OutgoingClientReceived
                && displayed;
    }

    /**
     * Keys are matched to ChatMessageValue by exact constant name, and every value is read with
     * getString. A non-string value under a known key therefore arrives as null and fails in the
     * matching case.
     */
    @Override
    public void updateData(Bundle bundle) {
        for (String key : bundle.keySet()) {
            ChatMessageValue value = null;
            try {
                value = ChatMessageValue.valueOf(key);
            } catch (IllegalArgumentException e) {
                // Not a ChatMessageValue name; skip this key.
            }
            if (value != null) {
                try {
                    String valueStr = bundle.getString(key);
                    // Only these five keys change the snapshot. Other valid names such as Text or
                    // MediaFileURL match no case and are ignored.
                    switch (value) {
                        case Date:
                            // Expects epoch milliseconds as decimal text, so "1000" gives one
                            // second after the epoch. Null or non-numeric text throws, and the old
                            // date is kept.
                            setDate(new Date(Long.parseLong(valueStr)));
                            break;
                        case SenderJID:
                            setSenderJID(valueStr);
                            break;
                        case RecipientJID:
                            setRecipientJID(valueStr);
                            break;
                        case Status:
                            // The text must be an exact IM800Message.MessageStatus constant name.
                            // Otherwise valueOf throws and the previous status stays.
                            setStatus(ChatMappers.toMessageStatus(IM800Message.MessageStatus.valueOf(valueStr)));
                            break;
                        case IsDisplayed:
                            // Only the exact text "1" sets the flag. "true", "0" or null all clear
                            // it.
                            setDisplayed(TextUtils.equals(valueStr, "1"));
                            break;
                    }
                } catch (Exception e) {
                    // Failures are caught per key, so one bad value is logged and the remaining
                    // keys are still applied, which can leave a partial update.
                    ElvavoLog.error(TAG, "Failed to update data", e);
                }
            }
        }
    }
}
