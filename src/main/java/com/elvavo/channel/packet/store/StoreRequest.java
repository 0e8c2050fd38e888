/*
 * Base for JSON store requests. Jackson writes the concrete type name into an @type property from
 * the listed subtypes, and on reading picks the class by that name. requestId, applicationKey and
 * language are part of the JSON and are assigned through protected setters by the wrapping IQ. The
 * transient fields carry local context excluded from Java serialization.
 */
package com.elvavo.channel.packet.store;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@type") @JsonSubTypes({
        // The names ClaimRequest, CancelRequest and FailRequest all map to the ClaimRequest class,
        // so reading any of the three yields a ClaimRequest.
        @JsonSubTypes.Type(value = GetCategoriesRequest.class, name = "GetCategoriesRequest"),
        @JsonSubTypes.Type(value = GetItemsRequest.class, name = "GetItemsRequest"),
        @JsonSubTypes.Type(value = GetItemDetailsRequest.class, name = "GetItemDetailsRequest"),
        @JsonSubTypes.Type(value = CheckoutRequest.class, name = "CheckoutRequest"),
        @JsonSubTypes.Type(value = ClaimRequest.class, name = "ClaimRequest"),
        @JsonSubTypes.Type(value = ClaimRequest.class, name = "CancelRequest"),
        @JsonSubTypes.Type(value = ClaimRequest.class, name = "FailRequest"),
        @JsonSubTypes.Type(value = GetMyApplyingsRequest.class, name = "GetMyApplyingsRequest"),
        @JsonSubTypes.Type(value = ApplyRequest.class, name = "ApplyRequest"),
        @JsonSubTypes.Type(value = BulkApplyRequest.class, name = "BulkApplyRequest")
})
public abstract class StoreRequest implements Serializable {

    private static final long serialVersionUID = -8823571860865591932L;

    public StoreRequest() {
    }


    // Set from the IQ packet id when a StoreIQ wraps the request, and written to JSON with the
    // other two fields below.
    protected String requestId;
    protected String applicationKey;
    protected String language;


    // Transient: these four fields are left out of Java serialization and come back as false or
    // null after a Java round trip.
    protected transient boolean genericOrigins;
    protected transient String genericRequestId;
    protected transient String username;
    protected transient String carrierName;

    public String getRequestId() {
        return requestId;
    }

    // Protected so that only subclasses and code in this package, such as StoreIQ, can assign it.
    protected void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getApplicationKey() {
        return applicationKey;
    }

    protected void setApplicationKey(String applicationKey) {
        this.applicationKey = applicationKey;
    }

    public String getLanguage() {
        return language;
    }

    protected void setLanguage(String language) {
        this.language = language;
    }

    public boolean isGenericOrigins() {
        return genericOrigins;
    }

    public void setGenericOrigins(boolean genericOrigins) {
        this.genericOrigins = genericOrigins;
    }

    public String getGenericRequestId() {
        return genericRequestId;
    }

    public void setGenericRequestId(String genericRequestId) {
        this.genericRequestId = genericRequestId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getCarrierName() {
        return carrierName;
    }

    public void setCarrierName(String carrierName) {
        this.carrierName = carrierName;
    }
}
