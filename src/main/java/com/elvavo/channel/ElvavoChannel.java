/*
 * Owns one XMPP connection and logs a user into it. The connection is built lazily from the
 * ChannelConfiguration, with a custom TLS trust check for xmpps servers, and gets packet listeners
 * for messages, acks, roster or block IQs and allocation IQs. Logins run startConnecting → connect
 * → authenticate, or connectDefaultUser for the domain account, and end in the connection's
 * connect call. The `connecting` flag and its start time form a soft lock against overlapping
 * attempts. Callbacks from the connection release that lock, notify the global and channel
 * listeners, and after a non-SASL error may retry on the next server. The `connection` field is
 * nulled on disconnect or close, so the next getConnection call builds a fresh connection.
 */
package com.elvavo.channel;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.elvavo.ElvavoLog;
import com.elvavo.channel.packet.AckPacket;
import com.elvavo.channel.packet.AllocationsIQ;
import com.elvavo.channel.packet.ElvavoBlockIQ;
import com.elvavo.channel.provider.AllocationIQProvider;
import com.elvavo.channel.provider.ElvavoIQProvider;
import com.elvavo.channel.provider.ElvavoMessageProvider;
import com.elvavo.channel.provider.ManagementErrorProvider;
import com.elvavo.channel.provider.ManagementResponseProvider;
import com.elvavo.channel.provider.PingProvider;
import com.elvavo.channel.provider.RosterIqProvider;
import com.elvavo.channel.slim.SlimPacketFactory;
import com.elvavo.chat.MessageListener;
import com.elvavo.connect.impl.ApplicationDaemon;
import com.elvavo.connect.impl.ElvavoConnectImpl;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoDatabaseHelper;
import com.elvavo.roster.ElvavoRosterImpl;
import com.elvavo.roster.RosterQuery;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.CertificateUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.d_2;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.util.StringUtils;

public class ElvavoChannel extends XmppChannel implements ConnectionCreationListener, ConnectionListener {

	static {
		// Runs once at class load, so these registrations are in place before the constructor
		// builds any connection.
		ManagementResponseProvider.register();
		ElvavoMessageProvider.register();
		ManagementErrorProvider.register();
		RosterIqProvider.register();
		PingProvider.register();
		ElvavoIQProvider.registerAll();
		AllocationIQProvider.register();
		// Registers AckPacket's element and namespace with AckPacket.class, the class that
		// registerAckListener's type filter matches on.
		org.jivesoftware.smack.tcp.a.addTopLevelPacket(AckPacket.ELEMENT, AckPacket.NAMESPACE, AckPacket.class);
	}

	private final static String LOG_TAG = ElvavoChannel.class.getSimpleName();
	private static final String CLASS_NAME = ElvavoChannel.class.getSimpleName();

	/**
	 * Gets every Message packet through registerMessageListener and is told to cancel processing
	 * in connectionClosed.
	 */
	@Nonnull private final MessageListener chatManager;
	/**
	 * Optional: when it is null, registerRosterListener adds nothing.
	 */
	private final ElvavoRosterImpl.PacketListener rosterListener;
	/**
	 * Gets every AllocationsIQ packet through registerExtraListener.
	 */
	@Nonnull private final ElvavoConnectImpl.AllocationPushListener extraListener;

	/**
	 * Built lazily by getConnection and set back to null by disconnect, connectionClosed and
	 * connectionClosedOnError, so the next getConnection call creates a new connection from a
	 * freshly built configuration.
	 */
	private org.jivesoftware.smack.tcp.a connection = null;
	/**
	 * True only during the 1.5 s wait that handleError's retry thread makes before it calls
	 * startConnecting again.
	 */
	private AtomicBoolean reconnecting = new AtomicBoolean(false);

	@Nonnull
	private final ChannelConfiguration config;
	/**
	 * Created on first registration and then reused, so every connection built later gets this
	 * same listener instance.
	 */
	private org.jivesoftware.smack.PacketListener ackListener = null;

	/**
	 * Set by markConnecting and cleared by releaseConnectionLock about one second later, or from a
	 * direct catch path. isConnecting also starts a release once replyTimeout has passed since
	 * connectStartTime.
	 */
	private boolean connecting = false;
	/**
	 * Milliseconds from SystemClock.elapsedRealtime. At its initial 0, any uptime at or above
	 * replyTimeout makes isConnecting schedule a release.
	 */
	private long connectStartTime = 0;

