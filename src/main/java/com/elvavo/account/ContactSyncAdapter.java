/*
 * Pushes local address-book changes to the server in chunks of at most 200 rows over the
 * connection's channel, then runs the native and social roster syncs and records when the run
 * ended. onPerformSync gathers changed and deleted contacts and waits for a connection. It then
 * either finishes at once or sends the first chunk through syncContacts, and each acknowledged
 * chunk sends the next one from its response callback. A main-thread countdown polls the in-flight
 * count and hands off to finishSync on the service executor, which waits on the static syncRunning
 * flag that the roster listener flips, then releases the latch onPerformSync is blocked on.
 * bindConnect must have run first, otherwise onPerformSync finds no connection and schedules a
 * retry.
 */
package com.elvavo.account;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.elvavo.ElvavoLog;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.channel.packet.ElvavoBaseIQ;
import com.elvavo.channel.packet.ElvavoRequestIQ;
import com.elvavo.connect.ConnectionHandler;
import com.elvavo.connect.ElvavoConnection;
import com.elvavo.connect.callback.RosterListener;
import com.elvavo.connect.object.PacketListener;
import com.elvavo.database.DatabaseFactory;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.NativeContactDb;
import com.elvavo.database.RecordManager;
import com.elvavo.management.messages.MUMSSyncAddressBookRequest;
import com.elvavo.management.messages.dto.MUMSContactInAddressBook;
import com.elvavo.roster.ElvavoRosterSource;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ElvavoStringUtils;
import com.elvavo.utils.ServiceExecutor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

/**
 * Handle the transfer of data synchronized to the server.
 * 
 * 
 */
public class ContactSyncAdapter extends AbstractThreadedSyncAdapter {

	private final static String LOG_TAG = ContactSyncAdapter.class.getSimpleName();

	/**
	 * Static, so shared by every adapter instance; it is also the monitor for wait/notifyAll in
	 * setSyncRunning and finishSync. It is set true by a successful chunk send and by a roster
	 * source change, and set false by roster updates and failures.
	 */
	private static final AtomicBoolean syncRunning = new AtomicBoolean(false);
	/**
	 * A single listener; bindConnect detaches it from the previously bound handler before
	 * attaching it to the new one.
	 */
	private static final ContactRosterListener rosterListener = new ContactRosterListener();
	/**
	 * Set by each failing step (no connection, send error, error response, roster count change,
	 * exception), cleared at the start of onPerformSync, and read by finishSync to decide whether
	 * to reschedule.
	 */
	private static final AtomicBoolean syncFailed = new AtomicBoolean(false);

	/**
	 * Weak references, so the adapter does not keep the connection alive; once it is collected,
	 * onPerformSync sees null and schedules a retry.
	 */
	private static WeakReference<ElvavoConnection> connectRef = null;
	private static WeakReference<ConnectionHandler> rosterRef = null;

	/**
	 * Accumulates across countdown restarts and is reset only when a chunked sync starts, so the
	 * 80-tick limit in startCountdown covers the whole wait.
	 */
	private int countdownTicks = 0;
	/**
	 * Value handed to SyncResult.delayUntil on failure; it grows by 10000 per retry and returns to
	 * 5000 after a fully successful run.
	 */
	private int retryDelay = 5000;
	/**
	 * Used only in log lines; syncContacts resets it and each follow-up chunk bumps it.
	 */
	private int chunkIndex = 0;
	/**
	 * Sticky: once the extras ask to clear server data, it stays set across failed runs until the
	 * last chunk is acknowledged.
	 */
	private boolean clearPrevious = false;

	/**
	 * Counts the number of SyncAddressBook requests in flight
	 */
	private int inFlightCount = 0;

	/**
	 * Counted down when finishSync ends. onPerformSync waits for it after sending the first chunk,
	 * so that its SyncResult is handed back only once the whole sync has ended.
	 */
	private volatile CountDownLatch syncFinished = new CountDownLatch(0);

