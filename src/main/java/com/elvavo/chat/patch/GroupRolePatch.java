/*
 * Rewrites member roles in a group room stored locally, then raises the room's group version to
 * the patch version. It runs only when the room exists locally and the patch is forced through
 * isRequired or is newer than the stored version. A null or empty member set, a missing room or a
 * stale patch returns false.
 */
package com.elvavo.chat.patch;

import com.elvavo.ElvavoLog;
import com.elvavo.chat.GroupChatRoom;
import com.elvavo.chat.ElvavoChatMember;
import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.utils.ChatRoomPatchManager;

import java.util.Set;

public class GroupRolePatch extends ChatRoomPatchManager.ChatRoomPatch {

    private static String tag = GroupRolePatch.class.getSimpleName();

    private Set<ElvavoChatMember> members;

    public GroupRolePatch(Set<ElvavoChatMember> members) {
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
                GroupChatRoom groupRoom = (GroupChatRoom) room;
                long currentVersion = groupRoom.getGroupVersion();
                if (isRequired() || currentVersion < getPatchVersion()) {
                    ElvavoLog.debug(tag, "Handle Group Role Patch for room " + getRoomId() + ", Force Update:" + isRequired());

                    for (ElvavoChatMember member : members) {
                        String jid = member.getJid();
                        ElvavoLog.debug(tag, "Update member " + jid + " in room " + getRoomId());

                        // setGroupVersion runs only after this loop, so this reads the version the
                        // room held before this method raised it, not the patch version.
                        groupRoom.setMemberRole(member, groupRoom.getGroupVersion(), getPatchTime());
                    }

                    //Update GroupVersion
                    groupRoom.setGroupVersion(getPatchVersion());

                    // Unlike the join and leave patches, this one never calls setActive, so each
                    // member's active flag stays as the caller set it.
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
