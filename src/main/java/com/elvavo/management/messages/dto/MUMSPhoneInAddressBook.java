/*
 * Serializable pair of phone numbers for one address-book entry: the number as stored and a
 * normalized form.
 */
package com.elvavo.management.messages.dto;

import com.google.common.base.MoreObjects;

import java.io.Serializable;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public class MUMSPhoneInAddressBook implements Serializable {

	private static final long serialVersionUID = 716269145217271431L;

	/**
	 * The phone number as stored in the address book
	 */
	private String phoneNumber;
	
	/**
	 * The normalized phone number 
	 */
	private String normalizedNumber;
	
	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	/**
	 * The two numbers are set independently. Nothing here derives normalizedNumber from
	 * phoneNumber, so keeping them consistent falls to whoever fills this object.
	 */
	public String getNormalizedNumber() {
		return normalizedNumber;
	}

	public void setNormalizedNumber(String normalizedNumber) {
		this.normalizedNumber = normalizedNumber;
	}
	
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("phoneNumber", phoneNumber)
				.add("normalizedNumber", normalizedNumber)
				.toString();
	}
}
