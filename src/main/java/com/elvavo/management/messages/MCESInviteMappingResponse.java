/*
 * Declares no fields and, unlike the requests, names no JSON type.
 */
package com.elvavo.management.messages;

import java.io.Serializable;

/**
 * MCES reply to an InviteMappingRequest.
 */
public class MCESInviteMappingResponse implements Serializable {
	private static final long serialVersionUID = -1183808131606575010L;
}
