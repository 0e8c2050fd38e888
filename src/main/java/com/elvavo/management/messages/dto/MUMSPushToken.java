/*
 * Serializable container for a device's push tokens, with one slot for JPUSH and one for GCM. Each
 * slot is an MUMSPushTokenValue that may be null, and the two-argument constructor fills both.
 */
package com.elvavo.management.messages.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.io.Serializable;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public class MUMSPushToken implements Serializable {

	private static final long serialVersionUID = -8314192026050579632L;

	protected MUMSPushTokenValue JPUSH;

	protected MUMSPushTokenValue GCM;

	public MUMSPushToken() {}
	
	public MUMSPushToken(MUMSPushTokenValue jpush, MUMSPushTokenValue gcm) {
		this.JPUSH = jpush;
		this.GCM = gcm;
	}
	
	/**
	 * Pins the JSON property name to "JPUSH" rather than the name Jackson would derive from this
	 * getter. getGCM does the same for "GCM".
	 */
	@JsonProperty("JPUSH")
	public MUMSPushTokenValue getJPUSH() {
		return JPUSH;
	}

	public void setJPUSH(MUMSPushTokenValue jpush) {
		this.JPUSH = jpush;
	}

	@JsonProperty("GCM")
	public MUMSPushTokenValue getGCM() {
		return GCM;
	}

	public void setGCM(MUMSPushTokenValue gcm) {
		this.GCM = gcm;
	}
	
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("JPUSH", JPUSH)
				.add("GCM", GCM)
				.toString();
	}
}
