/*
 * Keeps the chat connection up or lets it drop as the app moves between foreground and background,
 * deciding by stored push tokens and queued outgoing packets. onPause posts a task that sends an
 * unavailable presence after a configurable delay, then either reconnects or schedules a delayed
 * disconnect check. onResume cancels both tasks, reconnects if needed and sends a default
 * presence. The delayed check reevaluates the state when it fires, so returning to the foreground
 * in the meantime prevents the disconnect. Both tasks hold the daemon only weakly, and dispose
 * clears its links so late callbacks do nothing.
 */
package com.elvavo.connect.impl;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.text.TextUtils;

import com.elvavo.ElvavoLog;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.channel.packet.ElvavoPresence;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.utils.BackgroundTask;
import com.elvavo.utils.ElvavoNetworkUtil;
import com.elvavo.utils.ServiceExecutor;

import java.lang.ref.WeakReference;
import java.util.List;

import javax.annotation.Nonnull;

public class ApplicationDaemon {

	private static final String LOG_TAG = ApplicationDaemon.class.getSimpleName();
	
	/**
	 * Set to null by dispose; the posted tasks check isDisposed before using it.
	 */
	private ElvavoConnectImpl connection;
	
	/**
	 * Both tasks are reused, so cancelMainCallback with the same instance removes a pending run;
	 * each refers to this daemon through a weak reference.
	 */
	private Runnable disconnectTask = new BackgroundCheckTask(this); 
	private Runnable keepOnlineTask = new PresenceHeartbeatTask(this);

	/**
	 * When true, onPause neither posts the presence task nor schedules a disconnect.
	 */
	private boolean keepConnectionInBackground = false;
	
	/**
	 * Once set, onPause and onResume return early and the posted tasks exit without work.
	 */
	private boolean disposed = false;

	public ApplicationDaemon(ElvavoConnectImpl connectionHandler) {
		this.connection = connectionHandler;
	}
	
	/**
	 * True only when both the GCM and the JPush token in provision settings are empty or null; an
	 * empty GCM token with a non-empty JPush token gives false.
	 */
	private boolean hasNoPushToken() {
		String gcmPushToken = ElvavoDatabase.provisionSettings.gcmPushToken.getValue();
		String jpushPushToken = ElvavoDatabase.provisionSettings.jpushPushToken.getValue();
		if (TextUtils.isEmpty(gcmPushToken) && TextUtils.isEmpty(jpushPushToken)) {
			ElvavoLog.warn(LOG_TAG, "DO NOT disconnect, NO push token was uploaded, we need to keep connecting");
			return true;
		}
		
		return false;
	}

    /**
     * Return whether connection is required
     *
     * @return true if connection is required false otherwise
     */
	public boolean needsConnection() {
        // A connection is needed while no push token is stored or the PacketDispatcher still has
        // queued packets; for example, tokens present and 2 packets queued gives true.
        return (hasNoPushToken() || PacketDispatcher.getInstance().getQueueSize() > 0);
	}

	/**
	 * Scans running processes for one whose name equals the package name, ignoring case;
	 * FOREGROUND or VISIBLE importance counts as foreground, and any other importance or a null
	 * process list gives false.
	 */
	protected boolean isAppInForeground() {
        final Context context = connection.getContext();
		final ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		
		final List<ActivityManager.RunningAppProcessInfo> processInfoList = activityManager.getRunningAppProcesses();
		final String packageName = context.getPackageName();

		if (processInfoList != null) {
			boolean isRunning = false;
			for (ActivityManager.RunningAppProcessInfo processInfo : processInfoList) {
				if (processInfo.processName.equalsIgnoreCase(packageName)) {
					// Only the first process of this package decides
					switch (processInfo.importance) {
					case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
					case ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE:
						isRunning = true;
						break;
					default:
						isRunning = false;
					}
					break;
				}
			}

			if (isRunning == true) {
				return true;
			}
		} else {
			ElvavoLog.debug(LOG_TAG, "App " + packageName + " NOT running");
		}
		
		return false;
	}
	
