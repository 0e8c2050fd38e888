// Test side (test source root): a second user of the local XMPP server, for the tests of the SDK's
// jobs that need someone on the other end. Built on real Smack 4.0.7's XMPPTCPConnection: it signs
// up through the server's own management request (UserSignupRequest, unverified, on the device's
// "unreg+" connection), logs in with the credentials the server gave, and then sends and receives
// messages, presence and roster changes as any XMPP client does.
package localserver.xmpp;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Every incoming chat message is queued by a listener that the constructor registers, and signUp
 * builds the Peer before its login, so messages delivered right after login are queued for
 * nextMessage. Management and sourcing calls both go through request, which waits for the reply
 * carrying the same packet id, and then answer, which gets the JSON out of whichever IQ class
 * parsed that reply.
 */
public final class Peer {
    /** The carrier (XMPP domain) of the app's users: the manifest's com.m800.carrier.name. */
    public static final String CARRIER = "calnetia";
    private static final long TIMEOUT_MS = 10000;
    private static final ObjectMapper json = new ObjectMapper();

    private final XMPPTCPConnection connection;
    private final String username;
    private final String pin;
    private final BlockingQueue<Message> messages = new LinkedBlockingQueue<Message>();

    private Peer(XMPPTCPConnection connection, String username, String pin) {
        this.connection = connection;
        this.username = username;
        this.pin = pin;
        connection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                messages.add((Message) packet);
            }
        }, new PacketTypeFilter(Message.class));
    }

    /**
     * Signs up the mobile number (national, region CN) with a display name, or finds the user
     * who has it, and logs in, available.
     */
    public static Peer signUp(String phone, String name) throws Exception {
        XMPPTCPConnection signup = connect(false);
        JsonNode reply;
        try {
            signup.login("unreg+peer", "peer", "peer");
            ObjectNode request = json.createObjectNode();
            request.put("@type", "UserSignupRequest");
            request.put("requestId", String.valueOf(System.nanoTime()));
            request.put("phoneNumber", phone);
            request.put("countryCode", "CN");
            request.put("nonVerifiedMode", true);
            request.put("language", "en");
            request.put("deviceId", "peer-" + phone);
            ObjectNode attribute = request.putArray("userProfile").addObject();
            attribute.put("name", Management.PROFILE_NAME);
            attribute.put("value", name);
            reply = management(signup, request);
        } finally {
            signup.disconnect();
        }
        String pin = null;
        for (JsonNode attribute : reply.path("provisionalInformation").path("attributes")) {
            if (Management.PIN.equals(attribute.path("name").asText())) {
                pin = attribute.path("value").asText();
            }
        }
        XMPPTCPConnection connection = connect(true);
        Peer peer = new Peer(connection, reply.path("username").asText(), pin);
        connection.login(peer.username, reply.path("password").asText(), "peer");
        return peer;
    }

    private static XMPPTCPConnection connect(boolean user) throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration(XmppServer.HOST, XmppServer.PORT, CARRIER);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setReconnectionAllowed(false);
        config.setDebuggerEnabled(false);
        config.setRosterLoadedAtLogin(user);
        config.setSendPresence(user);
        XMPPTCPConnection connection = new XMPPTCPConnection(config);
        connection.connect();
        return connection;
    }

    /** Sends a management request (JSON with "@type") and returns the JSON of the answer. */
    private static JsonNode management(XMPPTCPConnection connection, JsonNode body) throws Exception {
        return answer(request(connection, "mgmt.service.example", "<elvavo-request xmlns=\"" + XmppServer.NS_MGMT + "\"><![CDATA["
                + json.writeValueAsString(body) + "]]></elvavo-request>"));
    }

    /** Sends a user-sourcing request (JSON with "@type") and returns the JSON of the answer. */
    private JsonNode sourcing(JsonNode body) throws Exception {
        return answer(request(connection, null, "<query xmlns=\"urn:elvavo:rpc\" node=\"user.sourcing\">"
                + json.writeValueAsString(body) + "</query>"));
    }

    /**
     * The JSON of an answer, whichever parser read it: the SDK's own (when loaded) keeps it as the
     * object of its type (getPayload) or as text, Smack's as the child element's text.
     */
    private static JsonNode answer(Packet reply) throws Exception {
        try {
            return json.valueToTree(reply.getClass().getMethod("getPayload").invoke(reply));
        } catch (NoSuchMethodException e) {
            // Not the SDK's payload: read the text.
        }
        String xml = ((IQ) reply).getChildElementXML().toString();
        String content = xml.substring(xml.indexOf('{'), xml.lastIndexOf('}') + 1);
        if (!content.startsWith("{\"")) {
            content = content.replace("&quot;", "\"").replace("&apos;", "'").replace("&lt;", "<")
                    .replace("&gt;", ">").replace("&amp;", "&");
        }
        return json.readTree(content);
    }

    /** The profile attributes (name -> value) the server holds for a user. */
    public Map<String, String> profile(String jid) throws Exception {
        ObjectNode request = json.createObjectNode();
        request.put("@type", "GetUserProfileRequest");
        ObjectNode query = request.putArray("targetProfileQuery").addObject();
        query.put("username", State.node(jid));
        query.put("carrierName", State.domain(jid));
        query.put("allAttributes", true);
        Map<String, String> profile = new LinkedHashMap<String, String>();
        for (JsonNode entry : management(connection, request).path("queryResponses")) {
            for (JsonNode attribute : entry.path("attributes")) {
                profile.put(attribute.path("name").asText(), attribute.path("value").asText());
            }
        }
        return profile;
    }

    /** Sends an iq set and waits for its answer (an error answer throws). */
    private static Packet request(XMPPTCPConnection connection, String to, final String childXml) throws Exception {
        IQ request = new IQ() {
            @Override
            public String getChildElementXML() {
                return childXml;
            }
        };
        request.setType(IQ.Type.SET);
        request.setTo(to);
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(request.getPacketID()));
        connection.sendPacket(request);
        return collector.nextResultOrThrow(TIMEOUT_MS);
    }

    /** Tells the server where this user is: the user sourcing's search by location. */
    public void locate(double latitude, double longitude) throws Exception {
        ObjectNode search = json.createObjectNode();
        search.put("@type", "FindUsersByLocationRequest");
        search.put("currentLatitude", latitude);
        search.put("currentLongitude", longitude);
        search.put("requiredRadius", 1.0);
        sourcing(search);
    }

    /** The JID of the user the server finds by an E.164 phone number, or null. */
    public String find(String e164) throws Exception {
        ObjectNode search = json.createObjectNode();
        search.put("@type", "FindSingleUserRequest");
        search.put("attributeType", "PHONE_NUMBER");
        search.put("attributeValue", e164);
        JsonNode found;
        try {
            found = sourcing(search).path("result");
        } catch (XMPPException.XMPPErrorException e) {
            return null;
        }
        return found.path("username").asText() + "@" + found.path("carrierName").asText();
    }

    public String username() {
        return username;
    }

    public String jid() {
        return username + "@" + CARRIER;
    }

    /** The PIN the server gave this user (find by PIN). */
    public String pin() {
        return pin;
    }

    public XMPPTCPConnection connection() {
        return connection;
    }

    public Roster roster() {
        return connection.getRoster();
    }

    public void send(String to, String body) throws Exception {
        Message message = new Message(to, Message.Type.chat);
        message.setBody(body);
        connection.sendPacket(message);
    }

    /** The next message that came in, or null after the timeout. */
    public Message nextMessage(long timeoutMs) throws InterruptedException {
        return messages.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /** Available with a status text, or unavailable when the status is null. */
    public void presence(String status) throws Exception {
        Presence presence = new Presence(status == null ? Presence.Type.unavailable : Presence.Type.available);
        presence.setStatus(status);
        connection.sendPacket(presence);
    }

    /** Adds a contact to the roster and asks for its presence; returns once the server approved. */
    public void subscribe(String jid, String name) throws Exception {
        Roster roster = connection.getRoster();
        roster.createEntry(jid, name, null);
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            RosterEntry entry = roster.getEntry(jid);
            if (entry != null && (entry.getType() == RosterPacket.ItemType.to || entry.getType() == RosterPacket.ItemType.both)) {
                return;
            }
            Thread.sleep(20);
        }
        throw new IllegalStateException("no subscription to " + jid);
    }

    public void close() throws Exception {
        connection.disconnect();
    }
}
