/*
 * Defines the SQLite table of store packages, at most one row per itemId, with ordering, type,
 * icon paths, and the names and assetList columns kept as text. createTable builds the table and
 * its three indexes in one try, logging rather than throwing on failure. Assets are linked to
 * packages through StorePackageAssetRelationshipTable.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.ElvavoLog;

public class StoreItemPackageTable extends DbRecord {

    public static final ElvavoTable storeItemPackageTable = ElvavoTable.StoreItemPackage;
    public static final String storeItemPackageTableName = storeItemPackageTable.getTableName();

    protected static void createTable(SQLiteDatabase db) {
        // UNIQUE(itemId) ignores categoryId, so one itemId cannot appear under two categories
        // here, unlike in the relationship table.
        String sql = "CREATE TABLE " + storeItemPackageTableName + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "itemId VARCHAR NOT NULL,"
                + "categoryId VARCHAR NOT NULL,"
                + "packageOrder INTEGER,"
                + "type INTEGER,"
                + "tabIconPath VARCHAR,"
                + "packageIconUri VARCHAR,"
                + "names VARCHAR,"
                + "assetList VARCHAR,"
                + "UNIQUE(itemId)"
                + ");";
        try {
            db.execSQL(sql);
            createIndexes(db);
        } catch (Exception e) {
            ElvavoLog.logException("Error on create DBStoreItemPackage", e);
        }
    }

    private static void createIndexes(SQLiteDatabase db) {
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(storeItemPackageTableName, "_id"));
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(storeItemPackageTableName, "itemId"));
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(storeItemPackageTableName, "categoryId"));
    }

    @Override
    public ElvavoTable getTable() {
        return storeItemPackageTable;
    }
}
