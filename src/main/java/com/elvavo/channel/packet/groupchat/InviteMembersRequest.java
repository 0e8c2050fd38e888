/*
 * Builds the set-type invite payload from a group id set by setGroupId, members gathered with
 * addMembers and optional identity settings. getChildElementXML writes the settings, then each
 * member's own XML, inside an invite element.
 */
package com.elvavo.channel.packet.groupchat;

import com.google.common.collect.Sets;
import com.elvavo.channel.packet.ElvavoBaseIQ;
import com.elvavo.chat.IdentityElement;
import com.elvavo.chat.ElvavoChatMember;

import org.jivesoftware.smack.packet.IQ;

import java.util.Set;

public class InviteMembersRequest extends ElvavoBaseIQ {


    private String groupId;
    /**
     * Final hash set: repeated addMembers calls add to it, and a member equal to one already held
     * is kept once.
     */
    private final Set<ElvavoChatMember> members = Sets.newHashSet();
    private IdentityElement settings = null;

    public InviteMembersRequest() {
        setType(IQ.Type.SET);
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void addMembers(Set<ElvavoChatMember> members) {
        this.members.addAll(members);
    }

    public void setSettings(IdentityElement settings) {
        this.settings = settings;
    }

    @Override
    public String getChildElementXML() {

        StringBuilder buf = new StringBuilder();
        buf.append("<invite id=\"").append(groupId).append("\" xmlns=\"urn:elvavo:group\">");
        if (settings != null) {
            buf.append(settings.buildXml());
        }
        // Members are written as they are, with no role change, unlike the role-changing requests.
        for (ElvavoChatMember member : members) {
            buf.append(member.toXml());
        }
        buf.append("</invite>");
        return buf.toString();
    }
}
