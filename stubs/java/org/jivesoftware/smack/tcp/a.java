// Stand-in for the forked Smack's TCP connection (can't be had), built on the real
// XMPPTCPConnection of Smack 4.0.7. What the fork added and the code relies on:
// - connect() also logs in, by standard SASL (PLAIN preferred) with the user, the password (or,
//   when none is set, the token) and the resource kept in d_2; a failed login is reported to the
//   b listeners, a failed connection is thrown;
// - its own packet reader: stanzas are read with the parser of the packet factory given (the Slim
//   one) or Smack's, registered providers are asked before Smack's built-in IQ parsing (the code
//   parses jabber:iq:roster itself), and top-level elements other than message/iq/presence become
//   the packet class registered for them (the ack stanza);
// - a(long): nothing received for longer than the given time; c(boolean): keep-alive pings, so a
//   quiet but live link still answers; a_2: the store of the user's available flag, cleared when
//   the session ends; b: connection created / failed events;
// - no Smack reconnection manager: the channel makes a new connection after an error itself.
package org.jivesoftware.smack.tcp;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.SmackException.NoResponseException;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.XMPPException.StreamErrorException;
import org.jivesoftware.smack.d_2;
import org.jivesoftware.smack.debugger.SmackDebugger;
import org.jivesoftware.smack.packet.Bind;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.sasl.SASLMechanism.Challenge;
import org.jivesoftware.smack.sasl.SASLMechanism.SASLFailure;
import org.jivesoftware.smack.sasl.SASLMechanism.Success;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import de.measite.smack.AndroidDebugger;

public class a extends XMPPTCPConnection {

    /** Store of the user's available flag. */
    public interface a_2 {
        boolean a();

        void a(boolean available);
    }

    /** Connection events: created (logged in) with the client id the server gave, or failed. */
    public interface b {
        void a(a connection, String clientId);

        void a(a connection, Exception exception);
    }

    /** Makes the parser stanzas are read with and the debugger that wraps reader and writer. */
    public interface PacketFactory {
        XmlPullParser newParser() throws XmlPullParserException;

        SmackDebugger newDebugger(XMPPConnection connection, Writer writer, Reader reader);
    }

    private static final long KEEP_ALIVE_MS = 60000;

    private static final Map<String, Class<? extends Packet>> topLevelPackets = new ConcurrentHashMap<String, Class<? extends Packet>>();

    static {
        SASLAuthentication.supportSASLMechanism("PLAIN", 0);
    }

    private final PacketFactory packetFactory;
    private final List<b> eventListeners = new CopyOnWriteArrayList<b>();
    private volatile a_2 availableStore;
    private volatile boolean keepAlive;
    private Timer keepAliveTimer;
    private volatile long lastReceived;
    private boolean creationNotified;

    public a(d_2 config) {
        this(config, null);
    }

    public a(d_2 config, PacketFactory packetFactory) {
        super(config);
        this.packetFactory = packetFactory;
    }

    /**
     * Registers the packet class a top-level element is read into (no-argument constructor; id,
     * from and to are taken from the element's attributes).
     */
    public static void addTopLevelPacket(String elementName, String namespace, Class<? extends Packet> packetClass) {
        topLevelPackets.put(elementName + " " + namespace, packetClass);
    }

    @Override
    public d_2 getConfiguration() {
        return (d_2) super.getConfiguration();
    }

    public void a(b listener) {
        eventListeners.add(listener);
    }

    public void a(a_2 store) {
        availableStore = store;
    }

    /** Keep-alive: while logged in, pings the server when nothing came in for a minute. */
    public void c(boolean enabled) {
        keepAlive = enabled;
    }

    /** True when connected and nothing was received for longer than idleMs. */
    public boolean a(long idleMs) {
        return isConnected() && System.currentTimeMillis() - lastReceived > idleMs;
    }

    @Override
    public void connect() throws SmackException, IOException, XMPPException {
        if (packetReader == null) {
            // Put in before the first connect, so XMPPTCPConnection starts this reader (and
            // re-inits both on every later connect) instead of making its own.
            packetWriter = new PacketWriter(this);
            packetReader = new StanzaReader();
        }
        lastReceived = System.currentTimeMillis();
        super.connect();
        if (!creationNotified) {
            creationNotified = true;
            for (ConnectionCreationListener listener : getConnectionCreationListeners()) {
                listener.connectionCreated(this);
            }
            // The fork has no Smack reconnection manager: the channel makes a new connection
            // itself, so one here would log in a connection the channel has dropped.
            for (ConnectionListener listener : getConnectionListeners()) {
                if (listener instanceof ReconnectionManager) {
                    removeConnectionListener(listener);
                }
            }
        }

        d_2 config = getConfiguration();
        if (!isAuthenticated() && config.getUsername() != null) {
            String password = config.getPassword();
            try {
                login(config.getUsername(), password == null || password.isEmpty() ? config.getToken() : password,
                        config.getResource());
            } catch (Exception e) {
                for (b listener : eventListeners) {
                    listener.a(this, e);
                }
                return;
            }
        }
        if (isAuthenticated()) {
            startKeepAlive();
            // A standard server gives no client id at login.
            for (b listener : eventListeners) {
                listener.a(this, (String) null);
            }
        }
    }

