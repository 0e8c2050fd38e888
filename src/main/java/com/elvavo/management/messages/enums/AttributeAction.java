/*
 * Its single constant means a non-null action can only be SET.
 */
package com.elvavo.management.messages.enums;

/**
 * What a preference request does with an attribute.
 */
public enum AttributeAction {
	SET;
}
