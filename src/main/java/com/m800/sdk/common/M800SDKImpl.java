/*
 * Builds the SDK singleton from the attached configuration, with manifest meta-data as a fallback.
 * It then exposes the feature managers and user identity through getters. The constructor runs in
 * a fixed order: logger flags and logging, server choice, required strings, executor, certificate,
 * then management. Management is either white-label or standard, and that choice decides which
 * optional managers exist. Next come the shared chat and account singletons, the realtime-resource
 * receiver and, last, the connection listener. buildConfiguration turns stored SBC allocations and
 * the current credentials into a call-client configuration. getRealtimeClient and
 * RealtimeResourceReceiver use it to start the client only when something changed. The identity
 * getters delegate to whichever management type was created.
 */
package com.m800.sdk.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.m800.msme.api.Log;
import com.m800.msme.api.M800Client;
import com.m800.msme.api.M800ClientConfiguration;
import com.m800.msme.api.M800LogsDestination;
import com.m800.msme.impl.M800ClientFactory;
import com.m800.sdk.IM800LifeCycle;
import com.m800.sdk.IM800Management;
import com.m800.sdk.M800Error;
import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.IM800ChatMessageManager;
import com.m800.sdk.chat.impl.ChatMessageManagerImpl;
import com.m800.sdk.chat.impl.MultiUserChatRoomManagerImpl;
import com.m800.sdk.chat.impl.SingleUserChatRoomManager;
import com.m800.sdk.chat.impl.SmsChatRoomManager;
import com.m800.sdk.chat.impl.SystemChatRoomManager;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager;
import com.m800.sdk.chat.sc.IM800SystemChatRoomManager;
import com.m800.sdk.chat.sms.IM800SMSChatRoomManager;
import com.m800.sdk.chat.suc.IM800SingleUserChatRoomManager;
import com.m800.sdk.contact.IM800ContactManager;
import com.m800.sdk.contact.IM800FindUserManager;
import com.m800.sdk.contact.impl.ContactManagerImpl;
import com.m800.sdk.contact.impl.M800FindUserManagerImpl;
import com.m800.sdk.credit.IM800CreditManager;
import com.m800.sdk.credit.impl.CreditManagerImpl;
import com.m800.sdk.rate.IM800RateManager;
import com.m800.sdk.rate.impl.RateManagerImpl;
import com.m800.sdk.setting.IM800UserPreference;
import com.m800.sdk.setting.impl.M800UserPreferenceImpl;
import com.m800.sdk.user.IM800AccountManager;
import com.m800.sdk.user.impl.AccountManagerImpl;
import com.elvavo.ElvavoLog;
import com.elvavo.connect.impl.ElvavoConnectImpl;
import com.elvavo.database.DatabaseFactory;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation;
import com.elvavo.utils.ServiceExecutor;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * implementation of m800SDK
 *
 * @see {@link M800SDK} class
 */
public class M800SDKImpl extends M800SDK {

    static {
        // No context exists when the class loads. This call therefore only sets the console
        // switches from LoggerConfig's current flags, which are off by default because
        // fileLoggerEnabled starts true. The file logger is attached later, in the constructor.
        configureLogging(null);
    }

    protected final String applicationKey;
    protected final String applicationIdentifier;
    protected final String applicationVersion;
    protected final String developerKey;
    protected final String capabilities;
    protected final String carrier;
    protected final String capabilitiesSignature;
    /**
     * Holds the resolved expiration string, not a carrier name, as the constructor assigns it.
     */
    protected final String defaultCarrier;

    protected final IM800Management management;
    /**
     * These four stay null on the standard path, so their getters return null unless the
     * white-label path ran.
     */
    protected final IM800ContactManager contactManager;
    protected final IM800CreditManager creditManager;
    protected final IM800FindUserManager findUserManager;
    /**
     * Kept as the concrete type because the constructor and finalize call registerReceiver and
     * unregisterReceiver on it.
     */
    protected final RateManagerImpl rateManager;

