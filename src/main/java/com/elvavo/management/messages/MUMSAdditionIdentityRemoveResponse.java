/*
 * Returns the removed number as one string, with the requestId from MUMSResponse that ties the
 * reply to its request.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;

/**
 * MUMS AdditionIdentityRemoveResponse: carries the number that was removed.
 */
@JsonTypeName("AdditionIdentityRemoveResponse")
public class MUMSAdditionIdentityRemoveResponse extends MUMSResponse {

	private static final long serialVersionUID = -3325187093514906166L;

	/**
	 * Named for the E.164 form, but the string that arrives is stored without any check.
	 */
	private String e164PhoneNumber;

	public String getE164PhoneNumber() {
		return e164PhoneNumber;
	}

	public void setE164PhoneNumber(String e164PhoneNumber) {
		this.e164PhoneNumber = e164PhoneNumber;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("e164PhoneNumber", e164PhoneNumber)
				.add("requestId", requestId)
				.toString();
	}
}
