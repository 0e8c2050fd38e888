// Local replacement (test source root) for the SDK's file server, written from the SDK's callers
// (com.elvavo.filetransfer.FileUpload / FileServer, com.elvavo.channel.packet.FileAllocateIQ and
// the FILETRANSFER_ALLOCATE case of ElvavoIQProvider, DatabaseFactory.UserProfiles):
//   allocate: <iq type="get"><allocate type="mfs" xmlns="urn:elvavo:filesharing"> is answered with
//     this server's url and an upload token for the user;
//   upload: multipart POST (part "file") to <url><store>/<jid>[/<path>/] with
//     "Authorization: ELVAVO-SSO token=...", answered with {"fileId": id} (a profile medium also
//     with its path as "fileUrl"/"thumbUrl", which goes into the owner's profile);
//   download: GET <url>files/<id>, or GET of the upload path for the latest file put there (the
//     profile image, cover and video); DELETE of files/<id> by its owner;
//   preferences: GET preferences/<jid>/set?pref.elvavoMeEnabled=... (or /get) by that user, answered
//     with {"elvavoMeEnabled": ...}.
// A JDK HttpServer on a free loopback port; the port reaches the client in the FS allocation.
package localserver.xmpp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import localserver.xmpp.State.StoredFile;
import localserver.xmpp.XmppServer.Session;
import localserver.xmpp.Xml.Elem;

final class FileServer {
    static final String NS = "urn:elvavo:filesharing";
    private static final Pattern TOKEN = Pattern.compile("token=\"([^\"]*)\"");

    private final State state;
    private HttpServer http;
    /** Upload path (store/jid[/path/]) -> id of the latest file put there. */
    private final Map<String, String> latest = new ConcurrentHashMap<String, String>();

    FileServer(XmppServer server) {
        this.state = server.state;
    }

