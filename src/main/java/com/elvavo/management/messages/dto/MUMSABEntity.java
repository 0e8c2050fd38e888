/*
 * Base address-book entity holding a phone number and the address-book contacts tied to it,
 * extended by MUMSABUser and MUMSABAdditionalIdentity. Both fields are protected, so the
 * subclasses' toString methods read them directly.
 */
package com.elvavo.management.messages.dto;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.Collection;

import proguard.annotation.KeepPublicClassMembers;

@JsonTypeInfo(use=JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property="@type")
@KeepPublicClassMembers
public class MUMSABEntity implements Serializable {

	private static final long serialVersionUID = -3215719593824890440L;

	protected String phoneNumber;

	/**
	 * Held by reference as set, and null until a setter or deserializer assigns it.
	 */
	protected Collection<MUMSABContactInAddressBook> contactsInAddressBook;

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public Collection<MUMSABContactInAddressBook> getContactsInAddressBook() {
		return contactsInAddressBook;
	}

	public void setContactsInAddressBook(Collection<MUMSABContactInAddressBook> contactsInAddressBook) {
		this.contactsInAddressBook = contactsInAddressBook;
	}
	
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("phoneNumber", phoneNumber)
				.add("contactsInAddressBook", contactsInAddressBook)
				.toString();
	}
}
