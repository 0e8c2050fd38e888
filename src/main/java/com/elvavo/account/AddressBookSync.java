/*
 * Reads the phone and email rows of the Android contacts provider into one FeatureVersion per
 * contact, compares them with the NativeContactDb rows stored locally, and reports which contact
 * ids were added, changed or removed. collectContactChanges drives that pass: it snapshots both
 * sides, fills the caller's deleted-id set and upload map, then calls updateNativeContacts to copy
 * changed records into the stored rows and attach numbers and emails to the upload entries.
 * linkToElvavoUser and addDeleteOperations only append sync-adapter ContentProviderOperations to a
 * caller's list; nothing here applies that list. getSortKey turns a display name into a lowercase
 * pinyin key for ordering.
 */
package com.elvavo.account;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.elvavo.ElvavoLog;
import com.elvavo.account.version.FeatureVersion;
import com.elvavo.chat.ElvavoChatMember;
import com.elvavo.database.ContactQueries;
import com.elvavo.database.DatabaseFactory;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ElvavoUserTable;
import com.elvavo.database.NativeContactDb;
import com.elvavo.database.RecordManager;
import com.elvavo.maaiiconnect.R;
import com.elvavo.management.messages.dto.MUMSContactInAddressBook;
import com.elvavo.management.messages.dto.MUMSPhoneInAddressBook;
import com.elvavo.pinyin.PinyinConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds only static methods; the private constructor stops instances from being made.
 */
public class AddressBookSync
{
	private static final String TAG = AddressBookSync.class.getSimpleName();
	
	/**
	 * Both views that collectContactChanges compares. nativeContacts entries are removed as
	 * address-book contacts are matched, so whatever remains after the scan is the set of stored
	 * contacts that disappeared from the address book.
	 */
	private static class ContactSnapshot
	{
		Collection<FeatureVersion> contacts = null;
		Map<Long, NativeContactDb> nativeContacts = null;
	}
	
	private AddressBookSync()
	{		
	}
	
	/**
	 * Returns null for null input, and returns the input unchanged when the converter yields no
	 * tokens or throws. Otherwise it joins each token's pinyin or its original character and
	 * lowercases the result with the default locale.
	 */
	private static String toPinyin(@Nullable String name)
	{
		if (name == null) return name;
		try
		{
			ArrayList<PinyinConverter.PinyinToken> tokens = PinyinConverter.getInstance().toTokens(name);
			if (tokens != null && tokens.size() > 0)
			{
				StringBuilder sb = new StringBuilder();
				for (PinyinConverter.PinyinToken token : tokens)
				{
					// type 2: token converted to pinyin
					if (2 == token.type)
					{
						sb.append(token.pinyin);
					}
					else
					{
						sb.append(token.character);
					}
				}
				name = sb.toString().toLowerCase();
			}
		}
		catch (Exception e)
		{
			ElvavoLog.warn("ChatSdk", e.getMessage(), e);
			ElvavoLog.error("ERROR!!! Cannot get pinyin:" + name);
		}
		return name;
	}

	/**
	 * Never returns null: a null or empty name, or one whose converted form is empty, gives "~". A
	 * key whose first character is not a to z gets a "~" prefix, e.g. "9lives" becomes "~9lives".
	 * Because '~' comes after 'z' in character order, such names sort after names that start with
	 * a letter.
	 */
	@Nonnull
	public static String getSortKey(String name)
	{
		String sortKey = null;
		// use Chinese name as pinyin
		String pinyin = toPinyin(name);
		if (TextUtils.isEmpty(pinyin))
		{
			sortKey = "~";
		}
		else
		{
			// Lowercased again with the English locale so the a to z test does not depend on the
			// device locale used inside toPinyin.
			sortKey = pinyin.toLowerCase(Locale.ENGLISH);
			char ch = sortKey.charAt(0);
			if (ch < 'a' || ch > 'z')
			{
				sortKey = "~" + sortKey;
			}
		}
		return sortKey;
	}
	
