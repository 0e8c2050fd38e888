/*
 * Carries one page of a paged social contact listing: the total page count, the current page
 * number and that page's contacts, plus a separate collection of all friends. Setters keep the
 * caller's collection objects and getters hand back those same objects. A change the caller makes
 * to a collection after setting it therefore shows in the response.
 */
package com.elvavo.management.messages.social;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import com.elvavo.management.messages.dto.MUMSSocialContact;

import java.util.Collection;

@JsonTypeName("GetSocialContactsResponse")
public class MUMSGetSocialContactsResponse extends MUMSSocialResponse {

	private static final long serialVersionUID = -8287053901655973140L;

	/**
	 * Number of pages of social contacts.
	 */
	private int totalPagesNumber;
	/**
	 * The current page number of the paged social contacts.
	 */
	private int currentPageNumber;
	/**
	 * The social contacts on the current page.
	 */
	private Collection<MUMSSocialContact> socialContacts;
	private Collection<MUMSSocialContact> allFriends;
	
	public int getTotalPagesNumber() {
		return totalPagesNumber;
	}
	
	public void setTotalPagesNumber(int totalPagesNumber) {
		this.totalPagesNumber = totalPagesNumber;
	}
	
	public int getCurrentPageNumber() {
		return currentPageNumber;
	}
	
	public void setCurrentPageNumber(int currentPageNumber) {
		this.currentPageNumber = currentPageNumber;
	}
	
	public Collection<MUMSSocialContact> getSocialContacts() {
		return socialContacts;
	}
	
	public void setSocialContacts(Collection<MUMSSocialContact> socialContacts) {
		this.socialContacts = socialContacts;
	}
	
	public Collection<MUMSSocialContact> getAllFriends() {
		return allFriends;
	}

	public void setAllFriends(Collection<MUMSSocialContact> allFriends) {
		this.allFriends = allFriends;
	}

	@Override
	public String toString() {
		// allFriends is not printed, so even a large friend collection adds nothing to this
		// string; only the page numbers and the current page's contacts appear.
		return MoreObjects.toStringHelper(this)
				.add("totalPagesNumber", totalPagesNumber)
				.add("currentPageNumber", currentPageNumber)
				.add("socialContacts", socialContacts)
				.toString();
	}
}
