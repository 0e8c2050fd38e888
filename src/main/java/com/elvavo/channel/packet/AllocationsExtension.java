/*
 * A Smack packet extension that holds a raw JSON string. It writes the string as the text of an
 * allocations element in the management namespace, and parses it back into instance allocations
 * through the shared Jackson mapper. The JSON set by setJson is the only state: toXML and buildXml
 * both render it, and getAllocations parses it again on each call.
 */
package com.elvavo.channel.packet;

import com.elvavo.ElvavoLog;
import com.elvavo.json.JsonMapper;
import com.elvavo.management.messages.dto.MUMSApplicationProvisionalInformation;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation;

import java.util.Collection;

import javax.annotation.Nullable;

import org.jivesoftware.smack.packet.PacketExtension;

public class AllocationsExtension implements PacketExtension {
	private String json;

	@Override
    public CharSequence toXML() {
		return buildXml();
	}
	
	public void setJson(String json) {
		this.json = json;
	}
	
	@Nullable
	public Collection<MUMSInstanceAllocation> getAllocations() {
    	Collection<MUMSInstanceAllocation> allocations = null;
		// With no JSON set, this returns null without calling the mapper.
		if (json == null)
			return null;

		try {
			MUMSApplicationProvisionalInformation info = JsonMapper.getMapper().readValue(
					json, MUMSApplicationProvisionalInformation.class);
			allocations = info.getAllocations();
		} catch (Exception e) {
			ElvavoLog.error("ElvavoConnect", e.getMessage(), e);
		}

		return allocations;
	}
	
	/**
	 * The JSON is written as element text as is. With no JSON the element is self-closing:
	 * <allocations xmlns="jabber:iq:elvavo:management" />.
	 */
	public String buildXml() {
		final StringBuilder builder = new StringBuilder();
		builder.append("<allocations xmlns=\"jabber:iq:elvavo:management\"");
		if (json == null) {
			builder.append(" />");
		} else {
			builder.append(">");
			builder.append(json);
			builder.append("</allocations>");
		}

		return builder.toString();
	}

	@Override
	public String getElementName() {
		return "allocations";
	}

	@Override
	public String getNamespace() {
		return "jabber:iq:elvavo:management";
	}

}
