/*
 * A RESULT IQ to the management service that carries a raw body string. The body is written as is
 * inside an elvavo-response element and can be parsed into any class with the shared Jackson
 * mapper.
 */
package com.elvavo.channel.packet;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvavo.ElvavoLog;
import com.elvavo.json.JsonMapper;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;

public class ElvavoResponseIQ extends ElvavoBaseIQ {
	protected String body;

	public ElvavoResponseIQ() {
		super();
        setTo("mgmt.service.example");
        setType(IQ.Type.RESULT);
	}
	
	public void setBody(String body) {
		this.body = body;
	}
	
	public String getBody() {
		return this.body;
	}
	
	public <T> T parseBody(Class<T> classType) {
		T result = null;
		try {
			ObjectMapper mapper = JsonMapper.getMapper();
			result = mapper.readValue(body, classType);
		} catch(IOException e) {
			ElvavoLog.error("ElvavoConnect", e.getMessage(), e);
			// Read failures are logged and return null, so callers must check the result.
			result = null;
		}
		
		return result;
	}
	
	@Override
	public String getChildElementXML() {
		
		return "<elvavo-response xmlns=\"jabber:iq:elvavo:management\">" + body + "</elvavo-response>";
	}
}
