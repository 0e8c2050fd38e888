/*
 * Applies a collection of group properties to a group room stored locally. Each property goes to
 * applyRoomProperty with the patch's base version, patch version and time. After that, the room's
 * group version is set to the patch version. Work happens only when the collection is non-empty,
 * the room exists locally, and the patch is either forced or newer than the stored version.
 */
package com.elvavo.chat.patch;

import com.elvavo.ElvavoLog;
import com.elvavo.chat.GroupChatRoom;
import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.chat.MessageElementFactory;
import com.elvavo.utils.ChatRoomPatchManager;

import java.util.Collection;

public class GroupPropertiesPatch extends ChatRoomPatchManager.ChatRoomPatch {

    private static String tag = GroupPropertiesPatch.class.getSimpleName();

    private Collection<MessageElementFactory.GroupProperty> properties;

    public GroupPropertiesPatch(Collection<MessageElementFactory.GroupProperty> properties) {
        this.properties = properties;
    }

    @Override
    public String getPatchName() {
        return tag;
    }

    @Override
    public boolean applyPatch() {
        boolean result = false;

        // A null or empty collection returns false without looking up the room.
        if (properties != null && properties.size() > 0) {
            ElvavoChatRoom room = ElvavoChatRoom.getRoomById(getRoomId());
            if (room != null) {
                GroupChatRoom groupRoom = (GroupChatRoom) room;
                long currentVersion = groupRoom.getGroupVersion();
                if (isRequired() || currentVersion < getPatchVersion()) {
                    ElvavoLog.debug(tag, "Handle Group Properties Patch for room " + getRoomId() + ", Force Update:" + isRequired());

                    for (MessageElementFactory.GroupProperty property : properties) {
                        // Properties are applied in the collection's iteration order, and the base
                        // version is passed on unchanged; the full sync passes -1 in its place.
                        groupRoom.applyRoomProperty(property, getBaseVersion(), getPatchVersion(), getPatchTime());
                    }

                    // Reached only after the loop finishes, so if applyRoomProperty throws, this
                    // method does not raise the version.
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
