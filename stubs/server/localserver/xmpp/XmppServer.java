// Local replacement (test source root) for the SDK's XMPP server, written from the SDK's callers
// (the stand-in connection org.jivesoftware.smack.tcp.a, com.elvavo.channel.*, com.elvavo.connect,
// com.m800.sdk.connect.AccountConnection): plain XMPP on loopback (no TLS), SASL PLAIN login,
// resource binding and session, then the SDK's own stanzas: management requests in JSON
// (Management), rpc queries for user sourcing, store and rates (Rpc), groups (Groups), file
// allocation with an HTTP file server beside it (FileServer), roster, presence, blocking, last
// activity, message routing with server receipts, an SMS gateway, offline storage and ping.
//
// Not built on Apache Vysper: its XML parser (nbxml 0.7) rejects CDATA sections, in which the SDK
// sends every JSON body, and it offers STARTTLS before SASL and ignores the resource a client asks
// to bind; so this is a small server of its own.
//
// The first login of a device is as "unreg+<developer key>" with any password (the SDK signs up
// on that connection); afterwards a user logs in with the username and password that signup gave.
// The XMPP domain is the one the client names in its stream header (the SDK's carrier).
package localserver.xmpp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import localserver.xmpp.State.RosterItem;
import localserver.xmpp.State.User;
import localserver.xmpp.Xml.Elem;

public class XmppServer {
    /** The address clients are told to use for this machine's servers (IM, file server, SBC). */
    static final String HOST = "localhost";
    static final int PORT = 5222;

    static final String NS_SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
    static final String NS_BIND = "urn:ietf:params:xml:ns:xmpp-bind";
    static final String NS_SESSION = "urn:ietf:params:xml:ns:xmpp-session";
    static final String NS_STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
    static final String NS_ADDRESS = "http://jabber.org/protocol/address";
    static final String NS_SERVER_RECEIPTS = "urn:elvavo:receipts:server";
    static final String NS_MGMT = "jabber:iq:elvavo:management";

    final State state = new State();
    final List<Session> sessions = new CopyOnWriteArrayList<Session>();
    final FileServer fileServer = new FileServer(this);
    final Management management = new Management(this);
    final Rpc rpc = new Rpc(this);
    final Groups groups = new Groups(this);

    private final int port;
    private ServerSocket serverSocket;

    public XmppServer() {
        this(PORT);
    }

    XmppServer(int port) {
        this.port = port;
    }

