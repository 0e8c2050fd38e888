/*
 * Defines a SQLite view that adds to each chat participant its blocked state, social contact,
 * profile, nickname, user status and native contact data, matched by jid. createView builds the
 * SELECT and dropView removes the view. recreateView runs both in that order, so a changed
 * definition replaces an older one. Records read the aliased columns listed in columns.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.elvavo.ElvavoLog;

public class ChatParticipantView extends DbRecord {

	public final static ElvavoTable table = ElvavoTable.ChatParticipantView;
	private static final String tableName = table.getTableName();
	/**
	 * Names of the view's aliased columns; they must match the AS names in createView.
	 */
	public static final String[] columns = {
			"_id",
			"chatParticipantId",
			"chatParticipantRoomId",
			"chatParticipantIsActive",
			"chatParticipantRole",
			"chatParticipantType",
			"block",
			"elvavoStatus",
			"socialContactId",
			"socialProfileUrl",
			"nativeContactId",
			"elvavoProfileUrl",
			"elvavoGender",
			"socialName",
			"nativeContactName",
			"elvavoName",
			"nickName",
			};

	@Override
	public ElvavoTable getTable() {
		return table;
	}

	@Override
	public String[] getInsertColumns() {
		return columns;
	}
	
	/**
	 * Subquery B pairs each participant jid with ElvavoUserTable rows whose jid or phone equals
	 * it, grouped to one row per jid; its contactId then links the native contact.
	 */
	protected static void createView(SQLiteDatabase db) {
		// Every join is LEFT, so a participant with no match in a table still yields a row with
		// NULLs there, and several matches yield one row per match. block is 1 when a blocked-user
		// row has the jid and 0 otherwise. elvavoName and elvavoProfileUrl take the user profile
		// value and fall back to the suggested profile when it is NULL. Nicknames come only from
		// attribute rows of type nickname.
		String sql = "CREATE VIEW IF NOT EXISTS " + tableName + " AS SELECT "
				+ ChatParticipant.table.name() + "._id AS _id,"
				+ ChatParticipant.table.name() + ".jid AS chatParticipantId,"
				+ ChatParticipant.table.name() + ".roomId AS chatParticipantRoomId,"
				+ ChatParticipant.table.name() + ".identity_type AS chatParticipantType,"
				+ ChatParticipant.table.name() + ".status AS chatParticipantIsActive,"
				+ ChatParticipant.table.name() + ".role AS chatParticipantRole,"
				+ "(" + BlockedUserTable.table.name() + "._id IS NOT NULL)"
				+ " AS block,"
				+ "B" + ".status AS elvavoStatus,"
				+ SocialContactTable.table.name() + ".name AS socialName,"
				+ NativeContactDb.table.name() + ".displayName AS nativeContactName,"
				+ "COALESCE (" + UserProfileTable.table.name() + ".name," + SuggestedProfileTable.table.name() + ".name) AS elvavoName,"
				+ AttributeTable.table.name() + ".value AS nickName,"
				+ SocialContactTable.table.name() + ".socialId AS socialContactId,"
				+ SocialContactTable.table.name() + ".pictureUrl AS socialProfileUrl,"
				+ NativeContactDb.table.name() + ".contactId AS nativeContactId,"
				+ "COALESCE (" + UserProfileTable.table.name() + ".image," + SuggestedProfileTable.table.name() + ".image) AS elvavoProfileUrl,"
				+ UserProfileTable.table.name() + ".gender AS elvavoGender"
				+ " FROM "
				+ ChatParticipant.table.name()
				+ " LEFT JOIN "
				+ BlockedUserTable.table.name()
				+ " ON "
				+ ChatParticipant.table.name()
				+ ".jid = "
				+ BlockedUserTable.table.name()
				+ ".jid"
				+ " LEFT JOIN "
				+ SocialContactTable.table.name()
				+ " ON "
				+ ChatParticipant.table.name()
				+ ".jid = "
				+ SocialContactTable.table.name()
				+ ".jid"
				+ " LEFT JOIN "
				+ UserProfileTable.table.name()
				+ " ON "
				+ ChatParticipant.table.name()
				+ ".jid = "
				+ UserProfileTable.table.name()
				+ ".jid"
				+ " LEFT JOIN "
				+ SuggestedProfileTable.table.name()
				+ " ON "
				+ ChatParticipant.table.name()
				+ ".jid = "
				+ SuggestedProfileTable.table.name()
				+ ".jid"
				+ " LEFT JOIN "
				+ AttributeTable.table.name()
				+ " ON "
				+ ChatParticipant.table.name()
				+ ".jid = "
				+ AttributeTable.table.name()
				+ ".name AND "
				+ AttributeTable.table.name()
				+ ".type='nickname'"
				+ " LEFT JOIN"
				+ " (SELECT " + ElvavoUserTable.table.name() + ".contactId AS contactId,"
				+ ElvavoUserTable.table.name() + ".status AS status,"
				+ ChatParticipant.table.name() + ".jid AS jid"
				+ " FROM " + ElvavoUserTable.table.name() + "," + ChatParticipant.table.name()
				+ " WHERE " + ElvavoUserTable.table.name() + ".jid"
				+ " = " + ChatParticipant.table.name() + ".jid"
				+ " OR " + ElvavoUserTable.table.name() + ".phone"
				+ " = " + ChatParticipant.table.name() + ".jid"
				+ " GROUP BY " + ChatParticipant.table.name() + ".jid) AS B"
				+ " ON " + ChatParticipant.table.name() + ".jid = B.jid"
				+ " LEFT JOIN " + NativeContactDb.table.name()
				+ " ON B.contactId = " + NativeContactDb.table.name() + ".contactId";

		// Errors are logged to both ElvavoLog and the Android log and then swallowed, which leaves
		// no view.
		try {
			db.execSQL(sql);
		} catch (Exception e) {
			ElvavoLog.error("Error on create DBChatParticipantView", e);
			Log.e("db", "",e);
		}

	}
	
	/**
	 * IF EXISTS makes dropping a view that does not exist a no-op.
	 */
	protected static void dropView(SQLiteDatabase db) {
		try {
			db.execSQL(String.format("DROP VIEW IF EXISTS %s", tableName));
		} catch (Exception e) {
			ElvavoLog.error("Error on drop DBChatParticipantView", e);
		}
	}
	
	public static void recreateView(SQLiteDatabase db) {
		dropView(db);
		createView(db);
	}
}
