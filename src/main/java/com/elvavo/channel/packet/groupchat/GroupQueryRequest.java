/*
 * Produces an empty, self-closing query element naming one group by id; set the id before
 * serializing.
 */
package com.elvavo.channel.packet.groupchat;

import com.elvavo.channel.packet.ElvavoBaseIQ;

public class GroupQueryRequest extends ElvavoBaseIQ {

    private String groupId;

    @Override
    public String getChildElementXML() {
        return "<query id=\"" + groupId + "\" xmlns=\"urn:elvavo:group\" />";
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

}
