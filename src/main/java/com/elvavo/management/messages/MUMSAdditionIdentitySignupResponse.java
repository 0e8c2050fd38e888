/*
 * Response to the additional-identity signup, holding a single phone number string on top of the
 * MUMSResponse fields; Jackson binds it under the type name below.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;

/**
 * MUMS MUMSAdditionIdentitySignupResponse
 */
@JsonTypeName("AdditionIdentitySignupResponse")
public class MUMSAdditionIdentitySignupResponse extends MUMSResponse {

	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = 6594160576568981016L;

	private String e164PhoneNumber;

	/**
	 * @return the e164PhoneNumber
	 */
	public String getE164PhoneNumber() {
		return e164PhoneNumber;
	}

	/**
	 * @param e164PhoneNumber
	 *            the e164PhoneNumber to set
	 */
	public void setE164PhoneNumber(String e164PhoneNumber) {
		this.e164PhoneNumber = e164PhoneNumber;
	}

	/**
	 * Prints only e164PhoneNumber; inherited fields such as requestId do not appear.
	 */
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("e164PhoneNumber", e164PhoneNumber)
				.toString();
	}

}
