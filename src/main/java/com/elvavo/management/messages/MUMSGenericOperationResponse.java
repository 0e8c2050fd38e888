/*
 * Response that turns a map of named values into a set of string-valued MUMSAttribute entries, or
 * starts empty and is filled through the setter.
 */
package com.elvavo.management.messages;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Sets;
import com.elvavo.management.messages.dto.MUMSAttribute;

import java.util.Collection;
import java.util.Map;

public class MUMSGenericOperationResponse extends MUMSResponse {


	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = 6331219481465006486L;
	
	private Collection<MUMSAttribute> attributes;
	
	/**
	 * Each map entry becomes one MUMSAttribute holding the key and String.valueOf(value), so
	 * {"count": 3} yields ("count", "3") and a null value yields the text "null"; a null map
	 * throws NullPointerException at entrySet.
	 */
	public MUMSGenericOperationResponse(Map<String, Object> parameterValues) {
		attributes = Sets.newHashSet();
		MUMSAttribute attribute = null;
		
		for(Map.Entry<String, Object> entry : parameterValues.entrySet())
		{
			String name = entry.getKey();
			String value = String.valueOf(entry.getValue());
			
			attribute = new MUMSAttribute(name, value);
			attributes.add(attribute);
		}
	}
	
	/**
	 * Leaves attributes null until setAttributes is called, so getAttributes returns null and
	 * toString prints null.
	 */
	public MUMSGenericOperationResponse() {

	}

	/**
	 * @return the attributes
	 */
	public Collection<MUMSAttribute> getAttributes() {
		return attributes;
	}

	/**
	 * @param attributes
	 *            the attributes to set
	 */
	public void setAttributes(Collection<MUMSAttribute> attributes) {
		this.attributes = attributes;
	}
	
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("requestId", requestId)
				.add("attributes", attributes)
				.toString();
	}

}
