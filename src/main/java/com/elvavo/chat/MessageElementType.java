/*
 * Pairs each message child element name with its XML namespace. The same name can appear under
 * several namespaces, such as "received" and "request" under both client and server receipt
 * namespaces, so a lookup needs both values. fromString gives NONE whenever nothing matches, so
 * callers always get a constant back.
 */
package com.elvavo.chat;

/**
 * Element name and namespace pairs of message elements
 */
public enum MessageElementType {
	/**
	 * Order matters only for the name and namespace lookup, which returns the first match.
	 */
	TAGS("tags", "urn:elvavo"),
	CLIENT_RECEIPT("received", "urn:xmpp:receipts"),
	SERVER_RECEIPT("received", "urn:elvavo:receipts:server"),
	DISPLAYED_RECEIPT("displayed", "urn:elvavo:receipts"),
	SMS_RECEIPT("receipt", "urn:elvavo:sms"),
	CLIENT_REQUEST("request", "urn:xmpp:receipts"), // Client request
	SERVER_REQUEST("request", "urn:elvavo:receipts:server"), // Server request
	ELVAVO_IDENTITY("identity", "urn:elvavo:identity"),
	ELVAVO_ADDRESSES("addresses", "http://jabber.org/protocol/address"),
	XMPP_DELAY("delay", "urn:xmpp:delay"),
	XMPP_GEOLOC("geoloc", "http://jabber.org/protocol/geoloc"),
	XMPP_NICK("nick", "http://jabber.org/protocol/nick"),
	MESSAGE_THEME("theme", "urn:elvavo:theme"),
	CHATSTATES_ACTIVE("active", "http://jabber.org/protocol/chatstates"),
	CHATSTATES_COMPOSING("composing", "http://jabber.org/protocol/chatstates"),
	CHATSTATES_PAUSED("paused", "http://jabber.org/protocol/chatstates"),
	CHATSTATES_INACTIVE("inactive", "http://jabber.org/protocol/chatstates"),
	CHATSTATES_GONE("gone", "http://jabber.org/protocol/chatstates"),
	GROUP_JOINED("joined", "urn:elvavo:group"),
	GROUP_INVITE("invite", "urn:elvavo:group"),
	GROUP_LEAVE("leave", "urn:elvavo:group"),
	GROUP_LEFT("left", "urn:elvavo:group"),
	GROUP_KICK("kick", "urn:elvavo:group"),
	GROUP_PROPERTIES("properties","urn:elvavo:group"),
	GROUP_ROLES("roles","urn:elvavo:group"),
	GROUP_ERROR("error", "urn:elvavo:group"),
	GROUP("group", "jabber:client"),
	EMBEDDED_DATA("data", "urn:xmpp:bob"),
	EMBEDDED_FILE("file", "urn:elvavo:filesharing"),
	EPHEMERAL("ephemeral", "urn:elvavo:ephemeral"),
	FEATURE("f", "urn:elvavo:feature"),
	UNSUPPORTED("unsupported", "urn:elvavo:feature"),
	RESOURCE("resource", "urn:elvavo:resource"),
	EVENT("event", "http://jabber.org/protocol/pubsub#event"),
	NONE("none", "urn:elvavo:nothing_happened");

	/**
	 * Element name as it appears on the wire, which can differ from the constant's own name.
	 */
	private String name;
	private String namespace;
	
	MessageElementType(String nm, String nmspce){
		name = nm;
		namespace = nmspce;
	}
	
	public String getName() { return name; }
	public String getNamespace() { return namespace; }

	/**
	 * Looks up by constant name, such as "CLIENT_RECEIPT", not by element name. A null or unknown
	 * name makes valueOf throw, and that is caught and turned into NONE.
	 */
	public static MessageElementType fromString(String name) {
		MessageElementType result;
		try {
			result = MessageElementType.valueOf(name);
		} catch (Exception e) {
			result = NONE;
		}
		return result;
	}
	
	/**
	 * Linear scan, ignoring case in both values. Example: ("received",
	 * "urn:elvavo:receipts:server") gives SERVER_RECEIPT, while a null name never matches and
	 * gives NONE.
	 */
	public static MessageElementType fromString(String name, String namespace) {
		MessageElementType result = MessageElementType.NONE;
		for (MessageElementType e : MessageElementType.values()) {
			if (e.getName().equalsIgnoreCase(name) && e.getNamespace().equalsIgnoreCase(namespace)) {
				result = e;
				break;
			}
		}
		return result;
	}
}
