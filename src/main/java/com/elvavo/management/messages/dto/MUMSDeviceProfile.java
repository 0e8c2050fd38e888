/*
 * Serializable holder of a device's attributes as a string-to-string map, carried inside
 * MUMSApplicationProvisionalInformation.
 */
package com.elvavo.management.messages.dto;

import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.Map;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public class MUMSDeviceProfile implements Serializable  {

	/** UID */
	private static final long serialVersionUID = 8083183870379890988L;
	
	/**
	 * Kept by reference as passed to the setter, and null until set. It is protected so subclasses
	 * can reach it directly.
	 */
	protected Map<String, String> deviceAttributes;

	public Map<String, String> getDeviceAttributes() {
		return deviceAttributes;
	}

	public void setDeviceAttributes(Map<String, String> deviceAttributes) {
		this.deviceAttributes = deviceAttributes;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("deviceAttributes", deviceAttributes)
				.toString();
	}
}
