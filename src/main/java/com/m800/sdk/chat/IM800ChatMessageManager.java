package com.m800.sdk.chat;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.m800.sdk.common.IM800FileTransferListener;

import java.io.File;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnegative;

/**
 * Entry point for reading, sending and removing chat messages. All send methods return their
 * outcome as an M800ChatRoomError, and only NO_ERROR means success. The getChatMessages overloads
 * differ in bound and order. The timestamp and Date forms return messages after the given point,
 * and the includeTimestamp or includeDate flag decides whether a message at that exact point is
 * kept. The form without a bound starts from the oldest message.
 */
public interface IM800ChatMessageManager {
    /**
     * Typing notifications, sent with sendChatState and delivered to every ChatStateListener
     * registered for the room. Composing means the user started typing, and StopComposing means
     * they stopped.
     */
    enum ChatState {
        Composing,
        StopComposing,
    }

    /**
     * Get total number of messages in a chat room.
     * @param roomID ID of the chat room
     * @return Total number of messages in the chat room
     */
    int getChatMessagesCount(String roomID);

    /**
     * Get total number of unread messages in a chat room.
     * @param roomID ID of the chat room
     * @return Total number of unread messages in the chat room
     */
    int getUnreadChatMessagesCount(String roomID);

    /**
     * Get list of chat messages. Return array is ordered by message date.
     *
     * @param roomID ID of the chat room object.
     * @param maxResults Maximum number of results
     * @param timestamp Timestamp indicating the messages after this timestamp.
     * @param includeTimestamp True if a message with the timestamp will be returned.
     * @return Array of chat messages. The array is ordered by message date.
     */
    List<IM800ChatMessage> getChatMessages(final String roomID, int maxResults, String timestamp, boolean includeTimestamp);

    /**
     * Get list of chat messages starting from the specified date. Returned array is ordered by date in
     * descending order.
     *
     * @param roomID ID of the chat room object.
     * @param maxResults Maximum number of results
     * @param date Date indicating the messages after this date.
     * @param includeDate True if a message of the date should be returned.
     * @return Array of chat messages. The array is ordered by descending date.
     */
    List<IM800ChatMessage> getChatMessages(final String roomID, int maxResults, Date date, boolean includeDate);

    /**
     * Get list of chat messages starting from the oldest message. Returned array is ordered by date in ascending order.
     *
     * @param roomID ID of the chat room object.
     * @param maxResults Maximum number of results
     * @param includeDate True if a message of the date should be returned.
     * @return Array of chat messages.
     */
    List<IM800ChatMessage> getChatMessages(final String roomID, int maxResults, boolean includeDate);

    /**
     * Get the last chat message of a chat room.
     * @param roomID ID of the chat room.
     * @return The last chat message of the chat room.
     */
    IM800ChatMessage getLastChatMessage(String roomID);

    /**
     * Get chat message by the unique ID
     * @param messageID Unique ID of the message.
     * @return Chat message. NULL if the message does not exist.
     */
    IM800ChatMessage getChatMessage(String messageID);

    /**
     * Mark a message as read
     * @param roomID ID of the chat room.
     * @param messageID ID of the message.
     * @return Number of messages marked as read.
     */
    int markChatMessageAsRead(String roomID, String messageID);

    /**
     * Mark all messages as read in a chat room.
     * @param roomID ID of the chat room.
     * @return Total number of message marked as read.
     */
    int markAllChatMessagesAsRead(String roomID);

    /**
     * Set or clean the current chat room ID.
     * @param chatRoomID ID of the current chat room. NULL for no current chat room.
     */
    void setCurrentChatRoomID(@Nullable String chatRoomID);

    /**
     * Get the image in byte[] format for an ephemeral message.
     * @param messageID the message ID of the composite media message.
     * @return image byte[]. NULL if the ephemeral message is not found.
     */
    byte[] getEphemeralImageBitmapArray(String messageID);

    /**
     * Remove the image for an ephemeral message.
     * @param messageID the message ID of the composite media message.
     * @return whether the image file is removed. False if the message is not a composite ephemeral message.
     */
    boolean removeEphemeralMessageImage(String messageID);

    /**
     * Resend display receipts for all client received messages in current chat room.
     */
    void resendDisplayedReceipts();

    /**
     * Send chat state notification.
     * @param chatRoomID Chat room ID
     * @param chatState Chat state to send
     * @return {@link M800ChatRoomError#NO_ERROR} if the chat state was sent successfully, otherwise please check the error.
     */
    M800ChatRoomError sendChatState(final String chatRoomID, ChatState chatState);

    /**
     * Send textual message
     *
     * @param chatRoomID   Chat room ID
     * @param text         Message text
     * @param location     Message location
     * @return {@link M800ChatRoomError#NO_ERROR} if the message being sent sucessfully, otherwise please check error message.
     */
    M800ChatRoomError sendTextMessage(final String chatRoomID, @NonNull String text, M800MessageLocation location);

    /**
     * Send map location message to chat room
     * @param chatRoomID Chat room ID.
     * @param location Location (latitude, longitude) attached to the message.
     * @return {@link M800ChatRoomError#NO_ERROR} if the message being sent sucessfully, otherwise please check error message.
     */
    M800ChatRoomError sendMapLocationMessage(final String chatRoomID, M800MessageLocation location);

