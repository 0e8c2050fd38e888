/*
 * Gathers the client's connection settings, nearly all of which are read from and written to the
 * shared ElvavoDatabase stores (sdkSettings, userSettings, provisionSettings,
 * verifyDeviceSettings) rather than kept in fields. The constructor has to run first. It
 * initializes the database helper that every other method reads through, seeds keep-alive
 * defaults, copies manifest meta-data, and saves the application key and identifier. Later calls
 * either store credentials and server details or build request objects from the stored values. For
 * example, createMobileDevice combines DeviceInfo readings with createApplication and getLanguage.
 */
package com.elvavo.connect.impl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.common.base.Preconditions;
import com.elvavo.ElvavoLog;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoDatabaseHelper;
import com.elvavo.management.messages.dto.MUMSApplication;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation;
import com.elvavo.management.messages.dto.MUMSMobileDevice;
import com.elvavo.utils.DeviceInfo;
import com.elvavo.utils.HmacSigner;
import com.elvavo.utils.ElvavoStringUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Connection settings for the client. Most values live in ElvavoDatabase settings and persist, but
 * the roster flag lives only in this instance's Bundle. The constructor seeds defaults, then
 * copies manifest meta-data over them.
 */
public class ElvavoConnectConfig {
	/**
	 * Holds the application context, which outlives any Activity or Service passed in, and reuses
	 * it for every DeviceInfo this class creates.
	 */
	private final Context context;
	/**
	 * Holds the roster flag for this instance only, so a new ElvavoConnectConfig starts with the
	 * flag unset and isRosterDisabled returns false.
	 */
	private final Bundle prefs = new Bundle();
	private int maxQueueSize = 200;
	private boolean active = true;

