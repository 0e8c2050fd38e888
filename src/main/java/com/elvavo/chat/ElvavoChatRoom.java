/*
 * Models one chat room on top of a ChatRoom database record, and keeps a process-wide cache of
 * room objects. Static lookups first check a weak-reference cache keyed by room id, then load or
 * create the record through RecordManager and DatabaseFactory, choosing GroupChatRoom, SmsChatRoom
 * or this class by chat type. Text sends go through sendMessage. That method either transmits at
 * once (RESEND) or queues an InsertMessageTask on a single-thread executor, which stores the
 * message and then runs a task that transmits it. Media is uploaded first, and onTransferFinished
 * resends it with the file details. After each transmit that asks for a server receipt, a delayed
 * checkMessageStatus marks the message failed if no receipt was processed. Room settings are kept
 * as "room_property" attribute rows keyed by property name and room id.
 */
package com.elvavo.chat;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.m800.sdk.IM800Message;
import com.m800.sdk.IM800Participant;
import com.m800.sdk.IM800Room;
import com.elvavo.ElvavoLog;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.connect.impl.ElvavoConnectImpl;
import com.elvavo.connect.impl.ElvavoConnectMassMarketImpl;
import com.elvavo.connect.impl.PacketDispatcher;
import com.elvavo.connect.object.ChatRoomListener;
import com.elvavo.connect.object.IMessageViewListener;
import com.elvavo.connect.task.MessageTaskProvider;
import com.elvavo.database.AttributeTable;
import com.elvavo.database.ChatMessageTable;
import com.elvavo.database.ChatParticipant;
import com.elvavo.database.ChatRoom;
import com.elvavo.database.ContactQueries;
import com.elvavo.database.DBSmsMessage;
import com.elvavo.database.DatabaseFactory;
import com.elvavo.database.DbRecord;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.MediaItemDb;
import com.elvavo.database.RecordManager;
import com.elvavo.filetransfer.BitmapUtils;
import com.elvavo.filetransfer.FileServer;
import com.elvavo.filetransfer.FileSource;
import com.elvavo.filetransfer.FileTransferCallback;
import com.elvavo.filetransfer.PreparedCallback;
import com.elvavo.filetransfer.TransferCallback;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.BackgroundTask;
import com.elvavo.utils.ImageHelper;
import com.elvavo.utils.ElvavoStringUtils;
import com.elvavo.utils.Md5Utils;
import com.elvavo.utils.ServiceExecutor;
import com.elvavo.utils.UserProfileManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Room implementation used for one-to-one and other non-specialised chat types; group and SMS
 * rooms are subclasses created by createRoom, and instances are shared through roomCache so that
 * callers asking for the same id get the same object while it is still referenced.
 */
public class ElvavoChatRoom implements IM800Room {

    private static final String TAG = ElvavoChatRoom.class.getSimpleName();

    /**
     * Room id to weakly held room, so an unused room can be garbage-collected; getRoomById then
     * rebuilds it from the database on the next lookup. Entries are added by getRoomById and
     * getOrCreateRoom and removed by deleteRoom.
     */
    public static final ConcurrentHashMap<String, WeakReference<ElvavoChatRoom>> roomCache = new ConcurrentHashMap<String, WeakReference<ElvavoChatRoom>>();

    /**
     * Single static value shared by every room, written only through setCurrentRoomId;
     * insertControlMessage compares it with its own id to decide whether a control message with
     * default read status is stored as read or unread.
     */
    protected static String currentRoomId = null;

    /**
     * Database row backing this room; setters on it are persisted by tracking it in a fresh
     * RecordManager and calling saveAll, as saveRoom, setRoomName and setReadOnly do.
     */
    @Nonnull
    protected final ChatRoom roomRecord;
    /**
     * Participant record id to member; holds only active participants whose role is not Creator.
     * It is filled by createRoom and rebuilt by loadMembers, and it is concurrent because
     * getMembers may copy it while another thread reloads it.
     */
    protected final Map<Long, ElvavoChatMember> members;
    /**
     * Starts true, so the first getMembers call reloads members from the database even though
     * createRoom already filled the map; makeOwner sets it again so the changed participant list
     * is read on the next access.
     */
    protected Boolean needsReload = true;

    /**
     * Single-thread executors, so the tasks given to one of them run one at a time in submission
     * order. runAsync picks this one when its isSend flag is true; insertMessage passes true only
     * for messages carrying a chat-state element.
     */
    private ExecutorService sendExecutor = Executors.newSingleThreadExecutor();
    /**
     * Executor for every other InsertMessageTask, including stored text and media messages;
     * keeping them on one thread means a message is inserted and transmitted before the next
     * queued one is handled.
     */
    private ExecutorService receiptExecutor = Executors.newSingleThreadExecutor();

    /**
     * Work to run after InsertMessageTask has stored a message; the message field is assigned by
     * InsertMessageTask right before run is called, so run must read it rather than a captured
     * variable.
     */
    protected abstract static class MessageSendTask extends BackgroundTask {
        public ElvavoMessage message;
    }

    /**
     * Completion callback pair: onComplete on success, or onError with an ElvavoError value and a
     * text description.
     */
    public interface SendResultListener {
        void onComplete();

        void onError(ElvavoError error, String errorMessage);
    }

    /**
     * Static per-room store of texts keyed by timestamp; both levels are linked hash maps, so
     * iteration follows the order in which rooms and texts were first put.
     */
    public static class RoomTextCache {
        public static Map<String, Map<Long, String>> pendingTexts = Maps.newLinkedHashMap();

        /**
         * Keys the text by the current time in milliseconds, so two calls for the same room within
         * one millisecond leave only the later text.
         */
        public static void putText(String roomId, String text) {
            putText(roomId, System.currentTimeMillis(), text);
        }

        /**
         * A null room id is silently ignored; the inner map for a room is created on first use,
         * and a repeated timestamp replaces the earlier text.
         */
        public static void putText(String roomId, long timestamp, String text) {
            if (roomId != null) {
                Map<Long, String> roomTexts = pendingTexts.get(roomId);
                if (roomTexts == null) {
                    roomTexts = Maps.newLinkedHashMap();
                    pendingTexts.put(roomId, roomTexts);
                }
                roomTexts.put(timestamp, text);
            }
        }
    }

    /**
     * Starts with an empty member map; createRoom fills it right after construction, so callers
     * outside this class obtain rooms through the static factories rather than this constructor.
     */
    protected ElvavoChatRoom(@Nonnull ChatRoom roomRecord) {
        members = new ConcurrentHashMap<Long, ElvavoChatMember>();
        this.roomRecord = roomRecord;
    }

    /**
     * Returns the cached room while its weak reference still holds it; otherwise loads the
     * existing record and builds the room through createRoom, caching the result. Returns null for
     * a null id or when no record is found for the id.
     */
    @Nullable
    public static ElvavoChatRoom getRoomById(String roomId) {
        if (roomId == null) {
            return null;
        }

        ElvavoChatRoom room;
        // A present entry whose referent has been collected falls through to the database path
        // below, and its entry is then replaced.
        WeakReference<ElvavoChatRoom> cached = roomCache.get(roomId);
        if (cached != null) {
            room = cached.get();
            if (room != null) {
                return room;
            }
        }

        // This lookup may return null; in that case no room object is built and nothing is cached,
        // so callers that need a room use getOrCreateRoom instead.
        ChatRoom roomRecord = DatabaseFactory.chatRooms.findOrCreateChatRoom(roomId, false, new RecordManager());
        if (roomRecord == null) {
            return null;
        }

        room = createRoom(roomRecord);

        cached = new WeakReference<ElvavoChatRoom>(room);
        roomCache.put(roomId, cached);
        return room;
    }

    /**
     * Uses the member's key string as the room id, so a one-to-one room id equals its peer's key;
     * creates the room with this member as owner when none exists.
     */
    @Nonnull
    public static ElvavoChatRoom getRoomForMember(@Nonnull ElvavoChatMember member) {
        return getOrCreateRoom(member.getKeyString(), member.getChatType(), member, false);
    }

    /**
     * Group messages are routed through GroupChatRoom.saveMessage; every other type looks up or
     * creates the room named by the message's stored room id, with the peer member as owner of a
     * new room.
     */
    @Nonnull
    public static ElvavoChatRoom getRoomForMessage(@Nonnull ElvavoMessage message) {
        ElvavoChatRoom room;
        if (message.getChatType() == ElvavoChatType.GROUP) {
            room = GroupChatRoom.saveMessage(message);
        } else {
            ElvavoChatMember member = message.getPeerMember();
            room = getOrCreateRoom(message.getDbMessage().getRoomId(), message.getChatType(), member, false);
        }
        return room;
    }

    /**
     * Chooses the subclass from the record's chat type, then loads participants for the room's
     * chat id. It does not add the room to roomCache; getRoomById and getOrCreateRoom do that
     * after calling it.
     */
    @Nonnull
    protected static ElvavoChatRoom createRoom(@Nonnull ChatRoom roomRecord) {
        ElvavoChatRoom room;
        switch (roomRecord.getChatType()) {
            case GROUP:
                room = new GroupChatRoom(roomRecord);
                break;
            case SMS:
                room = new SmsChatRoom(roomRecord);
                break;
            default:
                room = new ElvavoChatRoom(roomRecord);
                break;
        }

        final RecordManager recordManager = new RecordManager();
        for (ChatParticipant participant : DatabaseFactory.chatParticipants.listRoomParticipants(roomRecord.getChatId(), recordManager)) {
            ElvavoChatMember member = ElvavoChatMember.fromParticipant(participant);
            // Same filter as loadMembers: inactive participants and the Creator role are left out,
            // so the owner written by makeOwner (Creator, inactive) never appears in members or
            // getParticipants.
            if (member.isActive() && participant.getRole() != ElvavoChatMember.Role.Creator.ordinal()) {
                room.members.put(participant.getRecordId(), member);
            }
        }

        return room;
    }

    /**
     * Returns the existing room when getRoomById finds one; otherwise writes a new ChatRoom record
     * and builds the room from it. The isReadOnly and participant arguments only matter for a
     * newly created room and are ignored for an existing one.
     */
    @Nonnull
    public static ElvavoChatRoom getOrCreateRoom(@Nonnull String roomId, @Nonnull ElvavoChatType type, @Nullable ElvavoChatMember participant,
            boolean isReadOnly) {
        ElvavoChatRoom chatRoom = getRoomById(roomId);

        if (chatRoom == null) {
            final RecordManager recordManager = new RecordManager();
            ChatRoom roomRecord = (ChatRoom) recordManager.create(ElvavoTable.ChatRoom);

            Date now = new Date();
            roomRecord.setCreationDate(now);
            roomRecord.setLastUpdate(now);
            // SYSTEM_TEAM rooms are always created read-only, whatever the caller passes.
            roomRecord.setReadOnly(isReadOnly || type == ElvavoChatType.SYSTEM_TEAM);
            roomRecord.setRoomId(roomId);
            roomRecord.setType(type);
            // -1 is the no-owner value; findOwner checks for it before looking up a participant
            // record.
            roomRecord.setOwner(-1L);

            // The participant is saved with owner id -1, and its record id becomes the room owner
            // only when saving returned a record; a failed save leaves the owner at -1.
            if (participant != null) {
                ChatParticipant record = participant.saveToDatabase(roomId, -1L);
                if (record != null) {
                    roomRecord.setOwner(record.getRecordId());
                }
            }

            // The room record is saved before createRoom runs, so createRoom works from a stored
            // row rather than an unsaved one.
            recordManager.saveAll();
            chatRoom = createRoom(roomRecord);
            // Caches the new room so that later getRoomById calls return this instance instead of
            // building a second one.
            roomCache.put(roomId, new WeakReference<>(chatRoom));
        }

        return chatRoom;
    }

