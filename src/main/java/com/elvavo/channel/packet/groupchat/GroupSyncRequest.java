/*
 * Carries a group name and a timestamp for a group sync; the timestamp stays -1 until setTimestamp
 * is called.
 */
package com.elvavo.channel.packet.groupchat;

import com.elvavo.channel.packet.ElvavoBaseIQ;

public class GroupSyncRequest extends ElvavoBaseIQ {

    private String groupName;
    private long timestamp = -1;

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
