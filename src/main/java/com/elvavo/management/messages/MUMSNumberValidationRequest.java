/*
 * Sends a phone number together with its country, language and a ValidationType, on top of the
 * shared MUMS request fields; toString prints these with applicationKey and requestId.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import com.elvavo.management.messages.enums.ValidationType;

/**
 * MUMS NumberValidationRequest
 *
 * Message sent by client to ask for the validation of a phone number
 */
@JsonTypeName("NumberValidationRequest")
public class MUMSNumberValidationRequest extends MUMSRequest {

	private static final long serialVersionUID = 2796284004911187463L;

	private String phoneNumber;
	/**
	 * Country and language go as plain strings; no format is checked here.
	 */
	private String country;
	private String language;
	/**
	 * Jackson writes it by its ValidationType constant name; it stays null unless the caller sets
	 * it.
	 */
	private ValidationType type;

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public ValidationType getType() {
		return type;
	}

	public void setType(ValidationType type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("phoneNumber", phoneNumber)
				.add("country", country)
				.add("language", language)
				.add("type", type)
				.add("applicationKey", applicationKey)
				.add("requestId", requestId)
				.toString();
	}
}
