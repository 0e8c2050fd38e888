/*
 * Singleton that serves chat rooms of NATIVE type. It creates rooms through ElvavoChatRoom on a
 * background executor, finds or deletes them through database queries, and passes room events to
 * registered listeners. Listeners live in a per-room map and a global set, and one lock guards
 * both. Each event callback drops types other than NATIVE, copies the matching listeners under the
 * lock, and then delivers to them on the main thread. The createChatRoom callbacks also run on the
 * main thread.
 */
package com.m800.sdk.chat.impl;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.m800.sdk.chat.M800ChatRoomError;
import com.m800.sdk.chat.suc.IM800SingleUserChatRoom;
import com.m800.sdk.chat.suc.IM800SingleUserChatRoomListener;
import com.m800.sdk.chat.suc.IM800SingleUserChatRoomManager;
import com.m800.sdk.chat.suc.IM800SingleUserChatRoomParticipant;
import com.elvavo.chat.ElvavoChatMember;
import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.chat.ElvavoChatType;
import com.elvavo.connect.object.ChatRoomListener;
import com.elvavo.database.ChatParticipant;
import com.elvavo.database.ChatRoom;
import com.elvavo.database.DatabaseFactory;
import com.elvavo.database.RecordManager;
import com.elvavo.utils.ServiceExecutor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SingleUserChatRoomManager implements IM800SingleUserChatRoomManager, ChatRoomListener {

    private static final String TAG = SingleUserChatRoomManager.class.getSimpleName();

    /**
     * Built on the first getInstance call, and its constructor registers it with ElvavoChatRoom,
     * so later calls return the same registered object.
     */
    private static IM800SingleUserChatRoomManager instance;

    /**
     * Maps a room id to the listeners for that room. A set is created on the first add for its id.
     * Removing listeners can leave a set empty, and only clearChatRoomListeners drops the map
     * entries.
     */
    private Map<String, Set<IM800SingleUserChatRoomListener>> roomListeners = new HashMap<>();
    /**
     * Listeners here receive events for every NATIVE room, in addition to any room-specific
     * listeners.
     */
    private Set<IM800SingleUserChatRoomListener> globalListeners = new HashSet<>();
    /**
     * Guards both roomListeners and globalListeners. Every add, remove, clear and getListeners
     * snapshot takes it.
     */
    private final Object lock = new Object();

    public static IM800SingleUserChatRoomManager getInstance() {
        if (instance == null) {
            instance = new SingleUserChatRoomManager();
        }
        return instance;
    }

    private SingleUserChatRoomManager() {
        // The registration passes null as the room id. The event callbacks below filter by chat
        // type themselves.
        ElvavoChatRoom.addRoomListener(null, this);
    }

    @Override
    public void addChatRoomListener(IM800SingleUserChatRoomListener listener) {

        // A null listener throws instead of being ignored silently.
        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        }

        synchronized (lock) {
            globalListeners.add(listener);
        }
    }

    @Override
    public void addChatRoomListener(String roomId, IM800SingleUserChatRoomListener listener) {

        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        }

        if (TextUtils.isEmpty(roomId)) {
            throw new IllegalArgumentException("Room ID is empty!");
        }

        // Because the collection is a HashSet, adding the same listener twice for one room keeps a
        // single entry and a single call per event.
        synchronized (lock) {
            Set<IM800SingleUserChatRoomListener> listeners = roomListeners.get(roomId);

            if (listeners == null) {
                listeners = new HashSet<>();
                roomListeners.put(roomId, listeners);
            }

            listeners.add(listener);
        }
    }

    @Override
    public void removeChatRoomListener(IM800SingleUserChatRoomListener listener) {
        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        }

        synchronized (lock) {
            // One call detaches the listener from every room's set and from the global set.
            for (Set<IM800SingleUserChatRoomListener> set : roomListeners.values()) {
                set.remove(listener);
            }

            globalListeners.remove(listener);
        }
    }

    @Override
    public void clearChatRoomListeners() {
        synchronized (lock) {
            roomListeners.clear();
            globalListeners.clear();
        }
    }

    @Override
    public void createChatRoom(final String jid, final CreateSingleUserChatRoomCallback callback) {
        // A null or empty jid never reaches the executor. The callback, if one was given, receives
        // INVALID_PARAMETER on the main thread with a null room id.
        if (TextUtils.isEmpty(jid)) {
            final M800ChatRoomError error = M800ChatRoomError.INVALID_PARAMETER;
            if (callback != null)
                ServiceExecutor.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.error(null, error, error.getDescription());
                    }
                });

            return;
        }

        // The room is resolved on the ServiceExecutor even when callback is null. In that case
        // there is no notification.
        ServiceExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // The room id comes from the room ElvavoChatRoom returns for a member built from
                // the jid. It is not the jid itself.
                final String room = ElvavoChatRoom.getRoomForMember(new ElvavoChatMember(jid)).getRoomId();
                if (callback != null)
                    ServiceExecutor.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.complete(room, jid);
                        }
                    });
            }
        });
    }

    @Override
    public IM800SingleUserChatRoom getChatRoomById(String roomId) {

        // Stays null for an empty id, when no record is found, or when the record's type is not
        // NATIVE.
        SingleUserChatRoom chatRoom = null;

        if (!TextUtils.isEmpty(roomId)) {
            ChatRoom cr = DatabaseFactory.ChatRoomQueries.findOrCreateChatRoom(roomId, false, new RecordManager());
            if (cr != null && cr.getChatType() == ElvavoChatType.NATIVE) {
                chatRoom = new SingleUserChatRoom(cr);
            }
        }

        return chatRoom;
    }

    @Override
    public IM800SingleUserChatRoom getChatRoomByJID(String jid) {

        IM800SingleUserChatRoom chatRoom = null;

        if (!TextUtils.isEmpty(jid)) {
            ElvavoChatMember chatMember = new ElvavoChatMember(jid);
            // The lookup key is the member's key string, not the raw jid.
            chatRoom = getChatRoomById(chatMember.getKeyString());
        }

        return chatRoom;
    }

    @NonNull
    @Override
    public List<IM800SingleUserChatRoom> getChatRooms() {
        List<IM800SingleUserChatRoom> chatRoomList = new ArrayList<>();

        // Only NATIVE rooms are loaded. Each one is wrapped, and the wrapper captures the location
        // flag it has at this moment.
        List<ChatRoom> chatRooms = ChatMappers.loadChatRooms(ElvavoChatType.NATIVE);
        for (ChatRoom chatRoom : chatRooms) {
            chatRoomList.add(new SingleUserChatRoom(chatRoom));
        }

        return chatRoomList;
    }

    @Override
    public boolean deleteChatRoom(String roomId) {

        boolean deleted = false;
        if (!TextUtils.isEmpty(roomId)) {
            // Returns true only when a NATIVE record exists and deleteRoom was called. Ids of
            // rooms of other types, and empty ids, give false without deleting anything.
            ChatRoom chatRoom = DatabaseFactory.ChatRoomQueries.findOrCreateChatRoom(roomId, false, new RecordManager());

            if (chatRoom != null && chatRoom.getChatType() == ElvavoChatType.NATIVE) {
                ElvavoChatRoom.deleteRoom(roomId);
                deleted = true;
            }
        }

        return deleted;
    }

    @NonNull
    @Override
    public List<IM800SingleUserChatRoomParticipant> getParticipants(String roomId) {
        List<IM800SingleUserChatRoomParticipant> result = new ArrayList<>();

        // The room id is not checked for emptiness, and participants are not filtered here. Every
        // participant returned by the query is wrapped.
        List<ChatParticipant> participants = DatabaseFactory.ChatParticipantQueries.listRoomParticipants(roomId, new RecordManager());

        for (ChatParticipant participant : participants) {
            result.add(new SingleUserChatRoomParticipant(participant));
        }

        return result;
    }

    @Override
    public void onRoomJoined(final String roomId, ElvavoChatType type) {
        if (type != ElvavoChatType.NATIVE) {
            return;
        }

        // The listener list is copied on this thread before posting. Adds or removes made after
        // this point do not change this delivery.
        final List<IM800SingleUserChatRoomListener> listeners = getListeners(roomId);

        ServiceExecutor.postToMain(new Runnable() {
            @Override
            public void run() {
                for (IM800SingleUserChatRoomListener listener : listeners) {
                    listener.onChatRoomCreated(roomId);
                }
            }
        });
    }

    /**
     * Leave, rename, member and name events need no action from this manager, so these handlers
     * are empty.
     */
    @Override
    public void onRoomLeft(String roomId) {

    }

    @Override
    public void onRoomRenamed(String roomId, String newName) {

    }

    @Override
    public void onMemberAdded(String roomId, ChatParticipant member) {

    }

    @Override
    public void onMemberRemoved(String roomId, ChatParticipant member) {

    }

    @Override
    public void onNameChanged(String roomId, String newName) {

    }

    /**
     * A type change reported with NATIVE type reaches listeners as onChatRoomRemoved for that
     * room.
     */
    @Override
    public void onRoomTypeChanged(final String roomId, ElvavoChatType type) {
        if (type != ElvavoChatType.NATIVE) {
            return;
        }

        final List<IM800SingleUserChatRoomListener> listeners = getListeners(roomId);

        ServiceExecutor.postToMain(new Runnable() {
            @Override
            public void run() {
                for (IM800SingleUserChatRoomListener listener : listeners) {
                    listener.onChatRoomRemoved(roomId);
                }
            }
        });
    }

    @Override
    public void onRoomActivity(final String roomId, ElvavoChatType type, final Date lastActivity) {
        if (type != ElvavoChatType.NATIVE) {
            return;
        }

        // The lastActivity date is passed to listeners unchanged, and on the main thread.
        final List<IM800SingleUserChatRoomListener> listeners = getListeners(roomId);

        ServiceExecutor.postToMain(new Runnable() {
            @Override
            public void run() {
                for (IM800SingleUserChatRoomListener listener : listeners) {
                    listener.onLastUpdateTimeChanged(roomId, lastActivity);
                }
            }
        });
    }

    /**
     * Builds a new list with the room's own listeners first and then the global ones. A listener
     * registered both for room "r1" and globally appears twice here, so it is called twice for an
     * event on "r1".
     */
    private List<IM800SingleUserChatRoomListener> getListeners(String roomId) {
        List<IM800SingleUserChatRoomListener> listenerList = new ArrayList<>();
        synchronized (lock) {
            Set<IM800SingleUserChatRoomListener> listenerSet = roomListeners.get(roomId);

            if (listenerSet != null) {
                listenerList.addAll(listenerSet);
            }

            listenerList.addAll(globalListeners);
        }
        return listenerList;
    }

    @Override
    public void onMemberUpdated(String roomId, ChatParticipant member) {

    }

    @Override
    public void onRoomDeleted(String roomId) {

    }
}
