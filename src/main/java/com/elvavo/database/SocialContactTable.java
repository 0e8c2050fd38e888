/*
 * Defines and maintains the SQLite table of social-network contacts, and gives a DbRecord row
 * wrapper whose getters and setters read and write one column each. Static methods run schema work
 * against the SQLiteDatabase they are given. createTable builds the table and its seven
 * single-column indexes, dropTable removes them, and recreateTable chains the two. The add-column
 * methods migrate an older table in place, and addNameColumn also rebuilds the view in
 * SocialContactViewTable, which reads this table's columns. deleteByIdentity removes rows through
 * RecordManager.
 */
package com.elvavo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.elvavo.ElvavoLog;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.elvavo.management.messages.enums.SocialUserType;

public class SocialContactTable extends DbRecord {

    public static final ElvavoTable socialContactTable = ElvavoTable.SocialContact;
    public static final ElvavoTable table = socialContactTable;
    public static final String socialContactTableName = socialContactTable.getTableName();

    protected SocialContactTable() {
        super();
    }

    /**
     * Lets a subclass mark itself as a view; SocialContactViewTable passes true here.
     */
    protected SocialContactTable(boolean isViewTable) {
        super(isViewTable);
    }

    /**
     * The chat id is simply the stored name column, so it changes whenever setName does.
     */
    public String getChatId() {
        return getName();
    }

    @Override
    public ElvavoTable getTable() {
        return socialContactTable;
    }

    protected static void createTable(SQLiteDatabase db) {
        // type and socialId are required, and rows must be unique on socialId, socialNetworkId and
        // jid together. SQLite treats NULLs as distinct in a UNIQUE constraint, so contacts with a
        // null jid or network id are not deduplicated by it.
        String sql = "CREATE TABLE " + socialContactTableName + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "version VARCHAR,"
                + "isElvavoUser INTEGER,"
                + "jid VARCHAR,"
                + "type VARCHAR NOT NULL,"
                + "email VARCHAR,"
                + "name VARCHAR,"
                + "pictureUrl VARCHAR,"
                + "profileUrl VARCHAR,"
                + "coverUrl VARCHAR,"
                + "sex VARCHAR,"
                + "socialId VARCHAR NOT NULL,"
                + "socialType VARCHAR,"
                + "socialName VARCHAR,"
                + "socialNetworkId INTEGER REFERENCES " + SocialNetworkTable.socialNetworkTableName + "(_id)"
                + ","
                + "UNIQUE(socialId,socialNetworkId,jid)"
                + ");";
        // Table and index creation share one try. A failed CREATE TABLE skips the indexes, and a
        // failed index leaves only the indexes made before it; either way the error is logged, not
        // thrown.
        try {
            db.execSQL(sql);
            createIndexes(db);
        } catch (Exception e) {
            ElvavoLog.logException("Error on create DBSocialContact!", e);
        }
    }