	protected boolean isScreenOn() {
		final PowerManager pm = (PowerManager) connection.getContext().getSystemService(Context.POWER_SERVICE);
		
		return pm.isScreenOn();
	}
	
	/**
	 * Both conditions must hold, so a foreground app with the screen off counts as inactive and
	 * can be disconnected by BackgroundCheckTask.
	 */
	public boolean isAppActive() {
		return isScreenOn() && isAppInForeground();
	}

	public boolean isWifiConnected() {
		return ElvavoNetworkUtil.getNetworkState() == ElvavoNetworkUtil.NetworkState.Wifi;
	}

	public boolean isMobileConnected() {
		return ElvavoNetworkUtil.getNetworkState() == ElvavoNetworkUtil.NetworkState.Mobile;
	}

	/**
	 * Static so callers need no daemon; a missing active network or any state other than
	 * CONNECTED, such as CONNECTING, yields false.
	 */
	public static boolean isNetworkConnected(@Nonnull Context context) {
		final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		if (activeNetwork != null && NetworkInfo.State.CONNECTED == activeNetwork.getState()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Disconnects the application after specified seconds.
	 * 
	 * @param afterInSecond
	 * 			Disconnect delay in second
	 */
	public void scheduleDisconnect(final int afterInSecond) {
		// The lock keeps cancel-then-post together, so concurrent callers leave at most one
		// pending check; any exception is logged and swallowed.
		try {
			synchronized (this) {
				// Cancel the disconnect task from previous attempt (if any)
				ServiceExecutor.cancelMainCallback(disconnectTask);

                // If a connection is still needed nothing is posted, and the cancel above leaves
                // no check pending. The delay is given in seconds: 30 becomes 30000 ms.
                if (!needsConnection()) {
                    ElvavoLog.warn(LOG_TAG, "Disconnect in " + afterInSecond + " seconds...");
                    ServiceExecutor.postToMainDelayed(disconnectTask, afterInSecond * 1000);
                }
			}
		} catch (Exception e) {
			ElvavoLog.warn("ElvavoConnect", e.getMessage(), e);
		}
	}

	/**
	 * Removes a pending disconnect check; a check already running is not stopped.
	 */
	public void cancelDisconnect() {
		ServiceExecutor.cancelMainCallback(disconnectTask);
	}

	public void startReconnection() {
		// Runs off the calling thread through BackgroundTask; every failure inside is logged
		// rather than thrown.
		new BackgroundTask() {
			@Override
			public void run() {
				try {
					// Elvavo SDK has not been setup yet
					if (ElvavoDatabase.sdkSettings.applicationKey.getValue() == null) {
						ElvavoLog.debug("Application has not registered to SDK yet!");
						return;
					}

					ElvavoChannel channel = connection.getChannel();
					// Returns early before any reconnect is requested, as does the missing
					// application key above.
					if (null == channel) {
						ElvavoLog.error("Cannot startReconnection as ElvavoChannel is null!!!");
						return;
					}
					
					String loginToken = connection.getConnectionSettings().getFormattedLoginToken();
					String server = connection.getConnectionSettings().getCarrier();
					
					// Channel configuration is written only while disconnected and a login token
					// exists, so a live session's configuration is left untouched.
					if (loginToken != null && !connection.isConnected()) { // Connection has not been established, setup configuration
						String userName = connection.getConnectionSettings().getUserName();
						String password = connection.getConnectionSettings().getPassword();
						channel.getConfiguration().setUsername(loginToken);
		        		channel.getConfiguration().setPassword(server);
		        		channel.getConfiguration().setToken(userName);
		        		channel.getConfiguration().setClientName(password);
					}

                    // Requested in every case that passes the guards, whether or not the
                    // configuration was written above.
                    connection.sessionManager.requestReconnect();
				} catch (Exception e) {
					ElvavoLog.warn("ElvavoConnect", e.getMessage(), e);
				}
			}
		}.submitToExecutor();
	}
	
	/**
	 * Same guards as startReconnection, but it acts only while connected and then calls
	 * reconnectToBackup instead of requestReconnect.
	 */
	public void restartConnection() {
		new BackgroundTask() {
			@Override
			public void run() {
				try {
					// Elvavo SDK has not been setup yet
					if (ElvavoDatabase.sdkSettings.applicationKey.getValue() == null) {
						ElvavoLog.debug("Application has not registered to SDK yet!");
						return;
					}

					ElvavoChannel channel = connection.getChannel();
					if (null == channel) {
						ElvavoLog.error("Cannot startReconnection as ElvavoChannel is null!!!");
						return;
					}
					
					if (!connection.isConnected()) {
						// Only restart connection from current connecting server
						ElvavoLog.error("ElvavoConnect is not connected, should try default server first");
						return;
					}
					
					// Restart connection
                    connection.sessionManager.reconnectToBackup();
				} catch (Exception e) {
					ElvavoLog.warn("ElvavoConnect", e.getMessage(), e);
				}
			}
		}.submitToExecutor();
	}
	
    /**
     * Pending presence and disconnect tasks are dropped first, so a quick pause and resume neither
     * sends the unavailable presence nor disconnects.
     */
    public void onResume(@Nonnull Context context) {
    	if (isDisposed()) {
    		ElvavoLog.error("ApplicationDaemon has been disposed.");
    		return;
    	}
    	
        ElvavoLog.debug(LOG_TAG, "application onResume");

        ServiceExecutor.cancelMainCallback(disconnectTask);
        ServiceExecutor.cancelMainCallback(keepOnlineTask);

        cancelDisconnect();

        // Reconnection runs asynchronously, so the channel may still be unauthenticated below, and
        // then no presence is sent.
        if (!connection.isConnected()) {
            startReconnection();
        }
        
        // Send presence
        ElvavoChannel channel = null;
        try {
			channel = connection.getChannel();
		} catch (Exception e) {
			ElvavoLog.logException("applicationOnResume - ElvavoService.getChannel()", e);
		}
        
        // A presence goes out only on an authenticated channel; a getChannel failure is logged and
        // treated like a null channel.
        if (channel != null && channel.isAuthenticated()) {
        	connection.sendPresence(new ElvavoPresence());
        }
    }
	
    public void onPause() {
    	if (isDisposed()) {
    		ElvavoLog.error("ApplicationDaemon has been disposed.");
    		return;
    	}

    	ElvavoLog.debug(LOG_TAG, "application onPause");
        // With background keeping on, nothing is posted and the connection stays as it is.
        if (keepConnectionInBackground) {
        	ElvavoLog.debug("XMPP keep connection in background.");
        } else {
            // Set time to remain online status after paused (in second)
        	int keepOnlineSeconds = ElvavoDatabase.sdkSettings.backgroundKeepOnlineSeconds.getIntValue();
        	// Only negative values fall back to 15 seconds; zero is kept and posts the task with
        	// no delay, and 20 posts it after 20000 ms.
        	if (keepOnlineSeconds < 0) {
        		keepOnlineSeconds = 15;
        		ElvavoLog.warn("keepOnlineStateSecond is set to smaller than 0. Use 15 as default.");
        	}
        	ServiceExecutor.postToMainDelayed(keepOnlineTask, keepOnlineSeconds * 1000);

            // Runs right away, independent of the presence task posted above.
            scheduleDisconnection();
        }
    }
    
	/**
	 * If a connection is needed and the network is up it starts a reconnection; with no network it
	 * does nothing; otherwise it schedules the disconnect check after the heartbeat interval,
	 * taken as seconds.
	 */
	protected void scheduleDisconnection() {
		ElvavoLog.debug("tryToScheduleDisconnection");
		if (needsConnection()) {
			if (isNetworkConnected(connection.getContext())) {
				ElvavoLog.debug(LOG_TAG, "Scheduling reconnection");
				startReconnection();
			} else {
				ElvavoLog.debug(LOG_TAG, "Network not available");
			}
		} else {
			scheduleDisconnect(connection.getConnectionSettings().getHeartbeatInterval());
		}
	}
	
	/**
	 * Synchronized and idempotent; both tasks are cancelled before their fields are nulled,
	 * because a nulled reference can no longer be passed to cancelMainCallback.
	 */
	public synchronized void dispose() {
		if (isDisposed()) {
			ElvavoLog.debug("ApplicationDaemon has been disposed.");
		} else {
			disposed = true;
			cancelDisconnect();
			ServiceExecutor.cancelMainCallback(keepOnlineTask);
			disconnectTask = null;
			keepOnlineTask = null;
			connection = null;
		}
	}

	public boolean isDisposed() {
		return disposed;
	}

	/**
	 * Shares the lock with scheduleDisconnect and dispose. Turning it off schedules at once even
	 * in the foreground; the check rereads isAppActive when it fires, so an active app stays
	 * connected.
	 */
	public synchronized void setKeepConnectionInBackground(boolean keep) {
		this.keepConnectionInBackground = keep;
		if (keep) {
			// Do not disconnect when on background
			cancelDisconnect();
		} else {
			scheduleDisconnection();
		}
	}

    /**
     * Posted by onPause to send an unavailable presence after the keep-online delay; the weak
     * reference lets a discarded daemon be collected while the task waits.
     */
    private static class PresenceHeartbeatTask implements Runnable {

		private final WeakReference<ApplicationDaemon> connection;

		public PresenceHeartbeatTask(@Nonnull ApplicationDaemon connection) {
			this.connection = new WeakReference<>(connection);
		}

		@Override
		public void run() {
			ApplicationDaemon connection = this.connection.get();
			if (connection == null || connection.isDisposed()) {
				ElvavoLog.debug("ApplicationDaemon has been released.");
				return;
			}

			// Rechecks the connection, which dispose sets to null.
			if (connection.connection != null) {
				ElvavoPresence presence = new ElvavoPresence(ElvavoPresence.Type.unavailable);
				connection.connection.sendPresence(presence);
			}
		}
	}

	/**
	 * The delayed disconnect check posted by scheduleDisconnect; it reevaluates the state when it
	 * fires instead of trusting the state at scheduling time.
	 */
	private static class BackgroundCheckTask implements Runnable {
		private final WeakReference<ApplicationDaemon> connection;

		public BackgroundCheckTask(@Nonnull ApplicationDaemon connection) {
			this.connection = new WeakReference<>(connection);
		}

		@Override
		public void run() {
			try {
				ApplicationDaemon connection = this.connection.get();
				if (connection == null || connection.isDisposed()) {
					ElvavoLog.debug("ApplicationDaemon has been released.");
					return;
				}

				// Disconnects only if, when it fires, no connection is needed and the app is
				// inactive; a connection already closed is left alone.
				if (!connection.needsConnection()) {
					if (!connection.isAppActive()) {
						ElvavoLog.debug("App in background after timeout, no need to keep connection");
						if (connection.connection.isConnected()) {
							connection.connection.disconnectInBackground();
						} else {
							ElvavoLog.debug("Disconnected already.");
						}

					} else {
						ElvavoLog.info("App back to foreground, do not disconnect!");
					}
				} else {
					// Here a push token exists, so the need comes from queued packets; if the app
					// is still inactive, scheduleDisconnection runs and, with packets still
					// queued, starts a reconnection when the network is up instead of posting
					// another check.
					if (!connection.hasNoPushToken() && !connection.isAppActive()) {
						ElvavoLog.info("App back to background, try to disconnect again!");
						connection.scheduleDisconnection();
					}
				}
			} catch (Exception e) {
				ElvavoLog.warn("ElvavoConnect", e.getMessage(), e);
			}
		}
	}
}
