/*
 * Maps one row of the media item table, which holds the attachment side of a chat message, onto
 * typed getters and setters over the DbRecord value store. Static schema methods either build the
 * table with its indexes or add later columns to an existing table, and they catch and log SQL
 * errors rather than throwing. Structured columns are kept as JSON text and rebuilt on read, with
 * the stored content type choosing the parser for embedded resources. Setting embedded data also
 * derives the media aspect ratio and starts an image job whose listener writes a thumbnail path
 * and saves the record. The aspect ratio reads the stored type, so setType should run before
 * setEmbeddedData.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.m800.sdk.IM800Message;
import com.elvavo.ElvavoLog;
import com.elvavo.chat.EmbeddedResource;
import com.elvavo.chat.MessageElementFactory;
import com.elvavo.utils.ImageHelper;

import java.io.File;
import java.util.Hashtable;

import javax.annotation.Nullable;

public class MediaItemDb extends DbRecord {
    private static final String logTag = MediaItemDb.class.getSimpleName();
	/**
	 * Shared by every instance; getTable returns it and tableName is taken from it once at class
	 * load.
	 */
	public static final ElvavoTable table = ElvavoTable.MediaItem;
	private static final String tableName = table.getTableName();

	protected MediaItemDb() {
	}

    /**
     * Builds the table in its full current shape, including the thumbnail and embeddedMediaAspect
     * columns that the add-column methods below attach to older tables. The TTL column is spelled
     * ephemearlTtl, and the TTL accessors use that exact name, so both must change together. There
     * is no IF NOT EXISTS, so a repeat call throws; as with any failure of execSQL, the indexes
     * are then skipped and the error is only logged.
     */
    protected static void createTable(SQLiteDatabase db) {
        final String sql = "CREATE TABLE " + tableName + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "messageId VARCHAR REFERENCES " + ElvavoTable.ChatMessage.getTableName() + "(messageId),"
                + "ephemearlTtl INTEGER,"
                + "fileLocalPath VARCHAR,"
                + "roomId VARCHAR,"
                + "type VARCHAR,"
                + "embeddedFile VARCHAR,"
                + "embeddedData VARCHAR,"
                + "embeddedResource VARCHAR,"
                + "thumbnail VARCHAR,"
                + "embeddedMediaAspect REAL"
                + ");";

        try {
            db.execSQL(sql);
            createIndexes(db);
        } catch (Exception e) {
            ElvavoLog.logException("Error on create DBMediaItem", e);
        }
    }

    /**
     * Upgrade step for tables created without embeddedMediaAspect. If the column already exists,
     * SQLite rejects the ALTER and the exception is only logged, so a second call leaves the table
     * as it was.
     */
    protected static void addMediaAspectColumn(SQLiteDatabase db) {
        try {
            SQLiteStatement addColumn = db.compileStatement("ALTER TABLE " + tableName + " ADD COLUMN embeddedMediaAspect REAL");
            addColumn.execute();
        } catch (Exception e) {
            ElvavoLog.logException("Exception -- updateTable104 - ", e);
        }
    }

    /**
     * Upgrade step that adds the messageId index to older tables; createIndexes already builds it
     * on new tables. Any exception from the generated SQL is logged, not thrown.
     */
    protected static void addMessageIdIndex(SQLiteDatabase db) {
        try {
            db.execSQL(ElvavoDatabaseHelper.createIndexSql(tableName, "messageId"));
        } catch (Exception e) {
            ElvavoLog.logException("Exception -- updateTable107 - ", e);
        }
    }

    /**
     * Upgrade step for the thumbnail column; like addMediaAspectColumn, a duplicate column error
     * is only logged.
     */
    protected static void addThumbnailColumn(SQLiteDatabase db) {
        try {
            SQLiteStatement addColumn_TABLE_MEDIA_ITEM_THUMBNAIL = db.compileStatement("ALTER TABLE " + tableName + " ADD COLUMN thumbnail VARCHAR");
            addColumn_TABLE_MEDIA_ITEM_THUMBNAIL.execute();
        } catch (Exception e) {
            ElvavoLog.logException("Exception -- updateTable120 - ", e);
        }
    }

    /**
     * Has no try of its own, so a failure surfaces in createTable's catch, and any index after the
     * failing one is not built.
     */
    private static void createIndexes(SQLiteDatabase db) {
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(tableName, "_id"));
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(tableName, "type"));
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(tableName, "messageId"));
    }

    public String getMessageId() {
        return readValue("messageId");
    }

    public void setMessageId(String messageId) {
        setValue("messageId", messageId);
    }

    /**
     * A missing TTL reads as 0 rather than null.
     */
    public int getEphemeralTtl() {
        Integer ttl = getIntegerOrNull("ephemearlTtl");
        return ttl == null ? 0 : ttl;
    }

    public void setEphemeralTtl(int value) {
        setValue("ephemearlTtl", value);
    }

    /**
     * Reading has a side effect: a stored path that is not a regular file, such as a deleted file
     * or a directory, is cleared and saved at once through a fresh RecordManager. The method then
     * returns null, and later calls skip the file check because the stored path is now null. An
     * UnsupportedOperationException from the setter is logged, and the save still runs.
     */
    public String getFileLocalPath() {
        String path = readValue("fileLocalPath");
        if (path != null && !new File(path).isFile()) {
            final RecordManager recordManager = new RecordManager();
            recordManager.track(this);
            try {
                setFileLocalPath(null);
            } catch (UnsupportedOperationException e) {
                ElvavoLog.error(logTag, e.toString());
            }
            recordManager.saveAll();
            return null;
        } else {
            return path;
        }
    }

    public void setFileLocalPath(String value) {
        setValue("fileLocalPath", value);
    }

    public String getRoomId() {
        return readValue("roomId");
    }

    public void setRoomId(String value) {
        setValue("roomId", value);
    }

    /**
     * A null column reads as normal; any other string goes through fromString.
     */
    public IM800Message.MessageContentType getType() {
        String ctype = readValue("type");
        return ctype != null ? IM800Message.MessageContentType.fromString(ctype) : IM800Message.MessageContentType.normal;
    }

    /**
     * Stored as the enum name, which getType passes back to fromString.
     */
    public void setType(IM800Message.MessageContentType value) {
        setValue("type", value == null ? null : value.name());
    }

    public MessageElementFactory.EmbeddedFileElement getEmbeddedFile() {
        String json = readValue("embeddedFile");
        return json == null ? null : MessageElementFactory.EmbeddedFileElement.fromJson(json);
    }

    public void setEmbeddedFile(MessageElementFactory.EmbeddedFileElement value) {
        setValue("embeddedFile", value == null ? null : value.toJson());
    }

    public MessageElementFactory.EmbeddedDataElement getEmbeddedData() {
        String json = readValue("embeddedData");
        return json == null ? null : MessageElementFactory.EmbeddedDataElement.fromJson(json);
    }

    /**
     * Order matters. The aspect ratio is computed from the new value and the type already stored,
     * then the JSON is written, then thumbnail caching starts. Passing null stores null data and
     * an aspect of 0 and starts no caching.
     */
    public void setEmbeddedData(MessageElementFactory.EmbeddedDataElement value) {
        setEmbeddedMediaAspect(computeMediaAspect(value));
        setValue("embeddedData", value == null ? null : value.toJsonString());

        if (value != null) {
            this.cacheThumbnail(value);
        }
    }

    public String getThumbnail() {
        return readValue("thumbnail");
    }

    /**
     * Empty or null input is stored as an empty string, never as null.
     */
    public void setThumbnail(String value) {
        setValue("thumbnail", TextUtils.isEmpty(value) ? "" : value);
    }

    /**
     * Only non-empty base64 data is handed to ImageHelper, with a listener bound to this record.
     * The thumbnail column is written only from that listener's callback, not by this method.
     */
    private void cacheThumbnail(@Nullable MessageElementFactory.EmbeddedDataElement value) {
        if (value == null) return;

        String b64Data = value.getData();

        if (!TextUtils.isEmpty(b64Data)) {
            ImageHelper.processImage(b64Data, new ThumbnailCacheListener());
        }
    }

    /**
     * Get aspect ratio of current media item.
     * Only compatible with {@link IM800Message.MessageContentType#video} and {@link IM800Message.MessageContentType#image}.

     * @param value Embedded data element used for getting image data.
     * @return Aspect ratio data or 0.0 if not compatible or decoded.
     */
    private float computeMediaAspect(@Nullable MessageElementFactory.EmbeddedDataElement value) {
        float aspect = 0;
        IM800Message.MessageContentType type = getType();

        if (value != null && (type == IM800Message.MessageContentType.video || type == IM800Message.MessageContentType.image)) {
            BitmapFactory.Options operation = new BitmapFactory.Options();
            // inJustDecodeBounds makes BitmapFactory read only the image header into outWidth and
            // outHeight, without allocating pixels.
            operation.inJustDecodeBounds = true;
            String data = value.getData();

            if (data != null) {
                byte[] imageToBytes = Base64.decode(data, 0);
                BitmapFactory.decodeByteArray(imageToBytes, 0, imageToBytes.length, operation);
                // Multiplying by 1.0f forces float division. For example, a 1920x1080 image gives
                // about 1.78, where integer division would give 1.
                float decodedAspect = 1.0f * operation.outWidth / operation.outHeight;


                // Only a positive ratio is kept; anything else leaves the 0 default that
                // getEmbeddedMediaAspect also uses for an unset column.
                if (decodedAspect <= 0) {
                    ElvavoLog.error(logTag, "Failed to decode aspect ration from embedded data! Message ID = " + getMessageId());
                } else {
                    aspect = decodedAspect;
                }
            } else {
                ElvavoLog.error(logTag, "Missing EmbeddedData.data! Message ID = " + getMessageId());
            }
        }
        return aspect;
    }

    /**
     * Set aspect ration to current media item.
     * Note: Call {@link #setEmbeddedData} will call this automatically.
     *
     * @param aspect Valid aspect ratio data.
     */
    private void setEmbeddedMediaAspect(float aspect) {
        setValue("embeddedMediaAspect", aspect);
    }

    /**
     * The stored type picks the concrete parser. Youtube, youku and itunes rows get their own
     * resource classes, and every other type falls through to the generic
     * EmbeddedResource.fromJson. A null JSON column returns null before the type is read.
     */
    @Nullable
    public EmbeddedResource getEmbeddedResource() {
        String json = readValue("embeddedResource");
        EmbeddedResource resource;

        if (json == null) {
            return null;
        }
        if (getType() != null) {
            switch (getType()) {
                case youtube:
                    return MessageElementFactory.YoutubeResource.fromJson(json);
                case youku:
                    return MessageElementFactory.YoukuResource.fromJson(json);
                case itunes:
                    return MessageElementFactory.ItunesResource.fromJson(json);
                default:
                    break;
            }
        }
        resource = EmbeddedResource.fromJson(json);
        return resource;
    }

    public void setEmbeddedResource(EmbeddedResource value) {
        setValue("embeddedResource", (value == null) ? null : value.toJsonString());
    }

    /**
     * Reads back the REAL column written by setEmbeddedMediaAspect, with 0.0 when it is empty.
     */
    public float getEmbeddedMediaAspect() {
        return getFloat("embeddedMediaAspect", 0.0f);
    }

    /**
     * Returns the message id, so for this record the chat id and the message id are the same
     * value.
     */
    public String getChatId() {
        return getMessageId();
    }

    @Override
    public ElvavoTable getTable() {
		return table;
	}

    /**
     * Called at {@link #cacheThumbnail} to cache thumbnail file.
     */
    private class ThumbnailCacheListener implements ImageHelper.ImageResultListener {

        /**
         * Only the MINI cache file is used. Its absolute path becomes the thumbnail, and the
         * record is saved right away through a new RecordManager. A failure, a null result map or
         * a missing MINI entry leaves the thumbnail unchanged. The keepAlive flag is always passed
         * back unchanged.
         */
        @Override
        public boolean onImageProcessed(boolean succeed, String token, Hashtable<ImageHelper.ImageCacheType, File> fileResult, boolean keepAlive) {
            if (succeed && fileResult != null) {
                File file = fileResult.get(ImageHelper.ImageCacheType.MINI);

                if (file != null) {
                    MediaItemDb.this.setThumbnail(file.getAbsolutePath());
                    final RecordManager recordManager = new RecordManager();
                    recordManager.track(MediaItemDb.this);
                    recordManager.saveAll();
                }
            }
            return keepAlive;
        }

        /**
         * Returns false, reporting that this listener is not to be held through a weak reference.
         * As an inner class it keeps its MediaItemDb reachable for as long as the listener is
         * held.
         */
        @Override
        public boolean isWeakReference() {
            return false;
        }
    }
}
