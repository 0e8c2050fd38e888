// Local replacement (test source root) for the SDK's XMPP server, written from the SDK's callers
// (com.elvavo.channel.packet.groupchat.*, com.elvavo.chat.GroupInfo / ElvavoChatMember, the group
// elements that com.elvavo.channel.provider.ElvavoMessageProvider reads, and
// com.m800.sdk.chat.impl.MultiUserChatRoomManagerImpl): groups in namespace urn:elvavo:group.
// create, invite, kick, changeroles, leave and properties change the group and are answered with
// <group id version/>; query answers <query><group .../></query>, membership answers every group of
// the user, the search (groups.example) a page of them in the same membership form; each change is
// told to the members, its actor included (the SDK applies changes only from these), by a groupchat
// message carrying joined, left, roles or properties (a new member gets the whole group in joined).
package localserver.xmpp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import localserver.xmpp.State.Group;
import localserver.xmpp.State.Member;
import localserver.xmpp.XmppServer.Session;
import localserver.xmpp.Xml.Elem;

final class Groups {
    static final String NS = "urn:elvavo:group";
    static final String CREATOR = "Creator";
    static final String ADMIN = "Admin";
    static final String MEMBER = "Member";

    private final XmppServer server;
    private final State state;

    Groups(XmppServer server) {
        this.server = server;
        this.state = server.state;
    }

    void handle(Session session, Elem iq) {
        Elem payload = iq.first();
        String what = payload.local();
        String me = session.bareJid();
        if (state.user(me) == null) {
            session.send(XmppServer.error(iq, "auth", "not-authorized").toXml());
            return;
        }
        if ("query".equals(what) && "jabber:iq:search".equals(payload.ns)) {
            search(session, iq, payload);
            return;
        }
        if ("create".equals(what)) {
            create(session, iq, payload);
            return;
        }
        if ("membership".equals(what)) {
            Elem result = XmppServer.result(iq);
            Elem list = result.add(Xml.elem("membership", NS));
            List<Group> mine = state.groupsOf(me);
            synchronized (state) {
                for (Group g : mine) {
                    list.add(info(g));
                }
            }
            Elem set = list.add(Xml.elem("set", "http://jabber.org/protocol/rsm"));
            set.add(Xml.elem("count", "http://jabber.org/protocol/rsm")).text(String.valueOf(mine.size()));
            session.send(result.toXml());
            return;
        }
        Group group = state.group(payload.attr("id"));
        Member self = group == null ? null : group.members.get(State.key(me));
        if (group == null || self == null) {
            session.send(XmppServer.error(iq, "cancel", "item-not-found").toXml());
            return;
        }
        if ("query".equals(what)) {
            Elem result = XmppServer.result(iq);
            Elem query = result.add(Xml.elem("query", NS)).set("id", group.id);
            synchronized (state) {
                query.add(info(group));
            }
            session.send(result.toXml());
            return;
        }
        boolean admin = CREATOR.equals(self.role) || ADMIN.equals(self.role);
        List<String> jids = new ArrayList<String>();
        for (Elem m : payload.all("member")) {
            if (m.attr("jid") != null) {
                jids.add(State.bare(m.attr("jid")));
            }
        }
        if ("invite".equals(what)) {
            List<String> added = new ArrayList<String>();
            synchronized (state) {
                for (String jid : jids) {
                    if (state.user(jid) != null && !group.members.containsKey(State.key(jid))) {
                        group.members.put(State.key(jid), new Member(jid, MEMBER));
                        added.add(jid);
                    }
                }
                group.touch();
            }
            answer(session, iq, group);
            Elem joined = Xml.elem("joined", NS);
            for (String jid : added) {
                joined.add(member(jid, MEMBER, "member"));
            }
            tell(group, me, joined, added);
            for (String jid : added) {
                Elem whole = Xml.elem("joined", NS);
                synchronized (state) {
                    whole.add(info(group));
                }
                send(group, me, jid, whole);
            }
        } else if ("kick".equals(what)) {
            if (!admin) {
                session.send(XmppServer.error(iq, "auth", "forbidden").toXml());
                return;
            }
            List<String> removed = new ArrayList<String>();
            synchronized (state) {
                for (String jid : jids) {
                    Member m = group.members.get(State.key(jid));
                    if (m != null && !CREATOR.equals(m.role)) {
                        group.members.remove(State.key(jid));
                        removed.add(jid);
                    }
                }
                group.touch();
            }
            answer(session, iq, group);
            Elem left = Xml.elem("left", NS);
            for (String jid : removed) {
                left.add(member(jid, MEMBER, "member"));
            }
            tell(group, me, left, new ArrayList<String>());
            for (String jid : removed) {
                send(group, me, jid, left.copy());
            }
        } else if ("leave".equals(what)) {
            synchronized (state) {
                group.members.remove(State.key(me));
                if (CREATOR.equals(self.role) && !group.members.isEmpty()) {
                    group.members.values().iterator().next().role = CREATOR;
                }
                if (group.members.isEmpty()) {
                    state.groups.remove(group.id);
                }
                group.touch();
            }
            answer(session, iq, group);
            Elem left = Xml.elem("left", NS).with(member(me, MEMBER, "member"));
            tell(group, me, left, new ArrayList<String>());
            send(group, me, me, left.copy());
        } else if ("changeroles".equals(what)) {
            if (!admin) {
                session.send(XmppServer.error(iq, "auth", "forbidden").toXml());
                return;
            }
            Elem roles = Xml.elem("roles", NS);
            synchronized (state) {
                for (Elem m : payload.all("member")) {
                    Member target = group.members.get(State.key(State.bare(m.attr("jid"))));
                    if (target != null && !CREATOR.equals(target.role)) {
                        target.role = "1".equals(m.attr("role")) ? ADMIN : MEMBER;
                        roles.add(member(target.jid, target.role, "member"));
                    }
                }
                group.touch();
            }
            answer(session, iq, group);
            tell(group, me, roles, new ArrayList<String>());
        } else if ("properties".equals(what)) {
            Elem changed = Xml.elem("properties", NS);
            synchronized (state) {
                for (Elem p : payload.all("property")) {
                    String name = p.attr("name");
                    String value = p.text().isEmpty() ? p.attr("value") : p.text();
                    if (name == null) {
                        continue;
                    }
                    if ("user".equals(p.attr("scope"))) {
                        Map<String, String> props = group.userProperties.get(State.key(me));
                        if (props == null) {
                            props = new java.util.LinkedHashMap<String, String>();
                            group.userProperties.put(State.key(me), props);
                        }
                        props.put(name, value);
                    } else {
                        group.properties.put(name, value);
                        changed.add(Xml.elem("property", NS)).set("name", name).set("value", value)
                                .set("setOn", String.valueOf(System.currentTimeMillis()));
                    }
                }
                group.touch();
            }
            answer(session, iq, group);
            if (!changed.children.isEmpty()) {
                tell(group, me, changed, new ArrayList<String>());
            }
        } else {
            session.send(XmppServer.error(iq, "cancel", "feature-not-implemented").toXml());
        }
    }

