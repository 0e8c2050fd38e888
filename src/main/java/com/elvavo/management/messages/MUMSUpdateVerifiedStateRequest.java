/*
 * Request to update a user's verified state. It carries what is needed to match and check a
 * validation (its request id, an SMS code, the phone number and the country code) together with
 * context such as language, source IP and a ValidationType. No toString is defined here, so
 * logging uses the superclass's version.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.enums.ValidationType;

/**
 * MUMS UpdateVerifiedStateRequest
 * 
 * Message sent by client to update verified status
 */
@JsonTypeName("UpdateVerifiedStateRequest")
public class MUMSUpdateVerifiedStateRequest extends MUMSRequest {

	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = 5466215207098912881L;
	private String validationRequestId;
	/**
	 * Stored as a string, so any leading zeros in the code survive.
	 */
	private String smsValidationCode;
	private String phoneNumber;
	private String countryCode;
	private String language;
	/**
	 * A primitive boolean, so it is false whenever the JSON omits it; its getter uses the is
	 * prefix, but Jackson still maps it to passiveValidation.
	 */
	private boolean passiveValidation;
	/**
	 * Kept as a plain string; no format is checked here.
	 */
	private String sourceIP;
	/**
	 * Null when not supplied; callers that switch on it must handle null first, because a switch
	 * on a null enum throws NullPointerException.
	 */
	private ValidationType validationType;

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

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	/**
	 * @return the countryCode
	 */
	public String getCountryCode() {
		return countryCode;
	}

	/**
	 * @param countryCode
	 *            the countryCode to set
	 */
	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	/**
	 * @return the language
	 */
	public String getLanguage() {
		return language;
	}

	/**
	 * @param language
	 *            the language to set
	 */
	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * @return the passiveValidation
	 */
	public boolean isPassiveValidation() {
		return passiveValidation;
	}

	/**
	 * @param passiveValidation
	 *            the passiveValidation to set
	 */
	public void setPassiveValidation(boolean passiveValidation) {
		this.passiveValidation = passiveValidation;
	}

	public String getSourceIP() {
		return sourceIP;
	}

	public void setSourceIP(String sourceIP) {
		this.sourceIP = sourceIP;
	}
	
	public ValidationType getValidationType() {
		return validationType;
	}

	public void setValidationType(ValidationType validationType) {
		this.validationType = validationType;
	}
}
