/*
 * Wraps a store payload in an IQ. A StoreRequest payload gets this packet's id, the configured
 * application key and the language, and makes the IQ a set; any other payload makes it a result.
 * getChildElementXML writes the payload as JSON, using the shared mapper, in a CDATA section of a
 * query element with namespace urn:elvavo:rpc and node store.
 */
package com.elvavo.channel.packet.store;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvavo.ElvavoLog;
import com.elvavo.channel.packet.AbstractElvavoIQ;
import com.elvavo.connect.impl.ElvavoConnectConfig;
import com.elvavo.json.JsonMapper;

import java.io.Serializable;

import org.jivesoftware.smack.packet.IQ;

public class StoreIQ<T extends Serializable> extends AbstractElvavoIQ {

    private T payload;

    public StoreIQ(T payload, ElvavoConnectConfig config) {
        this.payload = payload;

        if (this.payload instanceof StoreRequest) {
            StoreRequest request = (StoreRequest) this.payload;
            // Copies this IQ's packet id into the request, so the JSON and the stanza carry one
            // id.
            request.setRequestId(getPacketID());
            request.setApplicationKey(config.getApplicationKey());
            request.setLanguage(config.getLanguage());

            setType(IQ.Type.SET);
        } else {
            setType(IQ.Type.RESULT);
        }
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append("query")
                .append(" xmlns=\"").append("urn:elvavo:rpc").append("\""
        )
                .append(" node=\"").append("store").append("\"").append(">");
        // The payload is sent as JSON inside a CDATA section
        buf.append("<![CDATA[");
        // A ]]> inside the JSON would end the CDATA early, so it is split across two sections:
        // a]]>b becomes a]]]]><![CDATA[>b. A failed serialization returns null, which
        // String.valueOf writes as the text null.
        buf.append(String.valueOf(serializePayload()).replace("]]>", "]]]]><![CDATA[>"));
        buf.append("]]>");
        buf.append("</").append("query").append(">");

        return buf.toString();
    }

    private String serializePayload() {
        String payloadJSON = null;

        ObjectMapper mapper = JsonMapper.getMapper();

        try {
            payloadJSON = mapper.writeValueAsString(payload);
        } catch (JsonProcessingException e) {
            // The error is logged and not rethrown, and the method returns null.
            ElvavoLog.error("StoreFrontIQ.getChildElementJSON", e);
        }

        return payloadJSON;
    }

}
