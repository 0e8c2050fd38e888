// Local replacement (test source root) for the SDK's XMPP server, written from the SDK's callers
// (com.m800.sdk.connect.AccountConnection, com.elvavo.connect.impl.ElvavoConnectImpl and
// ElvavoConnectMassMarketImpl, the DTOs in com.elvavo.management.messages): the management
// component. An iq set carries <elvavo-request xmlns="jabber:iq:elvavo:management"> with a JSON
// body naming its type in "@type"; the answer is <elvavo-response> with the JSON of the matching
// response type, or the management-error form.
package localserver.xmpp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import localserver.xmpp.State.User;
import localserver.xmpp.XmppServer.Session;
import localserver.xmpp.Xml.Elem;

final class Management {
    static final String PROFILE_PREFIX = "com.elvavo.user.profile.";
    static final String PROFILE_NAME = PROFILE_PREFIX + "name";
    static final String PROFILE_STATUS = PROFILE_PREFIX + "status";
    static final String PIN = "com.elvavo.user.pin";

    /** Codes (and names) of the SDK's ElvavoError that these answers use. */
    static final int INVALID_NUMBER_FORMAT = 0;
    static final int INVALID_CONFIRMATION_NUMBER = 2;
    static final int GENERIC_OPERATION_NOT_DEFINED = 14;
    static final int UNKNOWN_USER_AT_CARRIER = 15;
    static final int AUTHORIZATION_DENIED = 30;
    static final int BAD_REQUEST = 41;
    static final int IDENTITY_ALREADY_TAKEN = 53;

    static final ObjectMapper json = new ObjectMapper();

    private final XmppServer server;
    private final State state;

    Management(XmppServer server) {
        this.server = server;
        this.state = server.state;
    }

    void handle(Session session, Elem iq) throws Exception {
        String body = iq.first().text().trim();
        JsonNode request;
        try {
            request = json.readTree(body);
        } catch (Exception e) {
            session.send(XmppServer.managementError(iq, BAD_REQUEST, "BAD_REQUEST").toXml());
            return;
        }
        if (request == null || !request.isObject()) {
            session.send(XmppServer.managementError(iq, BAD_REQUEST, "BAD_REQUEST").toXml());
            return;
        }
        String type = request.path("@type").asText("");
        ObjectNode response;
        try {
            response = answer(session, type, (ObjectNode) request);
        } catch (Failure f) {
            session.send(XmppServer.managementError(iq, f.code, f.name).toXml());
            return;
        }
        if (response == null) {
            session.send(XmppServer.managementError(iq, GENERIC_OPERATION_NOT_DEFINED, "GENERIC_OPERATION_NOT_DEFINED").toXml());
            return;
        }
        if (request.hasNonNull("requestId")) {
            response.put("requestId", request.get("requestId").asText());
        }
        Elem reply = XmppServer.result(iq);
        reply.add(Xml.elem("elvavo-response", XmppServer.NS_MGMT)).text(json.writeValueAsString(response));
        session.send(reply.toXml());
    }

    static final class Failure extends Exception {
        final int code;
        final String name;

        Failure(int code, String name) {
            super(name);
            this.code = code;
            this.name = name;
        }
    }

