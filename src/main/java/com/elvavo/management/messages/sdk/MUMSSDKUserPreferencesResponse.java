/*
 * Preferences response returning a collection of preference attributes with the inherited request
 * id, typed in JSON as "SDKUserPreferencesResponse".
 */
package com.elvavo.management.messages.sdk;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import com.elvavo.management.messages.MUMSResponse;
import com.elvavo.management.messages.dto.MUMSPreferenceAttribute;

import java.util.Collection;

@JsonTypeName(value = "SDKUserPreferencesResponse")
public class MUMSSDKUserPreferencesResponse extends MUMSResponse {

	private static final long serialVersionUID = 513524211219582877L;

	private Collection<MUMSPreferenceAttribute> sdkAttributes;

	/**
	 * Jackson takes the property name from these accessors, so the JSON property is "attributes"
	 * rather than the field name "sdkAttributes".
	 */
	public Collection<MUMSPreferenceAttribute> getAttributes() {
		return sdkAttributes;
	}
	
	public void setAttributes(final Collection<MUMSPreferenceAttribute> sdkAttributes) {
		this.sdkAttributes = sdkAttributes;
	}
	
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("attributes", sdkAttributes).add("requestId",requestId).toString();
	}
}
