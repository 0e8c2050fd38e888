/*
 * Keeps contact rows in an in-memory SQLite table made in onCreate. Every query, insert, update
 * and delete goes to that single table whatever the URI, so callers' selections must use the
 * table's column names. add gives each new contact the next contact id. Each value is stored as
 * its own row: one mobile-number row per contact, plus any email rows added under the same id.
 */
package com.m800.sdk.contact;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * The phone's address book for the tests (Robolectric has no contacts provider): the Data rows the
 * SDK's address-book sync reads (contact id, kind, display name, value, version, account). Register it with
 * Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY).
 */
public class AddressBook extends ContentProvider {

    private SQLiteDatabase db;

    /** Adds a contact with one mobile number; returns its contact id. */
    public long add(String name, String number) {
        // The next id is one above the largest present, or 1 on an empty table; e.g. after
        // contacts 1 and 2 it gives 3.
        long id = db.compileStatement("SELECT IFNULL(MAX(contact_id), 0) + 1 FROM data").simpleQueryForLong();
        add(id, Phone.CONTENT_ITEM_TYPE, name, number);
        return id;
    }

    /** Adds an email address to a contact. */
    public void addEmail(long id, String name, String email) {
        add(id, Email.CONTENT_ITEM_TYPE, name, email);
    }

    private void add(long id, String mimetype, String name, String value) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.CONTACT_ID, id);
        values.put(ContactsContract.Data.MIMETYPE, mimetype);
        values.put(ContactsContract.Data.DISPLAY_NAME, name);
        values.put(ContactsContract.Data.DATA1, value);
        // Every row gets version 1 and the same account type; adding an email row leaves the
        // versions of the contact's existing rows unchanged.
        values.put(ContactsContract.RawContacts.VERSION, 1);
        values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.google");
        insert(ContactsContract.Data.CONTENT_URI, values);
    }

    @Override
    public boolean onCreate() {
        // create(null) makes an in-memory database, so its rows last only as long as this provider
        // instance.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, mimetype TEXT,"
                + " display_name TEXT, data1 TEXT, version INTEGER, account_type TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("data");
        // The caller's projection, selection, arguments and sort order pass through unchanged,
        // with no grouping.
        return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The row id from the insert is appended to the URI given; SQLiteDatabase.insert returns
        // -1 on failure, which then ends up in the URI.
        return ContentUris.withAppendedId(uri, db.insert("data", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("data", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("data", values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
