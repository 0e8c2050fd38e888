/*
 * Abstract base for social network requests, adding a network type, the user's social id and a
 * collection of network-specific attributes to the fields of MUMSRequest. The three fields are
 * protected, and subclasses read them directly in their own toString methods.
 */
package com.elvavo.management.messages.social;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import com.elvavo.management.messages.MUMSRequest;
import com.elvavo.management.messages.dto.MUMSAttribute;
import com.elvavo.management.messages.enums.SocialNetworkType;

import java.util.Collection;

/**
 * Named for Jackson although abstract; when reading, only a concrete subclass can be built.
 */
@JsonTypeName("SocialRequest")
public abstract class MUMSSocialRequest extends MUMSRequest {

	private static final long serialVersionUID = -8651373859976340091L;
	protected SocialNetworkType networkType;
	protected String socialId;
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
	
	@Override
	public String toString() {
		// MUMSSocialDeactivationRequest does not override this, so it prints only these common
		// fields and not its own token or flag.
		return MoreObjects.toStringHelper(this)
				.add("deviceId", deviceId)
				.add("username", username)
				.add("carrierName", carrierName)
				.add("requestId", requestId)
				.add("networkType", networkType)
				.add("socialId", socialId)
				.add("networkSpecificAttributes", networkSpecificAttributes)
				.toString();
	}
	
}
