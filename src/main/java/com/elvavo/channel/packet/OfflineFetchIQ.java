package com.elvavo.channel.packet;

import com.elvavo.ElvavoLog;

import org.jivesoftware.smack.packet.IQ;

public class OfflineFetchIQ extends ElvavoBaseIQ {

	public OfflineFetchIQ() {
		super();
		setType(IQ.Type.GET);
	}

	/**
	 * Requests all stored offline messages with an offline element holding an empty fetch child.
	 * The XML is logged each time it is built.
	 */
	@Override
	public String getChildElementXML() {
		StringBuilder builder = new StringBuilder();
		builder.append("<offline xmlns='").append("http://jabber.org/protocol/offline").append("'>");
		builder.append("<fetch/>");
		builder.append("</offline>");
		String result = builder.toString();
		ElvavoLog.debug("ElvavoOfflineFetchRequest", String.format("iq to send:%s", result));
		
		return result;
	}

}
