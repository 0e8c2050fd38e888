/*
 * A bean for one recommendation: who is recommended, the reason, reason-specific text, the user's
 * profile attributes and two flags. The additional information is a string even when it holds a
 * count, so it has to be parsed; for MUTUAL_FRIENDS, "3" would mean three mutual friends.
 */
package com.elvavo.management.messages.dto;

import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.Collection;

import proguard.annotation.KeepPublicClassMembers;

/**
 * A user recommended to the current user, and why. For MUTUAL_FRIENDS the additional information
 * holds the number of mutual friends.
 */
@KeepPublicClassMembers
public class UserRecommendation implements Serializable {

	private static final long serialVersionUID = -2900389856497963585L;

	public enum RecommendationReason {
		MUTUAL_FRIENDS
	}

	private String username;
	private String carrierName;
	private RecommendationReason reason;
	private String additionalInformation;
	private Collection<MUMSAttribute> attributes;
	/**
	 * Both flags are primitive booleans and read false when the data leaves them out.
	 */
	private boolean verified;
	private boolean promoted;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getCarrierName() {
		return carrierName;
	}

	public void setCarrierName(String carrierName) {
		this.carrierName = carrierName;
	}

	public RecommendationReason getReason() {
		return reason;
	}

	public void setReason(RecommendationReason reason) {
		this.reason = reason;
	}

	public String getAdditionalInformation() {
		return additionalInformation;
	}

	public void setAdditionalInformation(String additionalInformation) {
		this.additionalInformation = additionalInformation;
	}

	public Collection<MUMSAttribute> getAttributes() {
		return attributes;
	}

	public void setAttributes(Collection<MUMSAttribute> attributes) {
		this.attributes = attributes;
	}

	public boolean isVerified() {
		return verified;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	public boolean isPromoted() {
		return promoted;
	}

	public void setPromoted(boolean promoted) {
		this.promoted = promoted;
	}

	@Override
	public String toString() {
		// Prints the attributes in full along with both flags, so one recommendation's log line
		// grows with its profile.
		return MoreObjects.toStringHelper(this)
				.add("username", username)
				.add("carrierName", carrierName)
				.add("reason", reason)
				.add("additionalInformation", additionalInformation)
				.add("attributes", attributes)
				.add("verified", verified)
				.add("promoted", promoted)
				.toString();
	}
}
