package com.m800.sdk;

import com.m800.msme.api.M800Client;
import com.m800.sdk.chat.IM800ChatMessageManager;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager;
import com.m800.sdk.chat.sc.IM800SystemChatRoomManager;
import com.m800.sdk.chat.sms.IM800SMSChatRoomManager;
import com.m800.sdk.chat.suc.IM800SingleUserChatRoomManager;
import com.m800.sdk.common.M800SDKImpl;
import com.m800.sdk.common.SDKConfigurationImpl;
import com.m800.sdk.contact.IM800ContactManager;
import com.m800.sdk.contact.IM800FindUserManager;
import com.m800.sdk.credit.IM800CreditManager;
import com.m800.sdk.rate.IM800RateManager;
import com.m800.sdk.setting.IM800UserPreference;
import com.m800.sdk.user.IM800AccountManager;

/**
 * Entry point of the SDK. getInstance creates the single shared M800SDKImpl on first use, and
 * every manager is reached through that instance.
 */
public abstract class M800SDK {
	public static final String CURRENT_VERSION = "2.4.5";
	
	/**
	 * Written only inside synchronized initialize(). Once it is set, nothing shown here clears it.
	 */
	private static M800SDK INSTANCE;

    /**
     * This is static and kept apart from INSTANCE, so a configuration can be set before or after
     * initialization. It stays null until setConfiguration is called.
     */
    private static M800SDKConfiguration _configuration;
	
	/**
	 * Initialize M800 SDK
	 * @return true if M800 SDK is initialized. false if M800 SDK is already initialized.
	 */
	public synchronized static boolean initialize() {
		boolean needToInitialize = false;
		if (INSTANCE == null) {
			needToInitialize = true;
			INSTANCE = new M800SDKImpl();
		}
		return needToInitialize;
	}

    /**
     * Check if M800 SDK is initialized.
     */
    public static boolean isInitialized() {
        // Unlike initialize and getInstance, this check is not synchronized.
        return INSTANCE != null;
    }
	
	/**
	 * Get M800 SDK singleton instance
	 */
	public synchronized static M800SDK getInstance() {
		// The return value is ignored, so calling getInstance on an uninitialized SDK initializes
		// it as a side effect.
		initialize();
		return INSTANCE;
	}

    /**
     * Get SDK configuration
     */
    public static M800SDKConfiguration getConfiguration() {
        // Returns null if setConfiguration has never been called.
        return _configuration;
    }

    /**
     * Apply SDK configuration.
     */
    public static void setConfiguration(M800SDKConfiguration configuration) {
        // Replaces the stored reference. No restart check is done here; see
        // needToRestartWithNewConfiguration.
        _configuration = configuration;
    }

    /**
     * Create new configuration
     */
    public static M800SDKConfiguration newConfiguration() {
        // Each call builds a new, unapplied object. It takes effect only when passed to
        // setConfiguration.
        return new SDKConfigurationImpl();
    }

    /**
     * To set log level to SDK.
     */
    public abstract void setLogLevel(int logLevel);

	/**
	 * Get M800 SDK life cycle manager
	 */
	public abstract IM800LifeCycle getLifeCycleManager();
	
	public abstract String getCarrier();
	
	/**
	 * Get SDK application identifier
	 */
	public abstract String getApplicationIdentifier();
	
	/**
	 * Get SDK application key
	 */
	public abstract String getApplicationKey();
	
	/**
	 * Get user jid
	 */
	public abstract String getUserJID();
	
	/**
	 * Get user prefix of the jid
	 */
	public abstract String getPrefixOfJid();
	
	/**
	 * Get username
	 */
	public abstract String getUsername();
	
	/**
	 * Get password
	 */
	public abstract String getPassword();
	
	/**
	 * Get display name
	 */
	public abstract String getDisplayName();
	
	/**
	 * Get user phone number country code
	 */
	public abstract String getUserPhoneNumberCountryCode();
	
	/**
	 * Get Account Manager
	 */
	public abstract IM800AccountManager getAccountManager();
	
	/**
	 * Returns <code>true</code> if user has signed up M800.
	 */
	public abstract boolean hasUserSignedUp();
	
	/**
	 * Get Single User Chat Room Manager
	 */
	public abstract IM800SingleUserChatRoomManager getSingleUserChatRoomManager();
	
	/**
	 * Get SMS Chat Room Manager
	 */
	public abstract IM800SMSChatRoomManager getSMSChatRoomManager();
	
	/**
	 * Get Multi User Chat Room Manager
	 */
	public abstract IM800MultiUserChatRoomManager getMultiUserChatRoomManager();
	
	/**
	 * Get System Chat Room Manager
	 */
	public abstract IM800SystemChatRoomManager getSystemChatRoomManager();
	
	/**
	 * Get Chat Message Manager
	 */
	public abstract IM800ChatMessageManager getChatMessageManager();	
	
	/**
	 * Get Find User Manager
	 */
	public abstract IM800FindUserManager getFindUserManager();
	
	/**
	 * Get Contact Manager
	 */
	public abstract IM800ContactManager getContactManager();
	
	/**
	 * Get Credit Manager
	 */
	public abstract IM800CreditManager getCreditManager();
	
	/**
	 * Get Rate Manager
	 */
	public abstract IM800RateManager getRateManager();

    /**
     * Get Management Manager
     */
    public abstract IM800Management getManagement();

    /**
     * Get User Preference
     */
	public abstract IM800UserPreference getUserPreference();

    /**
     * Get realtime MSME Client
     */
	public abstract M800Client getRealtimeClient();
}
