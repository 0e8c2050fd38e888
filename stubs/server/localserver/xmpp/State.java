// Local replacement (test source root) for the SDK's XMPP server, written from the SDK's callers:
// the server's own state, kept in memory: the users that signup created (credentials, profile,
// preferences, identities, push tokens, roster, block list, offline messages, credit), the groups
// and the files uploaded to the file server.
package localserver.xmpp;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Holds every user, group, upload token and stored file in memory for one server run. Users are
 * keyed by lower-cased bare jid, and users and groups take numbers from one shared sequence
 * (usernames from 10000000 plus that number, group ids from "g" plus it). The synchronized methods
 * and the callers' synchronized (state) blocks share this object's monitor, which guards the plain
 * maps; upload tokens and files use concurrent maps instead.
 */
final class State {
    static final class User {
        final String username;
        final String domain;
        String password;
        String ssoToken;
        String deviceSecret;
        String deviceId;
        String applicationKey;
        String networkId;
        String language;
        final Map<String, String> profile = new LinkedHashMap<String, String>();
        final Map<String, String> preferences = new LinkedHashMap<String, String>();
        final Set<String> identities = new LinkedHashSet<String>();
        JsonNode pushTokens;
        final Map<String, RosterItem> roster = new LinkedHashMap<String, RosterItem>();
        /** Counts the roster's changes: the version a roster request is answered with. */
        long rosterVersion;
        final Set<String> blocked = new LinkedHashSet<String>();
        final List<String> offline = new ArrayList<String>();
        final Set<String> reportedBy = new LinkedHashSet<String>();
        final Set<String> removedRecommendations = new LinkedHashSet<String>();
        long lastSeen = System.currentTimeMillis();
        double balance;
        long creditExpiry;
        Double latitude;
        Double longitude;
        String pin;

        User(String username, String domain) {
            this.username = username;
            this.domain = domain;
        }

        String jid() {
            return username + "@" + domain;
        }
    }

    static final class RosterItem {
        final String jid;
        String name;
        String subscription = "none";
        String ask;
        final Set<String> groups = new LinkedHashSet<String>();
        /** The roster owner's address-book entries with this user's number: contact id -> {number, E.164}. */
        final Map<String, String[]> nativeContacts = new LinkedHashMap<String, String[]>();

        RosterItem(String jid) {
            this.jid = jid;
        }

        boolean sendsTo() {
            return "to".equals(subscription) || "both".equals(subscription);
        }

        boolean receivesFrom() {
            return "from".equals(subscription) || "both".equals(subscription);
        }
    }

    static final class Member {
        final String jid;
        String role;
        String nick;

        Member(String jid, String role) {
            this.jid = jid;
            this.role = role;
        }
    }

    static final class Group {
        final String id;
        String subject;
        String creator;
        long created = System.currentTimeMillis();
        long version = created;
        final Map<String, Member> members = new LinkedHashMap<String, Member>();
        final Map<String, String> properties = new LinkedHashMap<String, String>();
        /** Per-user properties (notification, smart-notification), keyed by jid then name. */
        final Map<String, Map<String, String>> userProperties = new LinkedHashMap<String, Map<String, String>>();

        Group(String id) {
            this.id = id;
        }

        void touch() {
            version = Math.max(version + 1, System.currentTimeMillis());
        }
    }

    static final class StoredFile {
        final String id;
        final String owner;
        final String name;
        final String contentType;
        final byte[] data;

        StoredFile(String id, String owner, String name, String contentType, byte[] data) {
            this.id = id;
            this.owner = owner;
            this.name = name;
            this.contentType = contentType;
            this.data = data;
        }
    }

    private static final SecureRandom random = new SecureRandom();

    final Map<String, User> users = new LinkedHashMap<String, User>();
    final Map<String, Group> groups = new LinkedHashMap<String, Group>();
    /** Upload tokens handed out by allocate: token -> jid of the user it was given to. */
    final Map<String, String> uploadTokens = new ConcurrentHashMap<String, String>();
    final Map<String, StoredFile> files = new ConcurrentHashMap<String, StoredFile>();
    private final AtomicLong sequence = new AtomicLong();

    static String key(String bareJid) {
        return bareJid == null ? null : bareJid.toLowerCase(Locale.ROOT);
    }

    static String bare(String jid) {
        if (jid == null) {
            return null;
        }
        int slash = jid.indexOf('/');
        return slash < 0 ? jid : jid.substring(0, slash);
    }

    static String node(String jid) {
        int at = jid == null ? -1 : jid.indexOf('@');
        return at < 0 ? null : jid.substring(0, at);
    }

    static String domain(String jid) {
        String bare = bare(jid);
        if (bare == null) {
            return null;
        }
        int at = bare.indexOf('@');
        return at < 0 ? bare : bare.substring(at + 1);
    }

    static String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder b = new StringBuilder();
        for (byte x : bytes) {
            b.append(String.format("%02x", x & 0xff));
        }
        return b.toString();
    }

    long nextId() {
        return sequence.incrementAndGet();
    }

    synchronized User user(String bareJid) {
        return users.get(key(bare(bareJid)));
    }

    synchronized User createUser(String domain) {
        User user = new User(String.valueOf(10000000L + nextId()), domain);
        users.put(key(user.jid()), user);
        return user;
    }

    synchronized void removeUser(User user) {
        users.remove(key(user.jid()));
    }

    synchronized User findByNetworkId(String applicationKey, String networkId, String domain) {
        for (User u : users.values()) {
            if (networkId != null && networkId.equals(u.networkId) && u.domain.equalsIgnoreCase(domain)
                    && (applicationKey == null || applicationKey.equals(u.applicationKey))) {
                return u;
            }
        }
        return null;
    }

    synchronized User findByIdentity(String e164) {
        for (User u : users.values()) {
            if (u.identities.contains(e164)) {
                return u;
            }
        }
        return null;
    }

    synchronized User findByPin(String pin) {
        for (User u : users.values()) {
            if (pin != null && pin.equalsIgnoreCase(u.pin)) {
                return u;
            }
        }
        return null;
    }

    synchronized Collection<User> allUsers() {
        return new ArrayList<User>(users.values());
    }

    synchronized Group group(String id) {
        return id == null ? null : groups.get(id);
    }

    synchronized Group createGroup(String domain) {
        Group g = new Group("g" + nextId());
        groups.put(g.id, g);
        return g;
    }

    synchronized List<Group> groupsOf(String bareJid) {
        List<Group> result = new ArrayList<Group>();
        for (Group g : groups.values()) {
            if (g.members.containsKey(key(bareJid))) {
                result.add(g);
            }
        }
        return result;
    }
}
