/*
 * Manages one-to-one chat rooms, each keyed by the other user's JID. Listeners can be registered
 * globally or for one room. Lookup works by room ID or JID, creation reports through a callback,
 * and deletion returns a boolean at once.
 */
package com.m800.sdk.chat.suc;

import android.support.annotation.NonNull;

import com.m800.sdk.chat.M800ChatRoomError;

import java.util.List;

public interface IM800SingleUserChatRoomManager {

    void addChatRoomListener(IM800SingleUserChatRoomListener l);
    void addChatRoomListener(String chatRoomId, IM800SingleUserChatRoomListener l);
    void removeChatRoomListener(IM800SingleUserChatRoomListener l);
    void clearChatRoomListeners();

    /**
     * Declared non-null, so an absence of rooms or participants gives an empty list rather than
     * null.
     */
    @NonNull
    List<IM800SingleUserChatRoom> getChatRooms();
    @NonNull
    List<IM800SingleUserChatRoomParticipant> getParticipants(String roomId);

    IM800SingleUserChatRoom getChatRoomById(String roomId);
    IM800SingleUserChatRoom getChatRoomByJID(String jid);

    void createChatRoom(final String jid, CreateSingleUserChatRoomCallback callback);
    boolean deleteChatRoom(String roomId);

    /**
     * Unlike the SMS callback, success reports a chat room name instead of the address that was
     * passed to createChatRoom.
     */
    interface CreateSingleUserChatRoomCallback {
        void complete(String roomId, String chatRoomName);

        void error(String params, M800ChatRoomError error, String message);
    }
}
