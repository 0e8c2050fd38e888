/*
 * Defines the country table, with at most one row for each pair of country code and language, and
 * accessors that read and write its named columns through the DbRecord base. createTable creates
 * the table and its three indexes inside one try block, so a failure in either step is logged and
 * not thrown.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.ElvavoLog;

public class CountryTable extends DbRecord {

	public static final ElvavoTable TABLE = ElvavoTable.Country;
	protected static final String TABLE_NAME = TABLE.getTableName();

	protected CountryTable() {
	}

	protected static void createTable(final SQLiteDatabase db) {
		// UNIQUE(countyCode,language) lets the same code appear once for each language.
		final String createTable = "CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "sectionName VARCHAR," + "name VARCHAR," + "countyCode VARCHAR NOT NULL,"
				+ "countryOrder INTEGER," + "callCode INTEGER,"
				+ "language VARCHAR NOT NULL," + "UNIQUE(countyCode,language)" + ");";
		
		try {
			db.execSQL(createTable);
			// Indexes are created only after the table; if the CREATE TABLE throws, this line is
			// skipped.
			createIndexes(db);
		} catch (Exception e) {
			ElvavoLog.error("Error on create DBElvavoRatesTable", e);
		}
	}

    static private void createIndexes(final SQLiteDatabase db)
    {
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(TABLE_NAME, "countyCode"));
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(TABLE_NAME, "countryOrder"));
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(TABLE_NAME, "callCode"));
    }

	public String getCountryCode() {
		return getCountyCode();
	}

	@Override
	public ElvavoTable getTable() {
		return TABLE;
	}

	public void setSectionName(String sectionName) {
		setValue("sectionName", sectionName);
	}

	public String getName() {
		return readValue("name");
	}

	public void setName(String name) {
		setValue("name", name);
	}

	public String getCountyCode() {
		return readValue("countyCode");
	}

	public void setCountyCode(String countyCode) {
		setValue("countyCode", countyCode);
	}

	public void setCallCode(int callCode) {
		setValue("callCode", callCode);
	}
	public int getCallCode() {
		// Returns -1 when callCode has no value.
		return getInt("callCode", -1);
	}

	public void setCountryOrder(int countryOrder) {
		setValue("countryOrder", countryOrder);
	}

	public void setLanguage(final String language) {
		setValue("language", language);
	}
}
