package com.elvavo.management.messages.dto;

import com.google.common.base.MoreObjects;

import java.io.Serializable;

import proguard.annotation.KeepPublicClassMembers;

/**
 * A name/value pair, the common form of profile, provisioning and allocation attributes.
 */
@KeepPublicClassMembers
public class MUMSAttribute implements Serializable {

	private static final long serialVersionUID = 2591963960012374581L;

	/**
	 * Package visible as well, so the other DTOs here can read them directly.
	 */
	protected String name;
	protected String value;

	/**
	 * Leaves both fields null; reflection-based deserializers need it and then fill the fields
	 * through the setters.
	 */
	public MUMSAttribute() {}

	/**
	 * Lets code build a complete pair in one step, for example new MUMSAttribute("nickname",
	 * "Li").
	 */
	public MUMSAttribute(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("name", name)
				.add("value", value)
				.toString();
	}
}
