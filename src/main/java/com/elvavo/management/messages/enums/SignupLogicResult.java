/*
 * An enum with no constants, plus a Jackson factory that maps names to constants.
 */
package com.elvavo.management.messages.enums;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * Outcome of the server's signup logic, carried in the signup responses. This client reads no
 * value of it.
 */
public enum SignupLogicResult {
	;

	/**
	 * A value this enum does not hold reads as null, so it does not fail the whole response.
	 */
	@JsonCreator
	public static SignupLogicResult fromValue(String value) {
		// Compares each constant's name exactly. With no constants the loop never runs, so every
		// input, null included, returns null.
		for (SignupLogicResult result : values()) {
			if (result.name().equals(value)) {
				return result;
			}
		}
		return null;
	}
}
