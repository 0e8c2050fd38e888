/*
 * Holds one charging rate table header per server id, with a carrier, a start and end date, a
 * table type and a currency code. The class is mostly setters; only the server id can be read
 * back.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.ElvavoLog;

public class ShatelChargingRateDb extends DbRecord {
    public static final ElvavoTable table = ElvavoTable.ShatelChargingRate;
    protected static final String tableName = table.getTableName();

    protected ShatelChargingRateDb() {
    }

    /**
     * UNIQUE (serverId) makes a second row with the same server id fail. startDate, endDate and
     * currency are NOT NULL, so all three setters must run before a save. IF NOT EXISTS lets the
     * create run again without error.
     */
    protected static void createTable(SQLiteDatabase db) {
        final String sql =
            "CREATE TABLE IF NOT EXISTS " + tableName + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "serverId VARCHAR,"
                    + "carrier VARCHAR,"
                    + "startDate INTEGER NOT NULL,"
                    + "endDate INTEGER NOT NULL,"
                    + "tableType VARCHAR,"
                    + "currency INTEGER NOT NULL,"
                    + "UNIQUE (serverId)"
                    + ");";

        try {
            db.execSQL(sql);
        } catch (Exception e) {
            ElvavoLog.logException("Error on create DBShatelChargingRate", e);
        }
    }

    @Override
    public ElvavoTable getTable() {
        return table;
    }

    public String getServerId() {
        return readValue("serverId");
    }

    public void setServerId(String value) {
        setValue("serverId", value);
    }

    public void setCarrier(String value) {
        setValue("carrier", value);
    }

    public void setStartDate(long value) {
        setValue("startDate", value);
    }

    public void setEndDate(long value) {
        setValue("endDate", value);
    }

    public void setTableType(String value) {
        setValue("tableType", value);
    }

    /**
     * The currency is kept as an integer code rather than as text.
     */
    public void setCurrency(int value) {
        setValue("currency", value);
    }
}