    @Override
    protected void shutdown() {
        synchronized (this) {
            if (keepAliveTimer != null) {
                keepAliveTimer.cancel();
                keepAliveTimer = null;
            }
        }
        super.shutdown();
        a_2 store = availableStore;
        if (store != null) {
            store.a(false);
        }
    }

    @Override
    protected void initDebugger() {
        if (debugger == null) {
            if (packetFactory != null) {
                debugger = packetFactory.newDebugger(this, writer, reader);
            } else if (config.isDebuggerEnabled()) {
                debugger = new AndroidDebugger(this, writer, reader);
            } else {
                return;
            }
        }
        reader = debugger.newConnectionReader(reader);
        writer = debugger.newConnectionWriter(writer);
    }

    private synchronized void startKeepAlive() {
        if (!keepAlive || keepAliveTimer != null) {
            return;
        }
        keepAliveTimer = new Timer("Smack Keep-Alive (" + getConnectionCounter() + ")", true);
        keepAliveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!isAuthenticated() || System.currentTimeMillis() - lastReceived < KEEP_ALIVE_MS) {
                    return;
                }
                IQ ping = new IQ() {
                    @Override
                    public String getChildElementXML() {
                        return "<ping xmlns='urn:xmpp:ping'/>";
                    }
                };
                ping.setType(IQ.Type.GET);
                ping.setTo(getServiceName());
                try {
                    sendPacket(ping);
                } catch (NotConnectedException ignored) {
                    // The reader reports the broken link.
                }
            }
        }, KEEP_ALIVE_MS, KEEP_ALIVE_MS);
    }

    /**
     * As an IQ parser of Smack, except that a registered provider comes before the built-in
     * parsing, and that the bind result is the only built-in case kept.
     */
    private IQ parseIQ(XmlPullParser parser) throws Exception {
        final String id = parser.getAttributeValue("", "id");
        final String to = parser.getAttributeValue("", "to");
        final String from = parser.getAttributeValue("", "from");
        final IQ.Type type = IQ.Type.fromString(parser.getAttributeValue("", "type"));
        IQ iq = null;
        XMPPError error = null;
        int eventType = parser.next();
        while (!(eventType == XmlPullParser.END_TAG && "iq".equals(parser.getName()))) {
            if (eventType == XmlPullParser.START_TAG) {
                String elementName = parser.getName();
                String namespace = parser.getNamespace();
                Object provider = ProviderManager.getIQProvider(elementName, namespace);
                if ("error".equals(elementName)) {
                    error = PacketParserUtils.parseError(parser);
                } else if (provider instanceof IQProvider) {
                    iq = ((IQProvider) provider).parseIQ(parser);
                } else if (provider instanceof Class) {
                    iq = (IQ) PacketParserUtils.parseWithIntrospection(elementName, (Class<?>) provider, parser);
                } else if ("bind".equals(elementName) && "urn:ietf:params:xml:ns:xmpp-bind".equals(namespace)) {
                    iq = parseBind(parser);
                } else if (IQ.Type.RESULT == type) {
                    iq = new PacketParserUtils.UnparsedResultIQ(PacketParserUtils.parseContent(parser));
                }
            }
            eventType = parser.next();
        }
        if (iq == null) {
            if (IQ.Type.GET == type || IQ.Type.SET == type) {
                // Not understood: answered with feature-not-implemented, as Smack does.
                IQ reply = new IQ() {
                    @Override
                    public String getChildElementXML() {
                        return null;
                    }
                };
                reply.setPacketID(id);
                reply.setTo(from);
                reply.setFrom(to);
                reply.setType(IQ.Type.ERROR);
                reply.setError(new XMPPError(XMPPError.Condition.feature_not_implemented));
                sendPacket(reply);
                return null;
            }
            iq = new IQ() {
                @Override
                public String getChildElementXML() {
                    return null;
                }
            };
        }
        iq.setPacketID(id);
        iq.setTo(to);
        iq.setFrom(from);
        iq.setType(type);
        iq.setError(error);
        return iq;
    }

    private static Bind parseBind(XmlPullParser parser) throws Exception {
        Bind bind = new Bind();
        int eventType = parser.next();
        while (!(eventType == XmlPullParser.END_TAG && "bind".equals(parser.getName()))) {
            if (eventType == XmlPullParser.START_TAG && "jid".equals(parser.getName())) {
                bind.setJid(parser.nextText());
            } else if (eventType == XmlPullParser.START_TAG && "resource".equals(parser.getName())) {
                bind.setResource(parser.nextText());
            }
            eventType = parser.next();
        }
        return bind;
    }

    private class StanzaReader extends PacketReader {
        private Thread thread;
        private XmlPullParser parser;
        private volatile boolean lastFeaturesParsed;

        StanzaReader() throws SmackException {
            super(a.this);
        }

        @Override
        protected void init() throws SmackException {
            done = false;
            lastFeaturesParsed = false;
            thread = new Thread() {
                @Override
                public void run() {
                    parsePackets(this);
                }
            };
            thread.setName("Smack Packet Reader (" + getConnectionCounter() + ")");
            thread.setDaemon(true);
            resetParser();
        }

        @Override
        public synchronized void startup() throws NoResponseException, IOException {
            thread.start();
            try {
                wait(getPacketReplyTimeout());
            } catch (InterruptedException ignored) {
                // Checked below.
            }
            if (!lastFeaturesParsed) {
                throwConnectionExceptionOrNoResponse();
            }
        }

        private void resetParser() throws SmackException {
            try {
                parser = packetFactory != null ? packetFactory.newParser() : PacketParserUtils.newXmppParser();
                parser.setInput(getReader());
            } catch (XmlPullParserException e) {
                throw new SmackException(e);
            }
        }

        private void parsePackets(Thread thisThread) {
            try {
                int eventType = parser.getEventType();
                do {
                    if (eventType == XmlPullParser.START_TAG) {
                        lastReceived = System.currentTimeMillis();
                        String name = parser.getName();
                        if (name.equals("message")) {
                            processPacket(PacketParserUtils.parseMessage(parser));
                        } else if (name.equals("iq")) {
                            processPacket(parseIQ(parser));
                        } else if (name.equals("presence")) {
                            processPacket(PacketParserUtils.parsePresence(parser));
                        } else if (name.equals("stream")) {
                            connectionID = parser.getAttributeValue("", "id");
                        } else if (name.equals("error")) {
                            throw new StreamErrorException(PacketParserUtils.parseStreamError(parser));
                        } else if (name.equals("features")) {
                            parseFeatures();
                        } else if (name.equals("proceed")) {
                            proceedTLSReceived();
                            resetParser();
                        } else if (name.equals("failure")) {
                            if ("urn:ietf:params:xml:ns:xmpp-tls".equals(parser.getNamespace())) {
                                throw new Exception("TLS negotiation has failed");
                            }
                            SASLFailure failure = PacketParserUtils.parseSASLFailure(parser);
                            processPacket(failure);
                            getSASLAuthentication().authenticationFailed(failure);
                        } else if (name.equals("challenge")) {
                            String challengeData = parser.nextText();
                            processPacket(new Challenge(challengeData));
                            getSASLAuthentication().challengeReceived(challengeData);
                        } else if (name.equals("success")) {
                            processPacket(new Success(parser.nextText()));
                            packetWriter.openStream();
                            resetParser();
                            getSASLAuthentication().authenticated();
                        } else {
                            Class<? extends Packet> packetClass = topLevelPackets.get(name + " " + parser.getNamespace());
                            if (packetClass != null) {
                                processPacket(parseTopLevelPacket(packetClass));
                            }
                        }
                    } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("stream")) {
                        disconnect();
                    }
                    eventType = parser.next();
                } while (!done && eventType != XmlPullParser.END_DOCUMENT && thisThread == thread);
            } catch (Exception e) {
                if (!(done || isSocketClosed())) {
                    synchronized (this) {
                        notify();
                    }
                    notifyConnectionError(e);
                }
            }
        }

        private Packet parseTopLevelPacket(Class<? extends Packet> packetClass) throws Exception {
            Packet packet = packetClass.newInstance();
            packet.setPacketID(parser.getAttributeValue("", "id"));
            packet.setFrom(parser.getAttributeValue("", "from"));
            packet.setTo(parser.getAttributeValue("", "to"));
            PacketParserUtils.parseContentDepth(parser, parser.getDepth());
            return packet;
        }

        private void parseFeatures() throws Exception {
            boolean startTLSReceived = false;
            boolean startTLSRequired = false;
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (name.equals("starttls")) {
                        startTLSReceived = true;
                    } else if (name.equals("mechanisms")) {
                        getSASLAuthentication().setAvailableSASLMethods(PacketParserUtils.parseMechanisms(parser));
                    } else if (name.equals("bind")) {
                        serverRequiresBinding();
                    } else if (name.equals("session")) {
                        serverSupportsSession();
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    String name = parser.getName();
                    if (name.equals("starttls")) {
                        startTLSReceived(startTLSRequired);
                    } else if (name.equals("required") && startTLSReceived) {
                        startTLSRequired = true;
                    } else if (name.equals("features")) {
                        done = true;
                    }
                }
            }
            if (!isSecureConnection() && !startTLSReceived
                    && getConfiguration().getSecurityMode() == ConnectionConfiguration.SecurityMode.required) {
                throw new SmackException.SecurityRequiredException();
            }
            if (!startTLSReceived || getConfiguration().getSecurityMode() == ConnectionConfiguration.SecurityMode.disabled) {
                lastFeaturesParsed = true;
                synchronized (this) {
                    notify();
                }
            }
        }
    }
}
