/*
 * With one constant, valueOf accepts only "APPLICATION_USER" and throws IllegalArgumentException
 * for any other name.
 */
package com.elvavo.management.messages.enums;

/**
 * Kind of a social contact, read by name from the roster's type attribute.
 */
public enum SocialUserType {
	APPLICATION_USER;
}
