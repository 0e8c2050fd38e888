/*
 * Shared fields of the social account replies: the network, the user's id on it and attributes
 * specific to that network. The class is abstract, so only subclasses are built. The attribute
 * collection is stored as given, not copied.
 */
package com.elvavo.management.messages.social;

import com.elvavo.management.messages.MUMSResponse;
import com.elvavo.management.messages.dto.MUMSAttribute;
import com.elvavo.management.messages.enums.SocialNetworkType;

import java.util.Collection;

/**
 * Common base of the replies about a social network account. Abstract; each subclass carries its
 * own type name.
 */
public abstract class MUMSSocialResponse extends MUMSResponse {

	private static final long serialVersionUID = 8069391734437398613L;
	/**
	 * Protected so that subclass toString methods can read these fields directly.
	 */
	protected SocialNetworkType networkType;
	protected String socialId;
	/**
	 * Uses the same name/value MUMSAttribute as profiles do, so network-specific keys need no
	 * fields of their own.
	 */
	protected Collection<MUMSAttribute> networkSpecificAttributes;

	public SocialNetworkType getNetworkType() {
		return networkType;
	}

	public void setNetworkType(SocialNetworkType networkType) {
		this.networkType = networkType;
	}

	public String getSocialId() {
		return socialId;
	}

	public void setSocialId(String socialId) {
		this.socialId = socialId;
	}

	public Collection<MUMSAttribute> getNetworkSpecificAttributes() {
		return networkSpecificAttributes;
	}

	public void setNetworkSpecificAttributes(Collection<MUMSAttribute> networkSpecificAttributes) {
		this.networkSpecificAttributes = networkSpecificAttributes;
	}
}
