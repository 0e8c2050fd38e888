// Local replacement (test source root) for the SDK's XMPP server, written from the SDK's callers
// (com.elvavo.channel.packet.sourcing.SourcingRequest, store.StoreIQ, management.messages.
// GetRatesQuery and the reply parser com.elvavo.channel.provider.ElvavoIQProvider): the rpc
// services. An iq set carries <query xmlns="urn:elvavo:rpc" node="..."> with a JSON body; the
// answer is the same element holding the JSON of the response type, or the management-error form.
//   node user.sourcing: find a user by phone number or PIN, find users near a location, mutual-friend
//     recommendations (leaving out users whose privacy preferences exclude them from that search),
//     removing a recommendation, reporting a user;
//   node store: checkout (a transaction for an item of the catalogue), claim, and the claimed items;
//   node rate: the rate table (call and SMS charging rates per destination, exchange rates).
package localserver.xmpp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import localserver.xmpp.Management.Failure;
import localserver.xmpp.State.RosterItem;
import localserver.xmpp.State.User;
import localserver.xmpp.XmppServer.Session;
import localserver.xmpp.Xml.Elem;

/**
 * handle parses the query's JSON and rejects a sender without an account, even for rates. It then
 * sends node "rate" to rates, "store" to store and every other node to sourcing; each returns a
 * response or throws Failure, which becomes the management-error reply. User data is read and
 * written under a lock on the shared State. Checkout transactions and claimed items are kept only
 * in this object's maps, so a claim is found only on the Rpc instance that made the checkout.
 */
final class Rpc {
    /** ISO 4217 numeric code of the currency the rates and credit are in (CNY). */
    static final int CURRENCY_CODE = 156;
    static final String CHARGING_ETAG = "charging-1";
    static final String EXCHANGE_ETAG = "exchange-1";
    /** The country the calls of this carrier go out from (the SBC's), which the rate table is for. */
    static final String ORIGIN_COUNTRY = "CN";

    /** Destination country (ISO code, calling code) -> call rate per minute, SMS rate per message. */
    private static final Object[][] RATES = {
            {"CN", "86", "0.10", "0.08"},
            {"HK", "852", "0.25", "0.20"},
            {"US", "1", "0.12", "0.10"},
            {"GB", "44", "0.30", "0.25"},
            {"JP", "81", "0.45", "0.35"},
    };

    /** The store's catalogue: item id -> price. */
    private static final Map<String, String> ITEMS = new LinkedHashMap<String, String>();

    static {
        ITEMS.put("credit.10", "10.00");
        ITEMS.put("credit.50", "50.00");
        ITEMS.put("sticker.pack.1", "6.00");
    }

    private final XmppServer server;
    private final State state;
    /** Checkout transactions: id -> {user jid, item}. */
    private final Map<String, String[]> transactions = new ConcurrentHashMap<String, String[]>();
    /** Claimed items (applyings) by user key. */
    private final Map<String, List<ObjectNode>> applyings = new ConcurrentHashMap<String, List<ObjectNode>>();

    Rpc(XmppServer server) {
        this.server = server;
        this.state = server.state;
    }

    static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    void handle(Session session, Elem iq) throws Exception {
        Elem query = iq.first();
        String node = query.attr("node");
        JsonNode request;
        try {
            request = Management.json.readTree(query.text().trim());
        } catch (Exception e) {
            request = null;
        }
        if (request == null || !request.isObject()) {
            session.send(XmppServer.managementError(iq, Management.BAD_REQUEST, "BAD_REQUEST").toXml());
            return;
        }
        User user = state.user(session.bareJid());
        ObjectNode response;
        try {
            if (user == null) {
                throw new Failure(Management.AUTHORIZATION_DENIED, "AUTHORIZATION_DENIED");
            }
            String type = request.path("@type").asText("");
            if ("rate".equals(node)) {
                response = rates(request);
            } else if ("store".equals(node)) {
                response = store(user, type, request);
            } else {
                response = sourcing(user, type, request);
            }
        } catch (Failure f) {
            session.send(XmppServer.managementError(iq, f.code, f.name).toXml());
            return;
        }
        if (request.hasNonNull("requestId")) {
            response.put("requestId", request.get("requestId").asText());
        }
        Elem reply = XmppServer.result(iq);
        reply.add(Xml.elem("query", "urn:elvavo:rpc")).set("node", node).text(Management.json.writeValueAsString(response));
        session.send(reply.toXml());
    }

