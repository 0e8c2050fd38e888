/*
 * Stores one currency conversion entry: source and target currency codes, a float rate, a
 * precision and two display format strings. Integer and float getters default to 0 for an empty
 * column. The format getters turn both a missing value and the literal text "null" into an empty
 * string.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.elvavo.ElvavoLog;

public class ShatelExchangeRateInfoDb extends DbRecord {
    public static final ElvavoTable table = ElvavoTable.ShatelExchangeRateInfo;
    protected static final String tableName = table.getTableName();

    protected ShatelExchangeRateInfoDb() {
    }

    /**
     * fromCurrency, toCurrency and precision are NOT NULL, so each must be set before a save.
     */
    protected static void createTable(SQLiteDatabase db) {
        final String sql =
            "CREATE TABLE IF NOT EXISTS " + tableName + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "serverId VARCHAR,"
                    + "fromCurrency INTEGER NOT NULL,"
                    + "toCurrency INTEGER NOT NULL,"
                    + "rate REAL,"
                    + "precision INTEGER NOT NULL,"
                    + "displayFormatInDollar VARCHAR,"
                    + "displayFormatInCent VARCHAR"
                    + ");";

        try {
            db.execSQL(sql);
        } catch (Exception e) {
            ElvavoLog.logException("Error on create DBShatelExchangeRateInfo", e);
        }
    }

    /**
     * Returns 0 when the column is unset.
     */
    public int getPrecision() {
        return getInt("precision", 0);
    }

    @Override
    public ElvavoTable getTable() {
        return table;
    }

    public void setServerId(String value) {
        setValue("serverId", value);
    }

    public void setFromCurrency(int value) {
        setValue("fromCurrency", value);
    }

    public int getToCurrency() {
        return getInt("toCurrency", 0);
    }

    public void setToCurrency(int value) {
        setValue("toCurrency", value);
    }

    public float getRate() {
        return getFloat("rate", 0f);
    }

    public void setRate(float value) {
        setValue("rate", value);
    }

    public void setPrecision(int value) {
        setValue("precision", value);
    }

    /**
     * The text "null" in any letter case counts as absent, just like an empty or missing value, so
     * callers always get a string and never null.
     */
    public String getDisplayFormatInDollar() {
        String result = readValue("displayFormatInDollar");

        if (TextUtils.isEmpty(result) || result.equalsIgnoreCase("null")) {
            result = "";
        }

        return result;
    }

    public void setDisplayFormatInDollar(String value) {
        setValue("displayFormatInDollar", value);
    }

    /**
     * Applies the same empty and "null" rule as getDisplayFormatInDollar.
     */
    public String getDisplayFormatInCent() {
        String result = readValue("displayFormatInCent");

        if (TextUtils.isEmpty(result) || result.equalsIgnoreCase("null")) {
            result = "";
        }

        return result;
    }

    public void setDisplayFormatInCent(String value) {
        setValue("displayFormatInCent", value);
    }
}
