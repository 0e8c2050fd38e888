/*
 * Stores chat rooms, one row per unique roomId, and implements ChatItem on top of a row.
 * createTable, migrateOwner and addLastReadColumns build and upgrade the table. Dates are kept as
 * epoch milliseconds, the type as the ElvavoChatType ordinal, and flags as 1 or 0. Several getters
 * are aliases for the ChatItem methods.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.elvavo.ElvavoLog;
import com.elvavo.chat.ElvavoChatType;

import java.util.Date;

import javax.annotation.Nullable;

public class ChatRoom extends DbRecord implements ChatItem {

	public final static ElvavoTable table = ElvavoTable.ChatRoom;
	private final static String tableName = table.getTableName();
	
	/**
	 * Column names in table order, matching createTable.
	 */
	protected final static String[] columns = {
		"_id",
		"roomId",
		"creationDate",
		"lastUpdate",
		"readonly",
		"type",
		"lastMessage",
		"owner",
		"roomName",
		"messageDraft",
		"version",
		"smartNotificationStatus",
		"location",
		"lastReadMsgIdLocal",
		"lastReadMsgIdServer",
	};

	protected ChatRoom() {
		super();
	}

	protected static void createTable(SQLiteDatabase db) {
		// roomId is UNIQUE NOT NULL, so inserting a second row for the same room, or a row without
		// a roomId, fails.
		String sql = "CREATE TABLE "
				+ tableName
				+ " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "roomId INTEGER UNIQUE NOT NULL,"
				+ "creationDate INTEGER,"
				+ "lastUpdate INTEGER,"
				+ "readonly VARCHAR,"
				+ "type VARCHAR,"
				+ "lastMessage VARCHAR,"
				+ "owner INTEGER,"
				+ "roomName VARCHAR,"
				+ "messageDraft VARCHAR,"
				+ "version INTEGER,"
				+ "smartNotificationStatus INTEGER,"
				+ "location INTEGER,"
				+ "lastReadMsgIdLocal VARCHAR,"
				+ "lastReadMsgIdServer VARCHAR"
				+ ");";

		// Index creation shares this try; when the table already exists the indexes are skipped
		// and the error is only logged.
		try {
			db.execSQL(sql);
			createIndexes(db);
		} catch (Exception e) {
			ElvavoLog.error("Error on create DBChatRoom", e);
		}
	}
	
	private static void createIndexes(SQLiteDatabase db) {
		db.execSQL(ElvavoDatabaseHelper.createIndexSql(tableName, "roomId"));
		db.execSQL(ElvavoDatabaseHelper.createIndexSql(tableName, "creationDate"));
		db.execSQL(ElvavoDatabaseHelper.createIndexSql(tableName, "lastUpdate"));
		db.execSQL(ElvavoDatabaseHelper.createIndexSql(tableName, "type"));
	}

	/**
	 * getRoomId, getCreationDate, getLastUpdateDate and getDraftMessage are aliases for the
	 * ChatItem getters below.
	 */
	public String getRoomId() {
		return getChatId();
	}

	public Date getCreationDate() {
		return getCreatedDate();
	}

	public Date getLastUpdateDate() {
		return getDisplayDate();
	}

	public String getDraftMessage() {
		return getMessageDraft();
	}

	/**
	 * The room is shown by the date of its last message.
	 */
	public void setLastMessageDate(long date) {
		setTimestamp(date);
	}

	@Override
	public ElvavoTable getTable() {
		return table;
	}

	/**
	 * For one-to-one style rooms, sets owner to the _id of the room participant whose jid differs
	 * from the current user. The type is compared against ordinals as text because setType stores
	 * the ordinal, so reordering ElvavoChatType changes which rooms qualify. If the setting is
	 * missing or no participant matches, owner becomes NULL, which getOwner reads as 0.
	 */
	protected static void migrateOwner(SQLiteDatabase db) {
		String participantTable = ChatParticipant.table.name();
		String sql = "UPDATE " + tableName + " SET "
				+ "owner"
				+ " = ( SELECT _id FROM " + participantTable + " WHERE "
				+ participantTable + ".roomId = " + tableName + "."
				+ "roomId" + " AND "
				+ participantTable + ".jid != ( SELECT value FROM "
				+ SettingDb.table.name() + " WHERE key = '"
				+ "com.elvavo.user.current.user" + "')) WHERE "
				+ "type" + " != '"
				+ ElvavoChatType.GROUP.ordinal() + "'" + " AND "
				+ "type" + " != '"
				+ ElvavoChatType.INVALID.ordinal() + "'" + " AND "
				+ "type" + " != '"
				+ ElvavoChatType.BROADCAST_INVISIBLE.ordinal() + "'";

		try {
			db.execSQL(sql);
		} catch (Exception e) {
			ElvavoLog.error("Exception -- updateTable121 - ", e);
		}
	}

	/**
	 * Both columns are added in one try, so if the first ALTER fails, for example because the
	 * column exists, the second is never attempted.
	 */
	protected static void addLastReadColumns(SQLiteDatabase db) {
		try {
			String sql1 = "ALTER TABLE " + tableName + " ADD COLUMN lastReadMsgIdLocal VARCHAR";
			db.compileStatement(sql1).execute();
			
			String sql2 = "ALTER TABLE " + tableName + " ADD COLUMN lastReadMsgIdServer VARCHAR";
			db.compileStatement(sql2).execute();
		} catch (Exception e) {
			ElvavoLog.error("Exception -- updateTable125 - ", e);
		}
	}
	
	@Override
	public Date getCreatedDate() {
		// creationDate holds epoch milliseconds; a NULL value makes Long.parseLong throw
		// NumberFormatException.
		long createdDateValue = Long.parseLong(readValue("creationDate"));
		return new Date(createdDateValue);
	}
	
	public void setCreationDate(Date date) {
		setValue("creationDate", date.getTime());
	}

	/* (non-Javadoc)
	 * @see com.elvavo.database.ChatItem#getDisplayDate()
	 */
	@Override
	public Date getDisplayDate() {
		// lastUpdate is written by setTimestamp, and through it by setLastUpdate and
		// setLastMessageDate, and holds epoch milliseconds; a NULL value makes parseLong throw.
		long lastUpdatedEpoch = Long.parseLong(readValue("lastUpdate"));
		return new Date(lastUpdatedEpoch);
	}
	
	public void setLastUpdate(Date date) {
		setTimestamp(date.getTime());
	}
	
	/* (non-Javadoc)
	 * @see com.elvavo.database.ChatItem#setTimestamp(long)
	 */
	@Override
	public void setTimestamp(long timestamp) {
		setValue("lastUpdate", timestamp);
	}

	/* (non-Javadoc)
	 * @see com.elvavo.database.ChatItem#isDeleted()
	 */
	@Override
	public boolean isDeleted() {
		// A NULL readonly means not deleted, and any non-zero number means deleted.
		String isReadOnlyStr = readValue("readonly");
		if (isReadOnlyStr == null || Integer.parseInt(isReadOnlyStr) == 0) {
			return false;
		} else {
			return true;
		}
	}
	
	public void setReadOnly(boolean isReadonly) {
		setValue("readonly", isReadonly);
	}

	/* (non-Javadoc)
	 * @see com.elvavo.database.ChatItem#getChatId()
	 */
	@Override
	public String getChatId() {
		return readValue("roomId");
	}
	
	public void setRoomId(String roomId) {
		setValue("roomId", roomId);
	}

	/* (non-Javadoc)
	 * @see com.elvavo.database.ChatItem#getChatType()
	 */
	@Override
	public ElvavoChatType getChatType() {
		String type = readValue("type");
		// type holds the ordinal written by setType and is turned back into a constant by
		// ElvavoChatType.valueOf(int); a NULL type makes parseInt throw.
		return ElvavoChatType.valueOf(Integer.parseInt(type));
	}
	
	public void setType(ElvavoChatType type) {
		setValue("type",
				Integer.valueOf(type.ordinal()));
	}

	public long getOwner() {
		String ownerStr = readValue("owner");
		return ownerStr != null ? Long.parseLong(ownerStr) : 0;
	}

	public void setOwner(long owner) {
		setValue("owner", owner);
	}
	
	public String getRoomName() {
		return readValue("roomName");
	}
	
	public void setRoomName(String roomName) {
		// An empty or null name is rejected with a log entry, and the previous name is kept.
		if (TextUtils.isEmpty(roomName)) {
			ElvavoLog.wtf("Who set room name to null!!!");
		} else {
			setValue("roomName", roomName);
		}
	}

	public void setMessageDraft(@Nullable String messageDraft) {
		setValue("messageDraft", messageDraft);
	}

	@Nullable
	public String getMessageDraft() {
		return readValue("messageDraft");
	}

	public void setVersion(long version) {
		setValue("version", version);
	}

	/* (non-Javadoc)
	 * @see com.elvavo.database.ChatItem#getTimestamp()
	 */
	@Override
	public long getTimestamp() {
		Long version = getLongOrNull("version");
		return version == null ? 0 : version;
	}
	
	/**
	 * Stored as 1 or 0; isRead treats 1 as true, and passes 1 as getInt's fallback when no value
	 * is stored.
	 */
	public void setSmartNotificationStatus(boolean status) {
		setValue("smartNotificationStatus", status ? 1 : 0);
	}
	
	@Override
	public boolean isRead() {
		return getInt("smartNotificationStatus", 1) == 1;
	}

	/**
	 * location counts as set only when it is exactly 1.
	 */
	public boolean isLocation() {
		return getInt("location", 0) == 1;
	}

	public String getLastReadMsgIdLocal() {
		return readValue("lastReadMsgIdLocal");
	}

	public void setLastReadMsgIdServer(String lastReadMsgIdServer) {
		setValue("lastReadMsgIdServer", lastReadMsgIdServer);
	}

	public String getLastReadMsgIdServer() {
		return readValue("lastReadMsgIdServer");
	}
	
}
