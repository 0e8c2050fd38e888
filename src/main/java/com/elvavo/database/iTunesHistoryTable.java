/*
 * Creates the iTunes history table, with a unique trackLink and indexes on artistName and
 * lastViewTime; getTable ties DbRecord rows to this table.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.ElvavoLog;

public class iTunesHistoryTable extends DbRecord
{
	public static final ElvavoTable table = ElvavoTable.iTunesHistory;
	private static final String gTABLE = table.getTableName();
	
	protected iTunesHistoryTable() {
	}

	
	/**
	 * Index creation shares the try with CREATE TABLE. Any failure is logged rather than thrown,
	 * and a failed CREATE TABLE, such as for a table that already exists, skips the indexes.
	 */
	protected static void createTable(SQLiteDatabase db) 
	{
		// DATA TABLE
		StringBuilder command = new StringBuilder();
		command.append("CREATE TABLE ").append(gTABLE).append(" (");
		command.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
		
		command.append("trackLink VARCHAR UNIQUE,");
		command.append("title VARCHAR,");
		command.append("artistName VARCHAR,");
		command.append("thumbnailUrl VARCHAR,");
		command.append("previewURL VARCHAR,");
		command.append("lastViewTime INTEGER");
		command.append(");");
		
		try {
			String sql = command.toString();
			db.execSQL(sql);
			iTunesHistoryTable.createIndexes(db);
		} catch(Exception e) {
			ElvavoLog.error("Error on create DBiTunesHistory", e);
		}
	}
	
	private static void createIndexes(SQLiteDatabase db) 
	{
		db.execSQL(ElvavoDatabaseHelper.createIndexSql(gTABLE, "artistName"));
		db.execSQL(ElvavoDatabaseHelper.createIndexSql(gTABLE, "lastViewTime"));
	}

	@Override
	public ElvavoTable getTable() {
		return table;
	}

}
