/*
 * Declares nothing but its serialization id; ProGuard's annotation keeps the type and its public
 * members as named.
 */
package com.elvavo.management.messages.dto;

import java.io.Serializable;

import proguard.annotation.KeepPublicClassMembers;

/**
 * The social network user a relationship request is aimed at. This client reads none of its fields.
 */
@KeepPublicClassMembers
public class MUMSSocialUserContact implements Serializable {

	private static final long serialVersionUID = -4367999264789263523L;
}
