/*
 * Response carrying a collection of MUMSProfileQueryResponse results for a profile lookup; Jackson
 * binds it as GetUserProfileResponse.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import com.elvavo.management.messages.dto.MUMSProfileQueryResponse;

import java.util.Collection;

import proguard.annotation.KeepPublicClassMembers;

/**
 * Tells ProGuard to keep the public members intact, so the getter and setter that Jackson binds by
 * name are still present in a processed build.
 */
@JsonTypeName("GetUserProfileResponse")
@KeepPublicClassMembers
public class MUMSGetUserProfileResponse extends MUMSResponse {
	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = -3499106019893908236L;
	
	/**
	 * Null until setQueryResponses runs; the setter keeps the given collection by reference rather
	 * than copying it.
	 */
	private Collection<MUMSProfileQueryResponse> queryResponses;

	/**
	 * @return the queryResponses
	 */
	public Collection<MUMSProfileQueryResponse> getQueryResponses() {
		return queryResponses;
	}

	/**
	 * @param queryResponses
	 *            the queryResponses to set
	 */
	public void setQueryResponses(Collection<MUMSProfileQueryResponse> queryResponses) {
		this.queryResponses = queryResponses;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("queryResponses", queryResponses)
				.toString();
	}
}
