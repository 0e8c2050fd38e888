/*
 * Builds a GET IQ whose child is an empty jabber:iq:last query that asks an entity for its last
 * activity.
 */
package com.elvavo.lastactivity;

import com.elvavo.channel.packet.ElvavoBaseIQ;

import org.jivesoftware.smack.packet.IQ;

/**
 * Last activity query request
 */

public class LastActivityRequest extends ElvavoBaseIQ {

    public LastActivityRequest() {
        this.setType(IQ.Type.GET);
    }

    @Override
    public String getChildElementXML() {
        return "<query xmlns=\"jabber:iq:last\" />";
    }

}
