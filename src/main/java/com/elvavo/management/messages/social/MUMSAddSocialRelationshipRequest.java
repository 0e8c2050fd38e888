/*
 * Carries a request to add a social relationship with one target contact. On top of the network
 * type, social id and attributes inherited from MUMSSocialRequest, it holds the relationship type,
 * the target, a free-text message and a creation timestamp. Setters store values as given with no
 * checks, so unset fields stay null and the timestamp stays 0.
 */
package com.elvavo.management.messages.social;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import com.elvavo.management.messages.dto.MUMSSocialUserContact;
import com.elvavo.management.messages.enums.SocialUserRelationShipType;

/**
 * Jackson uses this logical name to pick the subclass under polymorphic typing, so renaming it
 * changes the serialised form.
 */
@JsonTypeName("AddSocialRelationshipRequest")
public class MUMSAddSocialRelationshipRequest extends MUMSSocialRequest {

	private static final long serialVersionUID = 2031723101018638844L;

	private SocialUserRelationShipType requestType;
	private MUMSSocialUserContact targetContact;
	private String requestText;
	private long creationTimestamp;

	public SocialUserRelationShipType getRequestType() {
		return requestType;
	}

	public void setRequestType(SocialUserRelationShipType requestType) {
		this.requestType = requestType;
	}

	public MUMSSocialUserContact getTargetContact() {
		return targetContact;
	}

	public void setTargetContact(MUMSSocialUserContact contact) {
		this.targetContact = contact;
	}

	public String getRequestText() {
		return requestText;
	}

	public void setRequestText(String text) {
		this.requestText = text;
	}

	public long getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(long timestamp) {
		this.creationTimestamp = timestamp;
	}

	@Override
	public String toString() {
		// Adds this request's four fields to the parent's list; the order here only sets the
		// printed order.
		return MoreObjects.toStringHelper(this)
				.add("deviceId", deviceId)
				.add("requestText", requestText)
				.add("creationTimestamp", creationTimestamp)
				.add("targetContact", targetContact)
				.add("requestType", requestType)
				.add("username", username)
				.add("carrierName", carrierName)
				.add("requestId", requestId)
				.add("networkType", networkType)
				.add("socialId", socialId)
				.add("networkSpecificAttributes", networkSpecificAttributes)
				.toString();
	}

}
