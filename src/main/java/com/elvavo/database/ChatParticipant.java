/*
 * Stores chat participants, one row per combination of jid, identity and room, and exposes a row
 * through typed getters and setters. createTable builds the table with its jid and roomId indexes,
 * and addVersionColumn upgrades tables that lack version. The identity type is kept as the enum
 * name and activity as 1 or 0. toChatEntity turns the identity fields into an IdentityElement.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.google.common.base.Preconditions;
import com.elvavo.ElvavoLog;
import com.elvavo.chat.IdentityElement;
import com.elvavo.chat.ElvavoChatType;

public class ChatParticipant extends DbRecord {

	public final static ElvavoTable table = ElvavoTable.ChatParticipant;
	private final static String tableName = table.getTableName();
	
	protected static void createTable(SQLiteDatabase db) {
		// The UNIQUE constraint lets one jid appear in many rooms or under several identities, but
		// inserting the same jid, identity and room a second time fails.
		String sql = "CREATE TABLE "
				+ tableName
				+ " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "jid VARCHAR,"
				+ "roomId VARCHAR,"
				+ "identity_id VARCHAR,"
				+ "identity_type VARCHAR,"
				+ "identity_name VARCHAR,"
				+ "status INTEGER,"
				+ "JoinedOn VARCHAR,"
				+ "role INTEGER,"
				+ "version INTEGER,"
				+ "attribute1 VARCHAR,"
				+ "attribute2 VARCHAR,"
				+ "attribute3 VARCHAR,"
				+ "UNIQUE(jid,identity_id,identity_type,roomId)"
				+ ");";
		
		// Index creation shares this try, so if the table already exists the indexes are skipped
		// and the error is only logged.
		try {
			db.execSQL(sql);
			createIndexes(db);
		} catch (Exception e) {
			ElvavoLog.error("Error on create DBChatParticipant", e);
		}
	}
	
	private static void createIndexes(SQLiteDatabase db){
		db.execSQL(ElvavoDatabaseHelper.createIndexSql(tableName, "jid"));
		db.execSQL(ElvavoDatabaseHelper.createIndexSql(tableName, "roomId"));
	}
	
	/**
	 * Adds version with a default of 0 to tables created without it; a failure, such as the column
	 * already existing, is logged and ignored.
	 */
	protected static void addVersionColumn(SQLiteDatabase db) {
		try {
			String sql = "ALTER TABLE " + tableName + " ADD COLUMN version INTEGER DEFAULT 0";
			db.compileStatement(sql).execute();
		} catch (Exception e) {
			ElvavoLog.errorWithTag("DBChatParticipant", "cannot alter table for version");
		}
	}

	protected ChatParticipant() {
		super();
	}

	public String getJid() {
		return readValue("jid");
	}
	
	public String getRoomId() {
		return readValue("roomId");
	}
	
	public void setJid(String jid) {
		setValue("jid", jid);
	}
	
	public void setRoomId(String roomId) {
		setValue("roomId", roomId);
	}
	
	public void setRole(int role) {
		setValue("role", role);
	}
	
	public int getRole() {
		return getInt("role", 0);
	}
	
	public void setVersion(long version) {
		setValue("version", version);
	}
	
	/**
	 * A NULL version reads as 0.
	 */
	public long getVersion(){
		Long version = getLongOrNull("version");
		return version == null ? 0 : version;
	}
	
	public String getIdentityId(){
		return readValue("identity_id");
	}
	
	public void setIdentityId(String identityId){
		setValue("identity_id",identityId);
	}
	
	public void setIdentityType(ElvavoChatType identityType){
		Preconditions.checkNotNull(identityType);
		// The enum name is stored, so renaming a ElvavoChatType constant makes getIdentityType
		// throw for existing rows.
		setValue("identity_type", identityType.name());
	}
	
	/**
	 * valueOf throws for a stored name that matches no constant; NULL gives null.
	 */
	public ElvavoChatType getIdentityType(){
		String identityTypeString = readValue("identity_type");
		return identityTypeString == null ? null : ElvavoChatType.valueOf(identityTypeString);
	}
	
	public String getIdentityName(){
		return readValue("identity_name");
	}
	
	public void setIdentityName(String identityName){
		setValue("identity_name",identityName);
	}
	
	/**
	 * A missing status counts as active, as does any non-zero value, while setActive stores 1 or
	 * 0. A non-numeric value makes parseInt throw.
	 */
	public boolean isActive(){
		String status = readValue("status");
		if (status == null || Integer.parseInt(status) != 0){
			return true;
		}else{
			return false;
		}
	}
	
	public void setActive(boolean isActive){
		setValue("status",isActive ? 1 : 0);
	}
	
	public String getJoinedOn(){
		return readValue("JoinedOn");
	}
	
	public void setJoinedOn(String joinedTimestamp){
		setValue("JoinedOn",joinedTimestamp);
	}
	
	/**
	 * getIdentityType may return null, so the entity's type can be null.
	 */
	public IdentityElement toChatEntity() {
		IdentityElement entity = new IdentityElement();
		entity.setId(getIdentityId());
		entity.setType(getIdentityType());
		entity.setText(getIdentityName());
		
		return entity;
	}
	
	/**
	 * getRecordId, getChangeVersion and getChatType expose _id, version and identity type under
	 * other names.
	 */
	public long getRecordId() {
		return getId();
	}

	public long getChangeVersion() {
		return getVersion();
	}

	public ElvavoChatType getChatType() {
		return getIdentityType();
	}

	@Override
	public ElvavoTable getTable() {
		return table;
	}
}
