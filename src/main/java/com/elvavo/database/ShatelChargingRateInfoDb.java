/*
 * Stores one rate entry for a destination: its country code and prefixes, origin and home areas, a
 * connection fee, a rate and its unit, and a blocked flag. Numeric getters fall back to defaults
 * when the column is empty. An unset fee or rate therefore reads as 0, and an unset blocked flag
 * reads as not blocked.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.ElvavoLog;

public class ShatelChargingRateInfoDb extends DbRecord {
    public static final ElvavoTable table = ElvavoTable.ShatelChargingRateInfo;
    protected static final String tableName = table.getTableName();

    protected ShatelChargingRateInfoDb() {
    }

    /**
     * No uniqueness is declared, so many rows can share a serverId. blocked is NOT NULL, so
     * setBlocked has to run before a row is saved.
     */
    protected static void createTable(SQLiteDatabase db) {
        final String sql =
            "CREATE TABLE IF NOT EXISTS " + tableName + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "serverId VARCHAR,"
                    + "destinationCountryCode VARCHAR,"
                    + "name VARCHAR,"
                    + "packageId VARCHAR,"
                    + "homeArea VARCHAR,"
                    + "originArea VARCHAR,"
                    + "destinationPrefixs VARCHAR,"
                    + "connectionFee REAL,"
                    + "rate REAL,"
                    + "rateUnit VARCHAR,"
                    + "blocked INTEGER NOT NULL"
                    + ");";

        try {
            db.execSQL(sql);
        } catch (Exception e) {
            ElvavoLog.logException("Error on create ShatelChargingRateInfo", e);
        }
    }

    public String getServerId() {
        return readValue("serverId");
    }

    @Override
    public ElvavoTable getTable() {
        return table;
    }

    public void setServerId(String value) {
        setValue("serverId", value);
    }

    public String getDestinationCountryCode() {
        return readValue("destinationCountryCode");
    }

    public void setDestinationCountryCode(String value) {
        setValue("destinationCountryCode", value);
    }

    public String getName() {
        return readValue("name");
    }

    public void setName(String value) {
        setValue("name", value);
    }

    public void setPackageId(String value) {
        setValue("packageId", value);
    }

    public void setHomeArea(String value) {
        setValue("homeArea", value);
    }

    public void setOriginArea(String value) {
        setValue("originArea", value);
    }

    /**
     * Returned as the raw stored string; splitting a list of prefixes is left to the caller.
     */
    public String getDestinationPrefixs() {
        return readValue("destinationPrefixs");
    }

    public void setDestinationPrefixs(String value) {
        setValue("destinationPrefixs", value);
    }

    /**
     * Returns 0 when the column is empty.
     */
    public float getConnectionFee() {
        return getFloat("connectionFee", 0f);
    }

    public void setConnectionFee(float value) {
        setValue("connectionFee", value);
    }

    public float getRate() {
        return getFloat("rate", 0f);
    }

    public void setRate(float value) {
        setValue("rate", value);
    }

    public String getRateUnit() {
        return readValue("rateUnit");
    }

    public void setRateUnit(String value) {
        setValue("rateUnit", value);
    }

    /**
     * Only the stored value 1 counts as blocked. setBlocked writes just 1 or 0, and an empty
     * column reads as 0, which is false.
     */
    public boolean isBlocked() {
        return getInt("blocked", 0) == 1;
    }

    public void setBlocked(boolean value) {
        setValue("blocked", value ? 1 : 0);
    }
}
