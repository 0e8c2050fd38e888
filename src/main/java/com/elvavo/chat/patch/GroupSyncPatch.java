/*
 * Reconciles a group room stored locally with a full GroupInfo snapshot covering name, members,
 * owner and properties, and creates the room when it is not stored yet. The overridden getters
 * fall back to the snapshot when the inherited room id, patch id or patch version is unset, so
 * applyPatch can work from the snapshot alone. Members missing from the snapshot are marked
 * inactive first. Then every snapshot member is written as active in join order, and the owner and
 * the properties follow before the group version is stored. setReadStatus must be called before
 * applyPatch for its value to take effect.
 */
package com.elvavo.chat.patch;

import android.text.TextUtils;

import com.elvavo.ElvavoLog;
import com.elvavo.chat.GroupChatRoom;
import com.elvavo.chat.GroupInfo;
import com.elvavo.chat.ElvavoChatMember;
import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.chat.MessageElementFactory;
import com.elvavo.utils.ChatRoomPatchManager;
import com.elvavo.utils.UserProfileManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class GroupSyncPatch extends ChatRoomPatchManager.ChatRoomPatch {
    private String tag = GroupSyncPatch.class.getSimpleName();
    private GroupInfo roomInfo;
    /**
     * Honoured only when the stored room's group version is 0; a newly created room is treated as
     * initial either way.
     */
    private boolean initialSync = false;
    /**
     * Passed on for the member flagged as the current user and for every property; other members
     * get null.
     */
    private ElvavoChatRoom.ControlMessageReadStatus readStatus = ElvavoChatRoom.ControlMessageReadStatus.Default;

    /*
        Constructor for Normal Sync
     */
    public GroupSyncPatch(GroupInfo roomInfo) {
        this.roomInfo = roomInfo;
    }

    /*
        Constructor for initial group
     */
    public GroupSyncPatch(GroupInfo roomInfo, boolean initialSync) {
        this.roomInfo = roomInfo;
        this.initialSync = initialSync;
    }

    @Override
    public String getPatchName() {
        return tag;
    }

    @Override
    public String getRoomId() {
        String roomId = super.getRoomId();
        // An empty inherited id falls back to the snapshot id, so a patch built without a room id
        // still finds or creates the matching room.
        return (roomInfo != null && TextUtils.isEmpty(roomId) ? roomInfo.getId() : roomId);
    }

    @Override
    public String getPatchId() {
        String patchId = super.getPatchId();
        // The patch id doubles as the subject; when none is set, the snapshot subject is used.
        return (roomInfo != null && TextUtils.isEmpty(patchId) ? roomInfo.getSubject() : patchId);
    }

    @Override
    public long getPatchVersion() {
        long patchVersion = super.getPatchVersion();
        // A value of -1 falls back to the snapshot. For example, an inherited -1 with a snapshot
        // at version 12 yields 12, and that value is used in the version check and in every write
        // below.
        return (roomInfo != null && patchVersion == -1 ? roomInfo.getVersion() : patchVersion);
    }

    public void setReadStatus(ElvavoChatRoom.ControlMessageReadStatus readStatus) {
        this.readStatus = readStatus;
    }

    @Override
    public boolean applyPatch() {
        boolean result = false;

        if (roomInfo != null) {
            ElvavoChatRoom room = ElvavoChatRoom.getRoomById(getRoomId());
            GroupChatRoom groupRoom;

            boolean initial;
            if (room != null) {
                groupRoom = (GroupChatRoom) room;
                // An existing room counts as initial only when the caller asked for an initial
                // sync and the room's group version is still 0.
                initial = (this.initialSync && groupRoom.getGroupVersion() == 0);
            } else {
                // New Room
                groupRoom = (GroupChatRoom) GroupChatRoom.createGroupRoom(getRoomId(), roomInfo.getSubject());
                // The new room is named from the snapshot subject, and initial is forced so that
                // the version check below cannot skip it.
                initial = true;
            }

            long currentVersion = groupRoom.getGroupVersion();
            // An initial sync bypasses the version comparison, so a fresh room is filled even when
            // its version is not below the patch version.
            if (isRequired() || initial || currentVersion < getPatchVersion()) {
                ElvavoLog.debug(tag, "Do Update for roomId " + getRoomId() + ", Force Update:" + isRequired());

                // Update Room Name
                String subject = getPatchId();
                // Skipped when the subject is empty, so an empty subject never clears an existing
                // name.
                if (!TextUtils.isEmpty(subject) && !subject.equals(groupRoom.getRoomName())) {
                    groupRoom.setRoomName(subject);
                }

                // Sync Members
                List<ElvavoChatMember> newMembers = toSortedList(roomInfo.getMembers());
                // Keyed by jid. If two snapshot members share a jid, the later one in join order
                // wins in the map, although the loop below still writes both.
                Hashtable<String, ElvavoChatMember> newMemberMap = new Hashtable<>();

                for (ElvavoChatMember member : newMembers) {
                    newMemberMap.put(member.getJid(), member);
                }

                List<ElvavoChatMember> currentMembers = groupRoom.getMembers();
                Hashtable<String, ElvavoChatMember> currentMemberMap = new Hashtable<>();

                for (ElvavoChatMember member : currentMembers) {
                    currentMemberMap.put(member.getJid(), member);
                }

                // remove outdated members
                for (ElvavoChatMember member : currentMembers) {
                    String jid = member.getJid();
                    // Removal runs before the insert loop. For example, current {a, b} and
                    // snapshot {b, c} marks a inactive, then writes b and c as active.
                    if (!newMemberMap.containsKey(jid)) {
                        member.setActive(false);
                        ElvavoLog.debug(tag, "Remove member " + jid + " from room " + getRoomId());
                        groupRoom.setMemberRole(member, getPatchVersion(), getPatchTime(), member.isCurrentUser() ? readStatus : null);
                    }
                }

                // insert new members and update existing members
                for (ElvavoChatMember member : newMembers) {
                    // all members from the room info are set active, including current user
                    member.setActive(true);

                    // New and existing members go through the same setMemberRole call; the branch
                    // below only changes the log line.
                    String jid = member.getJid();

                    if (!currentMemberMap.containsKey(jid)) {
                        ElvavoLog.debug(tag, "Insert member " + jid + " in room " + getRoomId());
                    } else {
                        ElvavoLog.debug(tag, "Update member " + jid + " in room " + getRoomId());
                    }
                    groupRoom.setMemberRole(member, getPatchVersion(), getPatchTime(), member.isCurrentUser() ? readStatus : null);
                }

                // Set Owner
                ElvavoChatMember member = roomInfo.getOwner();
                if (member != null) {
                    // Runs after every member write, at the patch version.
                    groupRoom.makeOwner(member, getPatchVersion());
                }

                // set properties
                for (MessageElementFactory.GroupProperty property : roomInfo.getProperties()) {
                    // -1 is passed as the base version here, where the single-property patch
                    // passes its own base version.
                    groupRoom.applyRoomProperty(property, -1, getPatchVersion(), getPatchTime(), readStatus);
                }

                if (initial) {
                    groupRoom.saveGroupVersion(getPatchVersion());
                } else {
                    groupRoom.setGroupVersion(getPatchVersion());
                }

                if (initial) {
                    // Missing profiles are loaded only for initial syncs, after the version has
                    // been stored.
                    groupRoom.loadMissingProfiles(true, UserProfileManager.Priority.NORMAL, null);
                }
                result = true;
            } else {
                ElvavoLog.debug(tag, "currentVersion:" + currentVersion + " patchVersion:" + getPatchVersion() + ", ignore.");
            }
        }
        return result;
    }

    /**
     * Copies the set and sorts it by join date, oldest first, so members are written in join
     * order. Members with no joinedOn come after those that have one.
     */
    private List<ElvavoChatMember> toSortedList(Set<ElvavoChatMember> set) {
        // Sorting a copy leaves the snapshot's own set untouched.
        List<ElvavoChatMember> list = new ArrayList<>();
        list.addAll(set);
        Collections.sort(list, new Comparator() {

            @Override
            public int compare(Object o1, Object o2) {
                return compareByJoinedOn((ElvavoChatMember) o1, (ElvavoChatMember) o2);
            }

            public int compareByJoinedOn(ElvavoChatMember m1, ElvavoChatMember m2) {
                // Null checks use getJoinedOn while ordering uses getJoinedDate. Two members with
                // no join value compare equal and keep their relative order, because
                // Collections.sort is stable.
                if (m1.getJoinedOn() != null && m2.getJoinedOn() != null) {
                    return m1.getJoinedDate().compareTo(m2.getJoinedDate());
                } else if (m1.getJoinedOn() == null && m2.getJoinedOn() == null) {
                    return 0;
                } else {
                    // Returning 1 when only m1 has no join value places it after m2, so a member
                    // with no date sorts after anyone who has one.
                    return m1.getJoinedOn() == null ? 1 : -1;
                }
            }
        });
        return list;
    }
}