	/**
	 * Set up the sync adapter
	 */
	public ContactSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}

	/**
	 * The package name is embedded, so these types differ for every package name; the two methods
	 * below follow the same pattern.
	 */
	public static String getCallMimeType(Context context) {
		return "vnd.android.cursor.item/vnd." + context.getPackageName() + ".call";
	}

	public static String getMessageMimeType(Context context) {
		return "vnd.android.cursor.item/vnd." + context.getPackageName() + ".message";
	}

	public static String getProfileMimeType(Context context) {
		return "vnd.android.cursor.item/vnd." + context.getPackageName() + ".profile";
	}

	/**
	 * Synchronized on the class because it swaps both static references and the listener
	 * registration together.
	 */
	public synchronized static void bindConnect(@Nonnull final ElvavoConnection maaiConnect) {
		connectRef = new WeakReference<ElvavoConnection>(maaiConnect);

		final ConnectionHandler connectionHandler;
		connectionHandler = maaiConnect.getConnectionHandler();

		if (rosterRef != null) {
			final ConnectionHandler oldConnectionHandler;
			oldConnectionHandler = rosterRef.get();

			// Removal happens only for a different, still-reachable handler; rebinding the same
			// handler skips it.
			if (oldConnectionHandler != null && connectionHandler != oldConnectionHandler) {
				oldConnectionHandler.removeRosterListener(rosterListener);
			}
		}

		rosterRef = new WeakReference<ConnectionHandler>(connectionHandler);
		connectionHandler.addRosterListener(rosterListener);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
							  ContentProviderClient provider, final SyncResult syncResult) {
		final long lastSyncedTime;
		final long timeElapsedSinceLastSync;

		// markSynced stamps the end of every run, failed or not, so a request within 1000 ms of
		// the last finish is dropped without rescheduling.
		lastSyncedTime = ElvavoDatabase.ContactSyncSettings.contactSyncedUpdateTime.getLong(0L);
		timeElapsedSinceLastSync = System.currentTimeMillis() - lastSyncedTime;
		if (timeElapsedSinceLastSync < 1000) {
			ElvavoLog.warn("Request to sync contact within a too short interval.");
			return;
		}

		boolean clearPreviousFlag = extras
				.getBoolean("com.elvavo.account.ContactSyncAdapter.clearPrevious", false);
		// OR-ing keeps an earlier clear request alive if a previous run failed before its last
		// chunk was acknowledged.
		clearPrevious = clearPrevious || clearPreviousFlag;
		ElvavoLog.debug(LOG_TAG, "onPerformSync: clearPreviousData:" + clearPrevious);

		// Checked after the throttle and before syncFailed is reset, so a concurrent run's failure
		// state is left untouched.
		if (syncRunning.get()) {
			ElvavoLog.error(LOG_TAG, "Another sync is already running. This shouldn't happen");
			return;
		}

		syncFailed.set(false);

		try {
			setSyncRunning(true);

			final Map<Long, MUMSContactInAddressBook> entries = Maps.newHashMap();
			final Set<Long> deletedEntries = Sets.newHashSet();

			// Fills entries (keyed by contact id) and deletedEntries. finishSync saves the
			// returned records only if the upload stage ended without failure.
			final RecordManager records = AddressBookSync.collectContactChanges(deletedEntries, entries, clearPrevious);

			// Local native-contact rows are deleted before the server is told, and they stay
			// deleted even if the sync later fails.
			for (final Long contactId : deletedEntries) {
				ElvavoLog.debug(LOG_TAG, "removed Entry: " + contactId);

				final NativeContactDb nativeData = DatabaseFactory.NativeContactQueries.findByContactId(contactId);
				if (nativeData != null) {
					nativeData.delete();
				}
			}

			final ElvavoConnection connect = connectRef == null ? null : connectRef.get();

			if (connect == null) {
				syncFailed.set(true);
				ElvavoLog.info(LOG_TAG, "elvavoConnect null. Will retry later");
				setSyncRunning(false);
				scheduleRetry(syncResult);
				return;
			}

			// Wait for connection
			if (!connect.isConnected()) {
				// Without a logged-in user there is no one to reconnect as, so the sync ends
				// without a retry.
				if (TextUtils.isEmpty(ElvavoDatabase.UserSettings.currentUser.getString())) {
					ElvavoLog.error("No valid user logged in. Abort sync address book.");
					setSyncRunning(false);
					return;
				}

				connect.disconnect();
				// Polls every 500 ms. The timeout fires when waitingTime reaches 10500, after 21
				// sleeps. An interrupted sleep skips the increment, so interrupts lengthen the
				// wait.
				int waitingTime = 0;
				do {
					ElvavoLog.debug("Wait for XMPP connect as syncing contact");
					try {
						Thread.sleep(500);
						waitingTime += 500;
						if (waitingTime > 10000) {
							syncFailed.set(true);
							ElvavoLog.info(LOG_TAG, "elvavoConnect cannot connect. Will retry later");
							setSyncRunning(false);
							scheduleRetry(syncResult);
							return;
						}
					} catch (InterruptedException e) {
						ElvavoLog.error("Who interrupt me?! I'm waiting for XMPP.");
					}
				} while (!connect.isConnected());
			}

			final ConnectionHandler connectionHandler = connect.getConnectionHandler();

			// Keep the connection alive while syncing
			connect.setKeepAlive(true);

			// With nothing to upload and no clear request, the roster stages run directly on this
			// thread and the latch is not replaced.
			if (!clearPrevious && entries.values().isEmpty() && deletedEntries.isEmpty()) {
				ElvavoLog.warn(LOG_TAG, "Sync Complete (No Contacts need to sync). Starting roster now...");

				finishSync(syncResult, clearPreviousFlag, records, connectionHandler, connect);

			} else {
				ElvavoLog.warn(LOG_TAG, "sending SyncAddressBookRequest with clear:" + clearPrevious);

				//initiate sync of contacts
				syncContacts(clearPrevious, new ArrayList<>(entries.values()), deletedEntries);

				// A fresh latch is created before the countdown starts, so the countDown in
				// finishSync releases this thread. Failures of the first send surface through
				// syncFailed, which finishSync checks.
				countdownTicks = 0;
				syncFinished = new CountDownLatch(1);
				startCountdown(syncResult, clearPreviousFlag, records, connectionHandler, connect);
				syncFinished.await();
			}

		} catch (final Exception ex) {
			// Any exception, including an interrupt while awaiting the latch, turns off
			// keep-alive, clears the running flag and reschedules.
			ElvavoLog.error(LOG_TAG, ex.toString());
			syncFailed.set(true);
			final ElvavoConnection failedConnect = connectRef == null ? null : connectRef.get();
			if (failedConnect != null) {
				failedConnect.setKeepAlive(false);
			}
			setSyncRunning(false);
			scheduleRetry(syncResult);
		}
	}

	/**
	 * Takes up to 200 rows from the combined sequence of deleted ids followed by updated entries,
	 * starting at offset, sends them and returns the send status. Example with 150 deletions and
	 * 300 updates: chunk 0 carries deletions 0–150 and updates 0–50, leaving offset 200. Chunk 1
	 * carries updates 50–250 (offset 400), and chunk 2 carries updates 250–300 and is marked last.
	 */
	private int syncChunk(final boolean clearPreviousData, int offset,
						  final List<MUMSContactInAddressBook> updatedEntries,
						  final List<Long> deletedEntries) {
		final int maxRows = 200;
		int remainingRows = maxRows;

		final List<MUMSContactInAddressBook> updatedChunk;
		final List<Long> deletedChunk;

		int updatedRows = 0;
		int deletedRows = 0;

		// Nothing to send: returns 1 without touching the channel or the in-flight count.
		if ((updatedEntries == null || updatedEntries.size() == 0)
				&& deletedEntries == null) {
			// has neither addition nor removal; stop sync
			ElvavoLog.debug(LOG_TAG, "syncAddressBook stop "
					+ "- No updatedEntries and no deletedEntries.");
			return 1;
		}

		//flag indicating if this chunk will include the last element of the collection
		boolean syncComplete = true;

		if (deletedEntries != null) {
			// Deleted entries go first
			if (offset >= deletedEntries.size()) {
				ElvavoLog.debug("Synced all deleted entry already.");
				deletedChunk = null;
			} else {
				deletedRows = deletedEntries.size() - offset;

				// The chunk can be last only if every remaining deletion fits; otherwise deletions
				// are capped at maxRows and updates wait for later chunks.
				syncComplete &= maxRows >= deletedRows;

				if (!syncComplete) {
					deletedRows = maxRows;
				}

				deletedChunk = deletedEntries.subList(offset, offset + deletedRows);

				remainingRows = maxRows - deletedRows;
				offset += deletedRows;
			}
		} else {
			// No deleted entries, so not a problem
			deletedChunk = null;
		}

		if (updatedEntries != null) {
			// Deletions filled the chunk; it is still last if there are no updates.
			if (remainingRows <= 0) {
				ElvavoLog.debug("All sync quota used by delete entries already...");

				// Updated entries are sent with the next chunk
				syncComplete &= updatedEntries.isEmpty();

				updatedRows = 0;
				updatedChunk = null;
			} else {

				// Offset into the updated entries, past the deleted ones
				int updateOffset = offset
						- (deletedEntries == null ? 0 : deletedEntries.size());

				if (updateOffset < 0) {
					//this shouldn't happen!
					ElvavoLog.wtf("Some logic is wrong here!!!");

					updatedRows = 0;
					updatedChunk = null;
				} else {
					updatedRows = updatedEntries.size() - updateOffset;
					// Last only if every update from updateOffset fits in the rows left. For
					// example, 300 updates at updateOffset 50 with 200 rows free gives 300 <= 250,
					// which is false, so only 200 are taken.
					syncComplete &= updatedEntries.size() <= updateOffset
							+ remainingRows;

					if (!syncComplete) {
						updatedRows = remainingRows;
					}

					updatedChunk = updatedEntries.subList(updateOffset, updateOffset + updatedRows);
					offset += updatedRows;
					remainingRows -= updatedRows;
				}
			}
		} else {
			// No updated entries, so not a problem
			updatedChunk = null;
		}

		ElvavoLog.debug(LOG_TAG, String.format(
				"Total updated record in Chunk %d = %d", chunkIndex,
				updatedRows));
		ElvavoLog.debug(LOG_TAG, String.format(
				"Total deleted records in Chunk %d = %d", chunkIndex,
				deletedRows));
		ElvavoLog.debug(LOG_TAG, String.format(
				"Total remaining sync chunk quota in Chunk %d = %d",
				chunkIndex, remainingRows));

		final ElvavoConnection connect = connectRef == null ? null : connectRef.get();

		final ElvavoChannel channel = connect == null ? null : connect.getChannel();

		int statusCode;

		// Without an authenticated channel, NOT_CONNECTED_SERVER is returned and neither
		// syncFailed nor the in-flight count changes.
		if (channel != null && channel.isAuthenticated()) {
			final MUMSSyncAddressBookRequest addressBookRequest = new MUMSSyncAddressBookRequest();
			final String username = ElvavoDatabase.UserSettings.currentUser.getString();
			addressBookRequest.setUsername(ElvavoStringUtils
					.getUsername(username));
			addressBookRequest.setCarrierName(ElvavoStringUtils
					.getCarrierName(username));
			addressBookRequest.setDeviceId(connect.getConnectionSettings()
					.getDeviceId());
			// True at most on the first chunk; follow-up chunks are sent with false.
			addressBookRequest.setClearPreviousData(clearPreviousData);
			addressBookRequest.setApplicationKey(connect
					.getConnectionSettings().getApplicationKey());

			if (updatedChunk != null && updatedChunk.size() > 0) {
				addressBookRequest.setUpdatedEntries(updatedChunk);
			}

			if (deletedChunk != null && deletedChunk.size() > 0) {
				addressBookRequest.setDeletedEntries(deletedChunk);
			}

			// Captured for the callback: whether this chunk is the last one and the offset where
			// the next chunk starts.
			final boolean isLast = syncComplete;
			final int chunkStart = offset;

			statusCode = channel.sendIQ(
					new ElvavoRequestIQ(addressBookRequest),
					new PacketListener() {
						// Error response: the chain of chunks stops and the sync is marked failed.
						@Override
						public void onPacketReceived(final ElvavoBaseIQ packet) {
							ElvavoLog.warn(
									LOG_TAG,
									String.format(
											"Error syncing chunk %d. ErrorCode:"
													+ packet.getPacketError()
													.getErrorCode(),
											chunkIndex));
							syncFailed.set(true);
							setSyncRunning(false);
							adjustInFlight(-1);

						}

						// Success response: the next chunk is sent, and counted in flight, before
						// this one is subtracted, so the count stays above zero between chunks and
						// the countdown keeps waiting.
						@Override
						public void onPacketFrom(final String from,
												 final ElvavoBaseIQ packet) {
							if (!isLast) {
								chunkIndex++;
								syncChunk(false, chunkStart, updatedEntries,
										deletedEntries);
							} else {
								ElvavoLog.debug(LOG_TAG, "Sync Complete.");

								// Reset the clear previous flag
								clearPrevious = false;
							}

							adjustInFlight(-1);
						}
					});

			// On a local send failure the in-flight count is unchanged; on success it grows by one
			// and the running flag is set, so finishSync waits.
			if (statusCode != ElvavoError.NO_ERROR.code()) {
				syncFailed.set(true);
				setSyncRunning(false);
			} else {
				adjustInFlight(1);
				setSyncRunning(true);
			}
		} else {
			ElvavoLog.error(LOG_TAG, "Current connection is not a valid one");
			statusCode = ElvavoError.NOT_CONNECTED_SERVER.code();
		}

		return statusCode;
	}

	/**
	 * Resets the chunk index and in-flight count, copies deletions into a list so subList can
	 * slice them, and sends the first chunk from offset 0.
	 */
	private int syncContacts(boolean clearPreviousData,
							 final List<MUMSContactInAddressBook> updatedEntries,
							 final Collection<Long> deletedEntries) {
		chunkIndex = 0;

		adjustInFlight(0);

		return syncChunk(clearPreviousData, 0, updatedEntries,
				new ArrayList<>(deletedEntries));
	}

	/**
	 * Only 0 (reset), 1 and -1 change the count; other values are logged and ignored.
	 */
	private void adjustInFlight(final int update) {
		switch(update) {
			case 0:
				inFlightCount = 0;
				break;
			case 1:
				++inFlightCount;
				break;
			case -1:
				--inFlightCount;
				break;
			default:
				ElvavoLog.wtf("Undefined update code !! :" + update);
				break;
		}
	}

	/**
	 * The CountDownTimer is built inside a post to the main looper so its callbacks run on a
	 * Looper thread. Each 3 s round restarts while requests are in flight and fewer than 80 ticks
	 * have accumulated. At about one tick per second, that ends the wait after roughly 80 s even
	 * if responses never arrive. finishSync then moves to ServiceExecutor, off the main thread,
	 * because it blocks.
	 */
	private void startCountdown(final SyncResult syncResult, final boolean clearPreviousFlag, final RecordManager records,
								final ConnectionHandler connectionHandler, final ElvavoConnection connect) {
		ElvavoLog.debug(LOG_TAG, "startCountdown(...)");

		final Handler handler = new Handler(Looper.getMainLooper());

		handler.post(new Runnable() {

			@Override
			public void run() {
				new CountDownTimer(3000, 1000) {

					@Override
					public void onTick(final long arg0) {
						countdownTicks++;
					}

					@Override
					public void onFinish() {
						if (inFlightCount > 0 && countdownTicks < 80) {
							startCountdown(syncResult, clearPreviousFlag, records, connectionHandler, connect);
						} else {
							ServiceExecutor.submit(new Runnable() {
								@Override
								public void run() {
									finishSync(syncResult, clearPreviousFlag, records, connectionHandler, connect);
								}
							});
						}
					}
				}.start();
			}
		});
	}

	/**
	 * Runs the post-upload stages in order: save local records, disconnect the handler and wait
	 * while syncRunning is set, optionally contact the social source and wait again, checking
	 * syncFailed after each stage. The finally block runs even on early return: it clears
	 * keep-alive, stamps the sync time and releases the latch.
	 */
	private void finishSync(final SyncResult syncResult, final boolean clearPreviousFlag, final RecordManager records,
							final ConnectionHandler connectionHandler, final ElvavoConnection connect) {

		ElvavoLog.debug(LOG_TAG, "finishSync(...)");

		try {
			if (syncFailed.get()) {
				ElvavoLog.warn("Something wrong during sync address book. End contact sync.");
				scheduleRetry(syncResult);
				return;
			}

			long processingStartTime = SystemClock.elapsedRealtime();
			records.saveAll();

			ElvavoLog.debug("Save native contact update into database:" + (SystemClock.elapsedRealtime() - processingStartTime));
			ElvavoLog.debug("Start native roster sync");

			connectionHandler.disconnect();

			// Waits in 3 s slices until the roster listener clears syncRunning, and stops early
			// once the handler is no longer authenticated.
			while (syncRunning.get()) {
				try {
					synchronized (syncRunning) {
						syncRunning.wait(3000);
					}
					ElvavoLog.debug("Syncing native address book...");
					if (!connectionHandler.isAuthenticated()) {
						ElvavoLog.error("ContactSyncAdapter : What am I waiting for???!!! Stop waiting!");
						break;
					}
				} catch (InterruptedException e) {
					ElvavoLog.error(LOG_TAG, e.toString());
				}
			}

			ElvavoLog.debug("Finished syncing native address book...");

			if (syncFailed.get()) {
				ElvavoLog.debug("Native roster sync failed. Retry the sync.");
				scheduleRetry(syncResult);
				return;
			}

			// Start facebook sync
			if (connectionHandler.isOnline()) {
				// The social source is contacted only on a clear request or when its stored sync
				// time is 0.
				if (clearPreviousFlag || ElvavoDatabase.FacebookSettings.facebookSyncTime.getLong(0L) == 0) {
					connectionHandler.connectTo("facebook");
				}
			}

			// Same bounded wait as above, now for the social roster.
			while (syncRunning.get()) {
				try {
					synchronized (syncRunning) {
						syncRunning.wait(3000);
					}
					ElvavoLog.debug("Syncing social roster...");
					if (!connectionHandler.isAuthenticated()) {
						ElvavoLog.error("ContactSyncAdapter : What am I waiting for???!!! Stop waiting!");
						break;
					}
				} catch (InterruptedException e) {
					ElvavoLog.error(LOG_TAG, e.toString());
				}
			}

			ElvavoLog.debug("Finished syncing social roster...");

			if (syncFailed.get()) {
				ElvavoLog.debug("Social roster sync failed. Retry the sync.");
				scheduleRetry(syncResult);
				return;
			}

			// Only a fully successful run restores the retry delay to 5000.
			resetRetryDelay();
			ElvavoLog.debug("Successfully perform all sync");

		}
		finally {
			//Reset connection keep-alive
			if (connect != null) {
				connect.setKeepAlive(false);
			}

			markSynced();
			ElvavoLog.debug("Finished contact sync.");
			// In the no-change path the latch is the previous one, whose count is already zero, so
			// this call has no effect there.
			syncFinished.countDown();
		}
	}

	/**
	 * Notifying every waiter lets finishSync re-check at once instead of sleeping out its 3 s
	 * slice.
	 */
	private static void setSyncRunning(boolean running) {
		synchronized (syncRunning) {
			syncRunning.set(running);
			syncRunning.notifyAll();
		}
	}

	public static boolean hasSyncFailed() {
		return syncFailed.get();
	}

	private void markSynced() {
		ElvavoDatabase.ContactSyncSettings.contactSyncedUpdateTime.setLong(System.currentTimeMillis());
	}

	/**
	 * Maps roster events onto the shared flags: a source change marks a roster sync as running, an
	 * update ends it, and a count change ends it as a failure that finishSync turns into a retry.
	 */
	private static class ContactRosterListener implements RosterListener {
		@Override
		public void onRosterSourceChanged(final ElvavoRosterSource source) {
			setSyncRunning(true);
		}

		@Override
		public void onRosterSourceUpdated(final ElvavoRosterSource source, final String msg) {
			setSyncRunning(false);
		}

		@Override
		public void onRosterSourceCountChanged(final ElvavoRosterSource source, final int countNeedForSync) {
			setSyncRunning(false);
			syncFailed.set(true);
		}
	}

	/**
	 * Hands the current delay to the framework, then grows it: 5000, 15000, … 295000, then 305000
	 * once, after which it stays at 300000.
	 */
	private void scheduleRetry(final SyncResult syncResult) {
		syncResult.delayUntil = retryDelay;

		if (retryDelay < 300000) {
			retryDelay += 10000;
		} else {
			retryDelay = 300000;
		}
	}

	private void resetRetryDelay() {
		retryDelay = 5000;
	}
}
