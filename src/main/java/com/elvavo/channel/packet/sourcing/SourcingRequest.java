/*
 * Sends a SET IQ to user.sourcing. Its query element carries the body, serialized to JSON by the
 * shared Jackson mapper, inside a CDATA section. Subclasses fix the body type, and setBody must be
 * called before the stanza is serialized.
 */
package com.elvavo.channel.packet.sourcing;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvavo.ElvavoLog;
import com.elvavo.channel.packet.AbstractElvavoIQ;
import com.elvavo.json.JsonMapper;

import org.jivesoftware.smack.packet.IQ;

/**
 * Base sourcing query packet.
 *
 * Module: MUSS
 *
 * Format:
 * <code>
 * <iq to='user.sourcing' type='set' id='...'>
 *     <query xmlns='urn:elvavo:rpc' node='user.sourcing'>
 *         <![CDATA[ JSON body ]]>
 *     </query>
 * </iq>
 * </code>
 */
public class SourcingRequest<T> extends AbstractElvavoIQ {

    private T body;

    public SourcingRequest()
    {
        setType(IQ.Type.SET);
        setTo("user.sourcing");
    }

    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<").append("query").append(" xmlns=\"").append("urn:elvavo:rpc").append("\" node=\"").append("user.sourcing").append("\">");
        sb.append("<![CDATA[");
        String json = toJson();
        // A literal "]]>" in the JSON would end the CDATA early, so it is split across two
        // sections. For example, "a]]>b" becomes "a]]]]><![CDATA[>b", which the receiver reads
        // back as "a]]>b".
        sb.append(json == null ? null : json.replace("]]>", "]]]]><![CDATA[>"));
        sb.append("]]>");
        sb.append("</").append("query").append(">");
        ElvavoLog.debug("GetRecommendationsRequest", String.format("iq to send:%s", sb.toString()));
        return sb.toString();
    }

    private String toJson() {
        String json = null;
        final ObjectMapper mapper = JsonMapper.getMapper();
        try {
            json = mapper.writeValueAsString(body);
        } catch (JsonProcessingException e) {
            ElvavoLog.error("UserSourcingRequest.getJsonBody", e);
        }
        return json;
    }

    public void setBody(T body) {
        this.body = body;
    }
}
