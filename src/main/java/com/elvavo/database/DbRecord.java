package com.elvavo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.elvavo.ElvavoLog;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Semaphore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class represents one piece of table object
 *
 */
public abstract class DbRecord implements Cloneable {
    /**
     * Tag for logs written by this class.
     */
    private final static String logTag = DbRecord.class.getSimpleName();

    public static final ElvavoTable TABLE = null;

    /**
     * One fair permit guards savedValues, dirtyValues and threadChanges. The commit and read paths
     * are not synchronized, so the permit, not the monitor, is what keeps them apart from the
     * synchronized writers.
     */
    private Semaphore lock = new Semaphore(1, true);

    /**
     * Holds the values takeChangedValues handed out, keyed by the id of the taking thread, until
     * that same thread calls markCommitted or markCommitFailed. A thread holds at most one entry,
     * and taking again before marking replaces it.
     */
    private final ConcurrentMap<Long, ContentValues> threadChanges =
            Maps.newConcurrentMap();
    /**
     * Set only by the constructor and by clone. When true, setValue, markSaved, markCommitted and
     * markCommitFailed throw.
     */
    private boolean readOnly = false;

    /**
     * Contains what values we knew was saved in the DB.
     */
    protected ContentValues savedValues = new ContentValues();
    /**
     * This is a table to put any dirty value, could be in any format.
     */
    protected ContentValues dirtyValues = new ContentValues();

    protected DbRecord(boolean readOnly) {
        this.readOnly = readOnly;
    }

    protected DbRecord() {
        this(false);
    }

    /**
     * Returns a read-only copy with its own savedValues and dirtyValues. The shallow super.clone
     * leaves lock and threadChanges shared with this record, so reads on the copy wait on the same
     * permit.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        DbRecord instance = (DbRecord) super.clone();
        instance.readOnly = true;
        instance.savedValues = new ContentValues(this.savedValues);
        instance.dirtyValues = new ContentValues(this.dirtyValues);
        return instance;
    }

    public abstract ElvavoTable getTable();

    public Uri getContentUri() {
        return getTable().getContentUri();
    }

    public String getTableName() {
        return getTable().getTableName();
    }

    /**
     * Returns -1 when no "_id" is known. A non-numeric "_id" makes parseLong throw
     * NumberFormatException.
     */
    public long getId() {
        String val = readValue("_id");
        return null == val ? -1 : Long.parseLong(val);
    }

    /**
     * Writes straight into savedValues, without the permit or the readOnly check. This is where
     * the row id returned by an insert is stored.
     */
    protected void setId(long id) {
        savedValues.put("_id", id);
    }

    public boolean isNew() {
        return -1 == getId();
    }

    public boolean isNewRecord() {
        return isNew();
    }

    protected static String idWhereClause() {
        return "_id=?";
    }

    protected static String[] idWhereArgs(long id) {
        return new String[]{String.valueOf(id)};
    }

    /**
     * Get all dirty entries in the dirty key values. This set cannot be modified.
     */
    @Nonnull
    public Set<Map.Entry<String, Object>> getDirtyEntries() {
        // The wrapper itself copies nothing and takes no lock.
        return Collections.unmodifiableSet(dirtyValues.valueSet());
    }

    /**
     * Read value from this DB record
     * This method is thread-safe
     */
    @Nullable
    protected String readValue(@Nonnull String key) {
        // Lookup order is dirty values, then values any thread has taken for a commit, then saved
        // values, so a value stays visible while its commit is in flight. Returns null for an
        // absent key, for a stored null, or when the permit could not be taken.
        String value = null;
        boolean success = false;
        // Makes two attempts at the permit. If both are interrupted the read gives up and returns
        // null, and the thread's interrupt flag is left cleared.
        for (int i = 1; i >= 0; i--) {
            try {
                lock.acquire();
            } catch (InterruptedException e) {
                continue;
            }
            success = true;
            break;
        }
        if (success) {
            try {
                // If we have pending changes which is not yet committed to DB, this is the value we should get
                if (dirtyValues.containsKey(key)) {
                    value = dirtyValues.getAsString(key);
                } else {
                    // Now, we should see if any thread has this key yet to be committed.
                    boolean isFound = false;
                    // When several threads hold the key, the first one met in the map's iteration
                    // wins, and that order is not fixed.
                    for (ContentValues cv : threadChanges.values()) {
                        if (cv.containsKey(key)) {
                            isFound = true;
                            value = cv.getAsString(key);
                            break;
                        }
                    }
                    if (!isFound) {
                        //just read the value from saved values.
                        value = savedValues.getAsString(key);
                    }
                }
            } finally {
                lock.release();
            }
        } else {
            ElvavoLog.wtf("Interrupting read! Nothing will be read.");
        }
        return value;
    }

