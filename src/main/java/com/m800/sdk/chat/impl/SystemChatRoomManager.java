/*
 * Singleton for one system-team room. Its id is built from "team@" plus the domain given on first
 * use, with the SYSTEM_TEAM type. The constructor registers the manager with ElvavoChatRoom for
 * that id only. Joined and activity events are passed to every listener on the main thread, with
 * no type or room check. Listeners live in a lock-free concurrent queue, and delivery walks that
 * queue at the moment the posted task runs rather than a snapshot.
 */
package com.m800.sdk.chat.impl;

import com.m800.sdk.chat.IM800ChatRoom;
import com.m800.sdk.chat.sc.IM800SystemChatRoomListener;
import com.m800.sdk.chat.sc.IM800SystemChatRoomManager;
import com.elvavo.chat.ElvavoChatMember;
import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.chat.ElvavoChatType;
import com.elvavo.connect.object.ChatRoomListener;
import com.elvavo.database.ChatParticipant;
import com.elvavo.database.ChatRoom;
import com.elvavo.database.DatabaseFactory;
import com.elvavo.database.RecordManager;
import com.elvavo.utils.ServiceExecutor;

import java.util.Date;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SystemChatRoomManager implements IM800SystemChatRoomManager, ChatRoomListener {

    /**
     * Built on the first getInstance call, with the domain of that call.
     */
    private static IM800SystemChatRoomManager instance;

    /**
     * The queue allows duplicates. A listener added twice is called twice, and one remove call
     * drops only one occurrence.
     */
    private Queue<IM800SystemChatRoomListener> listeners = new ConcurrentLinkedQueue<>();

    private String systemChatRoomId;

    /**
     * The domain only matters on the first call. Later calls return the existing instance even if
     * they pass a different domain.
     */
    public static IM800SystemChatRoomManager getInstance(String domain) {
        if (instance == null) {
            instance = new SystemChatRoomManager(domain);
        }
        return instance;
    }

    private SystemChatRoomManager(String domain) {
        String teamJid = "team@" + domain;
        systemChatRoomId = ElvavoChatMember.formatKey(teamJid, ElvavoChatType.SYSTEM_TEAM);
        ElvavoChatRoom.addRoomListener(systemChatRoomId, this);
    }

    @Override
    public void addChatRoomListener(IM800SystemChatRoomListener listener) {

        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        }

        listeners.add(listener);
    }

    @Override
    public void removeChatRoomListener(IM800SystemChatRoomListener listener) {

        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        }

        listeners.remove(listener);
    }

    @Override
    public void clearChatRoomListeners() {
        listeners.clear();
    }

    @Override
    public IM800ChatRoom getSystemChatRoom() {

        IM800ChatRoom chatRoom = null;

        // Returns null when no record exists or when the record's type is not SYSTEM_TEAM.
        ChatRoom cr = DatabaseFactory.ChatRoomQueries.findOrCreateChatRoom(systemChatRoomId, false, new RecordManager());
        if (cr != null && cr.getChatType() == ElvavoChatType.SYSTEM_TEAM) {
            chatRoom = new DatabaseChatRoom(cr);
        }

        return chatRoom;
    }

    @Override
    public String getSystemChatRoomID() {
        return systemChatRoomId;
    }

    @Override
    public void onRoomJoined(final String roomId, final ElvavoChatType type) {

        // No type or room id check is made, so every onRoomJoined call reaches all listeners that
        // are queued when the task runs.
        ServiceExecutor.postToMain(new Runnable() {
            @Override
            public void run() {
                for (IM800SystemChatRoomListener listener : listeners) {
                    listener.onChatRoomCreated(roomId);
                }
            }
        });
    }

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
     * Type changes are ignored for the system room.
     */
    @Override
    public void onRoomTypeChanged(String roomId, ElvavoChatType type) {
    }

    @Override
    public void onRoomActivity(final String roomId, ElvavoChatType type, final Date lastActivity) {

        // The lastActivity date is passed on unchanged to each listener queued at run time.
        ServiceExecutor.postToMain(new Runnable() {
            @Override
            public void run() {
                for (IM800SystemChatRoomListener listener : listeners) {
                    listener.onLastUpdateTimeChanged(roomId, lastActivity);
                }
            }
        });
    }

    @Override
    public void onMemberUpdated(String roomId, ChatParticipant member) {

    }

    @Override
    public void onRoomDeleted(String roomId) {

    }
}
