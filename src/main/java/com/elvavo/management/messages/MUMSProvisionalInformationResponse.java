/*
 * Response pairing a success flag with one MUMSApplicationProvisionalInformation object; both are
 * set independently through their setters.
 */
package com.elvavo.management.messages;

import com.google.common.base.MoreObjects;
import com.elvavo.management.messages.dto.MUMSApplicationProvisionalInformation;

public class MUMSProvisionalInformationResponse extends MUMSResponse  {

	/**
	 * Serial Version Id
	 */
	private static final long serialVersionUID = 6005155207079093042L;

	/**
	 * Defaults to false, so a response built without a call to setSuccessfulExecution(true) reads
	 * as unsuccessful, and a JSON body that omits the flag does too.
	 */
	private boolean successfulExecution;
	
	/**
	 * Set independently of successfulExecution; nothing here requires it to be present when the
	 * flag is true or absent when it is false.
	 */
	private MUMSApplicationProvisionalInformation provisionalInformation;

	/**
	 * @return the successfulExecution
	 */
	public boolean isSuccessfulExecution() {
		return successfulExecution;
	}

	/**
	 * @param successfulExecution the successfulExecution to set
	 */
	public void setSuccessfulExecution(boolean successfulExecution) {
		this.successfulExecution = successfulExecution;
	}

	/**
	 * @return the provisionalInformation
	 */
	public MUMSApplicationProvisionalInformation getProvisionalInformation() {
		return provisionalInformation;
	}

	/**
	 * @param provisionalInformation the provisionalInformation to set
	 */
	public void setProvisionalInformation(
			MUMSApplicationProvisionalInformation provisionalInformation) {
		this.provisionalInformation = provisionalInformation;
	}
	
	/**
	 * Prints the flag and the nested object's own toString, without any inherited fields.
	 */
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("successfulExecution", successfulExecution)
				.add("provisionalInformation", provisionalInformation)
				.toString();
	}
}
