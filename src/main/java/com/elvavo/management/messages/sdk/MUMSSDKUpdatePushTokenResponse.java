/*
 * Response holding a push token object on top of MUMSResponse, typed in JSON as
 * "SDKUpdatePushTokenResponse".
 */
package com.elvavo.management.messages.sdk;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import com.elvavo.management.messages.MUMSResponse;
import com.elvavo.management.messages.dto.MUMSPushToken;

@JsonTypeName(value = "SDKUpdatePushTokenResponse")
public class MUMSSDKUpdatePushTokenResponse extends MUMSResponse {
	private static final long serialVersionUID = -3169078419138920500L;
	private MUMSPushToken pushTokens;

	public MUMSPushToken getPushTokens() {
		return pushTokens;
	}

	public void setPushTokens(MUMSPushToken pushTokens) {
		this.pushTokens = pushTokens;
	}
	
	@Override
	public String toString() {
		// Prints only pushTokens and the inherited requestId.
		return MoreObjects.toStringHelper(this)
				.add("pushTokens", pushTokens)
				.add("requestId", requestId)
				.toString();
	}
}
