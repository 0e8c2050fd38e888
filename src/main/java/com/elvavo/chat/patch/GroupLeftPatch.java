/*
 * Marks a set of members inactive in a group room stored locally and records each change at the
 * patch's version and time. applyPatch acts only when the room exists locally and either
 * isRequired forces the patch or the stored group version is below the patch version. A null or
 * empty set returns false without looking up the room.
 */
package com.elvavo.chat.patch;

import com.elvavo.ElvavoLog;
import com.elvavo.chat.GroupChatRoom;
import com.elvavo.chat.ElvavoChatMember;
import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.utils.ChatRoomPatchManager;

import java.util.Set;

public class GroupLeftPatch extends ChatRoomPatchManager.ChatRoomPatch {

    private static String tag = GroupLeftPatch.class.getSimpleName();

    private Set<ElvavoChatMember> members;

    public GroupLeftPatch(Set<ElvavoChatMember> members) {
        this.members = members;
    }

    @Override
    public String getPatchName() {
        return tag;
    }

    @Override
    public boolean applyPatch() {
        boolean result = false;

        if (members != null && members.size() > 0) {
            ElvavoChatRoom room = ElvavoChatRoom.getRoomById(getRoomId());
            if (room != null) {
                // If the id resolves to a room that is not a GroupChatRoom, this cast throws
                // ClassCastException.
                GroupChatRoom groupRoom = (GroupChatRoom) room;
                long currentVersion = groupRoom.getGroupVersion();
                if (isRequired() || currentVersion < getPatchVersion()) {
                    ElvavoLog.debug(tag, "Handle Group Left Patch for room " + getRoomId() + ", Force Update:" + isRequired());

                    // The group version is raised before the member loop, so the stored version
                    // already equals the patch version while members are being updated.
                    groupRoom.setGroupVersion(getPatchVersion());

                    for (ElvavoChatMember member : members) {
                        //Mark member as not active
                        member.setActive(false);
                        String jid = member.getJid();
                        ElvavoLog.debug(tag, "Remove member " + jid + " from room " + getRoomId());
                        groupRoom.setMemberRole(member, getPatchVersion(), getPatchTime());
                    }

                    // Set to true once the version check passes; nothing returned by setMemberRole
                    // is inspected.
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
