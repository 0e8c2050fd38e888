/*
 * Serializable value object carrying a user's credit state: balance, expiration timestamp,
 * currency code, and account and credit status codes. The setters store values as given, with no
 * checks.
 */
package com.elvavo.management.messages.dto;

import com.google.common.base.MoreObjects;

import java.io.Serializable;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public class MUMSCreditInformation implements Serializable {
	
	/**
	 * Integer codes named for account status. setAccountStatus accepts any int, so nothing here
	 * limits accountStatus to 1, 2 or 3.
	 */
	public static final int ACCOUNT_STATUS_ACTIVE = 1;
	public static final int ACCOUNT_STATUS_SUSPENDED = 2;
	public static final int ACCOUNT_STATUS_DEACTIVATED = 3;
	
	/**
	 * Integer codes named for balance status. No member of this class compares a field against
	 * them.
	 */
	public static final int BALANCE_STATUS_ACTIVE = 1;
	public static final int BALANCE_STATUS_INACTIVE= 2;

	private static final long serialVersionUID = -8456681589958354310L;

	/**
	 * Current credit amount available to the user
	 */
	private double currentBalance;

	/**
	 * Reads 0 when never set, like the other primitive fields.
	 */
	private long creditExpirationTimestamp;

	/**
	 * The currency code of the credit balance
	 */
	private int currencyCode;
	
	private int accountStatus;
	
	private int creditStatus;
	
	public double getCurrentBalance() {
		return currentBalance;
	}

	public void setCurrentBalance(double currentBalance) {
		this.currentBalance = currentBalance;
	}

	public long getCreditExpirationTimestamp() {
		return creditExpirationTimestamp;
	}

	public void setCreditExpirationTimestamp(long creditExpirationTimestamp) {
		this.creditExpirationTimestamp = creditExpirationTimestamp;
	}

	public int getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(int currencyCode) {
		this.currencyCode = currencyCode;
	}

	public int getAccountStatus() {
		return accountStatus;
	}

	public void setAccountStatus(int accountStatus) {
		this.accountStatus = accountStatus;
	}

	public int getCreditStatus() {
		return creditStatus;
	}

	public void setCreditStatus(int creditStatus) {
		this.creditStatus = creditStatus;
	}
	
	@Override
	public String toString() {
		// The currency code is printed under the label "creditCurrency", not under its field name.
		return MoreObjects.toStringHelper(this)
				.add("currentBalance", currentBalance)
				.add("creditExpirationTimestamp", creditExpirationTimestamp)
				.add("creditCurrency", currencyCode)
				.add("accountStatus", accountStatus)
				.add("creditStatus", creditStatus)
				.toString();
	}
}