	/**
	 * For each contact that has at least one phone number, finds or creates its stored row, copies
	 * the address-book fields into it and collects the row in the returned collection. When the
	 * contact has an upload entry, its numbers and emails are added to that entry. A contact with
	 * no numbers gets no row, and any row it already had is deleted.
	 */
	protected static Collection<NativeContactDb> updateNativeContacts(
			RecordManager mgr, Map<Long, FeatureVersion> contactsToUpdate,
			Map<Long, MUMSContactInAddressBook> contactsToUpload, boolean onlyNativeContact)
	{
		long tic = SystemClock.elapsedRealtime();
		Map<Long, NativeContactDb> mUsers = Maps.newHashMapWithExpectedSize(contactsToUpdate.size());

		ElvavoLog.debug(TAG, "--> 2.start copying...");
		for (Map.Entry<Long, FeatureVersion> entry : contactsToUpdate.entrySet())
		{
			Long contactId = entry.getKey();
			FeatureVersion contact = entry.getValue();
			if (!contact.getPhoneNumbers().isEmpty())
			{
				// save to database, for future direct query
				NativeContactDb user = DatabaseFactory.NativeContactQueries.findOrCreateByContactId(
						contactId, true, mgr);
				// Both start as true, so when no row can be found or created the contact's numbers
				// and emails are still added to the upload entry.
				boolean phoneModified = true;
				boolean emailModified = true;
				if (user != null)
				{
					// These comparisons must run before the setters below overwrite the stored
					// keys; afterwards the keys would be compared with themselves.
					phoneModified = !contact.getPhoneSetKey().equals(user.getPhoneSetKey());
					emailModified = !contact.getEmailSetKey().equals(user.getEmailSetKey());
					user.setPriority(contact.priority);
					user.setPhoneSetKey(contact.getPhoneSetKey());
					user.setEmailSetKey(contact.getEmailSetKey());
					user.setDisplayName(contact.getName());
					user.setPhoneNumbers(contact.getPhoneNumbers());
					user.setEmailAddresses(contact.getEmailAddresses());
					mUsers.put(contactId, user);

					// Falls back to the default display name only in the stored row; the upload
					// entry above still receives the raw, possibly empty, name.
					if (TextUtils.isEmpty(contact.getName()))
					{
						user.setDisplayName(ElvavoChatMember.getDefaultDisplayName());
					}
				}
				else
				{
					ElvavoLog.wtf(TAG, "How come cannot insert a native contact?!");
				}
				
				// for uploading
				MUMSContactInAddressBook c = contactsToUpload.get(contactId);
				// Only ids that have an entry in contactsToUpload get phone and email data for the
				// server; the rest are only written to the stored row.
				if (c != null)
				{
					c.setFirstName(contact.getName());
					
					// 只同步手机变更的联系人(updatedChangedContacts会重新同步有变更的联系人)
					// 如果有一个手机号码被删除，则会误判phoneModified
					// 所以在onlyNativeContact == true的情况下，还是需要数据往服务器传送一次数据
					if (onlyNativeContact || phoneModified)
					{
						// Empty numbers are skipped, and the phone list is only created when the
						// first non-empty number arrives. An entry whose numbers are all empty
						// keeps a null list, and collectContactChanges later drops it. Each added
						// number also marks the stored row as not synced.
						for (String phoneNo : contact.getPhoneNumbers())
						{
							MUMSPhoneInAddressBook phone = new MUMSPhoneInAddressBook();

							if (TextUtils.isEmpty(phoneNo))
							{
								ElvavoLog.debug("This contact has empty number : " + contactId);
								continue;
							}
							
							phone.setPhoneNumber(phoneNo);
							
							if (c.getPhoneNumbers() == null)
							{
								c.setPhoneNumbers(Lists.<MUMSPhoneInAddressBook> newArrayList());
							}
							c.getPhoneNumbers().add(phone);
							
							if(user != null){
								user.setSynced(false);
							}													
						}
					}
					else
					{
						ElvavoLog.debug(TAG, "PhoneSet is not modified in this contact : "
								+ contactId);
					}
					
					if (onlyNativeContact || emailModified)
					{
						// Emails use the same lazily created list but are not filtered for empty
						// values.
						for (String emailAddress : contact.getEmailAddresses())
						{
							if (c.getEmailAddresses() == null)
							{
								c.setEmailAddresses(Lists.<String> newArrayList());
							}
							c.getEmailAddresses().add(emailAddress);
						}
					}
					else
					{
						ElvavoLog.debug(TAG, "EmailSet is not modified in this contact : "
								+ contactId);
					}
				}
			}
			else
			{
				// Uses a plain lookup rather than find-or-create, so a contact without numbers
				// never gains a stored row here.
				NativeContactDb user = DatabaseFactory.NativeContactQueries
						.findByContactId(contactId);
				if (user != null)
				{
					ElvavoLog.debug(TAG, "Remove " + user.getDisplayName()
							+ ", because it do not contain any phone number");
					// wrong data, contact with zero phone number, remove it
					user.delete();
				}
			}
		}
		
		ElvavoLog.debug(TAG, "--> 2.finished import number and email, time used = " + (SystemClock.elapsedRealtime() - tic));
		return mUsers.values();
	}

