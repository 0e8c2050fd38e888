/*
 * Request to update a push token, holding one MUMSPushToken and a respondTo value that is never
 * carried in JSON; Jackson binds it as UpdatePushTokenRequest.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import com.elvavo.management.messages.dto.MUMSPushToken;

/**
 * MUMS UpdatePushTokenRequest
 * 
 * Message sent by client to update push token
 */
@JsonTypeName("UpdatePushTokenRequest")
public class MUMSUpdatePushTokenRequest extends MUMSRequest {

	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = 7552157460001935649L;
	
	/**
	 * Holds one MUMSPushToken; Jackson maps it through getPushTokens and setPushTokens as the
	 * pushTokens property.
	 */
	private MUMSPushToken pushTokens;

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

	public MUMSPushToken getPushTokens() {
		return pushTokens;
	}

	public void setPushTokens(MUMSPushToken pushTokens) {
		this.pushTokens = pushTokens;
	}

	/**
	 * Lists the token together with the inherited fields; respondTo is left out.
	 */
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("pushTokens", pushTokens)
				.add("deviceId", deviceId)
				.add("applicationKey", applicationKey)
				.add("requestId", requestId)
				.add("username", username)
				.add("carrierName", carrierName).toString();
	}

}
