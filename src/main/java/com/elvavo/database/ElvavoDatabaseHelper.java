package com.elvavo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.m800.sdk.IM800Message;
import com.elvavo.ElvavoLog;
import com.elvavo.utils.ServiceExecutor;

import java.io.File;

/**
 * Single shared helper behind static accessors; callers must call initialize before getWritableDb
 * or getReadableDb, or those throw.
 */
public class ElvavoDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this needs a new case in applyUpgradeSteps, since the break after case 127 ends
     * every upgrade chain.
     */
    public static final int DATABASE_VERSION = 128;

    public static final String DATABASE_NAME = "app.db";

    public static final String DATABASE_NAME_OLD = "maaiiconnect.db";

    public static final String LOG_TAG = "ElvavoDB";

    private static ElvavoDatabaseHelper instance = null;

    private final Context context;

    protected ElvavoDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        ElvavoLog.debug(LOG_TAG, "ElvavoDB Constructor");
        ServiceExecutor.init(context);
    }

    /**
     * Runs only once; later calls, even with another context, keep the first helper. The legacy
     * file is renamed before the helper is built so that the helper opens the renamed file.
     */
    public synchronized static void initialize(Context context) {
        if (instance == null) {
            migrateLegacyDatabase(context);
            instance = new ElvavoDatabaseHelper(context);
        }
    }

    /**
     * Always replaces the helper, even if one exists; errors from closing the old one are ignored
     * so the swap still happens.
     */
    public synchronized static void reinitialize(Context context) {
        if (instance != null) {
            try {
                instance.close();
            } catch (Exception ignore) {
            }
        }

        instance = new ElvavoDatabaseHelper(context);
    }

    public synchronized static SQLiteDatabase getWritableDb() {
        if (instance == null) {
            ElvavoLog.error(LOG_TAG, "DATABASE NOT OPENED");
            throw new NullPointerException("Database is null");
        }

        SQLiteDatabase db;
        // A failed open is retried once after closing the helper; a second SQLiteException goes to
        // the caller.
        try {
            db = instance.getWritableDatabase();
        } catch (SQLiteException ex) {
            instance.close();
            db = instance.getWritableDatabase();
        }
        return db;
    }

    public synchronized static SQLiteDatabase getReadableDb() {
        if (instance == null) {
            ElvavoLog.error(LOG_TAG, "DATABASE NOT OPENED");
            throw new NullPointerException("Database is null");
        }

        // Unlike getWritableDb, a failed open here is not retried.
        return instance.getReadableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        SettingDb.createTable(db);
        DBApiBaseUrl.createTable(db);
        DBEndpoint.createTable(db);
        DBSyncInfo.createTable(db);
        DBUserIdentity.createTable(db);
        DBUser.createTable(db);
        DBContact.createTable(db);
        DBGroup.createTable(db);
        DBApplicationContext.createTable(db);
        DBRelationship.createTable(db);
        DBRoster.createTable(db);
        DBWebClientSession.createTable(db);
        DBChatRoom.createTable(db);
        DBUserRoomMembership.createTable(db);
        DBXmppContext.createTable(db);
        DBPubSub.createTable(db);
        DBMessageDeliveryStatus.createTable(db);
        DBStoreFeeInfo.createTable(db);
        DBInventoryRef.createTable(db);
        DBInventoryItem.createTable(db);
        DBStoreTransaction.createTable(db);
        DBStoreTransactionItem.createTable(db);
        // Views are created after all the tables listed above them.
        DBContactView.createView(db);
        DBUserView.createView(db);
        DBStoreInventoryView.createView(db);
        DBShopItemTransactionView.createView(db);
        DBChatMessage.createTable(db);
        DBGroupChatMessage.createTable(db);
        DBLocationMessage.createTable(db);
        DBRemoteEndpoint.createTable(db);
        DBPhoneNumberRegistrationKey.createTable(db);
        DBSmsMessage.createTable(db);
        DBChatContact.createTable(db);
        DBUserInfoUpdatedEvent.createTable(db);
        DBExchangeRate.createTable(db);
        DBCountryInfo.createTable(db);
        DBDialingCode.createTable(db);
        DBCountryDialingCode.createTable(db);
        DBEndpointDialingCode.createTable(db);
        DBCountryContactVersion.createTable(db);
        DBRoom.createTable(db);
        DBRoomMember.createTable(db);
        DBJidInfo.createTable(db);
    }

    /**
     * Returns false when there is no legacy file, or when deleting the existing new file or the
     * rename fails.
     */
    private static boolean migrateLegacyDatabase(Context context) {
        File newDb = context.getDatabasePath(DATABASE_NAME);
        File oldDb = context.getDatabasePath(DATABASE_NAME_OLD);

        boolean foundLegacyDb = oldDb.exists() && oldDb.isFile();
        boolean migrated = foundLegacyDb;

        if (foundLegacyDb) {
            // An existing file at the new name is deleted first so the rename has a free target.
            if (newDb.exists()) {
                migrated = newDb.delete();
            }

            migrated &= oldDb.renameTo(newDb);
        }

        return migrated;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        ElvavoLog.debug(LOG_TAG, "opUpgrade " + oldVersion + " to " + newVersion);

        // Only run DB upgrade script if the new DB Version is bigger than the old one.
        if (oldVersion < newVersion) {
            applyUpgradeSteps(db, oldVersion);
        }
    }

    /**
     * onUpgrade helper method.
     *
     * @param db
     * @param currentVersion : current Database version
     */
    private void applyUpgradeSteps(SQLiteDatabase db, int currentVersion) {
        // All patches are sequentially... no "break" here
        switch (currentVersion) {
            // Each case falls into the next, so an old version runs every later step in order. For
            // example, 115 runs upgradeTo115, then upgradeTo116, and onward through upgradeTo127.
            case 100:
                upgradeTo100(db);
            case 101:
                upgradeTo101(db);
            case 102:
                upgradeTo102(db);
            case 103:
                upgradeTo103(db);
            case 104:
                upgradeTo104(db);
            case 105:
                upgradeTo105(db);
            case 106:
                upgradeTo106(db);
            case 107:
                upgradeTo107(db);
            case 108:
                upgradeTo108(db);
            case 109:
                upgradeTo109(db);
            case 110:
                upgradeTo110(db);
            case 111:
                upgradeTo111(db);
            case 112:
                upgradeTo112(db);
            case 113:
                upgradeTo113(db);
            case 114:
                upgradeTo114(db);
            case 115:
                upgradeTo115(db);
            case 116:
            // Versions 116 and 117 share one step.
            case 117:
                upgradeTo116(db);
            case 118:
            case 119:
            case 120:
            case 121:
            case 122:
            case 123:
            case 124:
            case 125:
                // The version is passed on because the helper picks its own steps for each version
                // from 118 to 125.
                upgradeTo119Through125(db, currentVersion);
            case 126:
                upgradeTo126(db);
            case 127:
                upgradeTo127(db);
                break;
            // Any version without a case, such as one below 100, drops all data and is rebuilt
            // from the current schema.
            default:
                resetDatabase(context);
                onCreate(db); // Create by current schema
                break;
        }
    }

    private void upgradeTo100(SQLiteDatabase db) {
        DBSyncInfo.upgradeFrom100(db);
    }

    private void upgradeTo101(SQLiteDatabase db) {
        DBWebClientSession.createTable(db);
        DBChatRoom.createTable(db);
        DBMessageDeliveryStatus.createTable(db);
        DBXmppContext.createTable(db);
        DBPubSub.createTable(db);
        DBUserRoomMembership.createTable(db);

        DBRoster.applyPatch102(db);
        DBContact.applyPatch102(db);
        DBSyncInfo.applyPatch102(db);

        DBContactView.dropView(db);
        DBContactView.createView(db);
        DBUserView.createView(db);
    }

    private void upgradeTo102(SQLiteDatabase db) {
        DBStoreFeeInfo.createTable(db);
        DBInventoryRef.createTable(db);
        DBInventoryItem.createTable(db);
        DBStoreTransaction.createTable(db);
        DBStoreTransactionItem.createTable(db);

        DBChatMessage.createTable(db);
        DBGroupChatMessage.createTable(db);
        DBLocationMessage.createTable(db);

        DBStoreInventoryView.createView(db);
        DBShopItemTransactionView.createView(db);
        DBUserView.dropView(db);
        DBUserView.createView(db);

        // Needed to renew the VIEW tables.
        DBContactView.dropView(db);
        DBContactView.createView(db);
        DBUserInfoUpdatedEvent.createTable(db);
    }

    private void upgradeTo103(SQLiteDatabase db) {
        DBApiBaseUrl.applyPatch104(db);
        DBWebClientSession.applyPatch104(db);
    }

    private void upgradeTo104(SQLiteDatabase db) {
        ElvavoLog.info("No DB patch 101");
        ElvavoLog.info("Apply DB patch 102");
        DBRoster.applyPatch102(db);
        DBContact.applyPatch102(db);
        DBSyncInfo.applyPatch102(db);

        ElvavoLog.info("No DB patch 103");
        ElvavoLog.info("Apply DB patch 104");
        DBApiBaseUrl.applyPatch104(db);
        DBWebClientSession.applyPatch104(db);

        // Needed to renew the VIEW tables.
        ElvavoLog.info("Recreate all DB View");
        DBContactView.dropView(db);
        DBContactView.createView(db);
        DBUserView.dropView(db);
        DBUserView.createView(db);
        DBStoreInventoryView.dropView(db);
        DBStoreInventoryView.createView(db);
        DBShopItemTransactionView.dropView(db);
        DBShopItemTransactionView.createView(db);

        ElvavoLog.info("DB version 105 patches all applied!");
    }

    private void upgradeTo105(SQLiteDatabase db) {
        DBStoreTransaction.remodelTable(db);
        DBStoreTransactionItem.remodelTable(db);

        ContentValues cv = new ContentValues();
        cv.put("key", ElvavoDatabase.Store.getMyApplyingSynced.getKey());
        cv.put("value", 0);
        // CONFLICT_REPLACE overwrites an existing row for this key, so the value is 0 afterwards
        // either way; rc is the row id, or -1 on failure.
        long rc = db.insertWithOnConflict(SettingDb.table.getTableName(), null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        ElvavoLog.info("Updated GetMyApplyingSynced : " + rc);
    }

    private void upgradeTo106(SQLiteDatabase db) {
        DBRemoteEndpoint.createTable(db);
        DBPhoneNumberRegistrationKey.createTable(db);
        DBSmsMessage.createTable(db);

        DBWebClientSession.updateTable(db);
        DBRoster.addAckAlias(db);
        DBMessageDeliveryStatus.addAckAlias(db);
        DBContactView.updateView(db);
    }

    private void upgradeTo107(SQLiteDatabase db) {
        // Cancel failed message in 2.4.0
        ContentValues values = new ContentValues();
        // Messages still delivering or failed at upgrade are marked INVALID, so they are not
        // resent.
        values.put("status", IM800Message.MessageStatus.INVALID.name());

        String selection = "status=? OR status=?";
        String[] selectArgs = {IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED.name(),
                IM800Message.MessageStatus.OUTGOING_DELIVERING.name()};

        int updateCount = db.update(ElvavoTable.ChatMessage.getTableName(), values, selection,
                selectArgs);
        ElvavoLog.info("Failed messages in <= Elvavo 2.4.0 canceled resend : " + updateCount);
    }

    private void upgradeTo108(SQLiteDatabase db) {
        DBChatContact.createTable(db);
    }

    private void upgradeTo109(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put("key", ElvavoDatabase.Store.getMyApplyingSynced.getKey());
        cv.put("value", 0);
        long rc = db.insertWithOnConflict(SettingDb.table.getTableName(), null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        ElvavoLog.info("Updated GetMyApplyingSynced : " + rc);

        DBChatContact.addIsElvavoUserColumn(db);
        DBChatContact.createTable(db);
    }

    private void upgradeTo110(SQLiteDatabase db) {
        DBEndpoint.addCompatibilityVersion(db);
    }

    private void upgradeTo111(SQLiteDatabase db) {
        DBUserInfoUpdatedEvent.createTable(db);
        DBExchangeRate.createTable(db);
        DBCountryInfo.createTable(db);
        DBDialingCode.createTable(db);
        DBCountryDialingCode.createTable(db);
        DBEndpointDialingCode.createTable(db);
    }

    private void upgradeTo112(SQLiteDatabase db) {
        // Runs the same table creation again, so a database at version 112 gets those tables too.
        upgradeTo111(db);
    }

    private void upgradeTo113(SQLiteDatabase db) {
        String addRole = "ALTER TABLE " + DBGroup.table.getTableName()
                + " ADD COLUMN role INTEGER";
        // If the column already exists, the ALTER throws and the two setting resets below are
        // skipped too, because they share the try.
        try {
            db.execSQL(addRole);

            ContentValues cv = new ContentValues();
            cv.put("key", ElvavoDatabase.UserSettings.membershipSynced.getKey());
            cv.put("value", false);
            long rc = db.insertWithOnConflict(SettingDb.table.getTableName(), null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            ElvavoLog.info("Updated UserMembershipSynced : " + rc);

            cv = new ContentValues();
            cv.put("key", ElvavoDatabase.UserSettings.membershipSyncTime.getKey());
            cv.put("value", 0L);
            rc = db.insertWithOnConflict(SettingDb.table.getTableName(), null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            ElvavoLog.info("Updated UserMembershipLastSyncTime : " + rc);
        } catch (Exception ex) {
            ElvavoLog.warn("dbUpdate114", "already has that column?", ex);
        }
    }

    private void upgradeTo114(SQLiteDatabase db) {
        String addVersion = "ALTER TABLE " + DBUser.table.getTableName()
                + " ADD COLUMN version INTEGER";
        String addStatus = "ALTER TABLE " + DBUser.table.getTableName()
                + " ADD COLUMN smartNotificationStatus INTEGER";
        // If the first ALTER fails, the second is never attempted.
        try {
            db.execSQL(addVersion);
            db.execSQL(addStatus);
        } catch (Exception ex) {
            ElvavoLog.warn("dbUpdate115", "already has that column?", ex);
        }
    }

    private void upgradeTo115(SQLiteDatabase db) {
        DBCountryContactVersion.createTable(db);
    }

    private void upgradeTo116(SQLiteDatabase db) {
        String addLocation = "ALTER TABLE " + DBUser.table.getTableName()
                + " ADD COLUMN location INTEGER";
        try {
            db.execSQL(addLocation);
        } catch (Exception ex) {
            ElvavoLog.warn("dbUpdate118", "already has that column?", ex);
        }
    }

    private void upgradeTo119Through125(SQLiteDatabase db, int currentVersion) {
        // Patches from 119 to 121 run sequentially
        switch (currentVersion) {
            case 119:
                DBWebClientSession.recreateTable(db);
            case 120:
                DBUser.migrate(db);
            case 121:
                DBGroup.migrate(db);
                break;
            case 122:
            case 123:
                break;
            // Any other version passed in, 118 included, takes the full reset path.
            default:
                DBSyncInfo.resetTable(db);
                DBWebClientSession.recreateTable(db);
                DBUser.migrate(db);
                DBGroup.migrate(db);
                break;
        }

        // Duplicate removal runs for every version from 118 to 125, whichever branch ran above.
        DBContact.removeDuplicates(db);
        DBUser.removeDuplicates(db);
        DBApplicationContext.recreateTable(db);
        DBRoom.removeDuplicates(db);
        DBRoomMember.removeDuplicates(db);
        DBJidInfo.removeDuplicates(db);
    }

    private void upgradeTo126(SQLiteDatabase db) {
        DBEndpoint.removeDuplicates(db);
    }

    private void upgradeTo127(SQLiteDatabase db) {
        DBSmsMessage.updateErrorCode(db);
    }

    /**
     * Example: ("user", "jid") gives "CREATE INDEX IDX_USER_JID on user(jid)". There is no IF NOT
     * EXISTS, so running it twice fails.
     */
    public static String createIndexSql(String tableName, String columnName) {
        String indexName = "IDX_" + tableName.toUpperCase() + "_"
                + columnName.toUpperCase();

        return "CREATE INDEX " + indexName + " on " + tableName + "("
                + columnName + ")";
    }

    /**
     * Example: ("room", "a", "b") gives index IDX_ROOM_A_B on room(a,b). Needs at least one
     * column, or the SQL ends in "()".
     */
    public static String createCompositeIndexSql(String tableName,
                                                 String... columns) {
        String str = TextUtils.join("_", columns);
        String indexColumns = TextUtils.join(",", columns);
        String indexName = "IDX_" + tableName.toUpperCase() + "_"
                + str.toUpperCase();

        return "CREATE INDEX " + indexName + " on " + tableName + "("
                + indexColumns + ")";
    }

    /**
     * Builds the same index name as createIndexSql, so both must keep the same naming scheme for
     * the drop to match.
     */
    public static String dropIndexSql(String tableName, String columnName) {
        String indexName = "IDX_" + tableName.toUpperCase() + "_"
                + columnName.toUpperCase();

        return "DROP INDEX IF EXISTS " + tableName + "." + indexName;
    }

    /**
     * Column order must match the order used in createCompositeIndexSql, or the names differ.
     */
    protected static String dropCompositeIndexSql(String tableName,
                                                  String... columns) {
        String str = TextUtils.join("_", columns);
        String indexName = "IDX_" + tableName.toUpperCase() + "_"
                + str.toUpperCase();

        return "DROP INDEX IF EXISTS " + tableName + "." + indexName;
    }

    public static String dropTableSql(String tableName) {
        // There is no IF EXISTS, so this throws when the table is missing.
        return "DROP TABLE " + tableName;
    }

    /**
     * Caches and preferences are cleared before the file is deleted, and a new helper is set up
     * afterwards. Any failure is only logged, which can leave the old helper closed.
     */
    public static void resetDatabase(Context context) {
        try {
            ElvavoDatabase.clearCaches();
            ElvavoDatabaseHelper.clearSharedPreferences(context);

            if (instance != null) {
                instance.close();
            }

            context.deleteDatabase(DATABASE_NAME);
            instance = new ElvavoDatabaseHelper(context);
        } catch (Exception ex) {
            ElvavoLog.exception("error on deleting DB", ex);
        }
    }

    public static Context getContext() {
        // Returns null before initialize.
        return instance == null ? null : instance.context;
    }

    public static void clearSharedPreferences(Context context) {
        if (context == null) {
            ElvavoLog.warn(LOG_TAG, "Cannot clear shared preferences with null context.");
            return;
        }

        // Means entire shared preference
        context.getSharedPreferences("M800Config", Context.MODE_PRIVATE).edit().clear().apply();

        ElvavoLog.info(LOG_TAG, "The whole SharedPreferences are cleared.");
    }
}
