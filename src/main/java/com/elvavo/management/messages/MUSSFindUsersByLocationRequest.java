/*
 * Holds a position and a search radius, and Jackson writes it under the type name
 * FindUsersByLocationRequest. The request id, username and carrier name are inherited MUSSRequest
 * fields, which toString reads directly. The setters fill the three location fields before the
 * request is serialized, and nothing here checks their ranges.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;

/**
 * Asks for the users within requiredRadius of the given position.
 */
@JsonTypeName("FindUsersByLocationRequest")
public class MUSSFindUsersByLocationRequest extends MUSSRequest {
    private static final long serialVersionUID = 3404424532409386707L;

    /**
     * Both coordinates are doubles and are sent exactly as set, with no clamping or validation.
     */
    private double currentLatitude;
    private double currentLongitude;
    /**
     * This is a float, unlike the double coordinates.
     */
    private float requiredRadius;

    public double getCurrentLatitude() {
        return currentLatitude;
    }

    public void setCurrentLatitude(double currentLatitude) {
        this.currentLatitude = currentLatitude;
    }

    public double getCurrentLongitude() {
        return currentLongitude;
    }

    public void setCurrentLongitude(double currentLongitude) {
        this.currentLongitude = currentLongitude;
    }

    public float getRequiredRadius() {
        return requiredRadius;
    }

    public void setRequiredRadius(float requiredRadius) {
        this.requiredRadius = requiredRadius;
    }

    @Override
    public String toString() {
        // Lists the inherited requestId, username and carrierName before the location fields, so a
        // log line shows who asked as well as where.
        return MoreObjects.toStringHelper(this)
                .add("requestId", requestId)
                .add("username", username)
                .add("carrierName", carrierName)
                .add("currentLatitude", currentLatitude)
                .add("currentLongitude", currentLongitude)
                .add("requiredRadius", requiredRadius)
                .toString();
    }
}
