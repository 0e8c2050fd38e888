/*
 * Pairs the kind of attribute to search with the value to look for; toString prints both with
 * requestId, username and carrierName from MUSSRequest.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;

/**
 * Looks up one user by the value of one of its attributes, a phone number or a PIN.
 */
@JsonTypeName("FindSingleUserRequest")
public class MUSSFindSingleUserRequest extends MUSSRequest {
    private static final long serialVersionUID = -1284370734880155307L;

    /**
     * Jackson writes these by constant name, so renaming one changes what is sent.
     */
    public enum SearchAttributeType {
        PHONE_NUMBER,
        PIN
    }

    private SearchAttributeType attributeType;
    /**
     * Text for both search types; a phone number or PIN is neither checked nor normalised here.
     */
    private String attributeValue;

    public SearchAttributeType getAttributeType() {
        return attributeType;
    }

    public void setAttributeType(SearchAttributeType attributeType) {
        this.attributeType = attributeType;
    }

    public String getAttributeValue() {
        return attributeValue;
    }

    public void setAttributeValue(String attributeValue) {
        this.attributeValue = attributeValue;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("requestId", requestId)
                .add("username", username)
                .add("carrierName", carrierName)
                .add("attributeType", attributeType)
                .add("attributeValue", attributeValue)
                .toString();
    }
}
