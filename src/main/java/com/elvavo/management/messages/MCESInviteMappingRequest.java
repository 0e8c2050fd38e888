/*
 * Adds nothing to MCESRequest; its type name, InviteMappingRequest, is what tells it apart in the
 * JSON.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * MCES InviteMappingRequest; it carries only the common request fields.
 */
@JsonTypeName("InviteMappingRequest")
public class MCESInviteMappingRequest extends MCESRequest {
	private static final long serialVersionUID = 1932462616358000412L;
}
