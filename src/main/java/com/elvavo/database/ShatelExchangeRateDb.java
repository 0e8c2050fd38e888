/*
 * Keeps one exchange rate table header per server id, together with its carrier; only the server
 * id can be read back here.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.ElvavoLog;

public class ShatelExchangeRateDb extends DbRecord {
    public static final ElvavoTable table = ElvavoTable.ShatelExchangeRate;
    protected static final String tableName = table.getTableName();

    protected ShatelExchangeRateDb() {
    }

    /**
     * UNIQUE (serverId) rejects a second row for the same server id. IF NOT EXISTS lets the create
     * run again without error.
     */
    protected static void createTable(SQLiteDatabase db) {
        final String sql =
            "CREATE TABLE IF NOT EXISTS " + tableName + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "serverId VARCHAR,"
                    + "carrier VARCHAR,"
                    + "UNIQUE (serverId)"
                    + ");";

        try {
            db.execSQL(sql);
        } catch (Exception e) {
            ElvavoLog.logException("Error on create DBShatelExchangeRate", e);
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
}
