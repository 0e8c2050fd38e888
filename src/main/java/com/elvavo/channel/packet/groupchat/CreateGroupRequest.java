/*
 * Builds the set-type IQ payload that creates a group. Members and a subject collect into one
 * GroupInfo. getChildElementXML wraps that GroupInfo's XML, after any identity settings, in a
 * create element in the urn:elvavo:group namespace.
 */
package com.elvavo.channel.packet.groupchat;

import com.elvavo.channel.packet.ElvavoBaseIQ;
import com.elvavo.chat.GroupInfo;
import com.elvavo.chat.IdentityElement;
import com.elvavo.chat.ElvavoChatMember;

import org.jivesoftware.smack.packet.IQ;

public class CreateGroupRequest extends ElvavoBaseIQ {
    private GroupInfo memberList;
    private IdentityElement settings;

    public CreateGroupRequest() {
        setType(IQ.Type.SET);
        // Created eagerly so addMember and setName work in any order before serialization.
        memberList = new GroupInfo();
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<create xmlns=\"urn:elvavo:group\">");

        if (settings != null) {
            buf.append(settings.buildXml());
        }

        buf.append(memberList.toXmlString());
        buf.append("</create>");

        return buf.toString();
    }

    public void addMember(ElvavoChatMember member) {
        memberList.addMember(member);
    }

    public void setName(String name) {
        memberList.setSubject(name);
    }
}
