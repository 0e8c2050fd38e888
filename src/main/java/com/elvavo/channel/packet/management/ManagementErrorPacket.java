/*
 * Holds a management error's name and numeric code and writes them as attributes of an empty
 * management-error element in its own namespace. toXML returns the same string as buildXml.
 */
package com.elvavo.channel.packet.management;

import org.jivesoftware.smack.packet.PacketExtension;

public class ManagementErrorPacket implements PacketExtension {

	private String name;
	/**
	 * Stays -1 until setCode is called, and is then written as code="-1".
	 */
	private int code = -1;

	@Override
	public CharSequence toXML() {
		return buildXml();
	}

	@Override
	public String getElementName() {
		return "management-error";
	}

	@Override
	public String getNamespace() {
		return "jabber:iq:elvavo:management";
	}

	public String buildXml() {
		StringBuilder sbuffer = new StringBuilder();
		sbuffer.append("<").append(getElementName());
		sbuffer.append(" xmlns=\"").append(getNamespace()).append("\"");
		sbuffer.append(" code=\"").append(getCode()).append("\"");
		sbuffer.append(" name=\"").append(getName()).append("\"");
		sbuffer.append("/>");
		return sbuffer.toString();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

}
