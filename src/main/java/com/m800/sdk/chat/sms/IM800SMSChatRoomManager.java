/*
 * Manages SMS chat rooms, each tied to a phone number. Listeners can be registered for all rooms
 * or for one room ID. Rooms can be looked up by room ID or by phone number. Creation is
 * asynchronous and reports through a callback, while deletion returns its result directly.
 */
package com.m800.sdk.chat.sms;

import android.support.annotation.NonNull;

import com.m800.sdk.chat.IM800ChatRoom;
import com.m800.sdk.chat.M800ChatRoomError;

import java.util.List;

public interface IM800SMSChatRoomManager {

    void addChatRoomListener(IM800SMSChatRoomListener l);
    void addChatRoomListener(String chatRoomId, IM800SMSChatRoomListener l);
    void removeChatRoomListener(IM800SMSChatRoomListener l);
    void clearChatRoomListeners();

    /**
     * Declared non-null, so having no rooms gives an empty list, not null; getParticipants makes
     * the same promise.
     */
    @NonNull
    List<IM800ChatRoom> getChatRooms();
    @NonNull
    List<IM800SMSChatRoomParticipant> getParticipants(String roomId);

    IM800ChatRoom getChatRoomById(String roomId);
    IM800ChatRoom getChatRoomByPhoneNumber(String phoneNumber);

    void createChatRoom(final String phoneNumber, CreateSMSChatRoomCallback callback);
    boolean deleteChatRoom(String roomId);

    /**
     * Success reports the new room ID with the phone number; the error carries the requested phone
     * number in place of a room ID.
     */
    interface CreateSMSChatRoomCallback {
        void complete(String roomId, String phoneNumber);

        void error(String phoneNumber, M800ChatRoomError error, String message);
    }
}
