/*
 * Wraps a Smack Presence, mirroring its type and mode enums by constant name and exposing its
 * error as an ElvavoPacketError. Before the presence is serialized or handed out, an addressless
 * available presence without a feature extension is given one. That feature extension carries an
 * empty allocations element, and a network extension built from the application context is added
 * alongside it.
 */
package com.elvavo.channel.packet;

import android.text.TextUtils;

import com.elvavo.chat.MessageElementFactory;
import com.elvavo.connect.object.PacketErrorSource;
import com.elvavo.database.ElvavoDatabaseHelper;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;

public class ElvavoPresence implements PacketErrorSource {
	private Presence presence = null;

	/**
	 * Constant names must match Presence.Type exactly, because setType and getType convert by name
	 * with Enum.valueOf, which throws on a name it cannot find.
	 */
	public enum Type {
		available, unavailable, subscribe, subscribed, unsubscribe, unsubscribed, error
	};

	public enum Mode {
		chat,
		available,
		away,
		xa,
		dnd
	}

	public ElvavoPresence() {
		presence = new Presence(Presence.Type.available);
		presence.setMode(Presence.Mode.available);
	}

	public ElvavoPresence(Presence newPresence) {
		presence = newPresence;
	}

	public ElvavoPresence(Type type) {
		this();
		setType(type);
	}

	public void setType(Type type) {
		Presence.Type mappedType = Enum.valueOf(Presence.Type.class, type.name());
		presence.setType(mappedType);

	}

	public Type getType() {
		return Enum.valueOf(Type.class, presence.getType().name());
	}

	public void setMode(Mode mode) {
		Presence.Mode mappedMode = Enum.valueOf(Presence.Mode.class, mode.name());
		presence.setMode(mappedMode);
	}

	public void setTo(String to) {
		presence.setTo(to);
	}
	
	/**
	 * True when to and from are null or empty, language and status are unset, and a type is
	 * present; only such a presence can receive the default extensions.
	 */
	public boolean isAddressless() {
		return TextUtils.isEmpty(presence.getTo()) &&
				TextUtils.isEmpty(presence.getFrom()) &&
				presence.getLanguage() == null &&
				presence.getStatus() == null &&
				presence.getType() != null;
	}
	
	@Override
	public ElvavoPacketError getPacketError() {
		final XMPPError error = presence.getError();
		// Builds a new wrapper on every call; returns null when the presence carries no error.
		return error != null ? new ElvavoPacketError(error) : null;
	}

	public String getFrom() {
		return presence.getFrom();
	}

	public void setFrom(String from) {
		presence.setFrom(from);
	}

	public String getPacketId() {
		return presence.getPacketID();
	}

	public void setStatus(String status) {
		presence.setStatus(status);
	}

	public String getStatus() {
		return presence.getStatus();
	}

	/**
	 * Serialize Elvavo presence to XML string
	 * @return XML presence string
	 */
	public String toXmlString() {
		
		// Extensions are added before serializing so the XML includes them; the feature-element
		// check stops repeated calls from adding them a second time.
		addDefaultExtensions();
		
		return presence.toXML().toString();
	}
	
	public Presence getPresence() {
		addDefaultExtensions();
		
		return presence;
	}
	
	/**
	 * Adding standard presence extensions to outgoing packet
	 */
	private void addDefaultExtensions() {
		
		// Only an addressless available presence without a feature extension gets the feature
		// and network extensions.
		if (isAddressless() && getType() == Type.available && !hasFeatureElement()){
			// Add allocations
			MessageElementFactory.FeatureElement featureElement = new MessageElementFactory.FeatureElement();
			// This allocations extension has no JSON, so it renders as a self-closing element.
			featureElement.addChild(new AllocationsExtension());
			presence.addExtension(featureElement);
			
			// Add network status
			MessageElementFactory.Network network = MessageElementFactory.Network.fromContext(ElvavoDatabaseHelper.getContext());
			presence.addExtension(network);
		}
	}

	private boolean hasFeatureElement() {
		for (PacketExtension extension : presence.getExtensions()) {
			if (extension instanceof MessageElementFactory.FeatureElement) {
				return true;
			}
		}
		return false;
	}
}
