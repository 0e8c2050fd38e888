/*
 * Sets the user-scoped notification property of one group to the given value, as a properties
 * element holding a single property element.
 */
package com.elvavo.channel.packet.groupchat;

import com.elvavo.ElvavoLog;
import com.elvavo.channel.packet.ElvavoBaseIQ;

public class MuteNotificationRequest extends ElvavoBaseIQ {
    private String groupId;
    private String value;

    public MuteNotificationRequest(String groupId, String value) {
        this.groupId = groupId;
        this.value = value;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<properties id=\"").append(groupId).append("\" xmlns=\"urn:elvavo:group\">");
        buf.append("<property name=\"notification\" scope=\"user\"");
        buf.append(" value=\"").append(value).append("\"");
        buf.append(" />");
        buf.append("</properties>");
        // Logs the full payload on every serialization, then builds the string again for the
        // return value.
        ElvavoLog.info("MUTE: " + buf.toString());
        return buf.toString();
    }
}
