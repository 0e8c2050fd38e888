/*
 * Carries the server's reply to a checkout: Jackson fills requestId in the base and transactionId
 * here, and toString prints both.
 */
package com.elvavo.channel.packet.store;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;

@JsonTypeName("CheckoutResponse")
public class CheckoutResponse extends StoreResponse {

    private static final long serialVersionUID = 6050370911003640957L;

    /**
     * The id of the transaction the checkout opened. It goes with the store purchase as its
     * developer payload and is claimed later.
     */
    protected String transactionId;

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("requestId", requestId)
                .add("transactionId", transactionId)
                .toString();
    }
}
