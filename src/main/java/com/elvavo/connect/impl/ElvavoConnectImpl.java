/*
 * Builds and owns the client's XMPP channel, connects it on a worker thread, and relays channel
 * events to the registered ConnectionListener callbacks. One static instance is kept: building a
 * new object disposes the previous one, and after dispose no new channel is created. Profile
 * queries and updates, presence and the ElvavoMe preference are sent as IQ or presence packets
 * over the lazily created channel, and their results are written to the local database. Profile
 * media uploads and deletions go through FileUpload and FileSharing and then update the stored
 * user profile. Allocation pushes and VoIP setting changes both end in onAllocationUpdated, which
 * forces a reconnection; static fields also keep a CA certificate file and a version-upgrade
 * notice for a listener that may register later.
 */
package com.elvavo.connect.impl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.m800.sdk.IM800Message;
import com.elvavo.ElvavoLog;
import com.elvavo.account.ContactSyncAdapter;
import com.elvavo.account.ContactSyncTask;
import com.elvavo.channel.ChannelConfiguration;
import com.elvavo.channel.ChannelEventListener;
import com.elvavo.channel.ChannelListener;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.channel.ElvavoJid;
import com.elvavo.channel.XMPPServerInfo;
import com.elvavo.channel.XmppChannel;
import com.elvavo.channel.packet.ElvavoPresence;
import com.elvavo.channel.packet.ElvavoBaseIQ;
import com.elvavo.channel.packet.ElvavoRequestIQ;
import com.elvavo.channel.packet.ElvavoResponseIQ;
import com.elvavo.channel.packet.FileAllocateIQ;
import com.elvavo.channel.packet.AllocationsIQ;
import com.elvavo.channel.packet.filetransfer.FileServerConfigPacket;
import com.elvavo.channel.packet.filetransfer.FileServerType;
import com.elvavo.channel.packet.filter.ClassFilter;
import com.elvavo.chat.GroupChatRoom;
import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.chat.MessageElementFactory;
import com.elvavo.chat.MessageListener;
import com.elvavo.connect.ConnectionHandler;
import com.elvavo.connect.ElvavoConnection;
import com.elvavo.connect.object.ConnectionListener;
import com.elvavo.connect.object.ErrorPacketListener;
import com.elvavo.connect.object.PacketErrorSource;
import com.elvavo.connect.object.PacketListener;
import com.elvavo.database.BlockedUserTable;
import com.elvavo.database.DbRecord;
import com.elvavo.database.DatabaseFactory;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.RecordManager;
import com.elvavo.database.SettingDb;
import com.elvavo.database.UserProfileTable;
import com.elvavo.filetransfer.FileServer;
import com.elvavo.filetransfer.FileSharing;
import com.elvavo.filetransfer.FileSource;
import com.elvavo.filetransfer.FileTransferCallback;
import com.elvavo.filetransfer.FileUpload;
import com.elvavo.filetransfer.TransferCallback;
import com.elvavo.management.messages.MUMSGetUserProfileRequest;
import com.elvavo.management.messages.MUMSGetUserProfileResponse;
import com.elvavo.management.messages.MUMSUpdateUserProfileRequest;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation;
import com.elvavo.management.messages.dto.MUMSProfileQuery;
import com.elvavo.management.messages.dto.MUMSProfileQueryResponse;
import com.elvavo.management.messages.dto.MUMSVersionUpgrade;
import com.elvavo.notification.NotificationFilter;
import com.elvavo.notification.PushNotification;
import com.elvavo.notification.VersionUpgradeListener;
import com.elvavo.roster.ElvavoRosterImpl;
import com.elvavo.roster.RosterPresenceListener;
import com.elvavo.roster.RosterPresenceManager;
import com.elvavo.type.ElvavoError;
import com.elvavo.type.UserProfile;
import com.elvavo.utils.BackgroundTask;
import com.elvavo.utils.ElvavoNetworkUtil;
import com.elvavo.utils.ElvavoStringUtils;
import com.elvavo.utils.ServiceExecutor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;

/**
 * Listens to its own channel, registered in createChannel, and to all channels through the global
 * listener added in the constructor and removed in reset.
 */
public class ElvavoConnectImpl extends Binder implements ChannelListener, ChannelEventListener, ElvavoConnection {
	/**
	 * Elapsed-realtime millisecond stamp of the last disconnect that was allowed through. It is
	 * static, so the 10-second window in disconnect applies across instances.
	 */
	private static long lastResumeTime = -1;
	
	/**
	 * Set and read only through the static accessors below; null is accepted.
	 */
	private static File caCertFile = null;
	private static VersionUpgradeListener versionUpgradeListener = null;
	/**
	 * Holds an upgrade that arrived while no listener was set, or a critical upgrade that stays
	 * after delivery so it can be delivered again to the next listener.
	 */
	private static MUMSVersionUpgrade pendingVersionUpgrade = null;
	
	/**
	 * Replaced by each constructor call and cleared only by releaseInstance.
	 */
	private static ElvavoConnectImpl instance = null;
	protected ApplicationDaemon connectionManager;
	protected final ElvavoRosterImpl roster;
	protected final RosterPresenceListener presenceHandler;
	protected final RosterPresenceManager presenceStorage;
	protected ReconnectionManager sessionManager;
	protected final FileSharing fileServerUploader;
	protected final FileUpload fileUpload;
	/**
	 * Once true, it never goes back to false: createChannel and connect return early, and the
	 * connection events stop starting reconnection.
	 */
	protected AtomicBoolean disposed = new AtomicBoolean(false);
	/**
	 * Copy-on-write, so the event methods can iterate while callbacks are added or removed from
	 * other threads. reset empties it.
	 */
	protected final Set<ConnectionListener> connectionCallbacks = Sets.newCopyOnWriteArraySet();
	private ElvavoConnectConfig config;
	/**
	 * Null until the first getChannel call, and set back to null by dispose.
	 */
	private ElvavoChannel channel = null;
	private Set<NotificationFilter> notificationListeners = Sets
			.newCopyOnWriteArraySet();
	/**
	 * Holds this object only weakly. It is registered for Setting records in the constructor and
	 * unregistered in dispose.
	 */
	protected VoipConfigListener voipListener = new VoipConfigListener(this);

	public ElvavoConnectImpl(ElvavoConnectConfig config) {
		// Must be assigned first, because getContext on the next step reads the config.
		this.config = config;

		// Ensure ServiceExecutor is initialized
		ServiceExecutor.init(getContext());

		// Registered before any channel exists, so global channel events reach this object from
		// the start.
		ElvavoChannel.addGlobalListener(this);
		// Handles application resume and pause events
		connectionManager = new ApplicationDaemon(this);
		// Roster handler

		// Roster components are not created when the roster is disabled
		if (!config.isRosterDisabled()) {
			// All three roster fields are final, so both branches must assign them; callers of
			// getConnectionHandler, getRosterManager and getPresenceStorage get null when the
			// roster is disabled.
			roster = new ElvavoRosterImpl(this);
			this.presenceHandler = new RosterPresenceListener(this);
			this.presenceStorage = new RosterPresenceManager(this);
		} else {
			roster = null;
			presenceHandler = null;
			presenceStorage = null;
		}

		// Monitor the connection channel status
		this.sessionManager = new ReconnectionManager(this);

		// FileSharing serves deleteMedia, and FileUpload serves startUpload.
		this.fileServerUploader = new FileSharing(this);
		this.fileUpload = new FileUpload(this);

		// Setting-table changes reach VoipConfigListener, which forces a reconnect for VoIP
		// settings.
		RecordManager.addListener(ElvavoTable.Setting, voipListener);

		// Only one instance is kept; the previous one is disposed.
		if (instance != null) {
			ElvavoLog.info("Dispose a previous ElvavoConnect.");
			// The previous object is disposed only after this one is fully built. Its dispose
			// calls reset, which removes only that object's global listener and leaves the one
			// added above in place.
			instance.dispose();
		}
		instance = this;
	}

	/**
	 * Throws NullPointerException instead of returning null, both before the first construction
	 * and after releaseInstance.
	 */
	public static ElvavoConnectImpl getInstance() {
		if (instance == null) {
			throw new NullPointerException(
					"ElvavoConnectImpl has not been initiated");
		}
		return instance;
	}