    private ObjectNode answer(Session session, String type, ObjectNode request) throws Failure {
        if ("SDKUserSignupRequest".equals(type)) {
            return sdkSignup(session, request);
        }
        if ("UserSignupRequest".equals(type)) {
            return signup(session, request);
        }
        if ("NumberValidationRequest".equals(type)) {
            return numberValidation(request);
        }
        User user = state.user(session.bareJid());
        if (user == null) {
            throw new Failure(AUTHORIZATION_DENIED, "AUTHORIZATION_DENIED");
        }
        if ("SDKUserLoginRequest".equals(type) || "UserLoginRequest".equals(type)) {
            return login(user, type);
        }
        if ("SDKUpdatePushTokenRequest".equals(type) || "UpdatePushTokenRequest".equals(type)) {
            return pushToken(user, request, type);
        }
        if ("SDKUserPreferencesRequest".equals(type) || "UserPreferencesRequest".equals(type)) {
            return preferences(user, request, type);
        }
        if ("SDKUserDeactivationRequest".equals(type)) {
            return deactivate(session, user);
        }
        if ("AdditionIdentitySignupRequest".equals(type)) {
            return additionIdentity(user, request, true);
        }
        if ("AdditionIdentityRemoveRequest".equals(type)) {
            return additionIdentity(user, request, false);
        }
        if ("GetUserProfileRequest".equals(type)) {
            return profiles(request);
        }
        if ("UpdateUserProfileRequest".equals(type)) {
            return updateProfile(user, request);
        }
        if ("SyncAddressBookRequest".equals(type)) {
            return syncAddressBook(user, request);
        }
        if ("UpdateVerifiedStateRequest".equals(type)) {
            ObjectNode r = typed("MUMSGenericOperationResponse");
            String e164 = e164(request.path("phoneNumber").asText(null), request.path("countryCode").asText(null));
            synchronized (state) {
                user.identities.add(e164);
            }
            return r;
        }
        return null;
    }

    static ObjectNode typed(String type) {
        ObjectNode node = json.createObjectNode();
        node.put("@type", type);
        return node;
    }

    static String e164(String number, String country) throws Failure {
        if (number == null || country == null) {
            throw new Failure(INVALID_NUMBER_FORMAT, "INVALID_NUMBER_FORMAT");
        }
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            return util.format(util.parse(number, country.toUpperCase(Locale.ROOT)), PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            throw new Failure(INVALID_NUMBER_FORMAT, "INVALID_NUMBER_FORMAT");
        }
    }

    // ---------------------------------------------------------------- signup and login

    private ObjectNode sdkSignup(Session session, ObjectNode request) throws Failure {
        String networkId = request.path("sourceNetworkId").asText(null);
        if (networkId == null || networkId.isEmpty()) {
            throw new Failure(BAD_REQUEST, "BAD_REQUEST");
        }
        String applicationKey = request.path("applicationKey").asText(null);
        User user;
        synchronized (state) {
            user = state.findByNetworkId(applicationKey, networkId, session.domain);
            if (user == null) {
                user = newUser(session.domain);
                user.networkId = networkId;
                user.applicationKey = applicationKey;
            }
            user.ssoToken = State.token();
            user.deviceId = request.path("deviceId").asText(user.deviceId);
            user.language = request.path("language").asText(user.language);
            String displayName = request.path("sourceNetworkDisplayName").asText(null);
            if (displayName != null) {
                user.profile.put(PROFILE_NAME, displayName);
            }
        }
        ObjectNode r = typed("SDKUserSignupResponse");
        credentials(r, user);
        return r;
    }

    private ObjectNode signup(Session session, ObjectNode request) throws Failure {
        String e164 = e164(request.path("phoneNumber").asText(null), request.path("countryCode").asText(null));
        boolean unverified = request.path("nonVerifiedMode").asBoolean(false) || request.path("passiveValidation").asBoolean(false);
        if (!unverified) {
            String validationId = request.path("validationRequestId").asText(null);
            String code = request.path("smsValidationCode").asText(null);
            String expected = validationId == null ? null : validations.get(validationId);
            if (expected == null || !expected.equals(code)) {
                throw new Failure(INVALID_CONFIRMATION_NUMBER, "INVALID_CONFIRMATION_NUMBER");
            }
            validations.remove(validationId);
        }
        User user;
        synchronized (state) {
            user = state.findByIdentity(e164);
            if (user == null) {
                user = newUser(session.domain);
                user.identities.add(e164);
            }
            user.ssoToken = State.token();
            user.applicationKey = request.path("applicationKey").asText(user.applicationKey);
            user.deviceId = request.path("deviceId").asText(user.deviceId);
            user.language = request.path("language").asText(user.language);
            for (JsonNode attribute : request.path("userProfile")) {
                putAttribute(user.profile, attribute);
            }
        }
        ObjectNode r = typed("UserSignupResponse");
        credentials(r, user);
        r.put("e164PhoneNumber", e164);
        r.put("verified", !unverified);
        r.set("userProfile", attributes(user.profile));
        r.set("preferences", attributes(user.preferences));
        return r;
    }

