/*
 * Login response that bundles what a client receives after logging in: provisional information, an
 * SSO token, a capabilities string with its capsig companion, an expiry value, credit information,
 * a rate table and two etag strings. Every field is independent and set through its own setter.
 * Only the token gets special handling, in toString, where it is masked.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import com.elvavo.management.messages.dto.MUMSApplicationProvisionalInformation;
import com.elvavo.management.messages.dto.MUMSCreditInformation;
import com.elvavo.management.messages.dto.RateTable;

/**
 * MUMS MUMSUserLoginResponse
 */
@JsonTypeName("UserLoginResponse")
public class MUMSUserLoginResponse extends MUMSResponse {

	private static final long serialVersionUID = 5418264827453453940L;

	private MUMSApplicationProvisionalInformation provisionalInformation;

	private String ssoToken;

	private String capabilities;

	private String capsig;

	/**
	 * A long with no unit given here; it defaults to 0 when never set.
	 */
	private long expires;

	private MUMSCreditInformation creditInfo;
	
	private RateTable rateTable;
	
	/**
	 * The charging and exchange etags are stored apart from rateTable; nothing here checks that
	 * they match it.
	 */
	private String chargingRateEtag;
	
	private String exchangeRateEtag;

	/**
	 * @return the provisionalInformation
	 */
	public MUMSApplicationProvisionalInformation getProvisionalInformation() {
		return provisionalInformation;
	}

	/**
	 * @param provisionalInformation
	 *            the provisionalInformation to set
	 */
	public void setProvisionalInformation(
			MUMSApplicationProvisionalInformation provisionalInformation) {
		this.provisionalInformation = provisionalInformation;
	}

	public String getSsoToken() {
		return ssoToken;
	}

	public void setSsoToken(String ssoToken) {
		this.ssoToken = ssoToken;
	}

	/**
	 * The accessor names spell capabilites, so bean-based binding such as Jackson sees the
	 * property under that spelling rather than the field's; renaming these methods changes the
	 * JSON property name.
	 */
	public String getCapabilites() {
		return capabilities;
	}

	public void setCapabilites(String capabilities) {
		this.capabilities = capabilities;
	}

	public String getCapsig() {
		return capsig;
	}

	public void setCapsig(String capsig) {
		this.capsig = capsig;
	}

	public long getExpires() {
		return expires;
	}

	public void setExpires(long expires) {
		this.expires = expires;
	}

	public MUMSCreditInformation getCreditInfo() {
		return creditInfo;
	}

	/**
	 * @param creditInfo
	 *            the creditInfo to set
	 */
	public void setCreditInfo(MUMSCreditInformation creditInfo) {
		this.creditInfo = creditInfo;
	}

	public RateTable getRateTable() {
		return rateTable;
	}
	
	public void setRateTable(RateTable table) {
		this.rateTable = table;
	}
	
	public String getChargingRateEtag() {
		return chargingRateEtag;
	}

	public void setChargingRateEtag(String chargingRateEtag) {
		this.chargingRateEtag = chargingRateEtag;
	}
	
	public String getExchangeRateEtag() {
		return exchangeRateEtag;
	}

	public void setExchangeRateEtag(String exchangeRateEtag) {
		this.exchangeRateEtag = exchangeRateEtag;
	}
	
	/**
	 * Prints **** in place of a non-null ssoToken and null when there is none, so logs show
	 * whether a token exists without exposing its value; rateTable and the two etags are not
	 * printed.
	 */
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("provisionalInformation", provisionalInformation)
				.add("ssoToken", ssoToken == null ? null : "****")
				.add("creditInfo", creditInfo)
				.add("capabilities", capabilities)
				.add("capsig", capsig)
				.add("expires", expires)
				.toString();
	}
}