	/**
	 * Only drops the static reference. The object is not disposed, and its listeners and channel
	 * stay active.
	 */
	public static void releaseInstance() {
		instance = null;
	}

	public static void setElvavoCaCert(@Nullable File certFile) {
		caCertFile = certFile;
		ElvavoLog.debug("setElvavoCACert : " + caCertFile);
	}

	public static File getElvavoCaCert() {
		return caCertFile;
	}

	/**
	 * Creates the channel on first use with double-checked locking. The inner block and
	 * createChannel both lock this object, so only one channel is built at a time. If
	 * createChannel throws, the error is logged and null is returned. If it returns null because
	 * the object is disposed, the field stays null and the next call tries again.
	 */
	@Override
	@Nullable
	public ElvavoChannel getChannel() {
		if (channel == null) {
			synchronized (this) {
				if (channel == null) {
					try {
						channel = createChannel();
					} catch (Exception error) {
						ElvavoLog.error("ElvavoConnect", error.getMessage(), error);
					}
				}
			}
		}

		return channel;
	}

	/**
	 * Turns each provisioned instance allocation into an XMPPServerInfo, keeping list order, and
	 * installs them as the main servers. With a null or empty list nothing is set, so only the
	 * fallback servers added in createChannel apply. For example, two allocations give two main
	 * servers, listed before the host/port and proxy fallbacks.
	 */
	protected void applyAllocations(final ChannelConfiguration configuration) {
		final List<MUMSInstanceAllocation> allocations = config.getInstanceAllocations();
		if (allocations != null && !allocations.isEmpty()) {
			final List<XMPPServerInfo> servers = Lists.newArrayListWithExpectedSize(allocations.size());
			for (final MUMSInstanceAllocation allocation : allocations) {
				servers.add(new XMPPServerInfo(allocation.getHost(), allocation.getPort(), allocation.getProtocol()));
			}

			configuration.setMainServers(servers);
		}
	}

	/**
	 * Copies every stored connection setting into a new ChannelConfiguration and builds the
	 * channel with the message, roster and allocation-push listeners. Returns null once disposed.
	 */
	private synchronized ElvavoChannel createChannel() {
		if (disposed.get()) {
			ElvavoLog.debug("This ElvavoConnect has been disposed.");
			return null;
		}

		final ElvavoChannel channel;

		ChannelConfiguration configuration = new ChannelConfiguration();
		applyAllocations(configuration);
		configuration.setUseSsl(config.isSecureConnection());
		// Fallback servers are added in this order: the configured host and port first, then the
		// proxy host and port.
		configuration.addFallbackServer(config.getHostName(),
				config.getPortNumber());
		configuration
				.addFallbackServer(config.getProxyHost(), config.getProxyPort());
		configuration.setServerOverride(config.createApplication()
				.getApplicationKey());
		configuration.setDomain(config.getUnregisteredId());
		configuration.setResource(config.getEncryptedPassword());
		configuration.setClientId(config.getDeviceInfoId());
		configuration.setPassword(config.getCarrier());
		configuration.setConnectTimeout(config.getConnectionTimeout());

		// The username is set only when the formatted token is non-empty, so a null or empty token
		// leaves the configuration's default in place.
		String token = config.getFormattedLoginToken();
		if (token != null && !token.isEmpty())
			configuration.setUsername(token);

		// The token slot holds the stored password (see ElvavoConnectConfig.getUserName).
		configuration.setToken(config.getUserName());

		// The value comes back from onEventMessage, which stores the channel's client name through
		// setPassword after each authentication; the next channel built here reuses it.
		String clientName = config.getPassword();
		if (clientName != null && !clientName.isEmpty())
			configuration.setClientName(clientName);

		// These device-verification values are passed to the configuration without checks, null
		// included.
		String verify_capabilities = ElvavoDatabase.verifyDeviceSettings.verityCapabilities
				.b();
		String verify_sig = ElvavoDatabase.verifyDeviceSettings.verifyCapsig
				.b();
		String verify_expires = ElvavoDatabase.verifyDeviceSettings.verityExpires
				.b();
		String verify_login_name = ElvavoDatabase.verifyDeviceSettings
				.getDeviceSecret();

		configuration.setSignUpVersion(verify_capabilities);
		configuration.setSessionSignature(verify_sig);
		configuration.setSessionExpiry(verify_expires);
		configuration.setLoginName(verify_login_name);

		// A null roster packet listener is passed when the roster is disabled.
		channel = new ElvavoChannel(configuration,
				MessageListener.getInstance(this),
				(roster != null ? roster.getPacketListener() : null),
				new AllocationPushListener());

		channel.addChannelListener(this);

		// Presence packets are passed to the roster presence handler
		ClassFilter filter = new ClassFilter(Presence.class);
		// Without a presence handler, presence packets get no class-filtered listener here.
		if (presenceHandler != null) {
			channel.addListener(presenceHandler, filter);
		}

		return channel;
	}

	@Override
	public ElvavoConnectConfig getConnectionSettings() {
		return config;
	}

	/**
	 * Returns at once. The connection runs on a new, named thread, so each call starts another
	 * thread. Errors such as a null username or missing channel are only logged from that thread.
	 */
	public void connect(final String username) {
		if (disposed.get()) {
			ElvavoLog.debug("This ElvavoConnect has been disposed.");
			return;
		}

		Thread connectThread = new Thread(new Runnable() {
			@Override
			public void run() {

				if (username == null) {
					ElvavoLog.wtf("username is null!!! Please check your code!!!");
					return;
				}

				// These three settings values, as they stand, become the remaining arguments to
				// channel.connect.
				String jid = config.getCarrier();
				String host = ElvavoConnectImpl.this.getConnectionSettings()
						.getUserName();
				String pass = ElvavoConnectImpl.this.getConnectionSettings()
						.getPassword();

				// getChannel may create the channel here; it returns null once the object has been
				// disposed.
				ElvavoChannel channel = ElvavoConnectImpl.this.getChannel();
				if (channel == null) {
					ElvavoLog.wtf("Channel is null!!! How to connect?!");
					return;
				}

				channel.connect(username, jid, host, pass);

			}
		});
		connectThread.setName("ElvavoConnect connecting...");
		connectThread.start();

	}

	/**
	 * Both arguments must be non-null or a NullPointerException is thrown before anything is
	 * stored. The password is stored with setUserName, and the connect thread reads it back with
	 * getUserName and passes it as the third argument to channel.connect.
	 */
	public void connect(String username, String password) {
		Preconditions.checkNotNull(password,
				"connect:password cannot be null!");
		Preconditions
				.checkNotNull(username, "connect:username cannot be null!");
		getConnectionSettings().setUserName(password);
		connect(username);
	}

	/**
	 * Acts only when a channel already exists; unlike isConnected, it never creates one. The
	 * disconnect runs on the shared executor.
	 */
	public void disconnectInBackground() {
		if (channel != null) {
			new BackgroundTask() {
				@Override
				public void run() {
					channel.disconnect();
				}
			}.submitToExecutor();
		}
	}

	@Override
	public boolean isConnected() {
		// May create the channel as a side effect. Both authentication and a live connection are
		// needed for true.
		ElvavoChannel channel = getChannel();
		boolean ret = channel != null && channel.isAuthenticated()
				&& channel.isConnected();

		if (!ret)
			ElvavoLog.debug("isConnected: false");

		return ret;
	}

	@Override
	public ConnectionHandler getConnectionHandler() {
		// The roster serves as the connection handler, so this is null when the roster is
		// disabled.
		return roster;
	}

	@Nullable
	public ElvavoConnectMassMarketImpl asMassMarket() {
		// Returns this object cast to the mass-market subclass, or null for the plain
		// implementation.
		if (this instanceof ElvavoConnectMassMarketImpl) {
			return (ElvavoConnectMassMarketImpl) this;
		}

		return null;
	}

	/**
	 * listen context on resume
	 */
	public void applicationOnResume(Context context) {
		try {
			// The keep-alive flag is reset on every resume, so a setKeepAlive(true) request lasts
			// only until the next resume. Exceptions are logged and not rethrown.
			connectionManager.onResume(context);
			connectionManager.setKeepConnectionInBackground(false);
		} catch (Exception e) {
			ElvavoLog.error("applicationOnResume exception:", e);
		}
	}

