// Stand-in for the native media engine (library msmeVie, can't be had): plain Java in place of its SWIG proxy,
// a server (SBC) entry of the client configuration, kept as plain fields.
package com.m800.msme.jni;

public class MSMEClientResource {
    private String host;
    private int port;
    private String type;
    private String protocol;
    private String priority;

    /**
     * Takes the values found under "host", "port", "type", "protocol" and "priority".
     */
    public static MSMEClientResource createResource(StringMap information) {
        MSMEClientResource resource = new MSMEClientResource();
        resource.host = information.get("host");
        String port = information.get("port");
        resource.port = port == null ? 0 : Integer.parseInt(port);
        resource.type = information.get("type");
        resource.protocol = information.get("protocol");
        resource.priority = information.get("priority");
        return resource;
    }

    public String host() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int port() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String type() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String protocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String priority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }
}
