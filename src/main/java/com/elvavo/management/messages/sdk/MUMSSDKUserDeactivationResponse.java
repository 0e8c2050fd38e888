/*
 * Deactivation response adding nothing to MUMSResponse; toString defers to the parent, and its
 * JSON type name is "SDKUserDeactivationResponse".
 */
package com.elvavo.management.messages.sdk;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.MUMSResponse;

@JsonTypeName(value = "SDKUserDeactivationResponse")
public class MUMSSDKUserDeactivationResponse extends MUMSResponse {

	private static final long serialVersionUID = 5838507786935319065L;
	
	@Override
	public String toString() {
		return super.toString();
	}
}
