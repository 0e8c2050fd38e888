/*
 * Runs as a sticky Android service that owns the single connection object and returns it from
 * onBind as the binder. It sets up that connection and local data in onCreate, then keeps it alive
 * with a repeating alarm every two minutes. Each alarm restarts the service with an ORIGIN extra,
 * and onStartCommand then checks the network and asks the connection manager to reconnect. It also
 * schedules two repeating heartbeat broadcasts when a push token is stored. Roster callbacks
 * register a receiver for server address-book sync pushes, and a contact observer starts
 * address-book syncs with exponential backoff.
 */
package com.elvavo.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.google.common.base.Strings;
import com.elvavo.ElvavoLog;
import com.elvavo.account.ContactSyncAdapter;
import com.elvavo.account.SyncService;
import com.elvavo.connect.RequestSender;
import com.elvavo.connect.callback.RosterListener;
import com.elvavo.connect.impl.ElvavoConnectConfig;
import com.elvavo.connect.impl.ElvavoConnectImpl;
import com.elvavo.connect.impl.ElvavoConnectMassMarketImpl;
import com.elvavo.connect.impl.PacketDispatcher;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoDatabaseHelper;
import com.elvavo.notification.ElvavoPushNotificationType;
import com.elvavo.roster.ElvavoRosterSource;
import com.elvavo.utils.ServiceExecutor;

public class ElvavoService extends Service implements RosterListener {

    private static final String TAG = ElvavoService.class.getSimpleName();

    /**
     * Built once in the static block and wrapped in PendingIntent broadcasts by startGcmKeepAlive;
     * because the two actions differ, both use request code 0 and still get distinct
     * PendingIntents.
     */
    private static final Intent gtalkHeartbeatIntent, mcsHeartbeatIntent;
    static {
        gtalkHeartbeatIntent = new Intent("com.google.android.intent.action.GTALK_HEARTBEAT");
        mcsHeartbeatIntent = new Intent("com.google.android.intent.action.MCS_HEARTBEAT");
    }

    /**
     * Registered in onCreate only while null and unregistered in onDestroy, so a single observer
     * watches contacts per service instance.
     */
    private ContactObserver contactObserver;

    /**
     * Sent as the ORIGIN extra of every keep-alive alarm start; it matches no case label in
     * onStartCommand, so those starts run the default network check.
     */
    protected String keepAliveAction = "KEEP_ALIVE_TIMER";
    private ElvavoConnectImpl connection = null;
    /**
     * Measured on the elapsedRealtime clock in milliseconds; the initial 0 lets the first
     * CONNECTIVITY_CHANGED start pass the 1-second gate.
     */
    private long lastReconnectTime = 0l;
    /**
     * Non-null exactly while this instance has a repeating keep-alive alarm scheduled;
     * startKeepAlive and cancelKeepAlive keep it in step with AlarmManager.
     */
    private PendingIntent keepAliveAlarmIntent = null;

    /**
     * For GCM ping(heartbeat)
     */
    private PendingIntent gcmHeartbeatIntent = null;
    private PendingIntent gcmMcsHeartbeatIntent = null;
    /**
     * Holds milliseconds, not seconds; -1 until startGcmKeepAlive first reads the settings, and
     * tryToStartGcmKeepAlive compares the stored setting against it.
     */
    private int gcmHeartbeatInterval = -1;

    public ElvavoService() {
        ElvavoLog.info(TAG, "Into Constructor...");
    }

    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        ElvavoLog.info(TAG, "onBind... " + action);

