/*
 * Defines a table of broadcast messages, each with a date, a unique broadcast message id and a
 * template message id, along with the record type bound to it. createTable runs the CREATE
 * statement and then createIndexes, logging rather than throwing if either fails.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.elvavo.ElvavoLog;

public class BroadcastMessageTable extends DbRecord {
    public static final ElvavoTable TABLE = ElvavoTable.BroadcastMessage;
    private static final String TABLE_NAME = TABLE.getTableName();

    protected BroadcastMessageTable() {
    }

    protected static void createTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder("CREATE TABLE ");
        sb.append(TABLE_NAME);
        sb.append(" (");
        sb.append(BaseColumns._ID);
        sb.append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        sb.append("date").append(" INTEGER,");
        // UNIQUE rejects a second row with the same broadcastMessageId, though SQLite does not
        // compare rows whose id is null.
        sb.append("broadcastMessageId").append(" VARCHAR UNIQUE,");
        sb.append("templateMessageId").append(" VARCHAR");
        sb.append(");");
        String sql = sb.toString();

        try {
            db.execSQL(sql);
            createIndexes(db);
        } catch (Exception ex) {
            ElvavoLog.error("Error on create DBBroadcastMessage", ex);
        }
    }

    private static void createIndexes(SQLiteDatabase db) {
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(TABLE_NAME, BaseColumns._ID));
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(TABLE_NAME, "date"));
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(TABLE_NAME, "broadcastMessageId"));
    }

    @Override
    public ElvavoTable getTable() {
        return TABLE;
    }
}