	public ElvavoConnectConfig(Context context) {
		// The helper is initialized here, before any ElvavoDatabase setting below is read or
		// written.
		ElvavoDatabaseHelper.initialize(this.context = context.getApplicationContext());
		// These defaults are written before the meta-data loop, so a meta-data entry for the same
		// setting, copied next, can replace them.
		ElvavoDatabase.sdkSettings.backgroundKeepAliveSeconds.set(600);
		ElvavoDatabase.sdkSettings.backgroundKeepOnlineSeconds.set(10);

		try {
			ApplicationInfo ai = this.context.getPackageManager().getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA);

			if (ai != null && ai.metaData != null) {
				for (String key : ai.metaData.keySet()) {
					// Each meta-data key is passed to setSdkValue together with its raw value,
					// whatever its type.
					ElvavoDatabase.sdkSettings.setSdkValue(key, ai.metaData.get(key));
				}
			}

			String applicationKey = ElvavoDatabase.sdkSettings.applicationKey.get();
			String applicationIdentifier = ElvavoDatabase.sdkSettings.applicationIdentifier.get();

			// The pair is saved only when both values were found. saveApplication then gets a null
			// version, which leaves any stored version in place.
			if (applicationKey != null && applicationIdentifier != null) {
				initApplication(applicationIdentifier, applicationKey);
			}

			// debugLevel falls back to 100 when unset. If the package lookup fails, this line is
			// skipped and the log level stays as it was.
			ElvavoLog.setLogLevel(ElvavoDatabase.sdkSettings.debugLevel.get(100));
		} catch (PackageManager.NameNotFoundException e) {
			// Only NameNotFoundException is caught here; any other exception from the settings
			// calls leaves the constructor.
			ElvavoLog.error("Failed to read meta-data", e);
		}
    }
	
	/**
	 * Capabilities, expiry and capsig are written to both sdkSettings and verifyDeviceSettings, so
	 * after this call both stores hold the same values.
	 */
	public void saveServerConfig(String developerKey, String developerCapabilities, String developerExpires, String carrier, String developerCapsig) {
		ElvavoDatabase.sdkSettings.developerKey.set(developerKey);
		ElvavoDatabase.sdkSettings.developerCapabilities.set(developerCapabilities);
		ElvavoDatabase.sdkSettings.developerExpires.set(developerExpires);
		ElvavoDatabase.sdkSettings.carrier.set(carrier);
		ElvavoDatabase.sdkSettings.developerCapsig.set(developerCapsig);
		
		ElvavoDatabase.verifyDeviceSettings.verityCapabilities.set(developerCapabilities);
		ElvavoDatabase.verifyDeviceSettings.verifyCapsig.set(developerCapsig);
		ElvavoDatabase.verifyDeviceSettings.verityExpires.set(developerExpires);
	}
	
	public void setPushEnabled(boolean enabled){
		ElvavoDatabase.sdkSettings.developerCustomersApp.set(enabled);
	}
	
	public void setAnalyticsEnabled(boolean enabled){
		ElvavoDatabase.sdkSettings.developerEnableSyncAddressbook.set(enabled);
	}
	
	/**
	 * If no developer key is stored, string concatenation gives "unreg+null".
	 */
	public String getUnregisteredId() {
		return "unreg+" + ElvavoDatabase.sdkSettings.developerKey.get();
	}
	
	public String getEncryptedPassword() {
		String developerKey = ElvavoDatabase.sdkSettings.developerKey.get();
		String password;
		try {
			// The developer key serves as both the HMAC key and the signed data. On a key or
			// algorithm failure the error is logged and null is returned, so callers must accept
			// null.
			password = HmacSigner.sign(developerKey, developerKey);
		} catch (InvalidKeyException | NoSuchAlgorithmException e) {
			ElvavoLog.error("ElvavoConnect", e.getMessage(), e);
			password = null;
		}
		
		return password;
	}
	
	/**
	 * The user name part of the stored login JID; callers pair it with the carrier.
	 */
	public String getFormattedLoginToken() {
		return ElvavoStringUtils.extractUsername(ElvavoDatabase.userSettings.currentUser.get());
	}
	
	public void setLoginToken(String token){
		// parseBareAddress drops the resource part, so "user@host/res" is stored as "user@host".
		String xmpp = StringUtils.parseBareAddress(token);
		ElvavoDatabase.userSettings.currentUser.set(xmpp);
	}
	
	public void setUserName(String user) {
		// The name is stored in the slot reached through setCurrentUserPassword, and getUserName
		// reads that same slot back.
		ElvavoDatabase.userSettings.setCurrentUserPassword(user);
	}
	
	public String getUserName() {
		return ElvavoDatabase.userSettings.getCurrentUserPassword();
	}

	public void setPassword(String password) {
		// The password is stored in the current-user token slot, which getPassword reads back.
		ElvavoDatabase.userSettings.setCurrentUserToken(password);
	}
	
	public String getPassword() {
		return ElvavoDatabase.userSettings.getCurrentUserToken();
	}
	
	public String getLanguage() {
		String language = ElvavoConnectMassMarketImpl.ClientPreference.LANGUAGE.getLanguage();
		// Falls back to the device locale's language code, such as "en", when no client preference
		// is set.
		return (language == null) ? Locale.getDefault().getLanguage() : language;
	}
	
	public MUMSApplication createApplication(){
		MUMSApplication application = new MUMSApplication();
		application.setApplicationKey(ElvavoDatabase.sdkSettings.applicationKey.get());
		application.setIdentifier(ElvavoDatabase.sdkSettings.applicationIdentifier.get());
		
		String applicationVersion = ElvavoDatabase.sdkSettings.applicationVersion.get();
        
        int[] versionMajMinBuild = new int[3];
        
        try {
        	// Splits on literal dots. "2.5.13" gives major 2, minor 5 and patch 13, while "2.5"
        	// leaves the patch at the array default of 0.
        	String[] line = applicationVersion.split("[.]");
        	
        	int i = 0;
			for (String ver : line) {
				versionMajMinBuild[i] = Integer.parseInt(ver);
				i++;
			}
        
	        application.setVersionMajor(versionMajMinBuild[0]);
	        application.setVersionMinor(versionMajMinBuild[1]);
	        application.setVersionPatch(versionMajMinBuild[2]);
        } catch (Exception ex) {
			ex.printStackTrace();
		}

		return application;
	}

	private void initApplication(@Nonnull final String appIdentifier, @Nonnull final String appKey) {
		saveApplication(null, appIdentifier, appKey);
	}

	public void saveApplication(@Nullable final String appVersion, @Nonnull final String appIdentifier, @Nonnull final String appKey) {
		// Both checks throw NullPointerException before anything is written, so a failed call
		// leaves the stored application unchanged.
		Preconditions.checkNotNull(appIdentifier, "Application identifier cannot be null!");
		Preconditions.checkNotNull(appKey, "Application key cannot be null");

		ElvavoDatabase.sdkSettings.applicationIdentifier.set(appIdentifier);
		ElvavoDatabase.sdkSettings.applicationKey.set(appKey);
		// A null version keeps whatever version was stored before.
		if (appVersion != null) {
			ElvavoDatabase.sdkSettings.applicationVersion.set(appVersion);
		}
	}
	
	public void setCarrier(String carrier) {
		ElvavoDatabase.userSettings.carrier.set(carrier);
	}
	
	public String getCarrier() {
		String carrier = ElvavoDatabase.userSettings.carrier.get();
		
		// A carrier set through setCarrier takes precedence. Otherwise the one saved by
		// saveServerConfig is returned, which may still be null.
		if (carrier == null){
			carrier = ElvavoDatabase.sdkSettings.carrier.get();
		}
		
		return carrier;
	}
	
	public String getDeviceInfoId() {
		// Builds a fresh DeviceInfo from the stored application context on each call.
		return new DeviceInfo(context).getDeviceId();
	}

	public String getDeviceId() {
		return getDeviceInfoId();
	}
	
	public String getApplicationKey(){
		return ElvavoDatabase.sdkSettings.applicationKey.get();
	}
	
	public List<MUMSInstanceAllocation> getInstanceAllocations() {
		List<MUMSInstanceAllocation> allocations;
		
		try {
			// Only IM-type allocations are requested.
			allocations = ElvavoDatabase.provisionSettings.getAllocations(MUMSInstanceAllocation.Type.IM);
		} catch (Exception e) {
			ElvavoLog.error("Cannot get any servers");
			// Any failure yields Collections.emptyList(), which is immutable, so callers must not
			// add to the result.
			allocations = Collections.emptyList();
		}
		
		return allocations;
	}
	
	public int getHeartbeatInterval() {
		String interval = ElvavoDatabase.sdkSettings.backgroundKeepAliveSeconds.get();
		// Returns 60 only when nothing is stored. The constructor stores 600 first, so usually the
		// stored value is parsed, and a non-numeric value makes parseInt throw
		// NumberFormatException to the caller.
		return (interval == null) ? 60 : Integer.parseInt(interval);
	}
	
	public MUMSMobileDevice createMobileDevice(){
		final MUMSMobileDevice device = new MUMSMobileDevice();
		DeviceInfo deviceInfo = new DeviceInfo(context);
		
		device.setHardwareIdentifier(deviceInfo.getDeviceModel());
		device.setOsIdentifier(DeviceInfo.getOsVersion());
		device.setUniqueIdentifier(deviceInfo.getDeviceId());
		device.setPlatformIdentifier(DeviceInfo.getPlatformName());
		
		device.setCurrentMCC(deviceInfo.getNetworkMcc());
		device.setCurrentMNC(deviceInfo.getNetworkMnc());
		device.setHomeMCC(deviceInfo.getSimMcc());
		device.setHomeMNC(deviceInfo.getSimMnc());
		
		device.setMsisdn(deviceInfo.getPhoneNumber());
		device.setResolution(deviceInfo.getScreenSize());
		device.setCpuClock(DeviceInfo.getCpuMaxFrequency());
		device.setRamSize(deviceInfo.getAvailableMemory());

		// Carries the version parsed by createApplication, so a malformed version string leaves
		// the device's application with no version numbers set.
		device.setApplication(createApplication());
		device.setLanguage(getLanguage());

		// Uses the JVM default zone ID, for example "Europe/Berlin".
		String timeZone = java.util.TimeZone.getDefault().getID();
		ElvavoLog.debug("Current device timezone:" + timeZone);
		device.setTimezone(timeZone);

		return device;
	}
	
	public int getConnectionTimeout() {
		// The default is 10000, and a stored connectionTimeoutBackdoor overrides it.
		int ret = ElvavoDatabase.provisionSettings.connectionTimeout.get(10000);
		ret = ElvavoDatabase.provisionSettings.connectionTimeoutBackdoor.get(ret);
		
		return ret;
	}
	
	public String getHostName() {
		return ElvavoDatabase.sdkSettings.signupServer.get();
	}

	public String getPortNumber() {
		return ElvavoDatabase.sdkSettings.signupServerPort.get();
	}
	
	public String getProxyHost(){
		return ElvavoDatabase.sdkSettings.signupServerBk.get();
	}

	public String getProxyPort(){
		return ElvavoDatabase.sdkSettings.signupServerPortBk.get();
	}
	
	public boolean isSecureConnection(){
		// TLS stays off unless signupServerTlsEnabled is stored as true.
		return ElvavoDatabase.sdkSettings.signupServerTlsEnabled.get(false);
	}
	
	public Context getContext() {
		return context;
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}
	
	public boolean isRosterDisabled() {
		// Reads only this instance's Bundle, so the value is not shared with other instances and
		// is not kept across restarts.
		return prefs.getBoolean("com.elvavo.connect.configuration.roster.disabled", false);
	}
	
	public void setRosterDisabled(boolean disabled) {
		prefs.putBoolean("com.elvavo.connect.configuration.roster.disabled", disabled);
	}
	
	public void setSyncEnabled(boolean enabled) {
		// Stores the sync switch in provisionSettings under the xmppSlimEnabledBackdoor flag.
		ElvavoDatabase.provisionSettings.xmppSlimEnabledBackdoor.set(enabled);
	}
}
