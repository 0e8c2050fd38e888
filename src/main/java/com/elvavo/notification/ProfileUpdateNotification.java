package com.elvavo.notification;

import com.elvavo.database.ElvavoDatabase;
import com.elvavo.management.messages.dto.MUMSAttribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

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
	 * Each attribute becomes a string entry in data under its own name, and a name/value entry of
	 * the attribute list, as a parsed push has them. An empty collection adds no entries, and a
	 * null collection throws NullPointerException.
	 */
	public ProfileUpdateNotification (Collection<MUMSAttribute> attributes) {
		this.setType(ElvavoPushNotificationType.ProfileUpdate.getAlias());
		this.setMessage("paid_maaiitest");

		ArrayList<Map<String, String>> entries = new ArrayList<Map<String, String>>();
		for (MUMSAttribute attribute : attributes) {
			data.putString(attribute.getName(), attribute.getValue());
			HashMap<String, String> entry = new HashMap<String, String>();
			entry.put("name", attribute.getName());
			entry.put("value", attribute.getValue());
			entries.add(entry);
		}
		setAttributes(entries);
	}

	/**
	 * The attributes by name, in their order; empty when there are none.
	 */
	public Map<String, String> getAttributeMap() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (getAttributes() != null) {
			for (Map<String, String> entry : getAttributes()) {
				map.put(entry.get("name"), entry.get("value"));
			}
		}
		return map;
	}

	public String getAttributeValue(String name) {
		return getString(name);
	}
}
