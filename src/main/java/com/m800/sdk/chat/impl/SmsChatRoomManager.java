/*
 * Singleton that serves SMS chat rooms keyed by phone number. createChatRoom checks the number's
 * format, adds the default country code when the number has no leading '+', and asks
 * RateTableManager for an SMS rate. It creates the room on the background executor only when a
 * rate exists. Lookups, listing and deletion go through database queries limited to the SMS type.
 * Room events are filtered by type and sent to per-room and global listeners on the main thread.
 * Those listener collections share a single lock.
 */
package com.m800.sdk.chat.impl;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.m800.sdk.chat.IM800ChatRoom;
import com.m800.sdk.chat.M800ChatRoomError;
import com.m800.sdk.chat.sms.IM800SMSChatRoomListener;
import com.m800.sdk.chat.sms.IM800SMSChatRoomManager;
import com.m800.sdk.chat.sms.IM800SMSChatRoomParticipant;
import com.m800.sdk.common.PhoneNumberHelper;
import com.elvavo.chat.ElvavoChatMember;
import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.chat.ElvavoChatType;
import com.elvavo.connect.object.ChatRoomListener;
import com.elvavo.database.ChatParticipant;
import com.elvavo.database.ChatRoom;
import com.elvavo.database.DatabaseFactory;
import com.elvavo.database.RecordManager;
import com.elvavo.utils.RateTableManager;
import com.elvavo.utils.ServiceExecutor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class SmsChatRoomManager implements IM800SMSChatRoomManager, ChatRoomListener {

    /**
     * Built on the first getInstance call, which also registers it as a room listener through the
     * constructor.
     */
    private static SmsChatRoomManager instance;

    /**
     * Accepts an optional leading '+' followed by digits only. "+123" and "0123" pass, while
     * "12-34" and "+" alone fail.
     */
    private final static Pattern phoneNumberPattern = Pattern.compile("^\\+?[0-9]+$");

    /**
     * Maps a room id to that room's listeners. Sets are created on the first add and remain in the
     * map after they are emptied.
     */
    private Map<String, Set<IM800SMSChatRoomListener>> roomListeners = new HashMap<>();
    /**
     * Listeners that receive events for every SMS room.
     */
    private Set<IM800SMSChatRoomListener> globalListeners = new HashSet<>();
    /**
     * Guards both listener collections during add, remove, clear and the snapshot made in
     * getListeners.
     */
    private final Object lock = new Object();

    public static SmsChatRoomManager getInstance() {
        if (instance == null) {
            instance = new SmsChatRoomManager();
        }
        return instance;
    }

    private SmsChatRoomManager() {
        // The registration passes null as the room id, and each event callback checks for the SMS
        // type itself.
        ElvavoChatRoom.addRoomListener(null, this);
    }

    @Override
    public void addChatRoomListener(IM800SMSChatRoomListener listener) {

        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        }

        synchronized (lock) {
            globalListeners.add(listener);
        }
    }

    @Override
    public void addChatRoomListener(String roomId, IM800SMSChatRoomListener listener) {

        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        }

        if (TextUtils.isEmpty(roomId)) {
            throw new IllegalArgumentException("Room ID is empty!");
        }

        // Each room's set is created lazily. Because it is a HashSet, a duplicate add for the same
        // room keeps one entry.
        synchronized (lock) {
            Set<IM800SMSChatRoomListener> listeners = roomListeners.get(roomId);

            if (listeners == null) {
                listeners = new HashSet<>();
                roomListeners.put(roomId, listeners);
            }

            listeners.add(listener);
        }
    }

    @Override
    public void removeChatRoomListener(IM800SMSChatRoomListener listener) {

        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        }

        synchronized (lock) {
            // Detaches the listener from every room and from the global set in one call.
            for (Set<IM800SMSChatRoomListener> set : roomListeners.values()) {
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
    public void createChatRoom(final String phoneNumber, final CreateSMSChatRoomCallback callback) {
        // Empty or badly formatted numbers are rejected before any background work. The error
        // reports a null number.
        if (TextUtils.isEmpty(phoneNumber) || !phoneNumberPattern.matcher(phoneNumber).matches()) {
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

        ServiceExecutor.submit(new Runnable() {
            @Override
            public void run() {

                String normalizedPhoneNumber = phoneNumber;
                // Without a leading '+', the number gets '+' plus the default country code in
                // front. If the default code were 44, "123" would become "+44123".
                if (!phoneNumber.startsWith("+")) {
                    normalizedPhoneNumber = "+" + PhoneNumberHelper.getDefaultCountryCode() + phoneNumber;
                }

                // Looks up the SMS rate for the normalized number. A negative first value counts
                // as no rate, so the room is not created and SMS_NO_RATE is reported.
                float[] params = RateTableManager.getRateParams(normalizedPhoneNumber,
                        RateTableManager.ChargingRateType.SMS);
                if (params[0] < 0) {
                    if (callback != null)
                        ServiceExecutor.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                final M800ChatRoomError error = M800ChatRoomError.SMS_NO_RATE;
                                // The error carries the number exactly as the caller passed it,
                                // not the normalized form.
                                callback.error(phoneNumber, error, error.getDescription());
                            }
                        });
                } else {
                    // The member uses the normalized number both as its id and as its last
                    // argument, with the SMS type.
                    final String roomId = ElvavoChatRoom.getRoomForMember(new ElvavoChatMember(normalizedPhoneNumber, null, ElvavoChatType.SMS, normalizedPhoneNumber)).getRoomId();
                    if (callback != null)
                        ServiceExecutor.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                // The completion reports the caller's original number together
                                // with the new room id.
                                callback.complete(roomId, phoneNumber);
                            }
                        });
                }
            }
        });

    }

    @Override
    public IM800ChatRoom getChatRoomById(String roomId) {

        IM800ChatRoom chatRoom = null;

        if (!TextUtils.isEmpty(roomId)) {
            ChatRoom cr = DatabaseFactory.ChatRoomQueries.findOrCreateChatRoom(roomId, false, new RecordManager());
            if (cr != null && cr.getChatType() == ElvavoChatType.SMS) {
                // SMS rooms are returned as plain DatabaseChatRoom wrappers, since there is no
                // SMS-specific subclass here.
                chatRoom = new DatabaseChatRoom(cr);
            }
        }

        return chatRoom;
    }

    @Override
    public IM800ChatRoom getChatRoomByPhoneNumber(String phoneNumber) {

        IM800ChatRoom chatRoom = null;
        if (!TextUtils.isEmpty(phoneNumber)) {
            String roomId;

            // Applies the same '+' and default-country-code prefix as createChatRoom. It reassigns
            // the parameter, and the key derived from it is then used as the room id.
            if (!phoneNumber.startsWith("+")) {
                phoneNumber = "+" + PhoneNumberHelper.getDefaultCountryCode() + phoneNumber;
            }

            roomId = new ElvavoChatMember(phoneNumber, null, ElvavoChatType.SMS, phoneNumber).getKeyString();

            chatRoom = getChatRoomById(roomId);
        }

        return chatRoom;
    }

    @NonNull
    @Override
    public List<IM800ChatRoom> getChatRooms() {
        List<IM800ChatRoom> chatRoomList = new ArrayList<>();

        // Only SMS rooms are loaded, and each one is wrapped as a DatabaseChatRoom.
        List<ChatRoom> chatRooms = ChatMappers.loadChatRooms(ElvavoChatType.SMS);
        for (ChatRoom chatRoom : chatRooms) {
            chatRoomList.add(new DatabaseChatRoom(chatRoom));
        }

        return chatRoomList;
    }

    @Override
    public boolean deleteChatRoom(String roomId) {
        boolean deleted = false;
        if (!TextUtils.isEmpty(roomId)) {
            // Deletes only when a record exists and is of SMS type, and true is returned only in
            // that case.
            ChatRoom chatRoom = DatabaseFactory.ChatRoomQueries.findOrCreateChatRoom(roomId, false, new RecordManager());

            if (chatRoom != null && chatRoom.getChatType() == ElvavoChatType.SMS) {
                ElvavoChatRoom.deleteRoom(roomId);
                deleted = true;
            }
        }

        return deleted;
    }

    @NonNull
    @Override
    public List<IM800SMSChatRoomParticipant> getParticipants(String roomId) {
        List<IM800SMSChatRoomParticipant> result = new ArrayList<>();

        // The room id is not checked for emptiness before the query.
        List<ChatParticipant> participants = DatabaseFactory.ChatParticipantQueries.listRoomParticipants(roomId, new RecordManager());

        for (ChatParticipant participant : participants) {
            // Participants whose jid contains "@sms" are left out of the result. All the others
            // are wrapped.
            if (!participant.getJid().contains("@sms")) {
                result.add(new SMSChatRoomParticipantImpl(participant));
            }
        }

        return result;
    }

    @Override
    public void onRoomJoined(final String roomId, ElvavoChatType type) {
        if (type != ElvavoChatType.SMS) {
            return;
        }

        // Copies the matching listeners under the lock before posting, so later registration
        // changes do not affect this delivery.
        final List<IM800SMSChatRoomListener> listeners = getListeners(roomId);

        ServiceExecutor.postToMain(new Runnable() {
            @Override
            public void run() {
                for (IM800SMSChatRoomListener listener : listeners) {
                    listener.onChatRoomCreated(roomId);
                }
            }
        });
    }

    /**
     * Leave, rename, member and name events are ignored by this manager.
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
     * A type change reported with SMS type reaches listeners as onChatRoomRemoved.
     */
    @Override
    public void onRoomTypeChanged(final String roomId, ElvavoChatType type) {
        if (type != ElvavoChatType.SMS) {
            return;
        }

        final List<IM800SMSChatRoomListener> listeners = getListeners(roomId);

        ServiceExecutor.postToMain(new Runnable() {
            @Override
            public void run() {
                for (IM800SMSChatRoomListener listener : listeners) {
                    listener.onChatRoomRemoved(roomId);
                }
            }
        });
    }

    @Override
    public void onRoomActivity(final String roomId, ElvavoChatType type, final Date lastActivity) {
        if (type != ElvavoChatType.SMS) {
            return;
        }

        final List<IM800SMSChatRoomListener> listeners = getListeners(roomId);

        ServiceExecutor.postToMain(new Runnable() {
            @Override
            public void run() {
                for (IM800SMSChatRoomListener listener : listeners) {
                    listener.onLastUpdateTimeChanged(roomId, lastActivity);
                }
            }
        });
    }

    /**
     * Room-specific listeners come first and then global ones. A listener registered both ways is
     * therefore called twice.
     */
    private List<IM800SMSChatRoomListener> getListeners(String roomId) {
        List<IM800SMSChatRoomListener> listenerList = new ArrayList<>();
        synchronized (lock) {
            Set<IM800SMSChatRoomListener> listenerSet = roomListeners.get(roomId);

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