    /**
     * Send image message.
     *
     * @param roomID The chat room where the message will be sent to.
     * @param data The source of the image represented in the form of a File object
     * @param thumbnail Thumbnail of the image.
     * @param location Location (latitude, longitude) attached to the image.
     * @param fileTransferListener The listener object listens to file transfer events.
     * @return M800ChatRoomError.NO_ERROR if the message is sucessfully sent to the server. Otherwise please check the error.
     */
    M800ChatRoomError sendImage(final String roomID, File data, Bitmap thumbnail,
                                M800MessageLocation location, IM800FileTransferListener fileTransferListener);

    /**
     * Send voice message to chat room
     * @param chatRoomID Chat room ID
     * @param audio audio data represented in the form of a File.
     * @param location Location (latitude, longitude) attached to the audio.
     * @param fileTransferListener The listener object listens to file transfer events and the operation result.
     * @return M800ChatRoomError.NO_ERROR if the message is sucessfully sent to the server. Otherwise please check the error.
     */
    M800ChatRoomError sendAudio(String chatRoomID, File audio, float duration,
                                M800MessageLocation location, IM800FileTransferListener fileTransferListener);

    /**
     * Send video
     *
     * @param chatRoomID    Chat room ID
     * @param video         Video data
     * @param duration      Video duration
     * @param thumbnail     Video thumbnail
     * @param location      Message location
     * @param fileTransferListener Callback for send video progress monitor and a message send completion handler.
     * @return M800ChatRoomError.NO_ERROR if the message is sucessfully sent to the server. Otherwise please check the error.
     */
    M800ChatRoomError sendVideo(final String chatRoomID, File video, float duration, Bitmap thumbnail, M800MessageLocation location, IM800FileTransferListener fileTransferListener);

    /**
     * Send ephemeral message.
     *
     * @param chatRoomID Id of the chat room to the message will be sent to.
     * @param image The image to be attached to the message.
     * @param ttl Time-to-live of the message.
     * @param location Location (latitude, longitude) attached to the message.
     * @return M800ChatRoomError.NO_ERROR if the message is sucessfully sent to the server. Otherwise please check the error.
     */
    M800ChatRoomError sendEphemeral(final String chatRoomID, Bitmap image, int ttl, M800MessageLocation location);

    /**
     * Set or update the TTL for an ephemeral message.
     * @param messageID ID of the message.
     * @param ttl Ephemeral message's TTL.
     * @return True if the message is an ephemeral message and its TTL has been updated.
     */
    boolean setEphemeralMessageTTL(final String messageID, @Nonnegative final  int ttl);

    /**
     * Send display receipt for a message.
     * @param messageID ID of the message to send display receipt to.
     */
    void sendDisplayedReceipt(final String messageID);

    /**
     * Remove a single message by message ID
     *
     * @param messageID Message identifier
     * @return Removed message count
     */
    int removeMessage(final String messageID);

    /**
     * Remove all messages associated with a chat room
     *
     * @param chatRoomID Chat room identifier
     */
    void removeAllMessagesInRoom(final String chatRoomID);

    /**
     * Set chat message data listener for media file transfer operation.
     * @param messageID ID of the message
     * @param listener Listener object.
     * @return True if the listener was accepted.
     */
    boolean setMediaFileTransferListener(String messageID, IM800FileTransferListener listener);

    /**
     * Listener for chat message events. Listener object can be registered using
     * {@link #addChatMessageListener(Listener)}.
     */
    interface Listener {
        /**
         * Receive new chat message (incoming message)
         * @param message New chat message
         */
        void onNewIncomingChatMessage(IM800ChatMessage message);

        /**
         * Receive new chat message (outgoing message).
         * @param message New chat message
         */
        void onNewOutgoingChatMessage(IM800ChatMessage message);

        /**
         * Called when data of a message has been updated.
         *
         * @param messageID The message ID of the message with data changed.
         * @param data The new values of the message.
         */
        void onChatMessageDataChanged(String messageID, Bundle data);
    }

    /**
     * Registers a message Listener without a room ID. The overload below attaches one.
     */
    void addChatMessageListener(Listener listener);

    /**
     * Same as above, but the listener is registered under the given room ID.
     */
    void addChatMessageListener(String roomID, Listener listener);

    /**
     * Takes only the listener, so one added by either overload is removed without naming its room.
     */
    void removeChatMessageListener(Listener listener);

    /**
     * Drops every registered message listener at once, whatever room ID it was added with.
     */
    void clearChatMessageListeners();

    /**
     * Receives typing changes: the room ID, the user whose state changed, and the new ChatState.
     */
    interface ChatStateListener {
        void onChatStateChanged(String roomID, String user, ChatState state);
    }

    /**
     * Chat state listeners are always added per room. Unlike message listeners, there is no
     * overload without a room ID.
     */
    void addChatStateListener(final String chatRoomID, final ChatStateListener listener);

    /**
     * Removes by listener alone; the room ID it was added for is not needed.
     */
    void removeChatStateListener(ChatStateListener listener);

    /**
     * Removes every chat state listener in all rooms.
     */
    void clearChatStateListeners();
}
