/*
 * Keeps the in-memory records of the database tables and writes their changes back. Loaded or
 * tracked rows live in a cache keyed by each row's content URI, and records without a row id wait
 * in a pending set. Queries load rows through ContactQueries and pass them to fromCursor, which
 * swaps the fresh objects into the cache. saveAll writes every cached and pending record in one
 * transaction. It then calls markCommitted or markCommitFailed on each cached record from the same
 * thread, because DbRecord keys taken-but-unconfirmed changes by thread id.
 */
package com.elvavo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.elvavo.ElvavoLog;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class RecordManager {
    /**
     * Created on first use and shared by all instances; updateRows, deleteRows and the change
     * notifications in saveAll go through it.
     */
    private static volatile DatabaseContentProvider databaseHelper = null;
    /**
     * Holds one object per row, keyed by getContentUriForID of its id; fromCursor replaces an
     * entry with the freshly loaded object.
     */
    private final Map<Uri, DbRecord> cache = Maps.newConcurrentMap();
    /**
     * Records whose id is still -1; saveAll moves each one it manages to insert into the cache
     * under its new id.
     */
    private final Set<DbRecord> pendingInserts = Sets.newHashSet();

    public RecordManager() {

    }

    private static DatabaseContentProvider getDatabaseHelper() {
            if (null == databaseHelper) {
                databaseHelper = new DatabaseContentProvider(ElvavoDatabaseHelper.getContext());
            }
        return databaseHelper;
    }

    public <T extends DbRecord> T create(ElvavoTable tbl) {
        return create(tbl, null);
    }

    @SuppressWarnings("unchecked")
    public <T extends DbRecord> T create(ElvavoTable tbl, Object params) {
        // The new object is only written by a later saveAll, and only if it has dirty values by
        // then, since insertRecord skips empty changes.
        DbRecord newObj = DatabaseFactory.newTableObject(tbl, params);
        pendingInserts.add(newObj);
        return (T) newObj;
    }

    public <T extends DbRecord> void track(T record) {
        // getId returns -1 while the record has no "_id", so known rows go to the cache and new
        // ones to pendingInserts.
        if (-1 != record.getId()) {
            Uri uri = record.getTable().getContentUriForID(record.getId());
            cache.put(uri, record);
        } else {
            pendingInserts.add(record);
        }
    }

    public <T extends DbRecord> void untrack(T record) {
        if (-1 != record.getId()) {
            Uri uri = record.getTable().getContentUriForID(record.getId());
            cache.remove(uri);
        } else {
            pendingInserts.remove(record);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends DbRecord> T findById(ElvavoTable tbl, long id) {
        Uri key = tbl.getContentUriForID(id);
        DbRecord result = cache.get(key);
        // On a miss only the first loaded row is used and cached; with no rows the method returns
        // null.
        if (result == null) {
            // not cached yet, load it from the database
            Cursor cr = ContactQueries.queryTableByContactId(tbl, id);
            List<DbRecord> results = DbRecord.fromCursor(tbl, cr);
            if (!results.isEmpty()) {
                result = results.get(0);
                cache.put(key, result);
            }

            if (cr != null && !cr.isClosed())
                cr.close();
        }
        return (T) result;
    }

    public <T extends DbRecord> T getObject(ElvavoTable tbl, long id) {
        return findById(tbl, id);
    }

    public int deleteById(ElvavoTable tbl, long id) {
        // The delete goes through the content provider, and the cache entry is dropped even when
        // no row matched.
        int n = deleteRows(tbl, DbRecord.idWhereClause(), DbRecord.idWhereArgs(id));
        Uri key = tbl.getContentUriForID(id);
        cache.remove(key);
        return n;
    }

    /**
     * Just query the columns in the table.
     */
    @Nonnull
    public List<String> queryColumnValues(ElvavoTable tbl, String column, String whereClause,
                                          String[] args) {
        Cursor cursor = ContactQueries.queryTableColumns(tbl, new String[]{column}, whereClause, args);
        List<String> result = Collections.emptyList();
        if ((cursor == null) || cursor.isClosed())
            return result;
        result = Lists.newArrayListWithExpectedSize(cursor.getCount());
        int index = cursor.getColumnIndex(column);
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            String value = cursor.getString(index);
            result.add(value);
        }
        cursor.close();
        return result;
    }

    @Nonnull
    public <T extends DbRecord> List<T> queryOn(SQLiteDatabase writableDb, ElvavoTable tbl, String selection, String[] args) {
        return fromCursor(ContactQueries.queryTableWhere(writableDb, tbl, selection, args), tbl);
    }

    @Nonnull
    public <T extends DbRecord> List<T> query(ElvavoTable tbl, String selection, String[] args) {
        return fromCursor(ContactQueries.queryTableWhere(tbl, selection, args), tbl);
    }

    @Nonnull
    public <T extends DbRecord> List<T> query(ElvavoTable tbl, String selection, String[] args, String sortOrder) {
        return queryOrdered(tbl, selection, args, sortOrder);
    }

    @Nonnull
    public <T extends DbRecord> List<T> queryOrdered(ElvavoTable tbl, String selection, String[] args, String sortOrder) {
        return fromCursor(ContactQueries.queryTableWhereOrdered(tbl, selection, args, sortOrder), tbl);
    }

    @Nonnull
    public <T extends DbRecord> List<T> queryOrderedLimited(ElvavoTable tbl, String selection, String[] args, String sortOrder, String limit) {
        return fromCursor(ContactQueries.queryTable(tbl, null, selection, args, null, null, sortOrder, limit), tbl);
    }

    @Nonnull
    public <T extends DbRecord> List<T> queryRange(ElvavoTable tbl, String sortOrder, int offset, int limit) {
        // Builds the LIMIT text: offset 10 and limit 20 give " 10, 20", offset 10 and limit 0 give
        // " 10, -1" (no upper bound in SQLite), offset -1 and limit 20 give "20", and neither
        // gives null.
        StringBuilder sb = new StringBuilder();
        if (offset >= 0) {
            sb.append(" ").append(offset);
        }
        if (limit > 0) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(limit);
        } else if (sb.length() > 0) {
            sb.append(", -1");
        }
        return fromCursor(ContactQueries.queryTable(tbl, null, null, null, null, null, sortOrder, (sb.length() == 0) ? null : sb.toString()), tbl);
    }

    @Nonnull
    public <T extends DbRecord> List<T> fromCursor(@Nullable Cursor cursor, @Nonnull ElvavoTable table) {
        // When a row is already cached, any unsaved edits on the old object are copied into the
        // new one with markSaved, so a reload keeps pending changes before the old object is
        // replaced.
        List<T> result = DbRecord.fromCursor(table, cursor);
        for (DbRecord obj : result) {
            Uri key = table.getContentUriForID(obj.getId());
            if (cache.containsKey(key)) {
                DbRecord uncommitted = cache.get(key);
                ContentValues values = uncommitted.getDirtyValues();
                if (values.size() > 0) {
                    obj.markSaved(values);
                }
                cache.remove(key);
            }
            cache.put(key, obj);
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return result;
    }

    protected static synchronized int updateRows(@Nonnull ElvavoTable tbl, @Nonnull ContentValues values,
                                                 String whereClause, String[] args) {
        return getDatabaseHelper().update(tbl.getContentUri(), values, whereClause, args);
    }

    protected static synchronized int deleteRows(@Nonnull ElvavoTable tbl, String whereClause,
                                                 String[] args) {
        return getDatabaseHelper().delete(tbl.getContentUri(), whereClause, args);
    }

    public boolean saveAll() {
       return saveAll(ElvavoDatabaseHelper.getWritableDb(), true);
    }

    public boolean saveAll(boolean skipNonChanges) {
        return saveAll(ElvavoDatabaseHelper.getWritableDb(), skipNonChanges);
    }

    public boolean saveAll(SQLiteDatabase db) {
        return saveAll(db, false);
    }

    /**
     * Commit all objects into database. If no writable database is available,
     * it will not save anything into the database.
     */
    public synchronized boolean saveAll(SQLiteDatabase db, boolean skipNonChanges) {
        // committed marks the records whose write hit the database; insertedPending lets a failed
        // transaction turn the records inserted here back into pending ones.
        final Set<DbRecord> committed = Sets.newHashSet();
        final Set<DbRecord> insertedPending = Sets.newHashSet();

        boolean success = false;

        // A null db falls back to the helper's writable database, and with none available nothing
        // is written and false is returned.
        if (db == null) {
            db = ElvavoDatabaseHelper.getWritableDb();
            if (db == null) {
                return success; //no writable db
            }
        }

        try {
            db.beginTransaction();

            for (DbRecord record : cache.values()) {
                if (record.isNew()) {
                    long id = insertRecord(db, record);
                    if (-1 != id) {
                        record.setId(id);
                        committed.add(record);
                    }
                } else {
                    // takeChangedValues moves the dirty values into this thread's pending changes;
                    // they stay readable and are settled in the finally block.
                    ContentValues values = record.takeChangedValues();
                    if (values.size() > 0) {
                        String whereClause = DbRecord.idWhereClause();
                        String[] whereArgs = DbRecord.idWhereArgs(record.getId());
                        int n = 0;
                        try {
                            n = db.update(record.getTableName(), values, whereClause, whereArgs);
                        } catch (Exception e) {
                            ElvavoLog.error("Error on update object : " + record, e);
                        }
                        // An update that matched no row or threw keeps the record out of
                        // committed, so its values go back to dirty afterwards.
                        if (n > 0) {
                            committed.add(record);
                        }
                    }
                }

            }

            for (DbRecord pendingInsert : pendingInserts) {
                // skipNonChanges is passed as replaceOnConflict, so with true the pending rows are
                // inserted with CONFLICT_REPLACE.
                long id = insertRecord(db, pendingInsert, skipNonChanges);
                if (-1 != id) {
                    pendingInsert.setId(id);
                    Uri key = pendingInsert.getTable().getContentUriForID(id);
                    cache.put(key, pendingInsert);
                    committed.add(pendingInsert);
                    insertedPending.add(pendingInsert);
                }
            }

            pendingInserts.clear();

            db.setTransactionSuccessful();
            success = true;

            for (DbRecord record : committed) {
                getDatabaseHelper().scheduleNotify(record.getContentUri());
            }
        } catch (Exception e) {
            ElvavoLog.error("ElvavoConnect","failed to save context...below is exception:"+ e.getMessage(), e);
        } finally {
            try {
                // A failing endTransaction switches success off, so every record takes the failure
                // path below.
                db.endTransaction();
            } catch (Exception e) {
                ElvavoLog.error("Error on end transaction on DB commit.", e);
                success = false;
            }
            if (success) {
                // markCommitted moves the taken values into the saved values and broadcasts a
                // read-only copy when the table has listeners; the rest get their taken values
                // back as dirty.
                for (DbRecord record : cache.values()) {
                    if (committed.contains(record)) {
                        record.markCommitted();
                    } else {
                        record.markCommitFailed();
                    }
                }
            } else {
                // After a rollback each cached record gets its values back. Records inserted in
                // this run lose their cache entry and id and return to pendingInserts, so the next
                // saveAll inserts them again.
                for (DbRecord record : cache.values()) {
                    record.markCommitFailed();
                }
                for (DbRecord record : insertedPending) {
                    cache.remove(record.getTable().getContentUriForID(record.getId()));
                    record.setId(-1);
                    pendingInserts.add(record);
                }
            }
        }
        return success;
    }

    private long insertRecord(SQLiteDatabase db, DbRecord record) {
        return insertRecord(db, record, false);
    }

    private long insertRecord(SQLiteDatabase db, DbRecord record, boolean replaceOnConflict) {
        // Returns -1 without writing when the record has no changes. Otherwise it tries a
        // conflict-replacing insert or the record's compiled fast insert. A failed fast insert
        // resets the statement, and any negative id falls back to a plain db.insert with the same
        // values.
        long id = -1;
        ContentValues values = record.takeChangedValues();
        //Don't commit if there's nothing to commit
        if (values.size() == 0) {
            return id;
        }

        if (replaceOnConflict) {
            id = db.insertWithOnConflict(record.getTableName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } else if (record.supportsFastInsert()) {
            try {
                id = record.insertFast();
            } catch (Exception e) {
                ElvavoLog.error("error on running fast insert, reset the insert statement and use traditional way to insert.",e);
                record.resetInsertStatement();
            }
        }

        if (id < 0) {
            try {
                id = db.insert(record.getTableName(), null, values);
            } catch (Exception e) {
                ElvavoLog.error("error on insert obj - "+record.getDirtyValues(),e);
            }
        }
        return id;
    }

    /**
     * Listeners live in each table's mListeners, which RecordBroadcaster reads for every broadcast
     * record.
     */
    public static boolean addListener(@Nonnull ElvavoTable table, @Nonnull RecordListener listener) {
        return table.mListeners.add(listener);
    }

    public static boolean removeListener(@Nonnull RecordListener listener) {
        boolean result = false;
        for (ElvavoTable table : ElvavoTable.values()) {
            // remove is evaluated before the ||, so the listener is removed from every table; the
            // result is true if any table held it.
            result = table.mListeners.remove(listener) || result;
        }
        return result;
    }

    public boolean isClean() {
        // Reports only whether anything is tracked, not whether tracked records have unsaved
        // values.
        return pendingInserts.isEmpty() && cache.isEmpty();
    }

    /**
     * Called on the broadcaster's background thread with a read-only copy whose dirty values hold
     * the committed changes.
     */
    public interface RecordListener {
        void onRecordChanged(DbRecord changed);
    }
}
