/*
 * A SET IQ to the management service whose child element wraps the payload as JSON. The payload is
 * serialized by the shared Jackson mapper only when the XML is built, so a later setPayload call
 * changes the output.
 */
package com.elvavo.channel.packet;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvavo.ElvavoLog;
import com.elvavo.json.JsonMapper;

import org.jivesoftware.smack.packet.IQ;

/**
 * Sends the payload as JSON inside a elvavo-request element in the management namespace.
 */
public class ElvavoRequestIQ extends ElvavoBaseIQ {
	private static final String TAG = ElvavoRequestIQ.class.getSimpleName();

	public final String packetTag = "ELVAVO_PACKET";
	protected final String namespace = "jabber:iq:elvavo:management";
	protected final String elementName = "elvavo-request";
	private Object payload;

	public ElvavoRequestIQ() {
		super();
        setTo("mgmt.service.example");
        setType(IQ.Type.SET);
	}

	public ElvavoRequestIQ(Object payload) {
		this();
		setPayload(payload);
	}

	@Override
	public String getChildElementXML() {
		final StringBuilder builder = new StringBuilder();
		builder.append("<").append(elementName).append(" xmlns=\"").append(namespace).append("\">");

		// DO NOT escape xml format strings!
		final String json = serializePayload();
		// If serialization fails, the error is logged and the element is sent with no content.
		if(json != null) {
			builder.append("<![CDATA[")
			.append(json.replace("]]>", "]]]]><![CDATA[>"))
			.append("]]>");
		}
		builder.append("</").append(elementName).append(">");

		return builder.toString();
	}

	private String serializePayload() {
		String result = null;

		final ObjectMapper mapper = JsonMapper.getMapper();
		try {
			result = mapper.writeValueAsString(payload);
		} catch (JsonProcessingException e) {
			ElvavoLog.error(TAG, e);
		}

		return result;
	}

	public void setPayload(Object payload) {
		this.payload = payload;
	}

}
