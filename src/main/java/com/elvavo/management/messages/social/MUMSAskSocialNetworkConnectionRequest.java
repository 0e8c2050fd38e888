/*
 * Carries a request to connect an account on a social network, adding a done URL, a device type, a
 * code, an option flag and an expiry timestamp to the common social request fields. option starts
 * false and expireTimeStamp starts at 0 until their setters run.
 */
package com.elvavo.management.messages.social;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import com.elvavo.management.messages.enums.DeviceType;

@JsonTypeName("AskSocialNetworkConnectionRequest")
public class MUMSAskSocialNetworkConnectionRequest extends MUMSSocialRequest {
	private static final long serialVersionUID = -7399349629881887383L;
	private String doneUrl;
	private DeviceType deviceType;
	private String code;
	private boolean option = false;
	private long expireTimeStamp;

	public long getExpireTimeStamp() {
		return expireTimeStamp;
	}

	public void setExpireTimeStamp(long expireTimeStamp) {
		this.expireTimeStamp = expireTimeStamp;
	}

	public boolean isOption() {
		return option;
	}

	public void setOption(boolean option) {
		this.option = option;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDoneUrl() {
		return doneUrl;
	}

	public void setDoneUrl(String doneUrl) {
		this.doneUrl = doneUrl;
	}

	public DeviceType getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(DeviceType deviceType) {
		this.deviceType = deviceType;
	}

	@Override
	public String toString() {
		// Prints only networkType, socialId, networkSpecificAttributes, doneUrl and deviceType;
		// code, option, expireTimeStamp and the request fields from MUMSRequest are left out.
		return MoreObjects.toStringHelper(this)
				.add("networkType", networkType)
				.add("socialId", socialId)
				.add("networkSpecificAttributes", networkSpecificAttributes)
				.add("doneUrl", doneUrl)
				.add("deviceType", deviceType)
				.toString();
	}
}
