/*
 * Turns database record changes into ChatRoomListener callbacks. One instance is created at class
 * load and registered for the chat room, chat participant and attribute tables. onRecordChanged is
 * called with each changed record. It looks at which fields are pending to decide the event, then
 * gives it to the listeners registered for that room and to the global listeners kept under key
 * "0".
 */
package com.elvavo.chat;

import com.elvavo.connect.object.ChatRoomListener;
import com.elvavo.database.AttributeTable;
import com.elvavo.database.ChatParticipant;
import com.elvavo.database.ChatRoom;
import com.elvavo.database.DatabaseFactory;
import com.elvavo.database.DbRecord;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.RecordManager;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class ChatListenerRegistry implements RecordManager.RecordListener {
    /**
     * The instance is declared above the static block because static initialisers run in textual
     * order, so the registration below always receives a non-null instance.
     */
    private static ChatListenerRegistry INSTANCE = new ChatListenerRegistry();
    /**
     * Keyed by room id, and the key "0" holds listeners that want events for every room.
     */
    protected final Map<String, Set<ChatRoomListener>> listenersByRoom =
            new ConcurrentHashMap<String, Set<ChatRoomListener>>();

    static {
        RecordManager.addListener(ElvavoTable.ChatRoom, INSTANCE);
        RecordManager.addListener(ElvavoTable.ChatParticipant, INSTANCE);
        RecordManager.addListener(ElvavoTable.Attribute, INSTANCE);
    }

    private ChatListenerRegistry() {
    }

    public static ChatListenerRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Gather listeners for a specific chat room.
     *
     * @param roomId ID of the chat room.
     * @return Set of listeners for the specified room.
     */
    Set<ChatRoomListener> getListeners(String roomId) {
        // A null room id yields null, and every caller treats that as "dispatch nothing".
        if (roomId == null) return null;

        // A fresh set is built on each call, so callers iterate a copy, and a listener stored
        // under both its room and "0" is called only once.
        Set<ChatRoomListener> listeners = new HashSet<ChatRoomListener>();

        Set<ChatRoomListener> roomListeners = listenersByRoom.get(roomId);
        if (roomListeners != null) listeners.addAll(roomListeners);

        // global listeners will have id 0
        roomListeners = listenersByRoom.get("0");
        if (roomListeners != null) listeners.addAll(roomListeners);

        return listeners;
    }

    @Override
    public void onRecordChanged(DbRecord dbRecord) {
        // When no listener is registered anywhere, the record is skipped before any type checks or
        // lookups.
        if (listenersByRoom.isEmpty()) return;

        if (dbRecord instanceof ChatRoom) {
            ChatRoom chatRoom = (ChatRoom) dbRecord;

            String roomId = chatRoom.getChatId();
            ElvavoChatType roomType = chatRoom.getChatType();

            Set<ChatRoomListener> listeners = getListeners(roomId);
            if (listeners == null) return;

            // A room record with more than one pending field, one of them "roomId", is reported as
            // a join. Otherwise name and lastUpdate changes are reported separately, and a record
            // with both pending produces both callbacks.
            if ((chatRoom.getDirtyCount() > 1 && chatRoom.hasPendingValue("roomId")))
            {
                for (ChatRoomListener listener : listeners) {
                    listener.onRoomJoined(roomId, roomType);
                }
            } else {
                if (chatRoom.hasPendingValue("roomName") )
                {
                    for (ChatRoomListener listener : listeners) {
                        listener.onNameChanged(roomId, chatRoom.getRoomName());
                    }
                }
                if (chatRoom.hasPendingValue("lastUpdate")) {
                    for (ChatRoomListener listener : listeners) {
                        listener.onRoomActivity(roomId, roomType, chatRoom.getDisplayDate());
                    }
                }
            }
        } else if (dbRecord instanceof ChatParticipant) {
            ChatParticipant chatParticipant = (ChatParticipant) dbRecord;

            // Only status or role changes matter, and creator rows are skipped entirely.
            if (!chatParticipant.hasPendingValue("status") &&
                    !chatParticipant.hasPendingValue("role"))
                return;


            if (chatParticipant.getRole() == ElvavoChatMember.Role.Creator.ordinal()) return;

            String roomId = chatParticipant.getRoomId();
            String currentJid = ElvavoDatabase.User.currentUser.getValue();

            Set<ChatRoomListener> listeners = getListeners(roomId);

            if (listeners == null) return;

            // Other members are only reported as removed while the current user is still active in the room
            ChatParticipant currentParticipant = DatabaseFactory.chatParticipants.findNonCreatorParticipant(currentJid, chatParticipant.getRoomId());
            // Worked out once before the loop. Example: when another member goes inactive while
            // the current user's row is inactive or missing, no removal is reported.
            boolean currentUserActive = currentParticipant != null && currentParticipant.isActive();

            for (ChatRoomListener listener : listeners) {
                // Outcome order for a status change: an active row means the member was added; an
                // inactive row for the current user means the room is deleted; an inactive row for
                // anyone else means removal, but only if the current user is active.
                if (chatParticipant.hasPendingValue("status")) {
                    if (chatParticipant.isActive()) {
                        listener.onMemberAdded(roomId, chatParticipant);
                    } else if (chatParticipant.getJid().equals(currentJid)) {
                        listener.onRoomDeleted(roomId);
                    } else if (currentUserActive) {
                        listener.onMemberRemoved(roomId, chatParticipant);
                    }
                }

                // Checked independently of status, so a record with both fields pending gives each
                // listener two callbacks.
                if (chatParticipant.hasPendingValue("role")) {
                    listener.onMemberUpdated(chatParticipant.getRoomId(), chatParticipant);
                }
            }
        } else if (dbRecord instanceof AttributeTable) {
            AttributeTable attribute = (AttributeTable) dbRecord;

            // Only "room_property" attributes whose value changed are handled; the room id is read
            // from extra1.
            if (!"room_property".equals(attribute.getType()) ||
                    !attribute.hasPendingValue("value")) return;

            String roomId = attribute.getExtra1();
            Set<ChatRoomListener> listeners = getListeners(roomId);
            if (listeners == null) return;

            ElvavoChatRoom.Property property = ElvavoChatRoom.Property.fromPropertyName(attribute.getName());

            // Property names unknown to ElvavoChatRoom.Property are ignored.
            if (property == null) return;

            // Only these two properties produce callbacks; every other known property falls to
            // default and is dropped.
            switch (property) {
                case groupImageToken:
                    for (ChatRoomListener listener : listeners) {
                        listener.onRoomLeft(roomId);
                    }
                    break;

                case theme:
                    for (ChatRoomListener listener : listeners) {
                        listener.onRoomRenamed(roomId, attribute.getValue());
                    }
                    break;

                default:
                    break;
            }
        }
    }
}
