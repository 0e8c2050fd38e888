/*
 * Serializes an ack as an empty element that carries only the packet's common attributes, so the
 * id set on the packet is the one the server gets back.
 */
package com.elvavo.channel.packet;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Top-level ack stanza, &lt;ack id="..."/&gt;, of the stream's default namespace. The server sends
 * one for a stanza it wants confirmed, and the channel answers with an ack of the same id.
 */
public class AckPacket extends Packet {
	public static final String ELEMENT = "ack";
	public static final String NAMESPACE = "jabber:client";

	@Override
	public CharSequence toXML() {
		XmlStringBuilder xml = new XmlStringBuilder();
		xml.halfOpenElement(ELEMENT);
		addCommonAttributes(xml);
		xml.closeEmptyElement();
		return xml;
	}
}
