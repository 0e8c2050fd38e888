/*
 * Holds one XMPP server's host, port and protocol as strings. ElvavoChannel parses the port with
 * Integer.parseInt and adds its own TLS trust check only when the protocol is exactly "xmpps".
 */
package com.elvavo.channel;

import javax.annotation.Nonnull;

public class XMPPServerInfo {
	private String host;
	private String port;
	private String protocol;

	@SuppressWarnings("unused")
	protected XMPPServerInfo() {
	}

	public XMPPServerInfo(@Nonnull String host, @Nonnull String port, @Nonnull String protocol) {
		this.host = host;
		this.port = port;
		this.protocol = protocol;
	}

	@Nonnull
	public String getHost() {
		return host;
	}

	@Nonnull
	public String getPort() {
		return port;
	}

	@Nonnull
	public String getProtocol() {
		return protocol;
	}
	
	public void setProtocol(@Nonnull String protocol) {
	    this.protocol = protocol;
	}
	
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("[ ");
        sb.append("XMPPServerInfo:");
        sb.append(" host: ").append(this.host);
        sb.append(", port: ").append(this.port);
        sb.append(", protocol: ").append(this.protocol);
        sb.append("]");

        return sb.toString();
    }
}
