/*
 * Defines the SQLite table linking store packages to assets, one row per itemId, categoryId and
 * assetId triple, with assetOrder for the asset's position. createTable makes the table and then
 * indexes on _id, itemId and assetId; the first failure is logged and the remaining statements are
 * skipped. StorePackageAssetViewTable joins this table to asset rows on assetId and categoryId.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.ElvavoLog;

public class StorePackageAssetRelationshipTable extends DbRecord {

    public static final ElvavoTable storePackageAssetRelationshipTable = ElvavoTable.StorePackageAssetRelationship;
    public static final String storePackageAssetRelationshipTableName = storePackageAssetRelationshipTable.getTableName();

    protected static void createTable(SQLiteDatabase db) {
        // assetOrder may be NULL, and SQLite sorts NULLs first in ascending order, so callers
        // sorting by it see unordered assets first.
        String sql = "CREATE TABLE " + storePackageAssetRelationshipTableName + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "itemId VARCHAR NOT NULL,"
                + "categoryId VARCHAR NOT NULL,"
                + "assetId VARCHAR NOT NULL,"
                + "assetOrder INTEGER,"
                + "UNIQUE(itemId,categoryId,assetId)"
                + ");";
        try {
            db.execSQL(sql);
            createIndexes(db);
        } catch (Exception e) {
            ElvavoLog.logException("Error on create DBStorePackageAssetRelationship", e);
        }
    }

    private static void createIndexes(SQLiteDatabase db) {
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(storePackageAssetRelationshipTableName, "_id"));
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(storePackageAssetRelationshipTableName, "itemId"));
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(storePackageAssetRelationshipTableName, "assetId"));
    }

    @Override
    public ElvavoTable getTable() {
        return storePackageAssetRelationshipTable;
    }
}
