/*
 * Login response returning provisional application information, an SSO token and credit
 * information alongside the inherited request id, typed in JSON as "SDKUserLoginResponse". The
 * getter and the JSON form give the token in full; only toString hides it.
 */
package com.elvavo.management.messages.sdk;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import com.elvavo.management.messages.MUMSResponse;
import com.elvavo.management.messages.dto.MUMSApplicationProvisionalInformation;
import com.elvavo.management.messages.dto.MUMSCreditInformation;

@JsonTypeName(value = "SDKUserLoginResponse")
public class MUMSSDKUserLoginResponse extends MUMSResponse {

	private static final long serialVersionUID = -7859049879897288185L;
	private MUMSApplicationProvisionalInformation provisionalInformation;
	private String ssoToken;
	private MUMSCreditInformation creditInfo;

	public MUMSApplicationProvisionalInformation getProvisionalInformation() {
		return provisionalInformation;
	}

	public void setProvisionalInformation(final MUMSApplicationProvisionalInformation provinsionalInformation) {
		this.provisionalInformation = provinsionalInformation;
	}

	public String getSsoToken() {
		return ssoToken;
	}

	public void setSsoToken(final String ssoToken) {
		this.ssoToken = ssoToken;
	}

	public MUMSCreditInformation getCreditInfo() {
		return creditInfo;
	}

	public void setCreditInfo(final MUMSCreditInformation creditInfo) {
		this.creditInfo = creditInfo;
	}

	@Override
	public String toString() {
		// A non-null token is replaced by "****", so it never appears in this text, while a null
		// token prints as null, which shows whether one was issued.
		return MoreObjects.toStringHelper(this)
				.add("requestId", requestId)
				.add("provisionalInformation", provisionalInformation)
				.add("ssoToken", ssoToken == null ? null : "****")
				.add("creditInfo", creditInfo)
				.toString();
	}
}
