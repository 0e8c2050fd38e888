/*
 * Defines a read-only SQLite view that joins each chat message with its SMS delivery figures, its
 * media item and its sender and recipient participant details, and wraps one row of that view as a
 * record. createView assembles the SELECT from table and column names, and recreateView drops the
 * view and then rebuilds it. Accessors read the aliased columns and lazily build and cache a
 * ChatMessageTable, a parsed embedded file element and a DBSmsMessage from the same row values.
 * setMediaItem writes media values into the row and resets the embedded element cache.
 */
package com.elvavo.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvavo.ElvavoLog;
import com.elvavo.chat.EmbeddedResource;
import com.elvavo.chat.MessageElementFactory;

public class ChatMessageView extends DbRecord {
	
	public final static ElvavoTable table = ElvavoTable.ChatMessageView;
	private final static String tableName = table.getTableName();

	/**
	 * Column names in the view's order; the names from smsCost onward must match the names and
	 * aliases that createView selects, because getInsertColumns returns this list.
	 */
	public static final String[] columns = { 
		"_id",
		"content",
		"date",
		"direction",
		"messageId",
		"roomId",
		"senderID",
		"recipientID",
		"sequence",
		"status",
		"type",
		"MessageType",
		"latitude",
		"longitude",
		"tags",
		"version",
		"expectedReadCount",
		"readJidSet",
		"recipientRead",
		"removed",
		"smsCost",
		"smsCount",
		"smsErrorCode",
		"smsSuccessCount",
		"mediaItem_columnId",
		"mediaItem_thumbnail",
		"mediaItem_embeddedFile",
		"mediaItem_embeddedSource",
		"mediaItem_fileLocalPath",
		"mediaItem_aspectRatio",
		"mediaItem_ephemeralTtl",
		"senderJid",
		"senderSocialId",
		"senderSocialType",
		"senderSocialName",
		"recipientJid",
	};
	
	/**
	 * Lazy caches built from the row values; each is filled on first access and then reused, so
	 * later setValue calls do not reach them, except that setMediaItem clears embeddedElement.
	 */
	private ChatMessageTable chatMessage;
	private MessageElementFactory.EmbeddedFileElement embeddedElement;
	private EmbeddedResource embeddedResource;
	private DBSmsMessage smsMessage;
	
	@Override
	public ElvavoTable getTable() {
		return table;
	}

	@Override
	public String[] getInsertColumns() {
		return columns;
	}
	
	protected static void createView(SQLiteDatabase db) {
		String chatMessageTable = ChatMessageTable.TABLE.name();
		String smsTable = DBSmsMessage.table.name();
		String mediaTableName = MediaItemDb.table.name();
		String participantTable = ChatParticipant.table.name();
		
		// IF NOT EXISTS leaves an existing view untouched, so a changed definition only takes
		// effect through recreateView.
		StringBuilder sql = new StringBuilder("CREATE VIEW IF NOT EXISTS ")
			.append(tableName).append(" AS SELECT ");
		
		// Every ChatMessageTable column is copied under its own name with a trailing comma, so the
		// fixed columns that follow need no leading comma.
		for (String column : ChatMessageTable.COLUMNS) {
			sql.append(chatMessageTable).append('.').append(column).append(',');
		}
		
		sql.append(smsTable).append('.').append("smsCost").append(',');
		sql.append(smsTable).append('.').append("smsCount").append(',');
		sql.append(smsTable).append('.').append("smsErrorCode").append(',');
		sql.append(smsTable).append('.').append("smsSuccessCount").append(',');
		
		// Media columns get a mediaItem_ alias so they cannot clash with message columns such as
		// _id, and so they carry the names that setMediaItem and the getters use.
		sql.append(mediaTableName).append('.').append("_id").append(" AS ").append("mediaItem_columnId").append(',');
		sql.append(mediaTableName).append('.').append("thumbnail").append(" AS ").append("mediaItem_thumbnail").append(',');
		sql.append(mediaTableName).append('.').append("embeddedFile").append(" AS ").append("mediaItem_embeddedFile").append(',');
		sql.append(mediaTableName).append('.').append("embeddedResource").append(" AS ").append("mediaItem_embeddedSource").append(',');
		sql.append(mediaTableName).append('.').append("fileLocalPath").append(" AS ").append("mediaItem_fileLocalPath").append(',');
		sql.append(mediaTableName).append('.').append("embeddedMediaAspect").append(" AS ").append("mediaItem_aspectRatio").append(',');
		sql.append(mediaTableName).append('.').append("ephemearlTtl").append(" AS ").append("mediaItem_ephemeralTtl").append(',');

		sql.append("Participants.").append("senderJid").append(',');
		sql.append("Participants.").append("senderSocialId").append(',');
		sql.append("Participants.").append("senderSocialType").append(',');
		sql.append("Participants.").append("senderSocialName").append(',');
		// The last selected column has no trailing comma, since FROM follows it directly.
		sql.append("Participants.").append("recipientJid");
		
		// The LEFT JOINs keep messages that have no SMS, media or participant row and fill those
		// columns with NULL; a message that matches two SMS or two media rows appears once per
		// match.
		sql.append(" FROM ").append(chatMessageTable);
		
		/* sms left join */
		sql.append(" LEFT JOIN ").append(smsTable).append(" ON ").append(chatMessageTable).append('.').append("messageId").append(" = ").append(smsTable).append('.').append("messageId");

		/* media left join */
		sql.append(" LEFT JOIN ").append(mediaTableName).append(" ON ").append(chatMessageTable).append('.').append("messageId").append(" = ")
				.append(mediaTableName).append('.').append("messageId");
		
		// Two subqueries resolve the sender and the recipient participant of every message.
		// Matched on the message _id, they give one Participants row per message, which is
		// left-joined back to the message on _id. senderJid is NULL when senderID matches no
		// participant.
		final String senderTable = 
				" SELECT " + chatMessageTable + "._id AS senderMessageId," + participantTable + ".jid AS senderJid," + participantTable + ".identity_id AS senderSocialId," + participantTable + ".identity_type AS senderSocialType," + participantTable + ".identity_name AS senderSocialName" + 
				" FROM " + chatMessageTable + " LEFT JOIN " + participantTable + " ON " + chatMessageTable + ".senderID = " + participantTable + "._id";
		final String recipientTable = 
				" SELECT " + chatMessageTable + "._id AS recipientMessageId," + participantTable + ".jid AS recipientJid" + 
				" FROM " + chatMessageTable + " LEFT JOIN " + participantTable + " ON " + chatMessageTable + ".recipientID = " + participantTable + "._id";
		/* participants table */
		sql.append(" LEFT JOIN ( SELECT * FROM (").append(senderTable).append(") AS Sender, (")
				.append(recipientTable).append(") AS Recipient WHERE Sender.senderMessageId = Recipient.recipientMessageId ) AS Participants ON ")
				.append(chatMessageTable).append('.').append("_id").append(" = Participants.senderMessageId");
		
		// A failure is logged and swallowed, which leaves no view and gives callers no signal.
		try {
			db.execSQL(sql.toString());
		} catch (Exception e) {
			ElvavoLog.error("Error on creating DBChatMessageView", e);
		}
	}
	
