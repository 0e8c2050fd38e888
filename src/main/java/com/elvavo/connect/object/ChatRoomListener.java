/*
 * Callbacks for chat room events, each keyed by the room JID: joining and leaving, activity with
 * its time, members added, removed or updated, renaming, name and type changes, and deletion.
 */
package com.elvavo.connect.object;

import com.elvavo.chat.ElvavoChatType;
import com.elvavo.database.ChatParticipant;

import java.util.Date;

public interface ChatRoomListener {
    
    void onRoomJoined(String roomJId, ElvavoChatType chatType);
    
    void onRoomLeft(String roomJId);
    
    void onRoomActivity(String roomJId, ElvavoChatType chatType, Date lastActivity);

    void onMemberAdded(String roomJId, ChatParticipant member);

    void onMemberRemoved(String roomJId, ChatParticipant member);

    void onMemberUpdated(String roomJId, ChatParticipant member);

    void onRoomRenamed(String roomJId, String newName);

    void onNameChanged(String roomJId, String name);

    void onRoomTypeChanged(String roomJId, ElvavoChatType chatType);

    void onRoomDeleted(String roomJId);
}