    // ---------------------------------------------------------------- user sourcing

    private ObjectNode sourcing(User user, String type, JsonNode request) throws Failure {
        if ("FindSingleUserRequest".equals(type)) {
            String value = request.path("attributeValue").asText(null);
            User found = null;
            boolean byPin = "PIN".equals(request.path("attributeType").asText());
            if (byPin) {
                found = state.findByPin(value);
            } else if (value != null) {
                String e164 = value.startsWith("+") ? value : "+" + value;
                found = state.findByIdentity(e164);
            }
            // Nor is one found who blocked the searcher or keeps that number or PIN out of search.
            if (found == null || found.blocked.contains(State.key(user.jid()))
                    || excludes(found, byPin ? "direct.pin" : "direct.phone")) {
                throw new Failure(27, "UNKNOWN_USER");
            }
            ObjectNode r = Management.typed("FindSingleUserResponse");
            r.set("result", details(user, found));
            return r;
        }
        if ("FindUsersByLocationRequest".equals(type)) {
            double lat = request.path("currentLatitude").asDouble();
            double lon = request.path("currentLongitude").asDouble();
            double radius = request.path("requiredRadius").asDouble();
            synchronized (state) {
                user.latitude = lat;
                user.longitude = lon;
            }
            ObjectNode r = Management.typed("FindUsersByLocationResponse");
            ArrayNode list = r.putArray("recommendations");
            for (User other : state.allUsers()) {
                if (other == user || other.latitude == null || other.blocked.contains(State.key(user.jid()))
                        || excludes(other, "location")) {
                    continue;
                }
                double distance = distanceKm(lat, lon, other.latitude, other.longitude);
                if (distance <= radius) {
                    ObjectNode d = details(user, other);
                    d.put("distance", distance);
                    list.add(d);
                }
            }
            return r;
        }
        if ("GetRecommendationsRequest".equals(type)) {
            ObjectNode r = Management.typed("GetRecommendationsResponse");
            ArrayNode list = r.putArray("recommendations");
            for (User other : mutualFriends(user)) {
                if (excludes(other, "contacts")) {
                    continue;
                }
                ObjectNode rec = list.addObject();
                rec.put("username", other.username);
                rec.put("carrierName", other.domain);
                rec.put("reason", "MUTUAL_FRIENDS");
                rec.put("verified", !other.identities.isEmpty());
                rec.put("promoted", false);
                rec.set("attributes", Management.attributes(other.profile));
            }
            return r;
        }
        if ("RemoveRecommendationRequest".equals(type) || "ReportUserRequest".equals(type)) {
            String target = request.path("targetUsername").asText("") + "@" + request.path("targetCarrierName").asText("");
            User other = state.user(target);
            if (other == null) {
                throw new Failure(27, "UNKNOWN_USER");
            }
            synchronized (state) {
                if ("ReportUserRequest".equals(type)) {
                    other.reportedBy.add(State.key(user.jid()));
                } else {
                    user.removedRecommendations.add(State.key(other.jid()));
                }
            }
            return Management.typed("ReportUserRequest".equals(type) ? "ReportUserResponse" : "RemoveRecommendationResponse");
        }
        throw new Failure(Management.GENERIC_OPERATION_NOT_DEFINED, "GENERIC_OPERATION_NOT_DEFINED");
    }

    /** Whether a user's privacy preferences keep it out of a kind of search. */
    private boolean excludes(User user, String search) {
        synchronized (state) {
            return "true".equals(user.preferences.get("com.elvavo.privacy.exclude.search." + search));
        }
    }

