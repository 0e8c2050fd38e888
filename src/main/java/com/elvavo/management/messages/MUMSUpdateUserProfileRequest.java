/*
 * Sends a collection of MUMSAttribute entries as the new profile values, on top of the shared MUMS
 * request fields.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import com.elvavo.management.messages.dto.MUMSAttribute;

import java.util.Collection;

/**
 * MUMS UpdateUserProfileRequest
 *
 * Message sent by client to update attributes of its own profile
 */
@JsonTypeName("UpdateUserProfileRequest")
public class MUMSUpdateUserProfileRequest extends MUMSRequest {

	private static final long serialVersionUID = -1939427787040658164L;

	/**
	 * Stored by reference, so later changes to the caller's collection show up when the request is
	 * written; null and empty collections are passed on unchanged.
	 */
	private Collection<MUMSAttribute> userProfile;

	public Collection<MUMSAttribute> getUserProfile() {
		return userProfile;
	}

	public void setUserProfile(Collection<MUMSAttribute> userProfile) {
		this.userProfile = userProfile;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("userProfile", userProfile)
				.add("deviceId", deviceId)
				.add("username", username)
				.add("carrierName", carrierName)
				.add("requestId", requestId)
				.toString();
	}
}