	/**
	 * Created lazily by getExecutor.
	 */
	private ExecutorService executor = null;
	
	/**
	 * Constructor for ElvavoChannel
	 * 
	 * @param config ChannelConfiguration
	 */
	public ElvavoChannel(@Nonnull ChannelConfiguration config, @Nonnull MessageListener chatManager, ElvavoRosterImpl.PacketListener rosterListener, @Nonnull ElvavoConnectImpl.AllocationPushListener extraListener) {
		this.chatManager = chatManager;
		this.rosterListener = rosterListener;
		this.extraListener = extraListener;

		this.config = config;
		// The constructor builds the connection right away through getConnection, so a config with
		// no current server makes construction throw NullPointerException from
		// createConfiguration.
		XMPPConnection.addConnectionCreationListener(this);

		// Initialize connection
		getConnection();
	}

	/**
	 * Builds the connection settings from config.getCurrentServer(). The port string is parsed as
	 * an int, and the custom trust check is added only for the xmpps protocol. Presence is not
	 * sent and the roster is not loaded at login.
	 */
	private d_2 createConfiguration() {
		ElvavoLog.debug(LOG_TAG, "createConfiguration()");
		// This is a process-wide system property. It is set again on each build to match
		// ElvavoLog.isEnabled() at that moment.
		System.setProperty("smack.debugEnabled", String.valueOf(ElvavoLog.isEnabled()));

		XMPPServerInfo serverInfo = config.getCurrentServer();

		if (serverInfo == null) {
			throw new NullPointerException("Are you missing server host in XMPP config?");
		}

		ElvavoLog.debug(LOG_TAG, "serverInfo: " + serverInfo.toString());
		String host = serverInfo.getHost();
		// For example, "5222" becomes 5222. A non-numeric port throws NumberFormatException, which
		// propagates out of getConnection.
		int port = Integer.parseInt(serverInfo.getPort());
		
		// This local named config shadows the field, so the channel configuration is reached
		// through this.config in the lines below.
		d_2 config = new d_2(host, port);

		config.setServiceName(this.config.getPassword());
		config.b(this.config.getServerOverride());
		config.c(this.config.getClientName());
		config.setDebuggerEnabled(this.config.isLoggingEnabled());
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);

		config.setSendPresence(false);
		config.setRosterLoadedAtLogin(false);
		config.setReconnectionAllowed(true);

		// Use TLS when the server protocol is xmpps
		if ("xmpps".equals(serverInfo.getProtocol())) {
			setupTls(config);
		}

