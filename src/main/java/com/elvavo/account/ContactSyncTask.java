/*
 * Syncs device contact changes with the server's address book copy. performSync first checks the
 * rate limit, which compares the last stored sync time with minIntervalMs, and then the static
 * running flag. It collects local changes through AddressBookSync and waits briefly for the
 * connection. It splits deletes and updates into requests of at most 200 entries with
 * buildRequests and sends them with sendRequests. Each reply counts down a latch. Once every
 * request is answered, local records of removed contacts are deleted and finishSync saves the
 * collected records and stamps the sync time. The running flag, weak connection reference and
 * interval are static and shared by all tasks, and setConnection must have been called before a
 * sync can reach the server.
 */
package com.elvavo.account;

import android.text.TextUtils;

import com.elvavo.ElvavoLog;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.channel.packet.ElvavoBaseIQ;
import com.elvavo.channel.packet.ElvavoRequestIQ;
import com.elvavo.connect.ConnectionHandler;
import com.elvavo.connect.ElvavoConnection;
import com.elvavo.connect.object.PacketListener;
import com.elvavo.database.DatabaseFactory;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.NativeContactDb;
import com.elvavo.database.RecordManager;
import com.elvavo.management.messages.MUMSSyncAddressBookRequest;
import com.elvavo.management.messages.dto.MUMSContactInAddressBook;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ElvavoStringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

/**
 * Sync device contacts to local DB and compare them with MUMS's replica for uploading.
 */
public class ContactSyncTask implements Callable {
	private static final String TAG = ContactSyncTask.class.getSimpleName();

	/**
	 * Success is also returned when nothing needed uploading. Error_NoResponse means not every
	 * request was answered within 4 minutes.
	 */
	public static enum ContactSyncResult {
		Success,
		Error_RequestTooFrequent,
		Error_OtherTaskRunning,
		Error_NoConnection,
		Error_NoResponse
	}
	
	/**
	 * Set while a sync runs and cleared on every return path and in the finally block. A
	 * performSync that sees it set returns Error_OtherTaskRunning.
	 */
	private static final AtomicBoolean running = new AtomicBoolean(false);
	/**
	 * Weak, so the task does not keep the connection alive. If it has been collected, performSync
	 * returns Error_NoConnection.
	 */
	private static WeakReference<ElvavoConnection> connectionRef;
	/**
	 * Default 60 000 ms (one minute).
	 */
	private static long minIntervalMs = 1 * 60 * 1000;
	
	private boolean skipRateCheck;
	private boolean forceFullSync;
	/**
	 * Starts false and is ORed with forceFullSync at the start of each sync. Once true it stays
	 * true for this instance.
	 */
	private boolean fullSync;
	
	/**
	 * Create a contact sync task
	 * 
	 * @param forceFullSync If true, force full sync with MUMS
	 * @param skipRateCheck If true, skip rate check (if false, min interval will be checked with the setting of {@link #minIntervalMs}
	 */
	public ContactSyncTask(boolean forceFullSync, boolean skipRateCheck) {
		this.forceFullSync = forceFullSync;
		this.skipRateCheck = skipRateCheck;
	}
	
	/**
	 * skipRateCheck keeps its default false, so the rate check applies.
	 */
	public ContactSyncTask(boolean forceFullSync) {
		this.forceFullSync = forceFullSync;
	}

	@Override
	public Object call() throws Exception {
		return this.performSync();
	}
	
	public static synchronized void setConnection(@Nonnull ElvavoConnection connection) {
		connectionRef = new WeakReference<ElvavoConnection>(connection);
	}
	
	/**
	 * Set the minimum interval in ms between two {@link ContactSyncTask} should be executed. If not set, default interval is 1 minute. 
	 * 
	 * @param intervalMs Minimum interval in ms to identify the frequency of {@link ContactSyncTask}
	 */
	public static synchronized void setMinIntervalMs(long intervalMs) {
		// A negative interval becomes 0. The elapsed-time check then only fails when the stored
		// time lies in the future.
		if (intervalMs < 0) minIntervalMs = 0;
		else minIntervalMs = intervalMs;
	}
	
	/**
	 * Check whether the task is running
	 * 
	 * @return True if the task is running
	 */
	public static boolean isRunning() {
		return running.get();
	}

