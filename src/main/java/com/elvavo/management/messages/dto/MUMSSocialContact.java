/*
 * Holds only a serialization id; ProGuard's annotation keeps the class and its public members
 * under their names.
 */
package com.elvavo.management.messages.dto;

import java.io.Serializable;

import proguard.annotation.KeepPublicClassMembers;

/**
 * A contact of the user on a social network. This client reads none of its fields.
 */
@KeepPublicClassMembers
public class MUMSSocialContact implements Serializable {

	private static final long serialVersionUID = -8415245407078619546L;
}
