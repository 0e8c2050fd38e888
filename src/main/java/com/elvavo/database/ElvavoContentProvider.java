/*
 * Answers read-only queries over the app's SQLite tables by URI, with one table URI and one
 * single-row URI per ElvavoTable constant. A static UriMatcher maps a table path to an even code
 * and a path with a numeric id to the next odd code. query turns that code back into a table name
 * through getTablePath and an optional row id through getRecordId. insert, update and delete
 * change nothing. Separately, scheduleNotify batches change notifications: URIs gather in a set,
 * and one task submitted to ServiceExecutor notifies them all.
 */
package com.elvavo.database;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.google.common.collect.Sets;
import com.elvavo.ElvavoLog;
import com.elvavo.utils.ServiceExecutor;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class ElvavoContentProvider extends ContentProvider {

    private static final String logTag = ElvavoContentProvider.class.getSimpleName();
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // The codes come from ElvavoTable. For ChatMessage, with ordinal 1, "ChatMessage" matches
        // code 2 and "ChatMessage/5" matches code 3.
        for (ElvavoTable table : ElvavoTable.values()) {
            uriMatcher.addURI("com.elvavo.database.maaiicontentprovider", table.getPath(), table.getCode());
            uriMatcher.addURI("com.elvavo.database.maaiicontentprovider", table.getPathForId(), table.getCodeForId());
        }
    }
    
    /**
     * URIs waiting for the next notify run. The set is copy-on-write, so scheduleNotify can add
     * while the runnable iterates.
     */
    private Set<Uri> pendingUris = Sets.newCopyOnWriteArraySet();
    /**
     * True from the moment a run is submitted until that run finishes, so scheduleNotify submits
     * only while no run is pending.
     */
    private AtomicBoolean notifyScheduled = new AtomicBoolean(false);
    
    private final Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {
            // A provider built without a Context has no resolver, so its URIs are logged and
            // cleared but not notified.
            for (Uri uri : pendingUris) {
                if (contentResolver != null) {
                    contentResolver.notifyChange(uri, null);
                }
                ElvavoLog.info(logTag, "notifyChange for " + uri.toString());
            }
            pendingUris.clear();
            // The flag is reset after the set is cleared, so the next scheduleNotify submits a
            // fresh run.
            notifyScheduled.set(false);
        }
    };
    
    private final ContentResolver contentResolver;
    
    public ElvavoContentProvider(Context context) {
        // Only instances built with a Context can send change notifications, through this
        // resolver.
        contentResolver = context.getContentResolver();
    }

    /**
     * The constructor Android uses for the provider the manifest declares; that instance answers
     * queries only and sends no change notifications.
     */
    public ElvavoContentProvider() {
        contentResolver = null;
    }
    
    @Override
    public boolean onCreate() {
        ElvavoLog.info(logTag, "onCreate");
        return true;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public synchronized String getType(Uri uri) {
        String type = null;
        // Even codes give the directory type and odd codes give the item type. For example, code 3
        // gives "vnd.android.cursor.item/ChatMessage".
        int code = uriMatcher.match(uri);
        try {
            ElvavoTable table = ElvavoTable.fromCode(code);
            boolean isDir = ElvavoTable.isContentDirType(code);
            type = isDir ? table.getContentType() : table.getContentItemType();
        } catch (IllegalArgumentException e) {
            ElvavoLog.error("ElvavoConnect", e.getMessage(), e);
        }
        return type;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * For a single-row URI, "_id=?" is appended and the id becomes the last bind argument. For
     * example, selection "name=?" with args ["a"] on ChatMessage/5 becomes "(name=?) AND _id=?" with
     * ["a","5"].
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        String sqlSelection = selection;
        String[] sqlSelectionArgs = selectionArgs;
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        try {
            // getRecordId throws IllegalArgumentException for a URI the matcher does not know. The
            // exception is logged here and rethrown to the caller.
            queryBuilder.setTables(getTablePath(uri));
            final String recordId = getRecordId(uri);
            if (recordId != null) {
                if (selection != null) {
                    sqlSelection = "(" + selection + ") AND _id=?";
                    // append the record id to the given selection arguments
                    String[] givenArgs = selectionArgs == null ? new String[0] : selectionArgs;
                    sqlSelectionArgs = Arrays.copyOf(givenArgs, givenArgs.length + 1);
                    sqlSelectionArgs[givenArgs.length] = recordId;
                } else {
                    sqlSelection = "_id=?";
                    sqlSelectionArgs = new String[] { recordId };
                }
            }
        } catch (IllegalArgumentException e) {
            ElvavoLog.error("ElvavoConnect", e.getMessage(), e);
            throw e;
        }

        // Reads go to the readable database, with no GROUP BY or HAVING.
        Cursor result = queryBuilder.query(ElvavoDatabaseHelper.getReadableDb(), projection,
                sqlSelection, sqlSelectionArgs, null, null, sortOrder);
        // The cursor is moved to its first row before it is returned.
        if (result != null && !result.isClosed())
            result.moveToFirst();
        return result;
    }

    protected synchronized String getTablePath(Uri uri) {
        String path = null;
        int code = uriMatcher.match(uri);
        try {
            path = ElvavoTable.fromCode(code).getPath();
        } catch (Exception e) {
            ElvavoLog.error("ElvavoConnect", e.getMessage(), e);
        }
        return path;
    }

    /**
     * Even codes are table URIs and give null. Odd codes give the last path segment, such as "5"
     * for ChatMessage/5.
     */
    protected synchronized String getRecordId(Uri uri) {
        String id = null;
        int code = uriMatcher.match(uri);
        if (UriMatcher.NO_MATCH == code) {
            throw new IllegalArgumentException("Unkown URI:" + uri);
        }
        final boolean isDir = (code % 2 == 0);
        if (!isDir) {
            id = uri.getLastPathSegment();
        }
        return id;
    }

    /**
     * The set ignores duplicates, so a URI scheduled twice before a run is notified once. Only the
     * caller that flips notifyScheduled from false submits the runnable.
     */
    protected void scheduleNotify(Uri uri) {
        if (!pendingUris.contains(uri)) {
            pendingUris.add(uri);
        }
        
        if (notifyScheduled.compareAndSet(false, true)) {
            ServiceExecutor.submit(notifyRunnable);
        }
    }
}
