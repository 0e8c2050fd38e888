/*
 * A bean for a user found by user sourcing. Username and carrier name identify the user,
 * attributes carry the profile, and friend is a flag. The fields are protected so
 * UserDetailsWithLocation can read them directly in its own toString.
 */
package com.elvavo.management.messages.dto;

import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.Collection;

import proguard.annotation.KeepPublicClassMembers;

/**
 * A user found by user sourcing, with its profile attributes.
 */
@KeepPublicClassMembers
public class UserDetails implements Serializable {

	private static final long serialVersionUID = 7361981254938497330L;

	protected String username;
	protected String carrierName;
	protected Collection<MUMSAttribute> attributes;
	/**
	 * A primitive boolean, so it reads false when the data leaves it out.
	 */
	protected boolean friend;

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

	public Collection<MUMSAttribute> getAttributes() {
		return attributes;
	}

	public void setAttributes(Collection<MUMSAttribute> attributes) {
		this.attributes = attributes;
	}

	public boolean isFriend() {
		return friend;
	}

	public void setFriend(boolean friend) {
		this.friend = friend;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("username", username)
				.add("carrierName", carrierName)
				.add("attributes", attributes)
				.add("friend", friend)
				.toString();
	}
}
