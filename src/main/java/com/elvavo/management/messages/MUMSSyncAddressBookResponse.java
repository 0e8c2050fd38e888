/*
 * Response listing MUMSABEntity records for an address-book sync; Jackson binds it as
 * SyncAddressBookResponse.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import com.elvavo.management.messages.dto.MUMSABEntity;

import java.util.Collection;

/**
 * MUMS SyncAddressBookResponse
 */
@JsonTypeName("SyncAddressBookResponse")
public class MUMSSyncAddressBookResponse extends MUMSResponse {

	private static final long serialVersionUID = -7765868548880986189L;

	/**
	 * Null until setApplicationUsers runs; the setter keeps the caller's collection reference.
	 */
	private Collection<MUMSABEntity> applicationUsers;

	public Collection<MUMSABEntity> getApplicationUsers() {
		return applicationUsers;
	}

	public void setApplicationUsers(Collection<MUMSABEntity> applicationUsers) {
		this.applicationUsers = applicationUsers;
	}

	/**
	 * Prints the inherited requestId next to the users.
	 */
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("requestId", requestId)
				.add("applicationUsers", applicationUsers)
				.toString();
	}

}
