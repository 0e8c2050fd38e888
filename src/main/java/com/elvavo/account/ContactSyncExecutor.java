/*
 * Queues link and unlink operations against the Android contacts provider and runs them later on
 * one shared background thread. Callers add operations with addLink or addUnlink, then call
 * startSync. startSync hands the queue to a SyncWorker, which splits it into batches of five. For
 * each batch the worker looks up raw contacts already tied to the batch's jids and gives matching
 * operations that raw id. It then lets every operation add provider operations to one list and
 * applies the list as a single batch. Finally it maps each operation's result index back to a raw
 * id and reports success or failure to the operation. Between batches the worker sleeps so it does
 * not send provider requests back to back.
 */
package com.elvavo.account;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.elvavo.ElvavoLog;
import com.elvavo.database.ElvavoUserTable;
import com.elvavo.database.NativeContactDb;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nonnull;

public class ContactSyncExecutor {

	private static final String TAG = ContactSyncExecutor.class.getSimpleName();
	/**
	 * Static, so every instance submits to the same single-thread executor. Workers from all
	 * instances therefore run one at a time, in submission order. It is created lazily in
	 * startSync.
	 */
	private static ExecutorService executor = null;
	/**
	 * Pending operations for the next startSync. The worker copies them into its own batch lists,
	 * and then the list is cleared.
	 */
	private List<SyncOperation> operations = new ArrayList<SyncOperation>();
	
	/**
	 * Reasons passed to onFailure. APPLY_BATCH_ERROR means applyBatch threw or gave no results.
	 * INCORRECT_RESULT_RECEIVED means the result index or its URI could not be turned into a raw
	 * id.
	 */
	private enum ContactSyncError {
		APPLY_BATCH_ERROR,
		INCORRECT_RESULT_RECEIVED
	}
	
	/**
	 * Per-batch call order used by the worker: setRawId, only when an existing linked raw contact
	 * was found; then apply; then commit; then one of onSuccess or onFailure after applyBatch.
	 * getResult is an index into that batch's ContentProviderResult array, or negative when there
	 * is no result to read.
	 */
	private interface SyncOperation {
		int getResult();
		void setRawId(long rawId);
		void apply(Context context, ArrayList<ContentProviderOperation> list, Hashtable<String, Integer> hashtable);
		void commit();
		void onSuccess(long rawId);
		void onFailure(ContactSyncError error);
		ElvavoUserTable getContact();
	}
	
	private class LinkOperation implements SyncOperation {
		
		/**
		 * A negative value makes the worker call onSuccess(-1) without reading any provider
		 * result.
		 */
		private int result = -1;
		/**
		 * Stays -1 unless the worker found a raw contact whose data1_data4 key matches this
		 * contact's jid_phone key.
		 */
		private long rawId = -1;
		private NativeContactDb rawContact = null;
		private ElvavoUserTable contact = null;
		
		public LinkOperation(@Nonnull NativeContactDb rawContact, @Nonnull ElvavoUserTable contact) {
			this.rawContact = rawContact;
			this.contact = contact;
		}
		
		@Override
		public void apply(Context context, ArrayList<ContentProviderOperation> list, Hashtable<String, Integer> hashtable) {
			// The return code picks the result index. -1 and -3 give no index. Non-negative values
			// are used directly as the index. -2 reuses an index that another operation of the
			// same batch stored in the shared hashtable under this contact's key. That hashtable
			// is created fresh for each batch, so an index never crosses batches.
			int ret = AddressBookSync.linkToElvavoUser(context, Long.valueOf(rawId), rawContact, contact, list, hashtable);
			
			// Same key format the worker uses when matching query rows. For example, jid "a@x"
			// with phone "123" gives "a@x_123".
			String key = contact.getJid()+"_"+contact.getPhone();
			
			if (ret == -1) {
				result = -1;
				
			} else if (ret == -2) {
				if (hashtable.containsKey(key)) {
					result = hashtable.get(key);
				} else {
					result = -1;
				}
				
			} else if (ret == -3) {
				result = -1;
				
			} else {
				result = ret;
			}
		}
		
