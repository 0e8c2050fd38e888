/*
 * Serializes a kick request that removes members from the group named at construction. Members
 * collect in a hash set through addMembers. Each member is written by its own toXml after any
 * identity settings.
 */
package com.elvavo.channel.packet.groupchat;

import com.google.common.collect.Sets;
import com.elvavo.channel.packet.ElvavoBaseIQ;
import com.elvavo.chat.IdentityElement;
import com.elvavo.chat.ElvavoChatMember;

import org.jivesoftware.smack.packet.IQ;

import java.util.Collection;
import java.util.Set;

public class KickMembersRequest extends ElvavoBaseIQ {
    private String groupId;
    /**
     * Duplicates collapse here, so a member passed in two addMembers calls is written once.
     */
    private Set<ElvavoChatMember> members = Sets.newHashSet();
    private IdentityElement settings = null;

    public KickMembersRequest(String groupId) {
        setType(IQ.Type.SET);
        this.groupId = groupId;
    }

    public void addMembers(Collection<ElvavoChatMember> members) {
        this.members.addAll(members);
    }

    public void setSettings(IdentityElement settings) {
        this.settings = settings;
    }

    @Override
    public String getChildElementXML() {

        StringBuilder buf = new StringBuilder();
        buf.append("<kick id=\"").append(groupId).append("\" xmlns=\"urn:elvavo:group\">");
        if (settings != null) {
            buf.append(settings.buildXml());
        }
        for (ElvavoChatMember member : members)
            buf.append(member.toXml());
        buf.append("</kick>");
        return buf.toString();
    }
}
