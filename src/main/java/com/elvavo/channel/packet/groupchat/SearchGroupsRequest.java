/*
 * Requests one page of groups through a jabber:iq:search query sent to a fixed service. Paging
 * uses a result-set-management set element carrying a maximum count and an optional after cursor.
 */
package com.elvavo.channel.packet.groupchat;

import android.text.TextUtils;

import com.elvavo.channel.packet.ElvavoBaseIQ;

import org.jivesoftware.smack.packet.IQ;

public class SearchGroupsRequest extends ElvavoBaseIQ {

    private String afterId;
    private int maxResults;

    /**
     * afterId is the paging cursor; null or empty asks for the first page.
     */
    public SearchGroupsRequest(int maxResults, String afterId) {
        this.maxResults = maxResults;
        this.afterId = afterId;

        setType(IQ.Type.SET);
        setTo("groups.example");
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<query xmlns=\"jabber:iq:search\" >");
        buf.append("<set xmlns=\"http://jabber.org/protocol/rsm\">");
        // Falls back to 10 results when no positive maximum is given
        buf.append("<max>").append(maxResults > 0 ? maxResults : 10).append("</max>");
        // Example: maxResults 0 and afterId null give only a max of 10 with no after element.
        if (!TextUtils.isEmpty(afterId)) {
            buf.append("<after>").append(afterId).append("</after>");
        }
        buf.append("</set>");
        buf.append("</query>");
        return buf.toString();
    }

}
