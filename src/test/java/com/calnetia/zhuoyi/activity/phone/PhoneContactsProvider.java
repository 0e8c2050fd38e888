/*
 * Keeps an in-memory contacts database behind the contacts provider interface for tests. insert
 * writes raw contacts or their data rows, query reads them back through two derived views, and
 * delete removes raw contacts together with their data. onCreate must run first, because it builds
 * the two tables every other method uses. Each raw contact stands for exactly one contact, so a
 * raw contact's id doubles as its contact id everywhere.
 */
package com.calnetia.zhuoyi.activity.phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

/**
 * The phone's contacts for the tests, as Android's contacts provider keeps them (Robolectric has
 * none): raw contacts and their data rows (name, phone numbers) are written as a contacts app
 * writes them, and read back through the Contacts and Phone tables, one contact per raw contact.
 * Register it with Robolectric.setupContentProvider(PhoneContactsProvider.class,
 * ContactsContract.AUTHORITY).
 */
public class PhoneContactsProvider extends ContentProvider {

    /**
     * Contact view: one row per raw contact. display_name is the data1 of its structured-name row,
     * or null if it has none, and has_phone_number is 1 when any phone row exists, else 0. A raw
     * contact 3 with one name row and two phone rows yields a single row (3, its name, 1).
     */
    private static final String CONTACTS = "(SELECT r._id AS _id,"
            + " (SELECT data1 FROM data WHERE raw_contact_id = r._id AND mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "') AS display_name,"
            + " EXISTS (SELECT 1 FROM data WHERE raw_contact_id = r._id AND mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number"
            + " FROM raw_contacts r)";
    /**
     * Phone view: only phone-typed data rows, with raw_contact_id exposed again as contact_id so
     * phones line up with the contact view's _id.
     */
    private static final String PHONES = "(SELECT _id, data1, data2, data3, raw_contact_id, raw_contact_id AS contact_id FROM data"
            + " WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "')";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so each provider instance starts empty and
        // nothing outlives it.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
                + " data1 TEXT, data2 TEXT, data3 TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        // Only the exact phone URI reads phones. Any other URI, including a contact URI with an id
        // appended, reads the whole contact view, and only the selection narrows it.
        builder.setTables(uri.equals(Phone.CONTENT_URI) ? PHONES : CONTACTS);
        return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        boolean raw = uri.equals(ContactsContract.RawContacts.CONTENT_URI);
        // The appended id is db.insert's row id. For raw contacts, naming account_name as the null
        // column lets an empty ContentValues still add a row.
        return ContentUris.withAppendedId(uri, db.insert(raw ? "raw_contacts" : "data", raw ? "account_name" : null, values));
    }

    /** Raw contacts by contact id (the same here), with their data rows. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Contact ids equal raw contact ids here, so renaming the column lets one clause and one
        // argument array serve both deletes.
        String where = selection.replace(ContactsContract.RawContacts.CONTACT_ID, "_id");
        // Data rows go first, while their raw contacts still exist for the subquery to match. In
        // the other order those data rows would be left behind.
        db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + where + ")", selectionArgs);
        return db.delete("raw_contacts", where, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
