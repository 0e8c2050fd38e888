/*
 * Request to update a user's preference attributes, carrying a collection of
 * MUMSPreferenceAttribute and a respondTo value used only within the process; Jackson binds it as
 * UserPreferencesRequest.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import com.elvavo.management.messages.dto.MUMSPreferenceAttribute;

import java.util.Collection;

/**
 * MUMS UserPreferencesRequest
 * 
 * Message sent by client to update preference attributes
 */
@JsonTypeName("UserPreferencesRequest")
public class MUMSUserPreferencesRequest extends MUMSRequest {

	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = -4238861904664851517L;

	private Collection<MUMSPreferenceAttribute> attributes;
	
	@JsonIgnore
	private String respondTo;
	
	/**
	 * @return the respondTo
	 */
	public String getRespondTo() {
		return respondTo;
	}

	/**
	 * @param respondTo
	 *            the respondTo to set
	 */
	public void setRespondTo(String respondTo) {
		this.respondTo = respondTo;
	}

	public Collection<MUMSPreferenceAttribute> getAttributes() {
		return attributes;
	}

	public void setAttributes(Collection<MUMSPreferenceAttribute> attributes) {
		this.attributes = attributes;
	}

	/**
	 * Prints requestId, the attributes and the inherited carrierName, with the username shown
	 * under the key userName.
	 */
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("requestId", requestId)
				.add("attributes", attributes).add("userName", username)
				.add("carrierName", carrierName).toString();
	}
}
