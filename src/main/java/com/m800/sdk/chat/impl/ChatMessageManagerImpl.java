/*
 * Implements the SDK chat-message manager as a single shared instance that sits between callers
 * and the room and database layers. Send methods check their arguments, look the room up by ID and
 * pass the work on, mapping the room's result into the SDK error enum. Query methods run SQL over
 * the message table and view, leave out rows whose removed column is set, and turn each row into a
 * typed message object. The constructor registers the instance as the room layer's message-view
 * listener, so database change callbacks arrive here. They are turned into new-message,
 * changed-field or chat-state events and posted to the main thread for per-room or global
 * listeners. Media sends create a transfer callback that sits in a room-keyed map between its
 * prepare and finish or error callbacks, so a caller can swap the progress listener during a
 * transfer.
 */
package com.m800.sdk.chat.impl;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;

import com.m800.sdk.IM800Message;
import com.m800.sdk.IM800Room;
import com.m800.sdk.chat.IM800ChatMessage;
import com.m800.sdk.chat.IM800ChatMessageManager;
import com.m800.sdk.chat.M800ChatRoomError;
import com.m800.sdk.chat.M800MessageLocation;
import com.m800.sdk.common.IM800FileTransferListener;
import com.m800.sdk.common.SdkLogger;
import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.chat.ElvavoMessage;
import com.elvavo.chat.MessageElementFactory;
import com.elvavo.connect.object.IMessageViewListener;
import com.elvavo.database.ChatMessageTable;
import com.elvavo.database.ChatMessageView;
import com.elvavo.database.ChatParticipant;
import com.elvavo.database.ContactQueries;
import com.elvavo.database.DBSmsMessage;
import com.elvavo.database.DatabaseFactory;
import com.elvavo.database.MediaItemDb;
import com.elvavo.database.RecordManager;
import com.elvavo.filetransfer.BitmapUtils;
import com.elvavo.filetransfer.PreparedCallback;
import com.elvavo.utils.ElvavoSimpleCrypto;
import com.elvavo.utils.ServiceExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * It implements both the public manager interface and the message-view listener interface; the
 * second makes it the receiver for message, message-state, SMS-update and chat-state callbacks
 * from the database and room layers.
 */
public class ChatMessageManagerImpl implements IM800ChatMessageManager, IMessageViewListener {

    private static final String TAG = ChatMessageManagerImpl.class.getSimpleName();

    /**
     * Created lazily on the first getInstance call and then kept for the life of the process,
     * together with the listener registration made in the constructor.
     */
    private static ChatMessageManagerImpl instance;

    /**
     * The first call builds the instance and every later call returns that same object, so the
     * view-listener registration in the constructor runs once per created instance.
     */
    public static IM800ChatMessageManager getInstance() {
        if (instance == null) {
            instance = new ChatMessageManagerImpl();
        }
        return instance;
    }

    private ChatMessageManagerImpl() {
        // This registration is what routes onMessageEvent, onMessageStateEvent,
        // onSmsMessageUpdated and onElementAdded to this object; the second argument is passed as
        // null.
        ElvavoChatRoom.addMessageViewListener(this, null);
    }

    @Override
    public M800ChatRoomError sendChatState(String roomID, ChatState chatState) {
        if (TextUtils.isEmpty(roomID)) {
            throw new IllegalArgumentException("roomID cannot be null or empty!");
        } else if (chatState == null) {
            throw new IllegalArgumentException("chatState is null!");
        } else {
            ElvavoChatRoom room = ElvavoChatRoom.getRoomById(roomID);
            if (room != null) {
                if (chatState == ChatState.Composing) {
                    return ChatMappers.toChatRoomErrorFromError(room.sendWithState(ElvavoMessage.MessageState.COMPOSING));
                } else {
                    return ChatMappers.toChatRoomErrorFromError(room.sendWithState(ElvavoMessage.MessageState.ACTIVE));
                }
            } else {
                return M800ChatRoomError.INVALID_PARAMETER;
            }
        }
    }

    @Override
    public M800ChatRoomError sendTextMessage(String roomID, @NonNull String text, M800MessageLocation location) {
        if (TextUtils.isEmpty(roomID)) {
            throw new IllegalArgumentException("roomID cannot be null or empty!");
        } else if (TextUtils.isEmpty(text)) {
            throw new IllegalArgumentException("text cannot be null or empty!");
        } else {
            ElvavoChatRoom room = ElvavoChatRoom.getRoomById(roomID);
            if (room != null) {
                if (location != null && room.getType() != IM800Room.RoomType.SMS) {
                    return ChatMappers.toChatRoomErrorFromError(room.sendText(text, location.getLatitude(), location.getLongitude()));
                } else {
                    return ChatMappers.toChatRoomErrorFromError(room.sendText(text));
                }
            } else {
                return M800ChatRoomError.INVALID_PARAMETER;
            }
        }
    }

    @Override
    public M800ChatRoomError sendMapLocationMessage(String roomID, M800MessageLocation location) {
        if (TextUtils.isEmpty(roomID)) {
            throw new IllegalArgumentException("roomID cannot be null or empty!");
        } else if (location == null) {
            throw new IllegalArgumentException("location cannot be null or empty!");
        } else {
            ElvavoChatRoom room = ElvavoChatRoom.getRoomById(roomID);
            if (room != null) {
                return ChatMappers.toChatRoomErrorFromError(room.sendLocation(location.getLatitude(), location.getLongitude()));
            } else {
                return M800ChatRoomError.INVALID_PARAMETER;
            }
        }
    }

