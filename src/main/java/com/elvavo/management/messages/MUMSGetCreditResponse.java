/*
 * Response to a credit query, wrapping one MUMSCreditInformation object on top of the MUMSResponse
 * fields; Jackson binds it under the GetCreditResponse type name.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import com.elvavo.management.messages.dto.MUMSCreditInformation;

/**
 * MUMS GetCredit response message
 */
@JsonTypeName("GetCreditResponse")
public class MUMSGetCreditResponse extends MUMSResponse {

	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = 3319225541331242658L;
	/**
	 * Stays null until setCreditInformation is called; nothing in this class fills it in.
	 */
	private MUMSCreditInformation creditInformation;

	/**
	 * @return the creditInformation
	 */
	public MUMSCreditInformation getCreditInformation() {
		return creditInformation;
	}

	/**
	 * @param creditInformation
	 *            the creditInformation to set
	 */
	public void setCreditInformation(MUMSCreditInformation creditInformation) {
		this.creditInformation = creditInformation;
	}

	/**
	 * The nested value is printed through MUMSCreditInformation's own toString.
	 */
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("creditInformation", creditInformation)
				.toString();
	}

}