	public ContactSyncResult performSync() throws Exception {
		ElvavoLog.debug(TAG, "Start ContactSyncTask...");
		
		if (!skipRateCheck) {
			// Written by finishSync and read as 0 when never set, so the first sync passes. For
			// example, with the last sync at t and a 60 000 ms interval, a call at t+30 000
			// returns Error_RequestTooFrequent.
			long lastUpdate = ElvavoDatabase.Settings.contactSyncedUpdateTime.getLong(0L);
			
			if (System.currentTimeMillis() - lastUpdate < minIntervalMs) {
				ElvavoLog.warn(TAG, "Last update time = " + new Date(lastUpdate) + ", " +
						"can't request contact sync within " + minIntervalMs + "ms again!");
				return ContactSyncResult.Error_RequestTooFrequent;
			}
		}
		
		ContactSyncResult result;
		
		if (running.get()) {
			ElvavoLog.error(TAG, "Another sync is already running. This shouldn't happen");
			result = ContactSyncResult.Error_OtherTaskRunning;
		} else {
			running.set(true);
			try {
			
			fullSync = fullSync || forceFullSync;
			Map<Long, MUMSContactInAddressBook> updateEntries = new HashMap<Long, MUMSContactInAddressBook>();
			Set<Long> deleteEntryIDs = new HashSet<Long>();
			// Fills the delete set and update map and returns the records that finishSync later
			// saves. It runs before the connection is checked, so changes are collected even when
			// the sync then fails for lack of a connection.
			RecordManager recordManager = AddressBookSync.collectContactChanges(deleteEntryIDs, updateEntries, fullSync);
			
			ElvavoConnection connection = connectionRef == null ? null : connectionRef.get();
			
			if (connection == null) {
				ElvavoLog.info(TAG, "ElvavoConnect is null! Cannot do contact sync with server.");
				running.set(false);
				return ContactSyncResult.Error_NoConnection;
			}
			
			// The do-while always sleeps at least once. total grows only when a sleep completes:
			// after the 21st sleep it reaches 10 500, which is over 10 000, so the wait lasts
			// about 10.5 s. Interrupted sleeps add nothing, which lengthens the wait.
			if (!connection.isConnected()) {
				// Timeout, try reconnect.
				if (TextUtils.isEmpty(ElvavoDatabase.User.currentUser.getValue())) {
					ElvavoLog.error(TAG, "No valid user logged in. Abort sync address book");
					running.set(false);
					return ContactSyncResult.Error_NoConnection;
				}
				connection.disconnect();
				
				int total = 0;
				
				// Wait for max 10 seconds for channel
				do {
					ElvavoLog.debug(TAG, "Wait for XMPP connect to sync contact");
					
					try {
						Thread.sleep(500);
						
						total += 500;
						
						if (total > 10000) {
							ElvavoLog.info(TAG, "ElvavoConnect is null! Cannot do contact sync with server.");
							running.set(false);
							return ContactSyncResult.Error_NoConnection;
						}
						
					} catch (InterruptedException ignore) {}
					
				} while(!connection.isConnected());
			}

			ConnectionHandler handler = connection.getConnectionHandler();
			// Keep-alive is turned off again only in finishSync. When the latch times out,
			// finishSync is not called.
			connection.setKeepAlive(true);
			
			// A full sync sends requests even with no changes. Both lists are then empty but
			// non-null, so buildRequests still builds one request with the clear flag and no
			// entries.
			if (fullSync || !updateEntries.values().isEmpty() || !deleteEntryIDs.isEmpty()) {
				CountDownLatch latch = null;
				
				List<MUMSSyncAddressBookRequest> uploadRequests = new ArrayList<MUMSSyncAddressBookRequest>();
				// The firstRequest argument receives fullSync. Only the first request of a full
				// sync asks the server to clear its previous data; recursive calls pass false.
				buildRequests(uploadRequests, fullSync, 0, 
						new ArrayList<MUMSContactInAddressBook>(updateEntries.values()), 
						new ArrayList<Long>(deleteEntryIDs));
				
				latch = new CountDownLatch(uploadRequests.size());
				
				//Send request
				sendRequests(uploadRequests, connection, latch);

                boolean signalled = false;
                // Add a timeout to our latch so we don't wait forever
                try {
                    // Success and error replies both count down, so the sync can succeed after
                    // server errors. If sendRequests returned early for lack of an authenticated
                    // channel, nothing counts down and this waits the full 4 minutes.
                    signalled = latch.await(4, TimeUnit.MINUTES);
                    if (signalled == true) {
                        // Local records for removed contacts are deleted only after the server has answered.
                        for (long contactId : deleteEntryIDs) {
                            ElvavoLog.debug(TAG, "Removed Entry ID: " + contactId);
                            NativeContactDb removedContact = DatabaseFactory.NativeContactQueries.findByContactId(contactId);
                            if (removedContact != null) {
                                removedContact.delete();
                            }
                        }
                        finishSync(recordManager, handler, connection);
                    }
                } catch (InterruptedException ignore ) {}

                // An interrupt leaves signalled false, giving Error_NoResponse.
                running.set(false);
                return signalled ? ContactSyncResult.Success : ContactSyncResult.Error_NoResponse;
			} else {
				ElvavoLog.debug(TAG, "Sync Complete (No Contacts need to sync). Starting roster now...");
				finishSync(recordManager, handler, connection);

                running.set(false);
                return ContactSyncResult.Success;
			}
			} finally {
				// Also clears the flag when an exception escapes, for example from
				// collectContactChanges.
				running.set(false);
			}
		}

		// Only reached when another sync was already running.
		return result;
	}
	
