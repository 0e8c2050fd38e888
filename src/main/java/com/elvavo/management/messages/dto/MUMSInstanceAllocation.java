/*
 * Describes one allocated server entirely in strings, so type, port and protocol stay exactly as
 * received. The type string is meant to equal a Type name, and the priority sits among the
 * attributes rather than in a field of its own. Nothing in this class converts between those
 * strings and the enums.
 */
package com.elvavo.management.messages.dto;

import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import proguard.annotation.KeepPublicClassMembers;

/**
 * A server allocated to the client: its type, address and attributes, among them the priority
 * ("com.elvavo.resource.priority", a Priority name).
 */
@KeepPublicClassMembers
public class MUMSInstanceAllocation implements Serializable {

	private static final long serialVersionUID = -1850547004858716409L;

	/**
	 * Kinds of allocated servers: IM (XMPP), FS (file server), SBC and SBC_PUSH (VoIP). getName is
	 * the value of the allocation's type field.
	 */
	public enum Type {
		IM,
		FS,
		SBC,
		SBC_PUSH;

		/**
		 * Returns name(), the constant's exact spelling such as SBC_PUSH, so it matches a type
		 * string only when spelling and case agree.
		 */
		public String getName() {
			return name();
		}
	}

	/**
	 * Only two levels exist; Priority.valueOf on any other attribute value throws
	 * IllegalArgumentException.
	 */
	public enum Priority {
		MAIN,
		FALLBACK
	}

	private String type;
	private String host;
	/**
	 * The port is a string, so it has to be parsed before it can be used as a number.
	 */
	private String port;
	private String protocol;
	private List<MUMSAttribute> attributes;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public List<MUMSAttribute> getAttributes() {
		return attributes;
	}

	/**
	 * Copied into a list of its own; null stays null.
	 */
	public void setAttributes(Collection<MUMSAttribute> attributes) {
		// Because of the copy, later changes to the caller's collection do not reach this
		// allocation, but getAttributes hands out the internal list itself.
		this.attributes = attributes == null ? null : new ArrayList<MUMSAttribute>(attributes);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("type", type)
				.add("host", host)
				.add("port", port)
				.add("protocol", protocol)
				.add("attributes", attributes)
				.toString();
	}
}
