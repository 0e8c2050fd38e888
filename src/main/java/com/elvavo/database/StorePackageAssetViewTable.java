/*
 * Defines a SQLite view that pairs each store asset with the package relationships sharing its
 * assetId and categoryId. It extends StoreItemAssetTable, so records keep that class's behaviour
 * while getTable reports the view. createView and dropView each log rather than throw.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.ElvavoLog;

class StorePackageAssetViewTable extends StoreItemAssetTable {

    public static final ElvavoTable storePackageAssetViewTable = ElvavoTable.StorePackageAssetView;
    public static final String storePackageAssetViewTableName = storePackageAssetViewTable.getTableName();

    @Override
    public ElvavoTable getTable() {
        return storePackageAssetViewTable;
    }

    protected static void createView(SQLiteDatabase db) {
        // LEFT JOIN keeps every asset: one with no relationship appears once with a null itemId
        // and assetOrder, and one in three packages appears three times.
        String sql = "CREATE VIEW IF NOT EXISTS " + storePackageAssetViewTableName
                + " AS SELECT  *  FROM " + storeItemAssetTableName + " A1"
                + " LEFT JOIN " + StorePackageAssetRelationshipTable.storePackageAssetRelationshipTableName + " A2"
                + " USING (assetId,categoryId) ";

        try {
            db.execSQL(sql);
        } catch (Exception e) {
            ElvavoLog.logException("Error on create DBStorePackageAssetView", e);
        }
    }

    protected static void dropView(SQLiteDatabase db) {
        String sql = "DROP VIEW IF EXISTS " + storePackageAssetViewTableName;

        try {
            db.execSQL(sql);
        } catch (Exception e) {
            ElvavoLog.logException("Error on drop DBStorePackageAssetView", e);
        }
    }
}
