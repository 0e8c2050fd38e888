/*
 * Collects GroupInfo entries for a membership element and is typed as a result IQ, not a request;
 * getChildElementXML appends each entry's XML in hash-set order.
 */
package com.elvavo.channel.packet.groupchat;

import com.google.common.collect.Sets;
import com.elvavo.channel.packet.ElvavoBaseIQ;
import com.elvavo.chat.GroupInfo;

import org.jivesoftware.smack.packet.IQ;

import java.util.Collections;
import java.util.Set;

public class ListMembersRequest extends ElvavoBaseIQ {
    Set<GroupInfo> members = Sets.newHashSet();

    public ListMembersRequest() {
        setType(IQ.Type.RESULT);
    }

    @Override
    public String getChildElementXML() {

        StringBuilder buf = new StringBuilder();
        buf.append("<membership xmlns=\"urn:elvavo:group\"");
        for (final GroupInfo groupInfo : members) {
            buf.append(groupInfo.toXmlString());
        }
        buf.append("</membership>");
        return buf.toString();
    }


    public void addMember(final GroupInfo member) {
        // An entry equal to one already held is ignored, so the first instance added is the one
        // kept.
        if (!members.contains(member)) {
            members.add(member);
        }
    }

    public Set<GroupInfo> getMembers() {
        // Read-only view over the live set: later addMember calls show through it, but callers
        // cannot modify it.
        return Collections.unmodifiableSet(members);
    }
}
