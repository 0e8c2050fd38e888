/*
 * Builds an IdentityElement from a notification's socialType and socialId strings. The stored type
 * name is looked up with SocialType.valueOf, and a failed lookup is logged and treated as no type.
 * Without a type getMessageElement returns null; with one, the element gets the message as text,
 * the social id as id and the constant's name as type.
 */
package com.elvavo.notification;

import com.elvavo.ElvavoLog;
import com.elvavo.chat.IdentityElement;
import com.elvavo.chat.MessageElementProvider;
import com.elvavo.channel.packet.store.enums.SocialType;

import javax.annotation.Nullable;

public class SocialUserNotification extends GiftSentNotification implements MessageElementProvider {

	public SocialType getSocialType() {
		SocialType type = null;
		String socialTypeString = getString("socialType");
		if (socialTypeString != null) {
			try {
				type = SocialType.valueOf(socialTypeString);
			} catch (Exception e) {
				ElvavoLog.error("Convert socialType with error!", e);
			}
		}
		return type;
	}

	public String getSocialId() {
		return getString("socialId");
	}

	@Nullable
	@Override
	public IdentityElement getMessageElement() {
		SocialType socialType = getSocialType();
		if (socialType == null) {
			return null;
		}
		IdentityElement identityElement = new IdentityElement();
		identityElement.setText(getMessage());
		identityElement.setId(getSocialId());
		identityElement.setTypeByName(socialType.name());
		return identityElement;
	}
}
