/*
 * Subclasses add their own result fields; the one field every reply shares is requestId, which
 * matches it back to its request.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

/**
 * Common base of the MUMS (user management) responses; the JSON names its class in "@type".
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@type")
public abstract class MUMSResponse implements Serializable {
	private static final long serialVersionUID = 4367105377391262187L;

	// Protected so that subclass toString methods can read it directly.
	protected String requestId;

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}
}
