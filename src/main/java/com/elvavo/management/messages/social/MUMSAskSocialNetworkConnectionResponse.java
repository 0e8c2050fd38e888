/*
 * Carries the reply to a social network connection request: a social name, an access token and an
 * authentication URL, added to the fields of MUMSSocialResponse. Setters store values as given.
 */
package com.elvavo.management.messages.social;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;

@JsonTypeName("AskSocialNetworkConnectionResponse")
public class MUMSAskSocialNetworkConnectionResponse extends MUMSSocialResponse {
	private static final long serialVersionUID = 2047099116112582131L;
	private String socialname;
	private String accessToken;
	private String authenticationUrl;

	public String getSocialname() {
		return socialname;
	}

	public void setSocialname(String socialname) {
		this.socialname = socialname;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getAuthenticationUrl() {
		return authenticationUrl;
	}

	public void setAuthenticationUrl(String authenticationUrl) {
		this.authenticationUrl = authenticationUrl;
	}

	@Override
	public String toString() {
		// Prints authenticationUrl and the parent's social fields only; socialname and accessToken
		// do not appear in the string.
		return MoreObjects.toStringHelper(this)
				.add("networkType", networkType)
				.add("socialId", socialId)
				.add("networkSpecificAttributes", networkSpecificAttributes)
				.add("authenticationUrl", authenticationUrl)
				.toString();
	}

}
