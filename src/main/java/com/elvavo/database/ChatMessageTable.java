/*
 * Defines the chat message table and its record type, plus static queries and schema upgrades that
 * act on it. createTable and the upgradeTable methods shape the schema, and upgradeTable102 also
 * moves media details from legacy attribute columns into MediaItem rows. The static helpers update
 * or query rows through RecordManager and ContactQueries; markRoomAsRead also brings cached
 * ElvavoMessage records in line before notifying the chat room. Instance accessors convert each
 * column between its stored string and a typed value, falling back to fixed defaults when a column
 * is unset. setStatus also maintains the shared outgoingMessageIds set.
 */
package com.elvavo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.m800.sdk.IM800Message.MessageContentType;
import com.m800.sdk.IM800Message.MessageDirection;
import com.m800.sdk.IM800Message.MessageStatus;
import com.m800.sdk.IM800Message.MessageType;
import com.elvavo.ElvavoLog;
import com.elvavo.chat.EmbeddedResource;
import com.elvavo.chat.ElvavoMessage;
import com.elvavo.chat.MessageElementFactory;
import com.elvavo.chat.MessageElementType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ChatMessageTable extends DbRecord {
    public static final ElvavoTable TABLE = ElvavoTable.ChatMessage;
    private static final String TABLE_NAME = TABLE.getTableName();

    /**
     * Holds the ids of messages whose status was last set to OUTGOING_DELIVERING through
     * setStatus; setting any other status removes the id. The set is static, so every record in
     * the process shares it.
     */
    public static final HashSet<String> outgoingMessageIds = new HashSet<String>();

    protected ChatMessageTable() {
    }

    protected static void createTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder("CREATE TABLE ");
        sb.append(TABLE_NAME);
        sb.append(" (");
        sb.append(BaseColumns._ID);
        sb.append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        sb.append("content").append(" VARCHAR,");
        sb.append("date").append(" INTEGER,");
        sb.append("direction").append(" INTEGER,");
        sb.append("messageId").append(" VARCHAR UNIQUE,");
        sb.append("roomId").append(" VARCHAR,");
        // senderID and recipientID hold ChatParticipant row ids, not jids.
        sb.append("senderID").append(" INTEGER REFERENCES " + ElvavoTable.ChatParticipant.getTableName() + "(" + BaseColumns._ID + "),");
        sb.append("recipientID").append(" INTEGER REFERENCES " + ElvavoTable.ChatParticipant.getTableName() + "(" + BaseColumns._ID + "),");
        sb.append("sequence").append(" VARCHAR,");
        sb.append("status").append(" VARCHAR,");
        sb.append("type").append(" VARCHAR,");
        sb.append("MessageType").append(" VARCHAR,");
        sb.append("latitude").append(" VARCHAR,");
        sb.append("longitude").append(" VARCHAR,");
        sb.append("tags").append(" VARCHAR,");
        sb.append("version").append(" INTEGER,");
        sb.append("expectedReadCount").append(" INTEGER,");
        sb.append("readJidSet").append(" VARCHAR,");
        sb.append("recipientRead").append(" INTEGER,");
        // The legacy attribute1, attribute2 and attribute3 columns read by migrateMediaItems are
        // not created here.
        sb.append("removed").append(" INTEGER");
        sb.append(");");
        
        String sql = sb.toString();

        try {
            db.execSQL(sql);
            createIndexes(db);
        } catch (Exception ex) {
            ElvavoLog.error("Error on create DBChatMessage", ex);
        }
    }

    private static void createIndexes(SQLiteDatabase db) {
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(TABLE_NAME, BaseColumns._ID));
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(TABLE_NAME, "direction"));
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(TABLE_NAME, "messageId"));
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(TABLE_NAME, "roomId"));
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(TABLE_NAME, "date"));
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(TABLE_NAME, "type"));
        // Both composite indexes lead with roomId, so filters on room plus type, or on room plus
        // direction plus type, can use them.
        db.execSQL(ElvavoDatabaseHelper.createCompositeIndexSql(TABLE_NAME, "roomId", "direction", "type"));
        db.execSQL(ElvavoDatabaseHelper.createCompositeIndexSql(TABLE_NAME, "roomId", "type"));
    }

    protected static void upgradeTable102(SQLiteDatabase db) {
        // Each step has its own try, so a failure does not stop the later steps; for example,
        // SQLite rejects adding a tags column that already exists.
        try {
            db.execSQL(ElvavoDatabaseHelper.createIndexSql(TABLE_NAME, BaseColumns._ID));
        } catch (Exception e) {
            ElvavoLog.error("Exception -- updateTable102 - ", e);
        }
        try {
            db.compileStatement("ALTER TABLE " + TABLE_NAME + " ADD COLUMN tags VARCHAR DEFAULT NULL").execute();
        } catch (Exception e) {
            ElvavoLog.error("Exception -- updateTable102 - ", e);
        }
        try {
            migrateMediaItems(db);
        } catch (Exception e) {
            ElvavoLog.error("Exception -- updateTable102 - ", e);
        }
    }

    private static void migrateMediaItems(SQLiteDatabase db) {
        RecordManager rm = new RecordManager();
        // Loads every chat message row into memory at once, with no selection.
        List<ChatMessageTable> records = rm.queryOn(db, TABLE, null, null);

        // A fresh manager creates the MediaItem records in the loop, and saveAll is called on it
        // once every row has been visited.
        rm = new RecordManager();
        for (ChatMessageTable record : records) {
            // Only rows whose content type counts as media produce a MediaItem; the others are
            // skipped before anything is created.
            if (!record.getContentType().isMediaType()) {
                continue;
            }

            MediaItemDb item = rm.create(ElvavoTable.MediaItem);
            item.setMessageId(record.getMessageId());
            item.setRoomId(record.getRoomId());
            item.setType(record.getContentType());

            String attr1 = record.getAttribute1();
            String attr2 = record.getAttribute2();
            String attr3 = record.getAttribute3();

            MessageElementFactory.EmbeddedDataElement embeddedData = null;
            MessageElementFactory.EmbeddedFileElement embeddedFile = null;

            // attribute1 holds embedded-data JSON and attribute2 holds embedded-file JSON. A null
            // column or a null parse result leaves that part of the item unset.
            if (attr1 != null) {
                embeddedData = MessageElementFactory.EmbeddedDataElement.fromJson(attr1);
            }

            if (attr2 != null) {
                embeddedFile = MessageElementFactory.EmbeddedFileElement.fromJson(attr2);
            }

            if (embeddedData != null) {
                item.setEmbeddedData(embeddedData);
            }

            if (embeddedFile != null) {
                item.setEmbeddedFile(embeddedFile);
            }

            switch (record.getContentType()) {
                case animation:
                    EmbeddedResource resource = new EmbeddedResource();
                    resource.type = EmbeddedResource.ResourceType.animation;
                    // For animations and stickers, the message content is the resource id.
                    resource.resourceId = record.getContent();
                    item.setEmbeddedResource(resource);
                    break;
                case sticker:
                    resource = new EmbeddedResource();
                    resource.type = EmbeddedResource.ResourceType.sticker;
                    resource.resourceId = record.getContent();
                    item.setEmbeddedResource(resource);
                    break;
                case image:
                case video:
                case audio:
                    // For image, video and audio rows, attribute3 is the local file path.
                    if (attr3 != null) {
                        item.setFileLocalPath(attr3);
                    }
                    break;
                case ephemeral:
                    int ttl = 0;
                    if (attr3 != null) {
                        try {
                            // For ephemeral rows, attribute3 is the TTL: "30" gives 30, while a
                            // missing or non-numeric value such as "abc" gives 0.
                            ttl = Integer.valueOf(attr3);
                        } catch (NumberFormatException e) {
                            // keep 0 when the stored value is not a number
                        }
                    }
                    item.setEphemeralTtl(ttl);
                    break;
                default:
                    // Reached only for media content types that have no case above. The item keeps
                    // whatever was set before the switch, and the row is only logged.
                    ElvavoLog.warn("Not media type message is being migrated to media table!! - " + record.getContentType());
            }
        }
        rm.saveAll(db);
    }

    protected static void upgradeTable126(SQLiteDatabase db) {
        // All five columns are added inside one try. If one ALTER fails, for example because
        // version already exists, the columns after it are not added.
        try {
            db.compileStatement("ALTER TABLE " + TABLE_NAME + " ADD COLUMN version INTEGER").execute();
            db.compileStatement("ALTER TABLE " + TABLE_NAME + " ADD COLUMN expectedReadCount INTEGER").execute();
            db.compileStatement("ALTER TABLE " + TABLE_NAME + " ADD COLUMN readJidSet VARCHAR").execute();
            db.compileStatement("ALTER TABLE " + TABLE_NAME + " ADD COLUMN recipientRead INTEGER").execute();
            db.compileStatement("ALTER TABLE " + TABLE_NAME + " ADD COLUMN removed INTEGER").execute();
        } catch (Exception e) {
            ElvavoLog.error("Exception -- updateTable126 - ", e);
        }
    }
    
    public static int markRoomAsRead(String roomId) {
        Preconditions.checkNotNull(roomId);

        // Only INCOMING_UNREAD rows of the room change, so outgoing or already-read messages keep
        // their status.
        String whereClause = "roomId=? AND status=?";
        String[] whereArgs = new String[]{roomId, MessageStatus.INCOMING_UNREAD.name()};

        ContentValues contentValues = new ContentValues();
        contentValues.put("status", MessageStatus.INCOMING_READ.name());

        int count = RecordManager.updateRows(ChatMessageTable.TABLE, contentValues, whereClause, whereArgs);

        //update cache

        for (Map.Entry<String, WeakReference<ElvavoMessage>> entry : ElvavoMessage.messageCache.entrySet()){
            String cachedKey = entry.getKey();
            WeakReference<ElvavoMessage> cachedRef = entry.getValue();
            ElvavoMessage cachedMessage = cachedRef.get();

            if (cachedMessage != null) {
                ChatMessageTable cachedRecord = cachedMessage.getDbMessage();
                if (cachedRecord != null && roomId.equals(cachedRecord.getRoomId()) && MessageStatus.INCOMING_UNREAD == cachedRecord.getStatus()) {
                    cachedRecord.setStatus(MessageStatus.INCOMING_READ);
                }
            }else{
               ElvavoMessage.messageCache.remove(cachedKey);
            }
        }

        // The chat room is only told about the change when at least one row went from unread to
        // read.
        if (count > 0) {
            DatabaseFactory.ChatRoomQueries.markRoomRead(roomId);
        }
        return count;
    }

    public static int markMessageAsRead(String messageId, String roomId) {
        Preconditions.checkNotNull(messageId);

        // All three conditions must match, so a message that is already read or belongs to another
        // room updates nothing and returns 0.
        String whereClause = "messageId=? AND roomId=? AND status=?";
        String[] whereArgs = new String[]{messageId, roomId, MessageStatus.INCOMING_UNREAD.name()};

        ContentValues contentValues = new ContentValues();
        contentValues.put("status", MessageStatus.INCOMING_READ.name());

        // Unlike markRoomAsRead, this leaves cached ElvavoMessage records as they are.
        int count = RecordManager.updateRows(ChatMessageTable.TABLE, contentValues, whereClause, whereArgs);

        if (count > 0) {
            DatabaseFactory.ChatRoomQueries.markRoomRead(roomId);
        }
        return count;
    }

    public static boolean hasMessage(String bareMessageId)
    {
        Preconditions.checkNotNull(bareMessageId);
        Preconditions.checkNotNull(bareMessageId);
        boolean bHasMsg = false;
        String selection = "messageId=?";
        String[] selectionArgs = new String[]{bareMessageId};

        // Only the _id column is fetched because the row count alone answers the question; a null
        // or closed cursor gives false.
        Cursor cursor = ContactQueries.queryTable(ChatMessageTable.TABLE, new String[]{"_id"}, selection, selectionArgs, null, null, null,null);

        if(cursor != null && !cursor.isClosed())
        {
            int nCount = cursor.getCount();
            if(nCount > 0)
                bHasMsg = true;

            cursor.close();
        }

        return bHasMsg;
    }

    public static List<ChatMessageTable> getRecentMessages(String roomId, MessageContentType[] types, long senderId, int limit){
        List<ChatMessageTable> messageList = new ArrayList<>();

        // A missing room or an empty type list returns before any query runs.
        if (TextUtils.isEmpty(roomId) || types == null || types.length <= 0) {
            return messageList; // Return empty list
        }

        StringBuilder selectionSB = new StringBuilder();
        selectionSB.append("roomId").append("=? AND ");
        selectionSB.append("senderID").append("=? AND ");

        // The content types are inlined as quoted enum names, while roomId and senderId are bound
        // as arguments. For {image, video} the selection becomes roomId=? AND senderID=? AND type
        // IN ('image','video').
        selectionSB.append("type").append(" IN (");
        for (int i = 0; i < types.length; i++) {
            MessageContentType item = types[i];

            if (i > 0) { selectionSB.append(","); }
            selectionSB.append("'").append(item.name()).append("'");
        }
        selectionSB.append(")");

        // Set query params
        String selection = selectionSB.toString();
        String[] selectionArgs = new String[]{roomId, String.valueOf(senderId)};
        String finalLimit = String.valueOf(limit);
        // Newest messages come first, so the limit keeps the most recent ones.
        String sortOrder = "date DESC";

        // Query
        Cursor cursor = ContactQueries.queryTable(TABLE, null, selection, selectionArgs, null, null, sortOrder, finalLimit);
        if (cursor != null && !cursor.isClosed()) {
            // moveToFirst is false on an empty result, which leaves the list empty.
            if (cursor.moveToFirst()) {
                List<ChatMessageTable> tempRecords = DbRecord.fromCursor(ElvavoTable.ChatMessage, cursor);
                if (!tempRecords.isEmpty()) {
                    for (ChatMessageTable record : tempRecords) {
                        messageList.add(record);
                    }
                }
            }
            cursor.close();
        }
        return messageList;
    }

    public String getContent(){
        return readValue("content");
    }
    public void setContent(String content) {
        setValue("content", content);
    }

    public long getDate(){
        String value = readValue("date"); //(milliseconds)
        // A missing or unparseable date yields the current time, so two calls on such a record can
        // return different values. getDateOrDefault lets the caller choose the fallback instead.
        long dateMS = System.currentTimeMillis();
        if (value != null) {
            try {
                dateMS = Long.parseLong(value);
            } catch (Exception ex) {}
        }

        return dateMS;
    }

    public long getDateOrDefault(long defaultValue){
        String value = readValue("date"); //(milliseconds)
        long dateMS = defaultValue;
        if (value != null) {
            try {
                dateMS = Long.parseLong(value);
            } catch (Exception ex) {}
        }

        return dateMS;
    }

    public void setDate(long date){
        setValue("date", date); //(milliseconds)
    }

    public String getRoomId(){
        return readValue("roomId");
    }
    public void setRoomId(String roomId) {
        setValue("roomId", roomId);
     }

    public MessageDirection getDirection() {
        String value = readValue("direction");
        MessageDirection direction = MessageDirection.INCOMING; //By default is incoming.
        try {
            // direction is stored as the ordinal. A null or non-numeric value makes parseInt
            // throw, and that or any failure inside valueOf gives INCOMING.
            direction = MessageDirection.valueOf(Integer.parseInt(value));
        } catch (Exception ex) {}
        return direction;
    }
    public void setDirection(MessageDirection direction) {
        // Stores the ordinal that getDirection later passes to MessageDirection.valueOf, or -1 for
        // null.
        setValue("direction", direction == null ? -1 : direction.ordinal());
    }

    @Nullable
    public MessageType getMessageType(){
        String att = readValue("MessageType");
        MessageType messageType = null;

        if (att != null) {
            try {
                // The column holds the enum name; an unknown name is logged and yields null.
                messageType = MessageType.valueOf(att);
            } catch (Exception ex) {
                ElvavoLog.error("Cannot get message type!",ex);
            }
        }

        return messageType;
    }

    public void setMessageType(@Nullable MessageType messageType) {
        setValue("MessageType", messageType == null ? null : messageType.name());
    }

    @Nonnull
    public MessageContentType getContentType(){
        String att = readValue("type");
        MessageContentType messageType = MessageContentType.normal;

        if (att != null) {
            // An unset type counts as normal; any stored string goes through
            // MessageContentType.fromString.
            messageType = MessageContentType.fromString(att);
        }

        return messageType;
    }

    public void setContentType(@Nonnull MessageContentType messageType){
        setValue("type", messageType.name());
    }

    public MessageStatus getStatus(){
        String value = readValue("status");
        // An unset status reads as INVALID.
        if (value != null){
            return MessageStatus.fromString(value);
        }
        return MessageStatus.INVALID;
    }
    public void setStatus(MessageStatus status) {
        // The set is keyed by getMessageId, so set the message id first: calling
        // setStatus(OUTGOING_DELIVERING) before setMessageId adds null to the set instead of the
        // id. status must be non-null, since name() is called on it.
        if (status == MessageStatus.OUTGOING_DELIVERING) {
            outgoingMessageIds.add(getMessageId());
        } else {
            outgoingMessageIds.remove(getMessageId());
        }
        setValue("status", status.name());
    }

    public long getSenderId(){
        long senderId = -1;
        String value = readValue("senderID");
        if(value != null){
            // An unset column gives -1. A stored non-numeric value makes Long.parseLong throw
            // NumberFormatException, which is not caught here.
            senderId = Long.parseLong(value);
        }
        return senderId;
    }
    public void setSenderId(long senderId) {
        setValue("senderID", senderId);
    }

    public long getRecipientId(){
        long receiverId = -1;
        String value = readValue("recipientID");
        if(value != null){
            receiverId = Long.parseLong(value);
        }
        return receiverId;
    }
    public void setRecipientId(long receiverId) {
        setValue("recipientID", receiverId);
    }

    public String getMessageId(){
        return readValue("messageId");
    }
    public void setMessageId(String id) {
        setValue("messageId", id);
    }

    // Legacy columns, only read while migrating media items
    private String getAttribute1() {
        return readValue("attribute1");
    }

    private String getAttribute2() {
        return readValue("attribute2");
    }

    private String getAttribute3() {
        return readValue("attribute3");
    }

    public double getLatitude() {
        // An unset latitude reads as -1, the same fallback getLongitude uses; a non-numeric value
        // throws from Double.parseDouble.
        double latitude = -1;
        String value =  readValue("latitude");
        if(value != null){
            latitude = Double.parseDouble(value);
        }
        return latitude;
    }
    public void setLatitude(double latitude) {
        setValue("latitude", latitude);
     }

    public double getLongitude(){
        double longitude = -1;
        String value =  readValue("longitude");
        if(value != null){
            longitude = Double.parseDouble(value);
        }
        return longitude;
    }

    public void setLongitude(double longitude) {
        setValue("longitude", longitude);
    }

    public MessageElementFactory.TagsElement getTags(){
        String value = readValue("tags");
        MessageElementFactory.TagsElement tagsElement = null;

        if (value != null) {
            // A TagsElement is built only when the column has a value; it carries the TAGS element
            // name and namespace plus the stored string. Unset tags give null.
            tagsElement = new MessageElementFactory.TagsElement(MessageElementType.TAGS.getName(), MessageElementType.TAGS.getNamespace());
            tagsElement.setTags(value);
        }

        return tagsElement;
    }

    public void setTags(MessageElementFactory.TagsElement tagsElement){
        // Storing null clears the column, so getTags then returns null.
        setValue("tags", tagsElement == null ? null : tagsElement.getTags());
    }

    public static ChatMessageTable fromRow(ChatMessageView view) {
        ChatMessageTable jo = DatabaseFactory.createChatMessage();
        // Only the columns listed in COLUMNS are copied from the view into savedValues, so the
        // legacy attribute columns are never carried over.
        for (String column : COLUMNS) {
            jo.savedValues.put(column, view.readValue(column));
        }
        return jo;
    }

    /**
     * Lists the columns created by createTable, in the same order. A column added to the schema
     * but not to this list is skipped by fromRow.
     */
    public static final String[] COLUMNS = new String[] {
        BaseColumns._ID,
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
    };

    public void setVersion(long version) {
        setValue("version", version);
    }

    public void setExpectedReadCount(int count) {
        setValue("expectedReadCount", count);
    }

    public int getExpectedReadCount() {
        // An unset count reads as 1.
        return getInt("expectedReadCount", 1);
    }

    /**
     * Stores the jids joined with "__,__", or an empty value for a null or empty set.
     * @param jids set of recipient jids
     */
    public void setReadJidSet(Set<String> jids) {
        if (jids == null || jids.isEmpty()) {
            setValue("readJidSet", "");
        } else {
            // For the set {a, b} the stored value is a__,__b, with the jids in the set's iteration
            // order.
            String joined = TextUtils.join("__,__", jids);
            setValue("readJidSet", joined);
        }
    }

    /**
     * @return the stored jids, never null
     */
    @Nonnull
    public Set<String> getReadJidSet() {
        Set<String> result = new HashSet<String>();
        
        String value = readValue("readJidSet");
        
        if (!TextUtils.isEmpty(value)) {
            // split takes a regular expression, but "__,__" has no special characters, so it
            // splits on the literal text: a__,__b gives {a, b}.
            String[] splitItems = value.split("__,__");
            result.addAll(Arrays.asList(splitItems));
        }
        
        return result;
    }

    /**
     * Stores whether the recipient has read the message, as 1 or 0.
     */
    public void setRecipientRead(boolean isRead) {
        setValue("recipientRead", isRead ? 1 : 0);
    }

    /**
     * Check whether the message has been marked as read by the recipient.
     * @return true if marked as read. False otherwise.
     */
    public boolean isRecipientRead() {
        // Reads the 1 or 0 written by setRecipientRead; an unset column reads as 0, so the message
        // counts as not read.
        return 1 == getInt("recipientRead", 0);
    }

    /**
     * Check whether the chat message has been removed.
     * @return true if removed; false if not.
     */
    public boolean isRemoved() {
        // Only a stored 1 counts as removed; an unset column or any other number reads as not
        // removed.
        return 1 == getInt("removed", 0);
    }

    public MessageType getChatId() {
        return getMessageType();
    }

    public String getBody() {
        return getContent();
    }

    public long getTimestamp(long defaultValue) {
        // Unlike getDate, this falls back to the caller's value rather than the current time.
        return getDateOrDefault(defaultValue);
    }

    /**
     * A message is displayed once its recipient has read it.
     */
    public boolean isDisplayed() {
        return isRecipientRead();
    }

    @Override
    public ElvavoTable getTable() {
        return TABLE;
    }
}
