/*
 * Builds store request payloads (checkout, beneficiary checkout, social checkout, claim, and
 * listing the user's applyings), wraps each in a StoreIQ with the connection's settings, and sends
 * it over the connection's current channel. Every send method returns either the int from sendIQ
 * or the NOT_CONNECTED_SERVER code when the connection has no channel. In that second case nothing
 * is sent and this code never calls the callback. Replies go back to the caller's StoreCallback
 * through CallbackAdapter, which turns a PayloadIQ into onSuccess and anything else into
 * onFailure. The only shared state is the connection given at construction.
 */
package com.elvavo.store;

import com.elvavo.TraceLog;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.channel.packet.ElvavoBaseIQ;
import com.elvavo.channel.packet.PayloadIQ;
import com.elvavo.channel.packet.store.CheckoutRequest;
import com.elvavo.channel.packet.store.CheckoutResponse;
import com.elvavo.channel.packet.store.ClaimRequest;
import com.elvavo.channel.packet.store.ClaimResponse;
import com.elvavo.channel.packet.store.GetMyApplyingsRequest;
import com.elvavo.channel.packet.store.GetMyApplyingsResponse;
import com.elvavo.channel.packet.store.StoreIQ;
import com.elvavo.channel.packet.store.StoreResponse;
import com.elvavo.channel.packet.store.enums.PaymentType;
import com.elvavo.channel.packet.store.enums.SocialType;
import com.elvavo.connect.ElvavoConnection;
import com.elvavo.connect.object.PacketListener;
import com.elvavo.type.ElvavoError;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class StoreClient {
    /**
     * The channel is read from this connection on every send and never cached, so each request
     * uses whatever channel the connection holds at that moment.
     */
    @Nonnull
    private ElvavoConnection connection;

    StoreClient(@Nonnull ElvavoConnection connection) {
        this.connection = connection;
    }

    /**
     * Passes a new empty HashMap, so checkout payloads built through this overload always carry a
     * non-null attribute map.
     */
    protected int sendCheckoutRequest(@Nonnull String itemId,
                           @Nonnull PaymentType paymentType,
                           @Nonnull StoreCallback<CheckoutResponse> callback) {

        return sendCheckoutRequest(itemId, paymentType, callback, new HashMap<String, String>());

    }

    /**
     * The payload is built before the channel is checked. With no channel the payload is simply
     * discarded and the error code is returned. Otherwise the caller gets the value sendIQ
     * returns, and the reply arrives later through the adapter.
     */
    protected int sendCheckoutRequest(@Nonnull String itemId,
                           @Nonnull PaymentType paymentType,
                           @Nonnull StoreCallback<CheckoutResponse> callback,
                           @Nonnull Map<String, String> attributes) {

        CheckoutRequest payload = new CheckoutRequest();

        // Only the item id is logged. Payment type and attributes are not.
        TraceLog.logDebug("Create new checkoutRequest: itemId: " + itemId);

        payload.setItem(itemId);
        payload.setPaymentType(paymentType);
        payload.setAttributes(attributes);

        ElvavoChannel channel = connection.getChannel();

        //Exit if no connection available
        if (channel == null)
            return ElvavoError.NOT_CONNECTED_SERVER.code();

        //Send IQ to server
        return channel.sendIQ(new StoreIQ(payload, connection.getConnectionSettings()), new CallbackAdapter<>(callback));
    }

    /**
     * Beneficiary variant of the plain checkout. It supplies a fresh empty attribute map, like the
     * other no-attributes overloads.
     */
    protected int sendCheckoutRequest(@Nonnull String itemId,
                                         @Nonnull String beneficiaryName,
                                         @Nonnull PaymentType paymentType,
                                         @Nonnull StoreCallback<CheckoutResponse> callback) {

        return sendCheckoutRequest(itemId, beneficiaryName, paymentType, callback, new HashMap<String, String>());
    }

    /**
     * Same flow as the plain checkout with the beneficiary name added. Unlike that overload, it
     * writes no debug log.
     */
    protected int sendCheckoutRequest(@Nonnull String itemId,
                                         @Nonnull String beneficiaryName,
                                         @Nonnull PaymentType paymentType,
                                         @Nonnull StoreCallback<CheckoutResponse> callback,
                                         @Nonnull Map<String, String> attributes) {

        CheckoutRequest payload = new CheckoutRequest();
        payload.setItem(itemId);
        payload.setBeneficiaryName(beneficiaryName);
        payload.setPaymentType(paymentType);
        payload.setAttributes(attributes);

        ElvavoChannel channel = connection.getChannel();

        //Exit if no connection available
        if (channel == null)
            return ElvavoError.NOT_CONNECTED_SERVER.code();

        //Send IQ to server
        return channel.sendIQ(new StoreIQ(payload, connection.getConnectionSettings()), new CallbackAdapter<>(callback));
    }

    /**
     * Social variant without attributes. It delegates with an empty map and passes all other
     * arguments through unchanged.
     */
    protected int sendSocialCheckoutRequest(@Nonnull String itemId,
                                 @Nonnull SocialType socialType,
                                 @Nonnull String socialId,
                                 @Nonnull String socialName,
                                 @Nonnull String beneficiarySocialId,
                                 @Nonnull String beneficiarySocialName,
                                 @Nonnull PaymentType paymentType,
                                 @Nonnull StoreCallback<CheckoutResponse> callback) {

        return sendSocialCheckoutRequest(itemId, socialType, socialId, socialName, beneficiarySocialId, beneficiarySocialName, paymentType, callback, new HashMap<String, String>());
    }

    /**
     * Fills the social fields for both buyer and beneficiary but leaves beneficiaryName unset. The
     * send path is identical to the other checkouts.
     */
    protected int sendSocialCheckoutRequest(@Nonnull String itemId,
                                 @Nonnull SocialType socialType,
                                 @Nonnull String socialId,
                                 @Nonnull String socialName,
                                 @Nonnull String beneficiarySocialId,
                                 @Nonnull String beneficiarySocialName,
                                 @Nonnull PaymentType paymentType,
                                 @Nonnull StoreCallback<CheckoutResponse> callback,
                                 @Nonnull Map<String, String> attributes) {

        CheckoutRequest payload = new CheckoutRequest();
        payload.setItem(itemId);
        payload.setSocialType(socialType);
        payload.setSocialId(socialId);
        payload.setSocialName(socialName);
        payload.setBeneficiarySocialId(beneficiarySocialId);
        payload.setBeneficiarySocialName(beneficiarySocialName);
        payload.setPaymentType(paymentType);
        payload.setAttributes(attributes);

        ElvavoChannel channel = connection.getChannel();

        //Exit if no connection available
        if (channel == null)
            return ElvavoError.NOT_CONNECTED_SERVER.code();

        //Send IQ to server
        return channel.sendIQ(new StoreIQ(payload, connection.getConnectionSettings()), new CallbackAdapter<>(callback));
    }

    /**
     * Unlike the checkout overloads, attributes here is nullable and is handed to the payload as
     * given, with no empty-map default.
     */
    protected int sendClaimRequest(@Nonnull String transactionId,
                        @Nonnull StoreCallback<ClaimResponse> callback,
                        @Nullable Map<String, String> attributes) {

        ClaimRequest payload = new ClaimRequest();
        payload.setAttributes(attributes);
        payload.setTransactionId(transactionId);

        ElvavoChannel channel = connection.getChannel();

        //Exit if no connection available
        if (channel == null)
            return ElvavoError.NOT_CONNECTED_SERVER.code();

        //Send IQ to server
        return channel.sendIQ(new StoreIQ(payload, connection.getConnectionSettings()), new CallbackAdapter<>(callback));
    }

    /**
     * The request carries no fields. The server reply alone decides the content of the
     * GetMyApplyingsResponse.
     */
    protected int listMyApplyings(@Nonnull StoreCallback<GetMyApplyingsResponse> callback) {

        GetMyApplyingsRequest payload = new GetMyApplyingsRequest();

        ElvavoChannel channel = connection.getChannel();

        //Exit if no connection available
        if (channel == null)
            return ElvavoError.NOT_CONNECTED_SERVER.code();

        //Send IQ to server
        return channel.sendIQ(new StoreIQ(payload, connection.getConnectionSettings()), new CallbackAdapter<>(callback));
    }

    /**
     * Only toggles keep-alive on the shared connection. It therefore affects every request sent
     * through it, not only store calls.
     */
    public void setLoading(boolean enable) {
        connection.setKeepAlive(enable);
    }

    /**
     * The payload's runtime type is never checked against T. The callback type a caller passes
     * must match the response the sent request produces.
     */
    @SuppressWarnings("unchecked")
    private class CallbackAdapter<T extends StoreResponse> implements PacketListener {
        /**
         * May be null. Both handlers test it before use, so a null callback makes every reply a
         * no-op.
         */
        private final StoreCallback<T> callback;

        public CallbackAdapter(StoreCallback<T> callback) {
            this.callback = callback;
        }

        @Override
        public void onPacketFrom(String fromApp, ElvavoBaseIQ packet) {
            if (callback != null)
                if ((packet != null) && (packet instanceof PayloadIQ))
                    callback.onSuccess((T) ((PayloadIQ) packet).getPayload());
                else
                    callback.onFailure(packet);
        }

        @Override
        public void onPacketReceived(ElvavoBaseIQ packet) {
            if (callback != null)
                callback.onFailure(packet);
        }
    }
}
