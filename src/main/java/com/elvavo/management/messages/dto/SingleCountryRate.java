/*
 * Three float rates for one country; RateTable stores it under that country's code.
 */
package com.elvavo.management.messages.dto;

import com.google.common.base.MoreObjects;

import java.io.Serializable;

import proguard.annotation.KeepPublicClassMembers;

/**
 * The rates of one country: calls to mobile and land lines, and SMS.
 */
@KeepPublicClassMembers
public class SingleCountryRate implements Serializable {

	private static final long serialVersionUID = -5541000455713466017L;

	/**
	 * Floats default to 0, so a rate missing from the data reads as 0 rather than as absent.
	 * Floats also round: 0.1f is stored as about 0.100000001.
	 */
	private float mobileRate;
	private float landRate;
	private float smsRate;

	public float getMobileRate() {
		return mobileRate;
	}

	public void setMobileRate(float mobileRate) {
		this.mobileRate = mobileRate;
	}

	public float getLandRate() {
		return landRate;
	}

	public void setLandRate(float landRate) {
		this.landRate = landRate;
	}

	public float getSmsRate() {
		return smsRate;
	}

	public void setSmsRate(float smsRate) {
		this.smsRate = smsRate;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("mobileRate", mobileRate)
				.add("landRate", landRate)
				.add("smsRate", smsRate)
				.toString();
	}
}
