/*
 * Jackson reads the @type property to pick the subclass, then fills requestId through the setter
 * so the reply can be matched to the request that caused it.
 */
package com.elvavo.channel.packet.store;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

/**
 * Common base of the store replies. The JSON names the class in "@type"; each subclass carries
 * its name with JsonTypeName and lives in this package, where the RPC reply parser looks it up.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@type")
public abstract class StoreResponse implements Serializable {

    private static final long serialVersionUID = 3563407470812569117L;

    // Echoes the requestId of the request, which StoreIQ set to its packet ID.
    protected String requestId;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
