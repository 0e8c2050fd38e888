package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.ElvavoLog;

/**
 * Record over the view rather than the base table; super(true) marks it as a view.
 */
public class SocialContactViewTable extends SocialContactTable {

    public static final ElvavoTable socialContactViewTable = ElvavoTable.SocialContactView;
    public static final String socialContactViewTableName = socialContactViewTable.getTableName();

    protected SocialContactViewTable() {
        super(true);
    }

    /**
     * A2 lists every ElvavoUser jid with its status and a blocked flag, plus blocked jids missing
     * from ElvavoUser with empty status and blocked 1. Contacts with no match get a null status
     * and, through COALESCE, blocked 0. GROUP BY jid gives one row per non-null jid, so contacts
     * sharing a jid collapse into one; contacts with no jid each keep their own row.
     */
    protected static void createView(SQLiteDatabase db) {
        String sql = "CREATE VIEW IF NOT EXISTS " + socialContactViewTableName + " AS"
                + " SELECT A1._id _id,A1.version version,A1.isElvavoUser isElvavoUser,A1.jid jid,A1.type type,A1.email email,A1.name name,A1.pictureUrl pictureUrl,A1.profileUrl profileUrl,"
                + "A1.coverUrl coverUrl,A1.sex sex,A1.socialId socialId,A1.socialType socialType,A1.socialName socialName,A1.socialNetworkId socialNetworkId,"
                + "A2.status status,COALESCE( A2.blocked , 0 ) blocked FROM " + socialContactTableName + " A1"
                + " LEFT JOIN ("
                + " SELECT " + ElvavoUserTable.TABLE_NAME + ".jid," + ElvavoUserTable.TABLE_NAME + ".status,(" + BlockedUserTable.TABLE_NAME + "._id IS NOT NULL) blocked FROM " + ElvavoUserTable.TABLE_NAME
                + " LEFT JOIN " + BlockedUserTable.TABLE_NAME + " USING (jid)"
                + " UNION ALL"
                + " SELECT " + BlockedUserTable.TABLE_NAME + ".jid jid, '' status, 1 blocked FROM " + BlockedUserTable.TABLE_NAME
                + " LEFT JOIN " + ElvavoUserTable.TABLE_NAME + " USING (jid) WHERE " + ElvavoUserTable.TABLE_NAME + ".jid IS NULL"
                + " ) A2"
                + " USING ( jid ) "
                + " GROUP BY jid, CASE WHEN jid IS NULL THEN A1._id END";
        // IF NOT EXISTS keeps an existing view unchanged, so call dropView first to pick up column
        // changes.
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            ElvavoLog.logException("Error on create DBSocialContactView", e);
        }
    }

    protected static void dropView(SQLiteDatabase db) {
        try {
            db.execSQL("DROP VIEW IF EXISTS " + socialContactViewTableName);
        } catch (Exception e) {
            ElvavoLog.logException("Small problem on drop DBSocialContactView", e);
        }
    }

    @Override
    public ElvavoTable getTable() {
        return socialContactViewTable;
    }
}
