/*
 * A bean for one uploaded address book contact. Phone numbers are MUMSPhoneInAddressBook objects,
 * while e-mail addresses are plain strings. The setters store the list they are given, not a copy,
 * so later changes to that list show through the getters.
 */
package com.elvavo.management.messages.dto;

import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.List;

import proguard.annotation.KeepPublicClassMembers;

/**
 * One address book contact as uploaded: its id, its name and its phone numbers and e-mail
 * addresses. Both lists are null until set.
 */
@KeepPublicClassMembers
public class MUMSContactInAddressBook implements Serializable {

	private static final long serialVersionUID = -4788287233924862331L;

	private String uid;
	private String firstName;
	private List<MUMSPhoneInAddressBook> phoneNumbers;
	private List<String> emailAddresses;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public List<MUMSPhoneInAddressBook> getPhoneNumbers() {
		return phoneNumbers;
	}

	public void setPhoneNumbers(List<MUMSPhoneInAddressBook> phoneNumbers) {
		this.phoneNumbers = phoneNumbers;
	}

	public List<String> getEmailAddresses() {
		return emailAddresses;
	}

	public void setEmailAddresses(List<String> emailAddresses) {
		this.emailAddresses = emailAddresses;
	}

	@Override
	public String toString() {
		// Prints both lists in full, so a contact's log line grows with its number of phones and
		// addresses.
		return MoreObjects.toStringHelper(this)
				.add("uid", uid)
				.add("firstName", firstName)
				.add("phoneNumbers", phoneNumbers)
				.add("emailAddresses", emailAddresses)
				.toString();
	}
}