        // Android calls onBind after onCreate, so this is the connection built there; the field is
        // null again after onDestroy.
        return connection;
    }

    @Override
    public void onCreate() {
        ElvavoLog.info(TAG, "start onCreate~~~");
        super.onCreate();

        PacketDispatcher.getInstance().registerProviders();

        // Passing "" as the default makes a missing username key behave the same as an empty one.
        String userName = this.getSharedPreferences("M800Config", Context.MODE_PRIVATE).getString("username", "");
        if (TextUtils.isEmpty(userName)) {
            // No user on this device: reset local data and cleanup all provisioned sync accounts
            ElvavoDatabaseHelper.initialize(getApplicationContext());
            ElvavoDatabaseHelper.resetDatabase(getApplicationContext());
            SyncService.deleteAllSyncAccount(getApplicationContext());
        }
        // Runs on every creation, after any deletion above, so a contact sync account exists even
        // when local data was just reset.
        SyncService.createContactSyncAccount(getApplicationContext());

        // Must come before ContactObserver is built below, because the observer takes its handler
        // from ServiceExecutor.getMainHandler().
        ServiceExecutor.init(this);

        if (connection == null) {
            ElvavoConnectConfig config = new ElvavoConnectConfig(this);
            connection = new ElvavoConnectMassMarketImpl(config);
            // The sync adapter gets the same connection object that onBind hands to clients.
            ContactSyncAdapter.bindConnect(connection);
        }

        ElvavoLog.info(TAG, "Binder instance is ready");

        // startKeepAlive cancels any alarm it already holds, so calling it again does not stack a
        // second repeating alarm.
        this.startKeepAlive();

        // The service removes itself as a listener on the first onRosterSourceUpdated or
        // onRosterSourceCountChanged, after registering the address-book receiver.
        if (connection instanceof RequestSender) {
            // To track the Completion/Failure of Roster User List Exchange
            connection.getConnectionHandler().addRosterListener(this);
        }

        ElvavoDatabase.provisionSettings.freshStartup.set(true);

        if (contactObserver == null) {
            contactObserver = new ContactObserver(ServiceExecutor.getMainHandler());
            // notifyForDescendants is false, so only notifications for exactly
            // ContactsContract.Data.CONTENT_URI reach the observer.
            this.getContentResolver().registerContentObserver(ContactsContract.Data.CONTENT_URI, false, contactObserver);
        }

        // Returns without scheduling anything when no push token is stored or the interval is not
        // positive.
        startGcmKeepAlive();
    }

    @Override
    public void onDestroy() {
        ElvavoLog.error(TAG, "start onDestroy~~~");
        // Both alarms are cancelled first, so no keep-alive start or heartbeat broadcast from this
        // instance fires after it is destroyed.
        this.cancelKeepAlive();
        this.stopGcmKeepAlive();

        // Keeping the old reference lets the field and the static instance be cleared before reset
        // runs on the old connection.
        ElvavoConnectImpl oldConnection = connection;
        getContentResolver().unregisterContentObserver(contactObserver);

        connection = null;
        ElvavoConnectImpl.releaseInstance();

        if (oldConnection != null) {
            oldConnection.reset();
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        ElvavoLog.error(TAG, "start onUnbind~~~");
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After a sticky restart the system may deliver a null intent, so origin falls back to
        // "Unknown Origin" and the default branch runs.
        String originAction = null;
        if (intent != null) {
            originAction = intent.getStringExtra("ORIGIN");
        }
        if (Strings.isNullOrEmpty(originAction)) {
            originAction = "Unknown Origin";
        }
        ElvavoLog.debug(TAG, "onStartCommand for " + originAction);

        String action = originAction;
        // Only BOOT_COMPLETED and ACTION_SHUTDOWN have their own cases; keep-alive alarms, unknown
        // origins and CONNECTIVITY_CHANGED all take the default network routine.
        switch (action) {
            case "BOOT_COMPLETED":
                ElvavoLog.debug("onStartCommand: BOOT_COMPLETED");
                break;
            case "ACTION_SHUTDOWN":
                // Disconnects but leaves the service running; START_STICKY is still returned
                // below.
                if (connection != null) connection.disconnectInBackground();
                break;
            default:
                ElvavoLog.debug(TAG, "onStartCommand for Network_keep_alive_routine");
                // Network keep alive routine, check with connectivity manager and connect if necessary
                ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                // Without a ConnectivityManager or an active network, nothing is attempted until
                // the next start.
                if (connMgr == null) break;

                NetworkInfo info = connMgr.getActiveNetworkInfo();
                if (info == null) break;

                PacketDispatcher.getInstance().registerProviders();
                // Reconnection needs a live connection whose manager reports Wi-Fi or mobile as
                // connected; otherwise the start only logs.
                if (connection != null && connection.getConnectionManager() != null &&
                        (connection.getConnectionManager().isWifiConnected() ||
                                connection.getConnectionManager().isMobileConnected())) {
                    // The system's NetworkInfo state must also be CONNECTED before any reconnect
                    // is tried.
                    if (NetworkInfo.State.CONNECTED != info.getState()) {
                        ElvavoLog.debug(TAG, "Network not available");
                    } else {
                        ElvavoLog.debug(TAG, "WIFI is available now, starting reconnection, from ElvavoService");

                        // Ignore repeated connectivity events within 1s of the previous one.
                        if ("CONNECTIVITY_CHANGED".equals(action) &&
                                SystemClock.elapsedRealtime() - lastReconnectTime > 1000) {
                            // Example: starts at 5000 ms and 5600 ms are 600 ms apart, so only the
                            // first disconnects and sets freshStartup; the timestamp moves only
                            // when the gate passes.
                            lastReconnectTime = SystemClock.elapsedRealtime();
                            connection.disconnectInBackground();
                            ElvavoDatabase.provisionSettings.freshStartup.set(true);
                        }
                        // Runs for every origin that reaches this point, not only for connectivity
                        // changes.
                        connection.getConnectionManager().startReconnection();
                    }
                }
                break;
        }
        // Asks Android to recreate the service after it is killed, which is why a null intent is
        // handled above.
        return START_STICKY;
    }

    /**
     * Synchronized on the service with startKeepAlive, so cancel and reschedule never interleave.
     */
    private synchronized void cancelKeepAlive() {
        if (keepAliveAlarmIntent != null) {
            ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(keepAliveAlarmIntent);
            keepAliveAlarmIntent = null;
        }
    }

    private synchronized void startKeepAlive() {
        // Network keep alive routine
        AlarmManager alarmMgr = ((AlarmManager) getSystemService(Context.ALARM_SERVICE));
        if (keepAliveAlarmIntent != null) {
            alarmMgr.cancel(keepAliveAlarmIntent);
            keepAliveAlarmIntent = null;
        }

        Intent mStartServiceIntent = new Intent(this, ElvavoService.class);
        // Identify initiator of the intent, to be used as future reference
        mStartServiceIntent.putExtra("ORIGIN", keepAliveAction);
        // With request code 0 and no flags, the same explicit intent yields the same
        // PendingIntent, so cancel(keepAliveAlarmIntent) matches the scheduled alarm.
        keepAliveAlarmIntent = PendingIntent.getService(this, 0, mStartServiceIntent, 0);
        // The first start fires two minutes from now and then repeats every 120000 ms; RTC_WAKEUP
        // wakes the device to deliver it.
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                + 2 * 60 * 1000, 2 * 60 * 1000, keepAliveAlarmIntent);
    }

    /**
     * Can be called repeatedly; it cancels only what is set and leaves both intents null.
     */
    private synchronized void stopGcmKeepAlive() {
        ElvavoLog.debug("stopGcmKeepAlive");
        //cancel any previous alarm
        AlarmManager alarmMgr = ((AlarmManager) getSystemService(Context.ALARM_SERVICE));
        if (gcmHeartbeatIntent != null) {
            alarmMgr.cancel(gcmHeartbeatIntent);
            gcmHeartbeatIntent = null;
        }

        if (gcmMcsHeartbeatIntent != null) {
            alarmMgr.cancel(gcmMcsHeartbeatIntent);
            gcmMcsHeartbeatIntent = null;
        }
    }

    private synchronized void startGcmKeepAlive() {
        ElvavoLog.debug("startGcmKeepAlive");
        // Old alarms are cleared first, so a changed interval replaces the heartbeats instead of
        // adding a second pair.
        stopGcmKeepAlive();

        // Returning here leaves both intents null, so every later tryToStartGcmKeepAlive call
        // tries again.
        if (Strings.isNullOrEmpty(ElvavoDatabase.provisionSettings.gcmPushToken.get())) {
            ElvavoLog.info("Not going to start GCM keep alive as user without GCM token");
            return;
        }

        int defaultHeartbeatInterval = 180;
        // The setting is in seconds and converted to milliseconds; the default of 180 gives 180000
        // ms.
        gcmHeartbeatInterval = ElvavoDatabase.provisionSettings.gcmHeartbeatIntervalSecond.get(defaultHeartbeatInterval) * 1000;
        // The field already holds the new value here, but the intents stay null, so
        // tryToStartGcmKeepAlive still retries on the null check.
        if (gcmHeartbeatInterval <= 0) {
            ElvavoLog.info("mGcmHeartbeatInterval is not positive number. Not going to start GCM keep alive");
            return;
        }

        AlarmManager alarmMgr = ((AlarmManager) getSystemService(Context.ALARM_SERVICE));

        //schedule alarm
        gcmHeartbeatIntent = PendingIntent.getBroadcast(this, 0, gtalkHeartbeatIntent, 0);
        gcmMcsHeartbeatIntent = PendingIntent.getBroadcast(this, 0, mcsHeartbeatIntent, 0);

        // Both heartbeats share the same first fire time and period.
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + gcmHeartbeatInterval,
                gcmHeartbeatInterval, gcmHeartbeatIntent);

        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + gcmHeartbeatInterval,
                gcmHeartbeatInterval, gcmMcsHeartbeatIntent);
        ElvavoLog.debug("Start GCM heartbeat with interval : " + gcmHeartbeatInterval);
    }

    /**
     * Example: a stored value of 240 gives 240000, which differs from a running 180000, so both
     * heartbeats are rescheduled; with equal values and both intents set, nothing changes.
     */
    private void tryToStartGcmKeepAlive() {
        ElvavoLog.debug("tryToStartGcmKeepAlive");
        int defaultHeartbeatInterval = 180;
        int heartbeatInterval = ElvavoDatabase.provisionSettings.gcmHeartbeatIntervalSecond.get(defaultHeartbeatInterval) * 1000;
        if (heartbeatInterval != gcmHeartbeatInterval ||
                (gcmHeartbeatIntent == null || gcmMcsHeartbeatIntent == null)) {
            startGcmKeepAlive();
        } else {
            ElvavoLog.debug("GCM keep alive is already running well.");
        }
    }

    /**
     * Handles syncAddressBook push notifications from the server.
     */
    private BroadcastReceiver syncAddressBookReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only when the connection is a RequestSender and address book sync is enabled.
            // The cast requires a ElvavoConnectMassMarketImpl.
            if (connection instanceof RequestSender && !((ElvavoConnectMassMarketImpl)connection).isAddressBookSyncDisabled()) {
                Bundle extras = intent.getExtras();
                String full = null;
                if (extras != null) {
                    full = extras.getString("full");
                }
                // Only a "full" extra that Boolean.valueOf reads as true (case-insensitive "true")
                // requests a full sync; a missing, empty or other value gives an incremental sync.
                boolean fullSync = !Strings.isNullOrEmpty(full) && Boolean.valueOf(full);
                if (fullSync) {
                    ElvavoLog.debug(TAG, "System Notification: syncAddressBook with full sync flag set");
                } else {
                    ElvavoLog.debug(TAG, "System Notification: syncAddressBook with NO full sync");
                }

                //Specifically called syncAddressBook() due to receive native notification from server in Mass Market Domain
                ElvavoLog.debug(TAG, "calling syncAddressBook for Server PUSH");
                ((ElvavoConnectMassMarketImpl) connection).syncAddressBook(fullSync);
            }
        }
    };

    // RosterListener methods.
    @Override
    public void onRosterSourceChanged(ElvavoRosterSource source) {
        // A change of roster source re-checks the heartbeat setting; this stops once the listener
        // is removed below.
        tryToStartGcmKeepAlive();
    }

    @Override
    public void onRosterSourceUpdated(ElvavoRosterSource source, String version) {
        // Registers the push receiver once the roster exchange completes, then stops listening to
        // roster events.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ElvavoPushNotificationType.SyncAddressBook.getAlias());
        registerReceiver(syncAddressBookReceiver, filter);
        ElvavoLog.debug(TAG + ":onRosterCompleted", "Register SyncAddressReceiver to intercept all syncAddressBook notification");
        connection.getConnectionHandler().removeRosterListener(this);
    }

    @Override
    public void onRosterSourceCountChanged(ElvavoRosterSource source, int count) {
        // Takes the same steps as onRosterSourceUpdated, so the receiver is registered whether the
        // exchange completes or fails.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ElvavoPushNotificationType.SyncAddressBook.getAlias());
        registerReceiver(syncAddressBookReceiver, filter);
        ElvavoLog.debug(TAG + ":OnRosterFailed", "Register SyncAddressReceiver to intercept all syncAddressBook notification");
        connection.getConnectionHandler().removeRosterListener(this);
    }

    /**
     * Throttles contact-triggered syncs: a change syncs only when the current interval has passed
     * since the last sync; earlier changes only mark a pending change.
     */
    private class ContactObserver extends ContentObserver {
        private final long minIntervalMs = 1 * 60 * 1000L;
        private final long maxIntervalMs = 16 * 60 * 1000L;
        private final int backoffFactor = 2;
        /**
         * Doubles after each sync, and doubling stops once it reaches the cap: 60000, 120000,
         * 240000, 480000, 960000 ms.
         */
        private long currentIntervalMs = minIntervalMs;
        /**
         * Starting at 0 lets the first change sync at once, as long as the device has been up at
         * least one minute.
         */
        private long lastChangeTime = 0L;
        /**
         * Set when a change arrives inside the window; it is acted on only when a later onChange
         * arrives after the window, and it keeps that sync from resetting the backoff.
         */
        private boolean pendingChange = false;

        public ContactObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            ElvavoLog.debug(TAG, "onChange. SelfChange = " + selfChange);
            // Changes made by this observer itself are ignored.
            if (!selfChange) {
                // Trigger a sync when the amount of time passed exceeds current interval
                if (SystemClock.elapsedRealtime() - lastChangeTime >= currentIntervalMs) {
                    // Reset interval when there is no pending change
                    if (!pendingChange) {
                        // No skipped change since the last sync means things were quiet, so the
                        // backoff starts over at one minute.
                        currentIntervalMs = minIntervalMs;
                    }
                    // Reset pending change flag
                    pendingChange = false;

                    ElvavoLog.debug(TAG, "contact changed, observer is:" + this.toString());

                    // Syncs only when a connection exists and it exposes a mass-market view.
                    if (ElvavoService.this.connection != null && ElvavoService.this.connection.asMassMarket() != null) {
                        ElvavoService.this.connection.asMassMarket().syncAddressBook(true, false);
                    }

                    // Increase amount of sleep between syncs
                    if (currentIntervalMs < maxIntervalMs) {
                        // Example: at 480000 ms the check passes and the value becomes 960000; at
                        // 960000 it stays.
                        currentIntervalMs *= backoffFactor;
                    }

                    // Remember this was a change we acted upon
                    lastChangeTime = SystemClock.elapsedRealtime();
                } else {
                    // Remember there was a change but we did not sync
                    pendingChange = true;
                }
            }
        }
    }
}
