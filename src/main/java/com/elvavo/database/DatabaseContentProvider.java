/*
 * Sends content-provider writes to the SQLite table named by the Uri, using the shared writable
 * database from ElvavoDatabaseHelper. Insert, bulkInsert, update and delete are synchronized, so
 * these writes run one at a time and each schedules a change notification for its Uri. For update
 * and delete, a record id in the Uri is added to the WHERE clause. Bulk inserts and batches run in
 * one transaction, so an exception rolls back the whole group.
 */
package com.elvavo.database;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteTransactionListener;
import android.net.Uri;

import com.elvavo.ElvavoLog;

import java.util.ArrayList;
import java.util.Arrays;

class DatabaseContentProvider extends ElvavoContentProvider {
    DatabaseContentProvider(Context context) {
        super(context);
    }
    
    /**
     * Returns the new row's Uri, or null when insertRecord reports -1; only a row reported as
     * written triggers a notification.
     */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
    	Uri newItem = null;
    	long id = insertRecord(uri, values);
    	
		if (-1 != id) {
			scheduleNotify(uri);
			newItem = ContentUris.withAppendedId(uri, id);
		}
		
    	return newItem;
    }
    
    /**
     * A Uri rejected by getTablePath is logged and rethrown. CONFLICT_IGNORE skips a row that
     * clashes with a unique column instead of failing. No notification is scheduled here, which
     * lets bulkInsert notify only once.
     */
    public synchronized long insertRecord(Uri uri, ContentValues values) {
    	String table = null;
    	
    	try {
			table = getTablePath(uri);
		} catch (IllegalArgumentException e) {
			ElvavoLog.error("ElvavoConnect", e.getMessage(), e);
			throw e;
		}
    	
    	SQLiteDatabase db = ElvavoDatabaseHelper.getWritableDb();
		return db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);    	
    }
    
    @Override
    public synchronized int bulkInsert(final Uri uri, ContentValues[] values) {
        int result = 0;

        SQLiteDatabase db = ElvavoDatabaseHelper.getWritableDb();
        // The notification is tied to commit, so a call that throws and rolls back notifies
        // nobody, and 100 rows produce one notification.
        SQLiteTransactionListener transactionListener = new SQLiteTransactionListener()
        {
            @Override
            public void onBegin() {
            }

            @Override
            public void
            onCommit() {
            	scheduleNotify(uri);
            }

            @Override
            public void onRollback() {
            }
        };
        db.beginTransactionWithListener(transactionListener);
        
        try {
        	for (int i = 0; i < values.length; i++) {
        		// Counts only rows not reported as -1: for 5 values where 2 come back as -1,
        		// result is 3.
        		if (-1 != insertRecord(uri, values[i])) {
        			result++;
        		}
        	}
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return result;
    }
    
	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		int count;
		String table = null;
		String id = null;
		
		try {
			table = getTablePath(uri);
			id = getRecordId(uri);
		} catch (IllegalArgumentException e) {
			ElvavoLog.error("ElvavoConnect", e.getMessage(), e);
			throw e;
		}
		
		// A record id in the Uri narrows the match. Example: "read=?" with ["1"] and id "5"
		// becomes "(read=?) AND _id=?" with ["1","5"]. Without selectionArgs, the selection is
		// replaced by the id match alone.
		if (null != id) {
			if (null != selection && null != selectionArgs) {
				selection = "(" + selection + ") AND _id=?";
				// duplicates array length. fill in new string.
				selectionArgs = Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
				selectionArgs[selectionArgs.length - 1] = id;

			} else {
				selection = "_id=?";
				selectionArgs = new String[] { id };
			}
		}
		
		//	Delete the items
		SQLiteDatabase db = ElvavoDatabaseHelper.getWritableDb();
		// An SQLiteException is logged and reported as 0 rows instead of propagating. When delete
		// returns normally, the notification is scheduled even for 0 rows.
		try {
			count = db.delete(table, selection, selectionArgs);
			scheduleNotify(uri);
		} catch (SQLiteException e) {
			ElvavoLog.error(e.toString());
			count = 0;
		}
		return count;
	}
	
	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String table = null;
		String id = null;
		
		try {
			table = getTablePath(uri);
			id = getRecordId(uri);		
		} catch (IllegalArgumentException e) {
			ElvavoLog.error("ElvavoConnect", e.getMessage(), e);
			throw e;
		}
		
		if (null != id) {
			if (null != selection && null != selectionArgs) {
				selection = "(" + selection + ") AND _id=?";
				// duplicates array length. fill in new string.
				selectionArgs = Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
				selectionArgs[selectionArgs.length - 1] = id;

			} else {
				selection = "_id=?";
				selectionArgs = new String[] { id };
			}
		}
		
		// Update the items
		SQLiteDatabase db = ElvavoDatabaseHelper.getWritableDb();
		// CONFLICT_REPLACE lets an update that collides on a unique column replace the conflicting
		// row. Unlike delete, an SQLiteException here reaches the caller.
		int count = db.updateWithOnConflict(table, values, selection, selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
		scheduleNotify(uri);
		return count;
	}
	
    /**
     * If super.applyBatch throws, setTransactionSuccessful is skipped and endTransaction discards
     * what the batch wrote. This method is not synchronized.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
     
        SQLiteDatabase db = ElvavoDatabaseHelper.getWritableDb();
    
        db.beginTransaction();
        try {
        	ContentProviderResult[] result = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }
}
