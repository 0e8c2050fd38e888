/*
 * Keeps the app's persisted settings as static PrefValue keys grouped into nested holder classes,
 * plus the logic built around the provisioning data and the user profile. ProvisionSettings caches
 * the parsed provisioning JSON in a volatile field. setProvision serializes and stores that JSON,
 * writes its attributes as individual settings through applyNotification, then sends a local
 * broadcast. updateAllocations merges pushed server allocations into the cached provision and
 * stores it again through setProvision, while getAllocations and getAllocation read from
 * getProvision and fall back to defaults. readSetting and writeSetting wrap ElvavoSimpleCrypto for
 * the few values kept encrypted, and the classes at the end expose the same holders under other
 * names.
 */
package com.elvavo.database;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.elvavo.ElvavoLog;
import com.elvavo.connect.impl.ElvavoConnectImpl;
import com.elvavo.json.JsonMapper;
import com.elvavo.management.messages.dto.MUMSApplicationProvisionalInformation;
import com.elvavo.management.messages.dto.MUMSAttribute;
import com.elvavo.management.messages.dto.MUMSCreditInformation;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation;
import com.elvavo.notification.ProfileUpdateNotification;
import com.elvavo.type.UserProfile;
import com.elvavo.utils.ElvavoSimpleCrypto;
import com.elvavo.utils.ElvavoStringUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ElvavoDatabase {

	/**
	 * Log tag used by several of the log calls below; the other calls pass a literal tag or none.
	 */
	private static final String TAG = ElvavoDatabase.class.getSimpleName();

	/**
	 * The outer class is never instantiated; only the nested holders get instances, near the end
	 * of the class.
	 */
	private ElvavoDatabase() {

	}

	/**
	 * Delegates to DatabaseFactory only. The provision, region and profile caches held in this
	 * class are not reset by this call.
	 */
	public static void clearCaches() {
		DatabaseFactory.clearCache();
	}

	/**
	 * Reads a setting that is stored encrypted
	 */
	protected static String readSetting(PrefValue key) {
		// Encrypted values are stored as strings; a missing entry never reaches decrypt.
		String encrypted = key.getString();
		String output = null;
		if (encrypted != null) {
			output = ElvavoSimpleCrypto.decrypt(encrypted);
		} else {
			// A missing value is logged with its key and the method returns null, so callers must
			// handle null.
			ElvavoLog.error("entry value is null!!! key: "+key.getKey());
		}
		return output;
	}

	/**
	 * Stores a setting encrypted
	 */
	protected static void writeSetting(PrefValue key, String source) {
		// A null source is stored as null rather than encrypted, so a later readSetting on that
		// key logs and returns null.
		String encrypted = source != null ? ElvavoSimpleCrypto.encrypt(source) : null;
		key.setString(encrypted);
	}

	public static class Store {
		public static final PrefValue getMyApplyingSynced = new PrefValue("com.elvavo.store.getmyapplying.synced");
		public static final PrefValue debugPurchaseFlag = new PrefValue("com.elvavo.store.debug.purchase.flag");

		/**
		 * Lists the four purchase-flow modes that the code can select.
		 */
		public enum PurchaseFlowDebugFlag {
			Normal,
			FailOnCheckOut,
			FailOnClaim,
			FailOnConsumeOnGooglePlay,
		}
	}

	/**
	 * Provision settings come from received messages
	 */
	public static class ProvisionSettings {
		public static final PrefValue mumsSuccessfulConnectionAbsence 	= new PrefValue("com.elvavo.mums.successful.management.connection.absence");

		public static final PrefValue voipEnabled 						= new PrefValue("com.elvavo.service.voip.enabled");

		public static final PrefValue imEnabled                        = new PrefValue("com.elvavo.service.im.enabled");

		public static final PrefValue groupParticipantMax              = new PrefValue("com.elvavo.im.group.participant.max");

		public static final PrefValue offlineMessageBatchSize    	    = new PrefValue("com.elvavo.im.offline.message.batch.size");

		public static final PrefValue voipDomainName					= new PrefValue("com.elvavo.service.voip.domain.name");

		public static final PrefValue gcmPushToken                     = new PrefValue("com.elvavo.device.gcm.push.token");

		public static final PrefValue jpushPushToken					= new PrefValue("com.elvavo.device.jpush.push.token");

		public static final PrefValue freshStartup                     = new PrefValue("com.elvavo.system.fresh.startup");

		public static final PrefValue newSignup						= new PrefValue("com.elvavo.system.new_signup");

		public static final PrefValue defaultVideoUrl					= new PrefValue("com.elvavo.maaiime.default.video.url");

		public static final PrefValue accDefaultVideoUrl				= new PrefValue("com.elvavo.maaiime.acc.default.video.url");

		public static final PrefValue voipIceDisabled					= new PrefValue("com.elvavo.service.voip.ice.disabled");

		/**
		 * VOIP packet loss threshold
		 */
		public static final PrefValue voipPacketLossThreshold 			= new PrefValue("com.elvavo.service.voip.packetlossthreshold");

		/**
		 * VOIP settings
		 */
		public static final PrefValue voipSettingsDefault				= new PrefValue("com.elvavo.voip.settings.default");

		/**
		 * VOIP settings
		 */
		public static final PrefValue voipSettingsIce					= new PrefValue("com.elvavo.voip.settings.ice");

		/**
		 * Country list version for provision.
		 */
		public static final PrefValue countryListVersion				= new PrefValue("com.elvavo.system.country_list.version");

		/**
		 * External page url.
		 */
		public static final PrefValue externalPageUrl   				= new PrefValue("com.elvavo.external.page.url");

		/**
		 * VOIP route
		 */
		public static final PrefValue voipRoute   						= new PrefValue("com.elvavo.service.voip.route");

		/**
		 * XMPP: Enable/disable Slim XMPP client.
		 */
		public static final PrefValue xmppSlimEnabled   				= new PrefValue("com.elvavo.sdk.xmpp.slim.enabled");

		/**
		 * Hidden override setting for the Slim XMPP client.
		 */
		public static final PrefValue xmppSlimEnabledBackdoor 			= new PrefValue("com.elvavo.sdk.xmpp.slim.enabled.backdoor");

		/**
		 * Hidden override setting for the streaming SDK.
		 */
		public static final PrefValue mssEnabledBackdoor 				= new PrefValue("com.elvavo.sdk.mss.enabled.backdoor");

		/**
		 * SRTP encryption policy.
		 */
		public static final PrefValue callSrtpEnabled    				= new PrefValue("com.elvavo.sdk.call.srtp.enabled");

		public static final PrefValue gcmHeartbeatIntervalSecond	    = new PrefValue("com.elvavo.android.gcm.heartbeat.interval.second");

		/**
		 * When this reads true, setProvision and updateAllocations return before storing anything;
		 * it is treated as false when unset.
		 */
		public static final PrefValue debugProvisionIgnoreUpdate	    = new PrefValue("com.elvavo.debug.provision.ignore_update");

		public static final PrefValue connectionTimeout 				= new PrefValue("com.elvavo.sdk.connection.timeout");

		public static final PrefValue connectionTimeoutBackdoor 		= new PrefValue("com.elvavo.sdk.connection.timeout.backdoor");

		/**
		 * Stores the (key,value) attributes of the notification as settings
		 */
		public static void applyNotification(ProfileUpdateNotification notification) {
			// Records whether the incoming attributes include the system survey key, so that the
			// survey flag can be cleared after the loop when the key is absent.
			boolean surveyEnabled = false;
			// Collects every setting touched in the loop so that they are saved together in one
			// saveAll call.
			RecordManager records=new RecordManager();
			for (String key : notification.getAttributeMap().keySet()) {
				if (!surveyEnabled && SurveySettings.systemSurveyEnabled.getKey().equals(key)) {
					surveyEnabled = true;
				}
				String value = notification.getAttributeValue(key);
				// Each attribute name is used as a raw setting key, so an attribute whose name
				// equals one of the keys above overwrites that setting.
				SettingDb setting = DatabaseFactory.SettingQueries.findOrCreateSetting(key, records);
				setting.setSettingValue(value);
			}
			// Passes true, the same flag that updateSettings forwards as inSingleTransaction.
			records.saveAll(true);
			if (!surveyEnabled) {
				ElvavoLog.debug("Survey is not enabled.");
				// Runs after the batch save. A provision that lacks the survey key therefore
				// switches off any survey flag set by an earlier provision.
				SurveySettings.systemSurveyEnabled.setString(null);
			}
		}

		/**
		 * Shared by every caller. getProvision fills it lazily and setProvision empties it.
		 * updateAllocations edits the allocations of the object held here in place before storing
		 * it.
		 */
		private static volatile MUMSApplicationProvisionalInformation cachedProvision = null;

		public static MUMSApplicationProvisionalInformation getProvision() {
			// A null result is not cached, whether the JSON is missing or fails to parse, so later
			// calls read and parse the stored JSON again.
			if (cachedProvision == null) {
				final String key = "com.elvavo.provision";
				// The same literal key is written in setProvision; the two must stay identical.
				final String json = SettingDb.getString(key);
				ElvavoLog.debug(TAG, "key provision: " + json);
				if (json != null) {
					try {
						cachedProvision = JsonMapper.getMapper().readValue(json, MUMSApplicationProvisionalInformation.class);
					} catch (IOException e) {
						// A parse failure is logged and leaves the cache null, so the method
						// returns null.
						ElvavoLog.warn(TAG, e.getMessage(), e);
					}
				}
			}

			// Returns the shared cached instance, not a copy; changes made by a caller are visible
			// to every later caller.
			return cachedProvision;
		}

		/**
		 * Overwrite old provision
		 *
		 * @param provisionalInformation new provisional information
		 */
		public static void setProvision(MUMSApplicationProvisionalInformation provisionalInformation) {
			if (debugProvisionIgnoreUpdate.getBooleanOrDefault(false)) {
				ElvavoLog.warn("Provision update is ignored!");
				return;
			}

			// A null argument changes nothing: the cache is kept and no broadcast is sent.
			if (provisionalInformation != null) {
				// Clear the cache
				cachedProvision = null;

				String json = null;
				try {
					json = JsonMapper.getMapper().writeValueAsString(provisionalInformation);
				} catch (JsonProcessingException e) {
					ElvavoLog.warn("ElvavoConnect", e.getMessage(), e);
					// On failure nothing is stored, no attributes are applied and no broadcast is
					// sent.
					return;
				}

				// The JSON is stored first, then the attributes are applied as individual
				// settings, and the broadcast goes out last, so receivers find both already
				// written. The broadcast is skipped when there is no ElvavoConnectImpl instance.
				SettingDb.putString("com.elvavo.provision", json);
				// Only the attribute list feeds the individual settings; allocations stay inside
				// the stored JSON.
				Collection<MUMSAttribute> provisionAttributes = provisionalInformation.getAttributes();
				if (provisionAttributes != null) {
					ProfileUpdateNotification profileUpdateNotification = new ProfileUpdateNotification(provisionAttributes);
					applyNotification(profileUpdateNotification);
				} else {
					ElvavoLog.warn("No profile update info in provisional information");
				}

				ElvavoConnectImpl connect = ElvavoConnectImpl.getInstance();
				if (connect != null) {
					LocalBroadcastManager.getInstance(connect.getContext()).sendBroadcast(new Intent("com.elvavo.elvavo.broadcast.provisional.information.notification"));
				}
			}
		}

		/**
		 * Update incrementally
		 *
		 */
		public static synchronized int updateAllocations(Collection<MUMSInstanceAllocation> allocations) {
			// Returns 0 without merging while the debug ignore flag is on.
			if (debugProvisionIgnoreUpdate.getBooleanOrDefault(false)) {
				ElvavoLog.warn("AllocatedResources update is ignored!");
				return 0;
			}

			int total = 0;
			if (allocations == null) {
				return total;
			}

			// Add allocation into provision
			MUMSApplicationProvisionalInformation provisionalInfo = getProvision();
			// With no stored provision, a new one is built holding exactly the given allocations.
			// Nothing is filtered on this path, so the returned count includes null entries and
			// entries without a priority.
			if (provisionalInfo == null) {
				ElvavoLog.debug("Initial allocation. Create an empty provisional info to insert.");
				provisionalInfo = new MUMSApplicationProvisionalInformation();
				provisionalInfo.setAllocations(allocations);
				setProvision(provisionalInfo);
				total = allocations.size();
				return total;
			}

			// This is the live collection of the cached provision, so the removeAll and addAll
			// calls below change the cached object directly before setProvision writes it out.
			Collection<MUMSInstanceAllocation> curAllocations = provisionalInfo.getAllocations();
			// Copied so that the filtering removeAll never alters the caller's collection.
			Collection<MUMSInstanceAllocation> newAllocations = new ArrayList<MUMSInstanceAllocation>(allocations);
			if (newAllocations.size() <= 0) {
				return total;
			}
			// removeAllocations gathers current entries that an incoming one replaces;
			// filterAllocations gathers incoming entries to drop.
			Collection<MUMSInstanceAllocation> removeAllocations = new ArrayList<MUMSInstanceAllocation>();
			Collection<MUMSInstanceAllocation> filterAllocations = new ArrayList<MUMSInstanceAllocation>();
			for (MUMSInstanceAllocation newAllocation : newAllocations) {
				if (newAllocation == null) {
					ElvavoLog.debug("Got a null allocation.");
					// Null entries are marked for filtering and later removed from the copy, so
					// they are never added.
					filterAllocations.add(null);
					continue;
				}

				// MUST set priority!
				String newPriority = null;
				// If several priority attributes are present, the last one wins. For example, MAIN
				// followed by BACKUP gives BACKUP.
				Collection<MUMSAttribute> newAttributes = newAllocation.getAttributes();
				for (MUMSAttribute newAttribute : newAttributes) {
					newPriority = "com.elvavo.resource.priority".equals(newAttribute.getName()) ? newAttribute.getValue() : newPriority;
				}

				// An incoming allocation without a priority is logged and dropped.
				if (newPriority == null) {
					ElvavoLog.error("Pushed new allocatedResources hasn't set priority. Allocation: " + newAllocation.toString());
					filterAllocations.add(newAllocation);
					continue;
				}

				// Finds the first current allocation with the same type and a priority attribute
				// of the same value. If none matches, the incoming one is simply added. For
				// example, current SBC MAIN at host a, port 443, sips, and incoming SBC MAIN at
				// host b: the current entry is removed and the new one added, giving 1. With
				// identical host, port and protocol the incoming entry is dropped, giving 0 and no
				// write.
				outer: for (MUMSInstanceAllocation curAllocation : curAllocations) {
					if (curAllocation.getType().equals(newAllocation.getType())) {
						Collection<MUMSAttribute> curAttributes = curAllocation.getAttributes();
						for (MUMSAttribute curAttribute : curAttributes) {
							// Skips attributes that are not the priority, or whose value differs
							// from the incoming priority.
							if (!"com.elvavo.resource.priority".equals(curAttribute.getName()) || !newPriority.equals(curAttribute.getValue())) {
								continue;
							}

							// If both host, port, and protocol are currently identical, regard as same spec.
							if (!(curAllocation.getHost() != null && curAllocation.getHost().equals(newAllocation.getHost())
								  && curAllocation.getPort() != null && curAllocation.getPort().equals(newAllocation.getPort())
								  && curAllocation.getProtocol() != null && curAllocation.getProtocol().equals(newAllocation.getProtocol()))) {
								// Regard as using new spec
								removeAllocations.add(curAllocation);
								// Leaving the outer loop here means at most one current entry is
								// replaced for each incoming allocation.
								break outer;
							}

							// Not to use new spec since it's identical to the current spec.
							filterAllocations.add(newAllocation);
							break outer;
						}
					}
				}
			}

			boolean isUpdated = false;

			if (removeAllocations.size() > 0) {
				// removeAll matches entries by equals, on the cached provision's own collection.
				curAllocations.removeAll(removeAllocations);
			}

			if (filterAllocations.size() > 0) {
				// The filter list can hold null markers; removing them also clears the nulls from
				// the copy.
				newAllocations.removeAll(filterAllocations);
			}

			// The count returned is the number of incoming allocations actually added after
			// filtering.
			if (newAllocations.size() > 0 && curAllocations.addAll(newAllocations)) {
				isUpdated = true;
				total = newAllocations.size();
			}

			// Update the changed allocations to provision file
			if (isUpdated) {
				// The provision is stored, and the cache emptied, only when something was added.
				// Removals always come paired with an addition.
				setProvision(provisionalInfo);
			}

			return total;
		}

		@Nullable
		public static MUMSInstanceAllocation getAllocation(MUMSInstanceAllocation.Type type, MUMSInstanceAllocation.Priority priority) {
			// Only type is checked up front. A null priority fails inside the loop, ends in the
			// catch and yields null.
			Preconditions.checkNotNull(type);

			MUMSInstanceAllocation allocation = null;
			try {
				// This list includes the default SBC or SBC_PUSH entry built by getAllocations, so
				// a MAIN lookup for those types succeeds even with no provision stored.
				Collection<MUMSInstanceAllocation> allAllocations = getAllocations(type);
				boolean found = false;
				for (MUMSInstanceAllocation candidate : allAllocations) {
					Collection<MUMSAttribute> attributes = candidate.getAttributes();
					for (MUMSAttribute attribute : attributes) {
						// The comparison here is case-sensitive, unlike the equalsIgnoreCase in
						// getAllocations. A stored value of "main" is listed first there but not
						// returned here for MAIN.
						if ("com.elvavo.resource.priority".equals(attribute.getName()) && priority.name().equals(attribute.getValue())) {
							allocation = candidate;
							found = true;
							break;
						}
					}

					// The found flag carries the inner break out to the outer loop, so the first
					// match in list order is returned.
					if (found) {
						break;
					}
				}
			} catch (Exception e) {
				ElvavoLog.error(TAG, "No allocation resources!: " + e.toString());
			}

			return allocation;
		}

		/**
		 * Get the allocations of the given type from allocated resources, MAIN first
		 */
		@Nonnull
		public static List<MUMSInstanceAllocation> getAllocations(final MUMSInstanceAllocation.Type type) {
			// Non-MAIN entries keep their stored order, and the MAIN entry is inserted at index 0
			// afterwards.
			List<MUMSInstanceAllocation> allocations = Lists.newArrayList();
			MUMSInstanceAllocation mainAllocation = null;

			try {
				// A missing provision throws inside the try; the exception is logged and the list
				// stays empty, which triggers the defaults below.
				MUMSApplicationProvisionalInformation provisionalInfo = getProvision();
				Collection<MUMSInstanceAllocation> types = provisionalInfo.getAllocations();
				for (MUMSInstanceAllocation allocation : types) {
					// The enum is compared to the stored type by its getName string.
					if (!type.getName().equals(allocation.getType())) {
						continue;
					}

					Collection<MUMSAttribute> attributes = allocation.getAttributes();
					for (MUMSAttribute attribute : attributes) {
						if ("com.elvavo.resource.priority".equals(attribute.getName())) {
							if (MUMSInstanceAllocation.Priority.MAIN.name().equalsIgnoreCase(attribute.getValue())) {
								// Only one MAIN entry is kept: a later MAIN allocation of the same
								// type replaces an earlier one.
								mainAllocation = allocation;
							} else {
								allocations.add(allocation);
							}
						}
					}
				}

				// Add the Main allocation into the first index
				if (mainAllocation != null) {
					allocations.add(0, mainAllocation);
				}
			} catch (Exception e) {
				ElvavoLog.error("Cannot query allocations from database");
			}

			// If provision doesn't have it, then use default
			if (allocations.isEmpty()) {
				switch (type) {
					case SBC: {
						// The default SBC entry is built fresh on each call: host from
						// SdkSettings.sbcBk, port 443, protocol sips, and a single MAIN priority
						// attribute.
						MUMSInstanceAllocation backupAllocation = new MUMSInstanceAllocation();
						backupAllocation.setType(MUMSInstanceAllocation.Type.SBC.getName());
						backupAllocation.setHost(SdkSettings.sbcBk.getString());
						backupAllocation.setPort("443");
						backupAllocation.setProtocol("sips");

						Collection<MUMSAttribute> attributes = new ArrayList<MUMSAttribute>();
						MUMSAttribute attribute = new MUMSAttribute();
						attribute.setName("com.elvavo.resource.priority");
						attribute.setValue(MUMSInstanceAllocation.Priority.MAIN.name());
						attributes.add(attribute);
						backupAllocation.setAttributes(attributes);

						allocations.add(backupAllocation);
						break;
					}
					case SBC_PUSH: {
						// Same as the SBC default, but the host comes from SdkSettings.sbcPushBk.
						MUMSInstanceAllocation backupAllocation = new MUMSInstanceAllocation();
						backupAllocation.setType(MUMSInstanceAllocation.Type.SBC_PUSH.getName());
						backupAllocation.setHost(SdkSettings.sbcPushBk.getString());
						backupAllocation.setPort("443");
						backupAllocation.setProtocol("sips");

						Collection<MUMSAttribute> attributes = new ArrayList<MUMSAttribute>();
						MUMSAttribute attribute = new MUMSAttribute();
						attribute.setName("com.elvavo.resource.priority");
						attribute.setValue(MUMSInstanceAllocation.Priority.MAIN.name());
						attributes.add(attribute);

						backupAllocation.setAttributes(attributes);

						allocations.add(backupAllocation);
						break;
					}
					default: {
						// Other types fall through with an empty list, which keeps the non-null
						// return.
						ElvavoLog.warn("No backup defined for allocation type: " + type.name());
						break;
					}
				}
			}

			return allocations;
		}

		public static boolean isVoipSetting(SettingDb m) {
			String key = m.getKey();
			// True only for a setting that has dirty values and a key under the
			// "com.elvavo.service.voip" prefix. A setting with no dirty values returns false even
			// when its key matches.
			return m.getDirtyValues().size() > 0 && key != null && key.startsWith("com.elvavo.service.voip");
		}
	}

	/**
	 * Rate settings
	 */
	public static class RateSettings {
		public static final PrefValue chargingRateEtag = new PrefValue("com.elvavo.shatel.chargingRateEtag");
		public static final PrefValue exchangeRateEtag = new PrefValue("com.elvavo.shatel.exchangeRateEtag");
		public static final PrefValue originCountryCode = new PrefValue("com.elvavo.shatel.originCountryCode");
		public static final PrefValue codeVersion = new PrefValue("com.elvavo.shatel.codeVersion");
	}

	/**
	 * Presence settings
	 */
	public static class PresenceSettings {
		public static final PrefValue userAvailable	= new PrefValue("com.elvavo.presence.userAvailable");
	}

	/**
	 * Application configuration
	 */
	public static class AppConfigSettings {
		public static final PrefValue allowCentsCurrencyFormat = new PrefValue("com.elvavo.app.config.allowCentsCurrencyFormat");
		public static final PrefValue currencyPrecision 		= new PrefValue("com.elvavo.app.config.currencyPrecision");
		public static final PrefValue membershipSchemaVersion	= new PrefValue("com.elvavo.app.config.membershipSchemaVersion");
		public static final PrefValue pagingFetchGroupInfoEnabled	= new PrefValue("com.elvavo.app.config.pagingFetchGroupInfoEnabled");
	}

	/**
	 * Sms character limitation per message.
	 */
	public static class SmsCharLimitSettings {
		public static final PrefValue smsCnShortAsciiCharPerMsg 		= new PrefValue("com.elvavo.service.sms.cn.short.ascii.charpermsg");
		public static final PrefValue smsCnShortUnicodeCharPerMsg 		= new PrefValue("com.elvavo.service.sms.cn.short.unicode.charpermsg");
		public static final PrefValue smsCnLongAsciiCharPerMsg 		= new PrefValue("com.elvavo.service.sms.cn.long.ascii.charpermsg");
		public static final PrefValue smsCnLongUnicodeCharPerMsg 		= new PrefValue("com.elvavo.service.sms.cn.long.unicode.charpermsg");
		public static final PrefValue smsRowShortAsciiCharPerMsg 		= new PrefValue("com.elvavo.service.sms.row.short.ascii.charpermsg");
		public static final PrefValue smsRowShortUnicodeCharPerMsg 	= new PrefValue("com.elvavo.service.sms.row.short.unicode.charpermsg");
		public static final PrefValue smsRowLongAsciiCharPerMsg 		= new PrefValue("com.elvavo.service.sms.row.long.ascii.charpermsg");
		public static final PrefValue smsRowLongUnicodeCharPerMsg 		= new PrefValue("com.elvavo.service.sms.row.long.unicode.charpermsg");

		/**
		 * Any encoding other than ASCII uses the unicode limits. Each limit is a stored setting
		 * with a built-in default. For example, unicode, not CN, long reads
		 * smsRowLongUnicodeCharPerMsg, or 66 when it is unset; ASCII, CN, short falls back to 130.
		 */
		public static int getCharsPerSms(ElvavoStringUtils.StringEncoding encoding, boolean isCN, boolean isLong) {
			int charsPerSms;
			switch (encoding) {
				case ASCII:
					if (isCN) {
						charsPerSms = isLong ? smsCnLongAsciiCharPerMsg.getIntOrDefault(122) : smsCnShortAsciiCharPerMsg.getIntOrDefault(130);
					} else {
						charsPerSms = isLong ? smsRowLongAsciiCharPerMsg.getIntOrDefault(152) : smsRowShortAsciiCharPerMsg.getIntOrDefault(160);
					}
					break;
				default:
					if (isCN) {
						charsPerSms = isLong ? smsCnLongUnicodeCharPerMsg.getIntOrDefault(61) : smsCnShortUnicodeCharPerMsg.getIntOrDefault(65);
					} else {
						charsPerSms = isLong ? smsRowLongUnicodeCharPerMsg.getIntOrDefault(66) : smsRowShortUnicodeCharPerMsg.getIntOrDefault(70);
					}
					break;
			}
			return charsPerSms;
		}
	}

	/**
	 * Survey settings
	 */
	public static class SurveySettings {

		/**
		 * Is user survey enabled by developer.
		 */
		public static final PrefValue sdkSurveyEnabled 			= new PrefValue("com.elvavo.sdk.user.survey.enabled");

		/**
		 * Is user survey enabled.
		 */
		public static final PrefValue systemSurveyEnabled 			= new PrefValue("com.elvavo.system.user.survey.enabled");

		public static final PrefValue surveyUrlCallOnnet 			= new PrefValue("com.elvavo.system.user.survey.url.call.onnet");
		public static final PrefValue surveyUrlCallOffnet 			= new PrefValue("com.elvavo.system.user.survey.url.call.offnet");
		public static final PrefValue surveyUrlLog					= new PrefValue("com.elvavo.system.user.survey.url.log");
		public static final PrefValue surveyUrlIm 					= new PrefValue("com.elvavo.system.user.survey.url.im");
		public static final PrefValue surveyUrlSms 				= new PrefValue("com.elvavo.system.user.survey.url.sms");
		public static final PrefValue surveyImFrequency			= new PrefValue("com.elvavo.system.user.survey.im.frequency");
	}

	/**
	 * SDK settings provided by developer
	 */
	public static class SdkSettings {

		public static final PrefValue applicationKey 					= new PrefValue("com.elvavo.sdk.application.key");

		public static final PrefValue applicationSecret 				= new PrefValue("com.elvavo.sdk.application.secret");

		public static final PrefValue applicationIdentifier 			= new PrefValue("com.elvavo.sdk.application.identifier");

		public static final PrefValue applicationVersion 				= new PrefValue("com.elvavo.sdk.application.version");

		public static final PrefValue carrier 							= new PrefValue("com.elvavo.sdk.carrier");

		/**
		 * A device key provided by developer
		 */
		public static final PrefValue developerKey 					= new PrefValue("com.elvavo.sdk.developer.key");

		/**
		 * A device secret provided by developer
		 */
		public static final PrefValue developerSecret 					= new PrefValue("com.elvavo.sdk.developer.secret");

		/**
		 * The Signup server
		 */
		public static final PrefValue signupServer 					= new PrefValue("com.elvavo.sdk.signup.server");

		/**
		 * The signup server port
		 */
		public static final PrefValue signupServerPort 				= new PrefValue("com.elvavo.sdk.signup.server.port");

		/**
		 * The backup signup server
		 */
		public static final PrefValue signupServerBk 					= new PrefValue("com.elvavo.sdk.signup.server.bk");

		public static final PrefValue signupServerPortBk 				= new PrefValue("com.elvavo.sdk.signup.server.port.bk");

		public static final PrefValue signupServerTlsEnabled 			= new PrefValue("com.elvavo.sdk.signup.server.tls.enabled");

		/**
		 * Host used for the default SBC allocation in getAllocations when the provision has none.
		 */
		public static final PrefValue sbcBk 							= new PrefValue("com.elvavo.sdk.sbc.bk");

		/**
		 * Host used for the default SBC_PUSH allocation in getAllocations.
		 */
		public static final PrefValue sbcPushBk 						= new PrefValue("com.elvavo.sdk.sbcpush.bk");

		/**
		 * The value indicating how long to keep the connection alive in background, in seconds
		 */
		public static final PrefValue backgroundKeepAliveSeconds 		= new PrefValue("com.elvavo.sdk.background.keep.alive.seconds");

		/**
		 * The value indicating how long to keep the connection online in background, in seconds
		 */
		public static final PrefValue backgroundKeepOnlineSeconds 		= new PrefValue("com.elvavo.sdk.background.keep.online.seconds");

		public static final PrefValue debugLevel 						= new PrefValue("com.elvavo.sdk.debug.level");

		public static final PrefValue enableNativeContactIntegration 	= new PrefValue("com.elvavo.sdk.enable_native_contact_integration");

		/**
		 * The raw capabilities string provided by developer
		 */
		public static final PrefValue developerCapabilities 			= new PrefValue("com.elvavo.sdk.developer.capabilities");

		/**
		 * The expires timestamp provided by developer
		 */
		public static final PrefValue developerExpires 				= new PrefValue("com.elvavo.sdk.developer.expires");

		public static final PrefValue developerCapsig 					= new PrefValue("com.elvavo.sdk.developer.capsig");

		public static final PrefValue developerProduction 				= new PrefValue("com.elvavo.sdk.developer.production");


		public static final PrefValue developerEnableSyncAddressbook 	= new PrefValue("com.elvavo.sdk.developer.enable.syncaddressbook");

		public static final PrefValue developerCustomersApp 	        = new PrefValue("com.elvavo.sdk.developer.customersapp");

		public static void setSdkValue(String key, Object value) {
			// Null keys and keys outside the "com.elvavo.sdk." prefix are dropped without any log.
			if (key != null && key.startsWith("com.elvavo.sdk.")) {
				// Stored through SettingDb under the raw key, so it is readable through whichever
				// PrefValue above has the same key.
				SettingDb.putObject(key, value);
			}
		}
	}

	/**
	 * Contact sync settings
	 */
	public static class ContactSyncSettings {
		/**
		 * Imported address book flag
		 */
		public static final PrefValue importedAddressBook 				= new PrefValue("Data:ImportedAddressBook");

		/**
		 * A roster version returned from XMPP server
		 */
		public static final PrefValue rosterVersion 					= new PrefValue("Service:RosterVersion");

		public static final PrefValue contactSyncedVersionFull 		= new PrefValue("com.elvavo.contact.synced.version.full");

		/**
		 * The contact update time
		 */
		public static final PrefValue contactSyncedUpdateTime 		    = new PrefValue("com.elvavo.contact.synced.updateTime");
	}

	/**
	 * Facebook info
	 */
	public static class FacebookSettings {
		public static final PrefValue facebookId 						= new PrefValue("com.elvavo.user.social.facebook.id");
		public static final PrefValue facebookDisplayName 				= new PrefValue("com.elvavo.user.soical.facebook.displayname");
		public static final PrefValue facebookToken 					= new PrefValue("com.elvavo.user.social.facebook.token");
		public static final PrefValue facebookExpires 					= new PrefValue("com.elvavo.user.social.facebook.expires");
		public static final PrefValue facebookSyncTime 				= new PrefValue("com.elvavo.user.social.facebook.synctime");

		/**
		 * The string values are set to empty rather than null and the sync time to 0, so readers
		 * see empty values, not missing ones.
		 */
		public static void clearFacebookSettings() {
			facebookId.setString("");
			facebookDisplayName.setString("");
			facebookToken.setString("");
			facebookExpires.setString("");
			facebookSyncTime.setInt(0);
		}
	}

	/**
	 * Verify device settings
	 */
	public static class VerifyDeviceSettings {
		/**
		 * Original capabilities
		 */
		public static final PrefValue verityCapabilities 				= new PrefValue("com.elvavo.connect.verity.capabilities");

		public static final PrefValue verifyCapsig 					= new PrefValue("com.elvavo.connect.verify.capsig");

		public static final PrefValue verityExpires 					= new PrefValue("com.elvavo.connect.verity.expires");

		/**
		 * Private so that it is reached only through the getter and setter below, which encrypt
		 * and decrypt it.
		 */
		private static final PrefValue deviceSecret 					= new PrefValue("com.elvavo.connect.verify.device.secret");

		public static String getDeviceSecret() {
			return readSetting(deviceSecret);
		}

		public static void setDeviceSecret(String value) {
			writeSetting(deviceSecret, value);
		}
	}

	/**
	 * Credit settings
	 */
	public static class CreditSettings {
		/**
		 * These settings hold the {@link MUMSCreditInformation} of the user
		 */
		public static final PrefValue creditAccountState 				= new PrefValue("com.elvavo.user.credit.account.state");

		public static final PrefValue creditBalanceState 				= new PrefValue("com.elvavo.user.credit.balance.state");

		public static final PrefValue creditBalance 					= new PrefValue("com.elvavo.user.credit.balance");

		public static final PrefValue creditCurrencyCode 				= new PrefValue("com.elvavo.user.credit.currency.code");

		public static final PrefValue creditExpiration 				= new PrefValue("com.elvavo.user.credit.expiration");

		/**
		 * This is a preference stored locally
		 */
		public static final PrefValue userTypePrepaid 					= new PrefValue("com.elvavo.user.type.preapaid");

		/**
		 * Counts as active only when the stored balance state is exactly 1; any other value,
		 * including one read from an unset setting, is inactive.
		 */
		public static boolean isCreditActive() {
			return 1 == creditBalanceState.getInt();
		}

		/**
		 * Builds a new object on each call from the five credit settings; userTypePrepaid is not
		 * part of it.
		 */
		public static MUMSCreditInformation getCreditInformation() {
			MUMSCreditInformation info = new MUMSCreditInformation();
			info.setAccountStatus(creditAccountState.getInt());
			info.setCreditStatus(creditBalanceState.getInt());
			info.setCurrentBalance(creditBalance.getDouble());
			info.setCurrencyCode(creditCurrencyCode.getInt());
			info.setCreditExpirationTimestamp(creditExpiration.getLong());
			return info;
		}

		/**
		 * info must be non-null; its five fields are written to separate settings one by one.
		 */
		public static void setCreditInformation(MUMSCreditInformation info) {
			creditAccountState.setInt(info.getAccountStatus());
			creditBalanceState.setInt(info.getCreditStatus());
			creditBalance.setDouble(info.getCurrentBalance());
			creditCurrencyCode.setInt(info.getCurrencyCode());
			creditExpiration.setLong(info.getCreditExpirationTimestamp());
		}
	}

	/**
	 * User settings
	 */
	public static class UserSettings {
		/**
		 * Current user ID, used to associate with user profile data
		 */
		public static final PrefValue currentUser 						= new PrefValue("com.elvavo.user.current.user");

		/**
		 * Phone number, password and token are private. Password and token pass through
		 * readSetting and writeSetting and are stored encrypted, while the phone number is a plain
		 * string.
		 */
		private static final PrefValue currentUserPhoneNumber 				= new PrefValue("com.elvavo.user.current.user.phoneNumber");

		private static final PrefValue currentUserPassword 				= new PrefValue("com.elvavo.user.current.user.password");

		private static final PrefValue currentUserToken 				    = new PrefValue("com.elvavo.user.current.user.token");

		public static final PrefValue carrier 							= new PrefValue("com.elvavo.user.carrier");

		/**
		 * The last group ID of the paged membership sync
		 */
		public static final PrefValue membershipSyncLastGroupId		= new PrefValue("com.elvavo.user.membership.sync.lastGroupId");

		/**
		 * Flag indicating group information has been fetched.
		 */
		public static final PrefValue membershipSynced 				= new PrefValue("com.elvavo.user.membership.synced");

		/**
		 * Timestamp when the group membership was refreshed last time.
		 */
		public static final PrefValue membershipSyncTime 				= new PrefValue("com.elvavo.user.membership.sync_time");

		/**
		 * Blocked user list synced with server
		 */
		public static final PrefValue blockedSynced 					= new PrefValue("com.elvavo.user.blocked.synced");

		/**
		 * A flag indicating whether the user should reset push settings to device
		 */
		public static final PrefValue resetPushSettings 				= new PrefValue("com.elvavo.user.reset.push.settings");

		public static final PrefValue resetShowMeSettings 		= new PrefValue("com.elvavo.user.reset.show_elvavo_me.settings");

		public static final PrefValue resetShowElvavoMeSettings 		= resetShowMeSettings;

		/**
		 * User's verification status
		 */
		public static final PrefValue verified 						= new PrefValue("com.elvavo.user.verified");

		/**
		 * User's home country's ISO country code
		 */
		public static final PrefValue isoCountryCode 					= new PrefValue("com.elvavo.user.iso.country.code");

		/**
		 * User's status message
		 */
		public static final PrefValue status 							= new PrefValue("com.elvavo.user.status");

		/**
		 * User's Profile
		 */
		public static final PrefValue profileName 					= new PrefValue("com.elvavo.user.profile.name");

		public static final PrefValue profileSex 			 			= new PrefValue("com.elvavo.user.profile.sex");

		public static final PrefValue profileImage 		 			= new PrefValue("com.elvavo.user.profile.image");

		public static final PrefValue profileImageThumbUrl 		 	= new PrefValue("com.elvavo.user.profile.image.thumb.url");

		public static final PrefValue profileCover 	 	 			= new PrefValue("com.elvavo.user.profile.cover");

		public static final PrefValue profileVideo 	 	 			= new PrefValue("com.elvavo.user.profile.video");

		public static final PrefValue profileVideoThumbUrl 	 		= new PrefValue("com.elvavo.user.profile.video.thumb.url");

		public static final PrefValue profileBirthday 		 			= new PrefValue("com.elvavo.user.profile.birthday");

		public static final PrefValue profilePlatform 	 			    = new PrefValue("com.elvavo.user.profile.platform");

		public static final PrefValue profileVersion 	 			    = new PrefValue("com.elvavo.user.profile.version");

		public static final PrefValue profileEmail	 			        = new PrefValue("com.elvavo.user.profile.email");


		/**
		 * Rate table version
		 */
		public static final PrefValue rateTableVersion 				= new PrefValue("com.elvavo.user.rate_table.version");

		/**
		 * Every identity is tracked in one RecordManager and saved in a single saveAll call; the
		 * flag is passed through unchanged.
		 */
		public static void updateSettings(Collection<DBAdditionalIdentity> allIdentities, boolean inSingleTransaction) {
			RecordManager mgr=new RecordManager();
			for (DBAdditionalIdentity identity : allIdentities) {
				mgr.track(identity);
			}

			mgr.saveAll(inSingleTransaction);
		}

		public static String getCurrentUserPassword() {
			return readSetting(currentUserPassword);
		}

		public static void setCurrentUserPassword(String value) {
			writeSetting(currentUserPassword, value);
		}

		public static String getCurrentUserToken() {
			return readSetting(currentUserToken);
		}

		public static void setCurrentUserToken(String value) {
			// A null or empty token is logged and not written, so any previously stored token
			// remains.
			if (!TextUtils.isEmpty(value)) {
				writeSetting(currentUserToken, value);
			} else {
				ElvavoLog.error("User token is empty, don't save it to db!");
			}
		}

		public static String getCurrentUserId() {
			String entry = currentUser.getString();
			// The raw currentUser value is reduced to a user ID by ElvavoStringUtils.
			return ElvavoStringUtils.extractUserId(entry);
		}

		/**
		 * Get the current user's phone number, falling back to the user ID
		 */
		@Nullable
		public static String getCurrentUserPhoneNumber() {
			String phoneNumber = currentUserPhoneNumber.getString();
			// An unset or empty stored number falls back to the user ID from getCurrentUserId.
			return TextUtils.isEmpty(phoneNumber) ? getCurrentUserId() : phoneNumber;
		}

		@Nullable
		public static void setCurrentUserPhoneNumber(String phoneNumber) {
			currentUserPhoneNumber.setString(phoneNumber);
		}

		/**
		 * Filled on the first successful parse and never cleared in this class;
		 * setCurrentUserPhoneNumber does not reset it.
		 */
		private static String cachedUserRegion = null;

		@Nullable
		public static String getUserRegionCode() {
			if (cachedUserRegion != null) {
				return cachedUserRegion;
			}

			String phoneNumber = getCurrentUserPhoneNumber();

			try {
				// Parse phone number and find out user region code
				if (!TextUtils.isEmpty(phoneNumber)) {
					// With no default region, the library parses only numbers in international
					// form with a leading plus; other input throws and is logged below.
					Phonenumber.PhoneNumber pNumObj = PhoneNumberUtil.getInstance().parse(phoneNumber, null);
					String calculatedRegionCode = PhoneNumberUtil.getInstance().getRegionCodeForNumber(pNumObj);
					// A number the library cannot map to a region gives null, which is not cached,
					// so it is parsed again on the next call.
					if (calculatedRegionCode != null) {
						cachedUserRegion = calculatedRegionCode;
						return cachedUserRegion;
					}
				}
			} catch (Exception e) {
				ElvavoLog.debug("ElvavoDatabase", "Cannot parse user number : " + phoneNumber, e);
			}

			return null;
		}

		@Nullable
		public static String getRegionCode() {
			return getUserRegionCode();
		}

		@Nullable
		public static String getPhoneNumber() {
			return getCurrentUserPhoneNumber();
		}

		/**
		 * Same values as CreditSettings.getCreditInformation, reached through the user holder.
		 */
		public static MUMSCreditInformation getCreditInformation() {
			return CreditSettings.getCreditInformation();
		}

		/**
		 * User status
		 */
		@Nullable
		public static String getUserStatus() {
			return status.getString();
		}

		@Nullable
		public static void setUserStatus(String value) {
			// A null status is logged and the stored status is left unchanged.
			if (value == null) {
				ElvavoLog.error("Set user status to null!!");
			} else {
				status.setString(value);
			}
		}

		/**
		 * Lets callers share one UserProfile object while any of them holds it. Each call fills
		 * that object again, so an existing holder sees the refreshed values.
		 */
		private static WeakReference<UserProfile> cachedUserProfile = null;

		@Nonnull
		public static UserProfile getUserProfile() {
			UserProfile userProfile = null;
			if (cachedUserProfile != null) {
				userProfile = cachedUserProfile.get();
			}
			if (userProfile == null) {
				userProfile = new UserProfile();
				cachedUserProfile = new WeakReference<UserProfile>(userProfile);
			}

			// The profile table is looked up with the raw currentUser value, not the ID produced
			// by getCurrentUserId.
			String userID = currentUser.getString();
			UserProfileTable userProfileData = null;
			if (userID != null) {
				userProfileData = DatabaseFactory.UserProfileQueries.getUserProfile(userID);
			}

			// Settings are the fallback when there is no current user or no table row for it.
			if (userProfileData == null) {
				ElvavoLog.debug("User profile data from setting DB");
				userProfile.setName(profileName.getString());
				userProfile.setSex(profileSex.getString());
				String urlImage = profileImage.getString();
				// Image, video and cover URLs are copied only when they contain a slash. Otherwise
				// the reused object keeps whatever those fields held before.
				if (urlImage != null && urlImage.contains("/")) {
					userProfile.setImageUrl(urlImage);
					userProfile.setThumbnailUrl(profileImageThumbUrl.getString());
				}
				userProfile.setBirthday(profileBirthday.getString());
				userProfile.setPlatform(profilePlatform.getString());
				userProfile.setApplicationVersion(profileVersion.getString());
				userProfile.setEmail(profileEmail.getString());
				String urlVideo = profileVideo.getString();
				if (urlVideo != null && urlVideo.contains("/")) {
					userProfile.setVideoUrl(urlVideo);
					userProfile.setVideoThumbUrl(profileVideoThumbUrl.getString());
				}
				String urlCover = profileCover.getString();
				if (urlCover != null && urlCover.contains("/")) {
					userProfile.setCoverUrl(urlCover);
				}
			} else {
				ElvavoLog.debug("User profile data from UserProfile DB");
				userProfileData.toUserProfile(userProfile);
			}

			return userProfile;
		}

		/**
		 * Null name, sex, birthday, platform, version and email leave the stored values unchanged.
		 * A null image or video URL clears the URL and its thumbnail, and the cover is written as
		 * given, even null.
		 */
		public static void setUserProfile(UserProfile userProfile) {
			if (userProfile.getName() != null) {
				profileName.setString(userProfile.getName());
			}
			if (userProfile.getSex() != null) {
				profileSex.setString(userProfile.getSex());
			}
			if (userProfile.getBirthday() != null) {
				profileBirthday.setString(userProfile.getBirthday());
			}
			if (userProfile.getPlatform() != null) {
				profilePlatform.setString(userProfile.getPlatform());
			}
			if (userProfile.getApplicationVersion() != null) {
				profileVersion.setString(userProfile.getApplicationVersion());
			}
			if (userProfile.getEmail() != null) {
				profileEmail.setString(userProfile.getEmail());
			}
			String imageUrl = userProfile.getImageUrl();
			if (imageUrl == null) {
				profileImage.setString(null);
				profileImageThumbUrl.setString(null);
			} else {
				profileImage.setString(imageUrl);
				profileImageThumbUrl.setString(userProfile.getThumbnailUrl());
			}

			String coverUrl = userProfile.getCoverUrl();
			profileCover.setString(coverUrl);

			String videoUrl = userProfile.getVideoUrl();
			if (videoUrl == null) {
				profileVideo.setString(null);
				profileVideoThumbUrl.setString(null);
			} else {
				profileVideo.setString(videoUrl);
				profileVideoThumbUrl.setString(userProfile.getVideoThumbUrl());
			}

			String currentUserID = currentUser.getString();
			if (currentUserID != null) {
				// The table row is updated only when a current user is stored; the settings above
				// are written either way.
				DatabaseFactory.UserProfileQueries.updateUserProfile(currentUserID, userProfile, null);
			}
		}
	}

	/*
	 * Instances and other names under which the code reaches the settings classes above.
	 */
	public static final UserSettings userSettings = new UserSettings();
	/**
	 * All members are static, so these instances only give another way to reach the same settings.
	 * shatelRateSettings is the same object as rateSettings.
	 */
	public static final ProvisionSettings provisionSettings = new ProvisionSettings();
	public static final SdkSettings sdkSettings = new SdkSettings();
	public static final VerifyDeviceSettings verifyDeviceSettings = new VerifyDeviceSettings();
	public static final PresenceSettings presenceSettings = new PresenceSettings();
	public static final AppConfigSettings appConfigSettings = new AppConfigSettings();
	public static final CreditSettings creditSettings = new CreditSettings();
	public static final RateSettings rateSettings = new RateSettings();
	public static final RateSettings shatelRateSettings = rateSettings;

	/**
	 * CURRENT_USER, JID and ACCOUNT_ID are the same PrefValue object as currentUser, and NICKNAME
	 * is profileName, so a write through any of these names changes the shared setting.
	 */
	public static class User extends UserSettings {
		/**
		 * currentUser holds the bare JID of the user, which is also the account's id.
		 */
		public static final PrefValue CURRENT_USER 						= currentUser;
		public static final PrefValue JID 								= currentUser;
		public static final PrefValue ACCOUNT_ID 						= currentUser;
		public static final PrefValue NICKNAME 							= profileName;
	}

	/**
	 * Adds the membership-synced flag from UserSettings next to the inherited contact sync keys;
	 * both names refer to one object.
	 */
	public static class Settings extends ContactSyncSettings {
		public static final PrefValue GROUP_MEMBERSHIP_SYNCED 			= UserSettings.membershipSynced;
	}

	/**
	 * ID and DISPLAY_NAME are the inherited facebookId and facebookDisplayName objects under
	 * shorter names.
	 */
	public static class Social extends FacebookSettings {
		public static final PrefValue ID 								= facebookId;
		public static final PrefValue DISPLAY_NAME 						= facebookDisplayName;
	}

	/**
	 * These empty subclasses only expose the inherited static fields and methods under other class
	 * names; they add no state.
	 */
	public static class RateEtagSettings extends RateSettings {
	}

	public static class SystemInfo extends ProvisionSettings {
	}

	public static class Device extends ProvisionSettings {
	}

	public static class Allocations extends ProvisionSettings {
	}

	public static class SystemSettings extends SdkSettings {
	}

	public static class Credit extends CreditSettings {
	}

	public static class Security extends VerifyDeviceSettings {
	}
}