    @Nullable
    protected String getStringValue(@Nonnull String key) {
        return readValue(key);
    }

    protected int getInt(@Nonnull String key, int def) {
        Integer result = getIntegerOrNull(key);
        return (null != result) ? result : def;
    }

    @Nullable
    protected Integer getIntegerOrNull(@Nonnull String key) {
        Integer val = null;
        String valStr = readValue(key);
        // An empty string gives null here. The other getters pass it to the parser, which throws;
        // that is logged and also gives null.
        if (!Strings.isNullOrEmpty(valStr) && null != valStr) {
            try {
                // Integer.valueOf rejects decimals, so "3.5" reads as null.
                val = Integer.valueOf(valStr);
            } catch (Exception e) {
                ElvavoLog.error("What are you reading?", e);
            }
        }
        return val;
    }

    @Nullable
    protected Long getLongOrNull(@Nonnull String key) {
        Long val = null;
        String valStr = readValue(key);
        if (null != valStr) {
            try {
                val = Long.valueOf(valStr);
            } catch (Exception e) {
                ElvavoLog.error("What are you reading?", e);
            }
        }
        return val;
    }

    protected float getFloat(@Nonnull String key, float def) {
        Float result = getFloatOrNull(key);
        return (null != result) ? result : def;
    }

    @Nullable
    protected Float getFloatOrNull(@Nonnull String key) {
        Float result = null;
        String valStr = readValue(key);
        if (null != valStr) {
            try {
                result = Float.parseFloat(valStr);
            } catch (Exception e) {
                ElvavoLog.error("What are you reading?", e);
            }
        }
        return result;
    }

    protected double getDouble(@Nonnull String key, double def) {
        Double result = getDoubleOrNull(key);
        return (null != result) ? result : def;
    }

    @Nullable
    protected Double getDoubleOrNull(@Nonnull String key) {
        Double result = null;
        String valStr = readValue(key);
        if (null != valStr) {
            try {
                result = Double.parseDouble(valStr);
            } catch (Exception e) {
                ElvavoLog.error("What are you reading?", e);
            }
        }
        return result;
    }