    /**
     * Deletes a room in a fixed order: participants, cached message objects, message rows, cache
     * entry, then the room row. A null id throws through Preconditions before anything is deleted.
     */
    public static void deleteRoom(String roomId) {
        Preconditions.checkNotNull(roomId);

        final RecordManager recordManager = new RecordManager();
        DatabaseFactory.chatParticipants.deleteParticipants(roomId);
        String[] selectionArgs = new String[]{roomId};
        // Message ids are read from the database before the rows are deleted, because the query
        // needs the rows to exist; each id is evicted from ElvavoMessage.messageCache so no stale
        // message object outlives its row.
        for (String messageId : recordManager.queryColumnValues(ElvavoTable.ChatMessage, "messageId", "roomId=?", selectionArgs)) {
            ElvavoMessage.messageCache.remove(messageId);
        }

        DatabaseFactory.chatMessages.deleteByRoomId(roomId);
        ElvavoChatType type = null;
        // The room record still exists at this point, so getRoomById can rebuild the room just to
        // read its chat type; a null type is passed on when no room is found.
        ElvavoChatRoom chatRoom = getRoomById(roomId);
        if (chatRoom != null) {
            type = chatRoom.getRecord().getChatType();
        }
        // The cache entry is removed before the row is deleted, so a later getRoomById for this id
        // goes to the database instead of returning the old object.
        roomCache.remove(roomId);
        DatabaseFactory.chatRooms.deleteChatRoom(roomId, type);
    }

    /**
     * Runs after the receipt wait started by transmit. A message whose status shows a server or
     * client receipt, or an SMS that is delivered or failed, resets the task delay and ends.
     * Otherwise, if no receipt was processed, the message is marked failed, the delay is raised,
     * and the channel may be reset. A message id with no record only has its processed-receipt
     * entry removed.
     */
    private static void checkMessageStatus(String messageId) {
        final RecordManager recordManager = new RecordManager();
        ChatMessageTable message = DatabaseFactory.chatMessages.findOrCreateChatMessage(messageId, false, recordManager);
        if (message != null) {
            MessageTaskProvider provider = MessageTaskProvider.getInstance();
            // OUTGOING_DELIVERED and OUTGOING_DELIVERY_FAILED end the check only for SMS content;
            // for other content they fall through to the receipt test below.
            switch (message.getStatus()) {
                case OUTGOING_SERVER_RECEIVED:
                case OUTGOING_CLIENT_RECEIVED:
                    provider.resetDelay();
                    MessageListener.removeProcessedReceipt(messageId);
                    return;
                case OUTGOING_DELIVERED:
                case OUTGOING_DELIVERY_FAILED:
                    if (message.getContentType() == IM800Message.MessageContentType.sms) {
                        provider.resetDelay();
                        MessageListener.removeProcessedReceipt(messageId);
                        return;
                    }
                    break;
                default:
                    break;
            }

            // Only a message with no processed receipt is treated as failed; if a receipt was
            // processed but the status has not changed yet, the status is left as it is and only
            // the entry is removed at the end.
            if (!MessageListener.isReceiptProcessed(messageId)) {
                ElvavoLog.error(TAG, "[checkAndUpdateMessageStatus] Message delivery failure - No server/client receipt for messageId:"
                        + messageId + " after timeout period. Message status: " + message.getStatus());
                // SMS messages also get the unknown SMS error code on their SMS record, and both
                // changes are written by the single saveAll below.
                message.setStatus(IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED);
                if (message.getContentType() == IM800Message.MessageContentType.sms) {
                    DBSmsMessage smsMessage = DatabaseFactory.smsMessages.findOrCreateSmsForMessage(message, true, recordManager);
                    if (smsMessage != null) {
                        smsMessage.setSmsErrorCode(DBSmsMessage.SmsError.Unknown.mErrorCode);
                    } else {
                        ElvavoLog.wtf("Impossible to be null here!! - Pat");
                    }
                }
                recordManager.saveAll();
                // The delay is raised on each failure until the provider reports its maximum;
                // after that the current value is reused unchanged.
                int delay = provider.currentDelay();
                if (!provider.isMaxDelay()) {
                    ElvavoLog.debug("Error on sending message. Increase message task delay");
                    delay = provider.nextDelay();
                }
                // Non-ephemeral messages reset the channel on every timeout; ephemeral ones reset
                // it only once the delay is at least 300000. For example, an ephemeral failure
                // with a smaller delay marks the message failed and re-registers providers without
                // disconnecting.
                if (message.getContentType() != IM800Message.MessageContentType.ephemeral || delay >= 300000) {
                    ElvavoChannel elvavoChannel = ElvavoConnectImpl.getInstance().getChannel();
                    if (elvavoChannel != null) {
                        ElvavoLog.debug("ElvavoChannel", "Channel is reconnecting");
                        elvavoChannel.disconnect();
                        elvavoChannel.handleError(new RuntimeException("Reconnecting from ElvavoChatRoom"));
                    } else {
                        ElvavoLog.debug("ElvavoChannel", "Channel is null");
                    }
                }
                // Packet providers are registered again after every detected failure, whether or
                // not the channel was reset.
                PacketDispatcher.getInstance().registerProviders();
            }
        }
        // Reached on every path except the early returns, which remove the entry themselves, so
        // each checked id leaves no processed-receipt entry behind.
        MessageListener.removeProcessedReceipt(messageId);
    }

    /**
     * Synchronized on the class, together with the message-view listener methods, so concurrent
     * registrations do not create two sets for one key. A listener set is a HashSet, so
     * registering the same listener twice for a room keeps one entry.
     */
    public static synchronized void addRoomListener(String roomId, ChatRoomListener listener) {
        Preconditions.checkNotNull(listener, "listener cannot be null");
        // A null room id is stored under the key "0", so listeners added without a room share that
        // one set.
        roomId = (roomId == null) ? "0" : roomId;

        Map<String, Set<ChatRoomListener>> listenerList = ChatListenerRegistry.getInstance().listenersByRoom;
        Set<ChatRoomListener> listenerSet = listenerList.get(roomId);
        if (listenerSet == null) {
            listenerSet = new HashSet<ChatRoomListener>();
            listenerList.put(roomId, listenerSet);
        }
        listenerSet.add(listener);
    }

    /**
     * Calls onRoomTypeChanged on every listener registered for this room id; a room with no
     * registered set is skipped without error.
     */
    public static void notifyRoomChanged(String roomId, ElvavoChatType type) {
        Set<ChatRoomListener> listenerSet = ChatListenerRegistry.getInstance().getListeners(roomId);
        if (listenerSet != null) {
            for (ChatRoomListener listener : listenerSet) {
                listener.onRoomTypeChanged(roomId, type);
            }
        }
    }

    /**
     * A null filter first removes the listener from every key and then adds it under the null key,
     * so it ends up registered only there. A non-null filter adds the listener without removing it
     * from other keys, so one listener can be registered under several filters.
     */
    public static synchronized void addMessageViewListener(IMessageViewListener listener, String filter) {
        Preconditions.checkNotNull(listener, "listener cannot be null");
        if (filter == null) {
            removeMessageViewListener(listener);
        }
        Map<String, Set<IMessageViewListener>> listenerList = MessageStatusNotifier.getInstance().listenersByKey;
        Set<IMessageViewListener> set = listenerList.get(filter);
        if (set == null) {
            set = new HashSet<IMessageViewListener>();
            listenerList.put(filter, set);
        }
        set.add(listener);
    }

    /**
     * Removes the listener from every filter set; sets that become empty stay in the map.
     */
    public static synchronized void removeMessageViewListener(IMessageViewListener listener) {
        Preconditions.checkNotNull(listener, "listener cannot be null");
        for (Set<IMessageViewListener> set : MessageStatusNotifier.getInstance().listenersByKey.values()) {
            set.remove(listener);
        }
    }

    /**
     * Returns the room for the team address from ChatAddresses, not the room recorded by
     * setCurrentRoomId; when that room does not exist it is created with the team member as owner.
     */
    public static ElvavoChatRoom getCurrentRoom() {
        ElvavoChatMember teamMember = new ElvavoChatMember(ChatAddresses.getTeamJid());
        String roomId = teamMember.getKeyString();

        ElvavoChatRoom room = getRoomById(roomId);
        if (room == null) {
            room = getOrCreateRoom(roomId, teamMember.getChatType(), teamMember, false);
        }

        return room;
    }

    /**
     * Static read of the theme property for a room id without building a room; same query as
     * getRoomProperty, returning null when no row exists and throwing for a null id.
     */
    public static String readTheme(String roomId) {
        Preconditions.checkNotNull(roomId);

        final RecordManager recordManager = new RecordManager();
        List attributeTables = recordManager.query(ElvavoTable.Attribute, "type=? AND name=? AND extra1=?", new String[]{
                "room_property", Property.theme.getPropertyName(), roomId
        });
        return attributeTables.isEmpty() ? null : ((AttributeTable) attributeTables.get(0)).getValue();
    }

    /**
     * Written by callers to mark which room is currently shown; insertControlMessage reads it
     * through getCurrentRoomId.
     */
    public static void setCurrentRoomId(@Nullable String roomId) {
        currentRoomId = roomId;
    }

    public static String getCurrentRoomId() {
        return currentRoomId;
    }

    /**
     * Does nothing for an empty id or when there is no channel. When DISPLAYED_RECEIPT_DISABLED
     * reports excluded, only group rooms continue. A receipt is sent only when the local last-read
     * id is set and differs from the id last confirmed to the server, so repeat calls after a
     * successful send do nothing.
     */
    public static void sendDisplayedReceipt(String roomId) {
        if (!TextUtils.isEmpty(roomId) && ElvavoConnectImpl.getInstance().getChannel() != null) {
            final RecordManager recordManager = new RecordManager();
            ChatRoom room = DatabaseFactory.chatRooms.findOrCreateChatRoom(roomId, false, recordManager);
            if (room == null) {
                ElvavoLog.error("Failed to send displayed receipt, cannot find room! id = " + roomId);
                return;
            }

            // With this preference excluded, one-to-one rooms send no displayed receipt, while
            // group rooms still do.
            if (ElvavoConnectMassMarketImpl.ClientPreference.DISPLAYED_RECEIPT_DISABLED.isExcluded()) {
                if (room.getChatType() != ElvavoChatType.GROUP) {
                    return;
                }
            }

            String lastReadMessageIdLocal = room.getLastReadMsgIdLocal();
            if (!TextUtils.isEmpty(lastReadMessageIdLocal) && !lastReadMessageIdLocal.equals(room.getLastReadMsgIdServer())) {
                sendDisplayedReceipt(lastReadMessageIdLocal, room, recordManager);
            } else {
                ElvavoLog.debug("LastReadMessageId local = server, don't need to send displayed receipt");
            }
        }
    }

    /**
     * Needs the user's JID to be stored; without it nothing is queried or sent. Each matching room
     * is passed to the private sendDisplayedReceipt, which updates the room's server-side
     * last-read id on success.
     */
    public static void resendDisplayedReceipts() {
        String selfJid = ElvavoDatabase.User.JID.value();
        if (!TextUtils.isEmpty(selfJid)) {
            // Send displayed receipts for all rooms whose last read message was not reported to the server
            String[] selectionArgs = new String[]{"0",
                    String.valueOf(ElvavoChatType.SYSTEM_TEAM.ordinal()),
                    String.valueOf(ElvavoChatType.SMS.ordinal()),
                    String.valueOf(ElvavoChatType.BROADCAST_INVISIBLE.ordinal())};
            // One RecordManager is shared by the whole loop, so each successful send's saveAll
            // also writes whatever earlier iterations left tracked in it.
            final RecordManager recordManager = new RecordManager();
            // Only rooms that are not read-only and whose local last-read id differs from the one
            // sent to the server are picked. Chat types are stored as ordinals, so reordering
            // ElvavoChatType would change which rooms this query excludes.
            List roomList = recordManager.query(ChatRoom.TABLE,
                    "readonly=? AND type!=? AND type!=? AND type!=? AND lastReadMsgIdLocal IS NOT NULL AND lastReadMsgIdLocal!=lastReadMsgIdServer",
                    selectionArgs);
            if (roomList.isEmpty()) {
                ElvavoLog.info("No need to resend displayed receipt.");
            } else {
                // Rooms are handled one after another on the calling thread; a room whose message
                // or participant cannot be found is logged and skipped without stopping the loop.
                for (ChatRoom record : (List<ChatRoom>) roomList) {
                    sendDisplayedReceipt(record.getLastReadMsgIdLocal(), record, recordManager);
                }
            }
        }
    }

