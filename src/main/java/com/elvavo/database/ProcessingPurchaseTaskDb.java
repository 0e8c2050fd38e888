/*
 * Defines a write-only record for purchase tasks in progress. createTable builds the table if it
 * is absent, and the setters fill its columns through DbRecord ahead of a save. The class offers
 * no getters.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.ElvavoLog;

public class ProcessingPurchaseTaskDb extends DbRecord {
    public static final ElvavoTable table = ElvavoTable.ProcessingPurchaseTask;
    protected static final String tableName = table.getTableName();

    protected ProcessingPurchaseTaskDb() {
    }

    /**
     * IF NOT EXISTS makes a repeat call a no-op. createTime is NOT NULL with no default, so a row
     * saved without setCreateTime is rejected by SQLite, and that rejection is not caught here.
     */
    protected static void createTable(SQLiteDatabase db) {
        final String sql =
            "CREATE TABLE IF NOT EXISTS " + tableName + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "serverItemId VARCHAR,"
                    + "serverItemData VARCHAR,"
                    + "beneficiaryJid VARCHAR,"
                    + "beneficiarySocialId VARCHAR,"
                    + "beneficiarySocialName VARCHAR,"
                    + "beneficiarySocialType VARCHAR,"
                    + "storeType VARCHAR,"
                    + "createTime INTEGER NOT NULL"
                    + ");";

        try {
            db.execSQL(sql);
        } catch (Exception e) {
            ElvavoLog.logException("Error on create DBProcessingPurchaseTask", e);
        }
    }

    @Override
    public ElvavoTable getTable() {
        return table;
    }

    public void setServerItemId(String value) {
        setValue("serverItemId", value);
    }

    public void setServerItemData(String value) {
        setValue("serverItemData", value);
    }

    public void setBeneficiaryJid(String value) {
        setValue("beneficiaryJid", value);
    }

    public void setBeneficiarySocialId(String value) {
        setValue("beneficiarySocialId", value);
    }

    public void setBeneficiarySocialName(String value) {
        setValue("beneficiarySocialName", value);
    }

    public void setBeneficiarySocialType(String value) {
        setValue("beneficiarySocialType", value);
    }

    public void setStoreType(String value) {
        setValue("storeType", value);
    }

    /**
     * Stored as an INTEGER column. The unit of the long value is left to callers.
     */
    public void setCreateTime(long value) {
        setValue("createTime", value);
    }
}
