/*
 * Defines a link table pairing a broadcast message id with a recipient id, along with the record
 * type bound to it. createTable creates the table and then indexes each id column on its own; a
 * failure in either step is logged rather than thrown.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.elvavo.ElvavoLog;

public class BroadcastRecipientTable extends DbRecord {
    public static final ElvavoTable TABLE = ElvavoTable.BroadcastRecipientRelationship;
    public static final String TABLE_NAME = TABLE.getTableName();

    protected static void createTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder("CREATE TABLE ");
        sb.append(TABLE_NAME);
        sb.append(" (");
        sb.append(BaseColumns._ID);
        sb.append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        sb.append("broadcastMessageId").append(" VARCHAR NOT NULL,");
        sb.append("recipientId").append(" VARCHAR NOT NULL");
        // Both ids are NOT NULL, so the composite UNIQUE always applies: adding a recipient
        // already listed for the same broadcast is rejected.
        sb.append(",UNIQUE(broadcastMessageId,recipientId)");
        sb.append(");");
        String sql = sb.toString();

        try {
            db.execSQL(sql);
            createIndexes(db);
        } catch (Exception ex) {
            ElvavoLog.error("Error on create DBBroadcastRecipientRelationship", ex);
        }
    }

    private static void createIndexes(SQLiteDatabase db) {
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(TABLE_NAME, BaseColumns._ID));
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(TABLE_NAME, "broadcastMessageId"));
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(TABLE_NAME, "recipientId"));
    }

    @Override
    public ElvavoTable getTable() {
        return TABLE;
    }
}
