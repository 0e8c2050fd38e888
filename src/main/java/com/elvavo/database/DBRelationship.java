/*
 * Defines the Relationship table, which links two row ids under an integer relationship type.
 * RelationshipType maps a stored number back to its constant.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.ElvavoLog;

public class DBRelationship extends DbRecord {
	
	public enum RelationshipType {
		INVALID, CHATROOM_CHATPARTICIPANT;
		public static RelationshipType valueOf(int value) {
			// Maps a number by ordinal: 1 gives CHATROOM_CHATPARTICIPANT, while -1 or any value
			// past the last constant gives INVALID.
			RelationshipType result = values().length > value && value >= 0 ? values()[value]
					: INVALID;
			return result;
		}
	};

	public static final ElvavoTable table = ElvavoTable.Relationship;
	private static final String tableName = table.getTableName();

	protected DBRelationship() {

	}

	// Public functions

	@Override
	public ElvavoTable getTable() {
		return table;
	}

	protected static void createTable(SQLiteDatabase db) {
		// Each (type, rowId1, rowId2) triple may appear only once, and the type is stored as its
		// integer.
		final String tableSql = "CREATE TABLE " + tableName + " ("
		        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
		        + "relastionship INTEGER,"
		        + "rowId1 INTEGER,"
		        + "rowId2 INTEGER,"
		        + "UNIQUE(relastionship,rowId1,rowId2)" + ");";
		try {
			db.execSQL(tableSql);
			createIndexes(db);
		} catch (Exception e) {
			ElvavoLog.error("Error on create " + "DBRelationship", e);
		}
	}

	/**
	 * These statements have no try of their own, so a failure reaches createTable's catch and the
	 * remaining indexes are not created.
	 */
	private static void createIndexes(SQLiteDatabase db) {
		db.execSQL(ElvavoDatabaseHelper.createIndexSql(tableName, "relastionship"));
		db.execSQL(ElvavoDatabaseHelper.createIndexSql(tableName, "rowId1"));
		db.execSQL(ElvavoDatabaseHelper.createIndexSql(tableName, "rowId2"));
	}
}