    void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (RuntimeException e) {
                    XmppServer.log("file server: " + e);
                    reply(exchange, 500, "text/plain", "internal error".getBytes(StandardCharsets.UTF_8));
                } finally {
                    exchange.close();
                }
            }
        });
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    void stop() {
        if (http != null) {
            http.stop(0);
        }
    }

    int port() {
        return http.getAddress().getPort();
    }

    String url() {
        return "http://" + XmppServer.HOST + ":" + port() + "/";
    }

    void allocate(Session session, Elem iq) {
        if (state.user(session.bareJid()) == null) {
            session.send(XmppServer.error(iq, "auth", "not-authorized").toXml());
            return;
        }
        String type = iq.first().attr("type");
        if (type != null && !"mfs".equals(type)) {
            session.send(XmppServer.error(iq, "cancel", "feature-not-implemented").toXml());
            return;
        }
        String token = State.token();
        state.uploadTokens.put(token, session.bareJid());
        Elem result = XmppServer.result(iq);
        Elem allocate = result.add(Xml.elem("allocate", NS)).set("type", "mfs");
        allocate.add(Xml.elem("url", NS)).text(url());
        allocate.add(Xml.elem("token", NS)).text(token);
        session.send(result.toXml());
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        String method = exchange.getRequestMethod();
        if ("GET".equals(method) && path.startsWith("preferences/")) {
            preferences(exchange, path);
            return;
        }
        if ("GET".equals(method)) {
            StoredFile file = null;
            if (path.startsWith("files/")) {
                file = state.files.get(path.substring("files/".length()));
            }
            if (file == null) {
                String id = latest.get(trimSlash(path));
                file = id == null ? null : state.files.get(id);
            }
            if (file == null) {
                reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 200, file.contentType, file.data);
            }
            return;
        }
        String owner = owner(exchange);
        if (owner == null) {
            reply(exchange, 401, "text/plain", "unauthorized".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if ("DELETE".equals(method) && path.startsWith("files/")) {
            StoredFile file = state.files.get(path.substring("files/".length()));
            if (file == null || !file.owner.equalsIgnoreCase(owner)) {
                reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                state.files.remove(file.id);
                reply(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        if (!"POST".equals(method)) {
            reply(exchange, 405, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(exchange.getRequestBody());
        Part part = filePart(contentType, body);
        if (part == null) {
            reply(exchange, 400, "text/plain", "no file part".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String id = "f" + state.nextId();
        state.files.put(id, new StoredFile(id, owner, part.filename, part.contentType, part.data));
        latest.put(trimSlash(path), id);
        String json = "{\"fileId\":\"" + id + "\",\"size\":\"" + part.data.length + "\"}";
        if (path.startsWith("profile/")) {
            // A profile image, cover or caller video: its path here goes into the owner's profile
            // (which others read) and back to the client as the medium's URL.
            json = profileMedium(owner, trimSlash(path), json);
        }
        reply(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    /** The user's own preferences kept here: GET preferences/<jid>/set?pref.NAME=VALUE or .../get. */
    private void preferences(HttpExchange exchange, String path) throws IOException {
        String[] parts = path.split("/");
        String owner = owner(exchange);
        State.User user = parts.length == 3 ? state.user(parts[1]) : null;
        if (user == null || owner == null || !owner.equalsIgnoreCase(user.jid())) {
            reply(exchange, 401, "text/plain", "unauthorized".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String query = exchange.getRequestURI().getRawQuery();
        StringBuilder json = new StringBuilder("{");
        synchronized (state) {
            if ("set".equals(parts[2]) && query != null) {
                for (String pair : query.split("&")) {
                    String[] nameValue = pair.split("=", 2);
                    if (nameValue.length == 2 && nameValue[0].startsWith("pref.")) {
                        user.preferences.put(nameValue[0].substring(5), URLDecoder.decode(nameValue[1], "UTF-8"));
                    }
                }
            }
            String enabled = user.preferences.get("elvavoMeEnabled");
            json.append("\"elvavoMeEnabled\":\"").append(enabled == null ? "true" : enabled).append("\"");
        }
        reply(exchange, 200, "application/json", json.append("}").toString().getBytes(StandardCharsets.UTF_8));
    }

    private String profileMedium(String owner, String path, String json) {
        String medium = path.endsWith("/cover") ? "cover.url" : path.endsWith("/video") ? "video.url" : "image.url";
        String thumbnail = "video.url".equals(medium) ? "video.thumb.url" : "image.url".equals(medium) ? "image.thumbnail.url" : null;
        State.User user = state.user(owner);
        if (user != null) {
            synchronized (state) {
                user.profile.put(Management.PROFILE_PREFIX + medium, path);
                if (thumbnail != null) {
                    user.profile.put(Management.PROFILE_PREFIX + thumbnail, path);
                }
            }
        }
        return json.substring(0, json.length() - 1) + ",\"fileUrl\":\"" + path + "\""
                + (thumbnail == null ? "" : ",\"thumbUrl\":\"" + path + "\"") + "}";
    }

    private static String trimSlash(String path) {
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    /** The user the request's ELVAVO-SSO token was handed to, or null. */
    private String owner(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.contains("ELVAVO-SSO")) {
            return null;
        }
        Matcher m = TOKEN.matcher(authorization);
        return m.find() ? state.uploadTokens.get(m.group(1)) : null;
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(data);
            out.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static final class Part {
        String filename;
        String contentType;
        byte[] data;
    }

    /** The part named "file" of a multipart/form-data body, or null. */
    static Part filePart(String contentType, byte[] body) {
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/")) {
            return null;
        }
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!m.find()) {
            return null;
        }
        byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            if (headersStart > body.length) {
                return null;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, delimiter, headersStart);
            if (headersEnd < 0 || next < 0) {
                return null;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find() && "file".equals(name.group(1))) {
                Part part = new Part();
                Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                part.filename = filename.find() ? filename.group(1) : "file";
                Matcher type = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(headers);
                part.contentType = type.find() ? type.group(1).trim() : "application/octet-stream";
                int dataStart = headersEnd + 4;
                int dataEnd = next - 2;
                part.data = new byte[Math.max(0, dataEnd - dataStart)];
                System.arraycopy(body, dataStart, part.data, 0, part.data.length);
                return part;
            }
            start = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