	/**
	 * listen context on pause
	 */
	public void applicationOnPause() {
		try {
			connectionManager.onPause();
		} catch (Exception e) {
			ElvavoLog.error("applicationOnPause exception:", e);
		}
	}

	@Override
	public void setKeepAlive(boolean keepInBackground) {
		try {
			connectionManager.setKeepConnectionInBackground(keepInBackground);
		} catch (Exception e) {
			ElvavoLog.error("setKeepXmppOnAppInBackground exception:", e);
		}
	}

	/**
	 * Request user profiles
	 */
	public int queryUserProfiles(@Nonnull String[] ElvavoIds,
			@Nullable final PacketListener listener) {
		// Asks for all attributes of each given id in one IQ. The request is sent as the current
		// user, whose username and carrier come from userSettings.currentUser.b(). Returns
		// NOT_CONNECTED_SERVER's code without a channel, and otherwise sendIQ's result. An empty
		// id array still sends a request with an empty query list.
		MUMSGetUserProfileRequest request = new MUMSGetUserProfileRequest();

		String applicationKey = config.getApplicationKey();

		String currentUser = ElvavoDatabase.userSettings.currentUser.b();
		String currentUsername = ElvavoStringUtils.extractUsername(currentUser);
		String currentCarrier = ElvavoStringUtils.extractCarrier(currentUser);

		request.setApplicationKey(applicationKey);
		request.setUsername(currentUsername);
		request.setCarrierName(currentCarrier);
		request.setApplicationKey(getConnectionSettings().getApplicationKey());

		List<MUMSProfileQuery> profileQueries = new ArrayList<MUMSProfileQuery>();

		for (String ElvavoId : ElvavoIds) {
			// ElvavoJid splits each id into the username and carrier used for one query, and a
			// null attribute list together with setAllAttributes(true) asks for every attribute.
			ElvavoJid jid = new ElvavoJid(ElvavoId);
			MUMSProfileQuery profileQuery = new MUMSProfileQuery();
			profileQuery.setAllAttributes(true);
			profileQuery.setUsername(jid.getUsername());
			profileQuery.setCarrierName(jid.getCarrier());
			profileQuery.setRequestedAttributes(null);
			profileQueries.add(profileQuery);
		}

		request.setTargetProfileQuery(profileQueries);

		ElvavoRequestIQ iq = new ElvavoRequestIQ(request);

		final ElvavoChannel channel = getChannel();
		if (channel == null)
			return ElvavoError.NOT_CONNECTED_SERVER.code();

		return channel.sendIQ(iq, new PacketListener() {
			@Override
			public void onPacketFrom(String from, final ElvavoBaseIQ response) {
				try {
					ElvavoResponseIQ resp = (ElvavoResponseIQ) response;
					MUMSGetUserProfileResponse respBody = resp
							.parseBody(MUMSGetUserProfileResponse.class);
					if (respBody.getQueryResponses() != null) {
						RecordManager manager = new RecordManager();
						for (MUMSProfileQueryResponse profileResp : respBody
								.getQueryResponses()) {
							UserProfile userProfile = new UserProfile();
							userProfile.addAttributes(profileResp
									.getAttributes());
							DatabaseFactory.userProfileQueries
									.updateUserProfile(
											profileResp.getUsername() + "@"
													+ profileResp
															.getCarrierName(),
											userProfile, manager, null);

							// When a returned profile belongs to the current user, it is also
							// copied into the user settings. For example, if currentUser splits
							// into u1 and c1, only the response for u1 with carrier c1 matches.
							if (profileResp.getUsername().equals(
									currentUsername)
									&& profileResp.getCarrierName().equals(
											currentCarrier)) {
								ElvavoDatabase.userSettings
										.setUserProfile(userProfile);
							}
						}
						manager.saveAll(true);
					}
				} catch (Exception e) {
					ElvavoLog.error("ElvavoConnect", e.getMessage(), e);
				}
				if (listener != null)
					listener.onPacketFrom(from, response);
			}

			@Override
			public void onPacketReceived(ElvavoBaseIQ packet) {
				// Error responses are passed on as they are and leave the database unchanged.
				if (listener != null)
					listener.onPacketReceived(packet);
			}
		});
	}

	/**
	 * Request user profile
	 */
	public int queryUserProfile(@Nonnull String username, @Nonnull String carrierName,
			@Nullable final PacketListener listener) {

		MUMSGetUserProfileRequest request = new MUMSGetUserProfileRequest();

		String applicationKey = config.getApplicationKey();

		String currentUser = ElvavoDatabase.userSettings.currentUser.b();
		final String currentUsername = ElvavoStringUtils
				.extractUsername(currentUser);
		final String currentCarrier = ElvavoStringUtils
				.extractCarrier(currentUser);

		request.setApplicationKey(applicationKey);
		request.setUsername(currentUsername);
		request.setCarrierName(currentCarrier);
		request.setApplicationKey(getConnectionSettings().getApplicationKey());

		MUMSProfileQuery profileQuery = new MUMSProfileQuery();
		profileQuery.setAllAttributes(true);
		profileQuery.setUsername(username);
		profileQuery.setCarrierName(carrierName);
		profileQuery.setRequestedAttributes(null);

		List<MUMSProfileQuery> profileQueries = Lists
				.newArrayListWithExpectedSize(1);
		profileQueries.add(profileQuery);

		request.setTargetProfileQuery(profileQueries);

		ElvavoRequestIQ iq = new ElvavoRequestIQ(request);

		final ElvavoChannel channel = getChannel();
		if (channel == null)
			return ElvavoError.NOT_CONNECTED_SERVER.code();

		return channel.sendIQ(iq, new PacketListener() {
			@Override
			public void onPacketFrom(String from, final ElvavoBaseIQ response) {
				try {
					ElvavoResponseIQ resp = (ElvavoResponseIQ) response;
					MUMSGetUserProfileResponse respBody = resp
							.parseBody(MUMSGetUserProfileResponse.class);
					if (respBody.getQueryResponses() != null) {
						RecordManager manager = new RecordManager();
						for (MUMSProfileQueryResponse profileResp : respBody
								.getQueryResponses()) {
							UserProfile userProfile = new UserProfile();
							userProfile.addAttributes(profileResp
									.getAttributes());
							DatabaseFactory.userProfileQueries
									.updateUserProfile(
											profileResp.getUsername() + "@"
													+ profileResp
															.getCarrierName(),
											userProfile, manager, null);

							if (profileResp.getUsername().equals(
									currentUsername)
									&& profileResp.getCarrierName().equals(
											currentCarrier)) {
								ElvavoDatabase.userSettings
										.setUserProfile(userProfile);
							}
						}
						manager.saveAll(true);
					}
				} catch (Exception e) {
					ElvavoLog.error("ElvavoConnect", e.getMessage(), e);
				}
				if (listener != null)
					listener.onPacketFrom(from, response);
			}

			@Override
			public void onPacketReceived(ElvavoBaseIQ packet) {
				if (listener != null)
					listener.onPacketReceived(packet);
			}
		});
	}

	/**
	 * Send a user profile update
	 */
	private int sendUserProfileUpdate(String username, String carrierName,
			UserProfile profile, final PacketListener listener) {
		MUMSUpdateUserProfileRequest request = new MUMSUpdateUserProfileRequest();
		String deviceId = config.getDeviceInfoId();
		request.setUsername(username);
		request.setCarrierName(carrierName);
		request.setDeviceId(deviceId);
		request.setApplicationKey(getConnectionSettings().getApplicationKey());
		request.setUserProfile(profile.getAttributes());
		ElvavoRequestIQ iq = new ElvavoRequestIQ(request);

		final ElvavoChannel channel = getChannel();
		if (channel == null)
			return ElvavoError.NOT_CONNECTED_SERVER.code();

		return channel.sendIQ(iq, listener);
	}

