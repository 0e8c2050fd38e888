/*
 * Wraps a GetRatesRequest in an IQ packet whose child element is a query in the urn:elvavo:rpc
 * namespace with node "rate", holding the request as JSON inside a CDATA section; the constructor
 * also sets a custom timeout of 30000.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvavo.ElvavoLog;
import com.elvavo.channel.packet.ElvavoBaseIQ;
import com.elvavo.json.JsonMapper;

public class GetRatesQuery extends ElvavoBaseIQ {

	private GetRatesRequest request;

	public GetRatesQuery(GetRatesRequest request) {
		this.request = request;
		setCustomTimeout(30000L);
	}

	@Override
	public String getChildElementXML() {
		StringBuilder builder = new StringBuilder();

		// Builds <query xmlns="urn:elvavo:rpc" node="rate">.
		builder.append("<").append("query").append(" ")
				.append("xmlns").append("=\"").append("urn:elvavo:rpc")
				.append("\" ").append("node").append("=\"")
				.append("rate").append("\">");
		builder.append("<![CDATA[");
		// If serialization failed, toJson returns null and StringBuilder appends the text "null"
		// here.
		builder.append(toJson());
		builder.append("]]>");
		builder.append("</").append("query").append(">");

		return builder.toString();
	}

	/**
	 * Uses the shared JsonMapper mapper; a JsonProcessingException is logged and null is returned.
	 */
	private String toJson() {
		String json = null;
		ObjectMapper mapper = JsonMapper.getMapper();
		try {
			json = mapper.writeValueAsString(request);
		} catch (JsonProcessingException e) {
			ElvavoLog.error("GetRatesRequest.getChildElementJSON", e);
		}

		return json;
	}

}
