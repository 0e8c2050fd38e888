/*
 * Root of the response types. Jackson writes each subclass's @JsonTypeName into the "@type"
 * property and uses that name to pick the subclass when reading, so every concrete response needs
 * its own distinct name.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

/**
 * Common base of the MUSS (user sourcing) responses; the JSON names its class in "@type".
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@type")
public abstract class MUSSResponse implements Serializable {
    private static final long serialVersionUID = -4425437218871790731L;

    // Protected so that subclasses can read it directly.
    protected String requestId;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
