/*
 * Builds and runs queries over the app's local SQLite tables and the Android contacts provider,
 * returning cursors that the caller then owns. Every local-table query passes through queryTable
 * into queryTableWithRetry, which retries a failed query on a fresh database handle and returns
 * null if every attempt fails. The filtered user-view and native-contact queries build WHERE
 * clauses, scan the result for repeated rows and, if any turn up, run the query again limited to
 * the _id of the first row of each repeated group. The provider query builds its selection from
 * MIME types, excluded contact ids and an account-type list read from the manifest meta-data.
 */
package com.elvavo.database;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.elvavo.ElvavoLog;
import com.elvavo.utils.ElvavoStringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public class ContactQueries {

    /**
     * Gets a writable handle from ElvavoDatabaseHelper on each call and hands it to the retry
     * loop, so the result can be null when every attempt fails.
     */
    public static Cursor queryTable(ElvavoTable table, String[] selectColumns, String selection, String[] selectionArgs,
                                    String groupBy, String having, String orderBy, String limit) {
        SQLiteDatabase db = ElvavoDatabaseHelper.getWritableDb();
        return queryTableWithRetry(db, table, selectColumns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    /**
     * Returns the cursor from SQLiteDatabase.query, or null after the retries run out. Only
     * IllegalStateException and SQLiteException are caught and retried; any other exception
     * reaches the caller.
     */
    public static Cursor queryTableWithRetry(SQLiteDatabase db, ElvavoTable table, String[] selectColumns, String selection, String[] selectionArgs,
                                             String groupBy, String having, String orderBy, String limit) {
        // A null or closed handle would fail on its first attempt, so a fresh one is fetched
        // before the loop starts.
        if (db == null || !db.isOpen()) db = ElvavoDatabaseHelper.getWritableDb();
        final int RETRY_TIMES = 5;
        int retryCount = 0;
        Cursor out = null;
        // on failure, wait and retry with a fresh database handle
        while (true) {
            try {
                out = db.query(table.getTableName(), selectColumns, selection, selectionArgs, groupBy, having, orderBy, limit);
                break;
            } catch (IllegalStateException e) {
                ElvavoLog.error("IllegalStateException on DB query!!!", e);
            } catch (SQLiteException e) {
                ElvavoLog.error(e.toString());
            }
            // The check comes before the increment, so attempts run with retryCount 0 through 6.
            // That gives seven tries and six 100 ms waits before the loop gives up and out stays
            // null.
            if (retryCount > RETRY_TIMES) {
                ElvavoLog.wtf("Still failed to query DB. After retry : " + retryCount);
                break;
            }

            retryCount++;
            ElvavoLog.error("Failed to query DB. Wait for retry. Wait for retry - " + retryCount);
            try {
                // An interrupted sleep is only logged, and the loop goes on to the next attempt
                // anyway.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                ElvavoLog.error("DB data query wait interrupted!!!", e);
            }
            // A new handle is fetched for each retry, because the earlier one may have been closed
            // by other code.
            db = ElvavoDatabaseHelper.getWritableDb();
            ElvavoLog.debug("Get a new DB to retry the query.");
        }
        return out;
    }

    public static Cursor rawQuery(String sql, String[] selectionArgs) {
        SQLiteDatabase db = ElvavoDatabaseHelper.getWritableDb();
        return rawQueryWithRetry(db, sql, selectionArgs);
    }

    /**
     * Works like queryTableWithRetry, with the same seven attempts, but only IllegalStateException
     * is retried. An SQLiteException from bad SQL or bad arguments goes straight to the caller.
     */
    public static Cursor rawQueryWithRetry(SQLiteDatabase db, String sql, String[] selectionArgs) {
        if (db == null || !db.isOpen()) db = ElvavoDatabaseHelper.getWritableDb();
        final int RETRY_TIMES = 5;
        int retryCount = 0;
        Cursor out = null;
        while (true) {
            try {
                out = db.rawQuery(sql, selectionArgs);
                break;
            } catch (IllegalStateException e) {
                ElvavoLog.error("IllegalStateException on DB query!!!", e);
            }
            if (retryCount > RETRY_TIMES) {
                ElvavoLog.wtf("Still failed to query DB. After retry : " + retryCount);
                break;
            }

            retryCount++;
            ElvavoLog.error("Failed to query DB. Wait for retry. Wait for retry - " + retryCount);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                ElvavoLog.error("DB data query wait interrupted!!!", e);
            }
            db = ElvavoDatabaseHelper.getWritableDb();
            ElvavoLog.debug("Get a new DB to retry the query.");
        }
        return out;
    }

    /**
     * Uses the handle passed in, with no column list and "_id ASC" order, so rows come back in
     * insertion-id order.
     */
    public static Cursor queryTableWhere(SQLiteDatabase db, ElvavoTable table, String selection, String[] selectionArgs) {
        return queryTableWithRetry(db, table, null, selection, selectionArgs, null, null, "_id ASC", null);
    }

    public static Cursor queryTableWhere(ElvavoTable table, String selection, String[] selectionArgs) {
        return queryTable(table, null, selection, selectionArgs, null, null, "_id ASC", null);
    }

    /**
     * A null or empty orderBy falls back to "_id ASC", matching the other queryTableWhere
     * variants.
     */
    public static Cursor queryTableWhereOrdered(ElvavoTable table, String selection, String[] selectionArgs, String orderBy) {
        return queryTable(
                table,
                null,
                selection,
                selectionArgs,
                null,
                null,
                TextUtils.isEmpty(orderBy) ? "_id ASC" : orderBy,
                null);
    }

    public static Cursor queryTableColumns(ElvavoTable table, String[] columns, String selection, String[] selectionArgs) {
        return queryTable(table, columns, selection, selectionArgs, null, null, "_id ASC", null);
    }

    /**
     * The WHERE clause and its arguments both come from DbRecord for the given contactId, with
     * results in _id order.
     */
    public static Cursor queryTableByContactId(ElvavoTable table, long contactId) {
        return queryTable(table, null, DbRecord.idWhereClause(), DbRecord.idWhereArgs(contactId), null, null, "_id ASC", null);
    }

    /**
     * Filters ElvavoUserView by excluded contact ids, excluded phone numbers, a display-name
     * substring and a jid suffix. It then removes rows whose jid repeats, keeping the first in
     * sort order. The returned cursor sits on its first row, or is null if the query failed.
     */
    public static Cursor queryUserViewFiltered(
            String orderBy,
            String limit,
            List<Long> excludeContactIds,
            List<String> excludePhoneNumbers,
            String filterDisplayName,
            String filterJidSuffix) {
        StringBuilder where = new StringBuilder();
        where.append("_id != -1");

        if (excludeContactIds != null && excludeContactIds.size() > 0) {
            StringBuilder excludeCtId = new StringBuilder();

            Long[] contactIds = excludeContactIds.toArray(new Long[0]);

            excludeCtId.append('(');
            for (int i = 0; i < contactIds.length; i++) {
                if (i > 0) excludeCtId.append(',');
                // Each id is written as a quoted literal, for example [3, 8] becomes ('3','8'),
                // and SQLite compares it against contactId with its usual type affinity rules.
                excludeCtId.append("'").append(String.valueOf(contactIds[i])).append("'");
            }
            excludeCtId.append(')');
            where.append(" AND contactId NOT IN ").append(excludeCtId);
        }

        // A row is dropped only if its jid is in the list and jid_count is no larger than the list
        // size. For example, ["a","b"] adds " AND ( jid_count > 2 OR jid NOT IN ('a','b') )". Each
        // number is quoted by sqlEscapeString.
        if (excludePhoneNumbers != null && excludePhoneNumbers.size() > 0) {
            StringBuilder excludeJid = new StringBuilder();

            String[] jids = excludePhoneNumbers.toArray(new String[0]);

            excludeJid.append('(');
            for (int i = 0; i < jids.length; i++) {
                if (i > 0) excludeJid.append(',');
                excludeJid.append(DatabaseUtils.sqlEscapeString(String.valueOf(jids[i])));
            }
            excludeJid.append(')');

            where.append(" AND ( jid_count > ").append(excludePhoneNumbers.size());
            where.append(" OR jid NOT IN ").append(excludeJid).append(" )");
        }

        String[] selectionArgs = null;

        // The name filter is the only bound argument, so selectionArgs stays null unless it is
        // set. For example, "ann" binds "%ann%".
        if (filterDisplayName != null) {
            selectionArgs = new String[1];
            where.append(" AND displayName like ?");
            selectionArgs[0] = "%" + filterDisplayName + "%";
        }

        // The suffix is put into the SQL text as an escaped literal rather than a bound argument.
        // For example, "x.com" adds " AND jid like '%@x.com'".
        if (filterJidSuffix != null) {
            where.append(" AND ");
            where.append("jid");
            where.append(" like ");
            where.append(DatabaseUtils.sqlEscapeString("%@" + filterJidSuffix));
        }
        //sort pinyin name by ascending order first if not provided
        String newOrderBy = (orderBy == null) ? "pinYinName ASC" : orderBy;

        Cursor cursor = queryTable(ElvavoTable.ElvavoUserView, null, where.toString(), selectionArgs, null, null, newOrderBy, limit);
        // The whole cursor is walked, and jidList keeps the first jid seen in newOrderBy order.
        // dbIdList keeps the matching _id values, and a later row with a jid already seen only
        // raises duplicatedCount.
        int duplicatedCount = 0;
        if (cursor != null && !cursor.isClosed()) {
            List<String> jidList = new ArrayList<>();
            List<Long> dbIdList = new ArrayList<>();

            if (cursor.moveToFirst()) {
                do {
                    //check duplicated data row when the jid field occurs in multiple rows
                    ElvavoUserViewTable row = DatabaseFactory.createElvavoUserView();
                    row.loadFromCursor(cursor);

                    String jid = row.getJid();
                    // Rows with an empty jid are neither counted nor kept. They stay in the cursor
                    // only when there are no duplicates.
                    if (!TextUtils.isEmpty(jid)) {
                        if (jidList.contains(jid)) {
                            duplicatedCount++;
                        } else {
                            jidList.add(jid);
                            dbIdList.add(row.getId());
                        }
                    }
                } while (cursor.moveToNext());
            }

            // With no duplicates, the original cursor is rewound and returned. Otherwise it is
            // closed and replaced by a second query over the kept ids only. A duplicate can only
            // be counted after its jid was kept, so the id list is never empty at that point.
            if (duplicatedCount == 0) {
                cursor.moveToFirst();
            } else {
                cursor.close();

                StringBuilder idSb = new StringBuilder();
                idSb.append("_id IN (");
                for (int idx = 0; idx < dbIdList.size(); idx++) {
                    if (idx > 0) idSb.append(",");
                    idSb.append(dbIdList.get(idx));
                }
                idSb.append(")");

                // The limit is not applied again, because the id list already came from the
                // limited first query. The same order is reused so the kept rows keep their
                // positions.
                cursor = queryTable(ElvavoTable.ElvavoUserView, null, idSb.toString(), null, null, null, newOrderBy, null);
            }
        }

        return cursor;
    }

    /**
     * Queries NativeContact with the same exclusion, name-filter and re-query steps as
     * queryUserViewFiltered. Here two rows count as duplicates when they share display name,
     * phone-set version and email-set version.
     */
    public static Cursor queryNativeContactsExcluding(
            String orderBy,
            String limit,
            List<Long> excludeContactIds,
            String filterDisplayName) {
        //sort pinyin name by ascending order first if not provided
        String newOrderBy = (orderBy == null) ? "pinYinName ASC" : orderBy;

        StringBuilder where = new StringBuilder();
        where.append("_id != -1");

        if (excludeContactIds != null && excludeContactIds.size() > 0) {
            where.append(" AND contactId NOT IN ");
            Long[] contactIds = excludeContactIds.toArray(new Long[0]);
            StringBuilder excludeCtId = new StringBuilder();
            excludeCtId.append('(');
            for (Long ctId : contactIds) {
                // After the opening '(' the builder has length 1, so the comma is skipped only
                // before the first id.
                if (excludeCtId.length() > 1) excludeCtId.append(',');
                excludeCtId.append("'").append(String.valueOf(ctId)).append("'");
            }
            excludeCtId.append(')');
            where.append(excludeCtId);
        }

        String[] selectionArgs = null;

        if (filterDisplayName != null) {
            selectionArgs = new String[]{"%" + filterDisplayName + "%"};
            where.append(" AND displayName like ?");
        }

        Cursor cursor = queryTable(ElvavoTable.NativeContact, null, where.toString(), selectionArgs, null, null, newOrderBy, limit);

        int duplicatedCount = 0;
        if (cursor != null && !cursor.isClosed()) {
            List<String> displayNameList = new ArrayList<>();
            List<Long> dbIdList = new ArrayList<>();

            if (cursor.moveToFirst()) {
                do {
                    //check duplicated rows with the same display name and phone/email set versions
                    NativeContactDb row = DatabaseFactory.createNativeContact();
                    // The row is filled from the cursor only when its getId value is negative on
                    // creation.
                    if (row.getId() < 0) row.loadFromCursor(cursor);
                    // The newline separators keep the fields apart in the key. For example, name
                    // "Ann", phone version 2 and email version 5 give "Ann\n2\n5". Every row takes
                    // part in this check, including rows with an empty name.
                    String key = row.getDisplayName() + "\n" + row.getPhoneSetVersion() + "\n" + row.getEmailSetVersion();

                    if (displayNameList.contains(key)) {
                        duplicatedCount++;
                    } else {
                        displayNameList.add(key);
                        dbIdList.add(row.getId());
                    }
                } while (cursor.moveToNext());
            }

            if (duplicatedCount == 0) {
                cursor.moveToFirst();
            } else {
                cursor.close();

                StringBuilder idSb = new StringBuilder();
                idSb.append("_id IN (");
                for (int idx = 0; idx < dbIdList.size(); idx++) {
                    if (idx > 0) idSb.append(",");
                    idSb.append(dbIdList.get(idx));
                }
                idSb.append(")");

                // As in the user-view query, the limit is dropped and the caller's order is reused
                // for the rows with the kept ids.
                cursor = queryTable(ElvavoTable.NativeContact, null, idSb.toString(), null, null, null, newOrderBy, null);
            }
        }

        return cursor;
    }

    /**
     * The jid is normalized before binding, so the lookup matches stored rows written in
     * normalized form. When there are several rows, they come in contactId order and the cursor
     * starts at the first one.
     */
    public static Cursor queryUserByJid(String jid) {
        String[] selectionArgs = new String[]{ElvavoStringUtils.normalizeJid(jid)};
        Cursor c = queryTable(ElvavoTable.ElvavoUser, null, "jid=?", selectionArgs, null, null, "contactId ASC", null);
        if (c != null && !c.isClosed()) c.moveToFirst();
        return c;
    }

    /**
     * Matches rows for contactId in one of three ways. If someJid is given, only that jid matches
     * and excludeJids is ignored. Otherwise the listed jids are excluded. With neither, the clause
     * ends in "NOT IN ()", which SQLite accepts as an empty list that excludes nothing, so every
     * row of that contact matches.
     */
    protected static Cursor queryUsersByContactIdAndJid(long contactId, @Nullable List<String> excludeJids, @Nullable String someJid) {
        StringBuilder where = new StringBuilder();
        String[] selectionArgs = null;
        where.append("contactId").append(" = ").append(contactId).append(" AND ").append("jid");
        if (someJid != null) {
            where.append("=?");
            selectionArgs = new String[] { someJid };
        }
        else if (excludeJids != null && excludeJids.size() != 0) {
            where.append(" NOT IN (");

            StringBuilder excludes = new StringBuilder();
            for (String jid : excludeJids) {
                // Each escaped value has at least its two quote characters, so after the first jid
                // the length check is always true and commas go only between items.
                if (excludes.length() > 1) excludes.append(',');
                excludes.append(DatabaseUtils.sqlEscapeString(String.valueOf(jid)));
            }

            where.append(excludes).append(")");
        }
        else {
            where.append(" NOT IN ()");
        }

        Cursor c = queryTable(ElvavoTable.ElvavoUser, null, where.toString(), selectionArgs, null, null, "jid" + " ASC", null);
        if (c != null && !c.isClosed()) c.moveToFirst();
        return c;
    }

    /**
     * Reads provider data rows of the given MIME types, sorted by contact_id, with no contacts
     * excluded.
     */
    public static Cursor queryNativeContacts(@NonNull String[] mimetypes) {
        return queryNativeContactsByMimetype(mimetypes, "contact_id", null);
    }

    /**
     * Queries ContactsContract.Data through the content resolver, so the cursor comes from the
     * contacts provider and not from the local database. Its columns are those in the projection,
     * in the order given.
     */
    public static Cursor queryNativeContactsByMimetype(@NonNull String[] mimetypes,
                                                       @NonNull String sortOrder,
                                                       @Nullable Set<Long> excludedNativeContacts) {
        Uri allContacts = ContactsContract.Data.CONTENT_URI;
        String[] projection = new String[]{
                "_id",
                "contact_id",
                "mimetype",
                "display_name",
                "data1",
                "version",
                "account_type"
        };

        // The bound arguments start with the MIME types in order, and excluded ids are added after
        // them. This order must match the order of the ? placeholders in the selection.
        List<String> selectionArray = Lists.newArrayList(mimetypes);
        StringBuilder selectionBuilder = new StringBuilder();
        selectionBuilder.append("( ")
                .append("mimetype")
                .append("=? ");
        // One "mimetype=?" is written even for an empty array and one more for each further entry.
        // For example, two types give "( mimetype=? OR mimetype=? )", so the array is expected to
        // hold at least one type.
        for (int i = 1; i < mimetypes.length; i++) {
            selectionBuilder.append(" OR ")
                    .append("mimetype")
                    .append("=? ");
        }
        selectionBuilder.append(" ) ");

        // If excluded native contacts is specified
        if (excludedNativeContacts != null && !excludedNativeContacts.isEmpty()) {
            // The first id is taken before the loop so that " , ? " goes only between ids. For
            // example, {7, 9} adds "( contact_id NOT IN ( ? , ? ) )" and binds "7" and "9".
            Iterator<Long> excludedContactIterator = excludedNativeContacts.iterator();
            selectionBuilder.append(" AND ")
                    .append("( ")
                    .append("contact_id")
                    .append(" NOT IN ( ")
                    .append("? ");
            selectionArray.add(String.valueOf(excludedContactIterator.next()));
            while (excludedContactIterator.hasNext()) {
                selectionBuilder.append(" , ? ");
                selectionArray.add(String.valueOf(excludedContactIterator.next()));
            }
            selectionBuilder.append(" ) ")
                    .append(") ");
        }

        // Data rows from accounts whose type starts with com.elvavo. are left out.
        selectionBuilder.append(" AND ")
                .append("account_type")
                .append(" NOT LIKE 'com.elvavo.%'");

        // The Context comes from ElvavoDatabaseHelper. It supplies both the package manager used
        // for the meta-data and the content resolver used for the query.
        final Context context = ElvavoDatabaseHelper.getContext();
        final String packageName = context.getPackageName();

        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            String block_account_types = null;

            if (ai != null) {
                // The value is a comma-separated list of account types to leave out. If the key is
                // missing, block_account_types stays null and no extra conditions are added.
                block_account_types = ai.metaData.getString("com.elvavo.maaiiconnect.reject.custom.account");
            }

            // The split pattern also trims spaces around commas. For example, "a.x , b.y" becomes
            // ["a.x", "b.y"], and each entry adds " AND account_type IS NOT '<type>'" to the SQL
            // text.
            List<String> accountTypes = TextUtils.isEmpty(block_account_types) ? Lists.<String>newArrayList() : Arrays.asList(block_account_types.split("\\s*,\\s*"));

            for (String type : accountTypes) {
                selectionBuilder.append(" AND ")
                        .append("account_type")
                        .append(" IS NOT '")
                        .append(type)
                        .append("'");
            }
        } catch (Exception e) {
            // Any failure here, including a null metaData bundle, is logged, and the query still
            // runs without the custom account-type conditions.
            ElvavoLog.error("Handle account type blacklist error", e);
        }

        String selection = selectionBuilder.toString();
        ElvavoLog.debug("nativeContactQuery : " + selection);
        // The cursor comes straight from the resolver and the caller must close it. Unlike the
        // local queries, it is not moved to its first row.
        return context.getContentResolver().query(allContacts, projection, selection, selectionArray.toArray(new String[0]), sortOrder);
    }

    /**
     * Returns suggested profiles that match the caller's filter and whose jid is not already in
     * the ElvavoUser table.
     */
    public static Cursor querySuggestedProfiles(String selection, String[] selectionArgs, String sortOrder, String limit) {
        StringBuilder newSelection = new StringBuilder();
        // The caller's selection is joined with AND without extra parentheses, so an
        // unparenthesized OR inside it binds more loosely than the added jid condition.
        if (!Strings.isNullOrEmpty(selection)) {
            newSelection.append(selection).append(" AND ");
        }

        // The column is qualified with the SuggestedProfile table name, so jid refers to the outer
        // table and not to the subquery over ElvavoUser.
        newSelection.append(ElvavoTable.SuggestedProfile.getTableName()).append(".")
                .append("jid")
                .append(" NOT IN")
                .append(" ( ")
                .append("SELECT ")
                .append("jid")
                .append(" FROM ")
                .append(ElvavoTable.ElvavoUser.getTableName())
                .append(" )");

        return queryTable(ElvavoTable.SuggestedProfile, null, newSelection.toString(), selectionArgs, null, null, sortOrder, limit);
    }
}