		@Override
		public int getResult() {
			return result;
		}
		
		@Override
		public ElvavoUserTable getContact() {
			return contact;
		}
		
		@Override
		public void setRawId(long rawId) {
			this.rawId = rawId;
		}

		@Override
		public void commit() {
			// Nothing to do in this method.
		}

		@Override
		public void onSuccess(long rawId) {
			// A raw id found before apply takes priority over the one parsed from the result URI.
			// When neither exists, the contact receives -1.
			if (this.rawId != -1) {
				rawId = this.rawId;
			}
			
			contact.setAddressBookRawId(rawId);
			ElvavoLog.debug(TAG, "Link contact[" + rawContact.getContactId() + "] to " + contact.getJid() + " success. raw_id:" + rawId);
		}
		
		@Override
		public void onFailure(ContactSyncError error) {
			ElvavoLog.debug(TAG, "Link contact[" + rawContact.getContactId() + "] to " + contact.getJid() + " failure. error:" + error);
		}
	}
	
	/**
	 * Removes a contact's provider rows and its local link record. Its result stays -1, so after a
	 * successful applyBatch the worker always reports onSuccess(-1).
	 */
	private class UnlinkOperation implements SyncOperation {
		
		private int result = -1;
		private long rawId = -1;
		private String contactId = null;
		private ElvavoUserTable contact = null;
		
		public UnlinkOperation(@Nonnull String contactId, @Nonnull ElvavoUserTable contact) {
			this.contact = contact;
			this.contactId = contactId;
		}
		
		@Override
		public void apply(Context context, ArrayList<ContentProviderOperation> list, Hashtable<String, Integer> hashtable) {
			// Delete existing
			AddressBookSync.addDeleteOperations(contact, list);
		}
		
		@Override
		public int getResult() {
			return result;
		}
		
		@Override
		public ElvavoUserTable getContact() {
			return contact;
		}
		
		@Override
		public void setRawId(long rawId) {
			this.rawId = rawId;
		}

		@Override
		public void commit() {
			// The worker calls this right after apply, before the batch is sent. This local
			// deletion therefore runs whatever applyBatch later returns. contactId must be a
			// decimal number, or parseLong throws.
			ElvavoUserTable.deleteByJidAndContact(contact.getJid(), Long.parseLong(contactId));
		}

		@Override
		public void onSuccess(long rawId) {
			// Only used for the log line: the raw id found by the query replaces the passed value
			// when present.
			if (this.rawId != -1) {
				rawId = this.rawId;
			}
			
			ElvavoLog.debug(TAG, "Unlink contact[" + contactId + "] to " + contact.getJid() + " success. raw_id:" + rawId);
		}
		
		@Override
		public void onFailure(ContactSyncError error) {
			ElvavoLog.debug(TAG, "Unlink contact[" + contactId + "] to " + contact.getJid() + " failure. error:" + error);
		}
	}
	
	/**
	 * Runs on the shared executor thread and processes the batches in order. Its context and batch
	 * lists are fixed at construction.
	 */
	private class SyncWorker implements Runnable {
		
		private Context context = null;
		private List<List<SyncOperation>> batches = null;
		/**
		 * total is the number of queued operations. done counts operations of finished batches.
		 * Together they drive the progress logs and the decision to sleep.
		 */
		private int total = 0;
		private int done = 0;
		
		public SyncWorker(Context context, List<SyncOperation> operations) {
			this.context = context;
			this.batches = new ArrayList<List<SyncOperation>>();
			
			if (operations != null) {
				total = operations.size();
				
				List<SyncOperation> batch = null;
				for (int i=0; i<total; i++) {
					// Split the operations into batches of 5
					if (i % 5 == 0) {
						batch = new ArrayList<SyncOperation>();
						batches.add(batch);
					}
					
					if (batch != null) {
						batch.add(operations.get(i));
					}
				}
			}
		}
		
