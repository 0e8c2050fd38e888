/*
 * Defines a read-only view that merges users with the blocked list, collapses them to one row per
 * contact, and adds profile fields and sort names. Instances read the view's columns by name.
 * isBlocked computes its answer once per instance and caches it, and for linked contacts it
 * queries users and blocked state again rather than trusting the view column.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.ElvavoLog;

public class ElvavoUserViewTable extends DbRecord {

	public static final ElvavoTable TABLE = ElvavoTable.ElvavoUserView;
	public static final String VIEW_NAME = TABLE.getTableName();
	
	/**
	 * Null until the first isBlocked call; no shown code clears it, so later block changes are not
	 * reflected in the same instance.
	 */
	private Boolean blockedCache = null;
	
	public ElvavoUserViewTable() {
		super(true);
	}

	@Override
	public ElvavoTable getTable() {
		return TABLE;
	}

	/**
	 * jid_count counts the jids grouped under a contact. displayName falls back from the native
	 * contact's name to the profile name to an empty string. pinYinName is lowercased and falls
	 * back to '~', so rows without one sort after letters in ascending order.
	 */
	static protected void createView(final SQLiteDatabase db) {
	    // users joined with blocked users (blocked jids without a user row included), grouped per contact, with profile data
	    String elvavoPhoneSQl =
			"A12._id _id," +
			"A12.contactId contactId," +
			"A12.jid jid," +
			"A12.status status," +
			"A12.blocked blocked," +
			"A12.phone phone," +
			"A12.jid_count jid_count," +
			"B1.gender gender," +
			"B1.appPlatform appPlatform," +
			"B1.appVersion appVersion," +
			"B1.coverImage coverImage," + 
			"B1.video video," +
			"B1.videoThumb videoThumb," + 
			"B1.birthday birthday," + 
			"B1.image image," +
			"B1.email email," +
			"B1.lastUpdateDate lastUpdateDate," +
            "B1.featuredOrder featuredOrder," +
			"B1.name elvavoName," +
            "COALESCE( A12.displayName , B1.name , '' ) displayName," +
			"LOWER( COALESCE( A12.pinYinName, B1.pinYinName, '~' ) ) pinYinName" +
		" FROM " +
		"( SELECT *, COUNT(A1.jid) jid_count" + 
			" FROM " +
			"( SELECT " + ElvavoUserTable.TABLE_NAME + "._id," +
				ElvavoUserTable.TABLE_NAME + ".contactId," +
				ElvavoUserTable.TABLE_NAME + ".jid," +
				ElvavoUserTable.TABLE_NAME + ".status," +
				ElvavoUserTable.TABLE_NAME + ".phone," +
				"(" + BlockedUserTable.TABLE_NAME + "._id IS NOT NULL) blocked" +
			" FROM " + ElvavoUserTable.TABLE_NAME +
			" LEFT JOIN " + BlockedUserTable.TABLE_NAME + " USING (jid) " + 
			"UNION ALL SELECT -1 _id," +
				" 0 contactId," +
				BlockedUserTable.TABLE_NAME + ".jid jid," +
				" '' status," +
				" '' phone," +
				" 1 blocked" +
			" FROM " + BlockedUserTable.TABLE_NAME +
			" LEFT JOIN " + ElvavoUserTable.TABLE_NAME + " USING (jid) " +
				" WHERE " + ElvavoUserTable.TABLE_NAME + ".jid IS NULL" + 
			" ORDER BY contactId ) A1 " +
			"LEFT JOIN " + NativeContactDb.tableName + " A2 " +
				"USING ( contactId ) " +
				"GROUP BY A1.contactId ) A12 " +
			"LEFT JOIN " + UserProfileTable.tableName + " B1 " +
				"USING (jid) ";
		// A failure is only logged, and the view is then missing.
		try
		{
			db.execSQL("CREATE VIEW IF NOT EXISTS " + VIEW_NAME + " AS SELECT " + elvavoPhoneSQl);
		}
		catch(Exception e)
		{
			ElvavoLog.error("Error on create DBElvavoUserView", e);
		}
	}

	static protected void dropView(final SQLiteDatabase db)
	{
		try
		{
			db.execSQL("DROP VIEW IF EXISTS " + VIEW_NAME);
		}
		catch(Exception e)
		{
			ElvavoLog.error("Small problem on recreate DBElvavoUserView", e);
		}
	}
	
    static public void recreateView(final SQLiteDatabase db)
    {
    	dropView(db);
    	createView(db);
    }
    
	public String getChatId()
	{
		return readValue("status");
	}

	public String getJid() {
		return readValue("jid");
	}

	public long getContactId() {
		final String contactId = readValue("contactId");
		// A missing contactId reads as 0; blocked jids with no user row are given contactId 0 by
		// the view, so isLinked is false for them.
		return contactId == null ? 0 : Long.parseLong(contactId);
	}
	
	public String getPinYinName()
	{
		return readValue("pinYinName");
	}

	public boolean isBlocked() {
		// Returns the cached answer if there is one, so the lookups below run at most once per
		// instance.
		if (blockedCache != null)
			return blockedCache;

		Integer blocked = getIntegerOrNull("blocked");
		if(isLinked())
		{
			// a linked contact is blocked only if all of its users are blocked
			for(ElvavoUserTable user : DatabaseFactory.ElvavoUserQueries.findUsersById(this.getContactId()))
			{
				if (DatabaseFactory.BlockedUserQueries.isUserBlocked(user.getJid()) == false)
					return (blockedCache = false).booleanValue();
			}
			// This is also reached when findUsersById returns no users, so a linked contact with
			// no user rows counts as blocked.
			return (blockedCache = true).booleanValue();
		}
		else {
			// For an unlinked row, the view's blocked column decides. For example, 1 gives true,
			// while 0 or NULL gives false.
			return (blockedCache = ((blocked != null) && (blocked != 0))).booleanValue();
		}
	}

	public Integer getGender() {
		return getIntegerOrNull("gender");
	}

	public String getImage() {
		return readValue("image");
	}
	
	public String getCoverImage() {
		return readValue("coverImage");
	}

	public String getVideo() {
		return readValue("video");
	}
	
	public String getVideoThumb() {
		return readValue("videoThumb");
	}
	
	public String getBirthday() {
		return readValue("birthday");
	}
	
	public String getEmail() {
		return readValue("email");
	}

	public String getPhone() {
		return readValue("phone");
	}

	public String getElvavoName() {
		return readValue("elvavoName");
	}

	public boolean isLinked() {
		final long c = getContactId();
		// Linked means contactId is greater than 0 and a native contact exists with that id;
		// ElvavoUserTable matches by phone instead.
		final NativeContactDb contact = c > 0 ? DatabaseFactory.NativeContactQueries.findByContactId(c) : null;
		return contact != null;
	}
}
