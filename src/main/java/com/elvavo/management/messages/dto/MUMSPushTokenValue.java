/*
 * Pairs a push token with the time it was recorded, both kept as strings. Nothing here parses or
 * checks the timestamp.
 */
package com.elvavo.management.messages.dto;

import com.google.common.base.MoreObjects;

import java.io.Serializable;

import proguard.annotation.KeepPublicClassMembers;

/**
 * One push token and the UTC time it was taken.
 */
@KeepPublicClassMembers
public class MUMSPushTokenValue implements Serializable {

	private static final long serialVersionUID = 3177540669563339436L;

	private String token;
	private String utcTimestamp;

	/**
	 * For deserialization.
	 */
	public MUMSPushTokenValue() {}

	/**
	 * Sets both fields at once for code that records a new token.
	 */
	public MUMSPushTokenValue(String token, String utcTimestamp) {
		this.token = token;
		this.utcTimestamp = utcTimestamp;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getUtcTimestamp() {
		return utcTimestamp;
	}

	public void setUtcTimestamp(String utcTimestamp) {
		this.utcTimestamp = utcTimestamp;
	}

	@Override
	public String toString() {
		// Writes the token itself into the output, unlike MUMSSocialIdentity, which leaves its
		// authorization token out.
		return MoreObjects.toStringHelper(this)
				.add("token", token)
				.add("utcTimestamp", utcTimestamp)
				.toString();
	}
}
