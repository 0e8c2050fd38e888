/*
 * A bean holding a social network user id, three name fields and an authorization token. toString
 * is written field by field, which is what lets it omit the token while every other field is still
 * shown.
 */
package com.elvavo.management.messages.dto;

import com.google.common.base.MoreObjects;

import java.io.Serializable;

import proguard.annotation.KeepPublicClassMembers;

/**
 * A social network account tied to the user at signup.
 */
@KeepPublicClassMembers
public class MUMSSocialIdentity implements Serializable {

	private static final long serialVersionUID = -6290212830624802853L;

	private String userId;
	private String firstNameOrFullName;
	private String middleName;
	private String lastName;
	/**
	 * Serialized along with the other fields; only toString leaves it out, so adding it to that
	 * helper chain would put it into logs.
	 */
	private String authorizationToken;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getFirstNameOrFullName() {
		return firstNameOrFullName;
	}

	public void setFirstNameOrFullName(String firstNameOrFullName) {
		this.firstNameOrFullName = firstNameOrFullName;
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getAuthorizationToken() {
		return authorizationToken;
	}

	public void setAuthorizationToken(String authorizationToken) {
		this.authorizationToken = authorizationToken;
	}

	@Override
	public String toString() {
		// The authorization token is not logged.
		return MoreObjects.toStringHelper(this)
				.add("userId", userId)
				.add("firstNameOrFullName", firstNameOrFullName)
				.add("middleName", middleName)
				.add("lastName", lastName)
				.toString();
	}
}
