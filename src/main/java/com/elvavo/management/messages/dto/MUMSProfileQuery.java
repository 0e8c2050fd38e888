/*
 * Serializable query for a user's profile, naming the user and the carrier. It carries a list of
 * requested attribute names and an allAttributes flag. Each field is stored as given by its
 * setter, and the class does no validation.
 */
package com.elvavo.management.messages.dto;

import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.Collection;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public class MUMSProfileQuery implements Serializable {

	/** UID */
	private static final long serialVersionUID = 5290734956174461155L;

	private String username;
	private String carrierName;
	/**
	 * Null until set. The setter keeps the caller's collection as is.
	 */
	private Collection<String> requestedAttributes;
	/**
	 * Starts false. The flag and requestedAttributes are independent fields, and this class does
	 * not reconcile them when both are set.
	 */
	private boolean allAttributes = false;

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

	public Collection<String> getRequestedAttributes() {
		return requestedAttributes;
	}

	public void setRequestedAttributes(Collection<String> requestedAttributes) {
		this.requestedAttributes = requestedAttributes;
	}

	public boolean isAllAttributes() {
		return allAttributes;
	}

	public void setAllAttributes(boolean allAttributes) {
		this.allAttributes = allAttributes;
	}
	
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("username", username)
				.add("carrierName", carrierName)
				.add("requestedAttributes", requestedAttributes)
				.add("allAttributes", allAttributes)
				.toString();
	}
}
