/*
 * Builds the XML child of a roster IQ that asks for social roster entries: a jabber:iq:roster
 * query carrying source "social", the social attributes that are set, each item's own XML, and a
 * result set management block. The fields it reads are inherited from RosterQuery, and only source
 * is assigned here.
 */
package com.elvavo.roster;

public class SocialRosterIQ extends RosterQuery {

    public SocialRosterIQ() {
        super();
        source = "social";
    }

    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<query xmlns=\"jabber:iq:roster\" ");
        if (source != null) {
            sb.append("source=\"").append(source).append("\" ");
        }
        if (socialNetworkType != null) {
            sb.append("socialType=\"").append(socialNetworkType.name()).append("\" ");
        }
        if (socialId != null) {
            sb.append("socialId=\"").append(socialId).append("\" ");
        }
        if (socialUserType != null) {
            sb.append("type=\"").append(socialUserType.name()).append("\" ");
        }
        sb.append(">");

        if (getItems() != null) {
            // The items list is held under its own monitor while its XML is appended, so code that
            // locks the same list cannot change it mid-iteration.
            synchronized (getItems()) {
                for (ElvavoRosterItem item : getItems()) {
                    sb.append(item.buildItemXml());
                }
            }
        }

        // The set element is always written; each child is left out when its field is 0, so all
        // three at 0 give an empty set element.
        sb.append("<set xmlns=\"http://jabber.org/protocol/rsm\">");
        if (total != 0) {
            sb.append("<count>").append(total).append("</count>");
        }
        if (offset != 0) {
            sb.append("<max>").append(offset).append("</max>");
        }
        if (limit != 0) {
            sb.append("<index>").append(limit).append("</index>");
        }
        sb.append("</set>");

        sb.append("</query>");
        return sb.toString();
    }
}