	/**
	 * Builds the requests recursively, one call per request. index is a running position over
	 * deletes followed by updates. Each request takes up to 200 remaining deletes, then fills any
	 * space left with updates. For example, 250 deletes and 300 updates give three requests: 200
	 * deletes; 50 deletes and 150 updates; then the last 150 updates.
	 */
	private void buildRequests(List<MUMSSyncAddressBookRequest> uploadRequests, boolean firstRequest, int index, List<MUMSContactInAddressBook> updateEntriesArray, List<Long> deleteEntryIDsArray){
		
		int UPDATE_MAX_SIZE = 200;
		
		// performSync always passes non-null lists, so this return is not reached from there.
		if ((updateEntriesArray == null || updateEntriesArray.size() == 0) && deleteEntryIDsArray == null) {
			ElvavoLog.debug(TAG, "sendSyncAddressBookRequests stop - No updatedEntries and no deletedEntries.");
			return;
		}
		
		int updateQuota = UPDATE_MAX_SIZE;
		
		// Take the remaining delete entries first, at most UPDATE_MAX_SIZE per request
		boolean isFinalRequest = true;
		List<Long> deleteEntries = null;
		int deleteCount = 0;
		if (deleteEntryIDsArray != null) {
			if (index >= deleteEntryIDsArray.size()) {
				ElvavoLog.debug(TAG, "Synced all deleted entry already.");
				deleteCount = 0;
			} else {
				deleteCount = deleteEntryIDsArray.size() - index;
				// The request is final only if all remaining deletes fit. Otherwise exactly 200
				// are taken and the update quota drops to 0.
				isFinalRequest = UPDATE_MAX_SIZE >= deleteCount;
				if (!isFinalRequest) {
					deleteCount = UPDATE_MAX_SIZE;
				}
				deleteEntries = deleteEntryIDsArray.subList(index, index + deleteCount);
				updateQuota = UPDATE_MAX_SIZE - deleteCount;
				
				index = index + deleteCount;
			}
		}
		
		List<MUMSContactInAddressBook> updateEntries = null;
		int updateCount = 0;
		if (updateEntriesArray != null) {
			if (updateQuota <= 0) {
				ElvavoLog.debug(TAG, "All sync quota used by delete entries already...");
				updateCount = 0;
				// With the quota used up, the request stays non-final if any updates exist, so the
				// recursion continues with them.
				isFinalRequest = isFinalRequest && updateEntriesArray.isEmpty();
			} else {
				// Exclude the number of deleted entries previously
				int updateIndex = index - (deleteEntryIDsArray == null ? 0 : deleteEntryIDsArray.size());
				if (updateIndex < 0) {
					ElvavoLog.wtf(TAG, "Some logic is wrong here!!!");
					updateCount = 0;
				} else {
					updateCount = updateEntriesArray.size() - updateIndex;
					// Final when the remaining updates fit in the quota. Otherwise exactly
					// updateQuota updates are taken.
					isFinalRequest = updateEntriesArray.size() <= updateIndex + updateQuota;
					if (!isFinalRequest) {
						updateCount = updateQuota;
					}
					
					updateEntries = updateEntriesArray.subList(updateIndex, updateIndex + updateCount);
					index = index + updateCount;
				}
			}
		}
		
		ElvavoLog.debug(TAG, "Updated entries count = " + updateCount);
		ElvavoLog.debug(TAG, "Delete entries count = " + deleteCount);
		
		MUMSSyncAddressBookRequest request = new MUMSSyncAddressBookRequest();
		// Username and carrier name are both derived from the stored current user value.
		String username = ElvavoDatabase.User.currentUser.getValue();
		request.setUsername(ElvavoStringUtils.getUsername(username));
		request.setCarrierName(ElvavoStringUtils.getCarrierName(username));
		request.setClearPreviousData(firstRequest);

		if (updateEntries != null && updateEntries.size() > 0) {
			request.setUpdatedEntries(updateEntries);
		}

		if (deleteEntries != null && deleteEntries.size() > 0) {
			request.setDeletedEntries(deleteEntries);
		}
		
		uploadRequests.add(request);
		
		// Request an upload of another contact list package.
		if (isFinalRequest == false) {
			buildRequests(uploadRequests, false, index, updateEntriesArray, deleteEntryIDsArray);
		}
	}
	