	/**
	 * Both parameters are outputs: deletedContacts receives ids removed from the address book and
	 * updatedOrAddedContacts receives one upload entry per changed id. Returns the RecordManager
	 * that updateNativeContacts used.
	 */
	protected static RecordManager collectContactChanges(@Nonnull Set<Long> deletedContacts, @Nonnull Map<Long, MUMSContactInAddressBook> updatedOrAddedContacts, boolean onlyNativeContact)
	{
		long tic = SystemClock.elapsedRealtime();
		ContactSnapshot snapshot = new ContactSnapshot();
		snapshot.contacts = getAddressBookContacts();
		snapshot.nativeContacts = loadNativeContacts();
		ElvavoLog.debug(TAG, "Time used in collecting info: " + (SystemClock.elapsedRealtime() - tic));

		// add all updated, inserted contacts into this set
		int changedSize = snapshot.nativeContacts.isEmpty() ? snapshot.contacts.size() : 10;
		Map<Long, FeatureVersion> updatedChangedContacts = Maps.newHashMapWithExpectedSize(changedSize);
		int updatedSize = 0;
		int insertedSize = 0;

		// In this mode each address-book contact is queued as inserted whatever its stored state,
		// and it is removed from the snapshot so it is not counted as deleted.
		if (onlyNativeContact == true)
		{	
			for (FeatureVersion contact : snapshot.contacts)
			{
				long id = contact.getContactId();	
				insertedSize++;	
				
				MUMSContactInAddressBook c = new MUMSContactInAddressBook();
				c.setUid(String.valueOf(id));
				c.setFirstName(contact.getName());
				updatedOrAddedContacts.put(id, c);
				updatedChangedContacts.put(id, contact);
				snapshot.nativeContacts.remove(id);	
			}
		}
		else
		{			
			// compare to find updated and inserted contacts
			for (FeatureVersion contact : snapshot.contacts)
			{
				long id = contact.getContactId();
				boolean changed = false;
				
				NativeContactDb c = snapshot.nativeContacts.get(id);
				
				// found inserted contact
				if (c == null)
				{					
					ElvavoLog.debug(TAG, "<updatedChangedContacts> New entry ID: " + id);
					insertedSize++;
					changed = true;
				}
				// found existing contact, check whether it was updated
				else
				{
					// A stored contact is re-examined only when its priority, the sum of its row
					// versions, differs. It then counts as updated only when the phone or email
					// set key changed. Example: stored priority 7, new priority 9 and equal keys
					// means the contact is not queued.
					if (c.getPriority() != contact.priority)
					{
						boolean isPhoneNoChanged = !contact.getPhoneSetKey().equals(c.getPhoneSetKey());
						boolean isEmailChanged = !contact.getEmailSetKey().equals(c.getEmailSetKey());
						
						if (isPhoneNoChanged || isEmailChanged)
						{		
							ElvavoLog.debug(TAG, "<updatedChangedContacts> Modified entry ID: " + id);
							updatedSize++;
							changed = true;
						}
					}
				}

				if (changed)
				{
					updatedChangedContacts.put(id, contact);
	
					MUMSContactInAddressBook csc = new MUMSContactInAddressBook();
					csc.setUid(String.valueOf(id));
					csc.setFirstName(contact.getName());
					updatedOrAddedContacts.put(id, csc);
				}
				
				// Matched ids are removed whether or not they changed, so the entries left
				// afterwards are exactly the stored rows with no address-book contact.
				snapshot.nativeContacts.remove(id);
			}
		}
		
		// Leftover rows are deleted from the local store, and their ids go to the caller as
		// removed contacts.
		int removedSize = snapshot.nativeContacts.size();
		for (NativeContactDb user : snapshot.nativeContacts.values())
		{
			// find out deleted contacts
			user.delete();
		}
		
		deletedContacts.addAll(snapshot.nativeContacts.keySet());
		
		ElvavoLog.debug(TAG, "clearPreviousData:" + onlyNativeContact);
		ElvavoLog.debug(TAG, "updated  size:" + updatedSize);
		ElvavoLog.debug(TAG, "inserted size:" + insertedSize);
		ElvavoLog.debug(TAG, "deleted  size:" + removedSize);
		ElvavoLog.debug(TAG, "sync\t   size:" + updatedOrAddedContacts.size());

		RecordManager mgr = new RecordManager();
		// Must run before the loop below, because that loop tests the phone lists this call fills
		// in.
		updateNativeContacts(mgr, updatedChangedContacts, updatedOrAddedContacts, onlyNativeContact);
		ElvavoLog.debug(TAG, "finished import, time used" + (SystemClock.elapsedRealtime() - tic));
		
		if (updatedOrAddedContacts.size() > 0)
		{
			Iterator<Map.Entry<Long, MUMSContactInAddressBook>> iter = updatedOrAddedContacts
					.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry<Long, MUMSContactInAddressBook> contact = iter.next();
				MUMSContactInAddressBook c = contact.getValue();
				long id = contact.getKey();
				// An upload entry that ended up with no phone numbers is taken out of
				// updatedOrAddedContacts. It goes into deletedContacts only when the address book
				// holds no number for it; an entry whose numbers updateNativeContacts skipped
				// because the phone set was unchanged is kept. Removal goes through the iterator
				// to avoid a ConcurrentModificationException.
				if (c.getPhoneNumbers() == null || c.getPhoneNumbers().size() == 0)
				{
					//Remove this contact as no phone number associated
					if (updatedChangedContacts.get(id).getPhoneNumbers().isEmpty())
					{
						deletedContacts.add(id);
					}

					iter.remove();
				}
			}
		}
		
