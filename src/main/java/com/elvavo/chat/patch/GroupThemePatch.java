/*
 * Passes a theme string to a group room stored locally through checkMessageStatus, then sets the
 * room's group version to the patch version. The theme must be non-empty, the room must be found
 * by the inherited room id, and either isRequired must force the patch or the stored version must
 * be below the patch version. If any of these fails, the method returns false.
 */
package com.elvavo.chat.patch;

import android.text.TextUtils;

import com.elvavo.ElvavoLog;
import com.elvavo.chat.GroupChatRoom;
import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.utils.ChatRoomPatchManager;

public class GroupThemePatch extends ChatRoomPatchManager.ChatRoomPatch {

    private static String tag = GroupThemePatch.class.getSimpleName();

    private String theme;

    public GroupThemePatch(String theme) {
        this.theme = theme;
    }

    @Override
    public String getPatchName() {
        return tag;
    }

    @Override
    public boolean applyPatch() {
        boolean result = false;

        // A null or empty theme ends the method before any room lookup.
        if (!TextUtils.isEmpty(theme)) {
            ElvavoChatRoom room = ElvavoChatRoom.getRoomById(getRoomId());
            if (room != null) {
                GroupChatRoom groupRoom = (GroupChatRoom) room;
                long currentVersion = groupRoom.getGroupVersion();
                if (isRequired() || currentVersion < getPatchVersion()) {
                    ElvavoLog.debug(tag, "Handle Group Theme Patch for room " + getRoomId() + ", Force Update:" + isRequired());

                    // The group version is raised only after checkMessageStatus returns.
                    groupRoom.checkMessageStatus(theme);

                    //Update GroupVersion
                    groupRoom.setGroupVersion(getPatchVersion());

                    // Any result from checkMessageStatus is not used; true depends only on passing
                    // the version check.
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
