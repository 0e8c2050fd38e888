package com.elvavo.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvavo.channel.packet.AckPacket;
import com.elvavo.channel.packet.ElvavoPacketError;
import com.elvavo.roster.RosterQuery;
import com.elvavo.type.ElvavoError;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.d_2;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.tcp.a;
import org.jivesoftware.smack.util.Base64;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The channel's XMPP link against a minimal server on a local socket: login inside connect, the
 * reader and writer, and what ElvavoChannel registers with Smack (providers, the ack stanza).
 */
@RunWith(RobolectricTestRunner.class)
public class XmppLinkTest {
    private ServerSocket server;
    private Socket peer;
    private Reader in;
    private Writer out;
    private final StringBuilder received = new StringBuilder();
    private a connection;

    @Before
    public void connect() throws Exception {
        Class.forName(ElvavoChannel.class.getName()); // its static block registers with Smack
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        d_2 config = new d_2("127.0.0.1", server.getLocalPort());
        config.setServiceName("carrier.example");
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setSendPresence(false);
        config.setLoginInfo("85291234567", "secret", "client-1");
        connection = new a(config);

        Thread serverSide = new Thread() {
            @Override
            public void run() {
                try {
                    serveLogin();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        serverSide.start();
        connection.connect();
        serverSide.join(5000);
    }

    @After
    public void close() throws Exception {
        server.close();
        if (peer != null) {
            peer.close();
        }
    }

    private void serveLogin() throws Exception {
        peer = server.accept();
        in = new InputStreamReader(peer.getInputStream(), "UTF-8");
        out = new OutputStreamWriter(peer.getOutputStream(), "UTF-8");
        await("<stream:stream[^>]*>");
        send("<stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' id='s1' from='carrier.example' version='1.0'>"
                + "<stream:features><mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>DIGEST-MD5</mechanism><mechanism>PLAIN</mechanism></mechanisms></stream:features>");
        Matcher auth = await("<auth[^>]*mechanism=\"PLAIN\"[^>]*>([^<]*)</auth>");
        String plain = new String(Base64.decode(auth.group(1)), "UTF-8");
        send(plain.equals("\u000085291234567\u0000secret") ? "<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>"
                : "<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>");
        await("<stream:stream[^>]*>");
        send("<stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' id='s2' from='carrier.example' version='1.0'>"
                + "<stream:features><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/></stream:features>");
        Matcher bind = await("<iq id='([^']+)' type='set'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>client-1</resource>");
        send("<iq type='result' id='" + bind.group(1) + "'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>85291234567@carrier.example/client-1</jid></bind></iq>");
    }

    private void send(String xml) throws Exception {
        out.write(xml);
        out.flush();
    }

    /** Reads what the client wrote until the pattern matches, from where the last match ended. */
    private Matcher await(String regex) throws Exception {
        Pattern pattern = Pattern.compile(regex);
        char[] buffer = new char[4096];
        peer.setSoTimeout(5000);
        while (true) {
            Matcher matcher = pattern.matcher(received.toString());
            if (matcher.find()) {
                received.delete(0, matcher.end());
                return matcher;
            }
            int n = in.read(buffer);
            assertTrue("stream ended before " + regex + " in " + received, n > 0);
            received.append(buffer, 0, n);
        }
    }

    @Test
    public void loginThenAckStanzaReadAndAnsweredOverTheStream() throws Exception {
        assertTrue(connection.isAuthenticated());
        assertEquals("85291234567@carrier.example/client-1", connection.getUser());

        final BlockingQueue<Packet> acks = new ArrayBlockingQueue<Packet>(1);
        connection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                acks.add(packet);
            }
        }, new PacketTypeFilter(AckPacket.class));

        send("<ack id='a1'/>");
        Packet ack = acks.poll(5, TimeUnit.SECONDS);
        assertTrue(String.valueOf(ack), ack instanceof AckPacket);
        assertEquals("a1", ack.getPacketID());

        AckPacket reply = new AckPacket();
        reply.setPacketID(ack.getPacketID());
        connection.sendPacket(reply);
        await("<ack id='a1'/>");
    }

    @Test
    public void registeredProvidersParseWhatArrives() throws Exception {
        PacketCollector errors = connection.createPacketCollector(new PacketIDFilter("e1"));
        PacketCollector pushes = connection.createPacketCollector(new PacketIDFilter("r1"));

        send("<iq type='error' id='e1'><error type='cancel'><management-error xmlns='jabber:iq:elvavo:management' code='"
                + ElvavoError.NETWORK_NOT_AVAILABLE.code() + "' name='NETWORK_NOT_AVAILABLE'/></error></iq>");
        send("<iq type='set' id='r1'><query xmlns='jabber:iq:roster' ver='7'><item jid='85290000000@carrier.example'/></query></iq>");

        IQ error = (IQ) errors.nextResult(5000);
        assertEquals(ElvavoError.NETWORK_NOT_AVAILABLE, new ElvavoPacketError(error.getError()).getElvavoError());
        Packet push = pushes.nextResult(5000);
        assertTrue(String.valueOf(push), push instanceof RosterQuery);
        assertEquals("7", ((RosterQuery) push).getVersion());
    }
}
