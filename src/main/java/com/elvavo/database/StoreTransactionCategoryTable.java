/*
 * Defines the SQLite table linking store transactions to categories, one row per categoryId and
 * transactionId pair, with a DbRecord wrapper whose two setters fill those columns. createTable
 * builds the table and indexes, dropTable removes the indexes and then the table, and
 * recreateTable runs the two in that order. Every failure is logged, not thrown.
 * StoreTransactionViewTable joins this table to transactions on transactionId.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.ElvavoLog;

import javax.annotation.Nonnull;

public class StoreTransactionCategoryTable extends DbRecord {

    public static final ElvavoTable storeTransactionCategoryTable = ElvavoTable.StoreTransactionCategory;
    public static final String storeTransactionCategoryTableName = storeTransactionCategoryTable.getTableName();

    protected static void createTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE " + storeTransactionCategoryTableName + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "categoryId VARCHAR NOT NULL,"
                + "transactionId VARCHAR NOT NULL,"
                + "UNIQUE(categoryId,transactionId)"
                + ");";
        try {
            db.execSQL(sql);
            createIndexes(db);
        } catch (Exception e) {
            ElvavoLog.logException("Error on create DBStoreTransactionCategory", e);
        }
    }

    private static void createIndexes(SQLiteDatabase db) {
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(storeTransactionCategoryTableName, "_id"));
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(storeTransactionCategoryTableName, "transactionId"));
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(storeTransactionCategoryTableName, "categoryId"));
    }

    protected static void dropTable(SQLiteDatabase db) {
        // If one index drop fails, the rest of this block is skipped, but the table drop below
        // still runs in its own try.
        try {
            db.execSQL(ElvavoDatabaseHelper.dropIndexSql(storeTransactionCategoryTableName, "_id"));
            db.execSQL(ElvavoDatabaseHelper.dropIndexSql(storeTransactionCategoryTableName, "transactionId"));
            db.execSQL(ElvavoDatabaseHelper.dropIndexSql(storeTransactionCategoryTableName, "categoryId"));
        } catch (Exception e) {
            ElvavoLog.logException("Error on drop index DBStoreTransactionCategory", e);
        }
        try {
            db.execSQL(ElvavoDatabaseHelper.dropTableSql(storeTransactionCategoryTableName));
        } catch (Exception e) {
            ElvavoLog.logException("Error on drop DBStoreTransactionCategory", e);
        }
    }

    /**
     * Public, unlike the other schema methods here; it wipes every category link and leaves an
     * empty table.
     */
    public static void recreateTable(SQLiteDatabase db) {
        dropTable(db);
        createTable(db);
    }

    @Override
    public ElvavoTable getTable() {
        return storeTransactionCategoryTable;
    }

    /**
     * transactionId is NOT NULL in the schema, so SQLite rejects any row written without it.
     */
    public void setTransactionId(@Nonnull String transactionId) {
        setValue("transactionId", transactionId);
    }

    /**
     * categoryId is also NOT NULL, and together with transactionId it must be unique.
     */
    public void setCategoryId(@Nonnull String categoryId) {
        setValue("categoryId", categoryId);
    }
}
