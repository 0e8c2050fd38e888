/*
 * Signup response carrying the signup outcome, an identifier, credentials, provisional application
 * information, an SSO token, credit information, a username and a carrier name, typed in JSON as
 * "SDKUserSignupResponse". Each field is a plain property with a getter and setter. Jackson
 * therefore writes the password, device secret and token in full, and only toString masks them.
 * The request id comes from MUMSResponse.
 */
package com.elvavo.management.messages.sdk;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import com.elvavo.management.messages.MUMSResponse;
import com.elvavo.management.messages.dto.MUMSApplicationProvisionalInformation;
import com.elvavo.management.messages.dto.MUMSCreditInformation;
import com.elvavo.management.messages.enums.SignupLogicResult;

@JsonTypeName(value = "SDKUserSignupResponse")
public class MUMSSDKUserSignupResponse extends MUMSResponse {

	private static final long serialVersionUID = 2045731416766180266L;

	/**
	 * Outcome as a SignupLogicResult constant; null until set.
	 */
	private SignupLogicResult signupResult;
	/**
	 * The getter and JSON return this unmasked; masking applies only to toString.
	 */
	private String deviceSecret;
	/**
	 * Its JSON property is "elvavoId", so the name differs between JSON and printed text.
	 */
	private String elvavoId;
	/**
	 * Returned in full by the getter and in JSON, like deviceSecret.
	 */
	private String password;
	private MUMSApplicationProvisionalInformation provisionalInformation;
	private String ssoToken;
	private MUMSCreditInformation creditInfo;
	/**
	 * Printed unmasked, unlike password.
	 */
	private String username;
	private String carrierName;

	public SignupLogicResult getSignupResult() {
		return signupResult;
	}

	public void setSignupResult(SignupLogicResult signupResult) {
		this.signupResult = signupResult;
	}

	public String getDeviceSecret() {
		return deviceSecret;
	}

	public void setDeviceSecret(final String deviceSecret) {
		this.deviceSecret = deviceSecret;
	}

	public String getElvavoId() {
		return elvavoId;
	}

	public void setElvavoId(final String elvavoId) {
		this.elvavoId = elvavoId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(final String password) {
		this.password = password;
	}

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

	/**
	 * elvavoId is printed under the label "elvavo". password, deviceSecret and ssoToken are masked in
	 * the printed text when set.
	 */
	@Override
	public String toString() {
		// A null password, token or secret prints as null rather than "****", so the output shows
		// which ones were set.
		return MoreObjects.toStringHelper(this)
				.add("requestId", requestId)
				.add("signupResult", signupResult)
				.add("elvavo", elvavoId)
				.add("password", password == null ? null : "****")
				.add("provisionalInformation", provisionalInformation)
				.add("ssoToken", ssoToken == null ? null : "****")
				.add("creditInfo", creditInfo)
				.add("deviceSecret", deviceSecret == null ? null : "****")
				.add("username", username)
				.add("carrierName", carrierName)
				.toString();
	}
}
