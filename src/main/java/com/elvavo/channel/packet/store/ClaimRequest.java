/*
 * Pairs the transaction id of an earlier checkout with string attributes and sends them as one
 * store request; toString prints both with the base requestId.
 */
package com.elvavo.channel.packet.store;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;

import java.util.Map;

/**
 * Claims the item of a checked-out transaction. For a paid item the attributes carry the store
 * receipt and its signature.
 */
@JsonTypeName("ClaimRequest")
public class ClaimRequest extends StoreRequest {

    private static final long serialVersionUID = 2755713580407938836L;

    private String transactionId;
    /**
     * Stored by reference as the caller passes it, so later changes to that map show up when the
     * request is written.
     */
    private Map<String, String> attributes;

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("requestId", requestId)
                .add("transactionId", transactionId)
                .add("attributes", attributes)
                .toString();
    }
}
