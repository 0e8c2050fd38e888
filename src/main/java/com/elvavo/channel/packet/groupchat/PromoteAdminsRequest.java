/*
 * Serializes a changeroles request that raises a set of members to Admin. It has the same shape as
 * the demotion request: group id at construction, accumulated members and optional identity
 * settings, with the settings written before the members.
 */
package com.elvavo.channel.packet.groupchat;

import com.google.common.collect.Sets;
import com.elvavo.channel.packet.ElvavoBaseIQ;
import com.elvavo.chat.IdentityElement;
import com.elvavo.chat.ElvavoChatMember;

import org.jivesoftware.smack.packet.IQ;

import java.util.Collection;
import java.util.Set;

public class PromoteAdminsRequest extends ElvavoBaseIQ {
    private String groupId;
    /**
     * Hash set, so a member equal to one already added is written once.
     */
    private Set<ElvavoChatMember> members = Sets.newHashSet();
    private IdentityElement settings = null;

    public PromoteAdminsRequest(String groupId) {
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
        buf.append("<changeroles id=\"").append(groupId).append("\" xmlns=\"urn:elvavo:group\">");
        if (settings != null) {
            buf.append(settings.buildXml());
        }
        for (ElvavoChatMember member : members) {
            // Overwrites the role on the caller's own member objects, so they stay Admin after
            // serialization.
            member.setRole(ElvavoChatMember.Role.Admin);
            buf.append(member.toXml());
        }
        buf.append("</changeroles>");
        return buf.toString();
    }
}
