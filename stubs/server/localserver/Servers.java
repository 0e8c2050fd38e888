// Local replacement, written from the app's callers: starts, on loopback only, the servers the app
// and its SDK layers talk to (their addresses are the app's settings: res/values/app_core.xml
// api_host, res/values/m800.xml m800_sdk_service_ip):
//   8080  the app's REST backend (/api/), its images and uploads, and the carrier lookup (ApiServer)
//   8093  the phone-verification server (VerificationServer)
// and the XMPP server of the SDK layers (localserver.xmpp). Prints "servers ready" once listening.
// Usage: java -cp <test class path> localserver.Servers [seed.json]
package localserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public final class Servers {

    public static final int API_PORT = 8080;
    public static final int VERIFICATION_PORT = 8093;
    public static final String SEED = "stubs/server/localserver/seed.json";

    private Servers() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        JsonObject seed;
        try (Reader in = Files.newBufferedReader(new File(args.length > 0 ? args[0] : SEED).toPath(), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(in).getAsJsonObject();
        }
        HttpServer api = listen(API_PORT);
        new ApiServer(seed).register(api);
        api.start();
        HttpServer verification = listen(VERIFICATION_PORT);
        new VerificationServer(seed).register(verification);
        verification.start();
        startXmpp();
        System.out.println("servers ready");
        System.out.flush();
    }

    private static HttpServer listen(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        return server;
    }

    /** The XMPP server of the SDK layers (localserver.xmpp.XmppServer) starts here. */
    private static void startXmpp() throws Exception {
        new localserver.xmpp.XmppServer().start();
    }
}