    private static void createIndexes(SQLiteDatabase db) {
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(socialContactTableName, "socialId"));
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(socialContactTableName, "jid"));
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(socialContactTableName, "type"));
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(socialContactTableName, "socialNetworkId"));
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(socialContactTableName, "isElvavoUser"));
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(socialContactTableName, "version"));
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(socialContactTableName, "socialType"));
    }

    protected static void dropTable(SQLiteDatabase db) {
        // Index drops share one try, so the first failure skips the rest; the table drop has its
        // own try and is still attempted.
        try {
            db.execSQL(ElvavoDatabaseHelper.dropIndexSql(socialContactTableName, "socialId"));
            db.execSQL(ElvavoDatabaseHelper.dropIndexSql(socialContactTableName, "jid"));
            db.execSQL(ElvavoDatabaseHelper.dropIndexSql(socialContactTableName, "type"));
            db.execSQL(ElvavoDatabaseHelper.dropIndexSql(socialContactTableName, "socialNetworkId"));
            db.execSQL(ElvavoDatabaseHelper.dropIndexSql(socialContactTableName, "isElvavoUser"));
            db.execSQL(ElvavoDatabaseHelper.dropIndexSql(socialContactTableName, "version"));
            db.execSQL(ElvavoDatabaseHelper.dropIndexSql(socialContactTableName, "socialType"));
        } catch (Exception e) {
            ElvavoLog.logException("Failed to drop DB table index SocialContact.", e);
        }
        try {
            db.execSQL(ElvavoDatabaseHelper.dropTableSql(socialContactTableName));
        } catch (Exception e) {
            ElvavoLog.logException("Failed to drop DB table SocialContact.", e);
        }
    }

    protected static void recreateTable(SQLiteDatabase db) {
        // Dropping first discards every stored contact; the table comes back empty with the
        // current schema.
        dropTable(db);
        createTable(db);
    }

    protected static void addCoverUrlColumn(SQLiteDatabase db) {
        try {
            // Fails when coverUrl already exists, as on a table built by the current createTable;
            // the error is only logged, so calling this twice is harmless.
            db.execSQL("ALTER TABLE " + socialContactTableName + " ADD COLUMN coverUrl VARCHAR DEFAULT NULL");
        } catch (Exception e){
            ElvavoLog.error("DBSocialContact", "cannot alter table for coverUrl");
        }
    }

    /** Add the name column and fill it from the first, middle and last
     * name columns of each record.
     */
    protected static void addNameColumn(SQLiteDatabase db) {
        // The ALTER, the copy and the view rebuild share one try: if the name column already
        // exists, the ALTER throws and nothing after it runs.
        try {
            db.execSQL("ALTER TABLE " + socialContactTableName + " ADD COLUMN name VARCHAR");

            String[] columns = {"_id", "firstNameOrFullName", "middleName", "lastName"};
            Cursor cursor = db.query(socialContactTableName, columns, null, null, null, null, null, null);
            if (cursor != null && !cursor.isClosed()) {
                // On an empty table the loop is skipped and only the view is rebuilt.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        // Each row's parts are joined and written back by _id; a row whose parts
                        // are all empty gets an empty string, not NULL.
                        String name = joinNames(cursor.getString(cursor.getColumnIndex("firstNameOrFullName")),
                                cursor.getString(cursor.getColumnIndex("middleName")),
                                cursor.getString(cursor.getColumnIndex("lastName")));
                        int id = cursor.getInt(cursor.getColumnIndex("_id"));
                        ContentValues values = new ContentValues();
                        values.put("name", name);
                        db.update(socialContactTableName, values, "_id=?", new String[] {String.valueOf(id)});
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }

            // Recreate the view so that it picks up the new name column.
            SocialContactViewTable.dropView(db);
            // createView uses IF NOT EXISTS, so without the drop just before it the old view
            // definition would stay in place.
            SocialContactViewTable.createView(db);
        } catch (Exception e){
            ElvavoLog.error("DBSocialContact", "cannot alter table for name");
        }
    }

    /**
     * Joins the non-empty parts with single spaces and skips null or empty ones, so there is never
     * a leading, trailing or doubled space. For example ("Ann", null, "Lee") gives "Ann Lee", and
     * three nulls give "".
     */
    private static String joinNames(String firstName, String midName, String lastName) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(firstName)) sb.append(firstName);
        if (!TextUtils.isEmpty(midName)) {
            if (sb.length() > 0) sb.append(" ");
            sb.append(midName);
        }
        if (!TextUtils.isEmpty(lastName)) {
            if (sb.length() > 0) sb.append(" ");
            sb.append(lastName);
        }
        return sb.toString();
    }

    /**
     * Deletes only rows matching all four values, with socialNetworkId bound as its decimal
     * string. An equality test never matches NULL, so rows with a null jid are never deleted here.
     * Returns whatever RecordManager.deleteRows returns.
     */
    public static int deleteByIdentity(String jid, String socialUserType, String socialUserId, int socialNetworkId) {
        String constraints = "jid=? AND type=? AND socialId=? AND socialNetworkId=?";
        return RecordManager.deleteRows(socialContactTable, constraints, new String[]{ jid, socialUserType, socialUserId, String.valueOf(socialNetworkId) });
    }

    public void setElvavoUser(boolean isElvavoUser) {
        setValue("isElvavoUser", isElvavoUser);
    }

    public void setJid(String value) {
        setValue("jid", value);
    }

    /**
     * Stores the enum constant's name, so renaming a constant changes the stored text; a null type
     * throws NullPointerException.
     */
    public void setType(SocialUserType type) { setValue("type", type.name()); }

    public void setEmail(String value) {
        setValue("email", value);
    }

    public String getName() {
        return getStringValue("name");
    }

    public void setName(String value) {
        setValue("name", value);
    }

    public void setPictureUrl(String value) {
        setValue("pictureUrl", value);
    }

    public void setProfileUrl(String value) {
        setValue("profileUrl", value);
    }

    public void setCoverUrl(String value) {
        setValue("coverUrl", value);
    }

    public void setSex(String value) {
        setValue("sex", value);
    }

    public String getSocialId() {
        return getStringValue("socialId");
    }

    public void setSocialId(String value) {
        setValue("socialId", value);
    }

    /**
     * Stored as the constant's name like setType, and a null also throws here.
     */
    public void setSocialType(SocialNetworkType type) { setValue("socialType", type.name()); }

    public void setSocialNetworkId(long value) {
        setValue("socialNetworkId", value);
    }

    public void setVersion(String value) {
        setValue("version", value);
    }
}