		return mgr;
	}

	/**
	 * Synchronized on the class. The grouping logic relies on the query returning each contact's
	 * rows next to each other. A contact's name and first version come from its first row, and the
	 * result is the values of a HashMap in no set order.
	 */
	@Nonnull
	protected static synchronized Collection<FeatureVersion> getAddressBookContacts()
	{
		ElvavoLog.debug(TAG, "<getContactInfo>");
		String[] paramsPhone = new String[] { 			
				ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
		};
			
		Cursor c = ContactQueries.queryNativeContacts(paramsPhone);
		
		// Stays empty when the cursor is null or has no rows.
		Map<Long, FeatureVersion> contactsToUpdate = Maps.newHashMapWithExpectedSize(0);

		// Grab the results if exist
        if (c != null) 
        {
            // Move to the first resulting element, pre-load with contact values
            if (c.moveToFirst()) 
            { 
                // Initialize Maps with similar size
                contactsToUpdate = Maps.newHashMapWithExpectedSize(Math.max(1000, c.getCount()));
                
                int idColumnIdx = c.getColumnIndex(ContactsContract.Data.CONTACT_ID);
                int mimeTypeColumnIdx = c.getColumnIndex(ContactsContract.Data.MIMETYPE);
                int nameColumnIdx = c.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
                int dataColumnIdx = c.getColumnIndex(ContactsContract.Data.DATA1);
                int versionColumnIdx = c.getColumnIndex(ContactsContract.RawContacts.VERSION);
                
                // -1 marks that no previous row has been read yet.
                long id = -1;
                
                // Loop through resulting entries, collecting phone numbers and emails
                while (!c.isAfterLast()) 
                {
                    long newId = c.getLong(idColumnIdx);
                    String mimeType = c.getString(mimeTypeColumnIdx);
                    String name = c.getString(nameColumnIdx);
                    String data = c.getString(dataColumnIdx);
                    int version = c.getInt(versionColumnIdx);

                    // A contact is checked for missing numbers only when a row with a new id
                    // appears, so the last contact in the cursor is not checked here.
                    if(id != -1 && newId != id)
                    {
                        // previous contact does not have any phone number
                        FeatureVersion last = contactsToUpdate.get(id);
                        if(last != null && last.getPhoneNumbers().isEmpty())
                        {
                            contactsToUpdate.remove(id);
                        }
                    }
                    
                    FeatureVersion contact = contactsToUpdate.get(newId);
                    if(contact == null)
                    {
                        // The first row's version starts the priority and each later row of that
                        // contact adds its own, e.g. rows with versions 3 and 5 give priority 8.
                        contact = new FeatureVersion(newId, name, version);
                        contactsToUpdate.put(newId, contact);
                    }
                    else
                    {
                        contact.priority += version;
                    }
                        
                    switch (mimeType)
                    {
                        case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                        	contact.addEmailAddress(data);
                        	break;
                        case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                        	// Keeps only digits and '+', so "+852 1234-5678" is stored as
                        	// "+85212345678" and "(02) 555 0101" as "025550101".
                        	contact.addPhoneNumber(data.replaceAll("[^+\\d]+", ""));
                        	break;
                        default:
                        	break;
                    }
                    
                    c.moveToNext();
                    id = newId;
                }
            }
            // Closed whether or not the cursor had rows.
            c.close();
        }
        

		return contactsToUpdate.values();
	}
	
	/**
	 * Keyed by contact id; if two stored rows share an id, the one read later replaces the
	 * earlier.
	 */
	@Nonnull
	protected static Map<Long, NativeContactDb> loadNativeContacts()
	{
		RecordManager mgr = new RecordManager();
		List<NativeContactDb> contacts = mgr.query(ElvavoTable.NativeContact, null, null);
		Map<Long, NativeContactDb> nativeContacts = Maps.newHashMapWithExpectedSize(contacts.size());
		for (NativeContactDb user : contacts)
		{
			nativeContacts.put(user.getContactId(), user);
		}
		return nativeContacts;
	}

	/**
	 * Appends two sync-adapter deletes for the user's raw contact: its data rows first, then the
	 * raw contact row. Yield is allowed only after the second delete.
	 */
	public static void addDeleteOperations(ElvavoUserTable user, ArrayList<ContentProviderOperation> operationList)
	{
        operationList.add(
        		ContentProviderOperation.newDelete(
        				ContactsContract.Data.CONTENT_URI.buildUpon().appendQueryParameter(
        						ContactsContract.CALLER_IS_SYNCADAPTER, "true").build()).withSelection(
        								ContactsContract.Data.RAW_CONTACT_ID + "=?",
        								new String[] {String.valueOf(user.getRawContactId())}).build());
        
        ContentProviderOperation.Builder builder = ContentProviderOperation
        		.newDelete(
        				ContactsContract.RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(
        						ContactsContract.CALLER_IS_SYNCADAPTER, "true").build())
        						.withSelection(ContactsContract.RawContacts._ID + "=?",
        								new String[] { String.valueOf(user.getRawContactId()) });
        builder.withYieldAllowed(true);
        operationList.add(builder.build());
	}
	
	/**
	 * Returns -1 when androidContactId is null and appends nothing. It returns -2 when accountName
	 * is already in rawContactList, and -3 when androidContactId is not -1; both cases append
	 * update operations. Otherwise it appends inserts for a new raw contact and returns the list
	 * index of the RawContacts insert.
	 */
	public static int linkToElvavoUser(
			@Nonnull Context context, Long androidContactId,
			@Nonnull NativeContactDb contact, @Nonnull ElvavoUserTable user,
			@Nonnull ArrayList<ContentProviderOperation> operationList,
			@Nonnull Hashtable<String, Integer> rawContactList)
	{
		int ix = -1;

		if (androidContactId == null)
		{
			return ix;
		}

		long contactId = contact.getContactId();
		String jid = user.getJid();
		String phoneCountryCode = user.getPhoneNumber();
		String accountType = ElvavoAccountAuthenticator.getAccountType(context);
		// accountName, e.g. "a@x_85291234567", keys rawContactList and becomes SOURCE_ID, while
		// ACCOUNT_NAME is set to the current user's phone number.
		String accountName = jid + "_" + phoneCountryCode;
		String username = ElvavoDatabase.UserSettings.getCurrentUserPhoneNumber();
		String appName = context.getString(R.string.conf_app_name);
		String profileName = contact.getDisplayName();
		// Name fallback order: the stored display name, then the user's phone or name as
		// showPhoneNumberAsName chooses, then the default display name.
		if (TextUtils.isEmpty(profileName))
		{
			if (user.showPhoneNumberAsName())
			{
				profileName = phoneCountryCode;
			}
			else
			{
				profileName = user.getName();
			}
			
			if (TextUtils.isEmpty(profileName))
			{
				profileName = ElvavoChatMember.getDefaultDisplayName();
			}
		}
		
		boolean addNewRawContact = false;
		
		if (rawContactList.containsKey(accountName))
		{
			ix = -2;
		}else if(androidContactId != -1){
			ix = -3;
		}else{
			addNewRawContact = true;
		}
		
		if (addNewRawContact)
		{
			ElvavoLog.debug(TAG, "linkToElvavoUser(): jid:" + jid + " phone:" + phoneCountryCode + " contactId:" + contactId + " (new)");
			// ix is taken before the RawContacts insert is added, so it is that insert's index.
			// Each later data insert back-references it to obtain the new raw contact id.
			// Recording it in rawContactList sends a later call with the same accountName down the
			// update path.
			ix = operationList.size();
			rawContactList.put(accountName, ix);
			
			operationList.add(ContentProviderOperation.newInsert(addSyncAdapterParameter(ContactsContract.RawContacts.CONTENT_URI))
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, username)
				.withValue(ContactsContract.RawContacts.SOURCE_ID, accountName)
				.withValue(ContactsContract.RawContacts.DIRTY, 1)
				.build());
									
			operationList.add(ContentProviderOperation.newInsert(addSyncAdapterParameter(ContactsContract.Settings.CONTENT_URI))
				.withValue(ContactsContract.Settings.ACCOUNT_TYPE, accountType)
				.withValue(ContactsContract.Settings.ACCOUNT_NAME, username)
				.withValue(ContactsContract.Settings.UNGROUPED_VISIBLE, 1)
				.build());
									
			// Adds the display name of the contact
			operationList.add(ContentProviderOperation.newInsert(addSyncAdapterParameter(ContactsContract.Data.CONTENT_URI))
				.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, ix)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.build());

			// The mime type, jid, DATA4 phone and DATA5 account type written here are the same
			// values the update branch selects on to find this row again.
			operationList.add(ContentProviderOperation.newInsert(addSyncAdapterParameter(ContactsContract.Data.CONTENT_URI))
				.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, ix)
				.withValue(ContactsContract.Data.MIMETYPE, ContactSyncAdapter.getCallMimeType(context))
				.withValue(ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS, jid)
				.withValue(ContactsContract.Data.DATA2, appName)
				.withValue(ContactsContract.CommonDataKinds.SipAddress.LABEL, context.getString(R.string.ss_free_call) + " : " + phoneCountryCode)
				.withValue(ContactsContract.Data.DATA4, phoneCountryCode)
				.withValue(ContactsContract.Data.DATA5, accountType)
				.build());

			operationList.add(ContentProviderOperation.newInsert(addSyncAdapterParameter(ContactsContract.Data.CONTENT_URI))
				.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, ix)
				.withValue(ContactsContract.Data.MIMETYPE, ContactSyncAdapter.getMessageMimeType(context))
				.withValue(ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS, jid)
				.withValue(ContactsContract.Data.DATA2, appName)
				.withValue(ContactsContract.CommonDataKinds.SipAddress.LABEL, context.getString(R.string.ss_freechat) + " : " + phoneCountryCode)
				.withValue(ContactsContract.Data.DATA4, phoneCountryCode)
				.withValue(ContactsContract.Data.DATA5, accountType)
				.build());
									
			// DATA11 to DATA13 hold jid, phone and account type so the update branch can locate
			// this name row without its raw contact id.
			operationList.add(ContentProviderOperation.newInsert(addSyncAdapterParameter(ContactsContract.Data.CONTENT_URI))
				.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, ix)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, profileName)
				.withYieldAllowed(true)
				.withValue(ContactsContract.Data.DATA11, jid)
				.withValue(ContactsContract.Data.DATA12, phoneCountryCode)
				.withValue(ContactsContract.Data.DATA13, accountType)
				.build());
			
			// 添加会话详细信息
			operationList.add(ContentProviderOperation
					.newInsert(addSyncAdapterParameter(ContactsContract.Data.CONTENT_URI))
					.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, ix)
					.withValue(ContactsContract.Data.MIMETYPE, ContactSyncAdapter.getProfileMimeType(context))
					.withValue(ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS, jid).build());
		}
		else
		{
			ElvavoLog.debug(TAG, "linkToElvavoUser(): jid:" + jid + " phone:" + phoneCountryCode + " contactId:" + contactId + " (update)");
										
			// These updates select rows by value, not by raw contact id, so they change every
			// matching row in the provider.
			operationList.add(ContentProviderOperation.newUpdate(addSyncAdapterParameter(ContactsContract.Data.CONTENT_URI))
				.withSelection(
					ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS + " = ? AND " + ContactsContract.Data.DATA4 + " = ? AND " + ContactsContract.Data.DATA5 + " = ? ",
					new String[] {ContactSyncAdapter.getCallMimeType(context), jid, phoneCountryCode, accountType})
				.withValue(ContactsContract.Data.DATA2, appName)
				.withValue(ContactsContract.CommonDataKinds.SipAddress.LABEL, context.getString(R.string.ss_free_call) + " : " + phoneCountryCode)
				.build());

			operationList.add(ContentProviderOperation.newUpdate(addSyncAdapterParameter(ContactsContract.Data.CONTENT_URI))
				.withSelection(
					ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS + " = ? AND " + ContactsContract.Data.DATA4 + " = ? AND " + ContactsContract.Data.DATA5 + " = ? ",
					new String[] {ContactSyncAdapter.getMessageMimeType(context), jid, phoneCountryCode, accountType})
					.withValue(ContactsContract.Data.DATA2, appName)
					.withValue(ContactsContract.CommonDataKinds.SipAddress.LABEL, context.getString(R.string.ss_freechat) + " : " + phoneCountryCode)
					.build());

			operationList.add(ContentProviderOperation.newUpdate(addSyncAdapterParameter(ContactsContract.Data.CONTENT_URI))
				.withSelection(
					ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.DATA11 + " = ? AND " + ContactsContract.Data.DATA12 + " = ? AND " + ContactsContract.Data.DATA13 + " = ? ",
					new String[] {ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, jid, phoneCountryCode, accountType})
				.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, profileName)
				.withYieldAllowed(true)
				.build());
		}

		return ix;
	}

    /**
     * Marks the URI as a sync-adapter call, in the same way as the inline builders in
     * addDeleteOperations.
     */
    private static Uri addSyncAdapterParameter(Uri uri) 
    {
	    return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }
}
