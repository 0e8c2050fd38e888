/*
 * Stores suggested user profiles in SQLite, one row per jid, and gives a DbRecord row wrapper
 * whose getters and setters read and write one column each. Static methods create the table and
 * four indexes, add the thumbnail columns to an older table, and empty the table.
 * copyFromUserProfile fills a record from a UserProfile and routes the sex value through
 * setGender, which turns names or numeric strings into an integer code.
 */
package com.elvavo.database;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.elvavo.ElvavoLog;
import com.elvavo.type.UserProfile;

public class SuggestedProfileTable extends DbRecord {

    public static final ElvavoTable suggestedProfileTable = ElvavoTable.SuggestedProfile;
    public static final ElvavoTable table = suggestedProfileTable;
    public static final String suggestedProfileTableName = suggestedProfileTable.getTableName();

    protected SuggestedProfileTable() {
        super();
    }

    @Override
    public ElvavoTable getTable() {
        return suggestedProfileTable;
    }

    protected static void createTable(SQLiteDatabase db) {
        // jid is UNIQUE NOT NULL, so every row must carry one and a second profile with the same
        // jid is rejected.
        String sql = "CREATE TABLE " + suggestedProfileTableName + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "reason VARCHAR,"
                + "sequence INTEGER,"
                + "type VARCHAR,"
                + "additionalInformation VARCHAR,"
                + "relatedUsers VARCHAR,"
                + "promoted INTEGER,"
                + "verified INTEGER,"
                + "birthday VARCHAR,"
                + "email VARCHAR,"
                + "image VARCHAR,"
                + "imageThumb VARCHAR,"
                + "jid VARCHAR UNIQUE NOT NULL,"
                + "name VARCHAR,"
                + "lastUpdateDate VARCHAR,"
                + "appPlatform VARCHAR,"
                + "appVersion VARCHAR,"
                + "gender INTEGER,"
                + "coverImage VARCHAR,"
                + "video VARCHAR,"
                + "videoThumb VARCHAR"
                + ");";
        // A failed CREATE TABLE skips index creation; errors are logged, not thrown.
        try {
            db.execSQL(sql);
            createIndexes(db);
        } catch (Exception e) {
            ElvavoLog.logException("Error on create DBSuggestedProfile", e);
        }
    }

    private static void createIndexes(SQLiteDatabase db) {
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(suggestedProfileTableName, "_id"));
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(suggestedProfileTableName, "sequence"));
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(suggestedProfileTableName, "jid"));
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(suggestedProfileTableName, "promoted"));
    }

    protected static void addThumbColumns(SQLiteDatabase db) {
        // Each ALTER has its own try, and SQLite refuses to add a column that already exists. If
        // imageThumb is already present and its ALTER fails, videoThumb is still added.
        try {
            db.execSQL("ALTER TABLE " + suggestedProfileTableName + " ADD COLUMN imageThumb VARCHAR DEFAULT NULL");
        }
        catch (Exception e){
            ElvavoLog.logException("Exception -- updateTable107 - ", e);
        }
        try {
            db.execSQL("ALTER TABLE " + suggestedProfileTableName + " ADD COLUMN videoThumb VARCHAR DEFAULT NULL");
        }
        catch (Exception e){
            ElvavoLog.logException("Exception -- updateTable107 - ", e);
        }
    }

    public static void clearTable(SQLiteDatabase db) {
        try {
            // A null where clause deletes every row but keeps the table and indexes; only
            // SQLException is caught, so other exceptions reach the caller.
            db.delete(suggestedProfileTableName, null, null);
        } catch (SQLException e) {
            ElvavoLog.error("Failure to delete table:" + suggestedProfileTableName + ":" + e.getMessage());
        }
    }

    public void setReason(String value) {
        setValue("reason", value);
    }

    public void setSequence(int sequence) {
        setValue("sequence", sequence);
    }

    public void setAdditionalInformation(String value) {
        setValue("additionalInformation", value);
    }

    /**
     * Booleans are stored as 1 or 0 because SQLite has no boolean type; setVerified does the same.
     */
    public void setPromoted(boolean promoted) {
        setValue("promoted", (promoted) ? 1 : 0);
    }

    public void setVerified(boolean verified) {
        setValue("verified", (verified) ? 1 : 0);
    }

    public void setType(String value) {
        setValue("type", value);
    }

    public String getBirthday() {
        return getStringValue("birthday");
    }

    public void setBirthday(String value) {
        setValue("birthday", value);
    }

    public String getEmail() {
        return getStringValue("email");
    }

    public void setEmail(String value) {
        setValue("email", value);
    }

    public String getImage() {
        return getStringValue("image");
    }

    public void setImage(String value) {
        setValue("image", value);
    }

    public void setImageThumb(String value){
        setValue("imageThumb", value);
    }

    public String getJid() {
        return getStringValue("jid");
    }

    public void setJid(String value) {
        setValue("jid", value);
    }

    public String getName() {
        return getStringValue("name");
    }

    public void setName(String value) {
        setValue("name", value);
    }

    public void setAppPlatform(String value) {
        setValue("appPlatform", value);
    }

    public void setAppVersion(String value) {
        setValue("appVersion", value);
    }

    /**
     * Reads the integer code written by setGender.
     */
    public Integer getGender() {
        return getIntegerOrNull("gender");
    }

    /**
     * "male" becomes 0 and "female" becomes 1, matched case-insensitively. Any other text is
     * parsed as an integer, so "2" stores 2. Text that is not a number, such as "other", is logged
     * and leaves the gender column unchanged.
     */
    public void setGender(String value) {
        if ("male".equalsIgnoreCase(value)) {
            setValue("gender", 0);
        } else if ("female".equalsIgnoreCase(value)) {
            setValue("gender", 1);
        }
        else{
            try {
                int num = Integer.valueOf(value);
                setValue("gender", num);
            }
            catch (NumberFormatException e){
                ElvavoLog.logException("DBUserProfile.setGender(" + value +")", e);
            }
        }
    }

    public String getCoverImage() {
        return getStringValue("coverImage");
    }

    public void setCoverImage(String value) {
        setValue("coverImage", value);
    }

    public String getVideo() {
        return getStringValue("video");
    }

    public void setVideo(String value) {
        setValue("video", value);
    }

    public String getVideoThumb() {
        return getStringValue("videoThumb");
    }

    public void setVideoThumb(String value) {
        setValue("videoThumb", value);
    }

    /**
     * Email, birthday, name, platform, version and sex are copied only when non-null, so existing
     * values survive missing ones. Image, thumbnail, cover, video and video thumbnail are always
     * passed on, even when null. userProfile itself must not be null.
     */
    public void copyFromUserProfile(UserProfile userProfile) {

        if (userProfile.getEmail() != null) {
            setEmail(userProfile.getEmail());
        }

        if (userProfile.getBirthday() != null) {
            setBirthday(userProfile.getBirthday());
        }

        setImage(userProfile.getImageUrl());
        setImageThumb(userProfile.getThumbnailUrl());

        if (userProfile.getName() != null) {
            setName(userProfile.getName());
        }

        setCoverImage(userProfile.getCoverUrl());

        if (userProfile.getPlatform() != null) {
            setAppPlatform(userProfile.getPlatform());
        }

        if (userProfile.getApplicationVersion() != null) {
            setAppVersion(userProfile.getApplicationVersion());
        }

        setVideo(userProfile.getVideoUrl());
        setVideoThumb(userProfile.getVideoThumbUrl());

        // The sex text goes through setGender, so an unparsable value keeps the old gender.
        if (userProfile.getSex() != null) {
            setGender(userProfile.getSex());
        }
    }
}