    /** Listens on localhost (and starts the file server); returns once both accept connections. */
    public synchronized void start() throws IOException {
        fileServer.start();
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                accept();
            }
        }, "xmpp-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public synchronized void stop() throws IOException {
        if (serverSocket != null) {
            serverSocket.close();
        }
        for (Session s : sessions) {
            s.close();
        }
        fileServer.stop();
    }

    int port() {
        return serverSocket.getLocalPort();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Session session = new Session(socket);
                Thread t = new Thread(session, "xmpp-session-" + socket.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    log("accept failed: " + e);
                }
            }
        }
    }

    static void log(String text) {
        if (Boolean.getBoolean("localserver.xmpp.debug")) {
            System.err.println("[xmpp] " + text);
        }
    }

    // ---------------------------------------------------------------- sessions and delivery

    /** The bound sessions of a user (bare JID). */
    List<Session> sessionsOf(String bareJid) {
        List<Session> result = new ArrayList<Session>();
        for (Session s : sessions) {
            if (s.bound && s.bareJid().equalsIgnoreCase(State.bare(bareJid))) {
                result.add(s);
            }
        }
        return result;
    }

    boolean isOnline(String bareJid) {
        for (Session s : sessionsOf(bareJid)) {
            if (s.presence != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Delivers a stanza to a JID: a full JID to that session, a bare JID to every session of the
     * user; a message for a user of this server with no session is stored for the offline fetch.
     * Returns whether any session or the offline store took it.
     */
    boolean deliver(String to, Elem stanza) {
        String bare = State.bare(to);
        List<Session> targets = new ArrayList<Session>();
        for (Session s : sessionsOf(bare)) {
            if (to.indexOf('/') < 0 || to.equalsIgnoreCase(s.fullJid())) {
                targets.add(s);
            }
        }
        if (targets.isEmpty() && to.indexOf('/') >= 0) {
            targets.addAll(sessionsOf(bare));
        }
        for (Session s : targets) {
            s.send(stanza.toXml());
        }
        if (!targets.isEmpty()) {
            return true;
        }
        User user = state.user(bare);
        if (user != null && "message".equals(stanza.name)) {
            Elem stored = stanza.copy();
            stored.add(Xml.elem("delay", "urn:xmpp:delay")).set("from", user.domain)
                    .set("stamp", Rpc.iso(System.currentTimeMillis()));
            synchronized (state) {
                user.offline.add(stored.toXml());
            }
            return true;
        }
        return false;
    }

    static Elem iq(String type, String id, String from, String to) {
        return Xml.elem("iq", Xml.CLIENT).set("type", type).set("id", id).set("from", from).set("to", to);
    }

    static Elem result(Elem request) {
        return iq("result", request.attr("id"), request.attr("to"), request.attr("from"));
    }

    /** A stanza error: condition of urn:ietf:params:xml:ns:xmpp-stanzas, type cancel/modify/auth. */
    static Elem error(Elem request, String type, String condition) {
        Elem reply = Xml.elem(request.name, Xml.CLIENT).set("type", "error").set("id", request.attr("id"))
                .set("from", request.attr("to")).set("to", request.attr("from"));
        reply.add(Xml.elem("error", Xml.CLIENT)).set("type", type).add(Xml.elem(condition, NS_STANZAS));
        return reply;
    }

    /** The SDK's own error form: a management-error with the code and name of the SDK's error. */
    static Elem managementError(Elem request, int code, String name) {
        Elem reply = iq("error", request.attr("id"), request.attr("to"), request.attr("from"));
        reply.add(Xml.elem("error", Xml.CLIENT)).set("type", "cancel").add(Xml.elem("management-error", NS_MGMT))
                .set("code", String.valueOf(code)).set("name", name);
        return reply;
    }

    // ---------------------------------------------------------------- presence

    void broadcastPresence(Session from, Elem presence) {
        User user = state.user(from.bareJid());
        List<String> watchers = new ArrayList<String>();
        if (user != null) {
            synchronized (state) {
                for (RosterItem item : user.roster.values()) {
                    if (item.receivesFrom() && !user.blocked.contains(State.key(item.jid))) {
                        watchers.add(item.jid);
                    }
                }
            }
        }
        Elem out = presence.copy().set("from", from.fullJid());
        for (Session s : sessionsOf(from.bareJid())) {
            s.send(out.copy().set("to", s.fullJid()).toXml());
        }
        for (String watcher : watchers) {
            for (Session s : sessionsOf(watcher)) {
                s.send(out.copy().set("id", null).set("to", s.fullJid()).toXml());
            }
        }
    }

    /** Sends to a session the current presence of everyone its user is subscribed to. */
    void sendContactPresences(Session to) {
        User user = state.user(to.bareJid());
        if (user == null) {
            return;
        }
        List<String> contacts = new ArrayList<String>();
        synchronized (state) {
            for (RosterItem item : user.roster.values()) {
                if (item.sendsTo()) {
                    contacts.add(item.jid);
                }
            }
        }
        for (String contact : contacts) {
            sendPresenceOf(contact, to);
        }
    }

    void sendPresenceOf(String contact, Session to) {
        User other = state.user(contact);
        if (other != null && other.blocked.contains(State.key(to.bareJid()))) {
            return;
        }
        for (Session s : sessionsOf(contact)) {
            if (s.presence != null) {
                to.send(s.presence.copy().set("id", null).set("from", s.fullJid()).set("to", to.fullJid()).toXml());
            }
        }
    }

    private void directedPresence(Session from, Elem presence) {
        String type = presence.attr("type");
        String to = State.bare(presence.attr("to"));
        User me = state.user(from.bareJid());
        User other = state.user(to);
        if (me == null) {
            return;
        }
        if (other == null) {
            from.send(error(presence, "cancel", "item-not-found").toXml());
            return;
        }
        String myJid = from.bareJid();
        if ("subscribe".equals(type)) {
            // Approved by the server: the reply (with the request's id) is the contact's
            // "subscribed", the contact learns it has a new watcher, and its presence follows.
            synchronized (state) {
                RosterItem mine = item(me, other.jid());
                mine.subscription = mine.receivesFrom() ? "both" : "to";
                mine.ask = null;
                RosterItem theirs = item(other, myJid);
                theirs.subscription = theirs.sendsTo() ? "both" : "from";
            }
            deliver(other.jid(), Xml.elem("presence", Xml.CLIENT).set("type", "subscribe").set("from", myJid).set("to", other.jid()));
            from.send(Xml.elem("presence", Xml.CLIENT).set("type", "subscribed").set("id", presence.attr("id"))
                    .set("from", other.jid()).set("to", from.fullJid()).toXml());
            pushRoster(me, other.jid());
            pushRoster(other, myJid);
            sendPresenceOf(other.jid(), from);
        } else if ("subscribed".equals(type)) {
            synchronized (state) {
                RosterItem mine = item(me, other.jid());
                mine.subscription = mine.sendsTo() ? "both" : "from";
                RosterItem theirs = item(other, myJid);
                theirs.subscription = theirs.receivesFrom() ? "both" : "to";
                theirs.ask = null;
            }
            deliver(other.jid(), presence.copy().set("from", myJid).set("to", other.jid()));
            // Answered to the sender with its id, as the SDK waits for an answer to each presence.
            from.send(presence.copy().set("from", other.jid()).set("to", from.fullJid()).toXml());
            pushRoster(me, other.jid());
            pushRoster(other, myJid);
            for (Session s : sessionsOf(other.jid())) {
                sendPresenceOf(myJid, s);
            }
        } else if ("unsubscribe".equals(type) || "unsubscribed".equals(type)) {
            boolean mineOut = "unsubscribe".equals(type);
            synchronized (state) {
                RosterItem mine = item(me, other.jid());
                RosterItem theirs = item(other, myJid);
                if (mineOut) {
                    mine.subscription = mine.receivesFrom() ? "from" : "none";
                    theirs.subscription = theirs.sendsTo() ? "to" : "none";
                } else {
                    mine.subscription = mine.sendsTo() ? "to" : "none";
                    theirs.subscription = theirs.receivesFrom() ? "from" : "none";
                }
            }
            deliver(other.jid(), presence.copy().set("from", myJid).set("to", other.jid()));
            from.send(presence.copy().set("from", other.jid()).set("to", from.fullJid()).toXml());
            pushRoster(me, other.jid());
            pushRoster(other, myJid);
        } else if ("probe".equals(type)) {
            RosterItem mine = me.roster.get(State.key(other.jid()));
            if (mine != null && mine.sendsTo()) {
                sendPresenceOf(other.jid(), from);
            }
        } else {
            // Directed available/unavailable presence.
            if (!other.blocked.contains(State.key(myJid))) {
                deliver(to, presence.copy().set("from", from.fullJid()));
            }
        }
    }

    static RosterItem item(User user, String jid) {
        RosterItem item = user.roster.get(State.key(jid));
        if (item == null) {
            item = new RosterItem(State.bare(jid));
            user.roster.put(State.key(jid), item);
        }
        return item;
    }

    // ---------------------------------------------------------------- roster

    static Elem rosterItem(RosterItem item, User contact) {
        Elem e = Xml.elem("item", "jabber:iq:roster").set("jid", item.jid).set("subscription", item.subscription)
                .set("ask", item.ask).set("source", "elvavo").set("verified", String.valueOf(contact != null && !contact.identities.isEmpty()));
        if (item.name != null) {
            e.set("name", item.name);
        } else if (contact != null && contact.profile.get(Management.PROFILE_NAME) != null) {
            e.set("name", contact.profile.get(Management.PROFILE_NAME));
        }
        for (String g : item.groups) {
            e.add(Xml.elem("group", "jabber:iq:roster")).text(g);
        }
        if (contact != null && contact.profile.get(Management.PROFILE_STATUS) != null) {
            e.add(Xml.elem("status", "jabber:iq:roster")).text(contact.profile.get(Management.PROFILE_STATUS));
        }
        for (Map.Entry<String, String[]> n : item.nativeContacts.entrySet()) {
            Elem nativeContact = e.add(Xml.elem("nativeContact", "jabber:iq:roster")).set("uid", n.getKey());
            nativeContact.add(Xml.elem("phoneNumber", "jabber:iq:roster")).text(n.getValue()[0]);
            nativeContact.add(Xml.elem("normalizedPhoneNumber", "jabber:iq:roster")).text(n.getValue()[1]);
        }
        if (contact != null && !contact.profile.isEmpty()) {
            // The contact's profile (its name, image...), as the roster's extended details.
            Elem profile = e.add(Xml.elem("profile", "urn:elvavo:user:profile"));
            for (Map.Entry<String, String> a : contact.profile.entrySet()) {
                profile.add(Xml.elem("attribute", "urn:elvavo:user:profile")).set("name", a.getKey()).text(a.getValue());
            }
        }
        return e;
    }

    private void pushRoster(User user, String jid) {
        RosterItem item;
        synchronized (state) {
            item = user.roster.get(State.key(jid));
        }
        if (item == null) {
            return;
        }
        synchronized (state) {
            user.rosterVersion++;
        }
        Elem query = Xml.elem("query", "jabber:iq:roster");
        query.add(rosterItem(item, state.user(jid)));
        for (Session s : sessionsOf(user.jid())) {
            if (s.rosterRequested) {
                Elem push = iq("set", "push" + state.nextId(), null, s.fullJid()).with(query.copy());
                s.send(push.toXml());
            }
        }
    }

    private void roster(Session session, Elem iq) {
        User user = state.user(session.bareJid());
        Elem query = iq.first();
        if (user == null) {
            session.send(error(iq, "auth", "not-authorized").toXml());
            return;
        }
        if ("get".equals(iq.attr("type"))) {
            session.rosterRequested = true;
            Elem result = result(iq);
            Elem out = result.add(Xml.elem("query", "jabber:iq:roster"));
            String version;
            synchronized (state) {
                for (RosterItem item : user.roster.values()) {
                    if (!"none".equals(item.subscription) || item.ask != null || !item.groups.isEmpty() || item.name != null) {
                        out.add(rosterItem(item, state.user(item.jid)));
                    }
                }
                version = String.valueOf(user.rosterVersion);
            }
            out.set("ver", version);
            if (query.attr("source") != null) {
                out.set("source", query.attr("source"));
            }
            session.send(result.toXml());
            return;
        }
        List<String> changed = new ArrayList<String>();
        synchronized (state) {
            for (Elem e : query.all("item")) {
                String jid = State.bare(e.attr("jid"));
                if (jid == null) {
                    continue;
                }
                if ("remove".equals(e.attr("subscription"))) {
                    user.roster.remove(State.key(jid));
                    user.rosterVersion++;
                    User other = state.user(jid);
                    if (other != null) {
                        RosterItem theirs = other.roster.get(State.key(user.jid()));
                        if (theirs != null) {
                            theirs.subscription = "none";
                        }
                    }
                } else {
                    RosterItem item = item(user, jid);
                    item.name = e.attr("name");
                    item.groups.clear();
                    for (Elem g : e.all("group")) {
                        item.groups.add(g.text());
                    }
                }
                changed.add(jid);
            }
        }
        session.send(result(iq).toXml());
        for (String jid : changed) {
            RosterItem item = user.roster.get(State.key(jid));
            if (item == null) {
                Elem query2 = Xml.elem("query", "jabber:iq:roster");
                query2.add(Xml.elem("item", "jabber:iq:roster")).set("jid", jid).set("subscription", "remove");
                for (Session s : sessionsOf(user.jid())) {
                    s.send(iq("set", "push" + state.nextId(), null, s.fullJid()).with(query2.copy()).toXml());
                }
            } else {
                pushRoster(user, jid);
            }
        }
    }

    // ---------------------------------------------------------------- blocking, last activity

    private void blocking(Session session, Elem iq) {
        User user = state.user(session.bareJid());
        Elem payload = iq.first();
        if (user == null) {
            session.send(error(iq, "auth", "not-authorized").toXml());
            return;
        }
        String what = payload.local();
        if ("blocklist".equals(what)) {
            Elem result = result(iq);
            Elem list = result.add(Xml.elem("blocklist", "urn:xmpp:blocking"));
            synchronized (state) {
                for (String jid : user.blocked) {
                    list.add(Xml.elem("item", "urn:xmpp:blocking")).set("jid", jid);
                }
            }
            session.send(result.toXml());
            return;
        }
        List<Elem> items = payload.all("item");
        synchronized (state) {
            if ("block".equals(what)) {
                for (Elem item : items) {
                    user.blocked.add(State.key(State.bare(item.attr("jid"))));
                }
            } else if (items.isEmpty()) {
                user.blocked.clear();
            } else {
                for (Elem item : items) {
                    user.blocked.remove(State.key(State.bare(item.attr("jid"))));
                }
            }
        }
        Elem result = result(iq);
        result.add(payload.copy());
        session.send(result.toXml());
        for (Session s : sessionsOf(user.jid())) {
            if (s != session) {
                s.send(iq("set", "push" + state.nextId(), null, s.fullJid()).with(payload.copy()).toXml());
            }
        }
    }

    private void lastActivity(Session session, Elem iq) {
        String to = iq.attr("to");
        User other = to == null ? null : state.user(to);
        if (other == null) {
            session.send(error(iq, "cancel", "item-not-found").toXml());
            return;
        }
        long seconds = isOnline(other.jid()) ? 0 : (System.currentTimeMillis() - other.lastSeen) / 1000L;
        Elem result = result(iq);
        result.add(Xml.elem("query", "jabber:iq:last")).set("seconds", String.valueOf(seconds));
        session.send(result.toXml());
    }

    private void offlineFetch(Session session, Elem iq) {
        User user = state.user(session.bareJid());
        List<String> stored = new ArrayList<String>();
        if (user != null) {
            synchronized (state) {
                stored.addAll(user.offline);
                user.offline.clear();
            }
        }
        for (String stanza : stored) {
            session.send(stanza);
        }
        session.send(result(iq).toXml());
    }

    // ---------------------------------------------------------------- messages

    private void message(Session session, Elem message) {
        String to = message.attr("to");
        String id = message.attr("id");
        message.set("from", session.fullJid());
        if (to == null) {
            return;
        }
        if (State.node(to) != null && State.node(to).matches("\\+?[0-9]+") && State.domain(to).startsWith("sms.")) {
            sms(session, message);
            return;
        }
        User sender = state.user(session.bareJid());
        Elem addresses = message.child("addresses", NS_ADDRESS);
        boolean multicast = to.startsWith("multicast") || State.node(to) == null;
        // A message naming a group of its sender (info/room) goes to the group's members.
        List<String> members = multicast ? groups.groupMessage(session.bareJid(), message) : new ArrayList<String>();
        boolean accepted;
        if ((addresses != null || !members.isEmpty()) && multicast) {
            // Multicast (the SDK's group messages): one copy to each member and address, bcc
            // addresses stripped from the copies, and one back to the sender (the SDK drops what
            // it already holds and applies the rest, e.g. a new subject or theme, from it).
            List<String> recipients = new ArrayList<String>(members);
            for (Elem address : addresses == null ? new ArrayList<Elem>() : addresses.all("address")) {
                String jid = State.bare(address.attr("jid"));
                if (jid != null && !jid.equalsIgnoreCase(session.bareJid()) && !recipients.contains(jid)) {
                    recipients.add(jid);
                }
            }
            Elem copy = message.copy();
            Elem copyAddresses = copy.child("addresses", NS_ADDRESS);
            for (Elem address : copyAddresses == null ? new ArrayList<Elem>() : new ArrayList<Elem>(copyAddresses.children)) {
                if ("bcc".equals(address.attr("type"))) {
                    copyAddresses.children.remove(address);
                } else {
                    address.set("delivered", "true");
                }
            }
            if (copyAddresses != null && copyAddresses.children.isEmpty()) {
                copy.children.remove(copyAddresses);
            }
            accepted = true;
            for (String recipient : recipients) {
                if (!blockedBetween(sender, recipient)) {
                    deliver(recipient, copy.copy().set("to", recipient));
                }
            }
            deliver(session.bareJid(), copy.copy().set("to", session.bareJid()));
        } else {
            User recipient = state.user(to);
            if (recipient == null && State.node(to) != null) {
                session.send(error(message, "cancel", "item-not-found").toXml());
                return;
            }
            accepted = true;
            if (recipient != null && !blockedBetween(sender, recipient.jid())) {
                deliver(to, message);
            }
        }
        if (accepted && id != null && message.child("request", NS_SERVER_RECEIPTS) != null) {
            Elem receipt = Xml.elem("message", Xml.CLIENT).set("id", id).set("from", State.bare(to)).set("to", session.fullJid());
            receipt.add(Xml.elem("received", NS_SERVER_RECEIPTS)).set("id", id);
            session.send(receipt.toXml());
        }
    }

    /**
     * The SMS gateway: a message to a phone number at sms.<domain> (the SDK's SMS rooms address
     * their member so, by its E.164 number) is sent as SMS in parts of 160 characters (153 when
     * split), or 70 (67) when it needs UCS-2; the server receipt follows, then the SMS receipt with
     * the parts and the cost from the SMS rate table, or every part failed when no rate covers the
     * number.
     */
    private void sms(Session session, Elem message) {
        String id = message.attr("id");
        String to = message.attr("to");
        String body = message.childText("body") == null ? "" : message.childText("body");
        boolean gsm = body.matches("[\\x20-\\x7E\\n\\r]*");
        int single = gsm ? 160 : 70;
        int part = gsm ? 153 : 67;
        int parts = body.length() <= single ? 1 : (body.length() + part - 1) / part;
        String rate = Rpc.smsRate(State.node(to));
        if (id == null) {
            return;
        }
        Elem received = Xml.elem("message", Xml.CLIENT).set("id", id).set("from", to).set("to", session.fullJid());
        received.add(Xml.elem("received", NS_SERVER_RECEIPTS)).set("id", id);
        session.send(received.toXml());
        Elem reply = Xml.elem("message", Xml.CLIENT).set("id", id).set("from", to).set("to", session.fullJid());
        Elem receipt = reply.add(Xml.elem("receipt", "urn:elvavo:sms"));
        receipt.add(Xml.elem("status", "urn:elvavo:sms")).text(rate == null ? "failed" : "success");
        receipt.add(Xml.elem("segment-count", "urn:elvavo:sms")).text(String.valueOf(parts));
        receipt.add(Xml.elem("failed-segment-count", "urn:elvavo:sms")).text(rate == null ? String.valueOf(parts) : "0");
        receipt.add(Xml.elem("code", "urn:elvavo:sms")).text(rate == null ? "-2" : "0");
        receipt.add(Xml.elem("cost", "urn:elvavo:sms")).text(rate == null ? "0"
                : new java.math.BigDecimal(rate).multiply(java.math.BigDecimal.valueOf(parts)).toPlainString());
        session.send(reply.toXml());
    }

    private boolean blockedBetween(User sender, String recipient) {
        User other = state.user(recipient);
        synchronized (state) {
            return (other != null && sender != null && other.blocked.contains(State.key(sender.jid())))
                    || (sender != null && sender.blocked.contains(State.key(recipient)));
        }
    }

    // ---------------------------------------------------------------- iq dispatch

    private void iqStanza(Session session, Elem iq) throws Exception {
        String type = iq.attr("type");
        Elem payload = iq.first();
        String to = iq.attr("to");
        if ("result".equals(type) || "error".equals(type)) {
            // Answers of one client to another's request.
            if (to != null && State.node(to) != null) {
                deliver(to, iq.set("from", session.fullJid()));
            }
            return;
        }
        if (payload == null) {
            session.send(error(iq, "modify", "bad-request").toXml());
            return;
        }
        String ns = payload.ns == null ? "" : payload.ns;
        String name = payload.local();
        if ("ping".equals(name) && "urn:xmpp:ping".equals(ns)) {
            session.send(result(iq).toXml());
        } else if ("session".equals(name) && NS_SESSION.equals(ns)) {
            session.send(result(iq).toXml());
        } else if ("elvavo-request".equals(name) && NS_MGMT.equals(ns)) {
            management.handle(session, iq);
        } else if ("query".equals(name) && "urn:elvavo:rpc".equals(ns)) {
            rpc.handle(session, iq);
        } else if ("urn:elvavo:group".equals(ns) || ("query".equals(name) && "jabber:iq:search".equals(ns))) {
            groups.handle(session, iq);
        } else if ("allocate".equals(name) && "urn:elvavo:filesharing".equals(ns)) {
            fileServer.allocate(session, iq);
        } else if ("offline".equals(name) && "http://jabber.org/protocol/offline".equals(ns)) {
            offlineFetch(session, iq);
        } else if ("urn:xmpp:blocking".equals(ns)) {
            blocking(session, iq);
        } else if ("query".equals(name) && "jabber:iq:last".equals(ns)) {
            lastActivity(session, iq);
        } else if ("query".equals(name) && "jabber:iq:roster".equals(ns)) {
            roster(session, iq);
        } else if (to != null && State.node(to) != null && state.user(to) != null) {
            deliver(to, iq.set("from", session.fullJid()));
        } else {
            session.send(error(iq, "cancel", "feature-not-implemented").toXml());
        }
    }

    // ---------------------------------------------------------------- the connection

    final class Session implements Runnable {
        private final Socket socket;
        private Writer out;
        String domain;
        String username;
        String resource;
        boolean authenticated;
        boolean bound;
        boolean rosterRequested;
        /** The last broadcast available presence, null while unavailable. */
        volatile Elem presence;

        Session(Socket socket) {
            this.socket = socket;
        }

        String bareJid() {
            return username + "@" + domain;
        }

        String fullJid() {
            return bareJid() + "/" + resource;
        }

        boolean unregistered() {
            return username != null && username.startsWith("unreg+");
        }

        synchronized void send(String xml) {
            if (out == null) {
                return;
            }
            log("-> " + (username == null ? "?" : username) + ": " + xml);
            try {
                out.write(xml);
                out.flush();
            } catch (IOException e) {
                sessions.remove(this);
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // Closing anyway.
            }
        }

        @Override
        public void run() {
            try {
                out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                Xml.Splitter splitter = new Xml.Splitter(new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)));
                String piece;
                while ((piece = splitter.next()) != null) {
                    log("<- " + (username == null ? "?" : username) + ": " + piece);
                    if (piece.startsWith("</")) {
                        // Nothing more goes to this session: later messages are kept offline.
                        sessions.remove(this);
                        send("</stream:stream>");
                        break;
                    }
                    if (piece.startsWith("<stream")) {
                        openStream(Xml.attributesOf(piece));
                        continue;
                    }
                    Elem stanza;
                    try {
                        stanza = Xml.parse(piece);
                    } catch (Exception e) {
                        send("<stream:error><xml-not-well-formed xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
                        break;
                    }
                    try {
                        handle(stanza);
                    } catch (Exception e) {
                        log("failed on " + piece + ": " + e);
                        if (Boolean.getBoolean("localserver.xmpp.debug")) {
                            e.printStackTrace();
                        }
                        if ("iq".equals(stanza.name) && !"result".equals(stanza.attr("type")) && !"error".equals(stanza.attr("type"))) {
                            send(error(stanza, "wait", "internal-server-error").toXml());
                        }
                    }
                }
            } catch (IOException e) {
                log("session ended: " + e);
            } finally {
                ended();
            }
        }

        private void ended() {
            sessions.remove(this);
            close();
            if (bound) {
                User user = state.user(bareJid());
                if (user != null) {
                    user.lastSeen = System.currentTimeMillis();
                }
                if (presence != null) {
                    presence = null;
                    broadcastPresence(this, Xml.elem("presence", Xml.CLIENT).set("type", "unavailable"));
                }
            }
        }

        private void openStream(Map<String, String> header) {
            if (header.get("to") != null) {
                domain = header.get("to");
            }
            if (domain == null) {
                domain = HOST;
            }
            StringBuilder b = new StringBuilder();
            b.append("<?xml version='1.0' encoding='UTF-8'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' from='")
                    .append(Xml.escape(domain)).append("' id='").append(State.token().substring(0, 12)).append("' version='1.0'>");
            b.append("<stream:features>");
            if (!authenticated) {
                b.append("<mechanisms xmlns='").append(NS_SASL).append("'><mechanism>PLAIN</mechanism></mechanisms>");
            } else {
                b.append("<bind xmlns='").append(NS_BIND).append("'/><session xmlns='").append(NS_SESSION).append("'/>");
            }
            b.append("</stream:features>");
            send(b.toString());
        }

        private void handle(Elem stanza) throws Exception {
            String name = stanza.local();
            if (!authenticated) {
                if ("auth".equals(name) && NS_SASL.equals(stanza.ns)) {
                    auth(stanza);
                } else {
                    send("<stream:error><not-authorized xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
                    close();
                }
                return;
            }
            if (!bound) {
                Elem payload = stanza.first();
                if ("iq".equals(name) && payload != null && "bind".equals(payload.local()) && NS_BIND.equals(payload.ns)) {
                    bind(stanza, payload);
                } else if ("iq".equals(name)) {
                    send(error(stanza, "wait", "not-authorized").toXml());
                }
                return;
            }
            if ("iq".equals(name)) {
                iqStanza(this, stanza);
            } else if ("message".equals(name)) {
                message(this, stanza);
            } else if ("presence".equals(name)) {
                presence(stanza);
            }
            // Anything else (the client's ack of an ack) needs no answer.
        }

        private void auth(Elem auth) {
            if (!"PLAIN".equals(auth.attr("mechanism"))) {
                send("<failure xmlns='" + NS_SASL + "'><invalid-mechanism/></failure>");
                return;
            }
            String[] parts;
            try {
                parts = new String(Base64.getDecoder().decode(auth.text().trim()), StandardCharsets.UTF_8).split("\u0000", -1);
            } catch (IllegalArgumentException e) {
                send("<failure xmlns='" + NS_SASL + "'><incorrect-encoding/></failure>");
                return;
            }
            if (parts.length != 3) {
                send("<failure xmlns='" + NS_SASL + "'><malformed-request/></failure>");
                return;
            }
            String name = parts[1];
            String password = parts[2];
            if (name.indexOf('@') >= 0) {
                domain = State.domain(name);
                name = State.node(name);
            }
            boolean ok;
            if (name.toLowerCase(Locale.ROOT).startsWith("unreg+")) {
                // The device's signup connection: anyone may sign up.
                ok = true;
            } else {
                User user = state.user(name + "@" + domain);
                ok = user != null && (password.equals(user.password) || password.equals(user.ssoToken));
            }
            if (!ok) {
                send("<failure xmlns='" + NS_SASL + "'><not-authorized/></failure>");
                return;
            }
            username = name;
            authenticated = true;
            send("<success xmlns='" + NS_SASL + "'/>");
        }

        private void bind(Elem iq, Elem bind) {
            String requested = bind.childText("resource");
            resource = requested == null || requested.trim().isEmpty() ? State.token().substring(0, 8) : requested.trim();
            for (Session other : sessionsOf(bareJid())) {
                if (other.fullJid().equalsIgnoreCase(bareJid() + "/" + resource)) {
                    other.send("<stream:error><conflict xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
                    other.close();
                }
            }
            bound = true;
            sessions.add(this);
            Elem result = result(iq).set("from", null);
            result.add(Xml.elem("bind", NS_BIND)).add(Xml.elem("jid", NS_BIND)).text(fullJid());
            send(result.toXml());
        }

        private void presence(Elem presence) {
            String type = presence.attr("type");
            if (presence.attr("to") != null && !presence.attr("to").equalsIgnoreCase(domain)) {
                directedPresence(this, presence);
                return;
            }
            if (type == null || "available".equals(type)) {
                boolean first = this.presence == null;
                this.presence = presence.copy().set("to", null).set("id", null);
                broadcastPresence(this, presence);
                if (first) {
                    sendContactPresences(this);
                }
            } else if ("unavailable".equals(type)) {
                this.presence = null;
                User user = state.user(bareJid());
                if (user != null) {
                    user.lastSeen = System.currentTimeMillis();
                }
                broadcastPresence(this, presence);
            }
        }
    }
}
