/*
 * Serialized under the type name GetRecommendationsRequest, which is all that tells it apart from
 * other MUSSRequest subclasses.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Asks for the users recommended to the sender; it carries only the common request fields.
 */
@JsonTypeName("GetRecommendationsRequest")
public class MUSSGetRecommendationsRequest extends MUSSRequest {
    private static final long serialVersionUID = 6385224389040125245L;
}
