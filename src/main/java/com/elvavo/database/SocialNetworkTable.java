/*
 * Defines the SQLite table of social networks, one row per socialId and socialType pair, with a
 * DbRecord wrapper whose two setters fill those columns. createTable builds the table and then its
 * indexes on socialType and socialId, logging rather than throwing on failure. SocialContactTable
 * rows point here through socialNetworkId.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.ElvavoLog;
import com.elvavo.management.messages.enums.SocialNetworkType;

public class SocialNetworkTable extends DbRecord {

    public static final ElvavoTable socialNetworkTable = ElvavoTable.SocialNetwork;
    public static final String socialNetworkTableName = socialNetworkTable.getTableName();

    protected SocialNetworkTable() {
        super();
    }

    @Override
    public ElvavoTable getTable() {
        return socialNetworkTable;
    }

    protected static void createTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE " + socialNetworkTableName + "("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "socialId VARCHAR NOT NULL,"
                + "socialType INTEGER NOT NULL,"
                + "UNIQUE(socialId,socialType)"
                + ");";
        try {
            db.execSQL(sql);
            createIndexes(db);
        } catch (Exception e) {
            ElvavoLog.logException("Error on create DBSocialNetwork", e);
        }
    }

    private static void createIndexes(SQLiteDatabase db) {
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(socialNetworkTableName, "socialType"));
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(socialNetworkTableName, "socialId"));
    }

    public void setSocialId(String socialId) { setValue("socialId", socialId); }
    /**
     * Writes the enum constant's name, so renaming a constant changes stored values; a null throws
     * NullPointerException.
     */
    public void setSocialType(SocialNetworkType socialType) { setValue("socialType", socialType.name()); }
}
