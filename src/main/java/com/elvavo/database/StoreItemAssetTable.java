/*
 * Defines the SQLite table of store item assets, unique per assetId and categoryId pair, holding
 * image and file paths and a file hash. createTable runs the CREATE TABLE and then the indexes
 * inside one try, so a failure is logged and later statements are skipped.
 * StorePackageAssetViewTable extends this class and joins this table to package relationships.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.ElvavoLog;

public class StoreItemAssetTable extends DbRecord {

    public static final ElvavoTable storeItemAssetTable = ElvavoTable.StoreItemAsset;
    public static final String storeItemAssetTableName = storeItemAssetTable.getTableName();

    private long rowId = -1;

    protected StoreItemAssetTable() {
        super();
    }

    @Override
    public ElvavoTable getTable() {
        return storeItemAssetTable;
    }

    protected static void createTable(SQLiteDatabase db) {
        // The same assetId may appear once per category; inserting a repeated pair violates the
        // UNIQUE constraint.
        String sql = "CREATE TABLE " + storeItemAssetTableName + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "assetId VARCHAR NOT NULL,"
                + "categoryId VARCHAR NOT NULL,"
                + "imagePath VARCHAR,"
                + "filePath VARCHAR,"
                + "fileHash VARCHAR,"
                + "UNIQUE(assetId,categoryId)"
                + ");";
        try {
            db.execSQL(sql);
            createIndexes(db);
        } catch (Exception e) {
            ElvavoLog.logException("Error on create DBStoreItemAsset", e);
        }
    }

    private static void createIndexes(SQLiteDatabase db) {
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(storeItemAssetTableName, "_id"));
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(storeItemAssetTableName, "assetId"));
    }
}