	public int updateUserProfile(final UserProfile profile,
			final PacketListener listener) {
		// Smack's parseName and parseServer split the stored jid; for example, u1@c1/res gives u1
		// and c1.
		String currentUser = ElvavoDatabase.userSettings.currentUser.b();
		return sendUserProfileUpdate(
				org.jivesoftware.smack.util.StringUtils.parseName(currentUser),
				org.jivesoftware.smack.util.StringUtils.parseServer(currentUser), profile,
				new PacketListener() {
					@Override
					public void onPacketFrom(String from,
							ElvavoBaseIQ response) {
						// Only a successful reply copies the profile into the local user settings.
						// An error reply passes through without changing local state.
						ElvavoDatabase.userSettings.setUserProfile(profile);
						if (listener != null) {
							listener.onPacketFrom(from, response);
						}
					}

					@Override
					public void onPacketReceived(ElvavoBaseIQ packet) {
						if (listener != null) {
							listener.onPacketReceived(packet);
						}
					}
				});
	}

	/**
	 * Send presence
	 * 
	 * @param username
	 */
	public int setAvailablePresence(final String username,
			final ErrorPacketListener listener) {
		// The username argument is sent as the presence status text with mode available.
		ElvavoPresence presence = new ElvavoPresence();
		presence.setStatus(username);
		presence.setMode(ElvavoPresence.Mode.available);

		final ElvavoChannel channel = getChannel();
		if (channel == null)
			return ElvavoError.NOT_CONNECTED_SERVER.code();

		return channel.sendPresenceWithListener(presence,
				new ErrorPacketListener() {
					@Override
					public void onErrorPacket(String from,
							PacketErrorSource packetError) {
						// The status is stored locally only when the reply carries no packet
						// error. The caller's listener is told in either case.
						if (packetError.getPacketError() == null) {
							ElvavoDatabase.userSettings.setUserStatus(username);
						}
						if (listener != null)
							listener.onErrorPacket(from, packetError);
					}
				});

	}

	/**
	 * Always a set request; the get form, with forSet false, is built by the same method.
	 */
	public void setElvavoMeEnabled(final boolean enabled,
			@Nonnull final ResultCallback callback) {
		updateElvavoMeSetting(true, enabled, callback);
	}

	/**
	 * Only one ElvavoMe request runs at a time. Every exit path below clears this field before
	 * invoking the callback, so the next request is accepted afterwards.
	 */
	private volatile Future<?> elvavoMeTask = null;

	/**
	 * Synchronized, so the busy check and the new task assignment cannot interleave between two
	 * callers. A second call while the task's Future is not done gets onError(-1) immediately. The
	 * work asks the server for file-server details by IQ, then makes an HTTP GET to that server to
	 * set or read the preference.
	 */
	private synchronized void updateElvavoMeSetting(final boolean forSet,
			final boolean enabled, @Nonnull final ResultCallback callback) {
		if (elvavoMeTask != null && !elvavoMeTask.isDone()) {
			// An existing task is running
			callback.onError(-1);
			return;
		}

		// Runs on the I/O executor. Every result reaches the caller only through the callback,
		// never as a return value.
		elvavoMeTask = ServiceExecutor.submitIo(new Runnable() {
			@Override
			public void run() {
				ElvavoChannel channel = getChannel();
				int error = ElvavoError.NO_ERROR.code();
				if (channel == null) {
					error = ElvavoError.NOT_CONNECTED_SERVER.code();
				} else {
					// The IQ is addressed to the current user's own jid, and the same jid is later
					// put into the HTTP path.
					String toJid = ElvavoDatabase.userSettings.currentUser.b();

					FileAllocateIQ iq = new FileAllocateIQ();
					iq.addAddress(MessageElementFactory.MessageAddresses.Type.to, toJid);

					// A non-zero sendIQ code means nothing was sent. It is handled after this
					// block by clearing the task and calling onError with that code.
					error = channel.sendIQ(iq, new PacketListener() {
						@Override
						public void onPacketReceived(ElvavoBaseIQ packet) {
							ElvavoLog.debug(
									"ElvavoBinder",
									"<ElvavoMeSettingRequest> "
											+ "Failed preparing elvavoMe setting request:"
											+ packet.getPacketError().getMessage());
							// Only a cancel-type error with the condition feature-not-implemented,
							// compared ignoring case, maps to FEATURE_NOT_SUPPORT. Every other
							// error maps to GENERIC_ERROR.
							if (packet.getError().getType()
									.equals(XMPPError.Type.CANCEL)) {
								if (packet.getError().getCondition() != null
										&& packet.getError().getCondition()
												.equalsIgnoreCase(
														"feature-not-implemented")) {
									elvavoMeTask = null;
									callback.onError(FileUpload.InternalError.FEATURE_NOT_SUPPORT
											.getCode());
									return;
								}
							}
							elvavoMeTask = null;
							callback.onError(FileUpload.InternalError.GENERIC_ERROR
									.getCode());
						}

						@Override
						public void onPacketFrom(String from,
								final ElvavoBaseIQ packet) {
							ElvavoLog.debug(
									"ElvavoBinder",
									"<ElvavoMeSettingRequest> "
											+ "Success preparing ElvavoMe setting operation");

							// The HTTP exchange is moved onto a separate executor task, so the IQ
							// callback returns without blocking on the network.
							ServiceExecutor.submit(new Runnable() {
								@Override
								public void run() {
									FileServerConfigPacket config = (FileServerConfigPacket) packet;

									FileServerType serverType = config
											.getServerType();

									ElvavoLog.debug(
											"ElvavoBinder",
											String.format(
													"Retrieved URL: %s/nRetrieved token: %s",
													config.getUrl(),
													config.getToken() != null ? "***" : null));

									// Only the mfs server type is handled. Any other type falls
									// through to the generic error at the end.
									if (FileServerType.mfs.equals(serverType)) {
										ElvavoLog.debug("ElvavoBinder",
												"Is mfs server for ElvavoMe");

										String serverUri = config.getUrl();
										String token = config.getToken();

										// A missing or empty token ends the operation before any
										// HTTP call.
										if (TextUtils.isEmpty(token)) {
											ElvavoLog.error(
													"ElvavoBinder",
													"token returned is null. ElvavoMe operation failed");
											elvavoMeTask = null;
											callback.onError(FileUpload.InternalError.GENERIC_ERROR
													.getCode());
											return;
										}

										URI host = null;
										try {
											// A malformed URL is only logged here and then
											// reported as a generic error by the host null branch.
											host = new URI(serverUri);
										} catch (URISyntaxException e) {
											ElvavoLog.error(
													"ElvavoBinder",
													"ElvavoMe preference URISyntaxException:",
													e);
										}

										if (host != null) {
											HttpClient client = new DefaultHttpClient();
											HttpResponse response = null;
											URI requestURI = null;
											// Relative paths resolve against the server URL. With
											// forSet true and enabled false the path ends in
											// /set?pref.elvavoMeEnabled=false; with forSet false
											// it ends in /get.
											if (forSet)
												requestURI = host.resolve("preferences/"
														+ toJid
														+ "/set?pref.elvavoMeEnabled="
														+ enabled);
											else
												requestURI = host.resolve("preferences/"
														+ toJid + "/get");

											ElvavoLog.debug("Get file : "
													+ requestURI);
											HttpGet request = new HttpGet(
													requestURI);

											// The token goes into an auth header built by
											// FileUpload.createAuthHeader.
											request.setHeader(FileUpload
													.createAuthHeader(token));

											StringBuilder sb = new StringBuilder();
											sb.append("\n")
													.append(request
															.getRequestLine())
													.append("\nHeaders\n");
											// Builds a log line with the request line and header
											// names only.
											for (Header header : request
													.getAllHeaders()) {
												// Header values carry the auth token and are not logged
												sb.append(header.getName())
														.append(": ")
														.append("***")
														.append("\n");
											}
											ElvavoLog.debug(
													"ElvavoBinder",
													"Executing "
															+ sb.toString());

											try {
												// An IOException leaves response null, which is
												// reported as a generic error further down.
												response = client
														.execute(request);
											} catch (IOException e) {
												ElvavoLog.error("ElvavoBinder",
														e);
											}
											if (response != null) {
												int statusCode = response
														.getStatusLine()
														.getStatusCode();

												HttpEntity he = response
														.getEntity();
												InputStream is = null;
												String responseBody = null;
												// The stream is closed in the finally block even
												// when reading fails; a read failure leaves
												// responseBody null.
												try {
													is = he.getContent();
													responseBody = FileUpload
															.readStream(is);
												} catch (Exception ex) {
													ElvavoLog.error(
															"ElvavoBinder", ex);
													responseBody = null;
												} finally {
													if (is != null) {
														try {
															is.close();
														} catch (IOException e) {
															ElvavoLog.error(
																	"ElvavoBinder",
																	e);
														}
													}
												}

												// Only HTTP 200 produces onResult. Any other status,
												// and every failure above, reaches the single
												// generic-error exit after these branches.
												if (statusCode == HttpStatus.SC_OK) {
													Map responseJSONObj = FileUpload
															.parseResponse(responseBody);

													ElvavoLog.debug(
															"ElvavoBinder",
															"RESPONSE: "
																	+ responseJSONObj);

													// The value is read as a string. For example,
													// "false" gives false, while "FALSE" or "no" also
													// give false because parseBoolean returns true only
													// for "true" ignoring case. A missing key keeps the
													// default of true.
													boolean isElvavoMeEnabled = true; // Defaults to true
													String val = (String) responseJSONObj
															.get("elvavoMeEnabled");
													if (val != null) {
														isElvavoMeEnabled = Boolean
																.parseBoolean(val);
													} else
														ElvavoLog.debug(
																"ElvavoBinder",
																"responseContent JSON "
																		+ "does not contain \"elvavoMeEnabled\" key. Defaulting to TRUE");

													elvavoMeTask = null;
													callback.onResult(isElvavoMeEnabled);
													return;
												} else {
													ElvavoLog.error(
															"ElvavoBinder",
															"http status code != HTTP_OK. Operation failed. Code ="
																	+ statusCode);
												}
											} else {
												ElvavoLog.error(
														"ElvavoBinder",
														"host response is null. Operation failed");
											}
										} else {
											ElvavoLog.error("ElvavoBinder",
													"host URI is null. Operation failed");
										}
									} else {
										ElvavoLog.error("ElvavoBinder",
												"Unsupported fileserver type. Operation failed");
									}

									elvavoMeTask = null;
									callback.onError(FileUpload.InternalError.GENERIC_ERROR
											.getCode());
								}
							});
						}
					});
				}

				// Reached for a missing channel or a failed send. Errors that come later arrive
				// through the listener, which reports them itself.
				if (error != ElvavoError.NO_ERROR.code()) {
					elvavoMeTask = null;
					callback.onError(error);
				}
			}
		});
	}

