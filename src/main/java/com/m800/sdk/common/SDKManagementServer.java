/*
 * Fixed connection settings for each deployment environment: a primary host, a backup host, a port
 * and a TLS flag. Only Production uses port 443 with TLS; Development and Testbed use 5222 without
 * TLS.
 */
package com.m800.sdk.common;

public enum SDKManagementServer {
    Production("signup.production.example", "signup-bk.production.example", 443, true),
    Development("signup.development.example", "signup-bk.development.example", 5222, false),
    Testbed("signup.testbed.example", "signup-bk.testbed.example", 5222, false);

    public String host;
    public String host_bk;
    public int port;
    public boolean tls;

    SDKManagementServer(String host, String host_bk, int port, boolean tls) {
        this.host = host;
        this.host_bk = host_bk;
        this.port = port;
        this.tls = tls;
    }
}
