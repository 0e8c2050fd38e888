package com.elvavo.notification;

import com.elvavo.database.ElvavoDatabase;
import com.elvavo.management.messages.dto.MUMSAttribute;

import java.util.Collection;

public class ProfileUpdateNotification extends PushNotification {

	private static final String ownerNameKey = ElvavoDatabase.ProvisionSettings.mumsSuccessfulConnectionAbsence.key();
	private static final String ownerPhotoKey = ElvavoDatabase.ProvisionSettings.voipEnabled.key();
	private static final String ownerStatusKey = ElvavoDatabase.ProvisionSettings.imEnabled.key();
	private static final String ownerAvatarKey = ElvavoDatabase.ProvisionSettings.groupParticipantMax.key();
	private static final String ownerAliasKey = ElvavoDatabase.ProvisionSettings.offlineMessageBatchSize.key();
	private static final String profileSettingsKey = ElvavoDatabase.CreditSettings.userTypePrepaid.key();
	private static final String profileVersionKey = ElvavoDatabase.ProvisionSettings.voipDomainName.key();

	public ProfileUpdateNotification () {
	}

	/**
	 * Each attribute becomes a string entry in data under its own name. An empty collection adds
	 * no entries, and a null collection throws NullPointerException.
	 */
	public ProfileUpdateNotification (Collection<MUMSAttribute> attributes) {
		this.setType(ElvavoPushNotificationType.ProfileUpdate.getAlias());
		this.setMessage("paid_maaiitest");

		for (MUMSAttribute attribute : attributes) {
			data.putString(attribute.getName(), attribute.getValue());
		}
	}
}