	/**
	 * Sends each request as an IQ with the connection's device id and application key. It waits 3
	 * s between sends but not before the first, so N requests block the caller for at least
	 * 3×(N−1) s. It returns an error code without sending anything when the channel is missing or
	 * not authenticated.
	 */
	private int sendRequests(List<MUMSSyncAddressBookRequest> uploadRequests, ElvavoConnection connection, final CountDownLatch latch){
		
		ElvavoChannel channel = connection == null ? null : connection.getChannel();
		
		if (channel == null || channel.isAuthenticated() == false) {
			ElvavoLog.error(TAG, "Failed to sendSyncAddressBookRequests, no valid channel!");
			return ElvavoError.NOT_CONNECTED_SERVER.code();
		}
		
		String deviceId = connection.getConnectionSettings().getDeviceId();
		String applicationKey = connection.getConnectionSettings().getApplicationKey();
		
		boolean foo = true;
		for(MUMSSyncAddressBookRequest req : uploadRequests){
			req.setDeviceId(deviceId);
			req.setApplicationKey(applicationKey);
			ElvavoRequestIQ requestIQ = new ElvavoRequestIQ(req);
			
			if(foo) {
				foo = false;
			} else {
				try {
					Thread.sleep(3 * 1000);
				} catch (InterruptedException ignore) {}
			}
			
			channel.sendIQ(requestIQ, new PacketListener() {
				@Override
				public void onPacketFrom(String from, ElvavoBaseIQ packet) {
					// Both callbacks count down once per reply, so the latch reaches zero after
					// one reply per request.
					latch.countDown();
				}
			    
			    @Override
				public void onPacketReceived(ElvavoBaseIQ packet) {
					ElvavoLog.error(TAG, "Error on sync contact, code = " + packet.getPacketError().getCode());
					latch.countDown();
				}
			});
		}
		
		return ElvavoError.NO_ERROR.code();
	}
	
	/**
	 * Saves the collected native contacts and disconnects the handler. The finally block always
	 * resets keep-alive and stamps the sync time, so even if saveAll throws, the next rate check
	 * counts from now.
	 */
	private void finishSync(RecordManager rm, ConnectionHandler handler, ElvavoConnection connection) {
		try {
			ElvavoLog.debug(TAG, "Save native contacts into database");
			rm.saveAll();
			
			ElvavoLog.debug(TAG, "Start native roster");
			handler.disconnect();
		} finally {
			if (connection != null)
				connection.setKeepAlive(false);
			
			ElvavoDatabase.Settings.contactSyncedUpdateTime.setLong(System.currentTimeMillis());
			ElvavoLog.debug(TAG, "Contact sync finished");
		}
	}
}
