/*
 * Adds nothing to MUSSResponse, so its "@type" name RemoveRecommendationResponse is all that tells
 * it apart.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Acknowledges a RemoveRecommendationRequest.
 */
@JsonTypeName("RemoveRecommendationResponse")
public class MUSSRemoveRecommendationResponse extends MUSSResponse {
    private static final long serialVersionUID = 1720150793245005433L;
}
