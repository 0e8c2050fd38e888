/*
 * Declares nothing beyond its serialization id; it exists as a type to be named, and ProGuard
 * keeps its public members.
 */
package com.elvavo.management.messages.dto;

import java.io.Serializable;

import proguard.annotation.KeepPublicClassMembers;

/**
 * An address book entry of an MUMSABEntity. This client reads none of its fields.
 */
@KeepPublicClassMembers
public class MUMSABContactInAddressBook implements Serializable {

	private static final long serialVersionUID = -2078113994735826349L;
}
