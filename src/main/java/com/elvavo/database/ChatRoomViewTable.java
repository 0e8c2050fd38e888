/*
 * Builds and rebuilds an SQLite view that adds to each chat room row its unread message count, its
 * group theme and icon token, and, for rooms that are not group chats, the owner's participant
 * details. createView puts the SELECT together as a string: the ChatRoom columns, then aliased
 * columns drawn from four LEFT JOIN subqueries. recreateView drops the view and then creates it
 * again, which is how a changed definition replaces an existing one. Both drop and create log any
 * error and return normally, so callers never see an exception.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.m800.sdk.IM800Message;
import com.elvavo.ElvavoLog;
import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.chat.ElvavoChatType;

/**
 * Record type for rows read from the view; getTable ties it to the ChatRoomView entry of
 * ElvavoTable.
 */
public class ChatRoomViewTable extends DbRecord {

    public static final ElvavoTable TABLE = ElvavoTable.ChatRoomView;
    private static final String TABLE_NAME = TABLE.getTableName();

    @Override
    public ElvavoTable getTable() {
        return TABLE;
    }

    /**
     * Each joined subquery is LEFT JOINed, so a room with no match still appears, and the joined
     * columns are NULL for it. For example, a room with no unread messages gets unreadCount NULL,
     * not 0.
     */
    static protected void createView(final SQLiteDatabase db) {
        final String chatRoomTable = ChatRoom.table.name();
        final String chatMessageTable = ChatMessageTable.TABLE.name();
        final String attributeTable = AttributeTable.TABLE.name();
        final String singleChatAttributeView = ChatParticipantView.table.name();

        final StringBuilder builder = new StringBuilder();
        builder.append("CREATE VIEW IF NOT EXISTS ").append(TABLE_NAME).append(" AS SELECT ");
        // Every ChatRoom column is qualified with the room table name and followed by a comma, so
        // the aliased columns below can follow directly; only the last alias (nickName) has no
        // trailing comma.
        for (final String column : ChatRoom.columns) {
            builder.append(chatRoomTable).append('.').append(column).append(',');
        }
        // These aliases refer to the subquery names given in the JOIN clauses further down
        // (UnreadCount, MultiChatThemeId, MultiChatIconToken, SingleChatAttribute), so renaming
        // one side requires renaming the other.
        builder.append("UnreadCount.count AS ").append("unreadCount").append(',');
        builder.append("MultiChatThemeId.themeId AS ").append("attribute_multiChatThemeId").append(',');
        builder.append("MultiChatIconToken.iconToken AS ").append("attribute_multiChatIconToken").append(',');
        builder.append("SingleChatAttribute.block AS ").append("attribute_singleChatBlock").append(',');
        builder.append("SingleChatAttribute.participantId AS ").append("attribute_singleChatParticipantId").append(',');
        builder.append("SingleChatAttribute.participantType AS ").append("attribute_singleChatParticipantType").append(',');
        builder.append("SingleChatAttribute.socialId AS ").append("attribute_singleChatSocialId").append(',');
        builder.append("SingleChatAttribute.socialUrl AS ").append("attribute_singleChatSocialUrl").append(',');
        builder.append("SingleChatAttribute.nativeId AS ").append("attribute_singleChatNativeContactId").append(',');
        builder.append("SingleChatAttribute.elvavoUrl AS ").append("attribute_singleChatElvavoUrl").append(',');
        builder.append("SingleChatAttribute.elvavoGender AS ").append("attribute_singleChatElvavoGender").append(',');
        builder.append("SingleChatAttribute.socialName AS ").append("attribute_singleChatSocialName").append(',');
        builder.append("SingleChatAttribute.nativeName AS ").append("attribute_singleChatNativeName").append(',');
        builder.append("SingleChatAttribute.elvavoName AS ").append("attribute_singleChatElvavoName").append(',');
        builder.append("SingleChatAttribute.nickName AS ").append("attribute_singleChatNickName");

        builder.append(" FROM ").append(chatRoomTable);

        // Counts messages whose status equals the name of INCOMING_UNREAD, one row per room that
        // has at least one such message.
        String unreadCount = "SELECT roomId AS roomId, COUNT(_id) AS count" +
                " FROM " + chatMessageTable +
                " WHERE status = '" + IM800Message.MessageStatus.INCOMING_UNREAD.name() + "'" +
                " GROUP BY roomId";

        // The attribute table keeps room properties as rows: type 'room_property', name set to the
        // property name, value holding the data and extra1 holding the room id. If a room has more
        // than one matching row, the join returns that room once per match.
        String themeId = "SELECT " + attributeTable + ".value AS themeId," +
                attributeTable + ".extra1 AS roomId FROM " + attributeTable + " WHERE " +
                attributeTable + ".type = 'room_property' AND " +
                attributeTable + ".name = '" + ElvavoChatRoom.Property.theme.getPropertyName() + "'";

        String iconToken = "SELECT " + attributeTable + ".value AS iconToken," +
                attributeTable + ".extra1 AS roomId FROM " + attributeTable + " WHERE " +
                attributeTable + ".type = 'room_property' AND " +
                attributeTable + ".name = '" + ElvavoChatRoom.Property.groupImageToken.getPropertyName() + "'";

        // Renames the participant view columns to the short names that the outer SELECT list
        // reads, for example chatParticipantId becomes participantId.
        final String singleChatAttribute = "SELECT " + singleChatAttributeView + "._id AS _id," +
                singleChatAttributeView + ".block AS block," +
                singleChatAttributeView + ".chatParticipantId AS participantId," +
                singleChatAttributeView + ".chatParticipantType AS participantType," +
                singleChatAttributeView + ".socialContactId AS socialId," +
                singleChatAttributeView + ".socialProfileUrl AS socialUrl," +
                singleChatAttributeView + ".nativeContactId AS nativeId," +
                singleChatAttributeView + ".elvavoProfileUrl AS elvavoUrl," +
                singleChatAttributeView + ".elvavoGender AS elvavoGender," +
                singleChatAttributeView + ".socialName AS socialName," +
                singleChatAttributeView + ".nativeContactName AS nativeName," +
                singleChatAttributeView + ".elvavoName AS elvavoName," +
                singleChatAttributeView + ".nickName AS nickName" +
                " FROM " + singleChatAttributeView;

        // The unread count, theme and icon joins match on roomId; the participant join matches the
        // room's owner against the participant view's _id.
        builder.append(" LEFT JOIN (").append(unreadCount).append(") AS UnreadCount ON ").append(chatRoomTable).append('.').append("roomId").append(" = UnreadCount.roomId");
        builder.append(" LEFT JOIN (").append(themeId).append(") AS MultiChatThemeId ON ").append(chatRoomTable).append('.').append("roomId").append(" = MultiChatThemeId.roomId");
        builder.append(" LEFT JOIN (").append(iconToken).append(") AS MultiChatIconToken ON ").append(chatRoomTable).append('.').append("roomId").append(" = MultiChatIconToken.roomId");
        // single chat attributes only apply to rooms that are not group chats
        builder.append(" LEFT JOIN (").append(singleChatAttribute).append(") AS SingleChatAttribute ON ").append(chatRoomTable).append('.').append("owner").append(" = SingleChatAttribute._id AND ").append(chatRoomTable).append('.').append("type").append(" != ").append(ElvavoChatType.GROUP.ordinal());

        // If execution fails, the error is only logged and the view does not exist afterwards.
        try {
            db.execSQL(builder.toString());
        } catch (Exception e) {
            ElvavoLog.error("Error on creating DBChatMessageView", e);
        }
    }

    static protected void dropView(final SQLiteDatabase db) {
        try {
            db.execSQL("DROP VIEW IF EXISTS " + TABLE_NAME);
        } catch (Exception e) {
            ElvavoLog.error("Error on drop DBChatMessageView", e);
        }
    }

    /**
     * The drop must come first because createView uses CREATE VIEW IF NOT EXISTS, which would
     * otherwise keep an existing definition.
     */
    static public void recreateView(final SQLiteDatabase db) {
        dropView(db);
        createView(db);
    }
}
