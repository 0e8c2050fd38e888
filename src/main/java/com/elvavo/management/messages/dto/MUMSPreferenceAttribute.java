/*
 * Like MUMSAttribute's name and value, plus an AttributeAction that says what to do with the pair.
 * The no-argument constructor serves deserializers, and the three-argument one builds a complete
 * entry.
 */
package com.elvavo.management.messages.dto;

import com.google.common.base.MoreObjects;
import com.elvavo.management.messages.enums.AttributeAction;

import java.io.Serializable;

import proguard.annotation.KeepPublicClassMembers;

/**
 * A preference attribute and what the request does with it.
 */
@KeepPublicClassMembers
public class MUMSPreferenceAttribute implements Serializable {

	private static final long serialVersionUID = -7315286591430839373L;

	private String name;
	private String value;
	/**
	 * SET is the only AttributeAction, so a non-null action is always SET; the field stays null
	 * after the no-argument constructor until setAction is called.
	 */
	private AttributeAction action;

	public MUMSPreferenceAttribute() {}

	public MUMSPreferenceAttribute(String name, String value, AttributeAction action) {
		this.name = name;
		this.value = value;
		this.action = action;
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

	public AttributeAction getAction() {
		return action;
	}

	public void setAction(AttributeAction action) {
		this.action = action;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("name", name)
				.add("value", value)
				.add("action", action)
				.toString();
	}
}