    /**
     * @throws UnsupportedOperationException if ID is tried to be manually set, or object is set as readonly
     */
    protected final synchronized void setValue(@Nonnull String key, @Nullable Object val) {
        // The write is skipped when val equals the current value, looked up in the same order as
        // readValue, so re-setting an unchanged value leaves no dirty entry. "_id" is refused
        // because row ids come only from setId.
        if (readOnly) {
            throw new UnsupportedOperationException("This object is read-only!");
        }
        if ("_id".equals(key)) {
            throw new UnsupportedOperationException("Manually set DB object ID is not allowed!");
        }

        boolean locked = false;
        for (int i = 1; i >= 0; i--) {
            try {
                lock.acquire();
            } catch (InterruptedException e) {
                continue;
            }
            locked = true;
            break;
        }
        if (locked) {
            try {
                // Let's see whether any of the threads have this key that has not been committed to DB
                String savedValue = dirtyValues.getAsString(key);
                if (null == savedValue && !dirtyValues.containsKey(key)) {
                    // getAsString returns null both for a missing key and for a stored null, so
                    // containsKey tells a stored null in dirtyValues apart and ends the search.
                    for (ContentValues cv : threadChanges.values()) {
                        savedValue = cv.getAsString(key);
                        if (null != savedValue) {
                            break;
                        }
                    }
                }

                // Seems like no one has it, let's just look at what is in our DB.
                if (null == savedValue && !dirtyValues.containsKey(key)) {
                    savedValue = savedValues.getAsString(key);
                }

                if (null != savedValue && null != val) {
                    if (val instanceof String) {
                        if (((String) val).equals(savedValue)) {
                            return;
                        }
                    } else if (val instanceof Boolean) {
                        // Booleans are compared against the stored 1 or 0, so saved "1" equals
                        // true. Stored text that is not an integer makes parseInt throw
                        // NumberFormatException out of setValue; the finally still releases the
                        // permit.
                        int intVal = Integer.parseInt(savedValue);
                        boolean boolVal = (intVal != 0);
                        if (val.equals(boolVal)) {
                            return;
                        }
                    } else if (val instanceof Number) {
                        // Numbers compare as doubles, so saved "5" equals 5, 5L and 5.0f, and no
                        // write happens.
                        double dbld = Double.parseDouble(savedValue);
                        if (((Number) val).doubleValue() == dbld) {
                            return;
                        }
                    }
                } else if (null == savedValue && null == val) {
                    return;
                }

                if (val == null) {
                    dirtyValues.putNull(key);
                } else if (val instanceof Boolean) {
                    // Booleans are stored as 1 or 0, which is the form the comparison above parses
                    // back.
                    int intval = (Boolean) val ? 1 : 0;
                    dirtyValues.put(key, intval);
                } else if (val instanceof Long) {
                    dirtyValues.put(key, (Long) val);
                } else if (val instanceof Integer) {
                    dirtyValues.put(key, (Integer) val);
                } else if (val instanceof Double) {
                    dirtyValues.put(key, (Double) val);
                } else if (val instanceof Float) {
                    dirtyValues.put(key, (Float) val);
                } else if (val instanceof Short) {
                    dirtyValues.put(key, (Short) val);
                } else if (val instanceof Byte) {
                    dirtyValues.put(key, (Byte) val);
                } else if (val instanceof String) {
                    dirtyValues.put(key, (String) val);
                } else if (val instanceof byte[]) {
                    dirtyValues.put(key, (byte[]) val);
                } else {
                    // An unsupported type is only logged; no dirty entry is written.
                    ElvavoLog.error(logTag, "NOT FOUND CORRECT TYPE:" + val.getClass().getName());
                }
            } finally {
                lock.release();
            }
        } else {
            ElvavoLog.wtf("Interrupting write! Nothing will be written.");
        }
    }

    /**
     * Replaces every dirty value with the given entries. RecordManager.fromCursor uses this to
     * move unsaved edits from a cached instance onto a freshly loaded one.
     */
    protected synchronized void markSaved(ContentValues values) {
        if (readOnly) {
            throw new UnsupportedOperationException("This object is read-only!");
        }
        boolean locked = false;
        for (int i = 1; i >= 0; i--) {
            try {
                lock.acquire();
            } catch (InterruptedException e) {
                continue;
            }
            locked = true;
            break;
        }
        if (locked) {
            try {
                dirtyValues.clear();
                dirtyValues.putAll(values);
            } finally {
                lock.release();
            }
        } else {
            ElvavoLog.wtf("Interrupting markSaved! Nothing will be marked as saved.");
        }
    }

    /**
     * Copies the cursor's current row into the saved values.
     */
    public final synchronized void loadFromCursor(@Nonnull Cursor cursor) {
        // Takes no permit and writes only savedValues. The cursor must be on a row; a cursor past
        // the last row leaves the record unchanged.
        if (!cursor.isAfterLast()) {
            DatabaseUtils.cursorRowToContentValues(cursor, savedValues);
        }
    }

    /**
     * Check whether this object supports fast insert which will use the pre-compiled SQLiteStatement to
     * insert to DB.
     *
     * @return true if fast insert is supported
     */
    public boolean supportsFastInsert() {
        return false;
    }

