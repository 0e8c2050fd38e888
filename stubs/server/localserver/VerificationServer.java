// Local replacement, written from its caller (com.m800.phoneverification.impl.connect:
// ApiConstants, RequestTask, VerificationConnector): the phone-verification HTTP server. JSON POSTs
// carry Content-MD5 (lower-case hex MD5 of the body as the connector computes it), Date and
// X-Nonce; the access-number lookup is a GET. A core invoke opens a session and points the client
// back here; the session is verified by a matching call (MT: the call this server "places" comes
// from the caller id it hands out; MO: the phone calls the access number) or by the code of an SMS
// or IVR invocation, which this server prints instead of sending.
package localserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class VerificationServer {

    private final JsonObject config;
    private final SecureRandom random = new SecureRandom();
    /** By requestId. */
    private final Map<String, Session> sessions = new HashMap<>();

    private static final class Session {
        String requestId, token, phoneNumber, countryCode, method;
        /** The number an MT call comes from. */
        String mtCaller;
        String code;
        boolean verified;
    }

    VerificationServer(JsonObject seed) {
        config = seed.getAsJsonObject("verification");
    }

    void register(HttpServer server) {
        server.createContext("/", this::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = Http.body(exchange);
        JsonObject reply;
        int status = 200;
        String mtCall = null;
        synchronized (this) {
            try {
                if (path.startsWith("/accessnumber/") && "GET".equals(exchange.getRequestMethod())) {
                    reply = accessNumber(path.substring("/accessnumber/".length()));
                } else {
                    if (!"POST".equals(exchange.getRequestMethod())) {
                        throw new Refusal(405, "POST expected");
                    }
                    JsonObject request = json(exchange, body);
                    switch (path) {
                        case "/core/invoke":
                            reply = coreInvoke(request, Http.baseUrl(exchange));
                            break;
                        case "/core/result":
                            reply = coreResult(session(request));
                            break;
                        case "/invoke":
                            Session session = session(request);
                            reply = invoke(session, request);
                            if (field(request, "flowType").equals("MobileTerminated")) {
                                mtCall = "verification: MT call to " + session.phoneNumber + " from " + session.mtCaller;
                            }
                            break;
                        case "/notify":
                        case "/notify/callend":
                            reply = notifyIncoming(session(request), request);
                            break;
                        case "/notify/callout":
                            reply = notifyCallOut(session(request), request);
                            break;
                        case "/sms/invoke":
                        case "/ivr/invoke":
                            reply = sendCode(session(request), path.startsWith("/sms") ? "SMS" : "IVR");
                            break;
                        case "/sms/confirm":
                        case "/ivr/confirm":
                            reply = confirm(session(request), request);
                            break;
                        default:
                            throw new Refusal(404, "no such method " + path);
                    }
                }
            } catch (Refusal r) {
                status = r.status;
                reply = new JsonObject();
                reply.addProperty("failureReason", r.getMessage());
            }
        }
        Http.sendJson(exchange, status, reply.toString());
        if (mtCall != null) {
            // The call is placed once the invoke is answered, as a real verification call rings after it.
            System.out.println(mtCall);
        }
    }

    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * The body as JSON, once its Content-MD5 matches: the connector hashes the low byte of each
     * char of the JSON text.
     */
    private static JsonObject json(HttpExchange exchange, byte[] body) throws Refusal {
        String text = new String(body, StandardCharsets.UTF_8);
        char[] chars = text.toCharArray();
        byte[] narrowed = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            narrowed[i] = (byte) chars[i];
        }
        String md5 = exchange.getRequestHeaders().getFirst("Content-MD5");
        if (md5 == null || !md5.equalsIgnoreCase(Http.md5Hex(narrowed))) {
            throw new Refusal(400, "Content-MD5 does not match the body");
        }
        try {
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Refusal(400, "body is not a JSON object");
        }
    }

    private static String field(JsonObject request, String name) throws Refusal {
        JsonElement e = request.get(name);
        if (e == null || e.isJsonNull() || e.getAsString().isEmpty()) {
            throw new Refusal(400, "missing " + name);
        }
        return e.getAsString();
    }

    private Session session(JsonObject request) throws Refusal {
        Session s = sessions.get(field(request, "requestId"));
        if (s == null || !s.token.equals(field(request, "authorizationToken"))) {
            throw new Refusal(401, "unknown request or token");
        }
        return s;
    }

    private JsonObject coreInvoke(JsonObject request, String serviceUrl) throws Refusal {
        Session s = new Session();
        s.requestId = field(request, "requestId");
        s.phoneNumber = field(request, "phoneNumber");
        s.countryCode = field(request, "countryCode").toUpperCase(Locale.ROOT);
        s.method = field(request, "method");
        s.token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(s.requestId, s);
        JsonObject reply = new JsonObject();
        reply.addProperty("requestId", s.requestId);
        reply.addProperty("authorizationToken", s.token);
        reply.addProperty("serviceUrl", serviceUrl);
        return reply;
    }

    private static JsonObject coreResult(Session s) {
        JsonObject reply = new JsonObject();
        reply.addProperty("result", s.verified);
        if (!s.verified) {
            reply.addProperty("failureReason", "not verified");
        }
        return reply;
    }

    /** MT: picks the caller id of the call placed after the reply; MO: waits for the phone's call. */
    private JsonObject invoke(Session s, JsonObject request) throws Refusal {
        String flow = field(request, "flowType");
        if (flow.equals("MobileTerminated")) {
            s.mtCaller = config.get("mtCallerPrefix").getAsString() + String.format("%04d", random.nextInt(10000));
        } else if (!flow.equals("MobileOriginated")) {
            throw new Refusal(400, "unknown flowType " + flow);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("requestInProcess", true);
        return reply;
    }

    /** MT: the phone saw a call from callerIdentity. */
    private JsonObject notifyIncoming(Session s, JsonObject request) throws Refusal {
        if (s.mtCaller != null && sameNumber(field(request, "callerIdentity"), s.mtCaller)) {
            s.verified = true;
        }
        return new JsonObject();
    }

    /** MO: the phone called callerIdentity, which has to be the access number of its country. */
    private JsonObject notifyCallOut(Session s, JsonObject request) throws Refusal {
        JsonElement number = config.getAsJsonObject("accessNumbers").get(s.countryCode);
        if (number != null && sameNumber(field(request, "callerIdentity"), number.getAsString())) {
            s.verified = true;
        }
        return new JsonObject();
    }

    private JsonObject accessNumber(String countryCode) throws Refusal {
        JsonElement number = config.getAsJsonObject("accessNumbers").get(countryCode.toUpperCase(Locale.ROOT));
        if (number == null) {
            throw new Refusal(404, "no access number for " + countryCode);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("accessNumber", number.getAsString());
        return reply;
    }

    private JsonObject sendCode(Session s, String channel) {
        int length = config.get("codeLength").getAsInt();
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < length; i++) {
            code.append(random.nextInt(10));
        }
        s.code = code.toString();
        System.out.println("verification: " + channel + " code " + s.code + " for " + s.phoneNumber);
        JsonObject reply = new JsonObject();
        reply.addProperty("result", true);
        reply.addProperty("codeLength", length);
        return reply;
    }

    private static JsonObject confirm(Session s, JsonObject request) throws Refusal {
        boolean match = s.code != null && s.code.equals(field(request, "code"));
        if (match) {
            s.verified = true;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("result", match);
        return reply;
    }

    /** The same number, with or without its country prefix (at least 8 digits in common). */
    private static boolean sameNumber(String a, String b) {
        String x = a.replaceAll("[^0-9]", "");
        String y = b.replaceAll("[^0-9]", "");
        return Math.min(x.length(), y.length()) >= 8 && (x.endsWith(y) || y.endsWith(x));
    }
}
