/*
 * Records, per origin country code, the etags last seen for the charging rate and exchange rate
 * data. The etag getters never return null: an empty value or the text "null" reads as an empty
 * string.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.elvavo.ElvavoLog;

public class ShatelRateTableDb extends DbRecord {
    public static final ElvavoTable table = ElvavoTable.ShatelRateTable;
    protected static final String tableName = table.getTableName();

    protected ShatelRateTableDb() {
    }

    /**
     * All three columns are NOT NULL, so both etags and the origin country must be set before a
     * save, though empty strings satisfy the constraint. No uniqueness is declared on
     * originCountryCode.
     */
    protected static void createTable(SQLiteDatabase db) {
        final String sql =
            "CREATE TABLE IF NOT EXISTS " + tableName + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "chargingRateEtag VARCHAR NOT NULL,"
                    + "exchangeRateEtag VARCHAR NOT NULL,"
                    + "originCountryCode VARCHAR NOT NULL"
                    + ");";

        try {
            db.execSQL(sql);
        } catch (Exception e) {
            ElvavoLog.logException("Error on create DBShatelRateTable", e);
        }
    }

    @Override
    public ElvavoTable getTable() {
        return table;
    }

    /**
     * A missing etag reads as "", so comparing it with a newly received etag never meets a null.
     */
    public String getChargingRateEtag() {
        String result = readValue("chargingRateEtag");

        if (TextUtils.isEmpty(result) || result.equalsIgnoreCase("null")) {
            result = "";
        }

        return result;
    }

    public void setChargingRateEtag(String value) {
        setValue("chargingRateEtag", value);
    }

    public String getExchangeRateEtag() {
        String result = readValue("exchangeRateEtag");

        if (TextUtils.isEmpty(result) || result.equalsIgnoreCase("null")) {
            result = "";
        }

        return result;
    }

    public void setExchangeRateEtag(String value) {
        setValue("exchangeRateEtag", value);
    }

    /**
     * Unlike the etag getters, this returns the stored value without normalising it.
     */
    public String getOriginCountryCode() {
        return readValue("originCountryCode");
    }

    public void setOriginCountryCode(String value) {
        setValue("originCountryCode", value);
    }
}
