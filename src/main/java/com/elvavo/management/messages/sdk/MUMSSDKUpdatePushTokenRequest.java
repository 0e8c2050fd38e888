/*
 * Carries a push token object for a device, registered with Jackson under the name
 * "SDKUpdatePushTokenRequest". It keeps the inherited lowercasing source network accessors and
 * adds a respondTo value.
 */
package com.elvavo.management.messages.sdk;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import com.elvavo.management.messages.dto.MUMSPushToken;

@JsonTypeName(value = "SDKUpdatePushTokenRequest")
public class MUMSSDKUpdatePushTokenRequest extends MUMSSDKRequest {
	private static final long serialVersionUID = -5594947945427106504L;
	private MUMSPushToken pushTokens;
	/**
	 * Skipped by Jackson, so this value is lost whenever the request is sent as JSON.
	 */
	@JsonIgnore
	private String respondTo;

	public String getRespondTo() {
		return respondTo;
	}

	public void setRespondTo(String respondTo) {
		this.respondTo = respondTo;
	}

	public MUMSPushToken getPushTokens() {
		return pushTokens;
	}

	public void setPushTokens(MUMSPushToken pushTokens) {
		this.pushTokens = pushTokens;
	}
	
	@Override
	public String toString() {
		// Leaves out respondTo and context, printing only the token and the inherited identifiers.
		return MoreObjects.toStringHelper(this)
				.add("pushTokens", pushTokens)
				.add("deviceId", deviceId)
				.add("sourceNetworkId", sourceNetworkId)
				.add("applicationKey", applicationKey)
				.add("requestId", requestId)
				.toString();
	}
}
