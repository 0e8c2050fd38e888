/*
 * A RESULT IQ addressed to the management service whose child element comes from an
 * AllocationsExtension. The JSON set here is rendered as that element, and getAllocations parses
 * it back, giving null when the JSON is unset or cannot be parsed.
 */
package com.elvavo.channel.packet;

import com.elvavo.management.messages.dto.MUMSInstanceAllocation;

import java.util.Collection;

import javax.annotation.Nullable;

public class AllocationsIQ extends ElvavoBaseIQ {

	private final AllocationsExtension extension = new AllocationsExtension();
	
	public AllocationsIQ() {
		super();
        setTo("mgmt.service.example");
        setType(Type.RESULT);
	}

	public void setAllocationsJson(String json) {
		extension.setJson(json);
	}

	@Nullable
	public Collection<MUMSInstanceAllocation> getAllocations() {
		return extension.getAllocations();
	}

	@Override
	public String getChildElementXML() {
		return extension.buildXml();
	}

}
