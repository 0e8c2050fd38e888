/*
 * Carries a new social authorization token with its expiration timestamp and an exchange flag,
 * added to the common social request fields.
 */
package com.elvavo.management.messages.social;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("UpdateSocialAuthorizationTokenRequest")
public class MUMSUpdateSocialAuthorizationTokenRequest extends MUMSSocialRequest {

	private static final long serialVersionUID = 7692445515429679714L;
	private String socialAuthorizationToken;
	/**
	 * Starts at -1 rather than 0, so an expiry that was never set reads as -1.
	 */
	private long expirationTimestamp = -1;
	private boolean isExchange = false; // default to no exchange

	public long getExpirationTimestamp() {
		return expirationTimestamp;
	}

	public void setExpirationTimestamp(long expirationTimestamp) {
		this.expirationTimestamp = expirationTimestamp;
	}

	public boolean isExchange() {
		return isExchange;
	}

	public void setExchange(boolean isExchange) {
		this.isExchange = isExchange;
	}

	public String getSocialAuthorizationToken() {
		return socialAuthorizationToken;
	}

	public void setSocialAuthorizationToken(String socialAuthorizationToken) {
		this.socialAuthorizationToken = socialAuthorizationToken;
	}

	@Override
	public String toString() {
		// Built by string concatenation and limited to this class's three fields; the inherited
		// network type, social id and request fields are not printed.
		return "MUMSUpdateSocialAuthorizationTokenRequest [socialAuthorizationToken="
				+ socialAuthorizationToken
				+ ", expirationTimestamp="
				+ expirationTimestamp
				+ ", isExchange=" + isExchange + "]";
	}

}
