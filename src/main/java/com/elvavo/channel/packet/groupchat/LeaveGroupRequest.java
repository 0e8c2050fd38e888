/*
 * Builds the set-type leave element for one group. The element is self-closing unless identity
 * settings exist; in that case they are nested between explicit leave start and end tags.
 */
package com.elvavo.channel.packet.groupchat;

import com.elvavo.channel.packet.ElvavoBaseIQ;
import com.elvavo.chat.IdentityElement;

import org.jivesoftware.smack.packet.IQ;

public class LeaveGroupRequest extends ElvavoBaseIQ {
    private String groupId;
    private IdentityElement settings;

    public LeaveGroupRequest(String groupId) {
        super();
        // Checked only when Java assertions are enabled; otherwise a null id is written as the
        // text null.
        assert (null != groupId);
        setType(IQ.Type.SET);
        this.groupId = groupId;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<leave id=\"").append(groupId).append("\" xmlns=\"urn:elvavo:group\"");

        if (settings != null) {
            buf.append(">");
            buf.append(settings.buildXml());
            buf.append("</leave>");
        } else {
            buf.append(" />");
        }

        return buf.toString();
    }
}