		@Override
		public void run() {
			long start = System.currentTimeMillis();
			
			ElvavoLog.debug(TAG, "execute begin");
			
			// With a null context no batch is processed; only the begin and end lines are logged.
			if (context != null) {
				ElvavoLog.debug(TAG, "("+done+"/"+total+")");
				
				String accountType = ElvavoAccountAuthenticator.getAccountType(context);
				
				for (List<SyncOperation> batch : batches) {
					
					long s = System.currentTimeMillis();
					
					ArrayList<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();

					Hashtable<String, Integer> hashtable = new Hashtable<String, Integer>();
					
					Cursor cursor = null;
					
					try {
						// Distinct non-empty jids of this batch, used as the query's IN list.
						List<String> jids = new ArrayList<String>();
						for (SyncOperation o : batch) {
							ElvavoUserTable contact = o.getContact();
							if (contact != null) {
								String jid = contact.getJid();
								if (!TextUtils.isEmpty(jid) && jids.contains(jid) == false) {
									jids.add(jid);
								}
							}
						}
						
						// Find the raw contacts already linked to the jids of this batch
						StringBuilder selectionLink = new StringBuilder();
						// Builds one placeholder per jid. whereArgsLink[0] holds the account type
						// for data5. For example, jids a and b give "data5 = ? AND data1 IN (?,?)"
						// with arguments [type, a, b].
						selectionLink	.append("data5 = ? AND data1 IN (");

						String[] whereArgsLink = new String[jids.size() + 1];
						whereArgsLink[0] = accountType;

						for (int i=0; i<jids.size(); i++) {
							String jid = jids.get(i);
							if (i > 0) {
								selectionLink.append(",");
							}
							
							selectionLink.append("?");
							whereArgsLink[i + 1] = jid;
						}
						
						String whereClauseLink = selectionLink.append(")").toString();
						
						ElvavoLog.info(TAG, "Query existing RawIds, (Now, we need to wait for response, the performance will depends on android system)");
						
						// Any exception here leaves cursor null. The whole batch is then skipped
						// at the else branch below, but still counted as done.
						cursor = context.getContentResolver().query(
								ContactsContract.Data.CONTENT_URI, 
								new String[] { ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.DATA1, ContactsContract.Data.DATA4 }, 
								whereClauseLink, 
								whereArgsLink,
								null
								);
						
						ElvavoLog.info(TAG, "Query RawIds is done");
						
					} catch (Exception e) {
						ElvavoLog.error(TAG, e.toString(), e);
					}
					
					Hashtable<String, Long> hashtableLinkRawId = null;
					
					if (cursor != null && cursor.isClosed() == false) {
						hashtableLinkRawId = new Hashtable<String, Long>();
						
						if (cursor.getCount() > 0) {
							if (cursor.moveToFirst()) {
								do {
									try {
										Long rawId = cursor.getLong(0);
										// Same jid_phone layout as the operations' keys: data1 is
										// matched against jid and data4 against phone. When
										// several rows share a key, the first one read is kept.
										String key = cursor.getString(1)+"_"+cursor.getString(2);
										
										if (hashtableLinkRawId.containsKey(key) == false) {
											hashtableLinkRawId.put(key, rawId);
										}
										
									} catch (Exception e) {
										ElvavoLog.error(TAG, e.toString(), e);
									}
								} while (cursor.moveToNext());
							}
						}
						
						cursor.close();
					}
					
					// A null map means the query failed. No operation in the batch is then
					// applied, committed or reported.
					if (hashtableLinkRawId != null) {
						ElvavoLog.info(TAG, "Found rawIds:"+hashtableLinkRawId.size());
						
						for (SyncOperation o : batch) {
							ElvavoUserTable contact = o.getContact();
							
							if (contact != null) {
								String key = contact.getJid()+"_"+contact.getPhone();
								
								if (hashtableLinkRawId.containsKey(key)) {
									long rawId = hashtableLinkRawId.get(key);
									o.setRawId(rawId);
								}
							}
							
							// Operations run in batch order against the same list and hashtable,
							// so result indexes refer to positions in this batch's list.
							o.apply(context, list, hashtable);
							o.commit();
						}
						
						ContentProviderResult[] result = null;
						
						try {
							ElvavoLog.info(TAG, "Apply Batch, (Now, we need to wait for response, the performance will depends on android system)");
							// One applyBatch per batch of five operations. If it throws, result
							// stays null and every operation of the batch gets APPLY_BATCH_ERROR.
							result = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, list);
							ElvavoLog.info(TAG, "Apply Batch is done");
							
						} catch (Exception e) {
							ElvavoLog.error(TAG, "Exception encountered while Apply Batch", e);
						}
						
						for (SyncOperation o : batch) {
							if (result == null) {
								o.onFailure(ContactSyncError.APPLY_BATCH_ERROR);
								
							} else {
								// The raw id is the last segment of the result URI. For example, a
								// URI ending in /42 gives onSuccess(42). An index past the end of
								// the results, or a missing URI or segment, is reported as
								// INCORRECT_RESULT_RECEIVED.
								int index = o.getResult();
								
								if (index >= 0) {
									if (index < result.length) {
										Uri contactUri = result[index].uri;
										
										if (contactUri != null) {
											String lastSegment = contactUri.getLastPathSegment();
											
											if (lastSegment != null) {
												long rawId = Long.parseLong(lastSegment);
												
												o.onSuccess(rawId);
												
											} else {
												o.onFailure(ContactSyncError.INCORRECT_RESULT_RECEIVED);
											}
										} else {
											o.onFailure(ContactSyncError.INCORRECT_RESULT_RECEIVED);
										}
									} else {
										o.onFailure(ContactSyncError.INCORRECT_RESULT_RECEIVED);
									}
									
								} else {
									o.onSuccess(-1);
								}
							}
						}
						
					} else {
						ElvavoLog.debug(TAG, "Query RawIds with getContentResolver failure.");
					}
					
					done += batch.size();
					
					long delta = System.currentTimeMillis()-s;
					
					ElvavoLog.debug(TAG, "("+done+"/"+total+") ("+delta+")");
					
					// Avoid it request getContentResolver too frequently.
					if (done < total) {
						// The pause equals the last batch's duration, clamped to 10 000–300 000
						// ms. For example, a 2 s batch gives a 10 s pause and a 400 s batch gives
						// 300 s. There is no pause after the last batch.
						long wait = delta; 
						
						if (wait > 300000L) {
							wait = 300000L;
						} else if (wait < 10000L) {
							wait = 10000L;
						}
						
						ElvavoLog.debug(TAG, "Avoid it request ContentResolver too frequently. Wait " + wait + " ms"); 
						
						try {
							// Sleeping blocks the single executor thread, so workers queued behind
							// this one wait as well.
							Thread.sleep(wait);
						} catch (Exception e) {
							ElvavoLog.error(TAG, e.toString(), e);
						}
					}
				}
			}
			
			ElvavoLog.debug(TAG, "execute end ("+(System.currentTimeMillis()-start)+")");
		}
	}
	
	/**
	 * Only queued. Nothing reaches the provider until startSync.
	 */
	public void addLink(@Nonnull NativeContactDb rawContact, @Nonnull ElvavoUserTable contact) {
		operations.add(new LinkOperation(rawContact, contact));
	}
	
	public void addUnlink(@Nonnull String contactId, @Nonnull ElvavoUserTable contact) {
		operations.add(new UnlinkOperation(contactId, contact));
	}
	
	/**
	 * The worker's constructor copies the queued operations into its batches before clear()
	 * empties the list. Operations added afterwards belong to the next startSync.
	 */
	public void startSync(Context context) {
		if (executor == null) {
			executor = Executors.newSingleThreadExecutor();
		}
		executor.submit(new SyncWorker(context, operations));
		
		clear();
	}
	
	public void clear() {
		operations.clear();
	}
}
