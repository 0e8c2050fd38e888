/*
 * Creates the YouTube history table, with a unique youtubeId and indexes on youtubeId and
 * lastViewTime; getTable ties DbRecord rows to this table.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.ElvavoLog;

public class YouTubeHistoryTable extends DbRecord
{
	public static final ElvavoTable table = ElvavoTable.YouTubeHistory;
	private static final String gTABLE = table.getTableName();
	
	protected YouTubeHistoryTable() {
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
		
		command.append("youtubeId VARCHAR UNIQUE,");
		command.append("title VARCHAR,");
		command.append("numOfViews INTEGER,");
		command.append("duration INTEGER,");
		command.append("thumbnailUrl VARCHAR,");
		command.append("lastViewTime INTEGER");
		command.append(");");
		
		try {
			String sql = command.toString();
			db.execSQL(sql);
			createIndexes(db);
		} catch(Exception e) {
			ElvavoLog.error("Error on drop DBYouTubeHistory", e);
		}
	}
	
	private static void createIndexes(SQLiteDatabase db) 
	{
		db.execSQL(ElvavoDatabaseHelper.createIndexSql(gTABLE, "youtubeId"));
		db.execSQL(ElvavoDatabaseHelper.createIndexSql(gTABLE, "lastViewTime"));
	}

	
	
	@Override
	public ElvavoTable getTable() {
		return table;
	}

}
