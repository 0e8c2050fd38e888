/*
 * Defines a SQLite view joining store transactions with their category links on transactionId. It
 * extends DBStoreTransaction, so records share that class's accessors. createView and dropView log
 * rather than throw.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.ElvavoLog;

class StoreTransactionViewTable extends DBStoreTransaction {

    public static final ElvavoTable storeTransactionViewTable = ElvavoTable.StoreTransactionView;
    public static final String storeTransactionViewTableName = storeTransactionViewTable.getTableName();


    protected static void createView(SQLiteDatabase db) {
        // Every transaction row is kept: one linked to two categories appears twice, and one with
        // none has a null categoryId.
        String sql = "CREATE VIEW IF NOT EXISTS " + storeTransactionViewTableName
                + " AS SELECT  *  FROM " + DBStoreTransaction.tableName + " A2"
                + " LEFT JOIN " + StoreTransactionCategoryTable.storeTransactionCategoryTableName + " A1"
                + " USING (transactionId) ";

        try {
            db.execSQL(sql);
        } catch (Exception e) {
            ElvavoLog.logException("Error on create DBStoreTransactionView", e);
        }
    }

    protected static void dropView(SQLiteDatabase db) {
        String sql = "DROP VIEW IF EXISTS " + storeTransactionViewTableName;

        try {
            db.execSQL(sql);
        } catch (Exception e) {
            ElvavoLog.logException("Error on drop DBStoreTransactionView", e);
        }
    }
}
