/*
 * Sends the number to remove as two separate strings, phoneNumber and countryCode, alongside the
 * fields inherited from MUMSRequest.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;

/**
 * MUMS AdditionIdentityRemoveRequest
 *
 * Message sent by client to remove an additional phone number from its account
 */
@JsonTypeName("AdditionIdentityRemoveRequest")
public class MUMSAdditionIdentityRemoveRequest extends MUMSRequest {

	private static final long serialVersionUID = 5104925536398386027L;

	private String phoneNumber;
	/**
	 * Kept apart from phoneNumber; nothing here joins the two or checks either of them.
	 */
	private String countryCode;

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	/**
	 * Prints the inherited username, carrierName, deviceId and requestId next to the two number
	 * fields, for logging.
	 */
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("username", username)
				.add("carrierName", carrierName)
				.add("deviceId", deviceId)
				.add("requestId", requestId)
				.add("phoneNumber", phoneNumber)
				.add("countryCode", countryCode)
				.toString();
	}
}
