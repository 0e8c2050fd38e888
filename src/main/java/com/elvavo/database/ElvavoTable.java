/*
 * Lists the tables of the app database and derives from each constant its table name, content URI,
 * matcher paths, codes and MIME types. Codes are paired by ordinal: even for the whole table and
 * odd for one row. This lets fromCode and isContentDirType recover both the table and the URI kind
 * from the code alone.
 */
package com.elvavo.database;

import android.content.ContentUris;
import android.net.Uri;

import com.elvavo.ElvavoLog;

import java.util.HashSet;
import java.util.Set;

/**
 * Codes depend on ordinals, so inserting or reordering constants changes the codes of every later
 * table.
 */
public enum ElvavoTable {
    Attribute,
    ChatMessage,
    ChatParticipant,
    ChatRoom,
    Country,
    ElvavoUser,
    NativeContact,
    Relationship,
    Setting,
    SocialContact,
    SocialContactView,
    SocialNetwork,
    SocialAlert,
    UserProfile,
    ElvavoUserView,
    ElvavoRateTable,
    MediaItem,
    BlockedUser,
    YouTubeHistory,
    YouKuHistory,
    iTunesHistory,
    SuggestedProfile,
    StoreTransaction,
    StoreTransactionCategory,
    StoreTransactionView,
    StoreItemPackage,
    StoreItemAsset,
    StorePackageAssetRelationship,
    StorePackageAssetView,
    BroadcastMessage,
    BroadcastOwningMessageRelationship,
    BroadcastRecipientRelationship,
    SmsMessage,
    Call,
    CallHistory,
    CallView,
    ElvavoCallHistoryColumn,
    AdditionalIdentity,
    ShatelRateTable,
    ShatelChargingRate,
    ShatelChargingRateInfo,
    ShatelExchangeRate,
    ShatelExchangeRateInfo,
    ProcessingPurchaseTask,
    ChatParticipantView,
    ChatMessageView,
    ChatRoomView,
    ;

    private static final String tag = "ElvavoTable";
    
    /**
     * Each constant owns one listener set for the whole process, since each enum constant is a
     * single instance.
     */
    protected final Set<RecordManager.RecordListener> mListeners = new HashSet<RecordManager.RecordListener>();
    
    public Uri getContentUri() {
        return Uri.parse("content://com.elvavo.database.maaiicontentprovider/" + getTableName());
    }
    
    public Uri getContentUriForID(long id) {
        // Appends the id as a path segment, so id 5 on ChatMessage gives a URI ending in
        // "ChatMessage/5".
        return ContentUris.withAppendedId(getContentUri(), id);
    }

    public String getTableName() {
        return name();
    }

    public String getPathForId() {
        return getTableName() + "/#";
    }

    public int getCodeForId() {
        return ordinal() * 2 + 1;
    }

    public String getPath() {
        return getTableName();
    }

    public int getCode() {
        return ordinal() * 2;
    }

    public String getContentType() {
        // For ChatMessage this gives "vnd.android.cursor.dir/ChatMessages".
        return "vnd.android.cursor.dir/" + getPath() + "s";
    }

    public String getContentItemType() {
        return "vnd.android.cursor.item/" + getPath();
    }

    public static boolean isContentDirType(int code) {
        return (code % 2) == 0;
    }
    
    public static ElvavoTable fromCode(int code) {
        // Integer halving undoes both encodings: codes 4 and 5 both give index 2, ChatParticipant.
        // Code -4 gives index -2 and throws.
        int index = code / 2;
        if (index < 0 || index >= values().length) {
            ElvavoLog.debug(tag, "THIS CODE IS NOT SUPPORT:" + code);
            throw new IllegalArgumentException("Unkown code:" + code);
        }
        return values()[index];
    }
}
