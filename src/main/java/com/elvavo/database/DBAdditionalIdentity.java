/*
 * Keeps additional-identity rows in the AdditionalIdentity table, one row per (jid, additionalId)
 * pair, with a creation timestamp and graph id. Each setter writes one named column through
 * setValue. fromDtos turns ContactAccount objects into records through these setters and does not
 * save them. createTable builds the table and its two indexes, and dropIndexes removes the indexes
 * and then the table itself.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.ElvavoLog;
import com.elvavo.management.messages.dto.ContactAccount;

import java.util.ArrayList;
import java.util.Collection;

public class DBAdditionalIdentity extends DbRecord {
    public static final ElvavoTable table = ElvavoTable.AdditionalIdentity;
    protected static final String tableName = table.getTableName();

    @Override
    public ElvavoTable getTable() {
        return table;
    }

    @Override
    public String toString() {
        // A missing column prints as "-". For example, additionalId "a", no jid and graphId "7"
        // give "[DBAdditionalIdentity: id: a, jid: - graphId: 7]".
        return "[DBAdditionalIdentity: id: " + (readValue("additionalId") == null ? "-" : readValue("additionalId"))
                + ", jid: " + (readValue("jid") == null ? "-" : readValue("jid"))
                + " graphId: "
                + (readValue("graphId") == null ? "-" : readValue("graphId"));
    }

    protected static void createTable(SQLiteDatabase db) {
        // UNIQUE(jid,additionalId) allows at most one row per pair. createdTimestamp and graphId
        // are text columns, and the setters fill them with decimal strings.
        final String tableSql = "CREATE TABLE " + tableName + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "jid VARCHAR,"
                + "additionalId VARCHAR,"
                + "createdTimestamp VARCHAR,"
                + "graphId VARCHAR, "
                + "UNIQUE(jid,additionalId) "
                + ");";
        // If the CREATE fails, for instance because the table already exists, index creation is
        // skipped because it runs in the same try.
        try {
            db.execSQL(tableSql);
            createIndexes(db);
        } catch (Exception e) {
            ElvavoLog.error("Error creating DBAdditional Identity", e);
        }
    }

    /**
     * Each index has its own try, so a failure on the additionalId index still lets the jid index
     * be created.
     */
    private static void createIndexes(SQLiteDatabase db) {
        try {
            db.execSQL(ElvavoDatabaseHelper.createIndexSql(tableName, "additionalId"));
        } catch (Exception e) {
            ElvavoLog.error("Error on drop index DBAdditionalIdentity", e);
        }
        try {
            db.execSQL(ElvavoDatabaseHelper.createIndexSql(tableName, "jid"));
        } catch (Exception e) {
            ElvavoLog.error("Error on drop index DBAdditionalIdentity", e);
        }
    }

    /**
     * Each statement has its own try, so one failing drop does not stop the rest. The table is
     * dropped last, after its indexes.
     */
    protected static void dropIndexes(SQLiteDatabase db) {
        try {
            db.execSQL(ElvavoDatabaseHelper.dropIndexSql(tableName, "additionalId"));
        } catch (Exception e) {
            ElvavoLog.error("Error on drop index DBAdditionalIdentity", e);
        }
        try {
            db.execSQL(ElvavoDatabaseHelper.dropIndexSql(tableName, "jid"));
        } catch (Exception e) {
            ElvavoLog.error("Error on drop index DBAdditionalIdentity", e);
        }
        try {
            db.execSQL(ElvavoDatabaseHelper.dropIndexSql(tableName, "name"));
        } catch (Exception e) {
            ElvavoLog.error("Error on drop index DBAdditionalIdentity", e);
        }
        try {
            db.execSQL(ElvavoDatabaseHelper.dropIndexSql(tableName, "createdTimestamp"));
        } catch (Exception e) {
            ElvavoLog.error("Error on drop index DBAdditionalIdentity", e);
        }
        try {
            db.execSQL(ElvavoDatabaseHelper.dropIndexSql(tableName, "graphId"));
        } catch (Exception e) {
            ElvavoLog.error("Error on drop index DBAdditionalIdentity", e);
        }
        try {
            db.execSQL(ElvavoDatabaseHelper.dropTableSql(tableName));
        } catch (Exception e) {
            ElvavoLog.error("Error on drop DBUserProfile");
        }
    }

    public void setAdditionalId(String additionalId) {
        setValue("additionalId", additionalId);
    }

    /**
     * Stored as a decimal string, so 1500 becomes "1500".
     */
    public void setCreatedTimestamp(long createdTimestamp) {
        setValue("createdTimestamp", String.valueOf(createdTimestamp));
    }

    public void setJid(String jid) {
        setValue("jid", jid);
    }

    public void setGraphId(String graphId) {
        setValue("graphId", graphId);
    }

    /**
     * Builds one record per DTO: the DTO name goes to additionalId, and the timestamp and graph id
     * are stored as strings. An empty collection gives an empty list, and a null one throws
     * NullPointerException in the loop.
     */
    public static Collection<DBAdditionalIdentity> fromDtos(Collection<ContactAccount> dtos) {
        Collection<DBAdditionalIdentity> dbList = new ArrayList<DBAdditionalIdentity>();
        DBAdditionalIdentity entry;
        for (ContactAccount dto : dtos) {
            entry = new DBAdditionalIdentity();
            entry.setAdditionalId(dto.getName());
            entry.setCreatedTimestamp(dto.getCreationTimestamp());
            entry.setGraphId(String.valueOf(dto.getGraphId()));
            entry.setJid(dto.getJid());
            dbList.add(entry);
        }
        return dbList;
    }
}
