/*
 * Enumerates five named validation kinds, with no fields or behavior attached.
 */
package com.elvavo.management.messages.enums;

public enum ValidationType {
	IVR,
	SMS,
	MT,
	PASSIVE,
	VERIFICATION_SDK;
}