    /**
     * Works out the recipient, builds a receipt message carrying the read message's id, and sends
     * it on the channel. On a NO_ERROR result the id is stored as the room's server-side last-read
     * id, which stops the callers from sending the same receipt again.
     */
    private static void sendDisplayedReceipt(String messageId, ChatRoom roomRecord, RecordManager recordManager) {
        ChatMessageTable messageRecord = DatabaseFactory.chatMessages.findOrCreateChatMessage(messageId, false, recordManager);
        if (messageRecord == null) {
            ElvavoLog.error("Failed to send displayed receipt, cannot find message! id = " + messageId);
            return;
        }

        String to = null;
        // Group receipts go to the multicast address; other rooms send to the JID of the
        // participant who sent the read message.
        if (roomRecord.getChatType() == ElvavoChatType.GROUP) {
            to = ChatAddresses.getMulticastJid();
        } else {
            ChatParticipant participant = (ChatParticipant) recordManager.findById(ElvavoTable.ChatParticipant, messageRecord.getSenderId());
            if (participant != null) {
                to = participant.getJid();
            }

            // NATIVE rooms send nothing when the recipient has no user record.
            if (roomRecord.getChatType() == ElvavoChatType.NATIVE && DatabaseFactory.users.findUserByJid(to) == null) {
                return;
            }
        }

        // A sender participant that cannot be found leaves the recipient null and ends the send
        // here.
        if (to == null) {
            ElvavoLog.error("Failed to send displayed receipt, cannot find chat participant! row id = " + messageRecord.getSenderId());
            return;
        }

        // The outgoing message reuses the read message's id, and the receipt element carries the
        // same id as its text.
        ElvavoMessage message = ElvavoMessage.createOutgoing(roomRecord.getChatId(), messageRecord.getMessageType());
        message.setMessageType(IM800Message.MessageType.normal);
        message.getDbMessage().setMessageId(messageId);
        message.setTo(to);
        message.addExtension(new MessageElementFactory.GenericElement(MessageElementType.DISPLAYED_RECEIPT.getName(),
                MessageElementType.DISPLAYED_RECEIPT.getNamespace(), messageId));

        // The message type starts as normal and is switched to groupchat only for group rooms.
        if (roomRecord.getChatType() == ElvavoChatType.GROUP) {
            message.setMessageType(IM800Message.MessageType.groupchat);
        }
        ElvavoChannel elvavoChannel = ElvavoConnectImpl.getInstance().getChannel();
        if (elvavoChannel != null) {
            int result = elvavoChannel.sendMessage(message);
            // A failed send leaves the server-side last-read id unchanged, so
            // resendDisplayedReceipts will pick the room up again.
            if (result == ElvavoError.NO_ERROR.code()) {
                roomRecord.setLastReadMsgIdServer(messageId);
                recordManager.saveAll();
            }
        } else {
            ElvavoLog.error("elvavoChannel is null! Cannot send displayed receipt!");
        }
    }

    /**
     * Sends a displayed receipt for one given message and, on success, records its id as this
     * room's server-side last-read id. A null message is ignored.
     */
    public void sendReadReceipt(ElvavoMessage msg) {
        if (msg != null) {
            String to = null;
            if (this.getType() == IM800Room.RoomType.GROUP) {
                to = ChatAddresses.getMulticastJid();
            } else {
                to = msg.getFrom();
                // For non-group rooms the receipt is skipped when DISPLAYED_RECEIPT_DISABLED
                // reports excluded, or when a NATIVE room's sender has no user record; group rooms
                // bypass both checks.
                if (ElvavoConnectMassMarketImpl.ClientPreference.DISPLAYED_RECEIPT_DISABLED.isExcluded()
                        || (this.getType() == IM800Room.RoomType.NATIVE && DatabaseFactory.users.findUserByJid(to) == null)) {
                    return;
                }
            }

            // The receipt keeps the normal message type for every room type and reuses the read
            // message's id, with a DISPLAYED_RECEIPT element carrying that id.
            ElvavoMessage message = ElvavoMessage.createOutgoing(this.getRoomId(), msg.getType());
            message.setMessageType(IM800Message.MessageType.normal);
            message.getDbMessage().setMessageId(msg.getMessageId());
            message.setTo(to);
            message.addExtension(new MessageElementFactory.GenericElement(MessageElementType.DISPLAYED_RECEIPT.getName(),
                    MessageElementType.DISPLAYED_RECEIPT.getNamespace(), msg.getMessageId()));

            ElvavoChannel elvavoChannel = ElvavoConnectImpl.getInstance().getChannel();
            if (elvavoChannel != null) {
                int result = elvavoChannel.sendMessage(message);
                if (result == ElvavoError.NO_ERROR.code()) {
                    roomRecord.setLastReadMsgIdServer(msg.getMessageId());
                    saveRoom();
                }
            } else {
                ElvavoLog.error("elvavoChannel is null! Cannot send displayed receipt!");
            }
        }
    }

