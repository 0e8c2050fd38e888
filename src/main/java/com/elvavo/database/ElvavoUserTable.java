/*
 * Defines the user table, where each row links a contact id to a jid, with a phone number, status
 * and verified flag. Inserts can use one compiled statement over seven columns, kept in a static
 * field shared by all instances and compiled on first use from the writable database. Names are
 * resolved from other queries: the user profile gives the name found by jid, and the native
 * contacts give the display name found by phone. addAddressBookColumn adds to an existing table
 * the column that createTable already includes.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.elvavo.ElvavoLog;

public class ElvavoUserTable extends DbRecord {

    public static final ElvavoTable TABLE = ElvavoTable.ElvavoUser;
    public static final ElvavoTable table = TABLE;
    protected static final String TABLE_NAME = TABLE.getTableName();

    /**
     * Column order for the compiled insert. _id and addressBookIntegrationRawId are left out, so
     * new rows get an automatic id and the default -1.
     */
    private static final String[] COLUMNS = new String[]{
            "version", "carrier", "contactId", "jid", "phone", "verified", "status"
    };

    /**
     * Shared by all instances. resetInsertStatement sets it to null, and the next
     * getInsertStatement then compiles it again.
     */
    static protected SQLiteStatement insertStatement = null;

    protected ElvavoUserTable() {
    }

    protected static void createTable(final SQLiteDatabase db) {
        // UNIQUE(contactId,jid) allows the same jid under different contacts but not twice under
        // one contact.
        final String createTable = "CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "version INTEGER,"
                + "carrier VARCHAR,"
                + "contactId INTEGER NOT NULL,"
                + "jid VARCHAR NOT NULL,"
                + "phone VARCHAR,"
                + "verified VARCHAR,"
                + "status VARCHAR,"
                + "addressBookIntegrationRawId INTEGER DEFAULT -1 NOT NULL,"
                + "UNIQUE(contactId,jid)"
                + ");";

        try {
            db.execSQL(createTable);
            createIndexes(db);
        } catch (Exception e) {
            ElvavoLog.error("Error on create DBElvavoUser", e);
        }
    }

    static private void createIndexes(final SQLiteDatabase db)
    {
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(TABLE_NAME, "contactId"));
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(TABLE_NAME, "jid"));
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(TABLE_NAME, "phone"));
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(TABLE_NAME, "version"));
    }

    /**
     * For a table created before this column existed. On a table that already has the column, the
     * ALTER throws and the error is only logged.
     */
    static protected void addAddressBookColumn(final SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN addressBookIntegrationRawId INTEGER DEFAULT -1 NOT NULL");
        } catch (Exception e) {
            ElvavoLog.error("exception -- updateTable104 ", e);
        }
    }

    /**
     * Removes the rows that match both jid and contactId, with contactId bound as its decimal
     * string, and returns what RecordManager.deleteRows reports.
     */
    static public int deleteByJidAndContact(String jid, long contactId) {
        final String selection = "jid" + "=? AND " + "contactId" + "=?";
        final String[] selectionArgs = new String[]{jid, String.valueOf(contactId)};
        return RecordManager.deleteRows(TABLE, selection, selectionArgs);
    }

    public String getPhoneNumber() {
        return getPhone();
    }

    public long getRawContactId() {
        return getAddressBookRawId();
    }

    /**
     * The name from the user's profile.
     */
    public String getName() {
        return getNativeName();
    }

    /**
     * A user without a profile name is shown by phone number.
     */
    public boolean showPhoneNumberAsName() {
        // True when the profile name is null or empty, which includes a user with no profile row.
        return TextUtils.isEmpty(getName());
    }

    @Override
    public ElvavoTable getTable() {
        return TABLE;
    }

    @Override
    public String[] getInsertColumns() {
        return COLUMNS;
    }

    @Override
    public void resetInsertStatement() {
        insertStatement = null;
    }

    @Override
    public SQLiteStatement getInsertStatement() {
        if (insertStatement == null) {
            final SQLiteDatabase db = ElvavoDatabaseHelper.getWritableDb();
            insertStatement = compileInsertStatement(db, TABLE_NAME, COLUMNS);
        }
        return insertStatement;
    }

    @Override
    public boolean supportsFastInsert() {
        return true;
    }

    public void setCarrier(String carrier) {
        setValue("carrier", carrier);
    }

    public long getChatId() {
        final String contactId = readValue("contactId");
        // A missing contactId reads as 0; a value that is not numeric makes parseLong throw
        // NumberFormatException.
        return contactId == null ? 0 : Long.parseLong(contactId);
    }

    public void setContactId(long numberChatId) {
        setValue("contactId", numberChatId);
    }

    /**
     * For a linked user, the lookup order is the native contact's display name found by phone,
     * then the profile name found by jid, then the phone itself. For an unlinked user only the
     * profile name is used, so the result can be null.
     */
    public String getContactName() {
        if (isLinked()) {
            final NativeContactDb contact = DatabaseFactory.NativeContactQueries.findByPhoneNumber(getPhone());
            if (contact != null)
                return contact.getDisplayName();

            final UserProfileTable userProfile = DatabaseFactory.UserProfileQueries.getUserProfile(getJid());
            return (userProfile != null) ? userProfile.getName() : getPhone();
        } else {
            return getNativeName();
        }
    }

    public String getNativeName() {
        final UserProfileTable userProfile = DatabaseFactory.UserProfileQueries.getUserProfile(getJid());
        return (userProfile != null) ? userProfile.getName() : null;
    }

    public String getJid() {
        return readValue("jid");
    }

    public void setJid(String contactJid) {
        setValue("jid", contactJid);
    }

    public String getPhone() {
        return readValue("phone");
    }

    public void setPhone(String mobilenumber) {
        setValue("phone", mobilenumber);
    }

    public void setStatus(String status) {
        setValue("status", status);
    }

    public void setVerified(boolean verified) {
        // Stored as 1 or 0, even though the column is declared VARCHAR.
        setValue("verified", verified ? 1 : 0);
    }

    public boolean isLinked() {
        final long c = getChatId();
        // A contactId of 0 or less skips the lookup, so such a user is never linked; otherwise a
        // native contact must match the phone number.
        final NativeContactDb contact = c > 0 ? DatabaseFactory.NativeContactQueries.findByPhoneNumber(getPhone()) : null;
        return contact != null;
    }

    public long getAddressBookRawId() {
        final String aId = readValue("addressBookIntegrationRawId");
        // A missing value reads as -1, the same as the column default.
        return aId == null ? -1 : Long.parseLong(aId);
    }

    public void setAddressBookRawId(long aRawId) {
        setValue("addressBookIntegrationRawId", aRawId);
    }

}
