/*
 * Builds the roster GET request. getChildElementXML writes a jabber:iq:roster query element whose
 * attributes come from version, source, extendedDetails and the optional social filter. Each
 * item's buildItemXml output follows inside the element. offset, limit, total and socialUserType
 * are stored but never written into the XML.
 */
package com.elvavo.roster;

import com.elvavo.channel.packet.ElvavoBaseIQ;
import com.elvavo.connect.object.PacketErrorSource;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.elvavo.management.messages.enums.SocialUserType;

import org.jivesoftware.smack.util.StringUtils;

import java.util.Collection;
import java.util.HashSet;

public class RosterQuery extends ElvavoBaseIQ implements PacketErrorSource {

	public String version;
	public SocialNetworkType socialNetworkType;
	public String socialId;
	public SocialUserType socialUserType;
	public boolean extendedDetails = true;
	// Any value, or null for no source filter
	public String source = "native";
	/**
	 * Being a HashSet, it writes items in no fixed order and holds the same item object at most
	 * once.
	 */
	public Collection<ElvavoRosterItem> items = new HashSet<ElvavoRosterItem>();
	public int offset = 0;
	public int limit = 0;
	public int total = 0;

	public RosterQuery() {
		// The empty version makes each new query carry ver="" until setVersion changes it;
		// setVersion(null) drops the attribute.
		setType(org.jivesoftware.smack.packet.IQ.Type.GET);
		setVersion("");
	}

	@Override
	public String getChildElementXML() {
		StringBuilder xml = new StringBuilder();
		xml.append("<query xmlns=\"jabber:iq:roster\" ");
		if (getVersion() != null) {
			xml.append(" ver=\"").append(StringUtils.escapeForXML(getVersion())).append("\" ");
		}
		if (source != null) {
			xml.append("source=\"").append(StringUtils.escapeForXML(source)).append("\" ");
		}
		// Always written, and true unless changed.
		xml.append("extendedDetails=\"").append(String.valueOf(extendedDetails)).append("\" ");
		if (socialNetworkType != null) {
			xml.append("socialType=\"").append(socialNetworkType.name()).append("\" ");
		}
		if (socialId != null) {
			xml.append("socialId=\"").append(StringUtils.escapeForXML(socialId)).append("\" ");
		}
		xml.append(">");
		if (getItems() != null) {
			// Iteration holds the items collection's own monitor while each item is serialized.
			synchronized (getItems()) {
				for (ElvavoRosterItem item : getItems()) {
					xml.append(item.buildItemXml());
				}
			}
		}
		return xml.append("</query>").toString();
	}

	public void setExtendedDetails(boolean extendedDetails) {
		this.extendedDetails = extendedDetails;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Collection<ElvavoRosterItem> getItems() {
		return items;
	}

	public void addItem(ElvavoRosterItem item) {
		items.add(item);
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}
}
