/*
 * Deactivation request with no fields of its own, carrying just the inherited SDK identifiers and
 * context; JSON type name "SDKUserDeactivationRequest".
 */
package com.elvavo.management.messages.sdk;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName(value = "SDKUserDeactivationRequest")
public class MUMSSDKUserDeactivationRequest extends MUMSSDKRequest {

	private static final long serialVersionUID = 2344419719160105918L;
	
	@Override
	public String toString() {
		return super.toString();
	}
}
