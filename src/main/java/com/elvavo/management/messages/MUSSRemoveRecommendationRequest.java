/*
 * Request naming a target user by username and carrier name for recommendation removal, registered
 * for Jackson as "RemoveRecommendationRequest" and listed among MUSSRequest subtypes.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;

@JsonTypeName("RemoveRecommendationRequest")
public class MUSSRemoveRecommendationRequest extends MUSSRequest {
    private static final long serialVersionUID = -9188637280270797317L;

    private String targetUsername;
    private String targetCarrierName;

    public String getTargetUsername() {
        return targetUsername;
    }

    public void setTargetUsername(String targetUsername) {
        this.targetUsername = targetUsername;
    }

    public String getTargetCarrierName() {
        return targetCarrierName;
    }

    public void setTargetCarrierName(String targetCarrierName) {
        this.targetCarrierName = targetCarrierName;
    }

    /**
     * Overrides the MUSSRequest toString, so inherited fields such as requestId and username are
     * not printed.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("targetUsername", targetUsername)
                .add("targetCarrierName", targetCarrierName)
                .toString();
    }
}
