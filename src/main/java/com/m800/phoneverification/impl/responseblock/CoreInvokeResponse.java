/*
 * A read-only holder of three strings. Nothing here assigns them, so each stays null when the
 * reply's parsing leaves it unset.
 */
package com.m800.phoneverification.impl.responseblock;

/**
 * Reply to the core invoke: the request id, the token for later requests and the URL they go to.
 */
public class CoreInvokeResponse {
    private String requestId;
    private String authorizationToken;
    private String serviceUrl;

    public String getRequestId() {
        return requestId;
    }

    public String getAuthorizationToken() {
        return authorizationToken;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }
}
