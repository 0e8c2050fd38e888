/*
 * Keeps one process-wide SQLiteOpenHelper for the app database and hands out connections from it.
 * initialize renames a legacy database file into place and then builds the helper, while
 * reinitialize and resetDatabase swap in a new one. The static getters throw until one of those
 * has run. Schema creation builds every table and then the views. onUpgrade steps through patches
 * for stored versions 100 to 127; any other older version clears caches and preferences, drops all
 * tables and views, and rebuilds. The index helpers share the naming rule IDX_<TABLE>_<COLUMNS>,
 * so a drop helper finds the index that its create helper made.
 */
package com.elvavo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.m800.sdk.IM800Message;
import com.elvavo.ElvavoLog;
import com.elvavo.utils.ServiceExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ElvavoDatabaseHelper extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper compares this with the version stored in the file, so raising it makes
     * onUpgrade run with the stored value, which applyUpgradeSteps uses to choose its entry case.
     */
    public static final int DATABASE_VERSION = 128;

    public static final String DATABASE_NAME = "app.db";

    public static final String DATABASE_NAME_OLD = "maaiiconnect.db";

    public static final String LOG_TAG = "ElvavoDB";

    /**
     * Set by initialize, reinitialize or resetDatabase; while it is null, getWritableDb and
     * getReadableDb throw instead of opening anything.
     */
    private static ElvavoDatabaseHelper instance = null;

    private final Context context;

    protected ElvavoDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        ElvavoLog.debug(LOG_TAG, "ElvavoDB Constructor");
        // Runs on every construction, so each of initialize, reinitialize and resetDatabase also
        // calls ServiceExecutor.init.
        ServiceExecutor.init(context);
    }

    public synchronized static void initialize(Context context) {
        // Once an instance exists, later calls do nothing; the legacy rename runs first so the
        // file is already named app.db before the helper can open it.
        if (instance == null) {
            migrateLegacyDatabase(context);
            instance = new ElvavoDatabaseHelper(context);
        }
    }

    /**
     * Unlike initialize, this always replaces the instance and skips the legacy rename; a failure
     * while closing is swallowed so the swap still happens.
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
        try {
            db = instance.getWritableDatabase();
        } catch (SQLiteException ex) {
            // After an SQLiteException the helper is closed and the open is retried once; a second
            // failure propagates to the caller.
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

        // Unlike getWritableDb, there is no close-and-retry here.
        return instance.getReadableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The tables of ElvavoTable; each createTable logs its own failure, so a table that
        // already exists is left as it is.
        SettingDb.createTable(db);
        AttributeTable.createTable(db);
        ChatMessageTable.createTable(db);
        ChatParticipant.createTable(db);
        ChatRoom.createTable(db);
        CountryTable.createTable(db);
        ElvavoUserTable.createTable(db);
        NativeContactDb.createTable(db);
        DBRelationship.createTable(db);
        SocialContactTable.createTable(db);
        SocialNetworkTable.createTable(db);
        SocialAlertTable.createTable(db);
        UserProfileTable.createTable(db);
        ElvavoRateTable.createTable(db);
        MediaItemDb.createTable(db);
        BlockedUserTable.createTable(db);
        YouTubeHistoryTable.createTable(db);
        YouKuHistoryTable.createTable(db);
        iTunesHistoryTable.createTable(db);
        SuggestedProfileTable.createTable(db);
        DBStoreTransaction.createTable(db);
        StoreTransactionCategoryTable.createTable(db);
        StoreItemPackageTable.createTable(db);
        StoreItemAssetTable.createTable(db);
        StorePackageAssetRelationshipTable.createTable(db);
        BroadcastMessageTable.createTable(db);
        BroadcastOwningMessageTable.createTable(db);
        BroadcastRecipientTable.createTable(db);
        DBSmsMessage.createTable(db);
        DBAdditionalIdentity.createTable(db);
        ShatelRateTableDb.createTable(db);
        ShatelChargingRateDb.createTable(db);
        ShatelChargingRateInfoDb.createTable(db);
        ShatelExchangeRateDb.createTable(db);
        ShatelExchangeRateInfoDb.createTable(db);
        ProcessingPurchaseTaskDb.createTable(db);
        // Views are created only after every table exists, so any view that selects from these
        // tables finds them present.
        SocialContactViewTable.createView(db);
        ElvavoUserViewTable.createView(db);
        StoreTransactionViewTable.createView(db);
        StorePackageAssetViewTable.createView(db);
        ChatParticipantView.createView(db);
        ChatMessageView.createView(db);
        ChatRoomViewTable.createView(db);
    }

    /**
     * Returns true only when the legacy file existed, any existing app.db was deleted and the
     * rename succeeded; the rename is still attempted after a failed delete, because &= evaluates
     * its right side. initialize ignores the result.
     */
    private static boolean migrateLegacyDatabase(Context context) {
        File newDb = context.getDatabasePath(DATABASE_NAME);
        File oldDb = context.getDatabasePath(DATABASE_NAME_OLD);

        // The isFile check means a directory with the legacy name is not treated as a database.
        boolean foundLegacyDb = oldDb.exists() && oldDb.isFile();
        boolean migrated = foundLegacyDb;

        if (foundLegacyDb) {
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
            // example, 106 runs upgradeTo107, upgradeTo109 and upgradeTo127. The steps of the
            // older schema's own tables are gone with those tables; onCreate then adds the tables
            // and views of the current schema that the database lacks.
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
                upgradeTo105(db);
            case 106:
            case 107:
                upgradeTo107(db);
            case 108:
            case 109:
                upgradeTo109(db);
            case 110:
            case 111:
            case 112:
            case 113:
            case 114:
            case 115:
            case 116:
            case 117:
            case 118:
            case 119:
            case 120:
            case 121:
            case 122:
            case 123:
            case 124:
            case 125:
            case 126:
            case 127:
                upgradeTo127(db);
                onCreate(db);
                break;
            default:
                // Reached for any stored version outside 100 to 127, for example 99. Caches and
                // preferences are cleared first so that nothing kept in memory refers to rows
                // about to vanish. All tables and views are then dropped and rebuilt.
                ElvavoDatabase.clearCaches();
                clearSharedPreferences(context);
                dropAllTablesAndViews(db);
                onCreate(db); // Create by current schema
                break;
        }
    }

    private void upgradeTo105(SQLiteDatabase db) {
        // Recreates the store transaction table and then writes 0 under the applying-synced
        // setting key, replacing the row if it conflicts.
        DBStoreTransaction.recreateTable(db);

        ContentValues cv = new ContentValues();
        cv.put("key", ElvavoDatabase.Store.getMyApplyingSynced.getKey());
        cv.put("value", 0);
        long rc = db.insertWithOnConflict(SettingDb.table.getTableName(), null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        ElvavoLog.info("Updated GetMyApplyingSynced : " + rc);
    }

    private void upgradeTo107(SQLiteDatabase db) {
        // Cancel failed message in 2.4.0
        ContentValues values = new ContentValues();
        // Statuses are matched by enum name, so messages stored as OUTGOING_DELIVERY_FAILED or
        // OUTGOING_DELIVERING become INVALID and are counted in the log.
        values.put("status", IM800Message.MessageStatus.INVALID.name());

        String selection = "status=? OR status=?";
        String[] selectArgs = {IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED.name(),
                IM800Message.MessageStatus.OUTGOING_DELIVERING.name()};

        int updateCount = db.update(ElvavoTable.ChatMessage.getTableName(), values, selection,
                selectArgs);
        ElvavoLog.info("Failed messages in <= Elvavo 2.4.0 canceled resend : " + updateCount);
    }

    private void upgradeTo109(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put("key", ElvavoDatabase.Store.getMyApplyingSynced.getKey());
        cv.put("value", 0);
        long rc = db.insertWithOnConflict(SettingDb.table.getTableName(), null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        ElvavoLog.info("Updated GetMyApplyingSynced : " + rc);
    }

    private void upgradeTo127(SQLiteDatabase db) {
        // Only runs on the fall-through path, so every stored version from 100 to 127 gets the
        // room id column.
        DBSmsMessage.addRoomIdColumn(db);
    }

    private static void dropAllTablesAndViews(SQLiteDatabase db) {
        List<String> statements = new ArrayList<>();
        // ORDER BY type DESC lists views before tables, so views are dropped before the tables
        // they may read. Internal sqlite_ entries and android_metadata, which Android's
        // SQLiteDatabase maintains, are kept. Names are collected first and dropped only after the
        // cursor is closed.
        Cursor c = db.rawQuery("SELECT type, name FROM sqlite_master WHERE type IN ('table','view')"
                + " AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata' ORDER BY type DESC", null);
        try {
            while (c.moveToNext()) {
                String kind = "view".equals(c.getString(0)) ? "VIEW" : "TABLE";
                // Embedded double quotes are doubled so the name stays one quoted identifier, for
                // example a"b becomes "a""b".
                statements.add("DROP " + kind + " IF EXISTS \"" + c.getString(1).replace("\"", "\"\"") + "\"");
            }
        } finally {
            c.close();
        }
        for (String sql : statements) {
            db.execSQL(sql);
        }
    }

    public static String createIndexSql(String tableName, String columnName) {
        // For example, ("chat", "room_id") gives CREATE INDEX IDX_CHAT_ROOM_ID on chat(room_id);
        // dropIndexSql derives the same name from the same arguments.
        String indexName = "IDX_" + tableName.toUpperCase() + "_"
                + columnName.toUpperCase();

        return "CREATE INDEX " + indexName + " on " + tableName + "("
                + columnName + ")";
    }

    public static String createCompositeIndexSql(String tableName,
                                                 String... columns) {
        // For example, ("msg", "a", "b") gives IDX_MSG_A_B on msg(a,b); dropCompositeIndexSql must
        // get the columns in the same order to find it.
        String str = TextUtils.join("_", columns);
        String indexColumns = TextUtils.join(",", columns);
        String indexName = "IDX_" + tableName.toUpperCase() + "_"
                + str.toUpperCase();

        return "CREATE INDEX " + indexName + " on " + tableName + "("
                + indexColumns + ")";
    }

    public static String dropIndexSql(String tableName, String columnName) {
        String indexName = "IDX_" + tableName.toUpperCase() + "_"
                + columnName.toUpperCase();

        return "DROP INDEX IF EXISTS " + indexName;
    }

    protected static String dropCompositeIndexSql(String tableName,
                                                  String... columns) {
        String str = TextUtils.join("_", columns);
        String indexName = "IDX_" + tableName.toUpperCase() + "_"
                + str.toUpperCase();

        return "DROP INDEX IF EXISTS " + indexName;
    }

    public static String dropTableSql(String tableName) {
        // Has no IF EXISTS, unlike the index drops, so running it for a missing table fails.
        return "DROP TABLE " + tableName;
    }

    /**
     * Clears caches and preferences, closes the open helper before its file is deleted, and then
     * creates a fresh helper. Any exception is only logged, so callers are not told, and instance
     * may still be the closed old helper.
     */
    public static void resetDatabase(Context context) {
        try {
            ElvavoDatabase.clearCaches();
            ElvavoDatabaseHelper.clearSharedPreferences(context);

            if (instance != null) {
                instance.close();
            }

            context.deleteDatabase(DATABASE_NAME);
            // The new helper opens lazily, so onCreate builds the empty schema on the first
            // getWritableDb or getReadableDb call.
            instance = new ElvavoDatabaseHelper(context);
        } catch (Exception ex) {
            ElvavoLog.exception("error on deleting DB", ex);
        }
    }

    public static Context getContext() {
        // Returns null before initialization rather than throwing like the database getters.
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