	/**
	 * The three public upload methods differ only in the file-server store they target.
	 */
	public int uploadCoverPhoto(File coverPhoto, TransferCallback callback) {
		return uploadMedia(coverPhoto, FileServer.Store.cover, callback);
	}

	public int uploadProfilePhoto(File profileImage, TransferCallback callback) {
		return uploadMedia(profileImage, FileServer.Store.profile, callback);
	}

	public int uploadElvavoMePhoto(File video, TransferCallback callback) {
		return uploadMedia(video, FileServer.Store.maaiime, callback);
	}

	/**
	 * Fails at once if the file cannot be opened: the callback gets UNKNOWN with the file's
	 * absolute path, and the same code is returned.
	 */
	private int uploadMedia(File media, FileServer.Store store,
			TransferCallback callback) {
		FileSource file = null;
		try {
			file = FileSource.fromFile(media);
		} catch (FileNotFoundException e) {
			ElvavoLog.logInfo("ElvavoBinder", "uploadProfileMedia failed", e);
			callback.onError(ElvavoError.UNKNOWN.code(), media.getAbsolutePath());
			return ElvavoError.UNKNOWN.code();
		}
		return startUpload(file, store, callback);
	}

	/**
	 * Always returns NO_ERROR immediately; the upload outcome reaches the caller only through the
	 * callback.
	 */
	private int startUpload(final FileSource fileSource,
			final FileServer.Store store, final TransferCallback callback) {
		ServiceExecutor.submitIo(new Runnable() {

			@Override
			public void run() {
				String user = ElvavoDatabase.userSettings.currentUser.b();
				Set<String> recipients = Sets.newHashSetWithExpectedSize(1);
				recipients.add(user);
				// Waits up to 10 seconds for a connection, checking every 100 ms, which is at most
				// about 100 checks. It stops early when connected or when the network is gone, and
				// then uploads whether or not the connection came up.
				if (!isConnected()) {
					ElvavoLog.info("ElvavoBinder", "Waiting for reconnect");
					long startTime = System.currentTimeMillis();
					while (!isConnected() && ElvavoNetworkUtil.isNetworkConnected()
							&& (System.currentTimeMillis() - startTime < 10000)) {
						try {
							Thread.sleep(100);
						} catch (Exception e) {
						}
					}
					ElvavoLog.info("ElvavoBinder", "isConnected()"
							+ isConnected());
				}

				// Cover and profile uploads are sent as images; ElvavoMe uploads are sent as video.
				IM800Message.MessageContentType type = (store == FileServer.Store.cover || store == FileServer.Store.profile
						? IM800Message.MessageContentType.image
						: IM800Message.MessageContentType.video);

				// The upload goes to the current user as the only recipient.
				fileUpload.upload(user, fileSource, type, store, recipients,
						null, false, new FileTransferCallback() {
							@Override
							public void onStart(FileSource source, long fileSize) {
								ElvavoLog.verbose("ElvavoBinder",
										"transferStarted. Size =" + fileSize);
								if (callback != null)
									callback.onStart(source.getPath(), fileSize);
							}

							@Override
							public void onProgress(long bytes) {
								if (callback != null)
									callback.onProgress(bytes);
							}

							@Override
							public void onResult(int statusCode, String fileUrl,
									FileSource source,
									@Nonnull Map<String, String> result) {
								ElvavoLog.verbose("ElvavoBinder",
										"transferFinished. url =" + fileUrl);
								// The server's result map may carry the final file URL and
								// thumbnail URL under these keys.
								String fileUrlKey = result.get("fileUrl");
								String thumbUrlKey = result.get("thumbUrl");

								// The stored profile is updated before the null check, so when the
								// map has no fileUrl key the null values are stored. The fallback
								// query then refreshes the profile from the server.
								UserProfile profile = ElvavoDatabase.userSettings
										.getUserProfile();
								switch (store) {
								case maaiime:
									profile.setVideoUrl(fileUrlKey);
									profile.setVideoThumbUrl(thumbUrlKey);
									break;
								case profile:
									profile.setImageUrl(fileUrlKey);
									profile.setThumbnailUrl(thumbUrlKey);
									break;
								case cover:
									profile.setCoverUrl(fileUrlKey);
									break;

								default:
									break;
								}
								ElvavoDatabase.userSettings
										.setUserProfile(profile);

								// Without the new key, the caller gets the transfer's own fileUrl
								// after the profile query. Otherwise it gets the URL from the map.
								if (fileUrlKey == null) {
									ElvavoLog.info("File url cannot be get by new method. Use the old way.");
									queryProfileFallback(statusCode, fileUrl,
											source, result);
								} else {
									ElvavoLog.debug("File url updated from MFS HTTP response.");
									if (callback != null) {
										callback.onResult(statusCode,
												fileUrlKey, source.getPath(),
												result);
									}
								}
							}

							// Refreshes the current user's profile, then reports the original
							// result whether the query succeeds or fails. If the query cannot be
							// sent at all, the result is reported right away.
							private void queryProfileFallback(
									final int statusCode,
									final String fileUrl,
									final FileSource source,
									final Map<String, String> result) {
								String currentUser = ElvavoDatabase.userSettings.currentUser
										.b();
								final String currentUsername = ElvavoStringUtils
										.extractUsername(currentUser);
								final String currentCarrier = ElvavoStringUtils
										.extractCarrier(currentUser);
								int ret = queryUserProfile(currentUsername,
										currentCarrier, new PacketListener() {
											@Override
											public void onPacketFrom(
													String from,
													ElvavoBaseIQ packet) {
												if (callback != null)
													callback.onResult(
															statusCode,
															fileUrl,
															source.getPath(),
															result);
											}

											@Override
											public void onPacketReceived(
													ElvavoBaseIQ packet) {
												if (callback != null)
													callback.onResult(
															statusCode,
															fileUrl,
															source.getPath(),
															result);
											}
										});
								if (ElvavoError.NO_ERROR.code() != ret) {
									if (callback != null)
										callback.onResult(statusCode, fileUrl,
												source.getPath(), result);
								}
							}

							@Override
							public void onError(int errorCode,
									FileSource source) {
								ElvavoLog.verbose("ElvavoBinder",
										"transferFailed. code =" + errorCode);
								// Each error is forwarded with the source path, so the caller can
								// match it to the upload it started.
								if (callback != null)
									callback.onError(errorCode, source.getPath());
							}
						});
			}
		});
		return ElvavoError.NO_ERROR.code();
	}

