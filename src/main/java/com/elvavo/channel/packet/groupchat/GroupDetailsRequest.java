/*
 * Holds a GroupInfo that getChildElementXML appends as XML inside a query element carrying the
 * group id in the urn:elvavo:group namespace.
 */
package com.elvavo.channel.packet.groupchat;

import com.elvavo.channel.packet.ElvavoBaseIQ;
import com.elvavo.chat.GroupInfo;

public class GroupDetailsRequest extends ElvavoBaseIQ {
    private String groupId;
    private GroupInfo details;

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<query id=\"").append(groupId).append("\" xmlns=\"urn:elvavo:group\"");
        // details must be set through setDetails first; a null here throws.
        buf.append(details.toXmlString());
        buf.append("</query>");

        return buf.toString();
    }

    public void setDetails(GroupInfo details) {
        this.details = details;
    }

    public GroupInfo getDetails() {
        return details;
    }
}
