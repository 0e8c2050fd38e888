/*
 * Defines the rate table, with one row per unique countryCode, holding a call code and SMS,
 * landline and mobile rates. createTable also indexes countryCode and callCode, and any error is
 * logged. The setters and getSmsRate go through DbRecord's named-column access.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.ElvavoLog;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

public class ElvavoRateTable extends DbRecord {

	public static final ElvavoTable TABLE = ElvavoTable.ElvavoRateTable;
	protected static final String TABLE_NAME = TABLE.getTableName();

	protected ElvavoRateTable() {
	}

	protected static void createTable(final SQLiteDatabase db) {
		// countryCode is UNIQUE NOT NULL, so an insert that repeats a code or leaves it out fails
		// under this constraint.
		final String createTable = "CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "countryCode INTEGER UNIQUE NOT NULL," + "callCode INTEGER,"
				+ "smsRate REAL,"  + "landRate REAL,"  + "mobileRate REAL"
				+ ");";

        try {
            db.execSQL(createTable);
            createIndexes(db);
        } catch (Exception e) {
            ElvavoLog.error("Error on create DBElvavoRatesTable", e);
        }
	}

    static private void createIndexes(final SQLiteDatabase db)
    {
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(TABLE_NAME, "countryCode"));
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(TABLE_NAME, "callCode"));
    }

    @Override
	public ElvavoTable getTable() {
		return TABLE;
	}

	public void setCountryCode(@Nonnull String countryCode) {
        setValue("countryCode", countryCode);
	}

	public void setCallCode(@Nonnegative int callCode) {
        setValue("callCode", callCode);
	}
	
	public float getSmsRate() {
		// Returns -1 when smsRate has no value, which cannot be confused with any nonnegative
		// rate.
		return getFloat("smsRate", -1);
	}

	public void setSmsRate(@Nonnegative float smsRate) {
		setValue("smsRate", smsRate);
	}
	public void setLandRate(@Nonnegative float landRate) {
		setValue("landRate", landRate);
	}
	public void setMobileRate(@Nonnegative float mobileRate) {
		setValue("mobileRate", mobileRate);
	}
}