    /**
     * Synchronized on the room, so sends from one room never interleave. It writes the nickname
     * element, sends on the channel, and, for messages that request a server receipt and were sent
     * without error, schedules checkMessageStatus after the wait. Returns the channel's result, or
     * NOT_CONNECTED_SERVER when there is no channel.
     */
    protected synchronized int transmit(@Nonnull final ElvavoMessage message) {
        String nick = ElvavoDatabase.User.NICKNAME.value();
        // When a nickname is stored, it is written into the message's nick element, either
        // replacing the value of an existing element or adding a new one; with no nickname the
        // message is left unchanged.
        if (nick != null) {
            MessageElementFactory.XmppNickElement nickElement = (MessageElementFactory.XmppNickElement) message.getElement(MessageElementType.XMPP_NICK);
            if (nickElement == null) {
                nickElement = new MessageElementFactory.XmppNickElement();
                nickElement.setNickname(nick);
                message.addElement(nickElement);
            } else {
                nickElement.setNickname(nick);
                ElvavoLog.debug("The message already contains Nick element. Update the nick name only.");
            }
        }

        // The result starts as NOT_CONNECTED_SERVER and stays so when there is no channel, so
        // callers treat a missing channel as a send failure.
        ElvavoChannel channel = ElvavoConnectImpl.getInstance().getChannel();
        int result = ElvavoError.NOT_CONNECTED_SERVER.code();
        if (channel != null) {
            result = channel.sendMessage(message);
        }

        // Only messages carrying a SERVER_REQUEST element get a status check; sendMessage adds one
        // whenever needReceipt is true.
        if (message.getElement(MessageElementType.SERVER_REQUEST) != null) {
            if (result == ElvavoError.NO_ERROR.code()) {
                // A new HandlerThread is started for each checked message and quit after its check
                // runs, so every pending check holds one thread for the length of its wait.
                final HandlerThread handlerThread = new HandlerThread("SendMessage Receipt");
                handlerThread.start();

                ElvavoMessage.MessageElement embeddedData = message.getElement(MessageElementType.EMBEDDED_DATA);
                String cid = null;
                MessageElementFactory.EmbeddedFileElement fileElem = (MessageElementFactory.EmbeddedFileElement) message.getElement(MessageElementType.EMBEDDED_FILE);
                if (fileElem != null) {
                    cid = fileElem.thumbnailCid;
                }
                // The wait is in seconds and multiplied by 1000 for postDelayed. For example, an
                // image resent after upload, with embedded data and a thumbnail cid set, waits
                // 30000 ms; a plain text message waits 10000 ms.
                int waitTime = 10;
                if ((embeddedData != null && !TextUtils.isEmpty(cid))
                        || message.getDbMessage().getContentType() == IM800Message.MessageContentType.ephemeral) {
                    // Long wait time for media file or ephemeral messages
                    waitTime = 30;
                }

                // The Handler is bound to the new thread's looper, so checkMessageStatus runs on
                // that thread rather than on the caller's.
                final Handler elvavoRoomhandler = new Handler(handlerThread.getLooper());
                elvavoRoomhandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String msgId = message.getMessageId();
                        ElvavoLog.debug(TAG, "let's check will try to check whether receipt has already got for " + msgId);
                        // The message id is read when the check runs, not when it is scheduled.
                        checkMessageStatus(msgId);
                        handlerThread.quit();
                    }
                }, waitTime * 1000);
            } else {
                ElvavoLog.debug("The message was failed to send. Not need to wait for receipt anyway.");
            }
        } else {
            ElvavoLog.error("What kind of this message is? no need server receipt! " + message.toXml());
        }
        return result;
    }

    /**
     * Queues the store-then-send work; runAsync puts messages with a chat-state element on
     * sendExecutor and all others on receiptExecutor, and the task is called back only if the
     * message has content to store.
     */
    public void insertMessage(@Nonnull ElvavoMessage message, @Nullable MessageSendTask task, boolean uniqueId) {
        InsertMessageTask insertMessageTask = new InsertMessageTask();
        insertMessageTask.message = message;
        insertMessageTask.callback = task;
        runAsync(insertMessageTask, message.getChatStateElement() != null);
    }

    /**
     * Inserts a control message with no text and Default read status.
     */
    public boolean insertControlMessage(long sentDate, IM800Message.MessageContentType contentType, long participantId, long version) {
        return insertControlMessage(sentDate, contentType, participantId, null, version, null);
    }

    /**
     * Stores a local control message with a generated outgoing id and returns whether the save
     * succeeded. A participant id of -1 stores nothing and returns false.
     */
    public boolean insertControlMessage(long sentDate, IM800Message.MessageContentType contentType, long participantId, String text,
            long version, ControlMessageReadStatus readStatus) {
        boolean result = false;

        // A null read status is treated as Default.
        if (readStatus == null)
            readStatus = ControlMessageReadStatus.Default;

        if (participantId != -1L) {
            final RecordManager recordManager = new RecordManager();
            ChatMessageTable messageRecord = (ChatMessageTable) recordManager.create(ElvavoTable.ChatMessage);
            String messageId = ElvavoMessage.generateOutgoingId();
            messageRecord.setMessageId(messageId);
            if (text != null) {
                messageRecord.setContent(text);
            }
            messageRecord.setContentType(contentType);
            messageRecord.setSenderId(participantId);
            messageRecord.setDate(sentDate);
            messageRecord.setRoomId(getRoomId());

            // Read and Unread fix the status directly, and Default decides it from the current
            // room id.
            switch (readStatus) {
                case Read:
                    messageRecord.setStatus(IM800Message.MessageStatus.INCOMING_READ);
                    break;
                case Unread:
                    messageRecord.setStatus(IM800Message.MessageStatus.INCOMING_UNREAD);
                    break;
                // A control message for the room currently marked by setCurrentRoomId is stored as
                // read, and one for any other room as unread.
                default:
                    if (TextUtils.equals(ElvavoChatRoom.getCurrentRoomId(), getRoomId())) {
                        messageRecord.setStatus(IM800Message.MessageStatus.INCOMING_READ);
                    } else {
                        messageRecord.setStatus(IM800Message.MessageStatus.INCOMING_UNREAD);
                    }
                    break;
            }

            // The message type is cleared to null, unlike sent messages, which always carry a
            // type.
            messageRecord.setMessageType((IM800Message.MessageType) null);
            messageRecord.setVersion(version);

            // The room timestamp only moves forward. For example, with a last update of 1000 ms
            // and sentDate 2000, the room gets timestamp 2000 and is saved with the message; a
            // sentDate of 500 leaves the room record untouched.
            if (sentDate > getLastUpdate().getTime()) {
                roomRecord.setTimestamp(sentDate);
                recordManager.track(roomRecord);
            }
            // The message and, when tracked, the room are written by one saveAll, whose boolean
            // result becomes the method's result.
            result = recordManager.saveAll();
            if (result) {
                ElvavoLog.debug(TAG, "inserted Control Message, messageId:" + messageId + ", type:" + contentType.name() + ", version:"
                        + version);
                // Only a successful save puts a message object in ElvavoMessage.messageCache, so a
                // failed insert leaves no cached entry.
                ElvavoMessage.messageCache.put(messageRecord.getMessageId(), new WeakReference<ElvavoMessage>(ElvavoMessage.fromDbMessage(messageRecord)));
            }
        }
        return result;
    }

    /**
     * Submits the task to one of the two single-thread executors, chosen by the isSend flag.
     */
    protected void runAsync(Runnable task, boolean isSend) {
        if (isSend) {
            // A shut-down executor is replaced by a new single-thread executor before submitting,
            // so the submit does not fail with a rejected task.
            if (sendExecutor.isShutdown()) {
                sendExecutor = Executors.newSingleThreadExecutor();
            }
            sendExecutor.submit(task);
        } else {
            if (receiptExecutor.isShutdown()) {
                receiptExecutor = Executors.newSingleThreadExecutor();
            }
            receiptExecutor.submit(task);
        }
    }

    /**
     * Persists the current in-memory state of the message's database record, such as a status
     * change, using a fresh RecordManager.
     */
    private void saveMessage(ElvavoMessage message) {
        RecordManager recordManager = new RecordManager();
        recordManager.track(message.getDbMessage());
        recordManager.saveAll();
    }

    /**
     * Returns -1 for an empty id or a message that cannot be found; otherwise returns the result
     * of the delete or mark call. Afterwards it moves the room's timestamp to the newest remaining
     * message.
     */
    public static int removeMessage(String messageId) {
        int result = -1;
        if (TextUtils.isEmpty(messageId)) {
            ElvavoLog.debug(TAG, "Remove message, id is null!");
        } else {
            final RecordManager recordManager = new RecordManager();
            ChatMessageTable chatMessage = DatabaseFactory.chatMessages.findChatMessage(messageId, false, false, recordManager);
            // Untracking keeps the saveAll below from writing this stale record back after it has
            // been deleted or marked.
            recordManager.untrack(chatMessage);
            if (chatMessage == null) {
                ElvavoLog.debug(TAG, "Cannot find message with id " + messageId);
            } else {
                String roomId = chatMessage.getRoomId();
                // Messages the recipient has read, and invalid, failed or still-processing
                // messages, are deleted outright; any other message is only marked removed, and
                // getLastMessage skips marked rows.
                if (chatMessage.isRecipientRead() || chatMessage.getStatus() == IM800Message.MessageStatus.INVALID
                        || chatMessage.getStatus() == IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED
                        || chatMessage.getStatus() == IM800Message.MessageStatus.OUTGOING_PROCESSING) {
                    result = DatabaseFactory.chatMessages.deleteByMessageId(messageId);
                } else {
                    result = DatabaseFactory.chatMessages.markMessageRemoved(messageId);
                }

                // This runs after the delete or mark, so getLastMessage no longer sees the removed
                // message.
                ChatRoom room = DatabaseFactory.chatRooms.findOrCreateChatRoom(roomId, false, recordManager);
                if (room != null) {
                    ChatMessageTable lastMessage = getLastMessage(roomId);
                    if (lastMessage != null) {
                        room.setTimestamp(lastMessage.getDate());
                    } else {
                        // With no remaining message, the last update goes back to the room's
                        // creation date.
                        room.setLastUpdate(room.getCreatedDate());
                    }
                    recordManager.saveAll();
                }
            }
        }
        return result;
    }

    public ChatRoom getRecord() {
        return roomRecord;
    }

    /**
     * Writes roomRecord through a new RecordManager; callers change the record first and then call
     * this to persist it.
     */
    public void saveRoom() {
        RecordManager recordManager = new RecordManager();
        recordManager.track(roomRecord);
        recordManager.saveAll();
    }

    /**
     * Creates an outgoing message that includes the identity element when the room qualifies for
     * one.
     */
    protected ElvavoMessage newMessage() {
        return newMessage(true);
    }

    /**
     * Group rooms get the groupchat message type and every other room gets chat; the message is
     * created for this room's chat id.
     */
    protected ElvavoMessage newMessage(boolean needIdentity) {
        IM800Message.MessageType type = ElvavoChatType.GROUP.equals(this.getRecord().getChatType())
                ? IM800Message.MessageType.groupchat : IM800Message.MessageType.chat;
        ElvavoMessage message = ElvavoMessage.createOutgoing(getRecord().getChatId(), type);
        if (needIdentity) {
            applySocialInfo(message);
        }
        return message;
    }

    /**
     * Adds an identity element only for social chat types, or for a group room whose local member
     * has a social chat type; other rooms return with the message unchanged.
     */
    private void applySocialInfo(ElvavoMessage message) {
        ElvavoChatType chatType = getRecord().getChatType();
        ElvavoChatMember localMember = null;
        String facebookId = ElvavoDatabase.Social.ID.value();
        if (!chatType.isSocialType()) {
            if (getRecord().getChatType() == ElvavoChatType.GROUP) {
                localMember = findLocalMember();
                if (null == localMember || !localMember.getChatType().isSocialType()) {
                    return;
                }
            } else {
                return;
            }
        }
        // The member alias is only used in the group case, because localMember is looked up only
        // there; for social rooms the stored social id or "" is used.
        if (facebookId == null && localMember != null) {
            facebookId = localMember.getAlias();
        }
        // A missing id becomes "" rather than null, so the element always has an id.
        facebookId = facebookId == null ? "" : facebookId;

        IdentityElement identityElement = new IdentityElement();
        // A social room uses its own chat type; the group case uses the fixed social type constant
        // instead.
        identityElement.setType(chatType.isSocialType() ? chatType : ElvavoChatType.FACEBOOK);
        identityElement.setId(facebookId);
        identityElement.setText(ElvavoDatabase.Social.DISPLAY_NAME.value());

        message.addElement(identityElement);
    }

    /**
     * Re-sends a stored outgoing message. It returns UNKNOWN for a null message, a missing local
     * path or an unreadable file, and NO_ERROR once a new upload has been started. Without an
     * upload, it returns the result of sendMessage.
     */
    public int resendMessage(final ElvavoMessage message, boolean forMedia, @Nullable final PreparedCallback callback, boolean forResend) {
        int result = ElvavoError.UNKNOWN.code();

        if (message != null) {
            // Adds a feature element matching the content type when the message has none, before
            // anything is sent.
            addFeatureElement(message);
            final RecordManager recordManager = new RecordManager();

            // The date is refreshed here only when forResend is true; sendMessage's RESEND path
            // refreshes it again in prepareMessage.
            if (forResend) {
                message.getDbMessage().setDate(System.currentTimeMillis());
            }

            // Status is saved as delivering before any upload or transmit, so the database shows
            // the message in progress while it is being resent.
            message.getDbMessage().setStatus(IM800Message.MessageStatus.OUTGOING_DELIVERING);
            recordManager.track(message.getDbMessage());
            recordManager.saveAll();

            MessageElementFactory.EmbeddedDataElement embeddedData = message.getEmbeddedElement();
            // Non-ephemeral messages with embedded data, and every audio message, take the media
            // path; ephemeral images carry their data inline and are resent as plain messages.
            if ((embeddedData != null && message.getContentType() != IM800Message.MessageContentType.ephemeral)
                    || message.getContentType() == IM800Message.MessageContentType.audio) {
                MessageElementFactory.EmbeddedFileElement embeddedFile = message.getEmbeddedFileElement();
                // A mime type on the embedded file element is set by onTransferFinished after a
                // successful upload, so such a message already has a file URL and is only
                // transmitted again.
                if (embeddedFile != null && embeddedFile.mimeType != null) {
                    result = sendMessage(message, SendType.RESEND);
                } else {
                    final Date messageTime = new Date();
                    FileSource source = null;
                    String path = message.getFileLocalPath();
                    // Without a local file nothing can be uploaded; the message is marked failed
                    // and the callback gets onError with a null path.
                    if (path == null) {
                        ElvavoLog.error(TAG, "Resend failed: message.getLocalPathForMedia() is null!");
                        onTransferFailed(-1, null, callback, message);
                        return ElvavoError.UNKNOWN.code();
                    }

                    final String roomId;
                    final Set<String> recipientJids;
                    // Group uploads pass the room id and no recipient list; other rooms pass the
                    // JIDs of all remote members and a null room id, the same rule as uploadFile.
                    if (this instanceof GroupChatRoom) {
                        recipientJids = null;
                        roomId = getRoomId();
                    } else {
                        List<ElvavoChatMember> remoteMembers = getRemoteMembers();
                        recipientJids = Sets.newHashSetWithExpectedSize(remoteMembers.size());
                        for (ElvavoChatMember member : remoteMembers) {
                            recipientJids.add(member.getJid());
                        }
                        roomId = null;
                    }
                    String userId = ElvavoDatabase.User.JID.value();
                    // Replays the prepared, start and zero-progress callbacks so a listener sees a
                    // resend the same way as a new send; the size comes from the embedded data
                    // when present, or else from the local file's length.
                    if (callback != null) {
                        ElvavoLog.debug("ReFiring localStored...");
                        callback.onPrepared(message.getRoomId(), message.getMessageId());

                        if (embeddedData != null) {
                            callback.onStart(message.getFileLocalPath(), embeddedData.getFileSize());
                        } else {
                            File f = new File(path);
                            callback.onStart(message.getFileLocalPath(), f.length());
                        }
                        callback.onProgress(0L);
                    }

                    // An unreadable file marks the message failed, notifies the callback and
                    // returns UNKNOWN before any upload starts.
                    try {
                        source = FileSource.fromPath(path);
                    } catch (FileNotFoundException e) {
                        ElvavoLog.error(TAG, "Transfer failed: FILE NOT FOUND EXCEPTION");
                        onTransferFailed(-1, message.getFileLocalPath(), callback, message);
                        return ElvavoError.UNKNOWN.code();
                    }

                    // Video goes to the video store and every other content type to the files
                    // store.
                    FileServer.Store store = FileServer.Store.files;
                    if (message.getContentType().equals(IM800Message.MessageContentType.video)) {
                        store = FileServer.Store.video;
                    }

                    // Resend file
                    ElvavoConnectImpl.getInstance().getFileUpload().upload(userId, source, message.getContentType(), store, recipientJids,
                            roomId, forMedia, new FileTransferCallback() {

                                @Override
                                public void onStart(FileSource fileSource, long expectedLengthInBytes) {

                                }

                                @Override
                                public void onProgress(long progress) {
                                    onTransferProgress(callback, progress);
                                }

                                @Override
                                public void onError(int code, FileSource reason) {
                                    onTransferFailed(code, (reason == null) ? null : reason.getPath(), callback, message);
                                }

                                @Override
                                public void onResult(int code, String url, FileSource fileInfo, @Nonnull Map<String, String> params) {
                                    onTransferFinished(message, message.getContentType(), callback, messageTime, code, url, fileInfo, params);
                                }
                            });
                    // NO_ERROR here only means the upload was started; the delivery outcome comes
                    // later through onTransferFinished or onTransferFailed.
                    result = ElvavoError.NO_ERROR.code();
                }
            } else {
                // Messages without media, including ephemeral ones, are transmitted right away on
                // the calling thread through the RESEND path.
                result = sendMessage(message, SendType.RESEND);
            }
        }
        return result;
    }

    /**
     * Adds one feature element chosen by content type, and only when the message has none, so an
     * existing feature element is left as it is.
     */
    private void addFeatureElement(ElvavoMessage message) {
        ElvavoMessage.MessageElement featureElement = message.findElement(MessageElementType.FEATURE.getName(), MessageElementType.FEATURE.getNamespace());

        if (featureElement == null) {
            if (message.getContentType() == IM800Message.MessageContentType.video) {
                int[] features = new int[]{ChatFeatureType.SHARING_VIDEO.getValue()};
                featureElement = new MessageElementFactory.FeatureElement(features);
                message.addElement(featureElement);
            } else if (message.getContentType() == IM800Message.MessageContentType.audio) {
                int[] features = new int[]{ChatFeatureType.SHARING_AUDIO.getValue()};
                featureElement = new MessageElementFactory.FeatureElement(features);
                message.addElement(featureElement);
            } else if (message.getContentType() == IM800Message.MessageContentType.animation) {
                int[] features = new int[]{ChatFeatureType.SHARING_ANIMATION.getValue()};
                featureElement = new MessageElementFactory.FeatureElement(features);
                message.addElement(featureElement);
            } else if (message.getContentType() == IM800Message.MessageContentType.ephemeral) {
                int[] features = new int[]{ChatFeatureType.EPHEMERAL.getValue()};
                featureElement = new MessageElementFactory.FeatureElement(features);
                message.addElement(featureElement);
            } else if (message.getContentType() == IM800Message.MessageContentType.image
                    || message.getContentType() == IM800Message.MessageContentType.groupchat_image) {
                int[] features = new int[]{ChatFeatureType.SHARING_IMAGE.getValue()};
                featureElement = new MessageElementFactory.FeatureElement(features);
                message.addElement(featureElement);
            } else if (message.getContentType() == IM800Message.MessageContentType.sticker) {
                int[] features = new int[]{ChatFeatureType.SHARING_STICKER.getValue()};
                featureElement = new MessageElementFactory.FeatureElement(features);
                message.addElement(featureElement);
            } else if (message.getContentType() == IM800Message.MessageContentType.voice_sticker) {
                int[] features = new int[]{ChatFeatureType.SHARING_VOICESTICKER.getValue()};
                featureElement = new MessageElementFactory.FeatureElement(features);
                message.addElement(featureElement);
            } else if (message.getContentType() == IM800Message.MessageContentType.normal) {
                if (ElvavoChatType.GROUP.equals(this.getRecord().getChatType())) {
                    int[] features = new int[]{ChatFeatureType.MUC_TEXT.getValue()};
                    featureElement = new MessageElementFactory.FeatureElement(features);
                    message.addElement(featureElement);
                }
            }
        }
    }

    /**
     * Picks the first member that is not the current user as the recipient; getMembers builds its
     * list from a concurrent map, so with several remote members the order is not defined.
     */
    protected void setRecipient(ElvavoMessage message) {
        ElvavoChatMember recipient = null;

        for (ElvavoChatMember member : this.getMembers()) {
            if (!member.isCurrentUser()) {
                recipient = member;
                break;
            }
        }

        // With no remote member the message's recipient is left unchanged and only a log entry is
        // written.
        if (recipient == null) {
            ElvavoLog.wtf(TAG, "CANNOT FIND a recipient in this room");
        } else {
            message.setTo(recipient.getJid());
        }
    }

    /**
     * Common preparation run by every sendMessage call: sets the recipient, refreshes the date for
     * RESEND and FORWARD, and marks the message as outgoing.
     */
    protected void prepareMessage(ElvavoMessage msg, SendType sendType) {
        setRecipient(msg);
        // SEND keeps the date set when the message was created; the other two types stamp the
        // current time.
        switch (sendType) {
            case RESEND:
                msg.dbMessage.setDate(System.currentTimeMillis());
                break;
            case FORWARD:
                msg.dbMessage.setDate(System.currentTimeMillis());
                break;
            case SEND:
                break;
        }
        // The message type is set to chat here whatever newMessage chose.
        msg.setMessageType(IM800Message.MessageType.chat);
        msg.getDbMessage().setDirection(IM800Message.MessageDirection.OUTGOING);
        msg.setIntValue(1);
        msg.setBooleanValue(false);
    }


    /**
     * Sends plain text with no location and no tag.
     */
    public int sendText(String text) {
        return sendText(text, (Double) null, (Double) null);
    }

    public int sendText(String text, Double latitude, Double longitude) {
        return sendText(text, latitude, longitude, null);
    }

    /**
     * Clears the draft first, so the draft is emptied even when the send below is refused.
     * Location is added only when both coordinates are given, and a tag goes into a TAGS element.
     */
    public int sendText(String text, Double latitude, Double longitude, String tag) {
        clearDraft();

        ElvavoMessage message = newMessage();
        message.setBody(text);
        message.setContentType(IM800Message.MessageContentType.normal);

        if (latitude != null && longitude != null) {
            message.addElement(new MessageElementFactory.GeolocElement(latitude.doubleValue(), longitude.doubleValue()));
        }

        if (tag != null) {
            MessageElementFactory.TagsElement tagElement = (MessageElementFactory.TagsElement) message.getElement(MessageElementType.TAGS);
            if (tagElement == null) {
                tagElement = new MessageElementFactory.TagsElement(MessageElementType.TAGS.getName(), MessageElementType.TAGS.getNamespace());
            }
            tagElement.addTag(tag);
            message.addElement(tagElement);
        }

        int result;
        // A group room refuses null text and returns UNKNOWN without sending; other rooms send it.
        if (ElvavoChatType.GROUP.equals(this.getRecord().getChatType()) && text == null) {
            ElvavoLog.error(TAG, "CANNOT send null message in group chat");
            result = ElvavoError.UNKNOWN.code();
        } else {
            result = sendMessage(message);
        }

        return result;
    }

    /**
     * Default SEND path with receipts requested; the return value reflects only whether the
     * message was queued.
     */
    protected int sendMessage(ElvavoMessage message) {
        return sendMessage(message, SendType.SEND, true);
    }

    protected int sendMessage(ElvavoMessage message, SendType sendType) {
        return sendMessage(message, sendType, true);
    }

    /**
     * Sets delivering status and receipt requests, then either transmits at once (RESEND) or
     * queues the message for storage and sending. For SEND and FORWARD the return value is always
     * NO_ERROR, and a later transmit failure is only recorded in the database.
     */
    protected int sendMessage(ElvavoMessage message, SendType sendType, boolean needReceipt) {
        prepareMessage(message, sendType);
        message.setStatus(IM800Message.MessageStatus.OUTGOING_DELIVERING);

        // When receipts are wanted, every message requests a server receipt; a client receipt is
        // also requested except in group and SMS rooms.
        if (needReceipt) {
            switch (this.getRecord().getChatType()) {
                case GROUP:
                case SMS:
                    break;
                default:
                    message.addClientRequest();
            }
            message.addServerRequest();
        }

        int statusCode = ElvavoError.NO_ERROR.code();

        // RESEND transmits on the caller's thread and saves delivering or failed status according
        // to the transmit result.
        if (sendType == SendType.RESEND) {
            statusCode = transmit(message);

            IM800Message.MessageStatus messageStatus = IM800Message.MessageStatus.OUTGOING_DELIVERING;
            if (ElvavoError.NO_ERROR.code() != statusCode) {
                messageStatus = IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED;
                ElvavoLog.error("ElvavoChatRoom", "[sendMessage] Message delivery failure - fail to sendElvavoMessage:" + statusCode);
            }

            message.getDbMessage().setStatus(messageStatus);
            saveMessage(message);
        } else {
            // The anonymous task runs on the executor after InsertMessageTask has stored the
            // message and assigned the task's message field.
            insertMessage(message, new MessageSendTask() {
                @Override
                public void run() {
                    // "message" here is the task's field, set before the task runs
                    int statusCode = transmit(message);
                    if (ElvavoError.NO_ERROR.code() != statusCode) {
                        ElvavoLog.error(TAG, "[sendMessage] Fail to send ElvavoMessage: " + statusCode);

                        // SMS messages keep their status on a failed transmit here; other content
                        // types are marked failed and saved.
                        if (message.getContentType() != IM800Message.MessageContentType.sms) {
                            message.getDbMessage().setStatus(IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED);
                            saveMessage(message);
                        }
                    }
                }
            }, false);
        }
        // Only the RESEND branch changes this value, so queued sends return NO_ERROR even when the
        // channel later fails.
        return statusCode;
    }

    /**
     * Sends a chat-state notification without receipt requests, so transmit schedules no status
     * check for it.
     */
    public int sendWithState(ElvavoMessage.MessageState state) {
        ElvavoMessage message = newMessage();
        message.addChatState(state);

        return sendMessage(message, SendType.SEND, false);
    }

    /**
     * Starts an upload addressed either to this group room or to the remote members' JIDs.
     * sendMediaFile passes its encrypted flag in the isMedia parameter.
     */
    private void uploadFile(final FileSource source, final IM800Message.MessageContentType contentType, boolean isMedia, FileTransferCallback callback) {
        Set<String> recipientJids = null;
        String userId = ElvavoDatabase.User.JID.value();
        String roomId;
        // Group rooms are addressed by room id with no recipient set; other rooms use the remote
        // members' JIDs and a null room id.
        if (this instanceof GroupChatRoom) {
            roomId = getRoomId();
        } else {
            List<ElvavoChatMember> remoteMembers = getRemoteMembers();
            recipientJids = Sets.newHashSetWithExpectedSize(remoteMembers.size());
            for (ElvavoChatMember member : remoteMembers) {
                recipientJids.add(member.getJid());
            }
            roomId = null;
        }

        FileServer.Store store = FileServer.Store.files;
        if (IM800Message.MessageContentType.video.equals(contentType)) {
            store = FileServer.Store.video;
        }

        // send file
        ElvavoConnectImpl.getInstance().getFileUpload().upload(userId, source, contentType, store, recipientJids, roomId, isMedia, callback);
    }

    /**
     * Sends a fixed-body text message tagged "MALocationShare"; the geolocation element is added
     * only when both coordinates are present, so the message is still sent without coordinates.
     */
    public int sendLocation(Double latitude, Double longitude) {
        ElvavoMessage message = newMessage();
        message.setBody("location share");
        message.setContentType(IM800Message.MessageContentType.normal);

        if (latitude != null && longitude != null) {
            message.addElement(new MessageElementFactory.GeolocElement(latitude.doubleValue(), longitude.doubleValue()));
        }

        // A fresh message has its TAGS element fetched or created, then gets the location-share
        // tag.
        MessageElementFactory.TagsElement tagElement = (MessageElementFactory.TagsElement) message.getElement(MessageElementType.TAGS);
        if (tagElement == null) {
            tagElement = new MessageElementFactory.TagsElement(MessageElementType.TAGS.getName(), MessageElementType.TAGS.getNamespace());
        }
        tagElement.addTag("MALocationShare");
        message.addElement(tagElement);

        // Group rooms mark the message with MUC_TEXT and other rooms with TEXT.
        int[] features;
        if (ElvavoChatType.GROUP.equals(this.getRecord().getChatType())) {
            features = new int[]{ChatFeatureType.MUC_TEXT.getValue()};
        } else {
            features = new int[]{ChatFeatureType.TEXT.getValue()};
        }

        MessageElementFactory.FeatureElement featureElement = new MessageElementFactory.FeatureElement(features);

        message.addElement(featureElement);
        return sendMessage(message);
    }

    /**
     * Sends an ephemeral image with no location and no tag.
     */
    public int sendEphemeralImage(String imageBase64, int expire) {
        return sendEphemeralImage(imageBase64, expire, null, null, null);
    }

    public int sendEphemeralImage(String imageBase64, int expire, Double latitude, Double longitude) {
        return sendEphemeralImage(imageBase64, expire, latitude, longitude, null);
    }

    /**
     * The image travels inline as base64 embedded data rather than as an upload, with an EPHEMERAL
     * feature and an expiry element. It goes through sendMessage, so transmit waits 30 seconds for
     * its receipt because the content type is ephemeral.
     */
    public int sendEphemeralImage(String imageBase64, int expire, Double latitude, Double longitude, String tag) {
        ElvavoMessage message = newMessage();
        message.getDbMessage().setStatus(IM800Message.MessageStatus.OUTGOING_DELIVERING);
        message.setFrom(ElvavoDatabase.User.JID.value());
        message.setContentType(IM800Message.MessageContentType.ephemeral);
        message.getDbMessage().setRoomId(getRecord().getChatId());
        // Embedded data uses the placeholder cid "tempId", as attachMedia does for media
        // thumbnails.
        MessageElementFactory.EmbeddedDataElement embeddedData = new MessageElementFactory.EmbeddedDataElement();
        embeddedData.setCid("tempId");
        embeddedData.setMaxAge("86400");
        embeddedData.setType("image/jpeg");
        embeddedData.data = imageBase64;
        message.addElement(embeddedData);
        int[] features = new int[]{ChatFeatureType.EPHEMERAL.getValue()};

        MessageElementFactory.FeatureElement featureElement = new MessageElementFactory.FeatureElement(features);
        message.addElement(featureElement);

        // The expiry value is carried as an extension rather than an element, next to the feature
        // and data elements.
        message.addExtension(new MessageElementFactory.EphemeralElement(expire));

        if (latitude != null && longitude != null) {
            message.addElement(new MessageElementFactory.GeolocElement(latitude.doubleValue(), longitude.doubleValue()));
        }

        if (tag != null) {
            message.addElement(new MessageElementFactory.TagsElement(tag));
        }

        return sendMessage(message);
    }

    /**
     * A null or unreadable file is logged and the method returns without notifying the callback.
     * The image is sent with no duration and without encryption or compose.
     */
    public void sendImage(File file, String ttl, PreparedCallback preparedCallback, Double latitude, Double longitude, String tag) {
        if (file == null) {
            ElvavoLog.error(TAG, "Cannot send null image");
            return;
        }

        FileSource source;
        try {
            source = FileSource.fromFile(file);
        } catch (FileNotFoundException e) {
            ElvavoLog.error(TAG, "cannot send image.", e);
            return;
        }

        // -1 marks no duration, so sendMediaFile leaves the duration unset.
        sendMediaFile(source, -1.0F, false, false, null, ttl, IM800Message.MessageContentType.image, latitude, longitude, preparedCallback, tag, null);
    }

    /**
     * Sends a video, optionally re-using the stored message given by messageId. An unreadable file
     * is logged and the method returns without notifying the callback.
     */
    public void sendVideo(File videoFile, Bitmap thumbnail, float duration, boolean encrypted, boolean compose, PreparedCallback preparedCallback, Double latitude, Double longitude, String extra, String messageId) {
        FileSource source;
        try {
            source = FileSource.fromFile(videoFile);
            // The display name gets ".mp4" appended when the file name lacks it; the file itself
            // is not renamed.
            if (!source.getName().endsWith(".mp4")) {
                source.setDisplayName(source.getName() + ".mp4");
            }
        } catch (FileNotFoundException e) {
            ElvavoLog.error(TAG, "sendVideo Failed", e);
            return;
        }

        sendMediaFile(source, duration, encrypted, compose, thumbnail, null, IM800Message.MessageContentType.video, latitude, longitude, preparedCallback, extra, messageId);
    }

    /**
     * Sends audio with no thumbnail and without encryption; an unreadable file returns without
     * calling the callback.
     */
    public void sendAudio(File audioFile, float duration, boolean compose, PreparedCallback preparedCallback, Double latitude, Double longitude, String extra) {
        FileSource source;
        try {
            source = FileSource.fromFile(audioFile);
        } catch (FileNotFoundException e) {
            ElvavoLog.error(TAG, "sendAudio Failed", e);
            return;
        }

        // The duration is cut to whole units before it is passed on, so 2.7 becomes 2.0.
        sendMediaFile(source, (int) duration, false, compose, null, null, IM800Message.MessageContentType.audio, latitude, longitude, preparedCallback, extra, null);
    }

    /**
     * Adds a geolocation element, the feature element for the content type, and for image and
     * video an embedded thumbnail element. It then marks the message outgoing from the user's JID
     * in this room, with its local file path.
     */
    public void attachMedia(Bitmap thumbnail, String imageBase64, IM800Message.MessageContentType contentType, ElvavoMessage message, boolean compose, Double latitude, Double longitude, String path,
            long size) {
        if (latitude != null && longitude != null) {
            message.addElement(new MessageElementFactory.GeolocElement(latitude.doubleValue(), longitude.doubleValue()));
        }

        String mimeType = null;
        // The image cases fall through into the video case. Because mimeType is already set, the
        // video-only block is skipped, but the embedded-data and voicemail-tag steps are shared.
        // For example, an image gets image/jpeg, SHARING_IMAGE and the embedded data element.
        switch (contentType) {
            case image:
            case groupchat_image:
                mimeType = "image/jpeg";
                int[] features = new int[]{ChatFeatureType.SHARING_IMAGE.getValue()};
                message.addElement(new MessageElementFactory.FeatureElement(features));
            // Only a real video sets video/mp4 and SHARING_VIDEO here.
            case video:
                if (mimeType == null) {
                    mimeType = "video/mp4";
                    int[] featureArr = new int[]{ChatFeatureType.SHARING_VIDEO.getValue()};
                    message.addElement(new MessageElementFactory.FeatureElement(featureArr));
                }
                MessageElementFactory.EmbeddedDataElement embeddedData = new MessageElementFactory.EmbeddedDataElement();
                embeddedData.setType(mimeType);
                embeddedData.setCid("tempId");
                embeddedData.setMaxAge("86400");
                // A given base64 string wins over the bitmap; a bitmap is encoded as JPEG at
                // quality 60, and with neither the element has no data.
                if (imageBase64 != null) {
                    embeddedData.data = imageBase64;
                } else if (thumbnail != null) {
                    embeddedData.data = BitmapUtils.encodeBitmap(thumbnail, Bitmap.CompressFormat.JPEG, 60);
                }
                embeddedData.setFileSize(size);
                message.addElement(embeddedData);

                // compose tags the message "voicemail" for both video and audio.
                if (compose) {
                    MessageElementFactory.TagsElement tagsElement = new MessageElementFactory.TagsElement(MessageElementType.TAGS.getName(), MessageElementType.TAGS.getNamespace());
                    tagsElement.setTags("voicemail");
                    message.addElement(tagsElement);
                }
                break;
            // Audio gets only its feature and optional tag, with no embedded data element; the
            // features variable declared in the image case is still in scope here.
            case audio:
                features = new int[]{ChatFeatureType.SHARING_AUDIO.getValue()};
                message.addElement(new MessageElementFactory.FeatureElement(features));

                if (compose) {
                    MessageElementFactory.TagsElement tagsElement = new MessageElementFactory.TagsElement(MessageElementType.TAGS.getName(), MessageElementType.TAGS.getNamespace());
                    tagsElement.setTags("voicemail");
                    message.addElement(tagsElement);
                }
                break;
            default:
                break;
        }

        // These fields are set for every content type, including ones that match no case above.
        message.getDbMessage().setDirection(IM800Message.MessageDirection.OUTGOING);
        message.setFrom(ElvavoDatabase.User.JID.value());
        message.setContentType(contentType);
        message.getDbMessage().setRoomId(getRecord().getChatId());
        message.setFileLocalPath(path);
    }

    /**
     * Builds or reloads the message and attaches the file details, then reports onPrepared at
     * once. The upload task is queued through insertMessage, so the upload starts only after the
     * message has been stored. The upload callbacks then mark the message failed or hand it to
     * onTransferFinished, which sends it.
     */
    protected void sendMediaFile(final FileSource source, final float duration, final boolean encrypted, boolean compose, Bitmap thumbnail, String imageBase64, final IM800Message.MessageContentType contentType,
            Double latitude,
            Double longitude, final PreparedCallback preparedCallback, String extra, String bindingMessageId) {
        Preconditions.checkNotNull(source);

        final ElvavoMessage message;
        // With a binding id, the stored message is loaded and its old embedded file element
        // removed; if no record exists, the method returns without calling the callback.
        if (bindingMessageId == null) {
            message = newMessage();
        } else {
            ChatMessageTable messageEntity = DatabaseFactory.chatMessages.findOrCreateChatMessage(bindingMessageId, false, new RecordManager());
            if (messageEntity == null) {
                return;
            }
            message = ElvavoMessage.fromDbMessage(messageEntity);
            message.removeExtension(message.getEmbeddedFileElement());
        }

        if (extra != null) {
            message.addElement(new MessageElementFactory.TagsElement(extra));
        }

        MessageElementFactory.EmbeddedFileElement fileInfo = new MessageElementFactory.EmbeddedFileElement();
        // A negative duration, such as the -1 from sendImage, leaves the duration unset, and a
        // size of zero or less leaves the size unset.
        if (duration >= 0.0F) {
            fileInfo.duration = duration;
        }
        if (source.getSize() > 0L) {
            fileInfo.size = source.getSize();
        }

        message.addExtension(fileInfo);

        attachMedia(thumbnail, imageBase64, contentType, message, compose, latitude, longitude, source.getPath(), source.getSize());
        final Date messageTime = new Date();

        message.setStatus(IM800Message.MessageStatus.OUTGOING_DELIVERING);
        // onPrepared fires before the message is stored or the upload starts, so a listener can
        // see a message id that is never stored if the room has no remote member.
        if (preparedCallback != null) {
            preparedCallback.onPrepared(message.getRoomId(), message.getMessageId());
        }

        // The task's own "message" field would shadow the local inside the callbacks
        final ElvavoMessage mediaMessage = message;
        // Runs on the executor after InsertMessageTask has stored the message, so a failed upload
        // later finds the stored record to mark.
        MessageSendTask task = new MessageSendTask() {
            @Override
            public void run() {
                uploadFile(source, contentType, encrypted, new FileTransferCallback() {
                    @Override
                    public void onStart(FileSource fileSource, long expectedLengthInBytes) {
                        // An expected length of zero or less only marks the in-memory record
                        // failed; it is persisted when a later step saves the message.
                        if (expectedLengthInBytes <= 0L) {
                            mediaMessage.getDbMessage().setStatus(IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED);
                        }
                        ElvavoLog.debug("save to local:" + fileSource.getPath());
                        if (preparedCallback != null) {
                            ElvavoLog.debug("Firing localStored...");
                            preparedCallback.onStart(fileSource.getPath(), expectedLengthInBytes);
                        }
                    }

                    @Override
                    public void onProgress(long progress) {
                        onTransferProgress(preparedCallback, progress);
                    }

                    // A null failure source is passed to the callback as a null path.
                    @Override
                    public void onError(int code, FileSource reason) {
                        onTransferFailed(code, (reason == null) ? null : reason.getPath(), preparedCallback, mediaMessage);
                    }

                    @Override
                    public void onResult(int code, String url, FileSource fileInfo, @Nonnull Map<String, String> params) {
                        onTransferFinished(mediaMessage, contentType, preparedCallback, messageTime, code, url, fileInfo, params);
                    }
                });
            }
        };

        // Group rooms need no recipient; other rooms address the first remote member, and
        // InsertMessageTask needs that address to work out the room id.
        if (ElvavoChatType.GROUP.equals(this.getRecord().getChatType())) {
            message.setMessageType(IM800Message.MessageType.groupchat);
            insertMessage(message, task, false);
        } else {
            message.setMessageType(IM800Message.MessageType.chat);
            List<ElvavoChatMember> remoteMembers = this.getRemoteMembers();
            // With no remote member, nothing is inserted and nothing is uploaded.
            if (!remoteMembers.isEmpty()) {
                String jid = remoteMembers.get(0).getJid();
                message.setTo(jid);
                insertMessage(message, task, false);
            }
        }
    }

    /**
     * Reloads when flagged, then returns a copy, so changing the returned list does not affect the
     * room's member map.
     */
    @Nonnull
    public List<ElvavoChatMember> getMembers() {
        loadMembers();
        List<ElvavoChatMember> returnMembers = new ArrayList<ElvavoChatMember>();
        returnMembers.addAll(members.values());
        return returnMembers;
    }

    /**
     * The same copy without the member flagged as the current user; an empty list means the room
     * has no remote member.
     */
    @Nonnull
    public List<ElvavoChatMember> getRemoteMembers() {
        loadMembers();
        List<ElvavoChatMember> returnMembers = new ArrayList<ElvavoChatMember>();
        for (ElvavoChatMember member : members.values()) {
            if (!member.isCurrentUser()) {
                returnMembers.add(member);
            }
        }
        return returnMembers;
    }

    /**
     * Stores the given member as the room's owner and as its participant record, then flags
     * members for reload. Holds the same lock as loadMembers, so a reload cannot interleave with
     * this update.
     */
    public void makeOwner(ElvavoChatMember newOwner, long ownerId) {
        synchronized (this) {
            final RecordManager recordManager = new RecordManager();
            recordManager.track(roomRecord);
            // Marking the owner as Creator and inactive keeps it out of members, because
            // loadMembers and createRoom skip both.
            newOwner.setRole(ElvavoChatMember.Role.Creator);
            newOwner.setActive(false);

            ChatParticipant dbMember = newOwner.saveToDatabase(getRecord().getChatId(), ownerId);

            if (dbMember != null) {
                // The room is only changed when the owner's record id differs, and the tracked
                // room is saved by the saveAll below.
                if (dbMember.getRecordId() != roomRecord.getOwner()) {
                    roomRecord.setOwner(dbMember.getRecordId());
                }
            }

            recordManager.saveAll();
            // Setting the flag makes the next getMembers rebuild members from the database.
            needsReload = true;
        }
    }

    /**
     * Returns null when the owner is -1 or its participant record cannot be found; otherwise
     * builds a fresh member from the record, since the owner is never in the members map.
     */
    public ElvavoChatMember findOwner() {
        ElvavoChatMember member = null;

        long ownerId = roomRecord.getOwner();
        // -1 is the no-owner value set by getOrCreateRoom.
        if (-1L != ownerId) {

            final RecordManager recordManager = new RecordManager();
            ChatParticipant record = (ChatParticipant) recordManager.findById(ElvavoTable.ChatParticipant, ownerId);
            if (record != null) {
                member = ElvavoChatMember.fromParticipant(record);
            }
        }
        return member;
    }

    /**
     * Returns the first member flagged as the current user, or null when the local user is not
     * among the active members.
     */
    public ElvavoChatMember findLocalMember() {
        ElvavoChatMember localMember = null;
        for (ElvavoChatMember member : getMembers()) {
            if (member.isCurrentUser()) {
                localMember = member;
                break;
            }
        }
        return localMember;
    }

    /**
     * Non-group rooms are named after the first remote member, or after the only member when that
     * member is the user; an empty room logs and returns null. Group rooms use the stored name,
     * unescaped from XML.
     */
    @Override
    public String getRoomName() {
        String roomName;
        // Group rooms are checked against GROUP, and every other type takes the member-based
        // branch.
        if (!ElvavoChatType.GROUP.equals(this.getRecord().getChatType())) {
            List<ElvavoChatMember> members = getMembers();
            if (!members.isEmpty()) {
                ElvavoChatMember member = null;

                for (ElvavoChatMember me : members) {
                    if (!me.isCurrentUser()) {
                        member = me;
                        break;
                    }
                }

                // Only reached when every member is the current user, so the room is named after
                // the user.
                if (member == null) {
                    member = members.get(0);
                }

                roomName = ElvavoStringUtils.unescapeXml(member.getDisplayName());
            } else {
                ElvavoLog.wtf("This chatroom has no member!!!");
                roomName = null;
            }
        } else {
            roomName = roomRecord.getRoomName();
            // A missing group name starts a sync of group info or membership, depending on the
            // stored sync flag. The sync does not change this call's result, because the name was
            // already read.
            if (roomName == null) {
                ElvavoLog.error("Empty MUC room name!! Request to sync with server again.");
                if (ElvavoDatabase.Settings.GROUP_MEMBERSHIP_SYNCED.booleanValue(false)) {
                    GroupChatRoom.syncGroupInfo(true);
                } else {
                    GroupChatRoom.syncMembership(true);
                }
            }
            roomName = ElvavoStringUtils.unescapeXml(roomName);
        }
        return roomName;
    }

    /**
     * Updates the stored name and saves it at once.
     */
    public void setRoomName(String name) {
        roomRecord.setRoomName(name);
        RecordManager recordManager = new RecordManager();
        recordManager.track(roomRecord);
        recordManager.saveAll();
    }

    /**
     * Changes the read-only flag on the record and saves it at once.
     */
    public void setReadOnly(boolean readOnly) {
        final RecordManager recordManager = new RecordManager();
        recordManager.track(roomRecord);
        roomRecord.setReadOnly(readOnly);
        recordManager.saveAll();
    }

    /**
     * Returns the newest message of the room by date, leaving out groupchat_property rows and
     * removed messages, or null when none remains. The cursor is closed in the finally block even
     * if reading the row fails.
     */
    public static ChatMessageTable getLastMessage(String roomId) {
        ChatMessageTable chatMessage = null;
        // The limit of "1" together with the descending date order fetches only the newest row.
        Cursor cur = ContactQueries.queryTable(ElvavoTable.ChatMessage,
                null,
                "roomId=? AND type!=? AND (removed=? OR removed IS NULL)",
                new String[]{
                        roomId, IM800Message.MessageContentType.groupchat_property.name(), "0"
                },
                null,
                null,
                "date DESC",
                "1");
        if (cur != null) {
            try {
                // A closed or empty cursor returns null without reading.
                if (!cur.isClosed() && cur.moveToFirst()) {
                    List ret = DbRecord.fromCursor(ElvavoTable.ChatMessage, cur);
                    if (!ret.isEmpty()) {
                        chatMessage = (ChatMessageTable) ret.get(0);
                    }
                }
            } finally {
                cur.close();
            }
        }
        return chatMessage;
    }

    /**
     * A non-empty path is stored as the groupImage property, and loading it lets
     * ImageCacheCallback record the image token. An empty or null path clears both the image and
     * its token to "".
     */
    public void setGroupImage(String path) {
        if (!TextUtils.isEmpty(path)) {
            setProperty(Property.groupImage, path);
            ImageHelper.loadImage(path, new ImageCacheCallback());
        } else {
            setProperty(Property.groupImage, "");
            setGroupImageToken("");
        }
    }

    /**
     * Records the token of a loaded group image; it is registered with a strong reference so the
     * image loader keeps it until the result arrives.
     */
    private class ImageCacheCallback implements ImageHelper.ImageResultListener {
        @Override
        public boolean isWeakReference() {
            return false;
        }

        /**
         * Returns the unsubscribe flag as given, and changes nothing when loading failed.
         */
        @Override
        public boolean onImageProcessed(boolean success, String token, Hashtable<ImageHelper.ImageCacheType, File> savedMap, boolean unsubscribe) {
            if (success) {
                boolean token2save = false;
                String oldToken = getGroupImageToken();
                // A token already stored is not written again.
                if (TextUtils.isEmpty(oldToken) || !token.equals(oldToken)) {
                    String path = getGroupImagePath();
                    if (TextUtils.isEmpty(path)) {
                        token2save = true;
                    } else {
                        // With a stored path, the token is saved only when it equals the MD5 of
                        // that path; for example, a result for an older path yields a different
                        // hash and is dropped.
                        token2save = token.equals(Md5Utils.md5OfString(path));
                    }
                }

                if (token2save) {
                    setGroupImageToken(token);
                }
            }
            return unsubscribe;
        }

    }

    /**
     * Stores "1" for on and "0" for off.
     */
    public void setNotification(boolean status) {
        setProperty(Property.notification, status ? "1" : "0");
    }

    /**
     * True only for group rooms whose property is "1"; a room that never set it counts as off.
     */
    public boolean isNotificationOn() {
        boolean ret = false;
        if (ElvavoChatType.GROUP.equals(this.getRecord().getChatType())) {
            String value = getProperty(Property.notification);
            ret = "1".equals(value);
        }
        return ret;
    }

    /**
     * Reads the record's read flag for group rooms only; every other room type returns false.
     */
    public boolean isSmartNotificationOn() {
        boolean ret = false;
        if (ElvavoChatType.GROUP.equals(this.getRecord().getChatType())) {
            ret = this.getRecord().isRead();
        }
        return ret;
    }

    /**
     * Writes the smart-notification status for group rooms and returns the save result; other
     * rooms return true without writing anything.
     */
    public boolean setHiddenFlag(boolean status) {
        boolean ret = true;
        if (ElvavoChatType.GROUP.equals(this.getRecord().getChatType())) {
            final RecordManager recordManager = new RecordManager();
            roomRecord.setSmartNotificationStatus(status);
            recordManager.track(roomRecord);
            ret = recordManager.saveAll();
        }
        return ret;
    }

    /**
     * Decodes the bytes from getGroupImageBytes into a bitmap; no stored property returns null,
     * and data BitmapFactory cannot decode also gives null.
     */
    public Bitmap loadGroupImage() {
        Bitmap groupImage = null;
        byte[] bytes = getGroupImageBytes();
        if (bytes != null) {
            groupImage = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        return groupImage;
    }

    /**
     * Base64-decodes the groupImage property with Smack's Base64, returning null when the property
     * has no row.
     */
    public byte[] getGroupImageBytes() {
        byte[] bytes = null;
        String base64Str = getProperty(Property.groupImage);
        if (base64Str != null) {
            bytes = org.jivesoftware.smack.util.Base64.decode(base64Str);
        }
        return bytes;
    }

    public String getGroupImagePath() {
        return getProperty(Property.groupImage);
    }

    /**
     * A null token is stored as "", so the property row always holds a non-null value.
     */
    protected void setGroupImageToken(String token) {
        if (token == null) {
            token = "";
        }
        setProperty(Property.groupImageToken, token);
    }

    public String getGroupImageToken() {
        return getProperty(Property.groupImageToken);
    }

    public void setTheme(String theme) {
        setProperty(Property.theme, theme);
    }

    public String getTheme() {
        return getProperty(Property.theme);
    }

    /**
     * Writes a property for this room, keyed by its chat id.
     */
    protected void setProperty(Property property, String value) {
        setRoomProperty(getRecord().getChatId(), property, value);
    }

    /**
     * Upserts one attribute row per room and property: type "room_property", the property name as
     * name, and the room id in extra1. A matching row is updated, otherwise one is created.
     */
    public static void setRoomProperty(String roomId, Property property, String value) {
        // Null is stored as "", so a cleared property reads back as "" while a property never
        // written reads back as null.
        if (value == null) {
            value = "";
        }

        final RecordManager recordManager = new RecordManager();
        List attributeTables = recordManager.query(ElvavoTable.Attribute, "type=? AND name=? AND extra1=?", new String[]{
                "room_property", property.getPropertyName(), roomId
        });
        AttributeTable attribute;
        // When several rows match, only the first one returned is updated.
        if (attributeTables.isEmpty()) {
            attribute = (AttributeTable) recordManager.create(ElvavoTable.Attribute);
            attribute.setExtra1(roomId);
            attribute.setType("room_property");
            attribute.setName(property.getPropertyName());
        } else {
            attribute = (AttributeTable) attributeTables.get(0);
        }
        attribute.setValue(value);
        ElvavoLog.debug("name:" + property.getPropertyName() + " value:" + value);
        recordManager.saveAll();
    }

    /**
     * Reads a property of this room by its chat id.
     */
    protected String getProperty(Property property) {
        return getRoomProperty(getRecord().getChatId(), property);
    }

    /**
     * Returns the first matching row's value, or null when the property was never written for the
     * room.
     */
    public static String getRoomProperty(String roomId, Property property) {
        final RecordManager recordManager = new RecordManager();
        List attributeTables = recordManager.query(ElvavoTable.Attribute, "type=? AND name=? AND extra1=?", new String[]{
                "room_property", property.getPropertyName(), roomId
        });
        return attributeTables.isEmpty() ? null : ((AttributeTable) attributeTables.get(0)).getValue();

    }

    /**
     * Properties stored as attribute rows; the name string is the stored key, so renaming one
     * would leave existing rows unreadable under the new name.
     */
    public static enum Property {
        groupImage("groupImage"), groupImageToken("groupImageToken"), theme("theme"), notification("notification"), smartNotification("smart-notification");

        String propertyName;

        private Property(String propertyName) {
            this.propertyName = propertyName;
        }

        public String getPropertyName() {
            return propertyName;
        }

        /**
         * Linear lookup by stored name; an empty or unknown key returns null.
         */
        public static Property fromPropertyName(String key) {
            if (!TextUtils.isEmpty(key)) {
                for (Property prop : Property.values()) {
                    if (prop.getPropertyName().equals(key)) {
                        return prop;
                    }
                }
            }
            return null;
        }

    }

    /**
     * Maps the two notification settings to their config strings, ON to "on" and SILENT to "off".
     */
    public static enum NotificationConfigValue {
        ON("on"),
        SILENT("off");

        String value;

        private NotificationConfigValue(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

    }

    /**
     * Rebuilds members from the database when flagged, holding the room lock so two threads cannot
     * reload at the same time.
     */
    protected void loadMembers() {
        synchronized (this) {
            // Without the flag, the cached map is used as it is, so participant changes not made
            // through makeOwner are not seen until something sets the flag.
            if (needsReload) {
                final RecordManager recordManager = new RecordManager();
                ChatRoom room = roomRecord;
                // The map is cleared before refilling, so participants that have left or become
                // inactive disappear from it.
                members.clear();
                for (ChatParticipant participant : DatabaseFactory.chatParticipants.listRoomParticipants(room.getChatId(), recordManager)) {
                    if (participant.isActive() && participant.getRole() != ElvavoChatMember.Role.Creator.ordinal()) {
                        ElvavoChatMember member = ElvavoChatMember.fromParticipant(participant);
                        members.put(participant.getRecordId(), member);
                    }
                }
                // Cleared only after the refill has finished.
                needsReload = false;
            }
        }
    }

    /**
     * Stores the text as the room's draft message, which getDraftMessage returns, and saves the
     * room at once.
     */
    public void setNotificationText(String text) {
        roomRecord.setMessageDraft(text);
        saveRoom();
    }

    /**
     * Empties the draft; sendText calls it before every text send.
     */
    public void clearDraft() {
        this.setNotificationText("");
    }

    /**
     * Marks the message failed and saves it before calling back, so the stored status is final
     * when the listener hears about the error.
     */
    private void onTransferFailed(int code, String reason, TransferCallback callback, ElvavoMessage message) {
        ElvavoLog.debug(TAG, "transferFailed code " + code);
        message.getDbMessage().setStatus(IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED);
        saveMessage(message);
        if (callback != null) {
            callback.onError(code, reason);
        }
    }

    /**
     * Logs the transferred amount and passes it to the callback when there is one.
     */
    private void onTransferProgress(final TransferCallback callback, long transferred) {
        ElvavoLog.debug(TAG, "transferred:" + transferred);
        if (callback != null) {
            callback.onProgress(transferred);
        }
    }

    /**
     * Handles a finished upload: fills the embedded file element from the result, stores the
     * message, then sends it through the RESEND path on the calling thread before calling back.
     * Any exception reports onError(-1, path) to the callback and leaves the message status as it
     * was.
     */
    private void onTransferFinished(ElvavoMessage msg, IM800Message.MessageContentType contentType, TransferCallback callback, Date messageTime, int code,
            String url, FileSource fileSource, @Nonnull Map<String, String> params) {
        String fileId = params.get("fileId");
        String expires = params.get("expires");
        ElvavoLog.debug(TAG, "transferFinished code " + code + " fileId " + fileId + " expires" + expires);
        ElvavoLog.debug(TAG, "download url:" + url);
        try {
            // An existing file element, such as the one added by sendMediaFile, is updated in
            // place; only a new one is added to the message below.
            boolean embeddedFileExists = true;
            MessageElementFactory.EmbeddedFileElement embeddedFileElem = msg.getEmbeddedFileElement();
            if (embeddedFileElem == null) {
                embeddedFileElem = new MessageElementFactory.EmbeddedFileElement();
                embeddedFileExists = false;
            }

            String fileName = fileSource.getName();
            embeddedFileElem.name = fileName;

            // The mime type is set for image, audio and video; other content types keep whatever
            // value the element already had.
            if (contentType == IM800Message.MessageContentType.groupchat_image || contentType == IM800Message.MessageContentType.image) {
                embeddedFileElem.mimeType = "image/jpeg";
            } else if (contentType == IM800Message.MessageContentType.audio) {
                embeddedFileElem.mimeType = "audio/mp4a-latm";
            } else if (contentType == IM800Message.MessageContentType.video) {
                embeddedFileElem.mimeType = "video/mp4";
            }
            // The server file id becomes the thumbnail cid. Together with the embedded data this
            // gives transmit its 30-second receipt wait for the resend below.
            embeddedFileElem.thumbnailCid = fileId;
            embeddedFileElem.size = fileSource.getSize();
            embeddedFileElem.creationDate = messageTime.toGMTString();
            embeddedFileElem.expiration = expires;
            embeddedFileElem.url = url;
            ElvavoLog.debug("image url:" + url);
            ElvavoLog.debug(TAG, "embeddedFile:" + embeddedFileElem.buildXml());

            if (!embeddedFileExists) {
                msg.addElement(embeddedFileElem);
            }

            // The "tempId" placeholder cid on the embedded data is replaced by the server file id.
            MessageElementFactory.EmbeddedDataElement embeddedDataElem = msg.getEmbeddedElement();
            if (embeddedDataElem != null) {
                embeddedDataElem.setCid(fileId);
            }

            final RecordManager recordManager = new RecordManager();
            msg.getDbMessage().setStatus(IM800Message.MessageStatus.OUTGOING_DELIVERING);
            MediaItemDb mediaData = msg.getMediaElements();
            if (mediaData != null) {
                mediaData.setEmbeddedFile(embeddedFileElem);
            } else {
                ElvavoLog.wtf("How come media message's mediaData is null!!");
            }
            // Stored before sending, so the database holds the file details and delivering status
            // even if the transmit fails.
            msg.insertIntoDatabase();
            recordManager.track(msg.getDbMessage());
            recordManager.saveAll();

            // The transmit result is not checked here; sendMessage's RESEND path saves delivering
            // or failed status itself.
            this.sendMessage(msg, SendType.RESEND);
            if (callback != null) {
                callback.onResult(code, url, fileSource.getPath(), params);
            }
        } catch (Exception e) {
            // Logs the exception with its message before reporting it.
            ElvavoLog.error("ElvavoConnect", e.getMessage(), e);
            if (callback != null) {
                callback.onError(-1, fileSource.getPath());
            }
        }

    }

    /**
     * The room id is the record's chat id, the same value used as the roomCache key.
     */
    @Override
    public String getRoomId() {
        return getRecord().getChatId();
    }

    @Override
    public Date getCreationDate() {
        return getRecord().getCreatedDate();
    }

    /**
     * Returns the record's display date; insertControlMessage compares new timestamps against it.
     */
    @Override
    public Date getLastUpdate() {
        return getRecord().getDisplayDate();
    }

    /**
     * Maps the chat type to RoomType by enum name.
     */
    @Override
    public RoomType getType() {
        ElvavoChatType elvavoChatType = getRecord().getChatType();
        RoomType roomType;
        try {
            roomType = RoomType.valueOf(elvavoChatType.name());
        } catch (Exception e) {
            // A chat type with no RoomType of the same name becomes INVALID instead of throwing.
            roomType = RoomType.INVALID;
        }
        return roomType;
    }

    /**
     * Reports the record's deleted flag.
     */
    @Override
    public boolean isReadOnly() {
        return getRecord().isDeleted();
    }

    /**
     * Active members other than the owner, as a new array built from a fresh getMembers copy.
     */
    @Override
    public IM800Participant[] getParticipants() {
        List<ElvavoChatMember> members = getMembers();
        return members.toArray(new IM800Participant[members.size()]);
    }

    @Override
    public Bitmap getRoomImage() {
        return loadGroupImage();
    }

    /**
     * Muted only for group rooms whose notification property is "0"; a room with no property row
     * is neither muted nor on.
     */
    @Override
    public boolean isMuted() {
        return ElvavoChatType.GROUP.equals(this.getRecord().getChatType()) && "0".equals(getProperty(Property.notification));
    }

    /**
     * Returns the owner as stored in the record, or null when there is none.
     */
    @Override
    public IM800Participant getOwner() {
        return findOwner();
    }

    /**
     * Returns the draft last stored through setNotificationText.
     */
    @Override
    public String getDraftMessage() {
        return roomRecord.getMessageDraft();
    }

    /**
     * Receives whether the lookup ran and the JIDs found to be missing profiles.
     */
    public interface MissingProfileCallback {
        void onResult(boolean success, String[] profileIds);
    }

    /**
     * With an empty room id, the callback gets false and an empty array on the calling thread.
     * Otherwise the query runs on ServiceExecutor, and the callback gets true and the list there.
     */
    public void loadMissingProfiles(final boolean queueUpdates, final UserProfileManager.Priority priority, final MissingProfileCallback callback) {
        final String roomId = getRoomId();

        if (!TextUtils.isEmpty(roomId)) {
            ServiceExecutor.submit(new Runnable() {
                @Override
                public void run() {

                    final UserProfileManager manager = UserProfileManager.getInstance();
                    final List<String> missingProfiles = new ArrayList<String>();

                    String sql = "";

                    // Inner query: each participant JID of the room, left-joined to user profiles
                    // and flagged hasProfile when a profile row exists; the room id is bound as a
                    // parameter rather than placed in the SQL text.
                    String participantList = "SELECT Participant.jid AS jid, (" + ElvavoTable.UserProfile.getTableName() + "._id IS NOT NULL) AS hasProfile ";
                    participantList += "FROM ";
                    participantList += "(";
                    participantList += "SELECT jid FROM " + ElvavoTable.ChatParticipant.getTableName() + " WHERE roomId = ?";
                    participantList += ") ";
                    participantList += "AS Participant LEFT JOIN " + ElvavoTable.UserProfile.getTableName() + " ON Participant.jid = " + ElvavoTable.UserProfile.getTableName() + ".jid ";

                    // Outer query keeps JIDs without a profile, and GROUP BY lists each JID once.
                    // For example, participants a, b and a again, with only b having a profile,
                    // give just a.
                    sql += "SELECT ParticipantProfile.jid FROM ";
                    sql += "(";
                    sql += participantList;
                    sql += ") ";
                    sql += "AS ParticipantProfile WHERE ParticipantProfile.hasProfile = 0 GROUP BY ParticipantProfile.jid";

                    // A null or already closed cursor gives an empty list, but the callback still
                    // reports success.
                    Cursor cursor = ContactQueries.rawQuery(sql, new String[]{roomId});

                    if (cursor != null) {
                        if (!cursor.isClosed()) {
                            if (cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                do {
                                    String jid = cursor.getString(0);
                                    // Each missing JID is queued for a profile update at the given
                                    // priority only when queueUpdates is true; the JIDs are
                                    // reported either way.
                                    if (queueUpdates) {
                                        manager.queueUpdate(jid, priority);
                                    }
                                    missingProfiles.add(jid);
                                } while (cursor.moveToNext());
                            }
                            cursor.close();
                        }
                    }

                    // Called on the executor thread, not the caller's.
                    if (callback != null) {
                        callback.onResult(true, missingProfiles.toArray(new String[0]));
                    }
                }

            });
        } else {
            // Reports failure with an empty array when the room id is empty.
            if (callback != null) {
                callback.onResult(false, new String[0]);
            }
        }
    }

    /**
     * Runnable queued by insertMessage. It works out the room id, then stores a message that has
     * content and runs its follow-up task. A message without content is sent or announced instead
     * of stored.
     */
    private class InsertMessageTask implements Runnable {
        public ElvavoMessage message;
        public MessageSendTask callback;

        @Override
        public void run() {
            ElvavoLog.debug("Task for insert message to room...");
            String roomId;
            // Outgoing messages take the room id from the recipient address, and incoming ones
            // from the peer member's key.
            if (message.getDirection() == IM800Message.MessageDirection.OUTGOING) {
                String to = message.getTo();
                String bareJid;
                if (to == null) {
                    bareJid = null;
                } else {
                    bareJid = org.jivesoftware.smack.util.StringUtils.parseBareAddress(to);
                }
                // With no usable recipient, the message is dropped and its task never runs, so
                // nothing is transmitted.
                if (TextUtils.isEmpty(bareJid)) {
                    ElvavoLog.error("NO PARTICIPANT in chat room" + message.toXml());
                    return;
                }
                ElvavoChatType type = message.getChatType();
                // SMS recipients containing "@" are keyed by the user part of the address, so
                // "user@host" becomes "user"; other types are keyed by the bare address without a
                // resource part.
                roomId = ElvavoChatMember.formatKey(
                        type == ElvavoChatType.SMS && to.contains("@") ? ElvavoStringUtils.getUsernameFromJid(to) : bareJid, type);
            } else {
                ElvavoChatMember member = message.getPeerMember();
                if (member == null) {
                    ElvavoLog.error("NO PARTICIPANT in chat room" + message.toXml());
                    return;
                }
                roomId = member.getKeyString();
            }
            ElvavoLog.debug("message: " + message.getMessageId() + " insert to room: " + roomId);
            // Messages without content are never stored and their follow-up task does not run.
            if (!message.hasContent()) {
                // Outgoing content-free messages with an active chat-state element go straight to
                // the channel; other content-free messages are passed to MessageStatusNotifier for
                // this room.
                if (IM800Message.MessageDirection.OUTGOING == message.getDbMessage().getDirection()
                        && message.findElement(null, MessageElementType.CHATSTATES_ACTIVE.getNamespace()) != null) {
                    ElvavoChannel channel = ElvavoConnectImpl.getInstance().getChannel();
                    if (channel == null) {
                        ElvavoLog.error("Channel is null! Cannot send message. " + message.getMessageId());
                    } else {
                        channel.sendMessage(message);
                    }
                } else {
                    MessageStatusNotifier.getInstance().notifyMessageElement(message, roomId);
                }
            } else {
                // The room id worked out above overwrites any room id already set on the record
                // before it is inserted.
                message.getDbMessage().setRoomId(roomId);
                message.insertIntoDatabase();
                // The task runs on the same executor thread right after the insert, with its
                // message field pointing to the stored message.
                if (callback != null) {
                    callback.message = message;
                    callback.run();
                }
            }
        }
    }

    /**
     * Read status for control messages: Read and Unread are stored as given, and Default depends
     * on whether the room is the current one.
     */
    public static enum ControlMessageReadStatus {
        Default, Read, Unread
    }

    /**
     * How sendMessage handles a message: SEND and FORWARD are queued through insertMessage, RESEND
     * transmits on the caller's thread, and RESEND and FORWARD both get a fresh date in
     * prepareMessage.
     */
    protected static enum SendType {
        SEND,
        RESEND,
        FORWARD
    }
}
