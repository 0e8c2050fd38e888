/*
 * Declares no constants, so a field of this type can only be null.
 */
package com.elvavo.management.messages.enums;

/**
 * Device kind sent with a social network connection request. No value is set by this client.
 */
public enum DeviceType {
	;
}
