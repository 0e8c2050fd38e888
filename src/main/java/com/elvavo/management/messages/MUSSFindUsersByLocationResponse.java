/*
 * Response listing users found by location, each as a UserDetailsWithLocation, registered for
 * Jackson as "FindUsersByLocationResponse".
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;
import com.elvavo.management.messages.dto.UserDetailsWithLocation;

import java.util.List;

@JsonTypeName("FindUsersByLocationResponse")
public class MUSSFindUsersByLocationResponse extends MUSSResponse {
    private static final long serialVersionUID = -2617900677703830880L;

    /**
     * Starts as an empty list so addRecommendation works without a prior set;
     * setRecommendations(null) would make a later add throw NullPointerException.
     */
    private List<UserDetailsWithLocation> recommendations = Lists.newArrayList();

    /**
     * Returns the live list, so callers' changes alter this response.
     */
    public List<UserDetailsWithLocation> getRecommendations() {
        return recommendations;
    }

    public void addRecommendation(UserDetailsWithLocation recommendation) {
        recommendations.add(recommendation);
    }

    public void setRecommendations(List<UserDetailsWithLocation> recommendations) {
        this.recommendations = recommendations;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("recommendations", recommendations)
                .toString();
    }
}