    private void create(Session session, Elem iq, Elem payload) {
        String me = session.bareJid();
        Group group;
        List<String> others = new ArrayList<String>();
        synchronized (state) {
            group = state.createGroup(session.domain);
            group.creator = me;
            group.members.put(State.key(me), new Member(me, CREATOR));
            Elem info = payload.child("group", null);
            if (info != null) {
                group.subject = info.childText("subject");
                for (Elem m : info.all("member")) {
                    String jid = State.bare(m.attr("jid"));
                    if (jid != null && state.user(jid) != null && !group.members.containsKey(State.key(jid))) {
                        group.members.put(State.key(jid), new Member(jid, MEMBER));
                        others.add(jid);
                    }
                }
                for (Elem p : info.all("property")) {
                    if (p.attr("name") != null) {
                        group.properties.put(p.attr("name"), p.text().isEmpty() ? p.attr("value") : p.text());
                    }
                }
            }
        }
        answer(session, iq, group);
        others.add(0, me);
        for (String jid : others) {
            Elem joined = Xml.elem("joined", NS);
            synchronized (state) {
                joined.add(info(group));
            }
            send(group, me, jid, joined);
        }
    }

    private void search(Session session, Elem iq, Elem query) {
        // Only the user's own groups can be found, in pages after the given id.
        Elem set = query.child("set", "http://jabber.org/protocol/rsm");
        int max = 10;
        String after = null;
        if (set != null) {
            try {
                max = Integer.parseInt(set.childText("max").trim());
            } catch (Exception ignored) {
                // Keeps the default page size.
            }
            after = set.childText("after");
        }
        List<Group> mine = state.groupsOf(session.bareJid());
        Elem result = XmppServer.result(iq);
        Elem out = result.add(Xml.elem("membership", NS));
        boolean started = after == null;
        String last = null;
        int n = 0;
        synchronized (state) {
            for (Group g : mine) {
                if (!started) {
                    started = g.id.equals(after);
                    continue;
                }
                if (n++ >= max) {
                    break;
                }
                out.add(info(g));
                last = g.id;
            }
        }
        Elem rsm = out.add(Xml.elem("set", "http://jabber.org/protocol/rsm"));
        if (last != null) {
            rsm.add(Xml.elem("last", "http://jabber.org/protocol/rsm")).text(last);
        }
        rsm.add(Xml.elem("count", "http://jabber.org/protocol/rsm")).text(String.valueOf(mine.size()));
        session.send(result.toXml());
    }

