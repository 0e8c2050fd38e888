/*
 * Defines the schema and row accessors for a key/value table whose rows are unique on the
 * combination of name, type and extra1. createTable builds the table and then its indexes through
 * createIndexes, while dropTable removes the indexes before the table. upgradeTable2 rebuilds the
 * table: it copies rows into a temporary table, drops the original with dropTable, renames the
 * copy and calls createIndexes again. Each instance is a DbRecord whose getters and setters read
 * and write single named columns through readValue and setValue.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.elvavo.ElvavoLog;

/**
 * Record class for the Attribute table.
 */
public class AttributeTable extends DbRecord {

    public static final ElvavoTable TABLE = ElvavoTable.Attribute;
    public static final ElvavoTable table = TABLE;
    private static final String TABLE_NAME = TABLE.getTableName();
    
    protected static void createTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder("CREATE TABLE ");
        sb.append(TABLE_NAME);
        sb.append(" (");
        sb.append(BaseColumns._ID);
        sb.append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        sb.append("name").append(" VARCHAR,");
        sb.append("value").append(" BLOB,");
        sb.append("type").append(" VARCHAR,");
        sb.append("extra1").append(" VARCHAR");
        // With ON CONFLICT REPLACE, inserting a row whose name, type and extra1 all match an
        // existing row deletes the old row and keeps the new one. SQLite treats NULLs as distinct
        // in a UNIQUE constraint, so rows with a null extra1 never collide this way.
        sb.append(", UNIQUE (");
        sb.append("name").append(",");
        sb.append("type").append(",");
        sb.append("extra1").append(") ON CONFLICT REPLACE");
        sb.append(");");
        String sql = sb.toString();

        try {
            db.execSQL(sql);
            // Indexes are created inside the same try, so an index failure is only logged and the
            // table just created stays in place.
            createIndexes(db);
        } catch (Exception ex) {
            ElvavoLog.error("Error on create DBAttribute", ex);
        }
    }

    private static void createIndexes(SQLiteDatabase db) {
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(TABLE_NAME, "name"));
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(TABLE_NAME, "type"));
        db.execSQL(ElvavoDatabaseHelper.createCompositeIndexSql(TABLE_NAME, "type", "name", "extra1"));
    }

    protected static void dropTable(SQLiteDatabase db) {
        // The index drops and the table drop sit in separate try blocks, so a failing index drop
        // still lets the table drop run.
        try {
            db.execSQL(ElvavoDatabaseHelper.dropIndexSql(TABLE_NAME, "name"));
            db.execSQL(ElvavoDatabaseHelper.dropIndexSql(TABLE_NAME, "type"));
            db.execSQL(ElvavoDatabaseHelper.dropCompositeIndexSql(TABLE_NAME, "type", "name", "extra1"));
        } catch (Exception ex) {
            ElvavoLog.error("Error on drop index DBAttribute", ex);
        }
        try {
            db.execSQL(ElvavoDatabaseHelper.dropTableSql(TABLE_NAME));
        } catch (Exception ex) {
            ElvavoLog.error("Error on drop DBAttribute", ex);
        }
    }

    protected static void upgradeTable2(SQLiteDatabase db) {
        String newTableName = "attribute_tmp";
        // create a new temporary table
        StringBuilder sb = new StringBuilder("CREATE TABLE ");
        sb.append(newTableName);
        sb.append(" (");
        sb.append(BaseColumns._ID);
        sb.append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        sb.append("name").append(" VARCHAR,");
        sb.append("value").append(" BLOB,");
        sb.append("type").append(" VARCHAR,");
        sb.append("extra1").append(" VARCHAR");
        sb.append(",UNIQUE (");
        sb.append("name").append(",");
        sb.append("type").append(",");
        sb.append("extra1").append(") ON CONFLICT REPLACE");
        sb.append(");");

        try {
            db.execSQL(sb.toString());
        } catch (Exception ex) {
            ElvavoLog.error("Error on creating tmp table", ex);
            // Returning here leaves the original table and its data untouched.
            return;
        }

        // transfer data from origin table to temporary table
        sb = new StringBuilder();
        sb.append("INSERT ");
        sb.append("INTO ");
        sb.append(newTableName);
        // SELECT * relies on the temporary table declaring the same columns in the same order as
        // the original; changing one definition without the other makes this copy fail or shift
        // values between columns.
        sb.append(" SELECT * FROM ");
        sb.append(TABLE_NAME);

        try {
            db.execSQL(sb.toString());
        } catch (Exception ex) {
            ElvavoLog.error("Error on inserting tmp table", ex);
            return;
        }

        // drop the original table
        // rename the temporary table name to origin table
        try {
            // dropTable catches its own errors, so a failed drop is only logged and the rename
            // below still runs.
            dropTable(db);
            db.execSQL("ALTER TABLE " + newTableName + " RENAME TO " + TABLE_NAME);
            // The indexes went away with the dropped table, so they are recreated against the
            // renamed one.
            createIndexes(db);
        } catch (Exception ex) {
            ElvavoLog.error("Error on rename tmp table", ex);
        }
    }

    protected AttributeTable() {
    }

    @Override
    public ElvavoTable getTable() {
        return TABLE;
    }

    public String getType() {
        return readValue("type");
    }

    public void setType(String type) {
        this.setValue("type", type);
    }

    public String getName() {
        return readValue("name");
    }

    public void setName(String type) {
        this.setValue("name", type);
    }

    public String getValue() {
        return readValue("value");
    }

    public void setValue(String value) {
        this.setValue("value", value);
    }

    public String getExtra1() {
        return readValue("extra1");
    }

    public void setExtra1(String value) {
        this.setValue("extra1", value);
    }
}
