/*
 * Wraps an AccountConnection into the SDK's management API: signup and deactivation, push token
 * upload, extra identities, number validation, presence and connection control. initConnection
 * builds the connection from the SDK's stored settings and the chosen server, and registers the
 * handlers for connection events and remote pushes; it runs at construction and again after
 * deactivation or clearing user data. Each request goes to the connection with a listener whose
 * reply becomes a success or an M800Error, mostly posted to a main-thread handler. Connection
 * events become local broadcasts plus calls on connection listeners, and remote pushes go either
 * to the life cycle manager or to notification listeners.
 */
package com.m800.sdk.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.m800.sdk.IM800Management;
import com.m800.sdk.M800Error;
import com.m800.sdk.connect.AccountConnection;
import com.elvavo.ElvavoLog;
import com.elvavo.channel.ChannelConfiguration;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.channel.packet.ElvavoBaseIQ;
import com.elvavo.channel.packet.ElvavoPacketError;
import com.elvavo.channel.packet.ElvavoPresence;
import com.elvavo.channel.packet.ElvavoResponseIQ;
import com.elvavo.connect.impl.ElvavoConnectConfig;
import com.elvavo.connect.object.ConnectionListener;
import com.elvavo.connect.object.PacketListener;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoDatabaseHelper;
import com.elvavo.json.JsonMapper;
import com.elvavo.management.messages.MUMSNumberValidationResponse;
import com.elvavo.management.messages.enums.ValidationType;
import com.elvavo.notification.ElvavoPushNotificationType;
import com.elvavo.notification.NotificationFilter;
import com.elvavo.notification.PushNotification;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ElvavoStringUtils;

import java.util.Map;
import java.util.Set;

public class M800ManagementImpl implements IM800Management, CompletionCallbacks {
	/**
	 * Log tag used by every SdkLogger call here except the exit log of clearAllUserData, which
	 * repeats the same string literally.
	 */
	private static final String Category = "M800SDK.Management";
	/**
	 * Read only inside initConnection, so a change takes effect at the next construction,
	 * deactivation or clearAllUserData, not on a live connection.
	 */
	public static SDKManagementServer server = SDKManagementServer.Production;
	/**
	 * Replaced by initConnection each time it runs, so callers must not hold on to an old instance
	 * after deactivate or clearAllUserData.
	 */
	protected AccountConnection elvavoConnection;
	private final M800SDKImpl context;
	/**
	 * Copy-on-write sets let the posted loops in handleRemoteNotification and
	 * ConnectionEventHandler iterate while listeners are added or removed on other threads.
	 */
	private final Set<M800NotificationListener> notificationListeners;
	/**
	 * Built on the application's main looper and used for listener dispatch; request callbacks
	 * instead go through the SDK's own main handler.
	 */
	private final Handler mainHandler;
	private final Set<M800ManagementConnectionListener> connectionListeners;

	public M800ManagementImpl(final M800SDKImpl sdk) {
		this.context = sdk;
		this.notificationListeners = Sets.newCopyOnWriteArraySet();
		this.connectionListeners = Sets.newCopyOnWriteArraySet();
		mainHandler = new Handler(sdk.getContext().getMainLooper());
		// The connection must exist before freshStartup is set, since every other method here
		// dereferences elvavoConnection.
		initConnection();
		ElvavoDatabase.ProvisionSettings.freshStartup.set(true);
	}

	private void initConnection(){
		ElvavoConnectConfig config = new ElvavoConnectConfig(context.getContext());
		// Stores debug level 2 and then reads it back, so the log level always follows the stored
		// setting.
		ElvavoDatabase.SdkSettings.debugLevel.set(2);
		ElvavoLog.setLogLevel(ElvavoDatabase.SdkSettings.debugLevel.getInt());
		config.saveApplication(context.applicationVersion, context.applicationIdentifier, context.applicationKey);
		config.saveServerConfig(context.developerKey, context.capabilities, context.defaultCarrier, context.carrier, context.capabilitiesSignature);
		config.setAnalyticsEnabled(false);
		config.setPushEnabled(true);
		// Connection starts inactive, with sync off and roster off; connect() later starts a
		// session for the stored user.
		config.setActive(false);
		config.setSyncEnabled(false);
		config.setRosterDisabled(true);
		ElvavoDatabase.SdkSettings.signupServer.set(server.host);
		ElvavoDatabase.SdkSettings.signupServerBk.set(server.host_bk);
		ElvavoDatabase.SdkSettings.signupServerPort.set(server.port);
		// The backup port reuses server.port, so primary and backup hosts share one port.
		ElvavoDatabase.SdkSettings.signupServerPortBk.set(server.port);
		ElvavoDatabase.SdkSettings.signupServerTlsEnabled.set(server.tls);
		SdkLogger.info(Category, "Signup Server is:" + server.host + ":" + server.port);
		elvavoConnection = new AccountConnection(config);
		// Both handlers are inner classes, so they reach this instance's listener sets and
		// broadcast helpers.
		elvavoConnection.addConnectionCallback(new ConnectionEventHandler());
		elvavoConnection.addNotificationListener(new RemoteNotificationHandler());
	}