    /**
     * Resets the pre-compiled insert statement after a failed fast insert.
     */
    public void resetInsertStatement() {

    }

    public SQLiteStatement getInsertStatement() {
        return null;
    }

    public String[] getInsertColumns() {
        return null;
    }

    /**
     * Inserts with the pre-compiled statement.
     * The columns returned by the getInsertColumns method have to follow
     * the statement's sequence.
     */
    protected long insertFast() {
        // Returns -1 when there is no compiled statement. Values are bound by position, starting
        // at 1, in getInsertColumns order, each as text or null. insertRecord has already moved
        // the dirty values into threadChanges, and readValue still finds them there.
        long id = -1;

        SQLiteStatement insert = getInsertStatement();
        if (insert == null) {
            ElvavoLog.error("insert statement is null");
            return id;
        }

        insert.clearBindings();
        int iInd = 0;
        for (String column : getInsertColumns()) {
            String colval = readValue(column);
            if (colval != null) {
                insert.bindString(++iInd, colval);
            } else {
                insert.bindNull(++iInd);
            }
        }

        id = insert.executeInsert();
        return id;
    }

    /**
     * Returns the live map, not a copy, and reads it without the permit.
     */
    protected final ContentValues getDirtyValues() {
        return dirtyValues;
    }

    /**
     * If there are any changes to this object, it needs to be reflected in the
     * DB.  This will return the changes which is interpreted to
     * DB. This can be called in parallel.
     *
     * @return the changed key-value pairs.  The size is 0 if
     * there is no modifications.
     */
    @Nonnull
    protected final ContentValues takeChangedValues() {
        // Moves every dirty value into a map recorded under the current thread id and returns that
        // same map. The caller must finish with markCommitted or markCommitFailed on the same
        // thread, or the values stay in threadChanges and never reach savedValues. With no dirty
        // values nothing is recorded and an empty map is returned.
        ContentValues result = new ContentValues();
        // The changes handed out here stay visible to readers until this thread
        // marks the commit as done or failed, as there can still be a rollback.
        boolean locked = false;
        for (int i = 1; i >= 0; i--) {
            try {
                lock.acquire();
            } catch (InterruptedException e) {
                continue;
            }
            locked = true;
            break;
        }
        if (locked) {
            try {
                // We will add the changes to the list of changes that has been made by this thread.
                // This is to check whenever someone calls readValue and this key is still within this
                // transaction, we will not return the "outdated" value.
                long id = Thread.currentThread().getId();
                result.putAll(dirtyValues);
                if (result.size() > 0) {
                    threadChanges.put(id, result);
                    // clean up the dirty values
                    for (Map.Entry<String, Object> entry : result.valueSet()) {
                        dirtyValues.remove(entry.getKey());
                    }
                }
            } finally {
                lock.release();
            }
        } else {
            ElvavoLog.wtf("Interrupting getChangedContentValuesForDbCommit!");
        }
        return result;
    }

    /**
     * If the db change is committed, the changes has been made persistent
     * and it will be moved to saveValues.
     * This method is thread safe.
     */
    public final void markCommitted() {
        // Acts only on the changes this thread took. With none, nothing changes and no listener is
        // told.
        if (readOnly) {
            throw new UnsupportedOperationException("This object is read-only!");
        }
        boolean locked = false;
        for (int i = 1; i >= 0; i--) {
            try {
                lock.acquire();
            } catch (InterruptedException e) {
                continue;
            }
            locked = true;
            break;
        }
        if (locked) {
            try {
                long id = Thread.currentThread().getId();
                ContentValues committedChanges = threadChanges.remove(id);
                //Only notify if there's any commited changes
                if (null != committedChanges && committedChanges.size() > 0) {
                    // Broadcast the changes on a read-only copy so listeners cannot change this object.
                    if (hasListeners()) {
                        DbRecord changed;
                        try {
                            // The copy is made before savedValues is updated. Its savedValues
                            // therefore hold the old values, and its dirtyValues hold the
                            // committed keys with their new values.
                            changed = (DbRecord) this.clone();
                            changed.dirtyValues.clear();
                            changed.dirtyValues.putAll(committedChanges);
                        } catch (CloneNotSupportedException e) {
                            changed = null;
                            ElvavoLog.wtf("Not possible that the object cannot be clone!!!");
                        }

                        RecordBroadcaster.getInstance().enqueue(changed);
                    }
                    savedValues.putAll(committedChanges);
                    // committedChanges is the very map takeChangedValues returned, so this also
                    // empties the caller's reference to it.
                    committedChanges.clear();
                }
            } finally {
                lock.release();
            }
        } else {
            ElvavoLog.wtf("Interrupting markSaved! Nothing will be marked as saved.");
        }
    }

