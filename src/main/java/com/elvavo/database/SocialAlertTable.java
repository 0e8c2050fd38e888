/*
 * Defines the SocialAlert table as a DbRecord holding name/value string pairs; createTable makes
 * the table and its two indexes, and the setters pass the same column names that the CREATE
 * statement uses.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.ElvavoLog;

public class SocialAlertTable extends DbRecord {
    public static final ElvavoTable table = ElvavoTable.SocialAlert;
    public static final String tableName = table.getTableName();
    
    protected SocialAlertTable() {
        
    }

    /**
     * Builds CREATE TABLE IF NOT EXISTS with an autoincrement _id and two NOT NULL text columns.
     * Any failure, whether in the table or in either index, is logged and swallowed, so the caller
     * gets no signal.
     */
    protected static void createTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("CREATE TABLE IF NOT EXISTS ")
            .append(tableName)
            .append("(")
            .append("_id INTEGER PRIMARY KEY AUTOINCREMENT")
            .append(",")
            .append("paramName VARCHAR NOT NULL")
            .append(",")
            .append("paramValue VARCHAR NOT NULL")
            .append(");");

        try {
            db.execSQL(sb.toString());
            createIndexes(db);
        } catch (Exception e) {
           ElvavoLog.error("Error on create DBSocialAlert", e);
        }
    }

    private static void createIndexes(SQLiteDatabase db) {
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(tableName, "paramName"));
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(tableName, "paramValue"));
    }

    @Override
    public ElvavoTable getTable() {
        return table;
    }
    
    public void setParamName(String paramName){
        setValue("paramName", paramName);
    }

    public void setParamValue(String paramValue){
        setValue("paramValue", paramValue);
    }
    
}