    @Override
    public M800ChatRoomError sendEphemeral(String roomID, Bitmap ephemeralBitmap, int ttl, M800MessageLocation location) {
        if (TextUtils.isEmpty(roomID)) {
            throw new IllegalArgumentException("roomID cannot be null or empty!");
        } else if (ephemeralBitmap == null || ephemeralBitmap.isRecycled()) {
            throw new IllegalArgumentException("ephemeralBitmap is null or is recycled!");
        } else if (ttl < 0) {
            throw new IllegalArgumentException("TTL cannot be negative!");
        } else {
            ElvavoChatRoom room = ElvavoChatRoom.getRoomById(roomID);
            if (room != null) {
                String bitmap64 = BitmapUtils.encodeBitmap(ephemeralBitmap, Bitmap.CompressFormat.JPEG, 100);
                // Recycling has to come after encoding, because a recycled bitmap's pixels can no
                // longer be read.
                ephemeralBitmap.recycle();
                if (location != null) {
                    return ChatMappers.toChatRoomErrorFromError(room.sendEphemeralImage(bitmap64, ttl, location.getLatitude(), location.getLongitude()));
                } else {
                    return ChatMappers.toChatRoomErrorFromError(room.sendEphemeralImage(bitmap64, ttl));
                }
            } else {
                return M800ChatRoomError.INVALID_PARAMETER;
            }
        }
    }