    private User newUser(String domain) {
        User user = state.createUser(domain);
        user.password = State.token();
        user.deviceSecret = State.token();
        user.pin = Long.toString(Math.abs(State.token().hashCode()) % 2176782336L + 60466176L, 36).toUpperCase(Locale.ROOT);
        user.creditExpiry = System.currentTimeMillis() + 365L * 24 * 3600 * 1000;
        return user;
    }

    /** What signup answers: credentials, provisioning and credit. */
    private void credentials(ObjectNode r, User user) {
        r.put("username", user.username);
        r.put("carrierName", user.domain);
        r.put("password", user.password);
        r.put("ssoToken", user.ssoToken);
        r.put("deviceSecret", user.deviceSecret);
        r.put("elvavoId", user.jid());
        r.set("provisionalInformation", provision(user));
        r.set("creditInfo", credit(user));
    }

    ObjectNode provision(User user) {
        ObjectNode p = json.createObjectNode();
        ArrayNode allocations = p.putArray("allocations");
        allocations.add(allocation("IM", XmppServer.HOST, server.port(), "xmpp"));
        allocations.add(allocation("FS", XmppServer.HOST, server.fileServer.port(), "http"));
        // No call server runs here; the SBC allocations name this machine all the same.
        allocations.add(allocation("SBC", XmppServer.HOST, 5060, "udp"));
        allocations.add(allocation("SBC_PUSH", XmppServer.HOST, 5060, "udp"));
        // The country the calls go out from, for which the SDK asks for its rate table (Rpc).
        for (JsonNode sbc : allocations) {
            if (sbc.path("type").asText().startsWith("SBC")) {
                ObjectNode country = ((ArrayNode) sbc.get("attributes")).addObject();
                country.put("name", "com.elvavo.resource.country");
                country.put("value", Rpc.ORIGIN_COUNTRY);
            }
        }
        ArrayNode attributes = p.putArray("attributes");
        ObjectNode pin = attributes.addObject();
        pin.put("name", PIN);
        pin.put("value", user.pin);
        return p;
    }

    private static ObjectNode allocation(String type, String host, int port, String protocol) {
        ObjectNode a = json.createObjectNode();
        a.put("type", type);
        a.put("host", host);
        a.put("port", String.valueOf(port));
        a.put("protocol", protocol);
        ObjectNode priority = a.putArray("attributes").addObject();
        priority.put("name", "com.elvavo.resource.priority");
        priority.put("value", "MAIN");
        return a;
    }

    static ObjectNode credit(User user) {
        ObjectNode c = json.createObjectNode();
        c.put("currentBalance", user.balance);
        c.put("creditExpirationTimestamp", user.creditExpiry);
        c.put("currencyCode", Rpc.CURRENCY_CODE);
        c.put("accountStatus", 1);
        c.put("creditStatus", user.balance > 0 ? 1 : 2);
        return c;
    }

    private ObjectNode login(User user, String type) {
        synchronized (state) {
            user.ssoToken = State.token();
        }
        ObjectNode r = typed("SDKUserLoginRequest".equals(type) ? "SDKUserLoginResponse" : "UserLoginResponse");
        r.set("provisionalInformation", provision(user));
        r.put("ssoToken", user.ssoToken);
        r.set("creditInfo", credit(user));
        if ("UserLoginRequest".equals(type)) {
            r.put("chargingRateEtag", Rpc.CHARGING_ETAG);
            r.put("exchangeRateEtag", Rpc.EXCHANGE_ETAG);
        }
        return r;
    }