	/**
	 * These three public delete methods differ only in the store whose file is removed.
	 */
	public int deleteCoverPhoto(final TransferCallback callback) {
		return deleteMedia(FileServer.Store.cover, callback);
	}

	public int deleteProfilePhoto(final TransferCallback callback) {
		return deleteMedia(FileServer.Store.profile, callback);
	}

	public int deleteElvavoMePhoto(final TransferCallback callback) {
		return deleteMedia(FileServer.Store.maaiime, callback);
	}

	/**
	 * Builds the file-server URL for the store and the current user, asks FileSharing to delete
	 * it, and clears the matching profile fields on success. Setup failures call onError(-1, null)
	 * and return UNKNOWN; after deleteFile is reached it always returns NO_ERROR.
	 */
	public int deleteMedia(final FileServer.Store store,
			final TransferCallback callback) {
		final String jid = ElvavoDatabase.userSettings.currentUser.b();

		// The main FS allocation is preferred, and the fallback allocation is tried only when no
		// main one is stored.
		MUMSInstanceAllocation allocation = ElvavoDatabase.provisionSettings
				.getAllocation(MUMSInstanceAllocation.Type.FS,
						MUMSInstanceAllocation.Priority.MAIN);

		if (allocation == null) {
			allocation = ElvavoDatabase.provisionSettings.getAllocation(
					MUMSInstanceAllocation.Type.FS,
					MUMSInstanceAllocation.Priority.FALLBACK);
		}

		if (allocation == null) {
			ElvavoLog.error("No allocation resource!");
			callback.onError(-1, null);
			return ElvavoError.UNKNOWN.code();
		}

		URI uri = null;
		try {
			// The port is stored as text. For example, "443" parses to 443, while a non-numeric
			// port throws NumberFormatException, leaves uri null and fails the delete.
			uri = new URI(allocation.getProtocol(), null,
					allocation.getHost(), Integer.parseInt(allocation.getPort()), "/", null, null);
		} catch (NumberFormatException e) {
			ElvavoLog.error("ElvavoBinder", "", e);
		} catch (URISyntaxException e) {
			ElvavoLog.error("ElvavoBinder", "", e);
		}

		if (uri == null) {
			callback.onError(-1, null);
			return ElvavoError.UNKNOWN.code();
		}

		// The store-specific path for this jid is resolved against the root "/" built above.
		String path = store.appendPath(jid);

		uri = uri.resolve(path);
		String urlString = uri.toString();

		if (urlString == null) {
			callback.onError(-1, null);
			return ElvavoError.UNKNOWN.code();
		}

		URL url = null;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			ElvavoLog.error("ElvavoBinder", "", e);
		}

		if (url == null) {
			callback.onError(-1, null);
			return ElvavoError.UNKNOWN.code();
		}

		// Wraps the caller's callback so that a successful delete first clears the local copies of
		// the removed media.
		int ret = fileServerUploader.deleteFile(jid, url,
				new TransferCallback() {
					@Override
					public void onStart(String filePath, long fileSize) {
						if (callback != null) {
							callback.onStart(filePath, fileSize);
						}
					}

					@Override
					public void onProgress(long bytes) {
						if (callback != null) {
							callback.onProgress(bytes);
						}
					}

					@Override
					public void onResult(int statusCode, String urlString,
							String progressID, @Nonnull Map<String, String> result) {
						// The profile row is found or created for the current user. The store
						// decides which userSettings entries get b(null) and which row fields are
						// nulled; cover clears one field, while the other two clear a file and its
						// thumbnail.
						String username = ElvavoDatabase.userSettings.currentUser
								.b();
						if (username != null) {
							RecordManager manager = new RecordManager();
							UserProfileTable profile = DatabaseFactory.userProfileQueries
									.findOrCreateUserProfile(manager, username,
											true);
							if (profile != null) {
								switch (store) {
								case maaiime:
									ElvavoDatabase.userSettings.profileVideo
											.b(null);
									ElvavoDatabase.userSettings.profileVideoThumbUrl
											.b(null);
									profile.setVideo(null);
									profile.setVideoThumb(null);
									break;
								case profile:
									ElvavoDatabase.userSettings.profileImage
											.b(null);
									ElvavoDatabase.userSettings.profileImageThumbUrl
											.b(null);
									profile.setImage(null);
									profile.setImageThumb(null);
									break;
								case cover:
									ElvavoDatabase.userSettings.profileCover
											.b(null);
									profile.setCoverImage(null);
									break;
								default:
									break;
								}
							}
							// Saves the row changes even when no row was returned, as long as a
							// current user exists.
							manager.saveAll();
						}

						if (callback != null)
							callback.onResult(statusCode, urlString, progressID,
									result);
					}

					@Override
					public void onError(int errorCode, String progressID) {
						if (callback != null)
							callback.onError(errorCode, progressID);
					}
				}, null);

		// A failed deleteFile call is reported through the callback, but the method still returns
		// NO_ERROR below.
		if (ret != ElvavoError.NO_ERROR.code()) {
			callback.onError(ret, null);
		}