    protected final IM800SingleUserChatRoomManager singleUserChatRoomManager;
    protected final IM800MultiUserChatRoomManager multiUserChatRoomManager;
    protected final IM800SystemChatRoomManager systemChatRoomManager;
    protected final IM800SMSChatRoomManager smsChatRoomManager;
    protected final IM800ChatMessageManager chatMessageManager;
    protected final IM800LifeCycle lifeCycleManager;
    protected final IM800AccountManager accountManager;
    protected final IM800UserPreference userPreference;

    /**
     * Registered in the constructor and unregistered in finalize.
     */
    protected RealtimeResourceReceiver rateTableReceiver;

    private final ExecutorService executor;
    private final Handler mainHandler;
    private int threadCount = 0;

    /**
     * Throws RuntimeException when no configuration is attached or when any required value cannot
     * be resolved from either source.
     */
    public M800SDKImpl() {

        SdkLogger.info("M800SDK", "Current M800SDK version:2.4.5");

        if (this.getConfiguration() == null) {
            throw new RuntimeException("ERROR: No M800Configuration attached!");
        }

        // Flags must be read before configureLogging, or the file-logger choice would use the
        // static defaults instead of the manifest.
        LoggerConfig.readLoggerFlags(getConfiguration().getApplicationContext());
        configureLogging(getConfiguration().getApplicationContext());

        ApplicationInfo appInfo;
        try {
            // If the package lookup fails, appInfo stays null. Every later metaData read then
            // throws inside its own try block and is ignored, so only configuration values can
            // satisfy the checks.
            ApplicationInfo applicationInfo = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
            appInfo = applicationInfo;
        } catch (PackageManager.NameNotFoundException e) {
            appInfo = null;
            SdkLogger.debugThrowable("M800SDK", "appInfo name not found", e);
        }
        // Production is the default. "testbed" selects Testbed and "developer" selects
        // Development, ignoring case; any other value or a missing key keeps Production.
        SDKManagementServer server = SDKManagementServer.Production;
        try {
            String serverURL = appInfo.metaData.getString("com.m800.signup.server");
            if (serverURL != null) {
                if (serverURL.equalsIgnoreCase("testbed")) {
                    server = SDKManagementServer.Testbed;
                } else if (serverURL.equalsIgnoreCase("developer")) {
                    server = SDKManagementServer.Development;
                }
            }
        } catch (Exception e) {
        }

        // Configuration values take precedence, and manifest meta-data is consulted only for
        // values that are still null.
        String applicationKey = getConfiguration().getApplicationKey();
        String applicationIdentifier = getConfiguration().getApplicationIdentifier();
        String applicationVersion = getConfiguration().getApplicationVersion();
        String developerKey = getConfiguration().getDeveloperKey();
        String capabilities = getConfiguration().getCapabilities();
        String carrier = getConfiguration().getCarrier();
        String expiration = getConfiguration().getExpiration();

        if (applicationKey == null) {
            try {
                applicationKey = appInfo.metaData.getString("com.m800.application.key");
            } catch (Exception e1) {
            }
        }
        if (applicationIdentifier == null) {
            try {
                applicationIdentifier = appInfo.metaData.getString("com.m800.application.identifier");
            } catch (Exception e1) {
            }
        }
        if (applicationVersion == null) {
            try {
                applicationVersion = appInfo.metaData.getString("com.m800.application.version");
            } catch (Exception e1) {
            }
        }
        if (developerKey == null) {
            try {
                developerKey = appInfo.metaData.getString("com.m800.developer.key");
            } catch (Exception e1) {
            }
        }
        if (capabilities == null) {
            try {
                capabilities = appInfo.metaData.getString("com.m800.capabilities");
            } catch (Exception e1) {
            }
        }

        if (carrier == null) {
            try {
                carrier = appInfo.metaData.getString("com.m800.carrier.name");
            } catch (Exception e1) {
            }
        }

        if (expiration == null) {
            try {
                // The meta-data value may be any type. A missing key becomes "0", and an Integer
                // 30 becomes "30" through String.valueOf. A lookup failure leaves expiration null,
                // and unlike the other values it is never required.
                Object expirationValue = appInfo.metaData.get("com.m800.expiration");
                if (expirationValue == null)
                    expirationValue = "0";
                expiration = (expirationValue instanceof String) ? (String) expirationValue : String.valueOf(expirationValue);

            } catch (Exception e1) {
                expiration = null;
            }
        } else {
            expiration = String.valueOf(expiration);
        }

        // Checks run in a fixed order, and only the first missing value is reported.
        if (applicationKey == null)
            throw new RuntimeException("ERROR: Application key not provided.");
        else if (applicationIdentifier == null)
            throw new RuntimeException("ERROR: Application Identifier not provided.");
        else if (applicationVersion == null)
            throw new RuntimeException("ERROR: Application Version not provided.");
        else if (developerKey == null)
            throw new RuntimeException("ERROR: Developer key not provided.");
        else if (capabilities == null)
            throw new RuntimeException("ERROR: Application Capabilities not provided.");
        else if (carrier == null)
            throw new RuntimeException("ERROR: Default carrier name not provided.");

        this.applicationKey = applicationKey;
        this.applicationIdentifier = applicationIdentifier;
        this.applicationVersion = applicationVersion;
        this.developerKey = developerKey;
        this.capabilities = capabilities;
        this.carrier = carrier;
        // The signature comes only from the configuration, with no manifest fallback, and it is
        // checked separately after assignment.
        this.capabilitiesSignature = getConfiguration().getCapabilitiesSignature();
        this.defaultCarrier = expiration;

        if (capabilitiesSignature == null)
            throw new RuntimeException("ERROR: Capabilities Signature not provided.");

        // Bound to the application's main looper so work posted through getMainHandler runs on the
        // UI thread.
        mainHandler = new Handler(getContext().getMainLooper());
        // threadCount only feeds thread names, giving "ElvavoSDK Executor:0", then "ElvavoSDK
        // Executor:1" and so on.
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(@NonNull Runnable r) {
                Thread t = new Thread(r, "ElvavoSDK Executor:" + threadCount);
                threadCount++;
                return t;
            }
        });

        // A null certificate file is skipped silently, and a missing file only logs an error.
        loadCertificate(getConfiguration().getCertificateFileForIM());

        // White-label mode is chosen only when "com.m800.signup.user" equals "whitelabel",
        // ignoring case. Missing meta-data selects the standard path.
        boolean isWhiteLabelUser = false;
        try {
            String userType = appInfo.metaData.getString("com.m800.signup.user");
            if (userType != null) {
                isWhiteLabelUser = userType.equalsIgnoreCase("whitelabel");
            }
        } catch (Exception e) {
        }

        if (isWhiteLabelUser) {
            SdkLogger.debug("M800SDK", "Do white label user management");
            // The server choice goes into a static field that is set before the management object
            // is constructed.
            WhiteLabelManagementImpl.environment = server;
            management = new WhiteLabelManagementImpl(this);
            contactManager = ContactManagerImpl.getInstance(getContext());
            creditManager = new CreditManagerImpl();
            findUserManager = M800FindUserManagerImpl.getInstance();
            rateManager = new RateManagerImpl();
        } else {
            SdkLogger.debug("M800SDK", "Do SDK user management");
            // The standard path stores the server the same way, in the static field of its own
            // management class.
            M800ManagementImpl.server = server;
            management = new M800ManagementImpl(this);
            contactManager = null;
            creditManager = null;
            findUserManager = null;
            rateManager = null;
        }

        // These come from getInstance, so they are shared instances rather than objects owned by
        // this SDK object. The system room manager is given the resolved carrier.
        singleUserChatRoomManager = SingleUserChatRoomManager.getInstance();
        multiUserChatRoomManager = MultiUserChatRoomManagerImpl.getInstance();
        systemChatRoomManager = SystemChatRoomManager.getInstance(carrier);
        smsChatRoomManager = SmsChatRoomManager.getInstance();
        chatMessageManager = ChatMessageManagerImpl.getInstance();

        lifeCycleManager = new LifeCycleManager(this);
        accountManager = AccountManagerImpl.getInstance();
        userPreference = M800UserPreferenceImpl.getInstance();

        if (rateTableReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(rateTableReceiver);
        }

        // This receiver listens for the realtime resource update action so that the call client
        // can be restarted with new allocations. M800Event actions are sent as local broadcasts.
        rateTableReceiver = new RealtimeResourceReceiver();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(rateTableReceiver, rateTableReceiver.createIntentFilter());

        // rateManager is non-null only on the white-label path, so only that path listens for rate
        // table broadcasts.
        if (rateManager != null) {
            SdkLogger.debug("M800SDK", "Register rate table broadcast receiver.");
            rateManager.registerReceiver(getContext());
        }

        // Country import runs on the I/O executor, so the constructor returns without waiting for
        // the database.
        ServiceExecutor.submitIo(new Runnable() {
            @Override
            public void run() {
                DatabaseFactory.countryQueries.importDefaultCountries();
            }
        });

        // The listener is added last. By then userPreference is assigned, and the listener uses it
        // on connect.
        management.addConnectionListener(new ConnectionListener());
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Cloning always throws, so no second instance can be made by copying.
        throw new CloneNotSupportedException("ElvavoSDK cannot be clone. It is a singleton class.");
    }

    @Override
    public void finalize() throws Throwable {
        if (rateManager != null) {
            rateManager.unregisterReceiver(getContext());
        }

        if (rateTableReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(rateTableReceiver);
            rateTableReceiver = null;
        }
        super.finalize();
    }

    /**
     * On a realtime resource update, it builds a configuration against the client's current one.
     * It restarts the client only when buildConfiguration returns a non-null result, meaning
     * something changed.
     */
    private class RealtimeResourceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (getContext() == null)
                return;

            // Without the native engine there is no client to restart, so the broadcast is
            // ignored.
            if (!M800ClientFactory.isEngineLoaded())
                return;

            M800Client client = M800ClientFactory.createClient(getContext());
            if (client != null) {
                M800ClientConfiguration config = buildConfiguration(client.getCurrentConfiguration());
                if (config != null)
                    client.start(config);
            }

        }

        /**
         * The action string depends on the context, so the filter is built at registration time
         * rather than once.
         */
        public IntentFilter createIntentFilter() {

            return new IntentFilter(M800Event.M800NotificationRealtimeResourceUpdated.getAction(getContext()));
        }
    }

    /**
     * Installs the file as the CA certificate for the connection layer only when it exists on
     * disk.
     */
    private void loadCertificate(File file) {
        if (file != null) {
            if (file.exists()) {
                ElvavoConnectImpl.setElvavoCaCert(file);
            } else {
                SdkLogger.error("M800SDK", "File Not exists:" + file.getAbsolutePath());
            }
        }
    }

    /**
     * Throws NullPointerException instead of returning null when no configuration is attached.
     */
    public Context getContext() {
        if (getConfiguration() == null) {
            throw new NullPointerException("Provider is null, please use ElvavoSDK.setProvider(ElvavoSDKProvider) to config first.");
        }
        return getConfiguration().getApplicationContext();
    }

    @Override
    public M800Client getRealtimeClient() {
        M800Client client = null;
        if (!M800ClientFactory.isEngineLoaded()) {
            SdkLogger.error("M800SDK", "Realtime libraries not loaded!");
        } else {
            Context context = getContext();
            if (context != null) {
                client = M800ClientFactory.createClient(context);
                if (client != null) {

                    M800Client.M800ClientState runningState = client.getState();
                    if (runningState == M800Client.M800ClientState.Stopped) {
                        M800ClientConfiguration currentConfig = client.getCurrentConfiguration();
                        M800ClientConfiguration newConfig = buildConfiguration(currentConfig);
                        if (newConfig != null) {
                            client.start(newConfig);
                        }
                    }
                }
            }
        }
        return client;
    }


    @Override
    public IM800Management getManagement() {
        return management;
    }

    @Override
    public IM800CreditManager getCreditManager() {
        return creditManager;
    }

    @Override
    public IM800ContactManager getContactManager() {
        return contactManager;
    }

    @Override
    public IM800ChatMessageManager getChatMessageManager() {
        return chatMessageManager;
    }

    @Override
    public IM800SingleUserChatRoomManager getSingleUserChatRoomManager() {
        return singleUserChatRoomManager;
    }

    @Override
    public IM800MultiUserChatRoomManager getMultiUserChatRoomManager() {
        return multiUserChatRoomManager;
    }

    @Override
    public IM800SystemChatRoomManager getSystemChatRoomManager() {
        return systemChatRoomManager;
    }

    @Override
    public IM800SMSChatRoomManager getSMSChatRoomManager() {
        return smsChatRoomManager;
    }

    @Override
    public IM800FindUserManager getFindUserManager() {
        return findUserManager;
    }

    @Override
    public IM800UserPreference getUserPreference() {
        return userPreference;
    }

    @Override
    public IM800AccountManager getAccountManager() {
        return accountManager;
    }

    @Override
    public IM800RateManager getRateManager() {
        return rateManager;
    }

    @Override
    public IM800LifeCycle getLifeCycleManager() {
        return lifeCycleManager;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * The identity getters from here on branch the same way. An M800ManagementImpl answers with
     * its own accessors, and anything else is cast to WhiteLabelManagementImpl.
     */
    @Override
    public String getUsername() {
        String username = null;
        if (management == null) {
            SdkLogger.warn("M800SDK", "Management Module is not initialized.");
        } else {
            if (management instanceof M800ManagementImpl) {
                username = ((M800ManagementImpl) management).getUsername();
            } else {
                username = ((WhiteLabelManagementImpl) management).getUserName();
            }
        }
        return username;
    }

    @Override
    public String getUserJID() {
        String jid = null;
        if (management == null) {
            SdkLogger.warn("M800SDK", "Management Module is not initialized.");
        } else {
            if (management instanceof M800ManagementImpl) {
                jid = ((M800ManagementImpl) management).getJid();
            } else {
                jid = ((WhiteLabelManagementImpl) management).getUserJid();
            }
        }
        return jid;
    }

    @Override
    public String getUserPhoneNumberCountryCode() {
        // The standard path always returns null, while white-label returns its device id.
        if (management == null) {
            SdkLogger.warn("M800SDK", "Management Module is not initialized.");
            return null;
        } else {
            if (management instanceof M800ManagementImpl) {
                return null;
            }
            else {
                return ((WhiteLabelManagementImpl) management).getDeviceId();
            }
        }
    }

    @Override
    public String getDisplayName() {
        String name = null;
        if (management == null) {
            SdkLogger.warn("M800SDK", "Management Module is not initialized.");
        } else {
            if (management instanceof M800ManagementImpl) {
                name = ((M800ManagementImpl) management).getDisplayName();
            } else {
                name = ((WhiteLabelManagementImpl) management).getAccountName();
            }
        }
        return name;
    }

    @Override
    public String getPassword() {
        // On the white-label path the returned password is the auth token.
        String password = null;
        if (management == null) {
            SdkLogger.warn("M800SDK", "Management Module is not initialized.");
        } else {
            if (management instanceof M800ManagementImpl) {
                password = ((M800ManagementImpl) management).getPassword();
            } else {
                password = ((WhiteLabelManagementImpl) management).getAuthToken();
            }
        }
        return password;
    }

    @Override
    public boolean hasUserSignedUp() {
        // Standard management counts stored credentials as signed up, while white-label uses its
        // own signed-up state.
        boolean result = false;
        if (management == null) {
            SdkLogger.warn("M800SDK", "Management Module is not initialized.");
        } else {
            if (management instanceof M800ManagementImpl) {
                result = ((M800ManagementImpl) management).hasCredentials();
            } else {
                result = ((WhiteLabelManagementImpl) management).isSignedUp();
            }
        }
        return result;
    }

    @Override
    public String getCarrier() {
        String carrier = null;
        if (management == null) {
            carrier = this.carrier;
            SdkLogger.warn("M800SDK", "Management Module is not initialized.");
        } else {
            if (management instanceof M800ManagementImpl) {
                carrier = ((M800ManagementImpl) management).getDomain();
            } else {
                carrier = ((WhiteLabelManagementImpl) management).getServerDomain();
            }
        }
        return carrier;
    }

    @Override
    public String getApplicationIdentifier() {
        return applicationIdentifier;
    }

    @Override
    public String getApplicationKey() {
        return applicationKey;
    }

    /**
     * Builds a client configuration from the provisioned resources; returns null if it
     * equals the given configuration or cannot be built.
     */
    private M800ClientConfiguration buildConfiguration(M800ClientConfiguration cmpConfigration) {


        M800ClientConfiguration config = null;

        // Starts true only when there is a configuration to compare. Any differing resource or
        // credential clears it, and a null comparison always yields a new configuration.
        boolean isEqual = (cmpConfigration != null);

        // Without a signed-up user, config stays null, so the method returns null either way.
        if (!hasUserSignedUp()) {
            SdkLogger.error("M800SDK", "ERROR: User not exists, cannot generate configuration now.");
        } else if (getContext() == null) {
            SdkLogger.error("M800SDK", "ERROR: context not exists, cannot generate configuration.");
        } else {

            config = M800ClientFactory.createConfiguration();

            if (config == null) {
                SdkLogger.error("M800SDK", "M800Factory.createConfiguration failed!");
            } else {

                // For each priority in enum order, both SBC and SBC_PUSH are looked up. With two
                // priorities that gives up to four resources, in the order priority 1 SBC,
                // priority 1 SBC_PUSH, priority 2 SBC, priority 2 SBC_PUSH.
                MUMSInstanceAllocation.Type[] allocationTypes = {MUMSInstanceAllocation.Type.SBC, MUMSInstanceAllocation.Type.SBC_PUSH};

                for (MUMSInstanceAllocation.Priority priority : MUMSInstanceAllocation.Priority.values()) {

                    for (MUMSInstanceAllocation.Type allocationType : allocationTypes) {
                        MUMSInstanceAllocation allocation = ElvavoDatabase.provisionSettings.getAllocation(allocationType, priority);

                        // A missing allocation is skipped without clearing isEqual. A resource
                        // that disappeared therefore does not by itself count as a change.
                        if (allocation == null) {
                            SdkLogger.error("M800SDK", "Cannot get MUMSInstanceAllocation for type: " + allocationType.name() + " of " + priority.name());
                        } else {

                            M800ClientConfiguration.M800ClientResource resource = M800ClientFactory.createResource();

                            if (resource == null) {
                                SdkLogger.warn("M800SDK", "M800Factory.createResource failed!");
                            } else {

                                resource.setHost(allocation.getHost());
                                try {
                                    // A port of "5060" gives 5060. An empty, null or non-numeric
                                    // port throws NumberFormatException and falls back to 5222.
                                    resource.setPort(Integer.parseInt(allocation.getPort()));
                                } catch (NumberFormatException e) {
                                    SdkLogger.error("M800SDK", "No port info for SBC host, use default 5222");
                                    resource.setPort(5222);
                                }
                                resource.setProtocol(allocation.getProtocol());
                                resource.setType(allocation.getType());

                                resource.setPriority(priority.name());

                                if (isEqual) {
                                    // The old resource is looked up by type and priority name, and
                                    // then only port, host and protocol are compared.
                                    M800ClientConfiguration.M800ClientResource cmpResource = cmpConfigration.getResource(allocation.getType(), priority.name());
                                    if (cmpResource == null
                                            || cmpResource.getPort() != resource.getPort()
                                            || !cmpResource.getHost().equals(resource.getHost())
                                            || !cmpResource.getProtocol().equals(resource.getProtocol())) {
                                        isEqual = false;
                                    }
                                }

                                config.addResource(resource);
                                SdkLogger.debug("M800SDK", "Host:" + resource.getHost());
                                SdkLogger.debug("M800SDK", "port:" + resource.getPort());
                                SdkLogger.debug("M800SDK", "protocol:" + resource.getProtocol());
                                SdkLogger.debug("M800SDK", "type:" + resource.getType());
                                SdkLogger.debug("M800SDK", "priority:" + resource.getPriority());
                            }
                        }
                    }
                }

                // Even when every resource matches, a changed carrier, username or password still
                // forces a new configuration.
                if (isEqual) {
                    if (!getCarrier().equals(cmpConfigration.getCarrier())
                            || !getUsername().equals(cmpConfigration.getUsername())
                            || !getPassword().equals(cmpConfigration.getPassword())
                            ) {
                        isEqual = false;
                    }
                }

                config.setCarrier(getCarrier());
                config.setUsername(getUsername());
                config.setPassword(getPassword());


                boolean isIceDisabled = false;
                try {
                    String iceEnable = ElvavoDatabase.provisionSettings.getProvision().getValueOfAttribute("com.elvavo.service.voip.ice.disabled");
                    // Boolean.valueOf is true only for "true", ignoring case. A missing or other
                    // value, or any exception, leaves ICE enabled.
                    isIceDisabled = Boolean.valueOf(iceEnable);
                    SdkLogger.debug("M800SDK", "Provision ICE disabled: " + isIceDisabled);
                } catch (Exception e) {
                    SdkLogger.debugThrowable("M800SDK", "Server doesn't provide com.elvavo.service.voip.ice.disabled", e);
                }

                SdkLogger.debug("M800SDK", "setEnabledICE: " + (!isIceDisabled));
                config.setEnabledICE(!isIceDisabled);

                // When file logging is on, call logs go to Downloads/M800Logs/M800Call, and the
                // folder is created if needed. On failure an error is logged and no log path is
                // set.
                if (SdkLogger.isFileLogEnabled()) {
                    File downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    if (downloadFolder != null) {
                        File m800CallLogFolder = new File(downloadFolder, "M800Logs/M800Call");
                        if (m800CallLogFolder.isDirectory() || m800CallLogFolder.mkdirs()) {
                            String path = m800CallLogFolder.getAbsolutePath();
                            config.setLogPath(path);
                            SdkLogger.debug("M800SDK", "M800Call log path : " + path);
                        } else {
                            SdkLogger.error("M800SDK", "Cannot set up call log path!");
                        }
                    } else {
                        SdkLogger.error("M800SDK", "Cannot set up call log path!");
                    }
                }

                config.setSupportCallingWithoutRegistration(true);
                config.setSupportSessionTimer(true);
                config.setSupportedAnswerPushCallWithoutRegistration(true);
                config.setSupportSendDTMFWithSIPInfo(false);

                // Engine logs are on if either the manifest flag or the stored preference, which
                // setLogLevel bit 8 writes, is set.
                if (LoggerConfig.msmeLoggerEnabled || Keys.LoggerKeys.msmeLoggerEnabledKey.getBoolean()) {
                    config.setLogsDestination(M800LogsDestination.LOGS_STDOUT_AND_FILE);
                } else {
                    config.setLogsDestination(M800LogsDestination.LOGS_DISABLE);
                }
                config.setSupportAutoRejectIncomingPushCallSinceBusy(true);
                config.setTargetServerToMSS(true);

                // The call certificate is optional. Without it, no CA file is passed to the
                // engine.
                if (getConfiguration().getCertificateFileForCall() != null) {
                    config.setCaCertFile(getConfiguration().getCertificateFileForCall().getAbsolutePath());
                }

                //Set OPUS codec specific configures.
                config.setAudioProcessingFeatures("EC=4:AGC=1:SPKFIR=1:OPUS_DTX=1:NS=4:OPUS_FRAMESIZE=40:OPUS_BITRATE=10000:OPUS_BITRATE_MIN=8000:OPUS_BITRATE_MAX=32000:OPUS_COMPLEXITY=9:CALL_REPORT_BEGIN_TALKING_UPON_RTP=0");
            }
        }
        // Returning null when nothing changed lets callers skip restarting a client whose
        // configuration matches.
        return isEqual ? null : config;
    }

    @Override
    public String getPrefixOfJid() {
        // The JID prefix is read from stored settings each call, so it reflects the latest saved
        // value.
        return Keys.NetworkKeys.virtualPrefixKey.getString();
    }

    @Override
    public void setLogLevel(int logParameters) {

        // Values above 0xFF carry switches in the low byte: 1 is logcat output, 2 is ElvavoLog
        // and the default Android logger, 4 is de.measite.smack.b.b, and 8 is the stored
        // engine-logger preference. For example, 0x10A sets 2 and 8. Values up to 0xFF leave the
        // switches unchanged and are the log level (android.util.Log levels or 100 for off).
        SdkLogger.verbose("M800SDK", "setLogLevel Enter.");

        // 0xFF itself goes to setLevel. Above it, all four switches are rewritten, so any bit not
        // set turns its switch off. For example, 0x103 gives flags 3: logcat and ElvavoLog are on,
        // the smack switch is off and the stored preference is false.
        if (logParameters > 0xFF) {

            int flags = logParameters & 0xFF;

            SdkLogger.logcatEnabled = (flags & 1) == 1;
            ElvavoLog.enabled = (flags & 2) == 2;
            Log.EnabledDefaultAndroidLogger = (flags & 2) == 2;
            de.measite.smack.b.b = (flags & 4) == 4;
            Keys.LoggerKeys.msmeLoggerEnabledKey.setBoolean((flags & 8) == 8);

        } else {
            SdkLogger.setLevel(logParameters);
        }

        SdkLogger.verbose("M800SDK", "setLogLevel Exit.");

    }

    /**
     * With file logging on, SdkLogger's instance is attached as the file sink of three loggers
     * once a context is known, and console output is turned off. Otherwise the sinks are detached
     * and console output is turned on. With a null context, as in the static block, only the
     * switches change.
     */
    private static void configureLogging(final Context context) {
        if (LoggerConfig.fileLoggerEnabled) {
            /** Set file logger if enabled **/
            if (context != null) {
                SdkLogger.loadFileLogger(context);
                ElvavoLog.fileLogger = SdkLogger.getInstance();
                de.measite.smack.b.a = SdkLogger.getInstance();
                Log.fileLog = SdkLogger.getInstance();
            }

            SdkLogger.logcatEnabled = false;
            ElvavoLog.enabled = false;
            de.measite.smack.b.b = false;
            Log.EnabledDefaultAndroidLogger = false;
        } else {
            SdkLogger.proxy = null;
            ElvavoLog.fileLogger = null;
            de.measite.smack.b.a = null;

            SdkLogger.logcatEnabled = true;
            ElvavoLog.enabled = true;
            de.measite.smack.b.b = true;
            Log.EnabledDefaultAndroidLogger = true;
        }
    }

    /**
     * On connect it syncs user preferences with false. Disconnects are ignored.
     */
    private class ConnectionListener implements IM800Management.M800ManagementConnectionListener {
        @Override
        public void onConnectedToM800() {
            if (userPreference != null) {
                userPreference.syncData(false);
            }
        }

        @Override
        public void onDisconnectedFromM800(M800Error m800Error) {
        }
    }

}
