/*
 * Login request adding device information, source IP and SDK version to the shared SDK fields,
 * typed in JSON as "SDKUserLoginRequest". It overrides the source network accessors to store and
 * return the value exactly as given, so "ABC" stays "ABC" instead of becoming "abc".
 */
package com.elvavo.management.messages.sdk;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import com.elvavo.management.messages.dto.MUMSMobileDevice;

@JsonTypeName(value = "SDKUserLoginRequest")
public class MUMSSDKUserLoginRequest extends MUMSSDKRequest {

	private static final long serialVersionUID = 1019644812788713349L;

	private MUMSMobileDevice deviceInformation;

	/**
	 * Has no JsonIgnore here, unlike the signup request, so the source IP appears in this
	 * request's JSON form.
	 */
	private String sourceIP;

	private String sdkVersion;

	public MUMSMobileDevice getDeviceInformation() {
		return deviceInformation;
	}

	public void setDeviceInformation(final MUMSMobileDevice deviceInformation) {
		this.deviceInformation = deviceInformation;
	}

	/**
	 * Replaces the lowercasing getter from MUMSSDKRequest; code comparing ids in lowercase must
	 * normalize values read from this class itself.
	 */
	@Override
	public String getSourceNetworkId() {
		return sourceNetworkId;
	}

	@Override
	public void setSourceNetworkId(final String sourceNetworkId) {
		this.sourceNetworkId = sourceNetworkId;
	}

	public String getSourceIP() {
		return sourceIP;
	}

	public void setSourceIP(String sourceIP) {
		this.sourceIP = sourceIP;
	}

	public String getSdkVersion() {
		return sdkVersion;
	}

	public void setSdkVersion(final String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	@Override
	public String toString() {
		// Covers every field, including context; sourceNetworkId prints in its original case.
		return MoreObjects.toStringHelper(this)
				.add("deviceInformation", deviceInformation)
				.add("sourceIP", sourceIP)
				.add("deviceId", deviceId)
				.add("sourceNetworkId", sourceNetworkId)
				.add("applicationKey", applicationKey)
				.add("requestId", requestId)
				.add("sdkVersion", sdkVersion)
				.add("context", context)
				.toString();
	}

}
