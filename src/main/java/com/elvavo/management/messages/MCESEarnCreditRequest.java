/*
 * Adds nothing to MCESRequest; its type name, EarnCreditRequest, is all that sets it apart on the
 * wire.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * MCES EarnCreditRequest; it carries only the common request fields.
 */
@JsonTypeName("EarnCreditRequest")
public class MCESEarnCreditRequest extends MCESRequest {
	private static final long serialVersionUID = -3008611386787227335L;
}
