/*
 * Checks the management and RPC IQ packets against their XML: a login request is written as JSON
 * inside a CDATA section of the request element, and replies are turned back into typed objects by
 * the providers each test registers. The parse helper turns a string into an IQ the way a stream
 * reader would, so each parse test registers its providers before calling it.
 */
package com.elvavo.channel.packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvavo.channel.packet.store.CheckoutResponse;
import com.elvavo.channel.provider.ElvavoIQProvider;
import com.elvavo.channel.provider.ManagementResponseProvider;
import com.elvavo.json.JsonMapper;
import com.elvavo.management.messages.MUMSUserLoginRequest;
import com.elvavo.management.messages.MUMSUserLoginResponse;
import com.elvavo.management.messages.MUSSFindSingleUserResponse;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation;

import java.io.StringReader;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class ManagementIQTest {

    /**
     * Runs the reader's steps without a connection: a fresh XMPP parser, next() to move onto the
     * iq start tag (the string has nothing before it), then parseIQ with a null connection.
     */
    private static IQ parse(String xml) throws Exception {
        XmlPullParser parser = PacketParserUtils.newXmppParser();
        parser.setInput(new StringReader(xml));
        parser.next();
        return PacketParserUtils.parseIQ(parser, null);
    }

    @Test
    public void requestIsSentAsJsonWithItsTypeInsideTheManagementIQ() throws Exception {
        MUMSUserLoginRequest request = new MUMSUserLoginRequest();
        request.setUsername("85291234567");
        request.setCarrierName("carrier.example");
        request.setDeviceId("device-1");
        ElvavoRequestIQ iq = new ElvavoRequestIQ(request);

        // The request's own XML is read back: the JSON is cut out between the CDATA opening inside
        // the request element and the closing marker, then read as a plain map so field names are
        // checked as they go over the wire.
        String xml = iq.toXML().toString();
        assertTrue(xml, xml.contains("to='mgmt.service.example'"));
        assertTrue(xml, xml.contains("type='set'"));
        String prefix = "<elvavo-request xmlns=\"jabber:iq:elvavo:management\"><![CDATA[";
        int start = xml.indexOf(prefix);
        assertTrue(xml, start >= 0);
        String json = xml.substring(start + prefix.length(), xml.indexOf("]]></elvavo-request>"));
        Map<?, ?> sent = JsonMapper.getMapper().readValue(json, Map.class);
        // The type tag is the short name UserLoginRequest, not the Java class name; the replies
        // below are typed by such short names too.
        assertEquals("UserLoginRequest", sent.get("@type"));
        assertEquals("85291234567", sent.get("username"));
        assertEquals("carrier.example", sent.get("carrierName"));
        assertEquals("device-1", sent.get("deviceId"));
    }

    @Test
    public void managementResponseIsParsedIntoItsClass() throws Exception {
        // Registration comes before parsing, because parseIQ looks up the provider for the child
        // element at parse time.
        ManagementResponseProvider.register();
        IQ iq = parse("<iq type=\"result\" id=\"r1\" from=\"mgmt.service.example\">"
                + "<elvavo-response xmlns=\"jabber:iq:elvavo:management\"><![CDATA["
                + "{\"@type\":\"UserLoginResponse\",\"requestId\":\"r1\",\"ssoToken\":\"tok\",\"expires\":42,"
                + "\"provisionalInformation\":{\"allocations\":["
                + "{\"type\":\"IM\",\"host\":\"fallback.example\",\"port\":\"5223\",\"protocol\":\"xmpp\","
                + "\"attributes\":[{\"name\":\"com.elvavo.resource.priority\",\"value\":\"FALLBACK\"}]},"
                + "{\"type\":\"IM\",\"host\":\"localhost\",\"port\":\"5222\",\"protocol\":\"xmpp\","
                + "\"attributes\":[{\"name\":\"com.elvavo.resource.priority\",\"value\":\"MAIN\"}]}]}}"
                + "]]></elvavo-response></iq>");

        assertTrue(iq instanceof ElvavoResponseIQ);
        MUMSUserLoginResponse response = ((ElvavoResponseIQ) iq).parseBody(MUMSUserLoginResponse.class);
        assertEquals("r1", response.getRequestId());
        assertEquals("tok", response.getSsoToken());
        assertEquals(42L, response.getExpires());
        // The FALLBACK allocation comes first in the list, so getting localhost and 5222 shows the
        // allocation is chosen by type and priority, not by position; the port stays the string
        // "5222".
        MUMSInstanceAllocation main = response.getProvisionalInformation()
                .getAllocatedResource(MUMSInstanceAllocation.Type.IM, MUMSInstanceAllocation.Priority.MAIN);
        assertEquals("localhost", main.getHost());
        assertEquals("5222", main.getPort());
    }

    @Test
    public void rpcRepliesAreParsedIntoTheirTypedPayloads() throws Exception {
        ElvavoIQProvider.registerAll();
        // RPC replies share one namespace; the node attribute names the service, the JSON is plain
        // element text without CDATA, and its type tag picks the payload class.
        IQ found = parse("<iq type=\"result\" id=\"s1\"><query xmlns=\"urn:elvavo:rpc\" node=\"user.sourcing\">"
                + "{\"@type\":\"FindSingleUserResponse\",\"requestId\":\"s1\",\"result\":{\"username\":\"u1\","
                + "\"carrierName\":\"carrier.example\",\"friend\":true,\"attributes\":[{\"name\":\"n\",\"value\":\"v\"}]}}"
                + "</query></iq>");
        MUSSFindSingleUserResponse user = (MUSSFindSingleUserResponse) ((PayloadIQ<?>) found).getPayload();
        assertEquals("u1", user.getResult().getUsername());
        assertTrue(user.getResult().isFriend());
        assertEquals("v", user.getResult().getAttributes().iterator().next().getValue());

        // A second node, store, goes through the same registration and gives a CheckoutResponse,
        // so registerAll covers both services.
        IQ checkout = parse("<iq type=\"result\" id=\"s2\"><query xmlns=\"urn:elvavo:rpc\" node=\"store\">"
                + "{\"@type\":\"CheckoutResponse\",\"requestId\":\"s2\",\"transactionId\":\"t-9\"}</query></iq>");
        assertEquals("t-9", ((CheckoutResponse) ((PayloadIQ<?>) checkout).getPayload()).getTransactionId());
    }
}
