/*
 * Declares no constants; any field of this type can only hold null.
 */
package com.elvavo.management.messages.enums;

/**
 * Kind of relationship asked for by an AddSocialRelationshipRequest. No value is set by this
 * client.
 */
public enum SocialUserRelationShipType {
	;
}
