/*
 * Keeps SMS data for a chat message in the SmsMessage table: cost, SMS count, success count and an
 * error code, linked to the message by messageId. The nested SmsError enum turns the stored
 * integer code into a constant. It looks the code up in a map that the constants fill as they are
 * built. Getters read columns through the record's typed readers, and setters write them with
 * setValue.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.google.common.collect.Maps;
import com.elvavo.ElvavoLog;

import java.util.Map;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

public class DBSmsMessage extends DbRecord {

    /**
     * A row stored without an error code gets the column default -1, which fromCode maps to
     * NotYetResponse.
     */
    public enum SmsError {
        NotEnoughMoney(1),
        PartiallyFailed(3),
        NotYetResponse(-1),
        NoError(0),
        Unknown(-2);
        
        public final int mErrorCode;
        
        SmsError(int code) {
            mErrorCode = code;
            // Each constant registers itself under its code in the outer map while the enum
            // initializes. A repeated code logs a wtf, and the later constant replaces the earlier
            // one in the map.
            if (DBSmsMessage.errorsByCode.put(code, this) != null) {
                ElvavoLog.wtf("Duplicated SMS error code!!!");
            }
        }
        
        @Nonnull
        public static SmsError fromCode(int code) {
            // A code with no registered constant falls back to Unknown. For example, 2 gives
            // Unknown, while -1 gives NotYetResponse.
            SmsError result = DBSmsMessage.errorsByCode.get(code);
            return result == null ? Unknown : result;
        }
    }
    
    public final static ElvavoTable table = ElvavoTable.SmsMessage;
    private final static String tableName = table.getTableName();
    private final static Map<Integer,SmsError> errorsByCode = Maps.newHashMap();

    protected DBSmsMessage() {
    }

    @Override
    public ElvavoTable getTable() {
        return table;
    }

    /**
     * messageId references ChatMessage(messageId), and smsErrorCode defaults to -1. If the CREATE
     * fails, the indexes are skipped because both steps share one try.
     */
    protected static void createTable(SQLiteDatabase db) {
        final String tableSql = "CREATE TABLE " + tableName +" ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "messageId VARCHAR REFERENCES "+ ElvavoTable.ChatMessage.getTableName() +"(messageId),"
                + "roomId VARCHAR,"
                + "smsCost REAL,"
                + "smsCount INTEGER,"
                + "smsSuccessCount INTEGER,"
                + "smsErrorCode INTEGER DEFAULT -1" 
                + ");";
        try {
            db.execSQL(tableSql);
            createIndexes(db);
        } catch (Exception e) {
            ElvavoLog.error("Error on create DBChatMessage", e);
        }
    }

    /**
     * An exception from either statement reaches createTable's catch.
     */
    private static void createIndexes(SQLiteDatabase db) {
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(tableName, "_id"));
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(tableName, "messageId"));
    }
    /**
     * Adds roomId to a table created without it. On a table that already has the column, SQLite
     * rejects the ALTER and the exception is only logged.
     */
    static void addRoomIdColumn(SQLiteDatabase db) {
        try {
            db.compileStatement("ALTER TABLE " + tableName + " ADD COLUMN roomId VARCHAR").execute();
        } catch (Exception e) {
            ElvavoLog.error("Exception -- updateTable128 - ", e);
        }
    }
    public void setMessageId(@Nonnull String messageId) {
        setValue("messageId", messageId);
    }
    /**
     * Returns the messageId column.
     */
    public String getChatId() {
        return readValue("messageId");
    }
    public void setRoomId(@NonNull String roomId) {
        setValue("roomId", roomId);
    }

    public String getRoomId() {
        return readValue("roomId");
    }
    public void setSmsCost(@Nonnegative double smsCost) {
        setValue("smsCost", smsCost);
    }
    
    @Nonnegative
    public double getSmsCost() {
        return getDouble("smsCost", 0);
    }
    
    public void setSmsCount(@Nonnegative int smsCount) {
        setValue("smsCount", smsCount);
    }
    
    @Nonnegative
    public int getSmsCount() {
        // The default passed here is 1, unlike 0 for the success count and the cost.
        return getInt("smsCount", 1);
    }
    
    public void setSmsSuccessCount(@Nonnegative  int successCount) {
        setValue("smsSuccessCount", successCount);
    }

    @Nonnegative
    public int getSmsSuccessCount() {
        return getInt("smsSuccessCount", 0);
    }
    
    public void setSmsErrorCode(@Nonnegative int errorCode) {
        setValue("smsErrorCode", errorCode);
    }
    
    public int getSmsErrorCode() {
        return getInt("smsErrorCode", 0);
    }
    
    @Nonnull
    public SmsError getSmsError() {
        // Passes the stored code through SmsError.fromCode, so the result is never null.
        return SmsError.fromCode(getSmsErrorCode());
    }
}