    /**
     * If this manage object couldn't be committed for some reason, we will have to put the dirty values
     * from the thread change back into the dirty values list.
     */
    public final void markCommitFailed() {
        // Puts the values this thread took back into dirtyValues so the next save retries them. A
        // thread that took nothing changes nothing.
        if (readOnly) {
            throw new UnsupportedOperationException("This object is read-only!");
        }
        boolean locked = false;
        for (int i = 1; i >= 0; i--) {
            try {
                lock.acquire();
            } catch (InterruptedException e) {
                continue;
            }
            locked = true;
            break;
        }
        if (locked) {
            try {
                long id = Thread.currentThread().getId();
                ContentValues failedChanged = threadChanges.remove(id);
                if (null != failedChanged) {
                    ContentValues merged = new ContentValues(failedChanged);
                    merged.putAll(dirtyValues);
                    dirtyValues.clear();
                    dirtyValues.putAll(merged);
                }
            } finally {
                lock.release();
            }
        } else {
            ElvavoLog.wtf("Interrupting markSaveFailed! Cannot mark save failed!");
        }
    }

    /**
     * Like getDirtyCount, this reads dirtyValues without the permit and ignores values already
     * taken for a commit in flight.
     */
    public boolean hasPendingValue(String key) {
        return dirtyValues.containsKey(key);
    }

    public int getDirtyCount() {
        return dirtyValues.size();
    }

    private boolean hasListeners() {
        return !getTable().mListeners.isEmpty();
    }


    /**
     * Do any type of POJO mapping to final value for this table record.
     * <p/>
     * The resulting list might be empty if there is no data in the database.
     */
    @Nonnull
    public static <T extends DbRecord> List<T> fromCursor(@Nonnull ElvavoTable tbl, @Nullable Cursor cursor) {
        // Reads from the first row whatever the cursor's position, and leaves the cursor open. A
        // null or closed cursor, or any exception while mapping a row, gives an immutable empty
        // list and drops the rows already read.
        Preconditions.checkNotNull(tbl);
        List<T> result = Collections.emptyList();
        if ((cursor == null) || cursor.isClosed()) {
            return result;
        }
        try {
            result = Lists.newArrayListWithExpectedSize(cursor.getCount());
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                @SuppressWarnings("unchecked")
                T ret = (T) DatabaseFactory.newTableObjectFromCursor(tbl, cursor);
                result.add(ret);
            }
        } catch (Exception e) {
            result = Collections.emptyList();
        }
        return result;
    }

    protected static SQLiteStatement compileInsertStatement(SQLiteDatabase db, String tableName, String[] columns) {
        // Columns {"a","b"} on table t give "insert into t (a,b) values (?,?)". Names are joined
        // as given, and null is returned if compiling fails.
        String colNm = "";
        String answers = "";
        for (int i = 0; i < columns.length; i++) {
            if (i + 1 == columns.length) {
                colNm += columns[i];
                answers += "?";
            } else {
                colNm += columns[i] + ",";
                answers += "?,";
            }
        }
        String insQry = String.format("insert into %1$s (%2$s) values (%3$s)", tableName, colNm, answers);
        SQLiteStatement prepState = null;
        try {
            prepState = db.compileStatement(insQry);
        } catch (Exception e) {
            ElvavoLog.error("compile statement failed:" + insQry, e);
        }
        return prepState;
    }
}
