/*
 * Returns the same empty ping child for every instance; the packet holds no state of its own.
 */
package com.elvavo.channel.packet;

/**
 * XMPP ping (urn:xmpp:ping), as PingProvider parses it from the server.
 */
public class PingIQ extends ElvavoBaseIQ {

	@Override
	public String getChildElementXML() {
		return "<ping xmlns=\"urn:xmpp:ping\"/>";
	}
}