    private ObjectNode pushToken(User user, ObjectNode request, String type) {
        ObjectNode tokens;
        synchronized (state) {
            tokens = user.pushTokens == null ? json.createObjectNode() : (ObjectNode) user.pushTokens;
            Iterator<Map.Entry<String, JsonNode>> it = request.path("pushTokens").fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> e = it.next();
                if (!e.getValue().isNull()) {
                    tokens.set(e.getKey(), e.getValue());
                }
            }
            user.pushTokens = tokens;
        }
        ObjectNode r = typed("SDKUpdatePushTokenRequest".equals(type) ? "SDKUpdatePushTokenResponse" : "UpdatePushTokenResponse");
        r.set("pushTokens", tokens.deepCopy());
        return r;
    }

    private ObjectNode preferences(User user, ObjectNode request, String type) {
        boolean sdk = "SDKUserPreferencesRequest".equals(type);
        synchronized (state) {
            for (JsonNode attribute : request.path(sdk ? "sdkAttributes" : "attributes")) {
                putAttribute(user.preferences, attribute);
            }
        }
        ObjectNode r = typed(sdk ? "SDKUserPreferencesResponse" : "MUMSGenericOperationResponse");
        ArrayNode list = r.putArray(sdk ? "sdkAttributes" : "attributes");
        synchronized (state) {
            for (Map.Entry<String, String> e : user.preferences.entrySet()) {
                ObjectNode a = list.addObject();
                a.put("name", e.getKey());
                a.put("value", e.getValue());
                if (sdk) {
                    a.put("action", "SET");
                }
            }
        }
        return r;
    }

    private static void putAttribute(Map<String, String> target, JsonNode attribute) {
        String name = attribute.path("name").asText(null);
        if (name != null) {
            if (attribute.path("value").isNull() || attribute.path("value").isMissingNode()) {
                target.remove(name);
            } else {
                target.put(name, attribute.path("value").asText());
            }
        }
    }

    static ArrayNode attributes(Map<String, String> values) {
        ArrayNode list = json.createArrayNode();
        for (Map.Entry<String, String> e : values.entrySet()) {
            ObjectNode a = list.addObject();
            a.put("name", e.getKey());
            a.put("value", e.getValue());
        }
        return list;
    }

    private ObjectNode deactivate(Session session, User user) {
        state.removeUser(user);
        synchronized (state) {
            for (State.Group g : state.groups.values()) {
                g.members.remove(State.key(user.jid()));
            }
        }
        for (Session s : server.sessionsOf(user.jid())) {
            if (s != session) {
                s.close();
            }
        }
        return typed("SDKUserDeactivationResponse");
    }

    private ObjectNode additionIdentity(User user, ObjectNode request, boolean add) throws Failure {
        String e164 = e164(request.path("phoneNumber").asText(null), request.path("countryCode").asText(null));
        synchronized (state) {
            User owner = state.findByIdentity(e164);
            if (add) {
                if (owner != null && owner != user) {
                    throw new Failure(IDENTITY_ALREADY_TAKEN, "IDENTITY_ALREADY_TAKEN");
                }
                user.identities.add(e164);
            } else {
                if (owner != user) {
                    throw new Failure(UNKNOWN_USER_AT_CARRIER, "UNKNOWN_USER_AT_CARRIER");
                }
                user.identities.remove(e164);
            }
        }
        ObjectNode r = typed(add ? "AdditionIdentitySignupResponse" : "AdditionIdentityRemoveResponse");
        r.put("e164PhoneNumber", e164);
        return r;
    }

    /** Validation ids handed out -> the code that would go by SMS or voice call. */
    private final Map<String, String> validations = new java.util.concurrent.ConcurrentHashMap<String, String>();

    private ObjectNode numberValidation(ObjectNode request) throws Failure {
        String e164 = e164(request.path("phoneNumber").asText(null), request.path("country").asText(null));
        String id = State.token();
        String code = String.format("%04d", Math.abs(id.hashCode()) % 10000);
        validations.put(id, code);
        // No SMS or voice gateway here: the code is only logged.
        XmppServer.log("validation code for " + e164 + ": " + code);
        ObjectNode r = typed("NumberValidationResponse");
        r.put("validationRequestId", id);
        ObjectNode length = r.putArray("attributes").addObject();
        length.put("name", "codeLength");
        length.put("value", String.valueOf(code.length()));
        return r;
    }

    // ---------------------------------------------------------------- profiles, address book

    private ObjectNode profiles(ObjectNode request) {
        ObjectNode r = typed("GetUserProfileResponse");
        ArrayNode responses = r.putArray("queryResponses");
        for (JsonNode query : request.path("targetProfileQuery")) {
            String jid = query.path("username").asText("") + "@" + query.path("carrierName").asText("");
            User target = state.user(jid);
            if (target == null) {
                continue;
            }
            ObjectNode entry = responses.addObject();
            entry.put("username", target.username);
            entry.put("carrierName", target.domain);
            ArrayNode attrs = entry.putArray("attributes");
            boolean all = query.path("allAttributes").asBoolean(false) || !query.has("requestedAttributes")
                    || query.path("requestedAttributes").isNull();
            synchronized (state) {
                for (Map.Entry<String, String> e : target.profile.entrySet()) {
                    if (all || contains(query.path("requestedAttributes"), e.getKey())) {
                        ObjectNode a = attrs.addObject();
                        a.put("name", e.getKey());
                        a.put("value", e.getValue());
                    }
                }
            }
        }
        return r;
    }

    private static boolean contains(JsonNode list, String value) {
        for (JsonNode n : list) {
            if (value.equals(n.asText()) || value.equals(PROFILE_PREFIX + n.asText())) {
                return true;
            }
        }
        return false;
    }

    private ObjectNode updateProfile(User user, ObjectNode request) {
        // The session's own user is updated, whatever names the body gives.
        synchronized (state) {
            for (JsonNode attribute : request.path("userProfile")) {
                putAttribute(user.profile, attribute);
            }
        }
        ObjectNode r = typed("MUMSGenericOperationResponse");
        r.set("attributes", attributes(user.profile));
        return r;
    }

    /**
     * The user's address book (entries by contact id, with their numbers): the users of this
     * server among them become roster items of the user (whose presence the user receives), each
     * with the address-book entries that hold its number; the roster sync that follows brings them.
     */
    private ObjectNode syncAddressBook(User user, ObjectNode request) {
        ObjectNode r = typed("SyncAddressBookResponse");
        ArrayNode found = r.putArray("applicationUsers");
        String region = region(user);
        synchronized (state) {
            List<String> gone = new ArrayList<String>();
            for (JsonNode id : request.path("deletedEntries")) {
                gone.add(id.asText());
            }
            for (JsonNode entry : request.path("updatedEntries")) {
                gone.add(entry.path("uid").asText());
            }
            for (State.RosterItem item : user.roster.values()) {
                if (request.path("clearPreviousData").asBoolean(false)) {
                    item.nativeContacts.clear();
                }
                item.nativeContacts.keySet().removeAll(gone);
            }
            for (JsonNode entry : request.path("updatedEntries")) {
                String uid = entry.path("uid").asText();
                for (JsonNode phone : entry.path("phoneNumbers")) {
                    String number = phone.path("phoneNumber").asText(null);
                    User other;
                    String e164;
                    try {
                        e164 = e164(number, region);
                        other = state.findByIdentity(e164);
                    } catch (Failure f) {
                        continue;
                    }
                    if (other != null && other != user) {
                        State.RosterItem mine = XmppServer.item(user, other.jid());
                        mine.nativeContacts.put(uid, new String[] {number, e164});
                        if (!mine.sendsTo()) {
                            mine.subscription = mine.receivesFrom() ? "both" : "to";
                            State.RosterItem theirs = XmppServer.item(other, user.jid());
                            theirs.subscription = theirs.sendsTo() ? "both" : "from";
                            other.rosterVersion++;
                        }
                        ObjectNode u = found.addObject();
                        u.put("username", other.username);
                        u.put("carrierName", other.domain);
                        u.put("contactId", uid);
                        u.put("phoneNumber", number);
                    }
                }
            }
            user.rosterVersion++;
        }
        return r;
    }

    /** The region of the user's own number, by which the national numbers of its address book are read. */
    private static String region(User user) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        for (String identity : user.identities) {
            try {
                return util.getRegionCodeForNumber(util.parse(identity, null));
            } catch (NumberParseException e) {
                // Try the next one.
            }
        }
        return "CN";
    }
}
