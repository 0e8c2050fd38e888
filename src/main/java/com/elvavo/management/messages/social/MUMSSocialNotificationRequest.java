/*
 * Carries a request to notify a set of social ids. It also holds the sender's social name, an
 * authorization token, a notification identifier and a collection of mutual friends. Both
 * collections are kept as the objects passed to their setters. Nothing here checks them for null,
 * emptiness or repeated ids.
 */
package com.elvavo.management.messages.social;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;

import java.util.Collection;

@JsonTypeName("SocialNotificationRequest")
public class MUMSSocialNotificationRequest extends MUMSSocialRequest {
	private static final long serialVersionUID = -8936020609633246934L;
	/**
	 * Recipients by social id; whether repeats are kept depends on the collection type the caller
	 * passes.
	 */
	private Collection<String> destSocialIds;
	private String authorizationToken;
	private String socialName;
	private String notificationIdentifier;
	private Collection<String> mutualFriends;

	public Collection<String> getMutualFriends() {
		return mutualFriends;
	}

	public void setMutualFriends(Collection<String> mutualFriends) {
		this.mutualFriends = mutualFriends;
	}

	public String getSocialName() {
		return socialName;
	}

	public void setSocialName(String socialName) {
		this.socialName = socialName;
	}

	public String getAuthorizationToken() {
		return authorizationToken;
	}

	public void setAuthorizationToken(String authorizationToken) {
		this.authorizationToken = authorizationToken;
	}

	public Collection<String> getDestSocialIds() {
		return destSocialIds;
	}

	public void setDestSocialIds(Collection<String> destSocialIds) {
		this.destSocialIds = destSocialIds;
	}

	public String getNotificationIdentifier() {
		return notificationIdentifier;
	}

	public void setNotificationIdentifier(String notificationIdentifier) {
		this.notificationIdentifier = notificationIdentifier;
	}

	@Override
	public String toString() {
		// Prints socialName, the authorization token, destSocialIds and notificationIdentifier;
		// mutualFriends and the inherited request fields are left out.
		return MoreObjects.toStringHelper(this)
				.add("socialName", socialName)
				.add("authorizationToken", authorizationToken)
				.add("destSocialIds", destSocialIds)
				.add("notificationIdentifier", notificationIdentifier)
				.toString();
	}
}
