package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.elvavo.ElvavoLog;
import com.elvavo.account.AddressBookSync;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * One row per address-book contact. contactId is UNIQUE and NOT NULL, and version defaults to -1.
 */
public class NativeContactDb extends DbRecord {
	public static final ElvavoTable table = ElvavoTable.NativeContact;
	protected static final String tableName = table.getTableName();

	// Columns used by the cached insert statement.
	private static final String[] columns = 
		{
			"version",
			
			"isElvavoUser",
			"contactId",
			"pinYinName",
			"displayName",
			"phoneSetVersion",
			"emailSetVersion",
			"phoneNumberSet",
			"emailSet"
		};
		
	protected NativeContactDb() {
	}

    protected static void createTable(SQLiteDatabase db) {
        final String sql = "CREATE TABLE " + tableName + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "version INTEGER DEFAULT -1,"
                + "isElvavoUser INTEGER,"
                + "contactId INTEGER UNIQUE NOT NULL,"
                + "pinYinName VARCHAR,"
                + "displayName VARCHAR,"
                + "phoneSetVersion VARCHAR,"
                + "emailSetVersion VARCHAR,"
                + "phoneNumberSet VARCHAR,"
                + "emailSet VARCHAR"
                + ");";

        ElvavoLog.info(tableName, "sql:" + sql);

        try {
            db.execSQL(sql);
            createIndexes(db);
        } catch (Exception e) {
            ElvavoLog.logException("Error on create DBNativeContact", e);
        }
    }

	private static void createIndexes(SQLiteDatabase db) {
		db.execSQL(ElvavoDatabaseHelper.createIndexSql(tableName, "contactId"));
		db.execSQL(ElvavoDatabaseHelper.createIndexSql(tableName, "version"));
	}

    /**
     * Each ALTER has its own try, so one column already existing does not stop the other from
     * being added.
     */
    public static void addSetVersionColumns(SQLiteDatabase db) {
        try {
            SQLiteStatement addColumn_TABLE_NativeContact_PhoneSetVersion
                    = db.compileStatement("ALTER TABLE " + tableName + " ADD COLUMN phoneSetVersion VARCHAR");
            addColumn_TABLE_NativeContact_PhoneSetVersion.execute();
        } catch (Exception e) {
            ElvavoLog.logException("Exception -- updateTable111 - ", e);
        }

        try {
            SQLiteStatement addColumn_TABLE_NativeContact_EmailSetVersion
                    = db.compileStatement("ALTER TABLE " + tableName + " ADD COLUMN emailSetVersion VARCHAR");
            addColumn_TABLE_NativeContact_EmailSetVersion.execute();
        } catch (Exception e) {
            ElvavoLog.logException("Exception -- updateTable111 - ", e);
        }
    }

    /**
     * Both ALTERs share one try, so if phoneNumberSet already exists, emailSet is never added.
     */
    public static void addContactSetColumns(SQLiteDatabase db) {
        try {
            SQLiteStatement addColumn_TABLE_NativeContact_phoneNumberSet
                    = db.compileStatement("ALTER TABLE " + tableName + " ADD COLUMN phoneNumberSet VARCHAR");
            addColumn_TABLE_NativeContact_phoneNumberSet.execute();
            SQLiteStatement addColumn_TABLE_NativeContact_emailSet
                    = db.compileStatement("ALTER TABLE " + tableName + " ADD COLUMN emailSet VARCHAR");
            addColumn_TABLE_NativeContact_emailSet.execute();
        } catch (Exception e) {
            ElvavoLog.logException("Exception -- updateTable127 - ", e);
        }
    }

	/**
	 * Deletes every row with this record's contactId. An unset id matches -1.
	 */
	public int deleteByContactId() {
		String selection = "contactId=?";
		String[] selectionArgs = {String.valueOf(getContactId())};
		
		return RecordManager.deleteRows(table, selection, selectionArgs);
	}

	public int delete() {
		return deleteByContactId();
	}

	@Override
	public ElvavoTable getTable() {
		return table;
	}

	@Override
	public String[] getInsertColumns() {
		return columns;
	}

	/**
	 * Shared by all instances and compiled against the writable database on first use. It stays
	 * until resetInsertStatement clears it.
	 */
	protected static SQLiteStatement cachedStatement = null;
	
	@Override
	public void resetInsertStatement() {
		cachedStatement = null;
	}

	@Override
	public SQLiteStatement getInsertStatement() {
		if (cachedStatement == null) {
			cachedStatement = compileInsertStatement(ElvavoDatabaseHelper.getWritableDb(), tableName, columns);
		}
		
		return cachedStatement;
	}

	@Override
	public boolean supportsFastInsert() {
		return true;
	}
	
	public boolean isElvavoUser() {
		String value = readValue("isElvavoUser");
		// Any non-zero number counts as true and NULL as false. A non-numeric value throws
		// NumberFormatException.
		return value != null && Integer.parseInt(value) != 0;
	}
	
