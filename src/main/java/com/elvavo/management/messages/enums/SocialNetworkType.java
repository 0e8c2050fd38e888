/*
 * Jackson and valueOf match these names exactly, case included, so renaming a constant changes the
 * accepted value.
 */
package com.elvavo.management.messages.enums;

/**
 * The social networks. The names match the social constants of ElvavoChatType, which maps to
 * this enum by name.
 */
public enum SocialNetworkType {
	FACEBOOK,
	WEIBO,
	TWITTER,
	LINKEDIN,
	GOOGLE,
	FOURSQUARE;
}
