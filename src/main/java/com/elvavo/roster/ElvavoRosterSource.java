/*
 * Constant names must stay the upper-case forms of the server's source values.
 */
package com.elvavo.roster;

/**
 * Where a roster comes from: the native address book roster or a social network roster. The
 * server's source attribute ("native", "social") maps here upper-cased.
 */
public enum ElvavoRosterSource {
	NATIVE, SOCIAL
}
