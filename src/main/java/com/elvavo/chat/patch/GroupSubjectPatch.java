/*
 * Renames a group room stored locally to a new subject and records a subject-change control
 * message. The subject is carried in the inherited patch id: the constructor sets it and
 * applyPatch reads it back. If the version check passes but the room already has that name,
 * nothing is written and the group version stays as it is, yet the method still returns true.
 */
package com.elvavo.chat.patch;

import android.text.TextUtils;

import com.m800.sdk.IM800Message;
import com.elvavo.ElvavoLog;
import com.elvavo.chat.GroupChatRoom;
import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.utils.ChatRoomPatchManager;

public class GroupSubjectPatch extends ChatRoomPatchManager.ChatRoomPatch {

    private static String tag = GroupSubjectPatch.class.getSimpleName();

    /**
     * The subject is stored through setPatchId rather than a field, so anything that later sets
     * the patch id also replaces the subject.
     */
    public GroupSubjectPatch(String subject) {
        setPatchId(subject);
    }

    @Override
    public String getPatchName() {
        return tag;
    }

    @Override
    public boolean applyPatch() {
        boolean result = false;

        String subject = getPatchId();
        if (!TextUtils.isEmpty(subject)) {
            ElvavoChatRoom room = ElvavoChatRoom.getRoomById(getRoomId());
            if (room != null) {
                GroupChatRoom groupRoom = (GroupChatRoom) room;
                long currentVersion = groupRoom.getGroupVersion();
                if (isRequired() || currentVersion < getPatchVersion()) {
                    String roomName = groupRoom.getRoomName();
                    // An empty current name always counts as a change. For example, name "Team"
                    // with subject "Team" skips the update, while "Team" with subject "Team A"
                    // goes ahead.
                    if (TextUtils.isEmpty(roomName) || !roomName.equals(subject)) {
                        ElvavoLog.debug(tag, "Handle Group Subject Patch for room " + getRoomId() + ", Force Update:" + isRequired());

                        // The control message is inserted before the rename and carries the base
                        // and patch versions; the group version is raised last.
                        groupRoom.insertControlMessage(getPatchTime(),IM800Message.MessageContentType.groupchat_subject, getBaseVersion(), getPatchVersion());

                        //Set RoomName
                        groupRoom.setRoomName(subject);

                        //Update GroupVersion
                        groupRoom.setGroupVersion(getPatchVersion());
                    } else {
                        ElvavoLog.debug(tag, "Nothing Change, ignore");
                    }

                    result = true;
                } else {
                    ElvavoLog.debug(tag, "currentVersion:" + currentVersion + " patchVersion:" + getPatchVersion() + ", ignore.");
                }
            } else {
                ElvavoLog.debug(tag, "room " + getRoomId() + " is not existing in local db , ignore.");
            }
        }

        return result;
    }
}
