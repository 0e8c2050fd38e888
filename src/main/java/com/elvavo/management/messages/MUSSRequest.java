/*
 * Abstract base for the five MUSS request types, serialized by Jackson with an "@type" property
 * that selects the concrete subclass. It holds the requestId, username, carrierName and
 * deviceIdentifier shared by all of them, plus two transient fields that Java serialization leaves
 * out.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.base.MoreObjects;

import java.io.Serializable;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = MUSSFindSingleUserRequest.class, name = "FindSingleUserRequest"),
    @JsonSubTypes.Type(value = MUSSFindUsersByLocationRequest.class, name = "FindUsersByLocationRequest"),
    @JsonSubTypes.Type(value = MUSSGetRecommendationsRequest.class, name = "GetRecommendationsRequest"),
    @JsonSubTypes.Type(value = MUSSRemoveRecommendationRequest.class, name = "RemoveRecommendationRequest"),
    @JsonSubTypes.Type(value = MUSSReportUserRequest.class, name = "ReportUserRequest") })
public abstract class MUSSRequest implements Serializable {
    private static final long serialVersionUID = -56421586550748684L;

    protected String requestId;
    protected String username;
    protected String carrierName;
    // Private, unlike the three fields above, so subclasses reach it only through its accessors.
    private String deviceIdentifier;
    // Transient, so Java serialization skips both; after a round trip genericOrigins reads false
    // and genericRequestId null.
    protected transient boolean genericOrigins;
    protected transient String genericRequestId;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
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

    public String getDeviceIdentifier() {
        return deviceIdentifier;
    }

    public void setDeviceIdentifier(String deviceIdentifier) {
        this.deviceIdentifier = deviceIdentifier;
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

    // Prints the transient fields too; subclasses that override toString, such as
    // MUSSRemoveRecommendationRequest, drop all of these.
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("requestId", requestId)
                .add("username", username)
                .add("carrierName", carrierName)
                .add("deviceIdentifier", deviceIdentifier)
                .add("genericOrigins", genericOrigins)
                .add("genericRequestId", genericRequestId)
                .toString();
    }
}
