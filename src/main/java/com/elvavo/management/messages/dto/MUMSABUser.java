/*
 * Address-book user: an MUMSABEntity that also lists carriers as plain strings, serialized with
 * the base class's "@type" property.
 */
package com.elvavo.management.messages.dto;

import com.google.common.base.MoreObjects;

import java.util.Collection;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public class MUMSABUser extends MUMSABEntity {

	private static final long serialVersionUID = -6978547761855236598L;
	
	/**
	 * Stored as given and null until set. toString prints it after the inherited fields.
	 */
	private Collection<String> carriers;

	public Collection<String> getCarriers() {
		return carriers;
	}

	public void setCarriers(Collection<String> carriers) {
		this.carriers = carriers;
	}
	
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("phoneNumber", phoneNumber)
				.add("contactsInAddressBook", contactsInAddressBook)
				.add("carriers", carriers)
				.toString();
	}
}
