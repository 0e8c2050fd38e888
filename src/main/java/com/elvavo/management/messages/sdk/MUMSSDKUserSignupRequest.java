/*
 * Signup request adding language, device information, source IP, network display name, bundle id
 * and SDK version to the shared SDK fields, typed in JSON as "SDKUserSignupRequest". Like the
 * login request, it stores and returns the source network id unchanged instead of lowercasing it.
 * The source IP is neither written to nor read from JSON.
 */
package com.elvavo.management.messages.sdk;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import com.elvavo.management.messages.dto.MUMSMobileDevice;

@JsonTypeName(value = "SDKUserSignupRequest")
public class MUMSSDKUserSignupRequest extends MUMSSDKRequest {

	private static final long serialVersionUID = -2757081480618437799L;

	private String language;

	private MUMSMobileDevice deviceInformation;

	private String sourceIP;

	private String sourceNetworkDisplayName;

    /**
     * Appears in both the JSON form and toString.
     */
    private String bundleId;

	private String sdkVersion;

	/**
	 * Jackson applies an ignore on the getter to the whole property, so setSourceIP is not used
	 * during deserialization either.
	 */
	@JsonIgnore
	public String getSourceIP() {
		return sourceIP;
	}
	
	public void setSourceIP(final String sourceIP) {
		this.sourceIP = sourceIP;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(final String language) {
		this.language = language;
	}

	/**
	 * Overrides the lowercasing accessors of MUMSSDKRequest, so "Net" is stored and returned as
	 * "Net".
	 */
	@Override
	public String getSourceNetworkId() {
		return sourceNetworkId;
	}

	@Override
	public void setSourceNetworkId(final String sourceNetworkId) {
		this.sourceNetworkId = sourceNetworkId;
	}

	public MUMSMobileDevice getDeviceInformation() {
		return deviceInformation;
	}

	public void setDeviceInformation(final MUMSMobileDevice deviceInformation) {
		this.deviceInformation = deviceInformation;
	}

	public String getSourceNetworkDisplayName() {
		return sourceNetworkDisplayName;
	}

	public void setSourceNetworkDisplayName(final String sourceNetworkDisplayName) {
		this.sourceNetworkDisplayName = sourceNetworkDisplayName;
	}

	public String getSdkVersion() {
		return sdkVersion;
	}

	public void setSdkVersion(final String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	public String getBundleId() {
		return bundleId;
	}

	public void setBundleId(final String bundleId) {
		this.bundleId = bundleId;
	}

	@Override
	public String toString() {
		// Omits sourceIP, unlike the login request's toString, and prints sourceNetworkId in its
		// original case.
		return MoreObjects.toStringHelper(this)
				.add("language", language)
				.add("sourceNetworkDisplayName", sourceNetworkDisplayName)
				.add("deviceInformation", deviceInformation)
				.add("deviceId", deviceId)
				.add("sourceNetworkId", sourceNetworkId)
				.add("applicationKey", applicationKey)
				.add("requestId", requestId)
				.add("sdkVersion", sdkVersion)
                .add("bundleId", bundleId)
				.add("context", context)
				.toString();
	}
}
