/*
 * Marks a set of members active in a group room stored locally and records each one's role at the
 * patch's version and time. applyPatch finds the room by the inherited room id. It goes ahead only
 * when isRequired forces it or the room's stored group version is lower than the patch version.
 * After all members are written, it raises the room's group version to the patch version.
 */
package com.elvavo.chat.patch;

import com.elvavo.ElvavoLog;
import com.elvavo.chat.GroupChatRoom;
import com.elvavo.chat.ElvavoChatMember;
import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.utils.ChatRoomPatchManager;

import java.util.Set;

public class GroupJoinPatch extends ChatRoomPatchManager.ChatRoomPatch {

    private static String tag = GroupJoinPatch.class.getSimpleName();

    private Set<ElvavoChatMember> members;

    public GroupJoinPatch(Set<ElvavoChatMember> members) {
        this.members = members;
    }

    @Override
    public String getPatchName() {
        return tag;
    }

    @Override
    public boolean applyPatch() {
        // Stays false for a null or empty member set, an unknown room id or a patch that is not
        // newer, so the caller can tell whether anything was written.
        boolean result = false;

        if (members != null && members.size() > 0) {
            ElvavoChatRoom room = ElvavoChatRoom.getRoomById(getRoomId());
            if (room != null) {
                GroupChatRoom groupRoom = (GroupChatRoom) room;
                long currentVersion = groupRoom.getGroupVersion();
                // For example, a room at version 7 takes a patch at version 8 but skips one at 7
                // unless the patch is forced.
                if (isRequired() || currentVersion < getPatchVersion()) {
                    ElvavoLog.debug(tag, "Handle Group Join Patch for room " + getRoomId() + ", Force Update:" + isRequired());

                    for (ElvavoChatMember member : members) {
                        member.setActive(true);
                        String jid = member.getJid();
                        ElvavoLog.debug(tag, "Sync member " + jid + " in room " + getRoomId());
                        // The caller's member object already carries the active flag set just
                        // above when it is handed over here.
                        groupRoom.setMemberRole(member, getPatchVersion(), getPatchTime());
                    }
                    groupRoom.setGroupVersion(getPatchVersion());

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