    private ObjectNode details(User me, User other) {
        ObjectNode d = Management.json.createObjectNode();
        d.put("username", other.username);
        d.put("carrierName", other.domain);
        synchronized (state) {
            d.set("attributes", Management.attributes(other.profile));
            RosterItem item = me.roster.get(State.key(other.jid()));
            d.put("friend", item != null && !"none".equals(item.subscription));
        }
        return d;
    }

    /** Contacts of my contacts who are not my contacts (nor me), in order of first sight. */
    private List<User> mutualFriends(User user) {
        Set<String> result = new LinkedHashSet<String>();
        synchronized (state) {
            for (RosterItem mine : user.roster.values()) {
                User friend = state.users.get(State.key(mine.jid));
                if (friend == null || "none".equals(mine.subscription)) {
                    continue;
                }
                for (RosterItem theirs : friend.roster.values()) {
                    String key = State.key(theirs.jid);
                    if (!"none".equals(theirs.subscription) && !key.equals(State.key(user.jid()))
                            && !user.roster.containsKey(key) && !user.removedRecommendations.contains(key)) {
                        result.add(key);
                    }
                }
            }
        }
        List<User> users = new ArrayList<User>();
        for (String key : result) {
            User u = state.user(key);
            if (u != null) {
                users.add(u);
            }
        }
        return users;
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---------------------------------------------------------------- store

    private ObjectNode store(User user, String type, JsonNode request) throws Failure {
        if ("CheckoutRequest".equals(type)) {
            String item = request.path("item").asText(null);
            if (item == null || !ITEMS.containsKey(item)) {
                throw new Failure(Management.BAD_REQUEST, "BAD_REQUEST");
            }
            String id = "t" + state.nextId();
            transactions.put(id, new String[] {user.jid(), item});
            ObjectNode r = Management.typed("CheckoutResponse");
            r.put("transactionId", id);
            return r;
        }
        if ("ClaimRequest".equals(type)) {
            String id = request.path("transactionId").asText(null);
            String[] transaction = id == null ? null : transactions.get(id);
            // A claim needs the payment's proof among its attributes.
            if (transaction == null || !transaction[0].equalsIgnoreCase(user.jid()) || request.path("attributes").size() == 0) {
                throw new Failure(Management.AUTHORIZATION_DENIED, "AUTHORIZATION_DENIED");
            }
            transactions.remove(id);
            if (transaction[1].startsWith("credit.")) {
                synchronized (state) {
                    user.balance += Double.parseDouble(ITEMS.get(transaction[1]));
                }
                pushBalance(user);
            }
            ObjectNode r = Management.typed("ClaimResponse");
            ObjectNode applying = r.putObject("applying");
            applying.put("transactionId", id);
            applying.put("item", transaction[1]);
            applying.put("consumable", transaction[1].startsWith("credit."));
            applying.put("purchaseTimestamp", iso(System.currentTimeMillis()));
            synchronized (applyings) {
                List<ObjectNode> mine = applyings.get(State.key(user.jid()));
                if (mine == null) {
                    mine = new ArrayList<ObjectNode>();
                    applyings.put(State.key(user.jid()), mine);
                }
                mine.add(applying.deepCopy());
            }
            return r;
        }
        if ("GetMyApplyingsRequest".equals(type)) {
            ObjectNode r = Management.typed("GetMyApplyingsResponse");
            ArrayNode list = r.putArray("applyings");
            synchronized (applyings) {
                List<ObjectNode> mine = applyings.get(State.key(user.jid()));
                if (mine != null) {
                    list.addAll(mine);
                }
            }
            return r;
        }
        if ("GetCategoriesRequest".equals(type)) {
            ObjectNode r = Management.typed("GetCategoriesResponse");
            r.putArray("categories");
            return r;
        }
        throw new Failure(Management.GENERIC_OPERATION_NOT_DEFINED, "GENERIC_OPERATION_NOT_DEFINED");
    }

    /**
     * Tells the user's devices the new credit: a system message whose body is the balance
     * notification (c.m.n.b.i), its expiry in seconds since 1900.
     */
    private void pushBalance(User user) {
        ObjectNode notification = Management.json.createObjectNode();
        notification.put("type", "c.m.n.b.i");
        ArrayNode attributes = notification.putArray("attributes");
        ObjectNode credit = Management.credit(user);
        String[][] values = {
                {"balance", credit.get("currentBalance").asText()},
                {"currency", credit.get("currencyCode").asText()},
                {"expirationDate", String.valueOf(user.creditExpiry / 1000 + 2208988800L)},
                {"accountStatus", credit.get("accountStatus").asText()},
                {"creditStatus", credit.get("creditStatus").asText()}};
        for (String[] value : values) {
            attributes.addObject().put("name", value[0]).put("value", value[1]);
        }
        Elem message = Xml.elem("message", Xml.CLIENT).set("id", "push" + state.nextId()).set("type", "normal")
                .set("from", user.domain).set("to", user.jid());
        message.add(Xml.elem("body", Xml.CLIENT)).text(notification.toString());
        message.add(Xml.elem("tags", "urn:elvavo")).text("system");
        server.deliver(user.jid(), message);
    }

    // ---------------------------------------------------------------- rates

    private ObjectNode rates(JsonNode request) {
        ObjectNode r = Management.typed("GetRatesResponse");
        r.put("chargingRateEtag", CHARGING_ETAG);
        r.put("exchangeRateEtag", EXCHANGE_ETAG);
        String origin = request.path("originCountryCode").asText(ORIGIN_COUNTRY);
        ArrayNode charging = r.putArray("chargingRates");
        charging.add(table("OFFNET_CALL", 2, "min", origin));
        charging.add(table("SMS", 3, "sms", origin));
        ArrayNode exchange = r.putArray("exchangeRates");
        ObjectNode ex = exchange.addObject();
        ex.put("id", "exchange");
        ex.put("carrier", request.path("carrierName").asText(""));
        ArrayNode list = ex.putArray("rates");
        ObjectNode same = list.addObject();
        same.put("fromCurrency", CURRENCY_CODE);
        same.put("toCurrency", CURRENCY_CODE);
        same.put("rate", "1");
        same.put("precision", 2);
        same.put("displayFormatInDollar", "¥%s");
        same.put("displayFormatInCent", "%s分");
        ObjectNode usd = list.addObject();
        usd.put("fromCurrency", CURRENCY_CODE);
        usd.put("toCurrency", 840);
        usd.put("rate", "0.14");
        usd.put("precision", 2);
        usd.put("displayFormatInDollar", "$%s");
        usd.put("displayFormatInCent", "%s¢");
        return r;
    }

    /** The SMS rate (per message) to a number in E.164 form, by its longest matching prefix; null when none. */
    static String smsRate(String number) {
        String digits = number.startsWith("+") ? number.substring(1) : number;
        String rate = null;
        int matched = 0;
        for (Object[] row : RATES) {
            String prefix = (String) row[1];
            if (digits.startsWith(prefix) && prefix.length() > matched) {
                rate = (String) row[3];
                matched = prefix.length();
            }
        }
        return rate;
    }

    private static ObjectNode table(String type, int column, String unit, String origin) {
        ObjectNode t = Management.json.createObjectNode();
        t.put("id", type.toLowerCase(Locale.ROOT));
        t.put("carrier", "");
        t.put("startDate", iso(0));
        t.put("endDate", iso(4102444800000L));
        t.put("type", type);
        t.put("currency", CURRENCY_CODE);
        ArrayNode rates = t.putArray("rates");
        for (Object[] row : RATES) {
            ObjectNode rate = rates.addObject();
            rate.put("destinationCountryCode", (String) row[0]);
            rate.put("name", (String) row[0]);
            rate.put("packageId", type.toLowerCase(Locale.ROOT) + "-" + row[0]);
            rate.put("homeArea", origin);
            rate.put("originArea", origin);
            rate.putArray("destinationPrefixes").add((String) row[1]);
            rate.put("connectionFee", "0");
            rate.put("rate", (String) row[column]);
            rate.put("rateUnit", unit);
            rate.put("blocked", false);
        }
        return t;
    }
}
