/*
 * Request asking for user profile data, holding a collection of MUMSProfileQuery objects that say
 * what to look up; Jackson binds it as GetUserProfileRequest.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import com.elvavo.management.messages.dto.MUMSProfileQuery;

import java.util.Collection;

@JsonTypeName("GetUserProfileRequest")
public class MUMSGetUserProfileRequest extends MUMSRequest {
	/**
	 * Serial version
	 */
	private static final long serialVersionUID = 2116750659066979439L;
	/**
	 * The setter stores the caller's collection reference as is, so later changes to that
	 * collection show through this request.
	 */
	private Collection<MUMSProfileQuery> targetProfileQuery;
	
	/**
	 * @return the targetProfileQuery
	 */
	public Collection<MUMSProfileQuery> getTargetProfileQuery() {
		return targetProfileQuery;
	}

	/**
	 * @param targetProfileQuery
	 *            the targetProfileQuery to set
	 */
	public void setTargetProfileQuery(Collection<MUMSProfileQuery> targetProfileQuery) {
		this.targetProfileQuery = targetProfileQuery;
	}

	/**
	 * Prints only the queries, none of the inherited request fields.
	 */
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("targetProfileQuery", targetProfileQuery)
				.toString();
	}
}