    /**
     * A multicast message of a member naming its group (info/room): one carrying group properties
     * (theme, image) or a new subject (the message's thread, as the SDK renames a group) changes
     * the group as well, and every message is stamped with the group's version. Returns the other
     * members, or an empty list when the message names no group of the sender.
     */
    List<String> groupMessage(String sender, Elem message) {
        List<String> others = new ArrayList<String>();
        Elem info = message.child("info", "urn:elvavo:message");
        Group group = info == null ? null : state.group(info.childText("room"));
        if (group == null || !group.members.containsKey(State.key(sender))) {
            return others;
        }
        Elem properties = message.child("properties", NS);
        String subject = message.childText("thread");
        synchronized (state) {
            if (subject != null) {
                group.subject = subject;
            }
            for (Elem p : properties == null ? new ArrayList<Elem>() : properties.all("property")) {
                if (p.attr("name") != null) {
                    group.properties.put(p.attr("name"), p.text().isEmpty() ? p.attr("value") : p.text());
                }
            }
            if (subject != null || properties != null) {
                group.touch();
            }
            for (Member m : group.members.values()) {
                if (!m.jid.equalsIgnoreCase(sender)) {
                    others.add(m.jid);
                }
            }
            message.add(Xml.elem("group", Xml.CLIENT)).set("version", String.valueOf(group.version));
        }
        return others;
    }

    private void answer(Session session, Elem iq, Group group) {
        Elem result = XmppServer.result(iq);
        result.add(Xml.elem("group", Xml.CLIENT)).set("id", group.id).set("version", String.valueOf(group.version));
        session.send(result.toXml());
    }

    static Elem member(String jid, String role, String element) {
        Elem m = Xml.elem(element, NS).set("jid", jid);
        if (ADMIN.equals(role)) {
            m.set("role", "1");
        }
        return m;
    }

    /** The group as GroupInfo reads it. The caller holds the state's lock. */
    static Elem info(Group g) {
        Elem e = Xml.elem("group", NS).set("id", g.id).set("version", String.valueOf(g.version))
                .set("createdOn", String.valueOf(g.created));
        for (Member m : g.members.values()) {
            if (CREATOR.equals(m.role)) {
                e.add(member(m.jid, m.role, "owner"));
            }
            // Everyone is a member (the SDK keeps the current user active by it), the creator as an admin.
            e.add(member(m.jid, CREATOR.equals(m.role) ? ADMIN : m.role, "member"));
        }
        if (g.subject != null) {
            e.add(Xml.elem("subject", NS)).text(g.subject);
        }
        for (Map.Entry<String, String> p : g.properties.entrySet()) {
            e.add(Xml.elem("property", NS)).set("name", p.getKey()).set("value", p.getValue());
        }
        return e;
    }

    /** Tells every member but those excluded about a change (the actor too: its client learns it so). */
    private void tell(Group group, String actor, Elem event, List<String> excluded) {
        List<String> members = new ArrayList<String>();
        synchronized (state) {
            for (Member m : group.members.values()) {
                if (!excluded.contains(m.jid)) {
                    members.add(m.jid);
                }
            }
        }
        for (String jid : members) {
            send(group, actor, jid, event.copy());
        }
    }

    private void send(Group group, String actor, String to, Elem event) {
        Elem message = Xml.elem("message", Xml.CLIENT).set("type", "groupchat").set("id", "grp" + state.nextId())
                .set("from", actor).set("to", to);
        message.add(Xml.elem("info", "urn:elvavo:message")).add(Xml.elem("room", "urn:elvavo:message")).text(group.id);
        message.add(event);
        message.add(Xml.elem("group", Xml.CLIENT)).set("version", String.valueOf(group.version));
        server.deliver(to, message);
    }
}
