/*
 * Declares how a notification supplies an optional identity element for its message.
 */
package com.elvavo.chat;

import javax.annotation.Nullable;

public interface MessageElementProvider
{
	@Nullable
	public IdentityElement getMessageElement();
}