		return ElvavoError.NO_ERROR.code();
	}

	/**
	 * The contains check keeps duplicates out. notifyAll then wakes any thread waiting on this
	 * object's monitor after a listener is added.
	 */
	public void addNotificationListener(NotificationFilter listener) {
		if (!notificationListeners.contains(listener)) {
			notificationListeners.add(listener);
		}
		synchronized (this) {
			notifyAll();
		}

	}

	public void removeNotificationListener(NotificationFilter listener) {
		notificationListeners.remove(listener);
	}

	/**
	 * A pending upgrade is delivered as soon as a non-null listener is set, so a notice that
	 * arrived earlier is not lost.
	 */
	public static void setVersionUpgradeListener(
			VersionUpgradeListener versionUpgrade) {
		versionUpgradeListener = versionUpgrade;
		MUMSVersionUpgrade upgrade = getPendingVersionUpgrade();
		if (versionUpgradeListener != null && upgrade != null) {
			notifyVersionUpgrade(upgrade, versionUpgradeListener);
		}
	}

	/**
	 * A read-only live view: later adds and removes show through it, but callers cannot change it.
	 */
	public Set<NotificationFilter> getNotificationListeners() {
		return Collections.unmodifiableSet(notificationListeners);
	}

	public static VersionUpgradeListener getVersionUpgradeListener() {
		return versionUpgradeListener;
	}

	/**
	 * With no listener or a null upgrade, the upgrade is kept as pending and replaces any earlier
	 * one; a null upgrade clears it.
	 */
	public static void handleVersionUpgrade(MUMSVersionUpgrade upgrade) {
		VersionUpgradeListener listener = getVersionUpgradeListener();
		if (listener != null && upgrade != null) {
			notifyVersionUpgrade(upgrade, listener);
		} else {
			if (pendingVersionUpgrade != null) {
				ElvavoLog.debug(
						"ElvavoBinder",
						"No VersionUpgradeNotificationListener is available. The upgrade message is padding.");
			}
			pendingVersionUpgrade = upgrade;
		}

	}

	/**
	 * The listener always runs on the main thread. After posting, the pending upgrade, which need
	 * not be the one just posted, is cleared unless it is critical, so a critical notice is
	 * delivered again to each newly set listener.
	 */
	private static void notifyVersionUpgrade(final MUMSVersionUpgrade upgrade,
			final VersionUpgradeListener upgradeListener) {
		ElvavoLog.debug("ElvavoBinder",
				"VersionUpgradeNotificationListener is being called.");

		ServiceExecutor.postToMain(new Runnable() {
			@Override
			public void run() {
				upgradeListener.onVersionUpgrade(upgrade);
			}
		});

		if (pendingVersionUpgrade != null && !pendingVersionUpgrade.isCritical()) {
			pendingVersionUpgrade = null;
		}
	}

	public static MUMSVersionUpgrade getPendingVersionUpgrade() {
		return pendingVersionUpgrade;
	}

	/**
	 * Stores the three version parts in private shared preferences with apply. Does nothing when
	 * the context is null.
	 */
	public static void saveIgnoredVersionUpgrade(int major, int minor,
			int revision, Context c) {
		if (c == null) {
			return;
		}

		SharedPreferences sp = c.getSharedPreferences("M800Config",
				Context.MODE_PRIVATE);
		sp.edit()
				.putInt("ElvavoBinder_LAST_IGNORED_VERSION_UPGRADE_MAJOR",
						major)
				.putInt("ElvavoBinder_LAST_IGNORED_VERSION_UPGRADE_MINOR",
						minor)
				.putInt("ElvavoBinder_LAST_IGNORED_VERSION_UPGRADE_PATCH",
						revision).apply();
	}

	/**
	 * Forces a disconnect followed by a reconnect, at most once per 10 seconds. For example, with
	 * the last accepted call at 100000 ms, a call at 105000 is ignored and a call at 110001 goes
	 * through. Does nothing once disposed.
	 */
	@Override
	public synchronized void disconnect() {
		if (!this.disposed.get()) {
			long now = SystemClock.elapsedRealtime();

			if (now - lastResumeTime > 10000) {
				lastResumeTime = now;

				new BackgroundTask() {
					@Override
					public void run() {
						// Runs on the executor, so the caller does not block on the network. When
						// the app is not active, a disconnection is scheduled again after the
						// reconnection.
						if (channel != null) {
							channel.disconnect();
						}
						sessionManager.forceReconnection();
						if (!getConnectionManager().isAppActive()) {
							ElvavoLog.debug("force reconnect maaiiconnect in app in background. Schedule disconnection.");
							connectionManager.scheduleDisconnection();
						}
					}
				}.submitToExecutor();
			}
		}
	}

	@Override
	public RosterPresenceListener getRosterManager() {
		return presenceHandler;
	}

	public RosterPresenceManager getPresenceStorage() {
		return presenceStorage;
	}

	/**
	 * Returns null after dispose, because dispose clears config.
	 */
	public Context getContext() {
		return (config != null ? config.getContext() : null);
	}

	public ApplicationDaemon getConnectionManager() {
		return connectionManager;
	}

	public FileUpload getFileUpload() {
		return fileUpload;
	}

	/**
	 * An available presence while the app is in the background only starts the session without
	 * announcing availability. Every other presence is sent as given.
	 */
	public synchronized int sendPresence(@Nonnull ElvavoPresence presence) {
		ElvavoChannel channel = getChannel();
		if (channel == null) {
			ElvavoLog.error("Channel is null!!!");
			return ElvavoError.NOT_CONNECTED_SERVER.code();
		}

		if (ElvavoPresence.Type.available == presence.getType() && !connectionManager.isAppActive()) {
			// start session without presence
			return channel.startSession();
		} else {
			return channel.sendPresence(presence);
		}
	}

	/**
	 * The notification type becomes the broadcast action, and the notification bundle becomes its
	 * extras. Nothing is sent for a null notification or a null type.
	 */
	public void broadcastSystemNotification(PushNotification notification) {
		ElvavoLog.debug("ElvavoBinder",
				"received system notifications form IM:");
		if (notification != null) {
			String action = notification.getType();
			if (action != null) {
				Intent broadcastIntent = new Intent(action);
				broadcastIntent.putExtras(notification.getBundle());
				getContext().sendBroadcast(broadcastIntent);
			}
		}

	}

	/**
	 * Marking the object disposed comes first, so the getChannel call inside reset cannot build a
	 * new channel. After that, reconnection is stopped, the daemon is disposed, the channel is
	 * disconnected and the listener and config are released.
	 */
	public synchronized void dispose() {
		disposed.set(true);
		reset();

		if (sessionManager != null) {
			sessionManager.stopReconnection();
			sessionManager = null;
		}

		if (connectionManager != null) {
			connectionManager.dispose();
			connectionManager = null;
		}

		if (channel != null) {
			channel.disconnect();
			channel = null;
		}

		RecordManager.removeListener(voipListener);

		config = null;
	}

	/**
	 * The contains check keeps a listener from being added twice.
	 */
	public void addConnectionCallback(ConnectionListener listener) {
		if (!connectionCallbacks.contains(listener))
			connectionCallbacks.add(listener);
	}

	public void removeConnectionCallback(ConnectionListener listener) {
		connectionCallbacks.remove(listener);
	}

	/**
	 * Removes every connection callback, the channel's listeners and the global listener. After
	 * this, events from the channel no longer reach this object.
	 */
	public void reset() {
		// Clearing connection listener
		connectionCallbacks.clear();

		ElvavoChannel channel = getChannel();
		if (channel != null) {
			channel.clearListeners();
		}

		ElvavoChannel.removeGlobalListener(this);
	}

	/**
	 * Callbacks are told only when userSettings.currentUser.b() is non-empty. Reconnection
	 * handling is started even then, except after dispose.
	 */
	@Override
	public void onConnected() {
		if (!TextUtils.isEmpty(ElvavoDatabase.userSettings.currentUser.b())) {
			for (ConnectionListener listener : connectionCallbacks) {
				listener.onConnected();
			}
		}

		if (disposed.get()) {
			ElvavoLog.debug("ElvavoConnect has been disposed.");
			return;
		}
		connectionManager.startReconnection();
	}

	@Override
	public void onException(Exception e) {
		// freshStartup.b(true) is called on every channel exception, so the login branch in
		// onEventMessage runs after the next authentication, which checks freshStartup.c().
		ElvavoDatabase.provisionSettings.freshStartup.b(true);

		if (!TextUtils.isEmpty(ElvavoDatabase.userSettings.currentUser.b())) {
			// Each callback gets onReconnectFailed with the exception message, and the exception
			// is logged once per callback.
			for (ConnectionListener listener : connectionCallbacks) {
				ElvavoLog.error("ElvavoConnect", e.getMessage(), e);
				listener.onReconnectFailed(e.getMessage());
			}
		}

		if (disposed.get()) {
			ElvavoLog.debug("ElvavoConnect has been disposed.");
			return;
		}
		connectionManager.startReconnection();
	}

	@Override
	public void onErrorCode(int errorCode) {
		// Sent to every callback, whether or not a current user is set.
		for (ConnectionListener listener : connectionCallbacks) {
			listener.onRetryAttempt(errorCode);
		}
	}

	@Override
	public void onDisconnected() {
		if (!TextUtils.isEmpty(ElvavoDatabase.userSettings.currentUser.b())) {
			for (ConnectionListener listener : connectionCallbacks) {
				listener.onDisconnected();
			}
		}
	}

	@Override
	public void onConnectionException(Exception e) {
		// Sent to every callback as a rejection, with no current-user check.
		for (ConnectionListener listener : connectionCallbacks) {
			ElvavoLog.error("ElvavoConnect", e.getMessage(), e);
			listener.onRejected(e.getMessage());
		}
	}

	@Override
	public void onEvent(XmppChannel channel) {
	}

	/**
	 * Listeners are told onReconnecting even when the 10-second window in disconnect skipped the
	 * actual reconnect.
	 */
	public void onAllocationUpdated() {
		ElvavoLog.debug("Allocation updated - Force reconnect");

		disconnect();

		for (ConnectionListener listener : connectionCallbacks) {
			listener.onReconnecting();
		}
	}

	/**
	 * Runs after channel authentication: it stores the channel's client name, resets presence,
	 * and, for the mass-market subclass when freshStartup.c() is true, logs the user in and runs
	 * the first-login setup. Every callback then gets onAuthenticated.
	 */
	@Override
	public void onEventMessage(XmppChannel channel, String jid) {
		final long startTime = System.currentTimeMillis();
		ElvavoLog.debug("channelAuthenticated...");
		// Smack's parseBareAddress drops the resource; for example, u1@c1/res gives u1@c1.
		final String ElvavoId = org.jivesoftware.smack.util.StringUtils.parseBareAddress(jid);
		final String username = ElvavoStringUtils.extractUsername(jid);
		final String carrier = ElvavoStringUtils.extractCarrier(jid);
		// Stored so that the next createChannel reads it back with getPassword as the client name.
		this.getConnectionSettings().setPassword(
				channel.getConfiguration().getClientName());
		ElvavoLog.debug("store token cost:"
				+ (System.currentTimeMillis() - startTime));
		if (channel.isAuthenticated()) {
			if (this.getPresenceStorage() != null) {
				ElvavoLog.debug("Resetting presence storage since we are connected just now and state may have been changed meanwhile.");
				// Cached presence is cleared before the new presence is sent. The presence goes
				// through sendPresence, which only starts the session when the app is in the
				// background.
				this.getPresenceStorage().clearCaches();

				this.sendPresence(new ElvavoPresence());
			}

			ElvavoChatRoom.getCurrentRoom();
			ElvavoLog.debug("set status cost:"
					+ (System.currentTimeMillis() - startTime));
			if (ElvavoDatabase.provisionSettings.freshStartup.c()) {
				if (this instanceof ElvavoConnectMassMarketImpl) {
					ElvavoConnectMassMarketImpl massMarketImpl = (ElvavoConnectMassMarketImpl) this;
					massMarketImpl.loginUser(username, carrier,
							new PacketListener() {

								@Override
								public void onPacketFrom(String s,
										ElvavoBaseIQ response) {
									ElvavoLog.debug("login cost:"
											+ (System.currentTimeMillis() - startTime));
									// Reached only on a successful login reply. An error reply
									// goes to onPacketReceived below, which logs the packet XML,
									// and none of this setup runs then.
									ElvavoDatabase.provisionSettings.freshStartup
											.b(false);
									// The block list is requested only when blockedSynced.a(false)
									// returns false.
									if (!ElvavoDatabase.userSettings.blockedSynced
											.a(false))
										BlockedUserTable
												.sendBlockListRequest(getChannel());

									// Call and IM notification types are both set to BOTH and
									// committed. resetPushSettings.b(true) is called only when the
									// commit reports success, so a failed commit leaves this
									// branch to run again on the next fresh login.
									if (!ElvavoDatabase.userSettings.resetPushSettings
											.a(false)) {
										ElvavoConnectMassMarketImpl.ClientPreference.NOTIFY_CALL
												.setNotificationType(ElvavoConnectMassMarketImpl.ClientPreference.Notification.NotificationType.BOTH);
										ElvavoConnectMassMarketImpl.ClientPreference.NOTIFY_IM
												.setNotificationType(ElvavoConnectMassMarketImpl.ClientPreference.Notification.NotificationType.BOTH);

										ElvavoConnectMassMarketImpl.ClientPreference.commit(new ElvavoConnectMassMarketImpl.ClientPreference.Callback() {

											@Override
											public void onResult(
													boolean isSuccess) {
												if (isSuccess)
													ElvavoDatabase.userSettings.resetPushSettings
															.b(true);
											}
										});
									}

									// The preference goes through setElvavoMeEnabled, so if a
									// request is already running this one gets onError(-1) and
									// only a log line.
									if (!ElvavoDatabase.userSettings.resetShowElvavoMeSettings
											.a(false))
										setElvavoMeEnabled(
												true/* Defaults to TRUE */,
												new ResultCallback() {
													@Override
													public void onResult(
															boolean enabled) {
														ElvavoLog.error("Set show ElvavoMe setting : "
																+ enabled);
														ElvavoDatabase.userSettings.resetShowElvavoMeSettings
																.b(enabled);
													}

													@Override
													public void onError(int err) {
														ElvavoLog.error("Error on resetting show ElvavoMe setting : "
																+ err);
													}
												});

									// Native contact sync is skipped when the roster is disabled
									if (roster != null) {
										// A new signup starts a contact sync with argument true.
										// Otherwise a sync with argument false starts only when
										// the previous sync failed.
										if (ElvavoDatabase.provisionSettings.newSignup
												.c()) {
											// new sign up
											ElvavoDatabase.provisionSettings.newSignup
													.b(false);
											ElvavoLog.debug("ElvavoBinder",
													"calling NativeContact sync address book for initial signup");
											ServiceExecutor
													.submit(new ContactSyncTask(
															true));
										} else {
											if (ContactSyncAdapter
													.hasSyncFailed()) {
												ElvavoLog.debug(
														"ElvavoBinder",
														"calling NativeContact sync address book for channel connected event");
												ServiceExecutor
														.submit(new ContactSyncTask(
																false));
											}
										}
									}

									GroupChatRoom.syncGroupInfo(false);
									// The dispatcher gets the current channel field, not the
									// channel passed to this method.
									PacketDispatcher.getInstance()
											.setConnection(ElvavoConnectImpl.this.channel);
								}

								@Override
								public void onPacketReceived(ElvavoBaseIQ packet) {
									ElvavoLog.error("ElvavoBinder", packet.toXML().toString());
								}
							});
				}
			}

			// Each authenticated event notifies every connection callback through
			// onAuthenticated, passing the id derived from the jid.
			for (ConnectionListener listener : connectionCallbacks) {
				listener.onAuthenticated(ElvavoId);
			}

		}

	}

	@Override
	public void onErrorEvent(ElvavoError error, String errorMsg) {
		if (!TextUtils.isEmpty(ElvavoDatabase.userSettings.currentUser.b())) {
			for (ConnectionListener listener : connectionCallbacks) {
				listener.onFailed(error, errorMsg);
			}
		}
	}

	/**
	 * Receives allocation pushes from the channel built in createChannel; the private constructor
	 * limits creation to this class.
	 */
	public class AllocationPushListener implements org.jivesoftware.smack.PacketListener {
		private AllocationPushListener() {
		}

		@Override
		public void processPacket(org.jivesoftware.smack.packet.Packet packet) {
			// Every packet given to this listener is cast to AllocationsIQ. A null allocation
			// collection is ignored.
			Collection<MUMSInstanceAllocation> allocations = ((AllocationsIQ) packet).getAllocations();
			if (allocations != null) {
				final int pushedCount = allocations.size();
				final int updatedCount = ElvavoDatabase.provisionSettings.updateAllocations(allocations);

				// A reconnect happens only when the database reports at least one changed
				// allocation. For example, 3 pushed and 1 updated forces a reconnect, while 3
				// pushed and 0 updated only log.
				if (updatedCount > 0) {
					ElvavoLog.info("Updated allocations: " + updatedCount + " Pushed allocations: " + pushedCount);
					onAllocationUpdated();
				} else {
					ElvavoLog.info("No allocation resources was updated. Pushed allocations: " + pushedCount);
				}
			}
		}
    }

	/**
	 * Used by the ElvavoMe methods. onError gets -1 when another request is running, a
	 * NOT_CONNECTED_SERVER or send error code, or a FileUpload internal error code.
	 */
	public interface ResultCallback {
		public void onResult(boolean result);

		public void onError(int error);
	}

	private static class VoipConfigListener implements RecordManager.RecordListener {
		/**
		 * A weak reference, so the RecordManager registration does not keep a discarded connection
		 * alive.
		 */
		private final WeakReference<ElvavoConnectImpl> connectionRef;

		public VoipConfigListener(ElvavoConnectImpl connection) {
			this.connectionRef = new WeakReference<>(connection);
		}

		@Override
		public void onRecordChanged(DbRecord record) {
			ElvavoConnectImpl connection = connectionRef.get();

			if (connection == null) {
				ElvavoLog.debug("ElvavoConnect has been disposed.");
				return;
			}

			// Only Setting records that provisionSettings.isVoipSetting accepts lead to a
			// reconnect; other record changes are ignored.
			if (record instanceof SettingDb) {
				SettingDb setting = (SettingDb) record;
				if (ElvavoDatabase.provisionSettings.isVoipSetting(setting)) {
					ElvavoLog.debug("VOIP config updated. --- "
							+ setting.getKey() + " : " + setting.getChatId());
					connection.onAllocationUpdated();
				}
			}
		}

	}

}
