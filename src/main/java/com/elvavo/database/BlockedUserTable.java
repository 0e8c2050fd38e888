/*
 * Defines a table holding one row per blocked jid, with a record type that sets that jid and a
 * helper that sends a block-list request over a channel. createTable creates the table and then
 * the jid index; a failure in either step is logged rather than thrown.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.elvavo.ElvavoLog;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.channel.packet.ElvavoBlockIQ;
import com.elvavo.connect.object.PacketListener;

/**
 * Table  class for BlockedUser Database
 */
public class BlockedUserTable extends DbRecord {
    public static final ElvavoTable TABLE = ElvavoTable.BlockedUser;
    public static final ElvavoTable table = TABLE;
    protected static final String TABLE_NAME = TABLE.getTableName();

    protected BlockedUserTable() {
    }

    protected static void createTable(SQLiteDatabase db)
    {
        StringBuilder sb = new StringBuilder("CREATE TABLE ");
        sb.append(TABLE_NAME);
        sb.append(" (");
        sb.append(BaseColumns._ID);
        sb.append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        // The jid must be present and distinct across rows, so inserting a jid that is already
        // stored violates the constraint.
        sb.append("jid").append(" VARCHAR UNIQUE NOT NULL");
        sb.append(");");
        String sql = sb.toString();

        try{
            db.execSQL(sql);
            createIndexes(db);
        }catch(Exception ex){
            ElvavoLog.error("Error on create DBBlockedUser", ex);
        }
    }

    private static void createIndexes(SQLiteDatabase db) {
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(TABLE_NAME, "jid"));
    }

    public void setJid(String jid) {
        setValue("jid", jid);
    }

    @Override
    public ElvavoTable getTable() {
        return TABLE;
    }

    public static void sendBlockListRequest(ElvavoChannel channel) {
        ElvavoBlockIQ iq = ElvavoBlockIQ.createBlockList();
        // No listener is passed, so this method only sends the request and handles no reply.
        channel.sendIQ(iq, (PacketListener)null);
    }
}
