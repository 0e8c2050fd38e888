/*
 * Serializable root for request messages; Jackson writes each subtype's logical name into an
 * "@type" property and reads it back to choose the class.
 */
package com.elvavo.management.messages.sdk;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

/**
 * Common base type for MUMS request messages.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@type")
public class MUMSBaseRequest implements Serializable {
	private static final long serialVersionUID = -6255548686111941666L;
}
