/*
 * Carries the fields of a user signup request, registered for Jackson under the type name
 * "UserSignupRequest", and inherits requestId, username, carrierName and deviceId from
 * MUMSRequest. It holds no logic beyond plain getters and setters and a toString that mixes
 * inherited and local fields.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import com.elvavo.management.messages.dto.MUMSAttribute;
import com.elvavo.management.messages.dto.MUMSMobileDevice;
import com.elvavo.management.messages.enums.ValidationType;

import java.util.Collection;

/**
 * This name is the Jackson type id for the class and must stay equal to what readers of the JSON
 * expect for a signup request.
 */
@JsonTypeName("UserSignupRequest")
public class MUMSUserSignupRequest extends MUMSRequest {
    private static final long serialVersionUID = -8818834804082670204L;

    /**
     * Set by the caller along with smsValidationCode; nothing here checks that either is present.
     */
    private String validationRequestId;
    private String smsValidationCode;
    private String phoneNumber;
    private String sourceIP;
    private String countryCode;
    /**
     * The setter stores the caller's collection itself, so later changes to that collection show
     * through this request.
     */
    private Collection<MUMSAttribute> userProfile;
    private MUMSMobileDevice deviceInformation;
    /**
     * Both flags default to false when never set; their getters use the get prefix rather than is,
     * so the bean property names stay nonVerifiedMode and passiveValidation.
     */
    private boolean nonVerifiedMode;
    private boolean passiveValidation;
    private String language;
    /**
     * Null until set; no default validation type is chosen here.
     */
    private ValidationType validationType;

    public Collection<MUMSAttribute> getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(Collection<MUMSAttribute> userProfile) {
        this.userProfile = userProfile;
    }

    public boolean getNonVerifiedMode() {
        return nonVerifiedMode;
    }

    public void setNonVerifiedMode(boolean nonVerifiedMode) {
        this.nonVerifiedMode = nonVerifiedMode;
    }

    public String getValidationRequestId() {
        return validationRequestId;
    }

    public void setValidationRequestId(String validationRequestId) {
        this.validationRequestId = validationRequestId;
    }

    public String getSmsValidationCode() {
        return smsValidationCode;
    }

    public void setSmsValidationCode(String smsValidationCode) {
        this.smsValidationCode = smsValidationCode;
    }

    public MUMSMobileDevice getDeviceInformation() {
        return deviceInformation;
    }

    public void setDeviceInformation(MUMSMobileDevice deviceInformation) {
        this.deviceInformation = deviceInformation;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getSourceIP() {
        return sourceIP;
    }

    public void setSourceIP(String sourceIP) {
        this.sourceIP = sourceIP;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public boolean getPassiveValidation() {
        return passiveValidation;
    }

    public void setPassiveValidation(boolean passiveValidation) {
        this.passiveValidation = passiveValidation;
    }

    public ValidationType getValidationType() {
        return validationType;
    }

    public void setValidationType(ValidationType validationType) {
        this.validationType = validationType;
    }

    /**
     * Prints the inherited deviceId, username, carrierName and requestId next to the local fields;
     * passiveValidation and validationType are not part of the output, and countryCode appears
     * under the label contryCode.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("validationRequestId", validationRequestId)
                .add("smsValidationCode", smsValidationCode)
                .add("phoneNumber", phoneNumber)
                .add("deviceInformation", deviceInformation)
                .add("sourceIP", sourceIP)
                .add("contryCode", countryCode)
                .add("language", language)
                .add("deviceId", deviceId)
                .add("username", username)
                .add("carrierName", carrierName)
                .add("requestId", requestId)
                .add("nonVerifiedMode", nonVerifiedMode)
                .add("userProfile", userProfile)
                .toString();
    }

}
