/*
 * Sets the user-scoped smart-notification property of one group to a caller-given value, as a
 * properties element wrapping one self-closing property element.
 */
package com.elvavo.channel.packet.groupchat;

import com.elvavo.ElvavoLog;
import com.elvavo.channel.packet.ElvavoBaseIQ;

public class SmartNotificationRequest extends ElvavoBaseIQ {
    private String groupId;
    private String value;

    public SmartNotificationRequest(String groupId, String value) {
        this.groupId = groupId;
        this.value = value;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<properties id=\"").append(groupId).append("\" xmlns=\"urn:elvavo:group\">");
        buf.append("<property name=\"smart-notification\" scope=\"user\"");
        buf.append(" value=\"").append(value).append("\"");
        buf.append(" />");
        buf.append("</properties>");
        // Each call to getChildElementXML writes this log line with the full payload.
        ElvavoLog.info("Set Smart Notification Request: " + buf.toString());
        return buf.toString();
    }
}
