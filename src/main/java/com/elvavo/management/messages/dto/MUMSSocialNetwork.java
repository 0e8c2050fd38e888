/*
 * Holds only its serialization id, with its public members kept by ProGuard under their names.
 */
package com.elvavo.management.messages.dto;

import java.io.Serializable;

import proguard.annotation.KeepPublicClassMembers;

/**
 * A social network the application supports. This client reads none of its fields.
 */
@KeepPublicClassMembers
public class MUMSSocialNetwork implements Serializable {

	private static final long serialVersionUID = -294848620709836527L;
}