    @Override
    public M800ChatRoomError sendImage(String roomID, File imageFile, Bitmap thumbnail, M800MessageLocation location, IM800FileTransferListener listener) {
        if (TextUtils.isEmpty(roomID)) {
            throw new IllegalArgumentException("roomID cannot be null or empty!");
        } else if (imageFile == null || !imageFile.exists() || !imageFile.isFile()) {
            throw new IllegalArgumentException("imageFile is not valid!");
        } else {
            ElvavoChatRoom room = ElvavoChatRoom.getRoomById(roomID);
            if (room != null) {
                String bitmap64 = null;
                if (thumbnail != null) {
                    bitmap64 = BitmapUtils.encodeBitmap(thumbnail, Bitmap.CompressFormat.JPEG, 100);
                    thumbnail.recycle();
                }
                // A new callback is made for each send and enters the room-keyed map only when the
                // transfer layer calls onPrepared. It is created even without a caller listener,
                // so that setMediaFileTransferListener can attach one later.
                MediaTransferListener mediaTransferListener = new MediaTransferListener();
                if (listener != null) {
                    mediaTransferListener.setListener(listener);
                }
                // Boxed Doubles let a missing location be passed as null rather than as a real 0,0
                // position.
                Double latitude = null, longitude = null;
                if (location != null) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                }
                room.sendImage(imageFile, bitmap64, mediaTransferListener, latitude, longitude, null);
                return M800ChatRoomError.NO_ERROR;
            } else {
                return M800ChatRoomError.INVALID_PARAMETER;
            }
        }
    }

    @Override
    public M800ChatRoomError sendVideo(String roomID, File videoFile, float duration, Bitmap thumbnail, M800MessageLocation location, IM800FileTransferListener listener) {
        if (TextUtils.isEmpty(roomID)) {
            throw new IllegalArgumentException("roomID cannot be null or empty!");
        } else if (videoFile == null || !videoFile.exists() || !videoFile.isFile()) {
            throw new IllegalArgumentException("videoFile is not valid!");
        } else {
            ElvavoChatRoom room = ElvavoChatRoom.getRoomById(roomID);
            if (room != null) {
                MediaTransferListener mediaTransferListener = new MediaTransferListener();
                if (listener != null) {
                    mediaTransferListener.setListener(listener);
                }
                Double latitude = null, longitude = null;
                if (location != null) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                }
                // The null room-layer arguments and the two true flags are passed through
                // unchanged; their meaning belongs to the room layer.
                room.sendVideo(videoFile, thumbnail, duration, true, true, mediaTransferListener, latitude, longitude, null, null);
                if (thumbnail != null && !thumbnail.isRecycled()) {
                    thumbnail.recycle();
                }
                return M800ChatRoomError.NO_ERROR;
            } else {
                return M800ChatRoomError.INVALID_PARAMETER;
            }
        }
    }

    @Override
    public M800ChatRoomError sendAudio(String roomID, File audioFile, float duration, M800MessageLocation location, IM800FileTransferListener listener) {
        if (TextUtils.isEmpty(roomID)) {
            throw new IllegalArgumentException("roomID cannot be null or empty!");
        } else if (audioFile == null || !audioFile.exists() || !audioFile.isFile()) {
            throw new IllegalArgumentException("audioFile is not valid!");
        } else {
            ElvavoChatRoom room = ElvavoChatRoom.getRoomById(roomID);
            if (room != null) {
                MediaTransferListener mediaTransferListener = new MediaTransferListener();
                if (listener != null) {
                    mediaTransferListener.setListener(listener);
                }
                Double latitude = null, longitude = null;
                if (location != null) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                }
                room.sendAudio(audioFile, duration, false, mediaTransferListener, latitude, longitude, null);
                return M800ChatRoomError.NO_ERROR;
            } else {
                return M800ChatRoomError.INVALID_PARAMETER;
            }
        }
    }

    @Override
    public boolean setMediaFileTransferListener(String roomID, IM800FileTransferListener listener) {
        if (TextUtils.isEmpty(roomID)) {
            return false;
        } else {
            MediaTransferListener mediaTransferUpdateListener = fileTransferCallbacks.get(roomID);
            if (mediaTransferUpdateListener != null) {
                mediaTransferUpdateListener.setListener(listener);
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public int getChatMessagesCount(String roomID) {
        if (TextUtils.isEmpty(roomID)) {
            throw new IllegalArgumentException("roomID is null or empty!");
        }

        int count = 0;
        // The '0' is bound as an argument, so rows with any other removed value are treated as
        // removed and left out of the count.
        Cursor cursor = ContactQueries.rawQuery("SELECT COUNT(*) FROM " + ChatMessageTable.TABLE.name() + " WHERE roomId=? AND (removed" +
                "" + " IS NULL OR removed=?)", new String[]{roomID, "0"});

        if (cursor != null && !cursor.isClosed()) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    @Override
    public int getUnreadChatMessagesCount(String roomID) {
        if (TextUtils.isEmpty(roomID)) {
            throw new IllegalArgumentException("roomID is null or empty!");
        }

        int count = 0;
        Cursor cursor = ContactQueries.rawQuery("SELECT COUNT(*) FROM " + ChatMessageTable.TABLE.name() + " WHERE roomId=? AND (removed" +
                        " IS NULL OR removed=?) AND status=?",
                new String[]{roomID, "0", IM800Message.MessageStatus.INCOMING_UNREAD.name()});

        if (cursor != null && !cursor.isClosed()) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    @Override
    public IM800ChatMessage getChatMessage(String messageID) {
        if (TextUtils.isEmpty(messageID)) {
            throw new IllegalArgumentException("messageID is null or empty!");
        }

        Cursor cursor = ContactQueries.rawQuery("SELECT * FROM " + ChatMessageView.table.name() + " WHERE messageId=? AND (removed IS " +
                        "NULL OR " +
                        "removed=?)",
                new String[]{messageID, "0"});
        ChatMessageView chatMessageView = null;
        if (cursor != null && !cursor.isClosed()) {
            if (cursor.moveToFirst()) {
                chatMessageView = ChatMessageView.fromCursor(cursor);
            }
            cursor.close();
        }

        return toChatMessage(chatMessageView);
    }

    @Override
    public IM800ChatMessage getLastChatMessage(String roomID) {
        if (TextUtils.isEmpty(roomID)) {
            throw new IllegalArgumentException("roomID is null or empty!");
        }

        Cursor cursor = ContactQueries.rawQuery("SELECT * FROM " + ChatMessageView.table.name() + " WHERE roomId=? AND (removed IS NULL" +
                        " OR removed=?) ORDER BY date DESC, _id DESC LIMIT 1",
                new String[]{roomID, "0"});
        ChatMessageView chatMessageView = null;
        if (cursor != null && !cursor.isClosed()) {
            if (cursor.moveToFirst()) {
                chatMessageView = ChatMessageView.fromCursor(cursor);
            }
            cursor.close();
        }

        return toChatMessage(chatMessageView);
    }

    @Override
    public List<IM800ChatMessage> getChatMessages(String roomID, int limit, boolean descending) {
        if (TextUtils.isEmpty(roomID)) {
            throw new IllegalArgumentException("roomID is null or empty!");
        } else if (limit < 0) {
            throw new IllegalArgumentException("limit cannot be negative!");
        } else {
            Cursor cursor;
            if (descending) {
                cursor = ContactQueries.rawQuery("SELECT * FROM " + ChatMessageView.table.name() + " WHERE roomId=? AND (removed IS NULL" +
                                " OR removed=?) ORDER BY date DESC, _id DESC LIMIT " + limit,
                        new String[]{roomID, "0"});
            } else {
                cursor = ContactQueries.rawQuery("SELECT * FROM " + ChatMessageView.table.name() + " WHERE roomId=? AND (removed IS NULL" +
                                " OR removed=?) ORDER BY date, _id LIMIT " + limit,
                        new String[]{roomID, "0"});
            }
            return toChatMessages(cursor, limit);
        }
    }

    @Override
    public List<IM800ChatMessage> getChatMessages(String roomID, int limit, Date fromDate, boolean descending) {
        if (TextUtils.isEmpty(roomID)) {
            throw new IllegalArgumentException("roomID is null or empty!");
        } else if (limit < 0) {
            throw new IllegalArgumentException("limit cannot be negative!");
        } else if (fromDate == null) {
            throw new IllegalArgumentException("fromDate is null!");
        } else {
            Cursor cursor;
            if (descending) {
                cursor = ContactQueries.rawQuery("SELECT * FROM " + ChatMessageView.table.name() + " WHERE roomId=? AND (removed IS NULL" +
                                " OR removed=?) AND date<=? ORDER BY date DESC, _id DESC LIMIT " + limit,
                        new String[]{roomID, "0", String.valueOf(fromDate.getTime())});
            } else {
                cursor = ContactQueries.rawQuery("SELECT * FROM " + ChatMessageView.table.name() + " WHERE roomId=? AND (removed IS NULL" +
                                " OR removed=?) AND date>=? ORDER BY date, _id LIMIT " + limit,
                        new String[]{roomID, "0", String.valueOf(fromDate.getTime())});
            }
            return toChatMessages(cursor, limit);
        }
    }

    @Override
    public List<IM800ChatMessage> getChatMessages(String roomID, int limit, String anchorMessageID, boolean descending) {
        if (TextUtils.isEmpty(roomID)) {
            throw new IllegalArgumentException("roomID is null or empty!");
        } else if (limit < 0) {
            throw new IllegalArgumentException("limit cannot be negative!");
        } else if (TextUtils.isEmpty(anchorMessageID)) {
            throw new IllegalArgumentException("messageID is null or empty!");
        } else {
            List<IM800ChatMessage> chatMessages = null;
            // The anchor is looked up by message ID alone in the raw table. This query applies no
            // removed filter and does not check that the anchor belongs to roomID.
            Cursor cursor = ContactQueries.rawQuery("SELECT _id, date FROM " + ChatMessageTable.TABLE.name() + " WHERE messageId=?",
                    new String[]{anchorMessageID});
            if (cursor != null && !cursor.isClosed()) {
                if (cursor.moveToFirst()) {
                    long anchorID, anchorMessageDate;
                    anchorID = cursor.getLong(0);
                    anchorMessageDate = cursor.getLong(1);
                    // The anchor cursor is closed before the variable is reused for the page
                    // query, and toChatMessages closes the second one.
                    cursor.close();
                    if (descending) {
                        cursor = ContactQueries.rawQuery("SELECT * FROM " + ChatMessageView.table.name() + " WHERE roomId=? AND" +
                                        " (removed IS NULL OR removed=?) AND " +
                                        "(date<? OR (date=? AND _id<?)) ORDER BY date DESC, _id DESC LIMIT " + limit,
                                new String[]{roomID, "0", String.valueOf(anchorMessageDate), String.valueOf(anchorMessageDate),
                                        String.valueOf(anchorID)});
                    } else {
                        cursor = ContactQueries.rawQuery("SELECT * FROM " + ChatMessageView.table.name() + " WHERE roomId=? AND" +
                                        " (removed IS NULL OR removed=?) AND (date>? OR " +
                                        "(date=? AND _id>?)) ORDER BY date, _id LIMIT " + limit,
                                new String[]{roomID, "0", String.valueOf(anchorMessageDate), String.valueOf(anchorMessageDate),
                                        String.valueOf(anchorID)});
                    }
                    chatMessages = toChatMessages(cursor, limit);
                } else {
                    SdkLogger.info(TAG, "Message not found");
                    cursor.close();
                }
            } else {
                SdkLogger.error(TAG, "Cannot get cursor!");
            }
            return chatMessages;
        }
    }

    @Override
    public byte[] getEphemeralImageBitmapArray(String messageID) {
        if (TextUtils.isEmpty(messageID)) {
            throw new IllegalArgumentException("messageID is null or empty!");
        } else {
            byte[] byteArray = null;
            RecordManager recordManager = new RecordManager();
            ChatMessageTable chatMessageTable = DatabaseFactory.chatMessageQueries.findOrCreateChatMessage(messageID, false, recordManager);
            // A null record from the lookup is treated as a missing message.
            if (chatMessageTable == null) {
                SdkLogger.error(TAG, "Chat message not found!");
            } else if (chatMessageTable.getContentType() != IM800Message.MessageContentType.ephemeral) {
                SdkLogger.error(TAG, "Chat message is not epehemeral!");
            } else {
                MediaItemDb mediaItem = DatabaseFactory.mediaItemQueries.findByMessageId(messageID, recordManager);
                if (mediaItem == null) {
                    SdkLogger.error(TAG, "Media item not found!");
                } else {
                    MessageElementFactory.EmbeddedDataElement embeddedData = mediaItem.getEmbeddedData();
                    if (embeddedData == null || embeddedData.getData() == null) {
                        SdkLogger.error(TAG, "Media item data not found!");
                    } else {
                        String decrypted = ElvavoSimpleCrypto.decrypt(embeddedData.getData());
                        if (decrypted != null) {
                            try {
                                byteArray = Base64.decode(decrypted, android.util.Base64.DEFAULT);
                            } catch (Exception e) {
                                SdkLogger.errorThrowable(TAG, "Failed to decode ephemeral data", e);
                            }
                        }
                    }
                }
            }
            return byteArray;
        }
    }

    @Override
    public boolean setEphemeralMessageTTL(String messageID, @Nonnegative int ttlSec) {
        if (TextUtils.isEmpty(messageID)) {
            throw new IllegalArgumentException("messageID is null or empty!");
        } else if (ttlSec < 0) {
            throw new IllegalArgumentException("TTL cannot be negative!");
        } else {
            boolean result = false;
            RecordManager recordManager = new RecordManager();
            ChatMessageTable chatMessageTable = DatabaseFactory.chatMessageQueries.findOrCreateChatMessage(messageID, false, recordManager);
            if (chatMessageTable != null && chatMessageTable.getContentType() == IM800Message.MessageContentType.ephemeral) {
                MediaItemDb mediaItem = DatabaseFactory.mediaItemQueries.findByMessageId(messageID, recordManager);
                if (mediaItem != null) {
                    // This changes only the loaded record; nothing is written until saveAll runs
                    // on the RecordManager that holds it.
                    mediaItem.setEphemeralTtl(ttlSec);
                    result = recordManager.saveAll();
                }
            }
            return result;
        }
    }

    @Override
    public boolean removeEphemeralMessageImage(String messageID) {
        if (TextUtils.isEmpty(messageID)) {
            throw new IllegalArgumentException("messageID is null or empty!");
        } else {
            boolean result = false;
            RecordManager recordManager = new RecordManager();
            ChatMessageTable chatMessageTable = DatabaseFactory.chatMessageQueries.findOrCreateChatMessage(messageID, false, recordManager);
            if (chatMessageTable != null && chatMessageTable.getContentType() == IM800Message.MessageContentType.ephemeral) {
                MediaItemDb mediaItem = DatabaseFactory.mediaItemQueries.findByMessageId(messageID, recordManager);
                if (mediaItem != null) {
                    // The cast fixes the static type of the null argument, which decides which
                    // setter overload receives it.
                    mediaItem.setEmbeddedData((MessageElementFactory.EmbeddedDataElement) null);
                    result = recordManager.saveAll();
                }
            }
            return result;
        }
    }

    /**
     * Turns every row of the cursor into a typed message and then closes the cursor. limit only
     * sets the list's starting capacity and does not cap the rows read. A null or already closed
     * cursor yields an empty list, not null.
     */
    private List<IM800ChatMessage> toChatMessages(Cursor cursor, int limit) {
        List<IM800ChatMessage> chatMessages = new ArrayList<>(limit);
        if (cursor != null && !cursor.isClosed()) {
            if (cursor.moveToFirst()) {
                do {
                    chatMessages.add(toChatMessage(ChatMessageView.fromCursor(cursor)));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return chatMessages;
    }

    /**
     * Chooses the message class by content type, checking in order: ephemeral, media, SMS,
     * control, and then text for everything else. Ephemeral is tested before the media check, so
     * it wins even if the type also counts as media. A null view returns null, which is how the
     * single-message lookups report not found.
     */
    private IM800ChatMessage toChatMessage(ChatMessageView chatMessageView) {
        if (chatMessageView == null) {
            return null;
        }

        IM800Message.MessageContentType messageContentType = chatMessageView.getChatMessage().getContentType();
        DatabaseChatMessage chatMessage;
        if (messageContentType == IM800Message.MessageContentType.ephemeral) {
            chatMessage = new EphemeralChatMessageImpl(chatMessageView);
        } else if (messageContentType.isMediaType()) {
            chatMessage = new MediaChatMessageImpl(chatMessageView);
        } else if (messageContentType == IM800Message.MessageContentType.sms) {
            chatMessage = new SMSChatMessageImpl(chatMessageView);
        } else if (messageContentType.isControlMessage()) {
            chatMessage = new DatabaseChatMessage(chatMessageView);
        } else {
            chatMessage = new TextChatMessage(chatMessageView);
        }
        return chatMessage;
    }

    @Override
    public int markChatMessageAsRead(String roomID, String messageID) {
        if (TextUtils.isEmpty(messageID)) {
            throw new IllegalArgumentException("messageID is null or empty!");
        } else {
            return ChatMessageTable.markMessageAsRead(messageID, roomID);
        }
    }

    @Override
    public int markAllChatMessagesAsRead(String roomID) {
        if (TextUtils.isEmpty(roomID)) {
            throw new IllegalArgumentException("roomID is null or empty!");
        } else {
            return ChatMessageTable.markRoomAsRead(roomID);
        }
    }

    @Override
    public void sendDisplayedReceipt(String messageID) {
        if (TextUtils.isEmpty(messageID)) {
            throw new IllegalArgumentException("messageID is null or empty!");
        }

        // The receipt goes for the last message read in the room of the given message.
        IM800ChatMessage message = getChatMessage(messageID);
        // getChatMessage returns null for an unknown or removed message, and in that case null is
        // passed on as the room ID.
        ElvavoChatRoom.sendDisplayedReceipt(message == null ? null : message.getRoomID());
    }

    @Override
    public void resendDisplayedReceipts() {
        // Hands over to the room layer without any argument checks.
        ElvavoChatRoom.resendDisplayedReceipts();
    }

    @Override
    public void setCurrentChatRoomID(@Nullable String roomID) {
        ElvavoChatRoom.setCurrentRoomId(roomID);
    }

    @Override
    public int removeMessage(String messageID) {
        if (TextUtils.isEmpty(messageID)) {
            throw new IllegalArgumentException("messageID is null or empty!");
        } else {
            return ElvavoChatRoom.removeMessage(messageID);
        }
    }

    @Override
    public void removeAllMessagesInRoom(String roomID) {
        if (TextUtils.isEmpty(roomID)) {
            throw new IllegalArgumentException("roomID is null or empty!");
        }
        DatabaseFactory.chatMessageQueries.deleteByRoomId(roomID);
    }

    /**
     * Per-room message listeners keyed by room ID, guarded by listenerLock together with
     * globalListeners. Using sets means that registering the same listener twice for one room
     * keeps a single entry.
     */
    private Map<String, Set<Listener>> chatRoomListeners = new HashMap<>();
    /**
     * Listeners that receive message events from every room; they are merged with the room's own
     * set at dispatch time.
     */
    private Set<Listener> globalListeners = new HashSet<>();
    private final Object listenerLock = new Object();

    /**
     * Per-room chat-state listeners guarded by chatStateLock; there is no global set for chat
     * states, so each room must be registered on its own.
     */
    private Map<String, Set<ChatStateListener>> chatStateListeners = new HashMap<>();
    private final Object chatStateLock = new Object();

    @Override
    public void addChatMessageListener(Listener listener) {
        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        }

        synchronized (listenerLock) {
            globalListeners.add(listener);
        }
    }

    @Override
    public void addChatMessageListener(String roomID, Listener listener) {
        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        } else if (TextUtils.isEmpty(roomID)) {
            throw new IllegalArgumentException("Room ID is empty!");
        } else {
            synchronized (listenerLock) {
                Set<Listener> listeners = chatRoomListeners.get(roomID);
                if (listeners == null) {
                    listeners = new HashSet<>();
                    chatRoomListeners.put(roomID, listeners);
                }
                listeners.add(listener);
            }
        }
    }

    @Override
    public void removeChatMessageListener(Listener listener) {
        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        }

        synchronized (listenerLock) {
            for (Set<Listener> listeners : chatRoomListeners.values()) {
                listeners.remove(listener);
            }
            globalListeners.remove(listener);
        }
    }

    @Override
    public void clearChatMessageListeners() {
        synchronized (listenerLock) {
            chatRoomListeners.clear();
            globalListeners.clear();
        }
    }

    @Override
    public void addChatStateListener(String roomID, ChatStateListener listener) {
        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        } else if (TextUtils.isEmpty(roomID)) {
            throw new IllegalArgumentException("Room ID is empty!");
        } else {
            synchronized (chatStateLock) {
                Set<ChatStateListener> listeners = chatStateListeners.get(roomID);
                if (listeners == null) {
                    listeners = new HashSet<>();
                    chatStateListeners.put(roomID, listeners);
                }
                listeners.add(listener);
            }
        }
    }

    @Override
    public void removeChatStateListener(ChatStateListener listener) {
        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        }

        synchronized (chatStateLock) {
            for (Set<ChatStateListener> listeners : chatStateListeners.values()) {
                listeners.remove(listener);
            }
        }
    }

    @Override
    public void clearChatStateListeners() {
        synchronized (chatStateLock) {
            chatStateListeners.clear();
        }
    }

    /**
     * Copies the room's listeners and then the global ones into a new list under the lock, so
     * callers iterate without holding it and a listener may add or remove listeners inside a
     * callback. A listener registered both for the room and globally appears twice and is called
     * twice.
     */
    private List<Listener> listenersForRoom(String roomID) {
        List<Listener> listeners = new ArrayList<>();
        synchronized (listenerLock) {
            Set<Listener> roomListeners = chatRoomListeners.get(roomID);
            if (roomListeners != null) {
                listeners.addAll(roomListeners);
            }
            listeners.addAll(globalListeners);
        }
        return listeners;
    }

    /**
     * The same copy-out pattern as listenersForRoom, limited to one room's chat-state listeners.
     */
    private List<ChatStateListener> chatStateListenersForRoom(String roomID) {
        List<ChatStateListener> listeners = new ArrayList<>();
        synchronized (chatStateLock) {
            Set<ChatStateListener> roomListeners = chatStateListeners.get(roomID);
            if (roomListeners != null) {
                listeners.addAll(roomListeners);
            }
        }
        return listeners;
    }

    @Override
    public void onMessageEvent(ChatMessageTable chatMessage, MessageEvent event) {
        if (chatMessage.isRemoved() || listenersForRoom(chatMessage.getRoomId()).isEmpty()) {
            return;
        }

        final String roomID = chatMessage.getRoomId();
        if (chatMessage.hasPendingValue("messageId")) {
            SdkLogger.debug(TAG, "<onIncomingMessage> new message");
            // The message is built before posting so that it reflects the record as it is during
            // this callback; the Runnable holds only the finished object.
            final IM800ChatMessage message = createChatMessage(chatMessage);
            ServiceExecutor.postToMain(new Runnable() {
                @Override
                public void run() {
                    // The listener list is read again on the main thread, so a listener removed
                    // between posting and running is not called.
                    for (Listener listener : listenersForRoom(roomID)) {
                        listener.onNewIncomingChatMessage(message);
                    }
                }
            });
        } else {
            final String messageID = chatMessage.getMessageId();
            // The bundle is built now from the record's dirty entries, which describe this change;
            // a later read could see different entries.
            final Bundle bundle = buildMessageBundle(chatMessage);
            ServiceExecutor.postToMain(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : listenersForRoom(roomID)) {
                        listener.onChatMessageDataChanged(messageID, bundle);
                    }
                }
            });
        }
    }

    @Override
    public void onMessageStateEvent(ChatMessageTable chatMessage, MessageEvent event) {
        if (chatMessage.isRemoved() || listenersForRoom(chatMessage.getRoomId()).isEmpty()) {
            return;
        }

        final String roomID = chatMessage.getRoomId();
        if (chatMessage.hasPendingValue("messageId")) {
            SdkLogger.debug(TAG, "<onOutgoingMessage> new message");
            final IM800ChatMessage message = createChatMessage(chatMessage);
            ServiceExecutor.postToMain(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : listenersForRoom(roomID)) {
                        listener.onNewOutgoingChatMessage(message);
                    }
                }
            });
        } else {
            final String messageID = chatMessage.getMessageId();
            final Bundle bundle = buildMessageBundle(chatMessage);
            ServiceExecutor.postToMain(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : listenersForRoom(roomID)) {
                        listener.onChatMessageDataChanged(messageID, bundle);
                    }
                }
            });
        }
    }

    @Override
    public void onSmsMessageUpdated(MediaItemDb mediaItem, DBSmsMessage smsMessage) {
        String roomID, messageID;
        Bundle bundle = null;
        if (mediaItem != null) {
            roomID = mediaItem.getRoomId();
            messageID = mediaItem.getChatId();
            bundle = buildMediaBundle(mediaItem);
        } else if (smsMessage != null) {
            roomID = smsMessage.getRoomId();
            messageID = smsMessage.getChatId();
            bundle = buildSmsBundle(smsMessage);
        } else {
            roomID = messageID = null;
        }

        if (TextUtils.isEmpty(roomID) || listenersForRoom(roomID).isEmpty()) {
            return;
        }

        // Copies into final locals because the anonymous Runnable can capture only final or
        // effectively final variables, and roomID and messageID are assigned in several branches.
        final String finalRoomID = roomID;
        final String finalMessageID = messageID;
        final Bundle finalBundle = bundle;
        ServiceExecutor.postToMain(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listenersForRoom(finalRoomID)) {
                    listener.onChatMessageDataChanged(finalMessageID, finalBundle);
                }
            }
        });
    }

    @Override
    public void onElementAdded(final String roomID, final String sender, MessageElementFactory.ChatStateElement state) {

        SdkLogger.debug(TAG, "ChatStateChanged");
        if (!chatStateListenersForRoom(roomID).isEmpty()) {
            final ChatState comingFromState = ChatMappers.toChatState(state);
            SdkLogger.debug(TAG, String.format("ChatStateChanged: roomId=%s, sender=%s, chatState=%s ", roomID, sender, comingFromState));
            ServiceExecutor.postToMain(new Runnable() {
                @Override
                public void run() {
                    for (ChatStateListener listener : chatStateListenersForRoom(roomID)) {
                        listener.onChatStateChanged(roomID, sender, comingFromState);
                    }
                }
            });
        }
    }

    /**
     * Maps the message record's changed column names to ChatMessageValue keys, with every value
     * stored as a string. Columns not listed are ignored, so the bundle may be empty. The senderID
     * and recipientID columns are turned into participant JIDs and not passed on as raw IDs.
     */
    private Bundle buildMessageBundle(ChatMessageTable chatMessage) {
        Set<Map.Entry<String, Object>> changes = chatMessage.getDirtyEntries();
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : changes) {
            switch (entry.getKey()) {
                case "date":
                    bundle.putString(ChatMessageValue.Date.name(), entry.getValue().toString());
                    break;
                case "status":
                    bundle.putString(ChatMessageValue.Status.name(), entry.getValue().toString());
                    break;
                case "recipientRead":
                    bundle.putString(ChatMessageValue.IsDisplayed.name(), entry.getValue().toString());
                    break;
                case "senderID":
                    try {
                        // Example: a value of "42" parses to 42 and participant 42's JID becomes
                        // SenderJID; "-1" skips the lookup, and text that is not a number lands in
                        // the catch, so in both cases the key is left out.
                        long participantID = Long.valueOf(entry.getValue().toString());
                        if (participantID >= 0) {
                            ChatParticipant participant = new RecordManager().findById(ChatParticipant.table, participantID);
                            if (participant != null) {
                                bundle.putString(ChatMessageValue.SenderJID.name(), participant.getJid());
                            }
                        }
                    } catch (Exception e) {
                    }
                    break;
                case "recipientID":
                    try {
                        // Same resolution as the sender case, filling RecipientJID; any failure
                        // leaves the key out.
                        long participantID = Long.valueOf(entry.getValue().toString());
                        if (participantID >= 0) {
                            ChatParticipant participant = new RecordManager().findById(ChatParticipant.table, participantID);
                            if (participant != null) {
                                bundle.putString(ChatMessageValue.RecipientJID.name(), participant.getJid());
                            }
                        }
                    } catch (Exception e) {
                    }
                    break;
            }
        }
        return bundle;
    }

    /**
     * Maps the media record's changed columns to bundle keys. An embedded-file change always
     * writes URL, duration and size together; if the element is now null the three keys are
     * written with null values. A receiver can therefore tell a cleared file (keys present, null)
     * from an unchanged one (keys absent).
     */
    private Bundle buildMediaBundle(MediaItemDb mediaItem) {
        Set<Map.Entry<String, Object>> changes = mediaItem.getDirtyEntries();
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : changes) {
            switch (entry.getKey()) {
                case "embeddedFile":
                    MessageElementFactory.EmbeddedFileElement embeddedFile = mediaItem.getEmbeddedFile();
                    if (embeddedFile != null) {
                        bundle.putString(ChatMessageValue.MediaFileURL.name(), embeddedFile.getUrl());
                        bundle.putString(ChatMessageValue.MediaFileDuration.name(), String.valueOf(embeddedFile.getDuration()));
                        bundle.putString(ChatMessageValue.MediaFileSize.name(), String.valueOf(embeddedFile.getSize()));
                    } else {
                        bundle.putString(ChatMessageValue.MediaFileURL.name(), null);
                        bundle.putString(ChatMessageValue.MediaFileDuration.name(), null);
                        bundle.putString(ChatMessageValue.MediaFileSize.name(), null);
                    }
                    break;
                case "ephemearlTtl":
                    bundle.putString(ChatMessageValue.EphemeralTTL.name(), String.valueOf(mediaItem.getEphemeralTtl()));
                    break;
                case "thumbnail":
                    bundle.putString(ChatMessageValue.MediaThumbnailPath.name(), mediaItem.getThumbnail());
                    break;
                case "fileLocalPath":
                    bundle.putString(ChatMessageValue.MediaFileLocalPath.name(), mediaItem.getFileLocalPath());
                    break;
            }
        }
        return bundle;
    }

    /**
     * Maps changed SMS columns to bundle keys, turning the numeric values into strings. For the
     * error column the value comes from the error object's code field, not from the raw dirty
     * entry.
     */
    private Bundle buildSmsBundle(DBSmsMessage smsMessage) {
        Set<Map.Entry<String, Object>> changes = smsMessage.getDirtyEntries();
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : changes) {
            switch (entry.getKey()) {
                case "smsCost":
                    bundle.putString(ChatMessageValue.SMSCost.name(), String.valueOf(smsMessage.getSmsCost()));
                    break;
                case "smsCount":
                    bundle.putString(ChatMessageValue.SMSCount.name(), String.valueOf(smsMessage.getSmsCount()));
                    break;
                case "smsSuccessCount":
                    bundle.putString(ChatMessageValue.SMSSentCount.name(), String.valueOf(smsMessage.getSmsSuccessCount()));
                    break;
                case "smsErrorCode":
                    bundle.putString(ChatMessageValue.SMSErrorCode.name(), String.valueOf(smsMessage.getSmsError().mErrorCode));
                    break;
            }
        }
        return bundle;
    }

    /**
     * Builds a message object straight from a record that may not yet be readable through the
     * view. It wraps the record in an empty view, attaches the media item when the content type is
     * media, converts through toChatMessage, then sets sender and recipient JIDs. Negative
     * participant IDs or missing participants leave those JIDs unset.
     */
    private IM800ChatMessage createChatMessage(ChatMessageTable chatMessage) {
        IM800ChatMessage returns = null;
        ChatMessageView chatMessageView = new ChatMessageView();
        chatMessageView.setChatMessage(chatMessage);
        RecordManager rm = new RecordManager();
        if (chatMessage.getContentType().isMediaType()) {
            MediaItemDb mediaItem = DatabaseFactory.mediaItemQueries.findByMessageId(chatMessage.getMessageId(), rm);
            chatMessageView.setMediaItem(mediaItem);
        }
        returns = toChatMessage(chatMessageView);
        // The cast holds because toChatMessage returns a DatabaseChatMessage subtype for every
        // non-null view, and the view built here is never null.
        DatabaseChatMessage impl = (DatabaseChatMessage) returns;
        long senderID = chatMessage.getSenderId();
        if (senderID >= 0) {
            ChatParticipant chatParticipant = rm.findById(ChatParticipant.table, senderID);
            if (chatParticipant != null) {
                impl.setSenderJID(chatParticipant.getJid());
            }
        }
        long recipientID = chatMessage.getRecipientId();
        if (recipientID >= 0) {
            ChatParticipant chatParticipant = rm.findById(ChatParticipant.table, recipientID);
            if (chatParticipant != null) {
                impl.setRecipientJID(chatParticipant.getJid());
            }
        }
        return returns;
    }

    /**
     * Adapts the transfer layer's callbacks for one send to the caller's listener. onPrepared
     * registers it in fileTransferCallbacks under its room and onStart saves the total size.
     * onProgress forwards progress, and onResult or onError removes the registration and reports.
     * Every method that reads listener holds the instance lock, so a setListener call from another
     * thread cannot run in the middle of a callback.
     */
    private class MediaTransferListener implements PreparedCallback {

        private String roomID;
        private IM800FileTransferListener listener;

        /**
         * Saved in onStart so that every later progress report goes out with the same total.
         */
        private long totalSize;

        private synchronized void setListener(IM800FileTransferListener listener) {
            this.listener = listener;
        }

        @Override
        public void onPrepared(String transferId, String roomId) {
            if (!TextUtils.isEmpty(roomId)) {
                // An empty room ID is never registered. A later transfer prepared in the same room
                // replaces this entry, since the map holds one callback per room.
                fileTransferCallbacks.put(roomId, this);
                this.roomID = roomId;
            }
        }

        @Override
        public synchronized void onStart(String fileId, long totalSize) {
            if (listener != null) {
                listener.transferStarted(fileId, totalSize);
            }
            this.totalSize = totalSize;
        }

        @Override
        public synchronized void onProgress(long timeDiffMillis) {
            if (listener != null) {
                listener.transferred(timeDiffMillis, totalSize);
            }
        }

        @Override
        public synchronized void onResult(int statusCode, String fileId, String mediaId, @Nonnull Map<String, String> transferProperties) {
            // The room entry is removed before the listener is told, so
            // setMediaFileTransferListener returns false for this room from then on.
            if (!TextUtils.isEmpty(roomID)) {
                fileTransferCallbacks.remove(roomID);
            }
            if (listener != null) {
                listener.transferFinished(statusCode, fileId, mediaId);
            }
        }

        @Override
        public synchronized void onError(int statusCode, String errorMsg) {
            // Same cleanup as onResult, so a failed transfer also stops being reachable through
            // setMediaFileTransferListener.
            if (!TextUtils.isEmpty(roomID)) {
                fileTransferCallbacks.remove(roomID);
            }
            if (listener != null) {
                listener.transferFailed(statusCode, errorMsg);
            }
        }
    }

    /**
     * Maps a room ID to its transfer callback. It is a concurrent map because puts in onPrepared
     * and removes in onResult or onError run without listenerLock. Though declared last, it is
     * initialised during construction like the other field initialisers, before any send can run.
     */
    private Map<String, MediaTransferListener> fileTransferCallbacks = new ConcurrentHashMap<>();
}
