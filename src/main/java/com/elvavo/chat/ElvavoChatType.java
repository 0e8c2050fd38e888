/*
 * Lists the kinds of chat identity. It groups them as social or system types, converts a stored
 * ordinal back to a constant, and maps a constant by name to a SocialNetworkType.
 */
package com.elvavo.chat;

import com.elvavo.ElvavoLog;
import com.elvavo.management.messages.enums.SocialNetworkType;

public enum ElvavoChatType {
	NATIVE,  
	SYSTEM_TEAM,
	@Deprecated
	SYSTEM_ASSISTANT,
	FACEBOOK,
	WEIBO,
	TWITTER,
	LINKEDIN,
	GOOGLE,
	FOURSQUARE,
	SMS,
	GROUP,
	INVALID,
	BROADCAST_INVISIBLE;
	
	public boolean isSocialType() {
		switch(this) {
		case FACEBOOK:
		case WEIBO:
		case TWITTER:
		case LINKEDIN:
		case GOOGLE:
		case FOURSQUARE:
			return true;
		default:
			return false;
		}
	}
	
	public boolean isSystemType() {
		switch(this) {
		case SYSTEM_TEAM:
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Ordinals outside the range, including negatives, give null instead of throwing. Stored
	 * ordinals depend on declaration order.
	 */
	public static ElvavoChatType valueOf(int ordinal) {
		ElvavoChatType type = null;
		if (ordinal >= 0 && ordinal < ElvavoChatType.values().length) {
			if (ordinal != ElvavoChatType.values()[ordinal].ordinal()) {
				throw new IllegalArgumentException("ordinal code is invalid:" + ordinal);
			}
			
			type = ElvavoChatType.values()[ordinal];
		}
		
		return type;
	}

	/**
	 * Matched by constant name, so any type without a SocialNetworkType of the same name logs the
	 * error and returns defaultValue.
	 */
	public SocialNetworkType toSocialNetworkType(SocialNetworkType defaultValue) {
		SocialNetworkType type = defaultValue;
		try {
			type = SocialNetworkType.valueOf(this.name());
		} catch (Exception e) {
			ElvavoLog.exception("Error on getting SocialNetworkType", e);
			ElvavoLog.error("Use default SocialNetworkType:" + defaultValue);
		}
		return type;
	}
}