	public String getUsername() {
		return ElvavoDatabase.UserSettings.getCurrentUserId();
	}

	/* package */String getJid() {
		// Joins the stored user id and the carrier setting with '@'; either part may be null and
		// is then joined as the text "null".
		return getUsername() + "@" + getDomain();
	}

	public String getDisplayName() {
		return Keys.NetworkKeys.networkDisplayNameKey.getString();
	}
	
	/* package */ String getPassword() {
		return ElvavoDatabase.UserSettings.getCurrentUserPassword();
	}
	
	/* package */ boolean hasCredentials(){
		// TextUtils.isEmpty treats null as empty, so a missing token, user id or password each
		// make this false.
		String token = ElvavoDatabase.UserSettings.getCurrentUserToken();
		String userId = ElvavoDatabase.UserSettings.getCurrentUserId();
		String password = ElvavoDatabase.UserSettings.getCurrentUserPassword();
		return !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(token) && !TextUtils.isEmpty(password);
	}
	
	public String getDomain() {
		return ElvavoDatabase.SdkSettings.carrier.get();
	}
	
	/**
	 * Posts to the SDK main handler so callers always see success on the main thread; a null
	 * callback makes this a no-op.
	 */
	private void notifySuccess(final Map<String, Object> result, final Callback callback) {
		if(callback != null) {
			context.getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					// Exceptions from the callback are caught and logged so a faulty caller cannot
					// break the main looper.
					try {
						callback.onSuccess(result);
					} catch (Exception e) {
						SdkLogger.warn(Category, "Throw exception from callback.", e);
					}
				}
			});
		} 
	}
	
	private void notifyFailure(final int code, final String domain, final String message, final Callback callback) {
		if(callback != null) {
			context.getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					try {
						// Builds the M800Error inside the Runnable, from the code, domain and
						// message captured when posting.
						callback.onError(new M800Error(code, domain, message));
					} catch (Exception e) {
						SdkLogger.warn(Category, "Throw exception from callback.", e);
					}
				}
			});
		}
	}
	
	private void signupWithNetworkId(final String networkId, final String displayName, final String language, final CompletionCallbacks.Callback callback) {
		SdkLogger.debug(Category, "signup Enter");
		SdkLogger.info(Category, "signup params: sourceNetworkId:" + networkId + " displayName:" + displayName + " language:" + language);
		// Null networkId or language throws NullPointerException before any request is sent.
		Preconditions.checkNotNull(networkId);
		Preconditions.checkNotNull(language);
		final String packageKey = context.getContext().getPackageName();
		elvavoConnection.signUp(networkId, displayName, language, "2.4.5", packageKey, new AccountConnection.ResponseCallback() {
			@Override
			public void onSuccess(Map<String, Object> response){
				SdkLogger.debug(Category, "Signup Completed");
				Keys.NetworkKeys.networkIdKey.setString(networkId);
				Keys.NetworkKeys.networkDisplayNameKey.setString(displayName);
				Keys.NetworkKeys.networkLanguageKey.setString(language);
				broadcastEvent(M800Event.M800NotificationManagementSignupCompleted);
				if (callback != null) {
					callback.onSuccess(response);
				}
			}
			@Override
			public void onError(int code, String domain, String message) {
				SdkLogger.debug(Category, "Signup Failed. Code=" + code + " Domain=" + domain + " Message=" + message);
				broadcastEvent(M800Event.M800NotificationManagementSignupFailed);
				notifyFailure(code, domain, message, callback);
			}
		});
		SdkLogger.debug(Category, "signup Exit");
	}

	public void deactivate(final Callback callback) {
		SdkLogger.debug(Category, "deactivateUser Enter");
		//(re)use the login name for deactivate user
		String username = ElvavoStringUtils.extractUsername(ElvavoDatabase.UserSettings.currentUser.get());
		elvavoConnection.deactivate(username, new AccountConnection.ResponseCallback() {
			@Override
			public void onSuccess(Map<String, Object> response){
				elvavoConnection.dispose();
				ElvavoDatabaseHelper.resetDatabase(null);
				initConnection();
				SdkLogger.debug(Category, "Deactivate Completed");
				notifySuccess(response, callback);
			}
			@Override
			public void onError(int code, String domain, String message) {
				SdkLogger.debug(Category, "Deactivated Failed");
				notifyFailure(code, domain, message, callback);
			}
		});
		SdkLogger.debug(Category, "deactivateUser Exit");
	}
	
	private void updatePushTokenInternal(final String token, final PushType type, final Callback callback) {
		SdkLogger.debug(Category, "updatePushToken Enter");
		// Checked again here although the public method marks both arguments NonNull; the error is
		// reported at once on the caller's thread.
		if(type == null || TextUtils.isEmpty(token)) {
			callback.onError(new M800Error(M800Error.M800ErrorCode.IllegalArgument,"Push type or token is empty!"));
			return;
		}
		String username = ElvavoStringUtils.extractUsername(ElvavoDatabase.UserSettings.currentUser.get());
		// Stays null for any PushType other than JPUSH or GCM and is passed on as null.
		String pushType = null;
		
		if (type == PushType.JPUSH) {
			pushType = AccountConnection.PUSH_TYPE_JPUSH;
		} else if (type == PushType.GCM) {
			pushType = AccountConnection.PUSH_TYPE_GCM;
		}

		// Rebuilds the connection if it is missing before the request is sent.
		if (elvavoConnection == null) {
			initConnection();
		}
		PacketListener listener = new PacketListener() {
			// In every listener here onPacketFrom carries the server reply and onPacketReceived
			// carries an error packet.
			@Override
			public void onPacketFrom(String address, ElvavoBaseIQ packet) {
				SdkLogger.debug(Category, "Update PushToken Completed");
				handleResponseBody(packet, callback);		
			}
			@Override
			public void onPacketReceived(ElvavoBaseIQ packet) {
				SdkLogger.debug(Category, "Update PushToken Failed");
				handleErrorPacket(packet, callback);
			}
		};
		elvavoConnection.updatePushToken(username, token, pushType, listener);
		SdkLogger.debug(Category, "updatePushToken Exit");		
	}

	@Override
	public boolean connect() {
		SdkLogger.debug(Category, "connect Enter");
		boolean canHandleExistingTask = false;
		String username = getUsername();
		if(username != null) {
			elvavoConnection.connect(username);
			canHandleExistingTask = true;
		} else {
			SdkLogger.debug(Category, "Connect failed, no user");
		}
		return canHandleExistingTask;		
	}
	
	@Override
	public void disconnect() {
		SdkLogger.debug(Category, "disconnect Enter");
		// disconnect() of the connection forces a reconnection; this one only disconnects.
		elvavoConnection.disconnectInBackground();
		SdkLogger.debug(Category, "disconnect Exit");		
	}
	
	@Override
	public boolean isConnected() {
		return elvavoConnection.isConnected();			
	}

	@Override
	public void goOnline() {
		SdkLogger.debug(Category, "goOnline Enter");
		ElvavoPresence presence = new ElvavoPresence();
		elvavoConnection.sendPresence(presence);
		SdkLogger.debug(Category, "goOnline Exit");		
	}

	@Override
	public void goOnline(String status) {
		SdkLogger.debug(Category, "goOnine(status) Enter");
		ElvavoPresence presence = new ElvavoPresence();
		presence.setType(ElvavoPresence.Type.available);
		presence.setStatus(status);
		elvavoConnection.sendPresence(presence);
		SdkLogger.debug(Category, "goOnline(status) Exit");		
	}
	
	@Override
	public void goOffline() {
		SdkLogger.debug(Category, "goOffline Enter");
		ElvavoPresence presence = new ElvavoPresence();
		presence.setType(ElvavoPresence.Type.unavailable);
		elvavoConnection.sendPresence(presence);
		SdkLogger.debug(Category, "goOffline Exit");		
	}

	@Override
	public M800ManagementConnectionState getConnectionState() {
		return isConnected() ? M800ManagementConnectionState.M800ManagementConnectionConnected
				: M800ManagementConnectionState.M800ManagementConnectionDisconnected;
	}
	
	@Override
	public void addNotificationListener(M800NotificationListener listener) {
		SdkLogger.debug(Category, "addNotificationListener Enter");
		// The set already ignores duplicates; the check only keeps the completion log from firing
		// for a listener that is already present.
		if(!notificationListeners.contains(listener)) {
			notificationListeners.add(listener);
			SdkLogger.debug(Category, "AddNotificationDelegate Completed");
		}
		SdkLogger.debug(Category, "addNotificationListener Exit");
	}
	
	@Override
	public void removeNotificationListener(M800NotificationListener listener) {
		SdkLogger.debug(Category, "removeNotificationListener Enter");
		notificationListeners.remove(listener);
		SdkLogger.debug(Category, "RemoveNotificationDelegate Completed");
		SdkLogger.debug(Category, "removeNotificationListener Exit");
	}

	// Call notifications are forwarded to the life cycle manager and always count as handled;
	// other notifications go to the listeners and count as handled only if they are custom.
	private boolean handleRemoteNotification(final Context context, final PushNotification pushNotification) {
		// The context parameter is the one given by the notification filter; this.context below is
		// the SDK instance.
		SdkLogger.info(Category, "Received M800 remote notification:" + pushNotification.getBundle());
	
		boolean isCustomNotification = false;
		boolean handled = true;

		if (pushNotification.getPushType().equals(ElvavoPushNotificationType.IncomingCall)) {
			SdkLogger.info(Category, "received incoming call notification via IM push.");
			Intent intent = new Intent();
			intent.putExtras(pushNotification.getBundle());
			intent.setAction(ElvavoPushNotificationType.IncomingCall.getBroadCastAction(context));
			LifeCycleManager lcm = (LifeCycleManager) this.context.getLifeCycleManager();
			// Incoming and missed calls are repackaged as intents with the push bundle and the
			// type's broadcast action, and listeners are not told of them.
			lcm.processRemotePush(context, intent);
		} else if (pushNotification.getPushType().equals(ElvavoPushNotificationType.MissedCall)) {
			SdkLogger.info(Category, "received missed call notification via IM push.");
			Intent intent = new Intent();
			intent.putExtras(pushNotification.getBundle());
			intent.setAction(ElvavoPushNotificationType.MissedCall.getBroadCastAction(context));
			LifeCycleManager lcm = (LifeCycleManager) this.context.getLifeCycleManager();
			lcm.processRemotePush(context, intent);
		} else {
			// Only pushes of type UNKNOWN are checked for custom; e.g. a bundle "type" of "Custom"
			// lowercases to "custom" and makes the push handled, while any known non-call type
			// still reaches listeners but returns false.
			if (pushNotification.getPushType().equals(ElvavoPushNotificationType.UNKNOWN)) {
				String pushType = pushNotification.getBundle().getString("type");
				if (pushType != null) {
					String lowercasePushType = pushType.toLowerCase();
					if (lowercasePushType.equals("custom")) {
						isCustomNotification = true;
					}
				}
				SdkLogger.info(Category, "isCustomNotification " + String.valueOf(isCustomNotification));
			}
			handled = isCustomNotification;
			for (final M800NotificationListener listener : notificationListeners) {
				// Each listener gets its own posted Runnable, so one listener throwing is logged
				// and does not stop the others.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							listener.onMessage(context, pushNotification.getBundle());
						} catch (Exception e) {
							SdkLogger.warn(Category, "Exception caused by M800NotificationListener:" + String.valueOf(listener), e);
						}
					}
				});
			}
		}
		// This value is returned as the NotificationFilter match result by
		// RemoteNotificationHandler.
		return handled;
	}

	/**
	 * Sends only within the app through LocalBroadcastManager, tagging the intent with the stored
	 * current user; a null event sends nothing.
	 */
	private void broadcastEvent(M800Event ev) {
		if (null != ev) {
			SdkLogger.info(Category, "<BroadcastNotification> " + ev.getAction(context.getContext()));
			Intent intent = new Intent(ev.getAction(context.getContext()));
			intent.putExtra("com.m800.sdk.notification.key.username", ElvavoDatabase.UserSettings.currentUser.get());		
			LocalBroadcastManager.getInstance(context.getContext()).sendBroadcast(intent);
		}
	}

	private void broadcastEventWithState(M800Event ev, int state, Bundle bundle, String errorCode) {
		if (null != ev) {
			SdkLogger.info(Category, "<BroadcastNotification> " + ev.getAction(context.getContext()));
			Intent intent = new Intent(ev.getAction(context.getContext()));
			intent.putExtra("com.m800.sdk.notification.key.username", ElvavoDatabase.UserSettings.currentUser.get());
			// The state extra is the ordinal of M800ManagementConnectionState, so receivers must
			// compare against ordinal() values.
			intent.putExtra("com.m800.sdk.notification.key.state", state);
			// The data and error extras are added only when given, so receivers must allow them to
			// be absent.
			if (bundle != null) {
				intent.putExtra("com.m800.sdk.notification.key.data", bundle);
			}
			if (errorCode != null) {
				intent.putExtra("com.m800.sdk.notification.key.error", errorCode);
			}
			LocalBroadcastManager.getInstance(context.getContext()).sendBroadcast(intent);
		}
	}
	
	public void onPause () {
		SdkLogger.debug(Category, "Enter ApplicationOnPause");
		elvavoConnection.applicationOnPause();
		SdkLogger.debug(Category, "ApplicationOnPause Completed");	
	}
	
	public void onResume (final Context context) {
		SdkLogger.debug(Category, "Enter ApplicationOnResume");
		elvavoConnection.applicationOnResume(context);
		SdkLogger.debug(Category, "ApplicationOnResume Completed");
	}

	private class RemoteNotificationHandler implements NotificationFilter {
		@Override
		public boolean matches(PushNotification notification) {
			return handleRemoteNotification(context.getContext(), notification);
		}
	}
	
	private class ConnectionEventHandler implements ConnectionListener {
		@Override
		public void onRetryAttempt(int attempts) {
		}	
	
		@Override
		public void onFailed(ElvavoError error, String message){
			if(error.equals(ElvavoError.STREAM_NO_AUTHORIZED)){
				broadcastEvent(M800Event.M800NotificationNotAuthorized);
				// The lock covers only posting; the loop runs later on the main thread over the
				// copy-on-write set.
				synchronized (connectionListeners) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							for(M800ManagementConnectionListener listener : connectionListeners) {
								// Built from the NotAuthorized ordinal and the Connect domain
								// name, exactly the pair that needKickUserForError returns true
								// for.
								listener.onDisconnectedFromM800(new M800Error(M800Error.M800ErrorCode.NotAuthorized.ordinal(), M800Error.M800ErrorDomain.Connect.name(), ""));
							}
						}
					});
				}
			}
		}

		@Override
		public void onConnected() {
			// The session is reported once it is authenticated (onAuthenticated), not here.
		}
	
		@Override
		public void onReconnecting() {
			// The connection fires this when its allocations (the realtime resources) change.
			broadcastEvent(M800Event.M800NotificationRealtimeResourceUpdated);
		}

		@Override
		public void onAuthenticated(String result) {
			// Broadcasts Connected before telling listeners, so local receivers and listeners both
			// see the change.
			broadcastEventWithState(M800Event.M800NotificationManagementConnectionChanged, M800ManagementConnectionState.M800ManagementConnectionConnected.ordinal(), null, null);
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
		public void onDisconnected() {
			broadcastEventWithState(M800Event.M800NotificationManagementConnectionChanged, M800ManagementConnectionState.M800ManagementConnectionDisconnected.ordinal(), null, null);
			synchronized (connectionListeners) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						for (M800ManagementConnectionListener listener : connectionListeners) {
							// An ordinary disconnect is reported with error code None and an empty
							// message, which needKickUserForError does not treat as a kick.
							listener.onDisconnectedFromM800(new M800Error(M800Error.M800ErrorCode.None, ""));
						}
					}
				});
			}
		}
	
		@Override
		public void onReconnectFailed(final String error) {
			// The reconnect error string goes into both the broadcast's error extra and each
			// listener's M800Error message.
			broadcastEventWithState(M800Event.M800NotificationManagementConnectionChanged, M800ManagementConnectionState.M800ManagementConnectionDisconnected.ordinal(), null, error);
			synchronized (connectionListeners) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						for (M800ManagementConnectionListener listener : connectionListeners) {
							listener.onDisconnectedFromM800(new M800Error(M800Error.M800ErrorCode.None, error));
						}
					}
				});
			}
		}

		@Override
		public void onRejected(String reason) {
		}
	} 

	@Override
	public void signup(String networkId, String displayName, M800Language language, M800ManagementCallback callback) {
		// The language enum becomes a code string before the shared network-id signup runs.
		signupWithNetworkId(networkId, displayName, languageCode(language), wrapCallback(callback));
	}
	
	/**
	 * Maps each language to the code the server gets, e.g. Simplified Chinese to "zh_cn" and
	 * Traditional Chinese to "zh"; a value with no case falls back to "en", and a null language
	 * throws NullPointerException at the switch.
	 */
	private static String languageCode(M800Language language) {
		String languageString;
		switch (language) {
		case M800LanguageArabic:
			languageString = "ar";
			break;
		case M800LanguageEnglish:
			languageString = "en";
			break;
		case M800LanguageEspanol:
			languageString = "es";
			break;
		case M800LanguageFrench:
			languageString = "fr";
			break;
		case M800LanguageIndonesian:
			languageString = "id";
			break;
		case M800LanguageJapanese:
			languageString = "ja";
			break;
		case M800LanguageKorean:
			languageString = "ko";
			break;
		case M800LanguageSimplifiedChinese:
			languageString = "zh_cn";
			break;
		case M800LanguageThai:
			languageString = "th";
			break;
		case M800LanguageTraditionalChinese:
			languageString = "zh";
			break;
		case M800LanguageVietnamese:
			languageString = "vi";
			break;
		default:
			languageString = "en";
			break;
		}
		return languageString;
	}
	
	@Override
	public void deactivateUser(M800ManagementCallback callback) {
		deactivate(wrapCallback(callback));
	}

	/**
	 * Adapts to the public callback: success becomes complete(true, null, null), dropping the
	 * response map, and errors are passed through; a null callback is tolerated.
	 */
	private CompletionCallbacks.Callback wrapCallback(final M800ManagementCallback callback) {
		return new CompletionCallbacks.Callback() {
			@Override
			public void onSuccess(Map<String, Object> response) {
				if (callback != null) {
					callback.complete(true, null, null);
				}
			}
			@Override
			public void onError(M800Error error) {
				if (callback != null) {
					callback.complete(false, error, null);
				}
			}
		};
	}

	@Override
	public void updatePushToken(@NonNull String token, @NonNull PushType type, M800ManagementCallback callback) {
		updatePushTokenInternal(token, type, wrapCallback(callback));
	}
	
	@Override
	public void addConnectionListener(M800ManagementConnectionListener listener) {
		synchronized (connectionListeners) {
			connectionListeners.add(listener);
		}
	} 
	
	@Override
	public void removeConnectionListener(M800ManagementConnectionListener listener) {
		synchronized (connectionListeners) {
			connectionListeners.remove(listener);
		}
	}
	
	@Override
	public boolean needKickUserForError(M800Error error) {
		// True only for a NotAuthorized code in the Connect domain, as built by
		// ConnectionEventHandler.onFailed.
		return (error != null 
				&& error.getCode() == M800Error.M800ErrorCode.NotAuthorized.ordinal() 
				&& error.getDomain().equals(M800Error.M800ErrorDomain.Connect.name()));
    }

	@Override
	public String getUploadedPushToken(PushType type) {
        // Null and JPUSH both return null; any other type returns the stored GCM token.
        if(type == null || type == PushType.JPUSH) {
            return null;
        } else {
            return ElvavoDatabase.ProvisionSettings.gcmPushToken.get();
        }
	}

	/**
	 * The callback must be non-null. The user id is the stored current user's. Without a
	 * user, the method fails at once on the caller's thread. Server replies are posted to the main
	 * handler.
	 */
	@Override
	public void signupAdditionIdentity(String identifier, String identifierType, String countryCode, String label,
									   boolean manual, boolean verified,
									   final M800ManagementCallback callback) {
		SdkLogger.info(Category, "signupAdditionIdentity number=" + identifier + " countryCode=" + identifierType);
		// User id is read from the database at call time, so a deactivation in progress can make
		// this fail.
		String userId = getUsername();
		if (Strings.isNullOrEmpty(userId)) {
			SdkLogger.error(Category, "signupAdditionIdentity ERROR: Not valid user existing.");
			callback.complete(false, new M800Error(M800Error.M800ErrorCode.IllegalState, "Not valid user existing."), null);
		} else {
			SdkLogger.info(Category, "signupAdditionIdentity username=" + userId);

			elvavoConnection.signUpAdditionIdentity(userId, identifier, identifierType,
												   countryCode, label, manual, verified,
												   new PacketListener() {
				@Override
				public void onPacketFrom(String from, ElvavoBaseIQ packet) {
					SdkLogger.info(Category, "signupAdditionIdentity succeeded.");
					context.getMainHandler().post(new Runnable() {
						@Override
						public void run() {
							callback.complete(true, null, null);
						}
					});
				}

				@Override
				public void onPacketReceived(ElvavoBaseIQ packet) {
					SdkLogger.error(Category, "signupAdditionIdentity failed.");
					// Code and error are captured on the reply thread and the M800Error is built
					// later on the main handler, in the MUMS domain.
					final ElvavoPacketError packetError = packet.getPacketError();
					final int errorCode = packetError.getCode();
					context.getMainHandler().post(new Runnable() {
						@Override
						public void run() {
							M800Error error = new M800Error(errorCode, M800Error.M800ErrorDomain.MUMS.name(),"Failed to signup Addition Identity:" + packetError.getMessage());
							callback.complete(false, error, null);
						}
					});
				}
			});
		}
	}

	@Override
	public void removeAdditionIdentity(String identifier, String identifierType, final M800ManagementCallback callback) {
		SdkLogger.info(Category, "removeAdditionIdentity number=" + identifier + " countryCode=" + identifierType);
		String userId = getUsername();
		if (Strings.isNullOrEmpty(userId)) {
			SdkLogger.error(Category, "removeAdditionIdentity ERROR: Not valid user existing.");
			callback.complete(false, new M800Error(M800Error.M800ErrorCode.IllegalState, "Not valid user existing."), null);
		} else {
			SdkLogger.info(Category, "removeAdditionIdentity username=" + userId);
			elvavoConnection.removeAdditionIdentity(userId, identifier, null, identifierType, false, true, new PacketListener() {
				@Override
				public void onPacketFrom(String from, ElvavoBaseIQ packet) {
					SdkLogger.info(Category, "removeAdditionIdentity succeeded.");
					context.getMainHandler().post(new Runnable() {
						@Override
						public void run() {
							callback.complete(true, null, null);
						}
					});
				}

				@Override
				public void onPacketReceived(ElvavoBaseIQ packet) {
					SdkLogger.info(Category, "removeAdditionIdentity failed.");
					// Only the error code is kept; the message sent to the caller is fixed text,
					// unlike signupAdditionIdentity.
					final int errorCode = packet.getPacketError().getCode();
					context.getMainHandler().post(new Runnable() {
						@Override
						public void run() {
							M800Error error = new M800Error(errorCode, M800Error.M800ErrorDomain.MUMS.name(), "Failed to remove Addition Identity");
							callback.complete(false, error, null);
						}
					});
				}
			});
		}
	}

	@Override
	public void validateNumber(String number, String country, String language, String type, final M800ManagementCallback callback) {
		SdkLogger.info(Category, "validateNumber number=" + number + " country=" + country + "language=" + language + "type=" + type);
		// Any type other than "SMS", in any case, selects IVR; a null type throws
		// NullPointerException before the request.
		ValidationType validationType = type.equalsIgnoreCase("SMS") ? ValidationType.SMS : ValidationType.IVR;
		elvavoConnection.requestNumberValidation(number, country, language, validationType, new PacketListener() {
			@Override
			public void onPacketFrom(String address, final ElvavoBaseIQ packet) {
				SdkLogger.info(Category, "validateNumber succeeded.");
				try {
					// A reply that is not an ElvavoResponseIQ throws here and, like a body that
					// fails to parse, ends in the catch below.
					ElvavoResponseIQ responseIq = (ElvavoResponseIQ)packet;
					MUMSNumberValidationResponse response = responseIq.parseBody(MUMSNumberValidationResponse.class);
					final String validateCode = response.getValidationRequestId();
					final Bundle data = new Bundle();
					// The server's validation request id is handed back under the key
					// "validateCode" in the Bundle.
					data.putString("validateCode", validateCode);
					context.getMainHandler().post(new Runnable() {
						@Override
						public void run() {
							callback.complete(true, null, data);
						}
					});
				} catch (Exception e) {
					// Uses the IllegalState ordinal as code and no domain argument, with the
					// reply's XML in the message.
					final M800Error error = new M800Error(M800Error.M800ErrorCode.IllegalState.ordinal(),
							"validateNumber error: cannot convert response:" + packet.toXML());
					context.getMainHandler().post(new Runnable() {
						@Override
						public void run() {
							callback.complete(false, error, null);
						}
					});
				}
			}

			@Override
			public void onPacketReceived(ElvavoBaseIQ packet) {
				SdkLogger.error(Category, "validateNumber failed.");
				final ElvavoPacketError packetError = packet.getPacketError();
				final int errorCode = packetError.getCode();
				context.getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						M800Error error = new M800Error(errorCode, M800Error.M800ErrorDomain.MUMS.name(), "Failed to validate number:" + packetError.getMessage());
						callback.complete(false, error, null);
					}
				});
			}
		});
	}

	/**
	 * @deprecated
	 */
	@Override
	public void signup(String identifier, String identifierType, String countryCode, M800Language language, M800ManagementCallback callback) {
		SdkLogger.debug(Category, "signup Enter");
		SdkLogger.info(Category, "signup params: phoneNumber:" + identifierType + " displayName:" + identifier + " language:" + language);
		// Fails at once on the caller's thread without sending anything; the callback must be
		// non-null.
		callback.complete(false, new M800Error(M800Error.M800ErrorCode.IllegalArgument, "Method deprecated"), null);
		SdkLogger.debug(Category, "signup Exit");
	}

	/**
	 * @deprecated
	 */
	@Override
	public void signup(String identifier, String identifierType, String countryCode, String authCode, M800Language language, M800ManagementCallback callback) {
		SdkLogger.debug(Category, "signup Enter");
		SdkLogger.info(Category, "signup params: phoneNumber:" + identifierType + " displayName:" + identifier + " language:" + language);
		// Same immediate IllegalArgument failure as the other deprecated overload, here with an
		// extra authCode that is ignored.
		callback.complete(false, new M800Error(M800Error.M800ErrorCode.IllegalArgument, "Method deprecated"), null);
		SdkLogger.debug(Category, "signup Exit");
	}

	@Override
	public void setSystemVersionUpdateListener(SystemUpdateListener listener) {
	}

	@Override
	public void ignoreSystemVersionUpdate(int apiVersionMajor, int apiVersionMinor, int apiVersionBuild) {
	}

	@Override
	public void  clearAllUserData() {
		SdkLogger.info(Category, "clearAllUserData-Enter()");
		// Disconnects first, then resets the database with the app context, clears the username on
		// the old channel configuration, and builds a new connection.
		this.disconnect();
		ElvavoDatabaseHelper.resetDatabase(context.getContext());
		// The channel belongs to the connection built before this call; initConnection below
		// replaces it.
		ChannelConfiguration config = elvavoConnection.getChannel().getConfiguration();
		if (null != config) {
			config.setUsername(null);
		}
		initConnection();
		SdkLogger.info("M800SDK.Management", "clearAllUserData-Exit()");
	}

	private void handleErrorPacket(ElvavoBaseIQ iq, Callback callback) {
		if(callback != null) {
			// Maps the packet error's code, source and message onto code, domain and message for
			// notifyFailure.
			ElvavoPacketError error = iq.getPacketError();
			notifyFailure(error.getCode(), error.getSource(), error.getMessage(), callback);
		}
	}
	
	private void handleResponseBody(ElvavoBaseIQ iq, Callback callback) {
		if(callback != null) {
			// Only response IQs carry a body this can read.
			if (iq instanceof ElvavoResponseIQ) {
				ElvavoResponseIQ response = (ElvavoResponseIQ) iq;
				try {
					@SuppressWarnings("unchecked")
					Map<String, Object> responseBody = JsonMapper.getMapper().readValue(response.getBody(), Map.class);
					notifySuccess(responseBody, callback);
				} catch (Exception e) {
					SdkLogger.debug(Category, "Failed to handle IQ response", e);
					notifyFailure(ElvavoError.INVALID_PACKET.code(), "Connect", "Cannot parse response body:" + iq.toXML(), callback);
				}
		
			} else {
				// A reply that is not a ElvavoResponseIQ fails with INVALID_PACKET in the "Connect"
				// domain, with its XML in the message.
				notifyFailure(ElvavoError.INVALID_PACKET.code(), "Connect", "Response is not MUMS response:" + iq.toXML(), callback);
			}
		}
	}
	
	/**
	 * Returns UNKNOWN for a null packet and NETWORK_NOT_AVAILABLE when the channel is missing or
	 * not connected; only then is the listener dropped without a call.
	 */
	public int sendPacket(ElvavoBaseIQ packet, PacketListener listener) {
		int result = ElvavoError.UNKNOWN.code();
		if(packet != null) {
			ElvavoChannel channel = elvavoConnection.getChannel();
			if(channel != null && channel.isConnected()) {
				// Otherwise the result is whatever the channel's sendIQ returns for this packet.
				result = channel.sendIQ(packet, listener);
			} else {
				SdkLogger.error(Category, "Connection is not valid");
				result = ElvavoError.NETWORK_NOT_AVAILABLE.code();
			}
		}
		return result;
	}
}
