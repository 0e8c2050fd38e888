// Stand-in for the forked Smack's connection configuration (can't be had): a real
// ConnectionConfiguration that also carries what the fork's login used - the token, the connect
// timeout and the signed-login fields - and makes the service name and login info settable from
// outside the package. tcp.a logs in with the user, password (or token) and resource kept here.
package org.jivesoftware.smack;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;

import javax.net.SocketFactory;

public class d_2 extends ConnectionConfiguration {
    private String serverOverride;
    private String token;
    private int connectTimeout;
    private String loginSignature;
    private String signUpVersion;
    private String sessionExpiry;
    private String sessionSignature;
    private String nonce;

    public d_2(String host, int port) {
        super(host, port);
    }

    /** The XMPP domain (the carrier). */
    @Override
    public void setServiceName(String serviceName) {
        super.setServiceName(serviceName);
    }

    @Override
    public void setLoginInfo(String username, String password, String resource) {
        super.setLoginInfo(username, password, resource);
    }

    /** Server override (the application key). */
    public void b(String serverOverride) {
        this.serverOverride = serverOverride;
    }

    /** Login token; used as the password when no password is set. */
    public void c(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    /** Connect timeout in milliseconds; 0 or less leaves the socket's own. */
    public void a(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /** Login signature. */
    public void h(String loginSignature) {
        this.loginSignature = loginSignature;
    }

    /** Sign-up version. */
    public void d(String signUpVersion) {
        this.signUpVersion = signUpVersion;
    }

    /** Session expiry. */
    public void e(String sessionExpiry) {
        this.sessionExpiry = sessionExpiry;
    }

    /** Session signature. */
    public void f(String sessionSignature) {
        this.sessionSignature = sessionSignature;
    }

    /** Login nonce. */
    public void g(String nonce) {
        this.nonce = nonce;
    }

    /**
     * The full JID the login info names (user@service/resource), or null before login info is
     * set.
     */
    public String v() {
        String username = getUsername();
        if (username == null) {
            return null;
        }
        String jid = username + "@" + getServiceName();
        return getResource() != null ? jid + "/" + getResource() : jid;
    }

    /**
     * With a connect timeout set, sockets are connected within it.
     */
    @Override
    public SocketFactory getSocketFactory() {
        final SocketFactory factory = super.getSocketFactory();
        if (connectTimeout <= 0 || factory == null) {
            return factory;
        }
        return new SocketFactory() {
            @Override
            public Socket createSocket(String host, int port) throws IOException {
                return connect(new InetSocketAddress(host, port));
            }

            @Override
            public Socket createSocket(InetAddress host, int port) throws IOException {
                return connect(new InetSocketAddress(host, port));
            }

            @Override
            public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
                return factory.createSocket(host, port, localHost, localPort);
            }

            @Override
            public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException {
                return factory.createSocket(host, port, localHost, localPort);
            }

            private Socket connect(InetSocketAddress address) throws IOException {
                Socket socket;
                try {
                    socket = factory.createSocket();
                } catch (SocketException unconnectedNotSupported) {
                    socket = new Socket(Proxy.NO_PROXY);
                }
                socket.connect(address, connectTimeout);
                return socket;
            }
        };
    }
}
