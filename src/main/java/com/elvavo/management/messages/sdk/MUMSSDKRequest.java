/*
 * Holds the fields shared by SDK request messages: device, source network, application and request
 * identifiers, plus a context map that Jackson skips. The source network id is lowercased both
 * when it is set and when it is read. Subclasses that override those two accessors store and
 * return it unchanged instead. The context map is created on first read, so getContext never
 * returns null.
 */
package com.elvavo.management.messages.sdk;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Map;

/**
 * Common base type for all SDK related REQUESTS.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@type")
public class MUMSSDKRequest extends MUMSBaseRequest implements Serializable {
	private static final long serialVersionUID = 7982043782402903586L;

	protected String deviceId;
	protected String sourceNetworkId;
	protected String applicationKey;
	protected String requestId;
	/**
	 * Excluded from JSON, so a request parsed by Jackson starts with no context entries until
	 * getContext creates an empty map.
	 */
	@JsonIgnore
	protected Map<String, Object> context;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(final String deviceId) {
		this.deviceId = deviceId;
	}

	public String getSourceNetworkId() {
		// Lowercasing on read as well covers values written straight into the protected field
		// without the setter, for example "ABC" reads back as "abc"; null stays null.
		return sourceNetworkId != null ? sourceNetworkId.toLowerCase() : null;
	}

	public void setSourceNetworkId(final String value) {
		this.sourceNetworkId = (value != null) ? value.toLowerCase() : null;
	}

	public String getApplicationKey() {
		return applicationKey;
	}

	public void setApplicationKey(final String applicationKey) {
		this.applicationKey = applicationKey;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(final String requestId) {
		this.requestId = requestId;
	}

	public Map<String, Object> getContext() {
		// Created lazily, even after setContext(null), so callers can put entries without a null
		// check.
		if (context == null) {
			context = Maps.newHashMap();
		}
		return context;
	}

	/**
	 * Sets the context properties attached to this request; not serialized.
	 */
	public void setContext(final Map<String, Object> context) {
		this.context = context;
	}

	@Override
	public String toString() {
		// Prints context even though Jackson leaves it out of the JSON form.
		return MoreObjects.toStringHelper(this)
				.add("deviceId", deviceId)
				.add("sourceNetworkId", sourceNetworkId)
				.add("applicationKey", applicationKey)
				.add("requestId", requestId)
				.add("context", context)
				.toString();
	}
}
