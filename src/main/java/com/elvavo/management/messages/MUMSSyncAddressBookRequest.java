/*
 * Request carrying an address-book delta: ids of deleted entries, updated contact entries, and a
 * flag for clearing previously held data. Jackson binds it as SyncAddressBookRequest.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import com.elvavo.management.messages.dto.MUMSContactInAddressBook;

import java.util.Collection;

/**
 *         MUMS Request message to send address book entry updates
 */
@JsonTypeName("SyncAddressBookRequest")
public class MUMSSyncAddressBookRequest extends MUMSRequest {

	private static final long serialVersionUID = 7556039002769165128L;

	/**
	 * Deleted entries are identified only by Long ids, while updates carry full
	 * MUMSContactInAddressBook objects.
	 */
	private Collection<Long> deletedEntries;
	private Collection<MUMSContactInAddressBook> updatedEntries;
	/**
	 * A primitive boolean, so it is false whenever the JSON omits it.
	 */
	private boolean clearPreviousData;

	/**
	 * @return the deletedEntries
	 */
	public Collection<Long> getDeletedEntries() {
		return deletedEntries;
	}

	public void setDeletedEntries(Collection<Long> deletedEntries) {
		this.deletedEntries = deletedEntries;
	}

	public Collection<MUMSContactInAddressBook> getUpdatedEntries() {
		return updatedEntries;
	}

	public void setUpdatedEntries(
			Collection<MUMSContactInAddressBook> updatedEntries) {
		this.updatedEntries = updatedEntries;
	}

	/**
	 * @return the clearPreviousData
	 */
	public boolean isClearPreviousData() {
		return clearPreviousData;
	}

	/**
	 * @param clearPreviousData
	 *            the clearPreviousData to set
	 */
	public void setClearPreviousData(boolean clearPreviousData) {
		this.clearPreviousData = clearPreviousData;
	}

	/**
	 * Appends this class's helper output directly after the superclass toString with no separator,
	 * so the result reads as the parent text followed by
	 * MUMSSyncAddressBookRequest{deletedEntries=..., updatedEntries=..., clearPreviousData=...}.
	 */
	@Override
	public String toString() {
		return (super.toString())
				+ MoreObjects.toStringHelper(this)
						.add("deletedEntries", deletedEntries)
						.add("updatedEntries", updatedEntries)
						.add("clearPreviousData", clearPreviousData)
						.toString();
	}
}