	public void setElvavoUser(boolean isElvavoUser) {
		setValue("isElvavoUser", isElvavoUser);		
	}
	
	public long getContactId() {
		String value = readValue("contactId");
		// -1 means the contact id was never set.
		return value != null ? Long.parseLong(value) : -1;
	}

	public void setContactId(long contactId) {
		setValue("contactId", contactId);
	}
	
	/**
	 * NULL and unparsable values both read as -1, the same as the column default.
	 */
	public int getVersion() {
		String value = readValue("version");
		int version = -1;
		if(value != null){
			try{
				version = Integer.parseInt(value);
			} catch(NumberFormatException e){
				ElvavoLog.errorMessage("Failed parsing contact version with value " + value);
			}
		}
		return version;
	}

	public void setVersion(int version) {
		setValue("version", version);
	}

    public String getPhoneSetVersion() {
        return readValue("phoneSetVersion");
    }

    public void setPhoneSetVersion(String version) {
        setValue("phoneSetVersion", version);
    }

    public String getEmailSetVersion() {
        return readValue("emailSetVersion");
    }

    public void setEmailSetVersion(String version) {
        setValue("emailSetVersion", version);
    }

	/**
	 * The priority of an address-book contact is the sum of its rows' versions.
	 */
	public int getPriority() {
		return getVersion();
	}

	public void setPriority(int priority) {
		setVersion(priority);
	}

	public String getPhoneSetKey() {
		return getPhoneSetVersion();
	}

	public void setPhoneSetKey(String key) {
		setPhoneSetVersion(key);
	}

	public String getEmailSetKey() {
		return getEmailSetVersion();
	}

	public void setEmailSetKey(String key) {
		setEmailSetVersion(key);
	}

	public void setPhoneNumbers(Set<String> phoneNumbers) {
		setPhoneNumberSet(phoneNumbers);
	}

	public void setEmailAddresses(Set<String> emailAddresses) {
		setEmailSet(emailAddresses);
	}

	/**
	 * A contact whose numbers are sent to the server again is not taken as an Elvavo user until
	 * the roster says so.
	 */
	public void setSynced(boolean synced) {
		setElvavoUser(synced);
	}

	public String getPinYinName() {
		return readValue("pinYinName");
	}

	private void setPinYinName(String name) {
		setValue("pinYinName", name);
	}

	public String getDisplayName() {
		return readValue("displayName");
	}

	public void setDisplayName(String name) {
		setValue("displayName", name);
		// The sort key is recomputed on every display name change. setPinYinName is private, so
		// the two cannot drift apart.
		setPinYinName(AddressBookSync.getSortKey(name));
	}
	
	public void setPhoneNumberSet(Set<String> phoneNumberSet) {
        // Empty string is being used instead of null means phone number list is empty,
        // empty string should be treated as special flag so that we don't need to query phone number again
		if(phoneNumberSet != null && !phoneNumberSet.isEmpty()) {
            // Joined with "__,,,,__". An entry containing that separator would come back as
            // several entries, and order is not kept.
            setValue("phoneNumberSet", TextUtils.join("__,,,,__", phoneNumberSet));
        } else {
            setValue("phoneNumberSet", "");
        }
	}

    /**
     * Get phone number set for current contact, use empty phone number to hold the place on case its been queried,
     * but nothing is found. In that case we don't need to query the phone number again.
     */
    @Nonnull
	public Set<String> getPhoneNumberSet() {
		Set<String> phoneNumberSet = new HashSet<String>();

		String phoneNumber = readValue("phoneNumberSet");

		if (!TextUtils.isEmpty(phoneNumber)) {
			// Example: "a__,,,,__b" becomes {"a","b"}. Duplicates collapse into one set entry.
			String[] phoneNumberArray = phoneNumber.split("__,,,,__");
			phoneNumberSet.addAll(Arrays.asList(phoneNumberArray));
		}

		return phoneNumberSet;
	}

    public void setEmailSet(Set<String> emailSet) {
        // Empty string is being used instead of null means email list is empty,
        // empty string should be treated as special flag so that we don't need to query email again
        if(emailSet != null && !emailSet.isEmpty()) {
            setValue("emailSet", TextUtils.join("__,,,,__",emailSet));
        } else {
            setValue("emailSet", "");
        }
    }

    /**
     * Get email address set for current contact, use empty email to hold the place on case its been queried,
     * but nothing is found. In that case we don't need to query the email again.
     */
    @Nonnull
    public Set<String> getEmailSet() {
        Set<String> emailSet = new HashSet<String>();

        String emailList = readValue("emailSet");

        if (!TextUtils.isEmpty(emailList)) {
            // Splits with the same separator that setEmailSet joins with, so the two must stay
            // identical.
            String[] emailArray = emailList.split("__,,,,__");
            emailSet.addAll(Arrays.asList(emailArray));
        }

        return emailSet;
    }
}
