/*
 * Preferences request carrying a collection of preference attributes on top of the shared SDK
 * fields; JSON type name "SDKUserPreferencesRequest".
 */
package com.elvavo.management.messages.sdk;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import com.elvavo.management.messages.dto.MUMSPreferenceAttribute;

import java.util.Collection;

@JsonTypeName(value = "SDKUserPreferencesRequest")
public class MUMSSDKUserPreferencesRequest extends MUMSSDKRequest {

	private static final long serialVersionUID = 2449652029617650509L;
	
	/**
	 * Its accessor names make Jackson use the property "sdkAttributes", while the response type
	 * exposes the same kind of data as "attributes".
	 */
	private Collection<MUMSPreferenceAttribute> sdkAttributes;

	public Collection<MUMSPreferenceAttribute> getSdkAttributes() {
		return sdkAttributes;
	}
	
	public void setSdkAttributes(final Collection<MUMSPreferenceAttribute> sdkAttributes) {
		this.sdkAttributes = sdkAttributes;
	}
	@Override
	public String toString() {
		// Labels the collection "attributes" here even though its JSON property is
		// "sdkAttributes".
		return MoreObjects.toStringHelper(this)
				.add("attributes",sdkAttributes)
				.add("deviceId", deviceId)
				.add("sourceNetworkId", sourceNetworkId)
				.add("applicationKey", applicationKey)
				.add("requestId", requestId)
				.add("context", context)
				.toString();
	}
}
