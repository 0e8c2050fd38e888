/*
 * Request for signing up an additional identity, carrying a phone number, a country code and two
 * boolean mode flags on top of the fields inherited from MUMSRequest; Jackson binds it under the
 * AdditionIdentitySignupRequest type name.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;

@JsonTypeName("AdditionIdentitySignupRequest")
public class MUMSAdditionIdentitySignupRequest extends MUMSRequest {

	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = -8818834804082670204L;

	private String phoneNumber;
	private String countryCode;
	private boolean nonVerifiedMode;
	private boolean passiveValidation;

	/**
	 * The boolean getters here use the get prefix rather than is; Jackson accepts get for booleans
	 * too, so the JSON properties are still nonVerifiedMode and passiveValidation.
	 */
	public boolean getNonVerifiedMode() {
		return nonVerifiedMode;
	}

	public void setNonVerifiedMode(boolean nonVerifiedMode) {
		this.nonVerifiedMode = nonVerifiedMode;
	}

	/**
	 * @return the phoneNumber
	 */
	public String getPhoneNumber() {
		return phoneNumber;
	}

	/**
	 * @param phoneNumber
	 *            the phoneNumber to set
	 */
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
	 * @return the passiveValidation
	 */
	public boolean getPassiveValidation() {
		return passiveValidation;
	}

	/**
	 * @param passiveValidation
	 *            the passiveValidation to set
	 */
	public void setPassiveValidation(boolean passiveValidation) {
		this.passiveValidation = passiveValidation;
	}

	/**
	 * Builds a log string from this class's fields and the inherited username, carrierName,
	 * deviceId, requestId and applicationKey; the country code is printed under the label
	 * contryCode, so anything that reads these logs must match that key.
	 */
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("phoneNumber", phoneNumber)
				.add("contryCode", countryCode)
				.add("username", username)
				.add("carrierName", carrierName)
				.add("deviceId", deviceId)
				.add("requestId", requestId)
				.add("nonVerifiedMode", nonVerifiedMode)
				.add("passiveValidation", passiveValidation)
				.add("applicationKey", applicationKey)
				.toString();
	}

}