		return config;
	}

	/**
	 * Builds a TLS SSLContext with one trust manager. That manager gives each presented
	 * certificate a basic validity check. It then hands the chain to the platform default trust
	 * manager when no app CA file exists, or PKIX-validates it against that CA alone. If the
	 * context cannot be created, the error is logged and the settings keep no custom context.
	 */
	private void setupTls(d_2 config) {
		// Setup TLS related from here
		try {
			TrustManager trustManager = new X509TrustManager() {

				public void checkClientTrusted(
						X509Certificate[] x509Certificates, String s)
								throws CertificateException {
					ElvavoLog.debug("checkClientTrusted : "+Arrays.toString(x509Certificates)+ " - "+s);
				}

				public void checkServerTrusted(X509Certificate[] x509Certificates, String s)
						throws CertificateException {
				    ElvavoLog.debug("checkServerTrusted authType : " + s);

				    // Every certificate in the presented chain must pass checkCertificateValidity;
				    // anything it throws propagates out of checkServerTrusted.
				    for (X509Certificate cert : x509Certificates) {
				        ElvavoLog.debug("Check server cert : " + cert);
				        CertificateUtils.checkCertificateValidity(cert);
						ElvavoLog.info("Passed certificate basic check.");
				    }

				    // The CA file is looked up on every handshake, so a file added or changed
				    // later applies to the next connection.
				    File elvavoCertFile = ElvavoConnectImpl.getElvavoCaCert();
                    if (elvavoCertFile == null) {
						ElvavoLog.info("No Elvavo CA cert is provided. Checking with platform default trust store");
						platformTrustManager().checkServerTrusted(x509Certificates, s);
						return;
					}

					// A file that exists but loads as null ends the check with
					// CertificateException; the code does not fall back to the platform store.
					X509Certificate elvavoCaCert = CertificateUtils.loadCertificate(elvavoCertFile);
				    if (elvavoCaCert == null) {
                        throw new CertificateException("Provided CA cert cannot be read!!! path:" + elvavoCertFile.getAbsolutePath());
                    }
				    CertificateUtils.checkCertificateValidity(elvavoCaCert);
					ElvavoLog.info("Passed Elvavo CA certificate basic check.");

				    CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                    // generateCertPath keeps the array's order, so the path is validated in the
                    // order the server presented it.
                    CertPath certPath = certFactory.generateCertPath(Arrays.asList(x509Certificates));
				    // The app CA is the only trust anchor and has no name constraints, so only
				    // chains that lead to it validate.
				    Set<TrustAnchor> trustCaSet = Collections.singleton(new TrustAnchor(elvavoCaCert, null));
                    try {
                        PKIXParameters params = new PKIXParameters(trustCaSet);
						// Revocation checking is turned off, so validation makes no CRL or OCSP
						// lookups.
						params.setRevocationEnabled(false);

                        CertPathValidator validator = CertPathValidator.getInstance("PKIX");
                        validator.validate(certPath, params);
						ElvavoLog.info("Passed certificate validation check with Elvavo CA certificate.");
                    } catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException | CertPathValidatorException e) {
                        ElvavoLog.error("Error on getting cert Algorithm", e);
                        throw new CertificateException(e.getMessage());
                    }

				}

				public X509Certificate[] getAcceptedIssuers() {
					ElvavoLog.debug("getAcceptedIssuers");
					// Returns an empty issuer list; it takes no part in the server chain check
					// above.
					return new X509Certificate[0];
				}
			};

			SSLContext context = SSLContext.getInstance("TLS");
			TrustManager[] managers = new TrustManager[]{trustManager};
			// With an empty KeyManager array, no client certificate is offered during the
			// handshake.
			context.init(new KeyManager[0], managers, new SecureRandom());

			config.setCustomSSLContext(context);
			config.setSocketFactory(context.getSocketFactory());

		} catch (NoSuchAlgorithmException | KeyManagementException e) {
			ElvavoLog.error("Error on setting TLS!!!", e);
		}
	}

	/**
	 * Builds a fresh TrustManagerFactory on each call and initialises it with a null KeyStore,
	 * which loads the platform default trust store. It returns the first X509TrustManager found.
	 * Factory errors, or a factory with no X509 manager, surface as CertificateException, so
	 * checkServerTrusted can throw them.
	 */
	private static X509TrustManager platformTrustManager() throws CertificateException {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			for (TrustManager tm : factory.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					return (X509TrustManager) tm;
				}
			}
		} catch (NoSuchAlgorithmException | KeyStoreException e) {
			throw new CertificateException(e.getMessage());
		}
		throw new CertificateException("No default X509TrustManager available");
	}

	@Override
	protected org.jivesoftware.smack.tcp.a getConnection() {
		// Checks, takes this object's lock, then checks again, so concurrent callers that find the
		// field null build only one connection.
		if (connection == null) {
			synchronized (this) {
				if (connection == null) {
					d_2 configuration = createConfiguration();
					boolean xmppSlimEnabled = ElvavoDatabase.provisionSettings.xmppSlimEnabled.getBoolean();
					// The backdoor setting is read with xmppSlimEnabled passed as its argument.
					// When it returns true, the connection is built with SlimPacketFactory;
					// otherwise the plain constructor is used.
					if (ElvavoDatabase.provisionSettings.xmppSlimEnabledBackdoor.getBoolean(xmppSlimEnabled)) {
						connection = new org.jivesoftware.smack.tcp.a(configuration, SlimPacketFactory.create());
					} else {
						connection = new org.jivesoftware.smack.tcp.a(configuration);
					}

					// This adapter holds the channel only weakly and forwards the connection's
					// creation and error callbacks to onChannelCreated and handleError.
					connection.a(new WeakConnectionListener(this));
					connection.a(new DatabaseFlagAdapter());
					connection.addConnectionListener(this);

					// Runs for every newly built connection; authenticate calls registerListeners
					// again on its connection just before connecting.
					registerListeners();
				}
			}
		}
		return connection;
	}
	
	/**
	 * Adds all packet listeners to the current `connection` field. Callers must make sure that
	 * field is non-null first, as getConnection and authenticate do.
	 */
	private void registerListeners() {
	    if (config.isEnabled()) {
	        connection.c(true);
	    }
	    attachListener(connection);
	    registerMessageListener(connection);
	    registerAckListener(connection);
	    registerRosterListener(connection);
	    registerExtraListener(connection);
	}

	@Nonnull
	@Override
	public ChannelConfiguration getConfiguration() {
		return config;
	}
	
	/**
	 * Connect to a remote XMPP server with authentication
	 */
	protected synchronized int authenticate(@Nonnull String username, @Nonnull String carrier, @Nonnull String password,
			@Nonnull String token,
			boolean save) {
		// Holds this object's lock for the whole attempt. It returns NO_ERROR at once if another
		// attempt holds the soft lock, or if the channel is already logged in as the same username
		// and carrier. Otherwise it drops any stale or other-user connection, optionally saves the
		// credentials, and writes the login data onto the connection's configuration before
		// connecting. A thrown failure goes through handleError and returns NETWORK_NOT_AVAILABLE
		// or UNKNOWN.
		ElvavoLog.debug(CLASS_NAME, "Username:" + username);
		ElvavoLog.debug(CLASS_NAME, "Carrier:" + carrier);
		ElvavoLog.debug(CLASS_NAME, "Resource:" + config.getClientId());
		// Token and password are logged only as "***", or null when absent.
		ElvavoLog.debug(CLASS_NAME, "Token:" + (token != null ? "***" : null));
		ElvavoLog.debug(CLASS_NAME, "Password:" + (password != null ? "***" : null));

		int success = ElvavoError.NO_ERROR.code();
		
		// Acquired lock before start authentication
		if (isConnecting()) {
			// This early return reports NO_ERROR even though no connection attempt was made.
			ElvavoLog.error(CLASS_NAME, "Channel is connecting...DONT start another connecting now!");
			return success;
		}

        markConnecting();

		// getCurrentUser goes through getConnection, so this may build a connection if none
		// exists.
		String currentUser = getCurrentUser();
		ElvavoLog.debug("currentUser:" + currentUser);
		
		// A lost connection is dropped even when it belongs to the same user, which forces a fresh
		// login on a new connection.
		if (isConnectionLost()) {
			ElvavoLog.info("Channel is disconnecting because of lost connection");
			disconnect();
		} else if (isConnected() && currentUser != null) {
			// Example: "user1@host1/res" gives channelUser "user1" and channelCarrier "host1".
			// Both are compared with the arguments ignoring case.
			String channelUser = StringUtils.parseName(currentUser);
			String channelCarrier = StringUtils.parseServer(currentUser);
			if(username.equalsIgnoreCase(channelUser) && carrier.equalsIgnoreCase(channelCarrier)) {
				// channel already connected
				ElvavoLog.info(CLASS_NAME, "Already authenticated with user:" + currentUser);
				// The lock is released, after the one-second delay, before this early return.
				releaseConnectionLock();
				return ElvavoError.NO_ERROR.code();
			}
			ElvavoLog.info("Channel is disconnection because of connect with another user");
			disconnect();
			try {
				// Sleeps on the calling thread while holding this object's monitor, so other
				// synchronized calls such as disconnect wait for the full second.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				ElvavoLog.error("connect sleep interrupted.", e);
			}
		}
		
		// Saves the values under the setters shown: carrier through setPassword, password through
		// setToken and token through setClientName. startConnecting reads them back through
		// getPassword, getToken and getClientName in the same argument positions, so connect
		// receives them in the original order.
		if (save){
			config.setUsername(username);
			config.setPassword(carrier);
			config.setToken(password);
			config.setClientName(token);
		}

		// If disconnect above cleared the field, the first getConnection call here builds a new
		// connection, and the login data below is set on that one.
		getConnection().getConfiguration().setLoginInfo(username, password, config.getClientId());
		getConnection().getConfiguration().c(token);
		getConnection().getConfiguration().setServiceName(carrier);
		getConnection().getConfiguration().a(config.getConnectTimeout());
		// Any exception while building the signature or session values is logged and swallowed.
		// connect still runs with whatever values were set before the exception.
		try {
			// Example: username "user1", carrier "host1" and client id "res" give
			// "user1@host1/res".
			String fullUser = username + "@" + carrier + "/" + config.getClientId();
			getConnection().getConfiguration().h(config.buildLoginSignature(fullUser));
			getConnection().getConfiguration().d(config.getSignUpVersion());
			getConnection().getConfiguration().e(config.getSessionExpiry());
			getConnection().getConfiguration().f(config.getSessionSignature());
			getConnection().getConfiguration().g(config.getNonce());
		} catch (Exception e) {
			ElvavoLog.error("ElvavoChannel", e.getMessage());
		}

		success = ElvavoError.NO_ERROR.code();
		try {
			// Setup listeners
			registerListeners();

			String out = config.toJson();
			if(out != null) {
				ElvavoLog.debug("ChannelConfiguration:"+out);
			}
			ElvavoLog.debug("Connecting by thread:"+Thread.currentThread().getName() + " at:"+System.currentTimeMillis());
			getConnection().connect();
		} catch (Exception e) {
			ElvavoLog.error("ElvavoConnect Error on connect", e);
			// Unlock connecting if failed
			handleError(e);
			// A SmackException.ConnectionException maps to NETWORK_NOT_AVAILABLE, and every other
			// exception maps to UNKNOWN.
			success = (e instanceof SmackException.ConnectionException
					? ElvavoError.NETWORK_NOT_AVAILABLE.code()
					: ElvavoError.UNKNOWN.code());
		}

		return success;
	}

	/**
	 * Returns an ElvavoError code. A username equal to the configured domain, ignoring case, takes
	 * the default-user path and ignores the other arguments. Any other username needs carrier,
	 * password and token all non-null, otherwise the result is INVALID_NUMBER_FORMAT.
	 */
	public int connect(@Nonnull String username, @Nullable String carrier, @Nullable String password, @Nullable String token) {
		int success = ElvavoError.NO_ERROR.code();
		
		if (username.equalsIgnoreCase(config.getDomain())) { 
			success = connectDefaultUser();
		}
		else {
			if (carrier != null && password != null && token != null) {
				success = authenticate(username, carrier, password, token, true);				
			}
			else {
				ElvavoLog.wtf("This is wrong giving null carrier or password or token!!!");
				// Only when a current user is stored and the token is the missing value does it
				// broadcast the channel_not_authenticated intent through LocalBroadcastManager;
				// with no Context, nothing is sent.
				if(!TextUtils.isEmpty(ElvavoDatabase.userSettings.currentUser.getString()) && token == null) {
					ElvavoLog.info("Look like we miss kick message from server side.");
					Context context = ElvavoDatabaseHelper.getContext();
					if (context != null) {
						LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.elvavo.elvavo.event.channel_not_authenticated"));						
					}
				}
				success = ElvavoError.INVALID_NUMBER_FORMAT.code();
			}
		}
		
		return success;
	}

	/**
	 * Copies the stored verify-device values into config, where authenticate reads them for the
	 * login settings. The device secret is stored through setLoginName.
	 */
	private void loadStoredConfig(){
		String signUpVersion = ElvavoDatabase.verifyDeviceSettings.verityCapabilities.getString();
		String signature = ElvavoDatabase.verifyDeviceSettings.verifyCapsig.getString();
		String sessionExpires = ElvavoDatabase.verifyDeviceSettings.verityExpires.getString();
		String deviceSecret = ElvavoDatabase.verifyDeviceSettings.getDeviceSecret();
		config.setSignUpVersion(signUpVersion);
		config.setSessionSignature(signature);
		config.setSessionExpiry(sessionExpires);
		config.setLoginName(deviceSecret);
	}

	/**
	 * Loads the stored values and reconnects with the saved credentials. It is also the entry
	 * point for handleError's backup-server retry. It stops with only a log line when carrier or
	 * resource is null or username is empty. A null token is not checked here, so connect handles
	 * it.
	 */
	public void startConnecting() {
		loadStoredConfig();

		String out = config.toJson();
		if(out != null) {
			ElvavoLog.debug("ChannelConfiguration:"+out);
		}
		String carrier = config.getPassword();
		String resource = config.getClientId();
		String token = config.getToken();
		String username = config.getUsername();
		
		if (carrier == null) {
			ElvavoLog.error(CLASS_NAME, "CANNOT START CONNECTING, carrier is null!");
			return;
		}
		if (resource == null) {
			ElvavoLog.error(CLASS_NAME, "CANNOT START CONNECTION, resource is null!");
			return;
		}
		if (TextUtils.isEmpty(username)) {
			ElvavoLog.error(CLASS_NAME, "CANNOT START USER CONNECTION with username empty");
			return;
		}

		// The arguments follow the mapping authenticate used when saving: the stored token goes to
		// the password position and the client name to the token position.
		connect(username, carrier, token, config.getClientName());
	}
	
	/**
	 * Logs in as the configured domain user, with save set to false so the saved credentials are
	 * left alone. The config password goes in the carrier position, the resource in the password
	 * position, and a fixed token string is used. It returns NOT_IMPLEMENTED when no domain is
	 * configured.
	 */
	protected int connectDefaultUser(){
		String domain = config.getDomain();
		
		int success = ElvavoError.NO_ERROR.code();
		String resource;
		
		if (domain == null) {
			ElvavoLog.error(CLASS_NAME, "CANNOT START DEFAULT USER CONNECTION, default username is null");
			success = ElvavoError.NOT_IMPLEMENTED.code();
		}
		else {
			resource = config.getResource();
			success = authenticate(domain, config.getPassword(), resource, "Jean", false);				
		}
		
		return success;
	}

	/**
	 * Clears lastPresenceOnline even when there is no connection. With a connection present, it
	 * closes it only if connected, then nulls the field and releases the lock. Exceptions from
	 * closing are logged and the field is still cleared.
	 */
	public synchronized void disconnect() {
		lastPresenceOnline = null;
		// Works on a local copy so the field can be nulled while the copy is still used to
		// disconnect.
		org.jivesoftware.smack.tcp.a connectionCopy = connection;
		if (connectionCopy != null) {
			ElvavoLog.debug("ElvavoChannel:"+this+" will disconnect connection");
			try {
				if(connectionCopy.isConnected()) {
					connectionCopy.disconnect();
				}
			} catch (Exception e) {
				ElvavoLog.error("Error on disconnecting XMPP.", e);
			}

			connection = null;
			releaseConnectionLock();
		}
	}

	public String getCurrentUser() {
		// Goes through getConnection, so calling it when the field is null builds a new
		// connection.
		return getConnection().getConfiguration().v();
	}
	
	public boolean isReconnecting() {
		return reconnecting.get();
	}
	
	/**
	 * Side effect: once replyTimeout has passed since markConnecting, each call schedules a
	 * release thread. The flag it returns is read before that thread runs. Example: replyTimeout
	 * 30000, start 10000, now 45000 gives 35000 ≥ 30000, so a release is scheduled, but this call
	 * still returns true.
	 */
	public boolean isConnecting() {
		if (SystemClock.elapsedRealtime() - connectStartTime >= config.getReplyTimeout())
			releaseConnectionLock();
        return connecting;
    }

    private void markConnecting() {
        connecting = true;
        connectStartTime = SystemClock.elapsedRealtime();
    }

    /**
     * Each call starts a new thread, and repeated calls all just set the flag to false. If
     * starting the thread throws InternalError, the flag is cleared at once on the calling thread
     * instead.
     */
    private void releaseConnectionLock() {
        try {
            //Create a separate thread to set connecting flag to false
            //To consume the notification from SDK that the connection is established
            //before updating the flag
            (new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        ElvavoLog.error("releaseConnectionLock interrupted sleep.", e);
                    }
                    connecting = false;
                }
            }){}).start();
        }
        catch (InternalError e) {
            ElvavoLog.error(CLASS_NAME, "releaseConnectionLock error!", e);
            connecting = false;
        }
    }
	
	/**
	 * Reached through WeakConnectionListener. It releases the lock, stores the client id as
	 * config's client name, and sends the current user string to every global listener.
	 */
	private void onChannelCreated(String clientId) {
		ElvavoLog.info("Channel", "Channel Created!!!");
		// Release lock after created
		releaseConnectionLock();

		// A null clientId keeps the client name already stored, which startConnecting later passes
		// in the token position.
		if (clientId != null) {
			config.setClientName(clientId);
		}
		String currentUser = getConnection().getConfiguration().v();
		for (ChannelEventListener listener : getGlobalListeners()) {
			listener.onEventMessage(this, currentUser);
		}
	}

	/**
	 * Always releases the lock and disconnects first. A SASL failure with "not-authorized" reports
	 * STREAM_NO_AUTHORIZED; other SASL failures notify nobody and schedule no retry. A non-SASL
	 * error reports UNKNOWN, then with network available and advanceServer returning false, a new
	 * thread retries on the next server after 1.5 s. A true return from advanceServer ends the
	 * retries.
	 */
	public void handleError(Exception exception) {
		// Release lock when exception raises
		releaseConnectionLock();
		disconnect();
		if (exception instanceof SASLErrorException) {
			final SASLMechanism.SASLFailure failure = ((SASLErrorException) exception).getSASLFailure();
			if (failure != null && "not-authorized".equals(failure.getSASLErrorString())) {
				for (ChannelEventListener listener : getGlobalListeners()) {
					listener.onErrorEvent(ElvavoError.STREAM_NO_AUTHORIZED, exception.getMessage());
				}
			}
		} else {

			for (ChannelEventListener listener : getGlobalListeners()) {
				listener.onErrorEvent(ElvavoError.UNKNOWN, exception.getMessage());
			}

			Context context = ElvavoDatabaseHelper.getContext();
			// A missing Context counts as no network, so no retry is scheduled.
			boolean networkConnected = (context != null && ApplicationDaemon.isNetworkConnected(context));
			if (!networkConnected) {
				ElvavoLog.error("Failed to connect as no network");
			} else if (!config.advanceServer()) {
				ElvavoLog.debug("Retry with back up server : " + config.currentServerIndex);
				new Thread(new Runnable() {

					@Override
					public void run() {
						reconnecting.set(true);
						try {
							Thread.sleep(1500);
						} catch (InterruptedException e) {
							ElvavoLog.error("Wait for reconnect with interruption!!!", e);
						}
						reconnecting.set(false);
						startConnecting();
					}
				}).start();
			} else {
				ElvavoLog.warn("Tried all servers but still failed!");
			}
		}
	}

	/**
	 * Adds chatManager for every Message packet on the given connection.
	 */
	private void registerMessageListener(final org.jivesoftware.smack.tcp.a connection) {
		org.jivesoftware.smack.filter.PacketTypeFilter packetFilter = new org.jivesoftware.smack.filter.PacketTypeFilter(Message.class);
		connection.addPacketListener(chatManager, packetFilter);
	}

	/**
	 * Adds the ack listener for AckPacket packets; each reply copies the received packet ID and is
	 * sent with sendPacketAsync, given null as its second argument.
	 */
	private void registerAckListener(final org.jivesoftware.smack.tcp.a connection) {
		org.jivesoftware.smack.filter.PacketTypeFilter packetFilter = new org.jivesoftware.smack.filter.PacketTypeFilter(AckPacket.class);
		if (ackListener == null) {
			ackListener = new org.jivesoftware.smack.PacketListener() {

				@Override
				public void processPacket(org.jivesoftware.smack.packet.Packet packet) {
					ElvavoLog.debug(CLASS_NAME, "Received:" + packet.toXML());
					// Reply with an ack carrying the received packet ID
					AckPacket ack = new AckPacket();
					ack.setPacketID(packet.getPacketID());
					ElvavoLog.debug(CLASS_NAME, "Sent:" + ack.toXML());
					sendPacketAsync(ack, null);
				}
			};
		}

		connection.addPacketListener(ackListener, packetFilter);
	}

	/**
	 * One listener receives both RosterQuery and ElvavoBlockIQ packets through an OrFilter.
	 */
	private void registerRosterListener(final org.jivesoftware.smack.tcp.a connection) {
        if (rosterListener != null) {
            org.jivesoftware.smack.filter.PacketTypeFilter packetFilter1 = new org.jivesoftware.smack.filter.PacketTypeFilter(RosterQuery.class);
            org.jivesoftware.smack.filter.PacketTypeFilter packetFilter2 = new org.jivesoftware.smack.filter.PacketTypeFilter(ElvavoBlockIQ.class);
            org.jivesoftware.smack.filter.OrFilter orFilter = new org.jivesoftware.smack.filter.OrFilter(packetFilter1, packetFilter2);
            connection.addPacketListener(rosterListener, orFilter);
        }
    }

	private void registerExtraListener(final org.jivesoftware.smack.tcp.a connection) {
		org.jivesoftware.smack.filter.PacketTypeFilter packetFilter = new org.jivesoftware.smack.filter.PacketTypeFilter(AllocationsIQ.class);
		connection.addPacketListener(extraListener, packetFilter);
	}

	@Override
	public boolean isConnected() {
		org.jivesoftware.smack.tcp.a connection = getConnection();
		return connection != null && connection.isConnected() && connection.isAuthenticated();
	}

	/**
	 * True only for a live, authenticated session whose username config.isDomain accepts, which is
	 * the default-user login. Example: "user1@host1/res" gives "user1"; if isDomain("user1") is
	 * false, this returns false.
	 */
	public boolean isCurrentUserConnected() {
		boolean connected = isConnected();
		if (connected) {
			String currentUser = getCurrentUser();
			String currentUsername = null;
			if(currentUser != null) {
				currentUsername = StringUtils.parseName(currentUser);
			}

			connected = (currentUsername != null && !isConnectionLost() && config.isDomain(currentUsername));
		}

		return connected;
	}

	@Override
	public boolean isAuthenticated() {
		boolean authenticated = isConnected();
		if (authenticated) {
			String currentUser = getCurrentUser();
			String currentUsername = null;
			if(currentUser != null) {
				currentUsername = StringUtils.parseName(currentUser);
			}

			authenticated = (currentUsername != null && !config.isDomain(currentUsername) && !isConnectionLost());
		}

		return authenticated;
	}

	/**
	 * A null field counts as lost. Otherwise connection.a is called with the idle timeout times
	 * 1000L, for example 90 becomes 90000L, and a true result means lost.
	 */
	public boolean isConnectionLost() {
		org.jivesoftware.smack.tcp.a copy = connection;
		if(copy != null) {
			if(copy.a(config.getIdleTimeout()*1000L)) {
				ElvavoLog.error("Channel is lost");
				return true;
			}
			return false;
		}

		// Not initialize means lost state!
		return true;
	}

	/**
	 * Reads and writes presenceSettings.userAvailable, with false returned when it is unset.
	 */
	private static class DatabaseFlagAdapter implements org.jivesoftware.smack.tcp.a.a_2 {
		@Override
		public boolean a() {
			return ElvavoDatabase.presenceSettings.userAvailable.getBoolean(false);
		}

		@Override
		public void a(boolean status) {
			ElvavoDatabase.presenceSettings.userAvailable.setBoolean(status);
		}
	}
	
	/**
	 * Holds the channel through a WeakReference. The String callback goes to onChannelCreated and
	 * the Exception callback to handleError. Once the channel is collected, both only log.
	 */
	private static class WeakConnectionListener implements org.jivesoftware.smack.tcp.a.b {
		private final WeakReference<ElvavoChannel> channelRef;

		public WeakConnectionListener(ElvavoChannel channel) {
			channelRef = new WeakReference<ElvavoChannel>(channel);
		}

		@Override
		public void a(org.jivesoftware.smack.tcp.a connection, String clientId) {
			ElvavoChannel channel = channelRef.get();
			if (channel == null) {
				ElvavoLog.verbose("The connection was released.");
			} else {
				channel.onChannelCreated(clientId);
			}
		}

		@Override
		public void a(org.jivesoftware.smack.tcp.a connection, Exception exception) {
			ElvavoChannel channel = channelRef.get();
			if (channel == null) {
				ElvavoLog.verbose("The connection was released.");
			} else {
				channel.handleError(exception);
			}
		}
	}

	@Override
	public void connected(XMPPConnection connection) {
		ElvavoLog.debug(CLASS_NAME, "TSL connection connected");
		for (ChannelEventListener listener : getGlobalListeners()) {
			listener.onEvent(this);
		}
	}

	@Override
	public void authenticated(XMPPConnection connection) {
		MessageListener.resetOfflineMessageCounter();
	}

	@Override
	public void connectionClosed() {
		// Release lock when connection terminated
		releaseConnectionLock();
		connection = null;
		chatManager.cancelProcessing();
		for (ChannelListener listener : getChannelListeners()) {
			listener.onDisconnected();
		}
	}

	@Override
	public void connectionClosedOnError(Exception e) {
		releaseConnectionLock();
		disconnect();
		connection = null;
		for (ChannelListener listener : getChannelListeners()) {
			listener.onConnectionException(e);
		}
	}

	@Override
	public void reconnectionSuccessful() {
		for (ChannelListener listener : getChannelListeners()) {
			listener.onConnected();
		}
	}

	@Override
	public void reconnectingIn(int seconds) {
	}

	@Override
	public void reconnectionFailed(Exception e) {
	}

	@Override
	public void connectionCreated(XMPPConnection connection) {
		ElvavoLog.debug(CLASS_NAME, "TSL connection created");
		for (ChannelEventListener listener : getGlobalListeners()) {
			listener.onEvent(this);
		}
	}
	
    @Override
    protected ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor(new ThreadFactory() {

                @Override
                public Thread newThread(@Nonnull Runnable r) {
                    Thread thread = new Thread(r);
                    thread.setName("Elvavo Channel Executor");
                    return thread;
                }
            });
        }
        return executor;
    }
}
