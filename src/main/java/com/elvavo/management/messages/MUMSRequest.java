/*
 * The base bean for every MUMS request: it holds the fields all requests share, lets Jackson write
 * the subclass's type name as @type, and prints those shared fields in toString. Each subclass
 * here adds its own fields and overrides toString.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.base.MoreObjects;

import java.io.Serializable;

/**
 * Common base of the MUMS (user management) requests. Each subclass names its JSON type with
 * JsonTypeName, written as "@type".
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@type")
public abstract class MUMSRequest implements Serializable {
	private static final long serialVersionUID = -2466306305935297216L;

	// Protected so that subclasses can read these fields directly.
	protected String deviceId;
	/**
	 * All five shared fields start null and are set through plain setters; nothing here requires
	 * or checks any of them.
	 */
	protected String username;
	protected String carrierName;
	/**
	 * A reply carries the same value in MUMSResponse.requestId, which is how it is matched to the
	 * request that caused it.
	 */
	protected String requestId;
	protected String applicationKey;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getCarrierName() {
		return carrierName;
	}

	public void setCarrierName(String carrierName) {
		this.carrierName = carrierName;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public String getApplicationKey() {
		return applicationKey;
	}

	public void setApplicationKey(String applicationKey) {
		this.applicationKey = applicationKey;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("deviceId", deviceId)
				.add("username", username)
				.add("carrierName", carrierName)
				.add("requestId", requestId)
				.add("applicationKey", applicationKey)
				.toString();
	}
}
