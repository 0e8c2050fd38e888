/*
 * Manages the SDK's single messaging connection: it builds and configures the connection, runs
 * sign-up, presence, push-token and packet calls over it, and turns its events into app callbacks
 * and local broadcasts. initConnection writes the app, server and sign-up server settings into
 * ElvavoDatabase and then creates the connection, and most calls rebuild it lazily after
 * disconnect has set it to null. Replies from the connection come back through PacketListener
 * objects and are turned into Callback results by deliverIqResponse or deliverPacketError, then
 * posted to a handler. Connection state changes reach ConnectionEventListener and push
 * notifications reach RemoteNotificationListener; both fan out to the listener sets held here.
 */
package com.m800.sdk.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.common.collect.Sets;
import com.m800.sdk.IM800Management;
import com.m800.sdk.M800Error;
import com.m800.sdk.M800SDK;
import com.m800.sdk.contact.impl.ContactManagerImpl;
import com.m800.sdk.credit.IM800CreditManager;
import com.m800.sdk.credit.impl.CreditManagerImpl;
import com.m800.sdk.rate.impl.RateManagerImpl;
import com.m800.sdk.setting.impl.M800UserPreferenceImpl;
import com.elvavo.ElvavoLog;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.channel.packet.ElvavoBaseIQ;
import com.elvavo.channel.packet.ElvavoPacketError;
import com.elvavo.channel.packet.ElvavoPresence;
import com.elvavo.channel.packet.ElvavoResponseIQ;
import com.elvavo.connect.impl.ElvavoConnectConfig;
import com.elvavo.connect.impl.ElvavoConnectImpl;
import com.elvavo.connect.impl.ElvavoConnectMassMarketImpl;
import com.elvavo.connect.object.ConnectionListener;
import com.elvavo.connect.object.PacketListener;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoDatabaseHelper;
import com.elvavo.json.JsonMapper;
import com.elvavo.management.messages.dto.MUMSVersionUpgrade;
import com.elvavo.notification.ElvavoPushNotificationType;
import com.elvavo.notification.NotificationFilter;
import com.elvavo.notification.PushNotification;
import com.elvavo.notification.VersionUpgradeListener;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ElvavoStringUtils;
import com.elvavo.utils.ServiceExecutor;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class WhiteLabelManagementImpl implements IM800Management, CompletionCallbacks {

    private static final String TAG = WhiteLabelManagementImpl.class.getSimpleName();

    private final M800SDKImpl serviceContext;
    /**
     * Copy-on-write set, so handleRemoteNotification can iterate it while other threads add or
     * remove listeners.
     */
    private final Set<M800NotificationListener> notificationListeners;
    /**
     * Iterated later on the main thread by the runnables that ConnectionEventListener posts; the
     * copy-on-write set gives each run a stable snapshot.
     */
    private final Set<M800ManagementConnectionListener> connectionListeners;
    /**
     * Bound to the main looper of the SDK context, so every listener callback posted through it
     * runs on the UI thread.
     */
    private final Handler mainHandler;
    /**
     * Null after disconnect; methods that need a connection call initConnection first, while
     * goOffline and onAppPause simply skip when it is null.
     */
    protected ElvavoConnectMassMarketImpl connection;

    /**
     * Kept as single instances so disconnect can remove exactly the objects that initConnection
     * registered on the connection.
     */
    private ConnectionEventListener connectionCallback = new ConnectionEventListener();
    private RemoteNotificationListener remoteNotificationHandler = new RemoteNotificationListener();

    /**
     * Read only inside initConnection, so a change takes effect for connections built after it,
     * not for one that already exists.
     */
    static SDKManagementServer environment;

    static {
        environment = SDKManagementServer.Production;
    }

    WhiteLabelManagementImpl(M800SDKImpl sdk) {
        SdkLogger.info(TAG, "WhiteLabelManagementImpl");
        this.serviceContext = sdk;
        this.notificationListeners = Sets.newCopyOnWriteArraySet();
        this.connectionListeners = Sets.newCopyOnWriteArraySet();
        // The main-looper handler is created before initConnection, because connection events may
        // arrive as soon as the connection exists.
        this.mainHandler = new Handler(serviceContext.getContext().getMainLooper());
        initConnection();

        // Set after the connection is built, marking this process start as a fresh startup in the
        // device settings.
        ElvavoDatabase.Device.freshStartup.set(true);
    }

    /**
     * Order matters: every setting is written into config and ElvavoDatabase before the connection
     * object is built, since the connection is constructed from that config. Both listeners are
     * then attached, and the same connection is handed to the ContactManagerImpl singleton so
     * contacts share it. Calling this again replaces the connection field without disposing of the
     * old one.
     */
    private void initConnection() {
        ElvavoConnectConfig config = new ElvavoConnectConfig(serviceContext.getContext());

        // The stored debug level is written first and then read back, so the logger level always
        // follows the stored value.
        ElvavoDatabase.SystemSettings.debugLevel.set(2);
        ElvavoLog.setLogLevel(ElvavoDatabase.SystemSettings.debugLevel.getInt());

        config.saveApplication(serviceContext.applicationVersion,
                serviceContext.applicationIdentifier,
                serviceContext.applicationKey);

        config.saveServerConfig(serviceContext.developerKey,
                serviceContext.capabilities,
                serviceContext.defaultCarrier,
                serviceContext.carrier,
                serviceContext.capabilitiesSignature);

        config.setAnalyticsEnabled(false);
        config.setPushEnabled(true);
        // The connection starts inactive with sync off; activity is driven later by connect,
        // goOnline and the app pause and resume hooks.
        config.setActive(false);
        config.setSyncEnabled(false);
        config.setRosterDisabled(false);

        // The backup sign-up server gets its own host but reuses the primary port, since
        // environment.port is written to both port settings.
        ElvavoDatabase.SystemSettings.signupServer.set(environment.host);
        ElvavoDatabase.SystemSettings.signupServerBk.set(environment.host_bk);
        ElvavoDatabase.SystemSettings.signupServerPort.set(environment.port);
        ElvavoDatabase.SystemSettings.signupServerPortBk.set(environment.port);
        ElvavoDatabase.SystemSettings.signupServerTlsEnabled.set(environment.tls);

        SdkLogger.info(TAG, "Sign up Server is: " + environment.host + ":" + environment.port);

        connection = new ElvavoConnectMassMarketImpl(config);
        connection.addConnectionCallback(connectionCallback);
        connection.addNotificationListener(remoteNotificationHandler);
        ((ContactManagerImpl) ContactManagerImpl.getInstance(serviceContext.getContext())).setConnection(connection);
    }

    public String getUserName() {
        return ElvavoDatabase.User.getCurrentUserId();
    }

    public String getAccountName() {
        return serviceContext.getAccountManager().getName();
    }

    /**
     * Built from the stored user id and the carrier setting; for example user "u123" with carrier
     * "domain" gives "u123@domain".
     */
    String getUserJid() {
        return getUserName() + "@" + getServerDomain();
    }

    String getDeviceId() {
        return PhoneNumberHelper.getDefaultCountryCode();
    }

    String getAuthToken() {
        return ElvavoDatabase.User.getCurrentUserPassword();
    }

    /**
     * Counts as signed up only when the stored token, user id and password are all non-empty; any
     * one missing or empty means not signed up, which lets both signup paths proceed.
     */
    boolean isSignedUp() {
        String deviceToken = ElvavoDatabase.User.getCurrentUserToken();
        String userName = ElvavoDatabase.User.getCurrentUserId();
        String jid = ElvavoDatabase.User.getCurrentUserPassword();
        if (TextUtils.isEmpty(userName) ||
                TextUtils.isEmpty(deviceToken) ||
                TextUtils.isEmpty(jid)) {
            return false;
        } else {
            return true;
        }
    }

    public String getServerDomain() {
        return ElvavoDatabase.SystemSettings.carrier.get();
    }

    /**
     * Posts the callback to the SDK's handler instead of calling it on the connection's thread; a
     * null callback is skipped, and an exception thrown by the callback is logged and swallowed so
     * it cannot escape into the handler's loop.
     */
    private void deliverResult(final Map<String, Object> result, final Callback callback) {
        if (callback != null) {
            serviceContext.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        callback.onSuccess(result);
                    } catch (Exception e) {
                        SdkLogger.warn(TAG, "Throw exception from callback.", e);
                    }
                }
            });
        }
    }

    /**
     * Same delivery rules as deliverResult: the M800Error is built inside the posted runnable from
     * code, source and message, and a null callback means nothing is posted.
     */
    private void deliverError(final int code, final String source,
                              final String message, final Callback callback) {
        if (callback != null) {
            serviceContext.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        callback.onError(new M800Error(code, source, message));
                    } catch (Exception e) {
                        SdkLogger.warn(TAG, "Throw exception from callback.", e);
                    }
                }
            });
        }
    }

    /**
     * Always fails at once with IllegalArgument on the caller's thread; nothing is sent over the
     * connection.
     */
    @Deprecated
    public void signupDeprecated(final String sourceNetworkId, final String displayName,
                       final String language, final Callback callback) {
        SdkLogger.debug(TAG, "signup Enter");
        SdkLogger.info(TAG, "signup params: "
                + "sourceNetworkId:" + sourceNetworkId
                + " displayName:" + displayName
                + " language:" + language);
        callback.onError(new M800Error(M800Error.M800ErrorCode.IllegalArgument, "Method deprecated"));
        SdkLogger.debug(TAG,"signup Exit");
    }

    /**
     * Stores the language preference before the request so it is set even if sign-up fails; an
     * unknown language code falls back to English. The result arrives on the PacketListener:
     * onPacketFrom is the success reply and onPacketReceived the error reply, and each also sends
     * a local sign-up broadcast.
     */
    public void signupWithRequestId(String userName, String phoneNumber, String regionCode,
                       String requestId, String language, Callback callback) {
        SdkLogger.debug(TAG,"signup Enter");
        SdkLogger.info(TAG, "signup params: "
                + "userName:" + userName
                + " phoneNumber:" + phoneNumber
                + " regionCode:" + regionCode
                + " requestId:" + requestId
                + " language:" + language);
        if (connection == null) {
            initConnection();
        }
        // When a user is already stored, sign-up is refused with a Redundant error delivered
        // directly on the caller's thread; clearAllUserData must run first.
        if (!isSignedUp()) {
            M800UserPreferenceImpl preference =
                    (M800UserPreferenceImpl) M800SDK.getInstance().getUserPreference();
            if (preference != null) {
                M800Language lang = M800Language.fromCode(language);
                if (lang == null) {
                    lang = M800Language.M800LanguageEnglish;
                }
                preference.setLanguage(lang);
            }

            connection.signUp(phoneNumber, regionCode, requestId, userName, language,
                    new PacketListener() {
                        @Override
                        public void onPacketFrom(String fromNode, ElvavoBaseIQ resultIQ) {
                            SdkLogger.debug(TAG, "Sign up completed");
                            // The success broadcast is sent before the callback is scheduled, so
                            // broadcast receivers may see completion before the caller's callback
                            // runs.
                            broadcastEvent(M800Event.M800NotificationManagementSignupCompleted);
                            if (callback != null) {
                                deliverIqResponse(resultIQ, callback);
                            }

                        }

                        @Override
                        public void onPacketReceived(ElvavoBaseIQ iq) {
                            SdkLogger.debug(TAG, "Sign up error");
                            deliverPacketError(iq, callback);
                            broadcastEvent(M800Event.M800NotificationManagementSignupFailed);
                        }
                    });
        } else {
            callback.onError(new M800Error(M800Error.M800ErrorCode.Redundant.ordinal(),
                    "User has sign up already. Please do clear user data before sign up."));
        }

        SdkLogger.debug(TAG,"signup Exit");
    }

    /**
     * Rejects a null type or empty token at once with IllegalArgument on the caller's thread. The
     * user id is pulled from the stored current user, and PushType is mapped to the string the
     * server expects; a type other than JPUSH or GCM sends a null type.
     */
    private void updatePushTokenInternal(String pushRegistrationId, PushType pushType,
                                 final Callback callback) {
        SdkLogger.debug(TAG, "updatePushToken Enter");
        if (pushType == null || TextUtils.isEmpty(pushRegistrationId)) {
            callback.onError(new M800Error(
                    M800Error.M800ErrorCode.IllegalArgument, "Push type or token is empty!"));
        } else {
            final String userId =
                    ElvavoStringUtils.extractUserId(ElvavoDatabase.User.currentUser.get());
            String type = null;
            if (pushType == PushType.JPUSH) {
                type = "JPUSH";
            } else if (pushType == PushType.GCM) {
                type = "GCM";
            }

            if (connection == null) {
                initConnection();
            }

            connection.updatePushToken(userId, pushRegistrationId, type, new PacketListener() {
                @Override
                public void onPacketFrom(String fromNode, ElvavoBaseIQ resultIQ) {
                    SdkLogger.debug(TAG, "Update PushToken Completed");
                    deliverIqResponse(resultIQ, callback);
                }

                @Override
                public void onPacketReceived(ElvavoBaseIQ iq) {
                    SdkLogger.debug(TAG, "Update PushToken Failed");
                    deliverPacketError(iq, callback);
                }
            });
            SdkLogger.debug(TAG, "updatePushToken Exit");
        }
    }

    /*********************************
     *  ABSTRACT METHODS
     *********************************/
    @Override
    public void disconnect() {
        SdkLogger.debug(TAG, "disconnect Enter");
        if (connection != null) {
            connection.removeConnectionCallback(connectionCallback);
            connection.removeNotificationListener(remoteNotificationHandler);
            connection.dispose();
            connection = null;
        }
        SdkLogger.debug(TAG, "disconnect Exit");
    }

    @Override
    public boolean isConnected() {
        return connection != null && connection.isConnected();
    }

    @Override
    public void goOnline() {
        SdkLogger.debug(TAG, "goOnline Enter");
        ElvavoPresence sendPresence = new ElvavoPresence();
        if (connection == null){
            initConnection();
        }
        connection.sendPresence(sendPresence);
        SdkLogger.debug(TAG, "goOnline Exit");
    }

    @Override
    public void goOnline(String status) {
        SdkLogger.debug(TAG, "goOnine(status) Enter");
        ElvavoPresence sendPresence = new ElvavoPresence();
        sendPresence.setType(ElvavoPresence.Type.available);
        sendPresence.setStatus(status);
        if (connection == null) {
            initConnection();
        }
        connection.sendPresence(sendPresence);
        SdkLogger.debug(TAG, "goOnline(status) Exit");
    }

    @Override
    public void goOffline() {
        SdkLogger.debug(TAG, "goOffline Enter");
        if (connection != null) {
            ElvavoPresence sendPresence = new ElvavoPresence();
            sendPresence.setType(ElvavoPresence.Type.unavailable);
            connection.sendPresence(sendPresence);
        }
        SdkLogger.debug(TAG, "goOffline Exit");
    }

    @Override
    public M800ManagementConnectionState getConnectionState() {
        return isConnected() ? M800ManagementConnectionState.M800ManagementConnectionConnected
                : M800ManagementConnectionState.M800ManagementConnectionDisconnected;
    }

    @Override
    public void addNotificationListener(M800NotificationListener listener) {
        SdkLogger.debug(TAG, "addNotificationListener Enter");
        // The contains check avoids a redundant add; adding the same listener twice leaves one
        // entry, since the set already rejects duplicates.
        if (!notificationListeners.contains(listener)) {
            notificationListeners.add(listener);
            SdkLogger.debug(TAG, "addNotificationListener Completed");
        }
        SdkLogger.debug(TAG, "addNotificationListener Exit");
    }

    @Override
    public void removeNotificationListener(M800NotificationListener listener) {
        SdkLogger.debug(TAG, "removeNotificationListener Enter");
        notificationListeners.remove(listener);
        SdkLogger.debug(TAG, "removeNotificationListener Completed");
        SdkLogger.debug(TAG, "removeNotificationListener Exit");
    }

    /**
     * Handle remote notifications.
     *
     * @param context
     * @param notification
     * @return true if this push notification is handled by M800SDK, false if it is passed
     * on to the notification listeners.
     */
    private boolean handleRemoteNotification(final Context context, final PushNotification notification) {
        SdkLogger.info(TAG, "Received M800 remote notification:" + notification.getBundle());
        boolean result;
        if (notification.getPushType().equals(ElvavoPushNotificationType.IncomingCall)) {
            SdkLogger.info(TAG, "received incoming call notification via IM push.");
            Intent intent = new Intent();
            intent.putExtras(notification.getBundle());
            intent.setAction(ElvavoPushNotificationType.IncomingCall.getBroadCastAction(context));
            ((LifeCycleManager) serviceContext.getLifeCycleManager()).processRemotePush(context, intent);
            result = true;
        } else if (notification.getPushType().equals(ElvavoPushNotificationType.MissedCall)) {
            SdkLogger.info(TAG, "received missed call notification via IM push.");
            Intent intent = new Intent();
            intent.putExtras(notification.getBundle());
            intent.setAction(ElvavoPushNotificationType.MissedCall.getBroadCastAction(context));
            ((LifeCycleManager) serviceContext.getLifeCycleManager()).processRemotePush(context, intent);
            result = true;
        } else if (notification.getPushType().equals(ElvavoPushNotificationType.BalanceInfo)) {
            SdkLogger.info(TAG, "received credit info notification via IM push.");
            handleCreditUpdate();
            result = true;
        } else {
            for (final M800NotificationListener listener : notificationListeners) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onMessage(context, notification.getBundle());
                        } catch (Exception e) {
                            SdkLogger.warn(TAG, "Exception caused by M800NotificationListener:" +
                                    listener, e);
                        }
                    }
                });
            }
            result = false;
        }
        return result;
    }

    /**
     * Copies the credit manager's listeners into a new set before posting, so listeners added or
     * removed afterwards do not change this round. All listeners are then called in one
     * main-thread runnable; nothing is posted when there are no listeners or no credit manager.
     */
    private void handleCreditUpdate() {
        final IM800CreditManager creditManager = serviceContext.getCreditManager();
        if (creditManager != null) {
            final Set<IM800CreditManager.IM800CreditListener> listeners =
                    new HashSet<IM800CreditManager.IM800CreditListener>(
                            ((CreditManagerImpl) creditManager).getListeners());
            if (!listeners.isEmpty()) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (IM800CreditManager.IM800CreditListener listener : listeners) {
                            listener.onCreditUpdated(creditManager);
                        }
                    }
                });
            }
        }

    }

    /**
     * Sends an in-process broadcast only; the action comes from the event and the raw stored
     * current user is attached under the username key, and a null event sends nothing.
     */
    private void broadcastEvent(final M800Event event) {
        if (event != null) {
            SdkLogger.info(TAG, "<BroadcastNotification> " + event.getAction(serviceContext.getContext()));
            Intent intent = new Intent(event.getAction(serviceContext.getContext()));
            intent.putExtra("com.m800.sdk.notification.key.username",
                    ElvavoDatabase.User.currentUser.get());
            LocalBroadcastManager.getInstance(serviceContext.getContext()).sendBroadcast(intent);
        }
    }

    /**
     * Adds the numeric state, for example the ordinal of Connected or Disconnected, to the
     * username extra; the data and error extras are added only when non-null, so receivers must
     * treat them as optional.
     */
    private void broadcastEventWithState(final M800Event event, int state, Bundle data, String error) {
        if (event != null) {
            SdkLogger.info(TAG, "<BroadcastNotification> " + event.getAction(serviceContext.getContext()));
            Intent intent = new Intent(event.getAction(serviceContext.getContext()));
            intent.putExtra("com.m800.sdk.notification.key.username",
                    ElvavoDatabase.User.currentUser.get());
            intent.putExtra("com.m800.sdk.notification.key.state", state);
            if (data != null) {
                intent.putExtra("com.m800.sdk.notification.key.data", data);
            }
            if (error != null) {
                intent.putExtra("com.m800.sdk.notification.key.error", error);
            }
            LocalBroadcastManager.getInstance(serviceContext.getContext()).sendBroadcast(intent);
        }
    }

    /**
     * Forwards the pause to an existing connection only; a null connection is not rebuilt just to
     * pause it.
     */
    void onAppPause() {
        // This time we pause the connection
        SdkLogger.debug(TAG, "Enter ApplicationOnPause");
        if (connection != null) {
            connection.applicationOnPause();
        }
        SdkLogger.debug(TAG, "ApplicationOnPause Completed");
    }

    /**
     * Unlike pause, resume rebuilds a disposed connection first, so the app coming to the
     * foreground always has a connection to resume.
     */
    void onAppResume(final Context context) {
        // This time we resume the connection
        SdkLogger.debug(TAG, "Enter ApplicationOnResume");
        if (connection == null) {
            initConnection();
        }
        connection.applicationOnResume(context);
        SdkLogger.debug(TAG, "ApplicationOnResume Completed");
    }

    /*********************************
     *  IM800Management
     *********************************/
    @Deprecated
    @Override
    public void signup(String sourceNetworkId, String displayName, M800Language language, M800ManagementCallback callback) {

        // Routed to signupDeprecated, so this overload always fails with IllegalArgument.
        signupDeprecated(sourceNetworkId, displayName, toLanguageCode(language), wrapCallback(callback));
    }

    @Override
    public void signup(String userName, String phoneNumber, String regionCode, String requestId,
                       M800Language language, M800ManagementCallback callback) {

        // toLanguageCode runs before the call, so a null language here throws from its switch
        // before any sign-up work starts.
        signupWithRequestId(userName, phoneNumber, regionCode, requestId, toLanguageCode(language), wrapCallback(callback));
    }

    /**
     * Follows the same flow as signupWithRequestId but without a request id, and stores the given
     * enum directly as the language preference. The wrapped callback is never null, so success and
     * error are always reported to it, and each in turn checks the caller's callback for null.
     */
    @Override
    public void signup(final String displayName, final String phoneNumber,
                       final String regionCode, final M800Language language,
                       final M800ManagementCallback callback) {
        SdkLogger.debug(TAG, "signup Enter");
        SdkLogger.info(TAG, "signup params: "
                + "displayName:" + displayName
                + " phoneNumber:" + phoneNumber
                + " regionCode:" + regionCode
                + " language:" + language);
        String languageCode = toLanguageCode(language);

        if (connection == null) {
            initConnection();
        }
        final Callback wrappedCallback = wrapCallback(callback);
        if (!isSignedUp()) {
            M800UserPreferenceImpl preference =
                    (M800UserPreferenceImpl) M800SDK.getInstance().getUserPreference();
            if (preference != null) {
                preference.setLanguage(language);
            }

            connection.signUp(phoneNumber, regionCode, displayName,
                    languageCode, new PacketListener() {
                        @Override
                        public void onPacketFrom(String fromNode, ElvavoBaseIQ resultIQ) {
                            SdkLogger.debug(TAG, "Sign up completed");
                            broadcastEvent(M800Event.M800NotificationManagementSignupCompleted);
                            deliverIqResponse(resultIQ, wrappedCallback);
                        }

                        @Override
                        public void onPacketReceived(ElvavoBaseIQ iq) {

                            SdkLogger.debug(TAG, "Sign up error");
                            deliverPacketError(iq, wrappedCallback);
                            broadcastEvent(M800Event.M800NotificationManagementSignupFailed);
                        }
                    });
        } else {
            wrappedCallback.onError(
                    new M800Error(
                            M800Error.M800ErrorCode.Redundant.ordinal(),
                            "User has sign up already. Please do clear user data before sign up."));
        }

        SdkLogger.debug(TAG, "signup Exit");
    }

    /**
     * Maps each listed language to the code sent to the server; for example Simplified Chinese
     * gives "zh_cn" while Traditional Chinese gives plain "zh". Any constant not listed falls to
     * the default "en".
     */
    private static String toLanguageCode(M800Language language) {
        String languageCode;
        switch (language) {
            case M800LanguageArabic:
                languageCode = "ar";
                break;
            case M800LanguageEnglish:
                languageCode = "en";
                break;
            case M800LanguageEspanol:
                languageCode = "es";
                break;
            case M800LanguageFrench:
                languageCode = "fr";
                break;
            case M800LanguageIndonesian:
                languageCode = "id";
                break;
            case M800LanguageJapanese:
                languageCode = "ja";
                break;
            case M800LanguageKorean:
                languageCode = "ko";
                break;
            case M800LanguageSimplifiedChinese:
                languageCode = "zh_cn";
                break;
            case M800LanguageThai:
                languageCode = "th";
                break;
            case M800LanguageTraditionalChinese:
                languageCode = "zh";
                break;
            case M800LanguageVietnamese:
                languageCode = "vi";
                break;
            default:
                languageCode = "en";
                break;
        }
        return languageCode;
    }

    @Override
    public boolean connect() {
        SdkLogger.debug(TAG, "connect Enter");

        if (connection == null){
            initConnection();
        }

        String jid = getUserName();
        if (jid == null) {
            SdkLogger.debug(TAG, "Connect failed, no user name!");
            return false;
        }
        connection.connect(jid);

        return true;
    }

    @Override
    public void deactivateUser(M800ManagementCallback callback) {
        SdkLogger.info(TAG, "deactivateUser start");
        callback.complete(false,
                new M800Error(M800Error.M800ErrorCode.IllegalArgument, "Method deprecated"),
                null);
        SdkLogger.debug(TAG, "deactivateUser Exit");
    }

    /**
     * Adapts the internal Callback to M800ManagementCallback: success becomes complete(true, null,
     * null), so the parsed response map is dropped, and an error is passed through as
     * complete(false, err, null).
     */
    private Callback wrapCallback(final M800ManagementCallback callback) {
        return new Callback() {
            @Override
            public void onSuccess(Map<String, Object> result) {
                if (callback != null) {
                    callback.complete(true, null, null);
                }
            }

            @Override
            public void onError(M800Error err) {
                if (callback != null) {
                    callback.complete(false, err, null);
                }
            }
        };
    }

    @Override
    public void updatePushToken(@NonNull String pushRegistrationId, @NonNull PushType pushType,
                                M800ManagementCallback callback) {
        updatePushTokenInternal(pushRegistrationId, pushType, wrapCallback(callback));
    }

    @Override
    public void addConnectionListener(M800ManagementConnectionListener callback) {
        synchronized (connectionListeners) {
            connectionListeners.add(callback);
        }
    }

    @Override
    public void removeConnectionListener(M800ManagementConnectionListener callback) {
        synchronized (connectionListeners) {
            connectionListeners.remove(callback);
        }
    }

    @Override
    public boolean needKickUserForError(M800Error error) {
        return (error != null
                && error.getCode() == M800Error.M800ErrorCode.NotAuthorized.ordinal()
                && error.getDomain().equals(M800Error.M800ErrorDomain.Connect.name())) ? true : false;
    }

    @Override
    public String getUploadedPushToken(final PushType type) {
        String regId = null;
        if (type == PushType.JPUSH) {
            regId = ElvavoDatabase.Device.jpushPushToken.get();
        } else if (type == PushType.GCM) {
            regId = ElvavoDatabase.Device.gcmPushToken.get();
        }
        return regId;
    }

    @Deprecated
    @Override
    public void validateNumber(String number, String country, String language,
                               String channel, final M800ManagementCallback callback) {
        SdkLogger.info(TAG, "validateNumber number=" + number
                + " country=" + country
                + " language=" + language
                + " type=" + channel);
        callback.complete(false,
                new M800Error(M800Error.M800ErrorCode.IllegalArgument, "Method deprecated"),
                null);
        SdkLogger.debug(TAG, "validateNumber Exit");
    }

    @Deprecated
    @Override
    public void signupAdditionIdentity(String number, String countryCode, String language,
                                String type, boolean sms, boolean voice,
                                final M800ManagementCallback callback) {
        SdkLogger.info(TAG, "signupAdditionIdentity number=" + number
                + " countryCode=" + countryCode);
        callback.complete(false,
                new M800Error(M800Error.M800ErrorCode.IllegalArgument, "Method deprecated"),
                null);
        SdkLogger.debug(TAG, "signupAdditionIdentity Exit");
    }

    @Deprecated
    @Override
    public void removeAdditionIdentity(String number, String countryCode,
                                       final M800ManagementCallback callback) {
        SdkLogger.info(TAG, "removeAdditionIdentity number=" + number
                + " countryCode=" + countryCode);
        callback.complete(false,
                new M800Error(M800Error.M800ErrorCode.IllegalArgument, "Method deprecated"),
                null);
        SdkLogger.debug(TAG, "removeAdditionIdentity Exit");
    }

    @Override
    public void ignoreSystemVersionUpdate(int major, int minor, int patch) {
        ElvavoConnectImpl.saveIgnoredVersionUpgrade(major, minor, patch, serviceContext.getContext());
    }

    @Override
    public void setSystemVersionUpdateListener(final SystemUpdateListener listener) {
        if (listener == null) {
            // The upgrade listener is static on ElvavoConnectImpl, so the latest call replaces any
            // earlier listener for the whole process. Passing null clears it.
            ElvavoConnectImpl.setVersionUpgradeListener((VersionUpgradeListener) null);
        } else {
            // Each upgrade notice is copied field by field into a SystemUpdateInfoImpl on the
            // arriving thread, and only the listener call is posted to the main thread.
            ElvavoConnectImpl.setVersionUpgradeListener(new VersionUpgradeListener() {
                @Override
                public void onVersionUpgrade(MUMSVersionUpgrade update) {
                    final SystemUpdateInfoImpl result = new SystemUpdateInfoImpl();
                    result.setUpdateURL(update.getUpdateUrl());
                    result.setCritical(update.isCritical());
                    result.setReleaseNote(update.getReleaseNotes());
                    result.setMajorVersion(update.getMajor());
                    result.setMinorVersion(update.getMinor());
                    result.setPatchVersion(update.getPatch());
                    ServiceExecutor.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSystemUpdateReceived(result);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void clearAllUserData() {
        SdkLogger.info(TAG, "clearAllUserData-Enter()");
        disconnect();
        ElvavoDatabaseHelper.resetDatabase(serviceContext.getContext());
        initConnection();
        SdkLogger.info(TAG, "clearAllUserData-Exit()");
    }

    /**
     * Passes the code, source and message of the packet's error straight into deliverError; a null
     * callback means the packet is not read at all.
     */
    private void deliverPacketError(final ElvavoBaseIQ errorResponse, final Callback callback) {
        if (callback != null) {
            ElvavoPacketError error = errorResponse.getPacketError();

            deliverError(error.getCode(), error.getSource(), error.getMessage(), callback);
        }
    }

    /**
     * On success the response body is parsed as JSON into a Map and delivered; if parsing fails
     * the error carries INVALID_PACKET with source "Connect" and the raw body in its message.
     */
    private void deliverIqResponse(final ElvavoBaseIQ iqResponse, final Callback callback) {
        if (callback != null) {
            // A reply that is not a ElvavoResponseIQ is reported as INVALID_PACKET with source
            // "Connect", and the packet XML goes in the message.
            if (!(iqResponse instanceof ElvavoResponseIQ)) {
                deliverError(ElvavoError.INVALID_PACKET.code(), "Connect",
                        "Response is not MUMS response:" + iqResponse.toXML(), callback);
            } else {
                ElvavoResponseIQ mumsIq = (ElvavoResponseIQ) iqResponse;
                try {
                    Map<String, Object> response = JsonMapper.getMapper()
                            .readValue(mumsIq.getBody(), Map.class);
                    deliverResult(response, callback);
                } catch (Exception e) {
                    SdkLogger.debug(TAG, "Failed to handle IQ response", e);
                    deliverError(ElvavoError.INVALID_PACKET.code(), "Connect",
                            "Failed to parse MUMS response:" + mumsIq.getBody(), callback);
                }
            }
        }
    }

    /**
     * Returns the code from sendIQ when the channel is authenticated; a null iq gives UNKNOWN
     * without touching the connection, and a missing or unauthenticated channel gives
     * NETWORK_NOT_AVAILABLE. The connection is built first if needed, but a freshly built one has
     * not been authenticated, so that path returns NETWORK_NOT_AVAILABLE.
     */
    public int sendPacket(final ElvavoBaseIQ iq, final PacketListener listener) {
        int result = ElvavoError.UNKNOWN.code();
        if (iq != null) {
            if (connection == null) {
                initConnection();
            }
            ElvavoChannel channel = connection.getChannel();
            if (channel != null && channel.isAuthenticated()) {
                result = channel.sendIQ(iq, listener);
            } else {
                SdkLogger.error(TAG, "Connection is not valid");
                result = ElvavoError.NETWORK_NOT_AVAILABLE.code();
            }
        }
        return result;
    }

    /**
     * Turns connection events into two outputs: a local broadcast sent at once on the event
     * thread, and listener calls posted to the main thread. The posted runnables iterate
     * connectionListeners when they run, so listeners added in between are included.
     */
    private class ConnectionEventListener implements ConnectionListener {

        @Override
        public void onConnected() {
            // The session is reported once it is authenticated (onAuthenticated), not here.
        }

        @Override
        public void onAuthenticated(final String resource) {
            // The origin country of the rates is taken from the provisioning of this session.
            RateManagerImpl.clearRateCache();
            // Broadcasts the Connected state, then posts a single runnable that calls
            // onConnectedToM800 on every connection listener.
            broadcastEventWithState(
                    M800Event.M800NotificationManagementConnectionChanged,
                    M800ManagementConnectionState.M800ManagementConnectionConnected.ordinal(),
                    null,
                    null);
            synchronized (connectionListeners) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (M800ManagementConnectionListener listener : connectionListeners) {
                            listener.onConnectedToM800();
                        }
                    }
                });
            }
        }

        @Override
        public void onRetryAttempt(int attempt) {

        }

        @Override
        public void onDisconnected() {
            broadcastEventWithState(
                    M800Event.M800NotificationManagementConnectionChanged,
                    M800ManagementConnectionState.M800ManagementConnectionDisconnected.ordinal(),
                    null,
                    null);
            synchronized (connectionListeners) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (M800ManagementConnectionListener listener : connectionListeners) {
                            listener.onDisconnectedFromM800(new M800Error(M800Error.M800ErrorCode.None, ""));
                        }
                    }
                });
            }
        }

        @Override
        public void onRejected(String reason) {

        }

        @Override
        public void onReconnectFailed(final String reason) {
            broadcastEventWithState(
                    M800Event.M800NotificationManagementConnectionChanged,
                    M800ManagementConnectionState.M800ManagementConnectionDisconnected.ordinal(),
                    null,
                    reason);
            synchronized (connectionListeners) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (M800ManagementConnectionListener listener : connectionListeners) {
                            listener.onDisconnectedFromM800(new M800Error(M800Error.M800ErrorCode.None, reason));
                        }
                    }
                });
            }
        }

        @Override
        public void onFailed(ElvavoError error, String reason) {
            if (error.equals(ElvavoError.STREAM_NO_AUTHORIZED)) {
                broadcastEvent(M800Event.M800NotificationNotAuthorized);
                synchronized (connectionListeners) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (M800ManagementConnectionListener listener : connectionListeners) {
                                listener.onDisconnectedFromM800(
                                        new M800Error(M800Error.M800ErrorCode.NotAuthorized.ordinal(),
                                                M800Error.M800ErrorDomain.Connect.name(),
                                                "Not authorized user, please clear user data and sign-up again!"));
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onReconnecting() {
            broadcastEvent(M800Event.M800NotificationRealtimeResourceUpdated);
        }
    }

    /**
     * Acts as the connection's push filter: matches returns true when this class has consumed the
     * push itself (call, missed call, balance) and false when it was passed on to the notification
     * listeners.
     */
    private class RemoteNotificationListener implements NotificationFilter {

        @Override
        public boolean matches(final PushNotification notification) {
            return handleRemoteNotification(serviceContext.getContext(), notification);
        }
    }
}
