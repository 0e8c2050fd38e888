/*
 * Maps the user profile table: it creates the schema and indexes, adds later columns during
 * upgrades, and wraps a row read and written through readValue and setValue. Most setters store
 * raw values. The name setter derives a PinYin sort key whose leading '*' marks featured profiles
 * so they sort first, and setGender turns words into numeric codes. toUserProfile copies the row
 * into a UserProfile and skips media values that contain no '/'.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.google.common.base.Strings;
import com.elvavo.ElvavoLog;
import com.elvavo.account.AddressBookSync;
import com.elvavo.type.UserProfile;

import javax.annotation.Nullable;

public class UserProfileTable extends DbRecord {

	public static final ElvavoTable table = ElvavoTable.UserProfile;

	public static final String tableName = table.getTableName();
	
	protected UserProfileTable() {
	}

	/**
	 * jid is a required unique key. Index creation shares the try with CREATE TABLE, so a failed
	 * table statement skips the indexes, and any error is only logged, not thrown.
	 */
	protected static void createTable(SQLiteDatabase db) {
		// DATA TABLE
		StringBuilder command = new StringBuilder();
		command.append("CREATE TABLE ").append(tableName).append(" (");
		command.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");

		command.append("birthday VARCHAR,");
		command.append("email VARCHAR,");
		command.append("image VARCHAR,");
		command.append("imageThumb VARCHAR,");
		command.append("jid VARCHAR UNIQUE NOT NULL,");
		command.append("name VARCHAR,");
		command.append("lastUpdateDate VARCHAR,");
		command.append("pinYinName VARCHAR,");
		command.append("appPlatform VARCHAR,");
		command.append("appVersion VARCHAR,");
		command.append("gender INTEGER,");
		command.append("coverImage VARCHAR,");
		command.append("video VARCHAR,");
		command.append("videoThumb VARCHAR,");
		command.append("featuredOrder VARCHAR");

		command.append(");");

		try {
			String sql = command.toString();
			db.execSQL(sql);
			createIndexes(db);
		} catch (Exception e) {
			ElvavoLog.error("Error on create DBUserProfile", e);
		}
	}
	
	private static void createIndexes(SQLiteDatabase db) {
		db.execSQL(ElvavoDatabaseHelper.createIndexSql(tableName, "jid"));
		db.execSQL(ElvavoDatabaseHelper.createIndexSql(tableName, "name"));
		db.execSQL(ElvavoDatabaseHelper.createIndexSql(tableName, "email"));
		db.execSQL(ElvavoDatabaseHelper.createIndexSql(tableName, "lastUpdateDate"));
	}
	
	/**
	 * Each ALTER has its own try, so a column that already exists only logs an error and the
	 * remaining columns are still added. Existing rows get NULL, or -1 for gender.
	 */
	protected static void upgradeToVersion102(SQLiteDatabase db) {
		try {
			db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN pinYinName VARCHAR DEFAULT NULL");
		} catch (Exception e) {
			ElvavoLog.error("Exception -- updateTable102 - ", e);
		}
		
		try {
			db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN appPlatform VARCHAR DEFAULT NULL");
		} catch (Exception e) {
			ElvavoLog.error("Exception -- updateTable102 - ", e);
		}
		
		try {
			db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN appVersion VARCHAR DEFAULT NULL");
		} catch (Exception e) {
			ElvavoLog.error("Exception -- updateTable102 - ", e);
		}
		
		try {
			db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN gender INTEGER DEFAULT -1");
		} catch (Exception e) {
			ElvavoLog.error("Exception -- updateTable102 - ", e);
		}
		
		try {
			db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN coverImage VARCHAR DEFAULT NULL");
		} catch (Exception e) {
			ElvavoLog.error("Exception -- updateTable102 - ", e);
		}
		
		try {
			db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN video VARCHAR DEFAULT NULL");
		} catch (Exception e) {
			ElvavoLog.error("Exception -- updateTable102 - ", e);
		}
		
		try {
			db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN featuredOrder VARCHAR DEFAULT NULL");
		} catch (Exception e) {
			ElvavoLog.error("Exception -- updateTable102 - ", e);
		}
	}
	
	/**
	 * Adds the two thumbnail columns the same way, with one try per column.
	 */
	protected static void upgradeToVersion107(SQLiteDatabase db) {
		try {
			db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN imageThumb VARCHAR DEFAULT NULL");
		} catch (Exception e) {
			ElvavoLog.error("Exception -- updateTable107 - ", e);
		}
		
		try {
			db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN videoThumb VARCHAR DEFAULT NULL");
		} catch (Exception e) {
			ElvavoLog.error("Exception -- updateTable107 - ", e);
		}
	}

	public String getBirthday() {
		return readValue("birthday");
	}

	public void setBirthday(String birthday) {
		setValue("birthday", birthday);
	}

	public String getEmail() {
		return readValue("email");
	}

	public void setEmail(String email) {
		setValue("email", email);
	}

	public String getImage() {
		return readValue("image");
	}

	public void setImage(String image) {
		setValue("image", image);
	}
	
	public void setImageThumb(String imageThumb) {
		setValue("imageThumb", imageThumb);
	}
	
	public String getJid() {
		return readValue("jid");
	}

	public void setJid(String jid) {
		setValue("jid", jid);
	}

	public String getName() {
		return readValue("name");
	}

	/**
	 * The PinYin name is rebuilt from the name's sort key, overwriting any value
	 * updateFeaturedMarker stored; the '*' prefix depends on the featured order now stored. A null
	 * featuredOrder keeps the previous order: with a sort key of "li" and a stored order of "3",
	 * the result is "*li".
	 */
	public void setNameAndFeaturedOrder(final String name, @Nullable final String featuredOrder) {
		setValue("name", name);
		StringBuilder pinyin = new StringBuilder(AddressBookSync.getSortKey(name));

		if (featuredOrder != null) {
			updateFeaturedMarker(featuredOrder);
		}

		if (!Strings.isNullOrEmpty(getFeaturedOrder())) {
			// Insert the '*' at the beginning for sorting feature
			pinyin.insert(0, '*');
		}

		setPinYinName(pinyin.toString());
	}

	/**
	 * Stores the featured order and adds or removes the leading '*' marker of the PinYin name,
	 * so that featured profiles sort first.
	 * @param featuredOrderString the featured order, or null/empty when not featured
	 */
	private void updateFeaturedMarker(@Nullable String featuredOrderString) {
		setValue("featuredOrder", featuredOrderString);

		String pinYinName = getPinYinName();
		// Examples: clearing the order turns "*li" into "li". Setting "2" turns "li" into "*li"
		// and a missing PinYin name into "*". An existing '*' is never doubled.
		if (Strings.isNullOrEmpty(featuredOrderString)) {
			if (!Strings.isNullOrEmpty(pinYinName) && pinYinName.charAt(0) == '*') {
				pinYinName = pinYinName.substring(1);
				setPinYinName(pinYinName);
			}
		} else if (Strings.isNullOrEmpty(pinYinName) || pinYinName.charAt(0) != '*') {
			pinYinName = '*' + (pinYinName == null ? "" : pinYinName);
			setPinYinName(pinYinName);
		}
	}

	public String getFeaturedOrder() {
		return readValue("featuredOrder");
	}

	public String getPinYinName() {
		return readValue("pinYinName");
	}

	private void setPinYinName(String pinYinName) {
		setValue("pinYinName", pinYinName);
	}

	/**
	 * Stored as the decimal string of the long, since the column is VARCHAR.
	 */
	public void setLastUpdateDate(long lastUpdateDate) {
		setValue("lastUpdateDate", String.valueOf(lastUpdateDate));
	}
	
	public String getAppPlatform() {
		return readValue("appPlatform");
	}
	
	public void setAppPlatform(String appPlatform) {
		setValue("appPlatform", appPlatform);
	}
	
	public String getAppVersion() {
		return readValue("appVersion");
	}
	
	public void setAppVersion(String appVersion) {
		setValue("appVersion", appVersion);
	}

	public Integer getGender() {
		return getIntegerOrNull("gender");
	}

	/**
	 * @param genderValue Gender value ("male", "female" or a numeric code)
	 */
	public void setGender(String genderValue) {
		// Examples: "MALE" stores 0, "female" stores 1, "7" stores 7, and null or empty clears the
		// column. Text such as "x" fails to parse, is logged, and leaves the previous value in
		// place.
		if (Strings.isNullOrEmpty(genderValue)) {
			setValue("gender", null);
		} else if ("male".equalsIgnoreCase(genderValue)) {
			setValue("gender", Integer.valueOf(0));
		} else if ("female".equalsIgnoreCase(genderValue)) {
			setValue("gender", Integer.valueOf(1));
		} else {
			try {
				setValue("gender", Integer.valueOf(genderValue));
			} catch (NumberFormatException e) {
				ElvavoLog.error("DBUserProfile.setGender(" + genderValue + ")", e);
			}
		}
	}

	public String getCoverImage() {
		return readValue("coverImage");
	}

	public void setCoverImage(String coverImage) {
		setValue("coverImage", coverImage);
	}

	public String getVideo() {
		return readValue("video");
	}

	public void setVideo(String video) {
		setValue("video", video);
	}

	public String getVideoThumb() {
		return readValue("videoThumb");
	}

	public void setVideoThumb(String videoThumb) {
		setValue("videoThumb", videoThumb);
	}

	@Override
	public ElvavoTable getTable() {
		return table;
	}

	/**
	 * Name, birthday, gender, platform, version and email are copied as stored, nulls included.
	 */
	public void toUserProfile(UserProfile profile) {
		profile.setName(getName());
		profile.setBirthday(getBirthday());
		profile.setSexCode(getGender());
		String imageUrl = getImage();
		// Image, video and cover follow one rule: null clears the profile field, a value
		// containing '/' is copied, and any other value leaves the profile field unchanged.
		if (imageUrl == null) {
			profile.setImageUrl(null);
		} else if (imageUrl.contains("/")) {
			profile.setImageUrl(imageUrl);
		}
		profile.setPlatform(getAppPlatform());
		profile.setApplicationVersion(getAppVersion());
		profile.setEmail(getEmail());
		String videoUrl = getVideo();
		if (videoUrl == null) {
			profile.setVideoUrl(null);
			profile.setVideoThumbUrl(null);
		} else if (videoUrl.contains("/")) {
			profile.setVideoUrl(videoUrl);
			// The thumbnail is copied only with a video value containing '/', so otherwise a
			// stored thumbnail is ignored.
			profile.setVideoThumbUrl(getVideoThumb());
		}
		String coverUrl = getCoverImage();
		if (coverUrl == null) {
			profile.setCoverUrl(null);
		} else if (coverUrl.contains("/")) {
			profile.setCoverUrl(coverUrl);
		}
	}
}
