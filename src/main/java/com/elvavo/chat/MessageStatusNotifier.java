/*
 * Singleton that registers itself with RecordManager for the chat message, media item and SMS
 * tables when the class loads, and forwards each changed record to view listeners read from
 * listenersByKey by room id. onRecordChanged tags a chat message change as StatusChanged or Normal
 * by which fields are pending, and skips media and SMS records while their messageId is pending.
 * notifyListeners joins the room's listeners with the all-room listeners under the null key, and
 * notifyMessageElement uses the same join to deliver chat state elements.
 */
package com.elvavo.chat;

import android.text.TextUtils;

import com.google.common.collect.Maps;
import com.m800.sdk.IM800Message;
import com.elvavo.ElvavoLog;
import com.elvavo.connect.object.IMessageViewListener;
import com.elvavo.database.ChatMessageTable;
import com.elvavo.database.DBSmsMessage;
import com.elvavo.database.DbRecord;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.MediaItemDb;
import com.elvavo.database.RecordManager;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class MessageStatusNotifier implements RecordManager.RecordListener {
    private static final String TAG =
            MessageStatusNotifier.class.getSimpleName();

    /**
     * Static initializers run in text order, so INSTANCE already exists when the static block
     * below passes it to RecordManager.
     */
    private static final MessageStatusNotifier INSTANCE = new MessageStatusNotifier();

    // Listeners keyed by room id; the null key holds the listeners for every room.
    protected final Map<String, Set<IMessageViewListener>> listenersByKey;

    static {
        // Registration runs once, at class load, so this one instance receives changes from all
        // three tables.
        RecordManager.addListener(ElvavoTable.ChatMessage, INSTANCE);
        RecordManager.addListener(ElvavoTable.MediaItem, INSTANCE);
        RecordManager.addListener(ElvavoTable.SmsMessage, INSTANCE);
    }

    private MessageStatusNotifier() {
        listenersByKey = Maps.newHashMap();
    }

    public static MessageStatusNotifier getInstance() {
        return INSTANCE;
    }

    @Override
    public void onRecordChanged(final DbRecord record) {
        if (record instanceof ChatMessageTable) {
            ChatMessageTable message = (ChatMessageTable) record;
            IMessageViewListener.MessageEvent eventType = IMessageViewListener.MessageEvent.Normal;


            // StatusChanged only when the pending fields are exactly status, exactly readJidSet,
            // or exactly recipientRead plus readJidSet; any other mix, such as status plus body,
            // stays Normal.
            if (isStatusChange(message) || isReadStateChange(message)) {
                ElvavoLog.debugTagged(TAG, "message status changed");
                eventType = IMessageViewListener.MessageEvent.StatusChanged;
            }
            // Chat messages notify even for Normal events, so listeners see every saved change.
            notifyListeners(message, null, null, eventType, message.getRoomId());
        } else if (record instanceof MediaItemDb) {
            MediaItemDb message = (MediaItemDb) record;
            if (message.hasPendingValue("messageId")) {
                // Ignore the event while "messageId" is being updated
            } else {
                notifyListeners(null, message, null, null, message.getRoomId());
            }
        } else if (record instanceof DBSmsMessage) {
            DBSmsMessage message = (DBSmsMessage) record;
            if (message.hasPendingValue("messageId")) {
                // Ignore the event while "messageId" is being updated
            } else {
                notifyListeners(null, null, message, null, message.getRoomId());
            }
        }
    }

    private boolean isStatusChange(ChatMessageTable record) {
        // Example: a dirty count of 1 with status pending gives true; a count of 2 with status and
        // one other field gives false.
        return record.getDirtyCount() == 1
                && record.hasPendingValue("status");
    }

    private boolean isReadStateChange(ChatMessageTable record) {
        // True for {readJidSet} or {recipientRead, readJidSet}; recipientRead alone gives false.
        return (record.getDirtyCount() == 2 &&
                record.hasPendingValue("recipientRead") &&
                record.hasPendingValue("readJidSet")) ||
                (record.getDirtyCount() == 1 &&
                        record.hasPendingValue("readJidSet"));


    }

    /**
     * Notify the listeners of the room and the listeners of every room about a changed record.
     * A null eventType means a media item or SMS record changed.
     *
     * @param record
     * @param roomId
     */
    private void notifyListeners(ChatMessageTable record, MediaItemDb mediaItem, DBSmsMessage smsRecord,
                                 IMessageViewListener.MessageEvent eventType, String roomId) {
        Set<IMessageViewListener> listeners = listenersByKey.get(roomId);
        if (listeners != null) {
            // Copied so that adding the all-room listeners does not change the stored per-room
            // set.
            listeners = new HashSet<>(listeners);
            Set<IMessageViewListener> allRoomListeners = listenersByKey.get(null);
            if (allRoomListeners != null) {
                listeners.addAll(allRoomListeners);
            }
        } else {
            // With no room listeners, the stored all-room set is iterated directly, with no copy.
            listeners = listenersByKey.get(null);
        }
        if (listeners != null) {
            for (final IMessageViewListener listener : listeners) {
                // A null event comes only from the media and SMS branches, where record is null,
                // so it must not be read here; one of mediaItem and smsRecord is also null.
                if (eventType == null) {
                    listener.onSmsMessageUpdated(mediaItem, smsRecord);
                } else {
                    // Incoming messages go to onMessageEvent; every other direction goes to
                    // onMessageStateEvent.
                    if (record.getDirection() == IM800Message.MessageDirection.INCOMING) {
                        listener.onMessageEvent(record, eventType);
                    } else {
                        listener.onMessageStateEvent(record, eventType);
                    }
                }
            }
        }
    }

    /**
     * Notify the listeners of the room about the chat state element of a message.
     *
     * @param message
     * @param roomId
     */
    void notifyMessageElement(ElvavoMessage message, String roomId) {
        MessageElementFactory.ChatStateElement tce = message.getChatStateElement();
        // Nothing is sent when the room id is empty or the message has no chat state element.
        if (!TextUtils.isEmpty(roomId) && tce != null) {
            Set<IMessageViewListener> listeners = listenersByKey.get(roomId);
            if (listeners != null) {
                listeners = new HashSet<>(listeners);
                Set<IMessageViewListener> allRoomListeners = listenersByKey.get(null);
                if (allRoomListeners != null) {
                    listeners.addAll(allRoomListeners);
                }
            } else {
                listeners = listenersByKey.get(null);
            }
            if (listeners != null) {
                for (final IMessageViewListener listener : listeners) {
                    listener.onElementAdded(roomId, message.getFrom(), tce);
                }
            }
        }
    }

}