	protected static void dropView(SQLiteDatabase db) {
		try {
			db.execSQL(String.format("DROP VIEW IF EXISTS %s", tableName));
		} catch (Exception e) {
			ElvavoLog.error("Error on drop DBChatMessageView", e);
		}
	}
	
	/**
	 * Dropping the view first is what lets a changed createView definition replace an older one.
	 */
	public static void recreateView(SQLiteDatabase db) {
		dropView(db);
		createView(db);
	}
	
	public static ChatMessageView fromCursor(Cursor cursor) {
		ChatMessageView chatMessageView = new ChatMessageView();
		chatMessageView.loadFromCursor(cursor);
		
		return chatMessageView;
	}
	
	// Non-persistent item
	public void setChatMessage(ChatMessageTable chatMessage) {
		this.chatMessage = chatMessage;
	}
	
	/**
	 * Built once from this row through ChatMessageTable.fromRow unless setChatMessage supplied
	 * one; later changes to the row are not reflected.
	 */
	public ChatMessageTable getChatMessage() {
		if (chatMessage == null) {
			chatMessage = ChatMessageTable.fromRow(this);
		}
		return chatMessage;
	}
	
	/**
	 * Copies the media item's values into the aliased media columns, taking embedded file and
	 * resource as raw stored values. A null item changes nothing. Clearing the caches makes
	 * getEmbeddedElement parse the new JSON.
	 */
	public void setMediaItem(MediaItemDb mediaItem) {
		if (mediaItem != null) {
			setValue("mediaItem_columnId", mediaItem.getId());
			setValue("mediaItem_thumbnail", mediaItem.getThumbnail());
			setValue("mediaItem_fileLocalPath", mediaItem.getFileLocalPath());
			setValue("mediaItem_aspectRatio", mediaItem.getEmbeddedMediaAspect());
			setValue("mediaItem_ephemeralTtl", mediaItem.getEphemeralTtl());
			
			setValue("mediaItem_embeddedFile", mediaItem.readValue("embeddedFile"));
			setValue("mediaItem_embeddedSource", mediaItem.readValue("embeddedResource"));

			embeddedElement = null;
			embeddedResource = null;
		}
	}
	
	public String getMediaThumbnail() {
		return readValue("mediaItem_thumbnail");
	}
	
	/**
	 * Parses the mediaItem_embeddedFile JSON on first use and caches the result; while the column
	 * is null the result stays null and is checked again on each call.
	 */
	public MessageElementFactory.EmbeddedFileElement getEmbeddedElement() {
		if (embeddedElement == null) {
			final String embeddedJson = readValue("mediaItem_embeddedFile");
			embeddedElement = embeddedJson == null ? null : MessageElementFactory.EmbeddedFileElement.fromJson(embeddedJson);
		}
		
		return embeddedElement;
	}
	
	public String getMediaFileLocalPath() {
		return readValue("mediaItem_fileLocalPath");
	}
	
	/**
	 * 0 is the fallback passed to getInt when no TTL is stored.
	 */
	public int getMediaEphemeralTtl() {
		return getInt("mediaItem_ephemeralTtl", 0);
	}
	
	/**
	 * Copies the four SMS columns into a new DBSmsMessage once and keeps it, passing null values
	 * through as read.
	 */
	public DBSmsMessage getSmsMessage() {
		if (smsMessage == null) {
			smsMessage = new DBSmsMessage();
			smsMessage.setValue("smsCost", readValue("smsCost"));
			smsMessage.setValue("smsCount", readValue("smsCount"));
			smsMessage.setValue("smsSuccessCount", readValue("smsSuccessCount"));
			smsMessage.setValue("smsErrorCode", readValue("smsErrorCode"));
		}
		return smsMessage;
	}

	public String getSenderJid() {
		return readValue("senderJid");
	}

	public String getRecipientJid() {
		return readValue("recipientJid");
	}
}
