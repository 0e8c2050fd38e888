/*
 * Login request from a client, carrying device information, the caller's source IP and the rates
 * version it holds, on top of the inherited identity fields; Jackson binds it as UserLoginRequest.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import com.elvavo.management.messages.dto.MUMSMobileDevice;

/**
 * MUMS UserLoginRequest
 * 
 *         Message sent by client to login
 */
@JsonTypeName("UserLoginRequest")
public class MUMSUserLoginRequest extends MUMSRequest {

	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = -3966762584383526004L;

	private MUMSMobileDevice deviceInformation;

	private String sourceIP;

	/**
	 * Stored as an opaque string; nothing here parses or compares it.
	 */
	private String ratesVersion;

	public MUMSMobileDevice getDeviceInformation() {
		return deviceInformation;
	}

	public void setDeviceInformation(MUMSMobileDevice deviceInformation) {
		this.deviceInformation = deviceInformation;
	}

	/**
	 * @return the sourceIP
	 */
	public String getSourceIP() {
		return sourceIP;
	}

	/**
	 * @param sourceIP
	 *            the sourceIP to set
	 */
	public void setSourceIP(String sourceIP) {
		this.sourceIP = sourceIP;
	}

	public String getRatesVersion() {
		return ratesVersion;
	}

	public void setRatesVersion(String ratesVersion) {
		this.ratesVersion = ratesVersion;
	}

	/**
	 * Lists the local fields together with the inherited deviceId, username, carrierName and
	 * requestId; all values, including sourceIP, are printed in full.
	 */
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("deviceInformation", deviceInformation)
				.add("deviceId", deviceId)
				.add("username", username)
				.add("carrierName", carrierName)
				.add("requestId", requestId).add("sourceIP", sourceIP)
				.add("ratesVersion", ratesVersion).toString();
	}
}
