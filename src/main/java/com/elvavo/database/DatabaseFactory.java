/*
 * Builds database record objects and runs table-specific queries for the app's local store.
 * newTableObjectFromCursorWithArg picks the record class for an ElvavoTable value through one
 * switch and, when given an open cursor, fills the record from the cursor's current row; the
 * create methods build the same classes directly. Setting records differ: loadSetting hands out
 * one shared SettingDb per key from SettingDb.instances, which clearCache empties. The nested
 * query classes build SQL selections with bound arguments and go through a caller's or their own
 * RecordManager: lookups mostly return the first matching row or, when asked, a new record that
 * the manager only tracks until its saveAll, while the static RecordManager.deleteRows and
 * updateRows calls write at once. Chat room and message deletes also drop entries from
 * ElvavoChatRoom.roomCache and ElvavoMessage.messageCache, and message and sms lookups read that
 * message cache before querying.
 */
package com.elvavo.database;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.m800.sdk.IM800Message;
import com.elvavo.ElvavoLog;
import com.elvavo.channel.packet.store.dto.ServerApplying;
import com.elvavo.channel.packet.store.dto.ServerItem;
import com.elvavo.channel.packet.store.enums.SocialType;
import com.elvavo.chat.ElvavoChatMember;
import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.chat.ElvavoChatType;
import com.elvavo.chat.ElvavoMessage;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation;
import com.elvavo.management.messages.dto.RateTable;
import com.elvavo.management.messages.dto.SingleCountryRate;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.elvavo.type.UserProfile;
import com.elvavo.utils.JsonAssetReader;
import com.elvavo.utils.ElvavoStringUtils;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps each ElvavoTable to a new DbRecord object, and groups the query helpers for each table. The
 * private constructor keeps it from being instantiated.
 */
public class DatabaseFactory {
    /**
     * Simple class name, used as the log tag in several error and debug messages below.
     */
    private static final String TAG = DatabaseFactory.class.getSimpleName();

    private DatabaseFactory() {
    }

    /**
     * Clear all cached setting instances.
     */
    public static synchronized void clearCache() {
        ElvavoLog.debug("ElvavoBinder", "clear cache");
        // Afterwards loadSetting and findOrCreateSetting no longer find the old instances and
        // build or query fresh ones; code still holding an old instance keeps it. This method
        // locks DatabaseFactory.class, the same monitor as loadSetting, so a clear cannot
        // interleave with a load.
        SettingDb.instances.clear();
    }

    /*
     * Instances and other names under which the code reaches the query holders below.
     */
    public static final AdditionalIdentityQueries additionalIdentityQueries = new AdditionalIdentityQueries();
    /**
     * Every query method on these holder classes is static, so each field only offers another way
     * to reach them; the instances hold no state.
     */
    public static final AttributeQueries attributes = new AttributeQueries();
    public static final ChatMessageQueries chatMessages = new ChatMessageQueries();
    /**
     * Same object as chatMessages, not a second instance; elvavoUsers and userProfile alias users,
     * nativeContactQueries aliases nativeContacts and userProfiles aliases userProfileQueries the
     * same way.
     */
    public static final ChatMessageQueries chatMessageQueries = chatMessages;
    public static final ChatParticipantQueries chatParticipants = new ChatParticipantQueries();
    public static final ChatRoomQueries chatRooms = new ChatRoomQueries();
    public static final CountryQueries countryQueries = new CountryQueries();
    public static final ElvavoUserQueries users = new ElvavoUserQueries();
    public static final ElvavoUserQueries elvavoUsers = users;
    public static final ElvavoUserQueries userProfile = users;
    public static final MediaItemQueries mediaItemQueries = new MediaItemQueries();
    public static final NativeContactQueries nativeContacts = new NativeContactQueries();
    public static final NativeContactQueries nativeContactQueries = nativeContacts;
    public static final RateTableQueries rateTableQueries = new RateTableQueries();
    public static final SmsMessageQueries smsMessages = new SmsMessageQueries();
    public static final SocialContactQueries socialContacts = new SocialContactQueries();
    public static final StoreTransactionQueries storeTransactions = new StoreTransactionQueries();
    public static final UserProfileQueries userProfileQueries = new UserProfileQueries();
    public static final UserProfileQueries userProfiles = userProfileQueries;

    /**
     * Empty subclass that exposes the inherited static queries under another name and adds no
     * members.
     */
    public static class UserProfiles extends UserProfileQueries {
    }

    /**
     * Empty subclass; the blocked-user queries are reached through it unchanged.
     */
    public static class BlockedUsers extends BlockedUserQueries {
    }

    /**
     * Empty subclass; it adds nothing to the suggested-profile queries.
     */
    public static class SuggestedProfiles extends SuggestedProfileQueries {
    }

    /**
     * Each create method returns a fresh, unloaded record; the table switch below builds the same
     * classes when it is given an ElvavoTable instead.
     */
    public static AttributeTable createAttribute() {
        return new AttributeTable();
    }

    public static ChatMessageTable createChatMessage() {
        return new ChatMessageTable();
    }

    public static ChatParticipant createChatParticipant() {
        return new ChatParticipant();
    }

    public static ChatRoom createChatRoom() {
        return new ChatRoom();
    }

    public static ElvavoUserTable createAppUser() {
        return new ElvavoUserTable();
    }

    public static ElvavoUserViewTable createElvavoUserView() {
        return new ElvavoUserViewTable();
    }

    public static NativeContactDb createNativeContact() {
        return new NativeContactDb();
    }

    /**
     * The column argument is the setting key when no cursor is given; the result is cached in
     * SettingDb.instances under that key.
     */
    private static synchronized SettingDb loadSetting(String column, Cursor cursor) {
        SettingDb record;
        if (cursor != null && !cursor.isClosed()) {
            // An open cursor's current row wins over the passed key, so the record is matched to
            // the row it will be loaded from.
            column = cursor.getString(cursor.getColumnIndex("key"));
            if (column != null) {
                // Returning the cached instance keeps one SettingDb per key; the caller then
                // reloads it from the cursor, so every holder of it sees the new values.
                record = SettingDb.instances.get(column);
                if (record != null) {
                    return record;
                }
            }
        }
        // Reached when there is no open cursor, the key is null, or no instance is cached for the
        // key yet.
        record = new SettingDb();

        // A null key is not cached, so each such call returns a separate object.
        if (column == null) {
            ElvavoLog.wtf("Asset DB object new with null key!!!");
        } else {
            SettingDb.instances.put(column, record);
        }
        return record;
    }

    public static SocialContactTable createSocialContact() {
        return new SocialContactTable();
    }

    public static SocialContactViewTable createSocialContactView() {
        return new SocialContactViewTable();
    }

    public static SocialNetworkTable createSocialNetwork() {
        return new SocialNetworkTable();
    }

    public static DBRelationship createRelationship() {
        return new DBRelationship();
    }

    public static UserProfileTable createUserProfile() {
        return new UserProfileTable();
    }

    public static BlockedUserTable createBlockedUser() {
        return new BlockedUserTable();
    }

    public static YouTubeHistoryTable createYouTubeHistory() {
        return new YouTubeHistoryTable();
    }

    public static YouKuHistoryTable createYouKuHistory() {
        return new YouKuHistoryTable();
    }

    public static iTunesHistoryTable createITunesHistory() {
        return new iTunesHistoryTable();
    }

    public static SuggestedProfileTable createSuggestedProfile() {
        return new SuggestedProfileTable();
    }

    /**
     * Same result as createSuggestedProfile.
     */
    public static SuggestedProfileTable newSuggestedProfile() {
        return createSuggestedProfile();
    }

    /**
     * The private factories from here on are called from the table switch;
     * createStoreTransactionCategory is also called by saveTransactionCategories.
     */
    private static MediaItemDb createMediaItem() {
        return new MediaItemDb();
    }

    private static StorePackageAssetRelationshipTable createStorePackageAssetRelationship() {
        return new StorePackageAssetRelationshipTable();
    }

    private synchronized static StoreItemAssetTable createStoreItemAsset() {
        return new StoreItemAssetTable();
    }

    private static StoreItemPackageTable createStoreItemPackage() {
        return new StoreItemPackageTable();
    }

    private synchronized static DBStoreTransaction createStoreTransaction() {
        return new DBStoreTransaction();
    }

    private static StoreTransactionCategoryTable createStoreTransactionCategory() {
        return new StoreTransactionCategoryTable();
    }

    public static BroadcastOwningMessageTable createBroadcastOwningRelationship() {
        return new BroadcastOwningMessageTable();
    }

    public static BroadcastRecipientTable createBroadcastRecipientRelationship() {
        return new BroadcastRecipientTable();
    }

    public static BroadcastMessageTable createBroadcastMessage() {
        return new BroadcastMessageTable();
    }

    private static CountryTable createCountry() {
        return new CountryTable();
    }

    private static DBAdditionalIdentity createAdditionalIdentity() {
        return new DBAdditionalIdentity();
    }

    public static SocialAlertTable createSocialAlert() {
        return new SocialAlertTable();
    }

    private static ElvavoRateTable createCountryRateTable() {
        return new ElvavoRateTable();
    }

    public static ShatelRateTableDb createShatelRateTable() { return new ShatelRateTableDb(); }

    public static ShatelChargingRateDb createShatelChargingRate() { return new ShatelChargingRateDb(); }

    public static ShatelExchangeRateDb createShatelExchangeRate() { return new ShatelExchangeRateDb(); }

    public static ShatelChargingRateInfoDb createShatelChargingRateInfo() { return new ShatelChargingRateInfoDb(); }

    public static ShatelExchangeRateInfoDb createShatelExchangeRateInfo() { return new ShatelExchangeRateInfoDb(); }

    public static ProcessingPurchaseTaskDb createProcessingPurchaseTask() { return new ProcessingPurchaseTaskDb(); }

    private static DBSmsMessage createSmsMessage() {
        return new DBSmsMessage();
    }

    /**
     * No cursor, so the record comes back empty; typeValue only matters for Setting, where it is
     * the key.
     */
    protected static <T extends DbRecord> T newTableObject(@Nonnull ElvavoTable table, @Nullable Object typeValue) {
        return newTableObjectFromCursorWithArg(table, null, typeValue);
    }

    /**
     * For Setting the key is read from the cursor's current row, since no extra argument is
     * passed.
     */
    protected static <T extends DbRecord> T newTableObjectFromCursor(@Nonnull ElvavoTable table, @Nullable Cursor cursor) {
        return newTableObjectFromCursorWithArg(table, cursor, null);
    }

    @SuppressWarnings("unchecked")
    protected static <T extends DbRecord> T newTableObjectFromCursorWithArg(@Nonnull ElvavoTable table, @Nullable Cursor cursor, @Nullable Object extraParam) {
        // Stays null for any table without a case below.
        DbRecord record = null;

        // Some view tables share a record class with a base table: StorePackageAssetView builds a
        // StoreItemAsset record and StoreTransactionView a DBStoreTransaction.
        switch (table) {
            case ElvavoUser:
                record = createAppUser();
                break;
            case Attribute:
                record = createAttribute();
                break;
            case ChatMessage:
                record = createChatMessage();
                break;
            case ChatParticipant:
                record = createChatParticipant();
                break;
            case ChatRoom:
                record = createChatRoom();
                break;
            case NativeContact:
                record = createNativeContact();
                break;
            case SocialContact:
                record = createSocialContact();
                break;
            case SocialNetwork:
                record = createSocialNetwork();
                break;
            case Setting:
                // extraParam must be a String or null here; any other type throws
                // ClassCastException.
                record = loadSetting((String) extraParam, cursor);
                break;
            case Relationship:
                record = createRelationship();
                break;
            case UserProfile:
                record = createUserProfile();
                break;
            case BlockedUser:
                record = createBlockedUser();
                break;
            case YouTubeHistory:
                record = createYouTubeHistory();
                break;
            case SuggestedProfile:
                record = createSuggestedProfile();
                break;
            case ElvavoUserView:
                record = createElvavoUserView();
                break;
            case MediaItem:
                record = createMediaItem();
                break;
            case YouKuHistory:
                record = createYouKuHistory();
                break;
            case iTunesHistory:
                record = createITunesHistory();
                break;
            case SocialContactView:
                record = createSocialContactView();
                break;
            case StorePackageAssetView:
            case StoreItemAsset:
                record = createStoreItemAsset();
                break;
            case StoreItemPackage:
                record = createStoreItemPackage();
                break;
            case StorePackageAssetRelationship:
                record = createStorePackageAssetRelationship();
                break;
            case StoreTransactionCategory:
                record = createStoreTransactionCategory();
                break;
            case StoreTransaction:
            case StoreTransactionView:
                record = createStoreTransaction();
                break;
            case BroadcastMessage:
                record = createBroadcastMessage();
                break;
            case BroadcastOwningMessageRelationship:
                record = createBroadcastOwningRelationship();
                break;
            case BroadcastRecipientRelationship:
                record = createBroadcastRecipientRelationship();
                break;
            case Country:
                record = createCountry();
                break;
            case ElvavoRateTable:
                record = createCountryRateTable();
                break;
            case SmsMessage:
                record = createSmsMessage();
                break;
            case AdditionalIdentity:
                record = createAdditionalIdentity();
                break;
            case SocialAlert:
                record = createSocialAlert();
                break;
            case ShatelRateTable:
                record = createShatelRateTable();
                break;
            case ShatelChargingRate:
                record = createShatelChargingRate();
                break;
            case ShatelChargingRateInfo:
                record = createShatelChargingRateInfo();
                break;
            case ShatelExchangeRate:
                record = createShatelExchangeRate();
                break;
            case ShatelExchangeRateInfo:
                record = createShatelExchangeRateInfo();
                break;
            case ProcessingPurchaseTask:
                record = createProcessingPurchaseTask();
                break;
            // Unmapped tables leave record null, which is logged below and returned.
            default:
                break;
        }

        // Loading runs after construction for every table, including a cached SettingDb, which is
        // then refreshed in place from the cursor row.
        if (cursor != null && !cursor.isClosed() && record != null) {
            record.loadFromCursor(cursor);
        }

        if (record == null) {
            ElvavoLog.error(TAG, "NO FOUND IN ElvavoTable:" + table.getTableName());
        }

        // Unchecked: T is whatever the caller assigns to, so a mismatch with the class built for
        // the table surfaces as a ClassCastException in the caller, not here.
        return (T) record;
    }

    public static class AdditionalIdentityQueries {
        /**
         * Table every query in this holder runs against.
         */
        private static final ElvavoTable TABLE = ElvavoTable.AdditionalIdentity;

        /**
         * Delete all identities of a user.
         *
         * @return number of deleted records.
         */
        public static int deleteByJid(@NonNull String jid) {
            final String selection = "jid=?";
            final String[] args = new String[]{jid};
            // Deletes at once through RecordManager rather than a tracked manager; a user with no
            // identities gives 0.
            return RecordManager.deleteRows(TABLE, selection, args);
        }

    }

    public static class CountryQueries {
        /**
         * Fills the Country table from per-language JSON assets through one manager and marks the
         * list version when the save succeeds.
         */
        public static synchronized void importDefaultCountries() {
            RecordManager manager;

            // Version 1 marks a finished import; any other stored value, including the default 0
            // when unset, runs the import again.
            if (ElvavoDatabase.ProvisionSettings.countryListVersion
                    .getIntOrDefault(0) == 1) {
                ElvavoLog.debug("DefaultCountryListVersion already the latest.");
                return;
            } else
                manager = new RecordManager();

            for (String language : new String[]{"ar", "en", "es", "fr", "id", "ja", "ko", "th", "vi", "zh", "zh_cn", "pt",
                    "fa"}) {
                // A language that already has rows is skipped, so a rerun fills only the languages
                // still missing.
                if (!getCountriesByLanguage(language).isEmpty()) {
                    continue;
                }

                // For example, language zh_cn reads countries_zh_cn.json from the assets.
                String jsonFileName = "countries_" + language + ".json";

                String jsonStr = JsonAssetReader.readAssetText (ElvavoDatabaseHelper.getContext(), jsonFileName);

                // An unreadable asset is logged and that language is skipped; the others still go
                // on.
                if (jsonStr == null)
                    ElvavoLog.error("Cannot read JSON for country - " + language);
                else {
                    ElvavoLog.debug(TAG, jsonStr);
                    try {
                        JSONArray jsonArray = new JSONArray(jsonStr);
                        // Each array element becomes one CountryTable row created through the
                        // shared manager; nothing is written until saveAll below.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            try {
                                JSONObject jsonObj = jsonArray.getJSONObject(i);
                                CountryTable row = (CountryTable)manager.create(ElvavoTable.Country);
                                row.setSectionName(jsonObj.getString("sectionName"));
                                row.setName(jsonObj.getString("name"));
                                row.setCountyCode(jsonObj.getString("countyCode"));
                                row.setCallCode(jsonObj.getInt("callCode"));
                                row.setCountryOrder(jsonObj.getInt("countryOrder"));
                                row.setLanguage(language);
                            } catch (JSONException e) {
                                ElvavoLog.error("Error on insert JSON - " + jsonArray.toString(), e);
                            }
                        }
                    } catch (JSONException e) {
                        ElvavoLog.error("Error on parsing JSON - " + language, e);
                    }
                }
            }

            // The version flag is set only when saveAll reports success, so a failed save lets the
            // next call try again.
            if (manager.saveAll()) {
                ElvavoDatabase.ProvisionSettings.countryListVersion
                        .setInt(1);
            }
        }

        @Nonnull
        public static List<CountryTable> getCountriesByLanguage(@Nonnull String language) {
            if ("in" .equalsIgnoreCase(language)) // Indonesian may be given as "in"
                language = "id";

            // Used only to turn the cursor rows into records.
            RecordManager manager = new RecordManager();
            final String selection = "language=?";
            final String[] args = new String[]{language};

            // Rows are ordered by countryOrder ascending.
            Cursor cursor = ContactQueries.queryTable(ElvavoTable.Country, null, selection, args, null, null, "countryOrder", null);

            List<CountryTable> list;
            if (cursor != null && !cursor.isClosed()) {
                list = manager.fromCursor(cursor, ElvavoTable.Country);
            } else {
                ElvavoLog.wtf(TAG, ElvavoTable.Country + " is null! or closed!");
                list = Lists.newArrayList();
            }

            return list;
        }

        @Nonnull
        public static Map<String, CountryTable> getCountryMapByLanguage(@Nonnull String language) {
            // Keyed by county code.
            Map<String, CountryTable> map = Maps.newHashMap();

            for (CountryTable country : getCountriesByLanguage(language)) {
                // If two rows share a county code, the later one in countryOrder replaces the
                // earlier, since HashMap.put overwrites.
                map.put(country.getCountyCode(), country);
            }

            return map;
        }
    }

    public static class RateTableQueries {

        /**
         * Table every rate query in this holder runs against.
         */
        private static final ElvavoTable TABLE = ElvavoTable.ElvavoRateTable;

        private static final ElvavoStringUtils.StringEncoding[] SUPPORTED_ENCODINGS =
            new ElvavoStringUtils.StringEncoding[]{
                ElvavoStringUtils.StringEncoding.ASCII,
                ElvavoStringUtils.StringEncoding.UCS2
            };

        private static final ElvavoStringUtils.StringEncoding[] FALLBACK_ENCODINGS =
            new ElvavoStringUtils.StringEncoding[]{
                ElvavoStringUtils.StringEncoding.ASCII,
                ElvavoStringUtils.StringEncoding.UCS2
            };

        /**
         * Replaces the whole rate table with the rates given and stores the table's version on
         * success.
         */
        public static void updateRateTable(@Nonnull RateTable rate) {
            RecordManager manager = new RecordManager();

            // The English country list supplies call codes; rates for codes not in it are dropped.
            Map<String, CountryTable> countryMap = CountryQueries.getCountryMapByLanguage("en");

            // All existing rates are deleted at once, before the check below, so the table stays
            // empty if the method returns early; new rows exist only after saveAll.
            RecordManager.deleteRows(TABLE, null, null);

            if (countryMap.isEmpty()) {
                ElvavoLog.wtf("What ?! Please check default country list!");
                return;
            }

            Map<String, SingleCountryRate> map = rate.getRates();

            for (Map.Entry<String, SingleCountryRate> entry : map.entrySet()) {
                // Keys are upper-cased before lookup, so a rate keyed "us" is looked up as "US".
                String countryCode = entry.getKey().toUpperCase();
                SingleCountryRate countryRate = entry.getValue();

                CountryTable country = countryMap.get(countryCode);
                if (country == null) {
                    ElvavoLog.error("Got rate of not supported country : " + countryCode);
                    continue;
                }

                // The country code is also the create argument; the call code comes from the
                // country row and the three rates from the rate entry.
                ElvavoRateTable row = (ElvavoRateTable) manager.create(TABLE, countryCode);
                row.setCallCode(country.getCallCode());
                row.setCountryCode(countryCode);
                row.setMobileRate(countryRate.getMobileRate());
                row.setLandRate(countryRate.getLandRate());
                row.setSmsRate(countryRate.getSmsRate());
            }

            // When the manager reports nothing to write, for example because every rate was for an
            // unknown country, or saveAll fails, the stored version is left as it was.
            if (!manager.isClean() && manager.saveAll()) {
                String newVersion = rate.getVersion();
                ElvavoLog.info("Updated rate table to version : " + newVersion);

                // Written only after a successful save, so the version names what the table now
                // holds.
                ElvavoDatabase.UserSettings.rateTableVersion.setString(newVersion);
            } else {
                ElvavoLog.wtf("Error on commit DB change for rate table!!!");
            }
        }

        @Nullable
        public static ElvavoRateTable findRateByCountry(@Nonnull String countryCode, @Nonnull RecordManager recordManager) {
            // Nulls return null despite the annotations.
            if (countryCode == null || recordManager == null) return null;

            // Exact match, so the code must use the same case it was stored with, upper case from
            // updateRateTable.
            final String selection = "countryCode=?";
            final String[] args = new String[]{countryCode};

            List<ElvavoRateTable> list = recordManager.query(TABLE, selection, args);
            // First matching row, or null when the country has no rate.
            return list.isEmpty()? null : list.get(0);
        }

        public static int countSmsParts(@Nonnull String countryCode, @Nonnull String smsContent) {
            // The encoding is chosen from the content itself; both per-part limits depend on it.
            ElvavoStringUtils.StringEncoding enc =
                    ElvavoStringUtils.findBestEncoding(smsContent);

            // Only "CN", in any letter case, switches on the lenient limits.
            boolean lenientMode = "CN" .equalsIgnoreCase(countryCode);

            // The last argument picks the limit for a single-part message (false) or for each part
            // of a longer one (true).
            final int firstPartLimit = ElvavoDatabase.SmsCharLimitSettings
                    .getCharsPerSms(enc, lenientMode, false);

            final int followingPartLimit = ElvavoDatabase.SmsCharLimitSettings
                    .getCharsPerSms(enc, lenientMode, true);

            // Once the text exceeds the single-part limit, the whole length is divided by the
            // following-part limit; with limits of 10 and 8, 10 chars give 1 part, 11 give
            // ceil(11/8)=2 and 17 give 3.
            int parts = smsContent.length() <= firstPartLimit ? 1 :
                    (int) Math.ceil(smsContent.length() * 1.0 / followingPartLimit);

            // At least one part, also for empty content
            return Math.max(parts, 1);

        }

        /**
         * cost of an sms for this country
         * @return cost of an sms for this country , -1 if this country does not support sms
         */
        public static double estimateSmsCost(@Nonnull String countryCode, @Nonnull String smsContent) {
            ElvavoRateTable rateEntity =
                    findRateByCountry(countryCode, new RecordManager());

            // -1 keeps an unsupported country apart from a rate of 0.
            if (rateEntity == null) {
                ElvavoLog.warn("Not support SMS for country : " + countryCode);
                return -1;
            }

            int parts = countSmsParts(countryCode, smsContent);

            // For example, an sms rate of 0.05 and a 3-part message give 0.15, in whatever unit
            // the rate table stores.
            return rateEntity.getSmsRate() * parts;
        }
    }

    public static class StoreTransactionQueries {
        /**
         * Removes every transaction row and category row whose transactionId equals itemId, right
         * away, and returns true when at least one row went.
         */
        static public boolean hasTransaction(@Nonnull String itemId) {
            if (itemId == null) return false;

            int cnt = RecordManager.deleteRows(ElvavoTable.StoreTransaction,
                     "transactionId=?",
                     new String[]{itemId});

            // Counts are OR-ed bitwise; with non-negative counts the result is positive exactly
            // when either delete removed something, e.g. 1 | 0 = 1 and 0 | 0 = 0.
            cnt |= RecordManager.deleteRows(ElvavoTable.StoreTransactionCategory,
                     "transactionId=?",
                     new String[]{itemId});

            return cnt > 0;
        }

        @Nullable
        static public DBStoreTransaction findOrCreateTransaction(@Nonnull String itemId, @Nonnull RecordManager recordManager, boolean create) {
            if (itemId == null || recordManager == null) return null;

            ElvavoTable table = ElvavoTable.StoreTransaction;
            String[] where = new String[]{itemId};
            try {
                // itemId is matched against the transactionId column.
                List<DBStoreTransaction> objs = recordManager.query(table, "transactionId=?", where);

                if (objs.isEmpty()) {
                    if (create) {
                        // The id is also the create argument; the record is only tracked and is
                        // written by the manager's saveAll.
                        DBStoreTransaction obj = (DBStoreTransaction)recordManager.create(table, itemId);
                        obj.setTransactionId(itemId);
                        return obj;
                    } else {
                        return null;
                    }
                } else {
                    return objs.get(0);
                }
            }catch(Exception e){
                ElvavoLog.wtf("ElvavoBinder", e);
                return null;
            }
        }

        @Nullable
        static public DBStoreTransaction findTransaction(@Nonnull String itemId, @Nonnull RecordManager recordManager) {
            // Both beneficiary filters are null, so only non-consumable rows whose beneficiary id
            // and type are both NULL match.
            return findTransactionByBeneficiary(itemId, recordManager, (String) null);
        }

        @Nullable
        static public DBStoreTransaction findTransactionByBeneficiary(@Nonnull String itemId, @Nonnull RecordManager recordManager,
                                                                      @Nullable String beneficiaryId)
        {
            // A null type here matches rows whose beneficiary type is NULL.
            return findTransactionByBeneficiaryType(itemId, recordManager, null, beneficiaryId);
        }

        @Nullable
        static public DBStoreTransaction findTransactionByBeneficiaryType(@Nonnull String itemId, @Nonnull RecordManager recordManager,
                                                                      @Nullable SocialType beneficiaryType, @Nullable String beneficiaryId)
        {
            if (itemId == null || recordManager == null) return null;

            ElvavoTable table = ElvavoTable.StoreTransaction;
            // Only non-consumable transactions are searched; the beneficiary clauses are appended
            // below.
            StringBuilder where = new StringBuilder("isConsumable=0 AND itemId=? AND ");
            List<String> params = Lists.newArrayList();
            params.add(itemId);

            where.append("beneficiarId");
            // A null argument becomes IS NULL instead of =?, since =NULL never matches in SQL;
            // itemId "a", beneficiaryId "b" and a null type give "isConsumable=0 AND itemId=? AND
            // beneficiarId=? AND beneficiaryType IS NULL" with params [a, b].
            if (beneficiaryId == null) {
                where.append(" IS NULL AND ");
            } else {
                where.append("=? AND ");
                params.add(beneficiaryId);
            }

            where.append("beneficiaryType");
            if (beneficiaryType == null) {
                where.append(" IS NULL");
            } else {
                where.append("=?");
                // The type is stored and matched by its enum name.
                params.add(beneficiaryType.name());
            }

            List<DBStoreTransaction> objs = recordManager.query(table,
                    where.toString(), params.toArray(new String[params.size()]));

            // First row in query order; more than one match is not reported.
            return objs.isEmpty()? null : objs.get(0);
        }

        static public void saveTransactionCategories(@Nonnull String transactionId,
                                                     @Nonnull Set<String> categories,
                                                     @Nonnull RecordManager recordManager) {
            if (transactionId == null ||
                    categories == null ||
                    recordManager == null) return;

            // Old categories are deleted at once while the new ones below are only tracked, so
            // until the manager saves, the transaction has no categories stored.
            RecordManager.deleteRows(ElvavoTable.StoreTransactionCategory,
                "transactionId=?",
                new String[] { transactionId });

            for (String categoryId : categories) {
                if (Strings.isNullOrEmpty(categoryId)) continue;

                StoreTransactionCategoryTable obj = DatabaseFactory.createStoreTransactionCategory();

                obj.setCategoryId(categoryId);
                obj.setTransactionId(transactionId);

                // Each new row joins the caller's manager; the Set input means each category id is
                // added once.
                recordManager.track(obj);
            }
        }

        @Nonnull
        static public List<DBStoreTransaction> listTransactions(@Nullable DBStoreTransaction.TransactionState state,
                                                        @Nullable Boolean hasBeneficiary,
                                                        @Nonnull RecordManager recordManager) {
            ElvavoTable table = ElvavoTable.StoreTransaction;
            StringBuilder where = new StringBuilder();
            List<String> params = Lists.newArrayList();

            // Each filter is added only when non-null; with both null the selection is empty and
            // the argument array has length 0.
            if (state != null) {
                where.append("transactionState").append("=?");
                params.add(state.name());
            }

            if (hasBeneficiary != null) {
                // The AND is needed only when a state clause came first.
                if (where.length() > 0) where.append(" AND ");
                where.append("beneficiarId").append(" IS");
                // State Claimed and hasBeneficiary true give "transactionState=? AND beneficiarId
                // IS NOT NULL" with params [Claimed].
                if (hasBeneficiary) where.append(" NOT");
                where.append(" NULL");
            }

            return recordManager.query(table,
                    where.toString(), params.toArray(new String[params.size()]));
        }

        /**
         * Merge information from server into local database
         */
        @Nullable
        static public DBStoreTransaction applyServerApplying(@Nonnull ServerApplying serverApplying, @Nullable DBStoreTransaction.TransactionState state,
                                                     boolean create) {
            RecordManager recordManager = new RecordManager();
            DBStoreTransaction pkg = applyServerApplyingWith(serverApplying, state, recordManager, create);
            // saveAll runs whether or not a record came back.
            recordManager.saveAll();
            return pkg;
        }

        /**
         * Merge information from server into local database
         */
        @Nullable
        static public DBStoreTransaction applyServerApplyingWith(@Nonnull ServerApplying serverApplying, @Nullable DBStoreTransaction.TransactionState state,
                                                          @Nonnull RecordManager manager, boolean create) {

            String transactionId = serverApplying.getTransactionId();
            String itemId = serverApplying.getItem();

            // Looked up by the server's transaction id; with create false an unknown id gives null
            // and nothing changes.
            DBStoreTransaction pkg = findOrCreateTransaction(transactionId, manager, create);
            DBStoreTransaction result;

            if (pkg == null) {
                result = null;
            } else {
                boolean isConsumable = serverApplying.isConsumable();
                ServerItem.Product product = serverApplying.getProduct();
                Map<String, String> names = serverApplying.getName();
                String icon = serverApplying.getIcon();
                // Only a record created in this call gets the item id, the categories and the
                // Claimed state; for an existing record these stay as stored.
                if (create && pkg.isNew()){
                    pkg.setItemId(itemId);
                    Set<String> packageCategories = Sets.newHashSet();
                    // Copied into a Set, dropping duplicate category ids before
                    // saveTransactionCategories replaces the stored ones.
                    packageCategories.addAll(serverApplying.getCategories());
                    saveTransactionCategories(transactionId, packageCategories, manager);
                    pkg.setTransactionState(DBStoreTransaction.TransactionState.Claimed);
                }

                String purchaseTime = serverApplying.getPurchaseTimestamp();
                // A null timestamp keeps the stored time, and an unparsable one is logged and also
                // keeps it.
                if (purchaseTime != null) {
                    final DateFormat formatter = ElvavoStringUtils.getDateFormat(true);
                    try {
                        pkg.setPurchasedTime(formatter.parse(purchaseTime).getTime());
                    } catch (ParseException e) {
                        ElvavoLog.error("PurchaseTime from server response cannot be parsed!", e);
                    }
                }

                if (state != null) {
                    DBStoreTransaction.TransactionState oldState = pkg.getTransactionState();
                    // Once a transaction has a negative-priority state it can only move to a state
                    // of equal or higher priority; old -1 with new -3 keeps the old state, while
                    // new 2 is applied. A non-negative old state accepts any new one, and a record
                    // just set to Claimed passes through this check too.
                    if (oldState.getPriority() < 0) {
                        if (state.getPriority() < oldState.getPriority()) {
                            ElvavoLog.error("Not reasonable to update transaction [" + pkg.getTransactionId() +
                                    "] from " + oldState + " to " + state + ". Transaction state keep as original.");
                            state = oldState;
                        }
                    }
                    pkg.setTransactionState(state);
                }
                // The consumable flag is always overwritten, while icon, product and names below
                // change only when the server sent them, so an absent field does not clear stored
                // data.
                pkg.setConsumable(isConsumable);

                if (icon != null) {
                    pkg.setIconUrl(icon);
                }

                if (product != null) {
                    pkg.setProductType(product);
                }

                if (names != null) {
                    pkg.setNames(names);
                }

                result = pkg;
            }

            return result;
        }
    }

    public static class SuggestedProfileQueries {
        public static int deleteByJid(String jid) {
            final String selection = "jid=?";
            final String[] args = new String[] { jid };

            // Deletes at once; the return is the number of rows removed.
            return RecordManager.deleteRows(ElvavoTable.SuggestedProfile, selection, args);
        }

        /**
         * Exact jid match without normalization; first row or null.
         */
        public static synchronized SuggestedProfileTable findByJid(String jid, RecordManager manager) {
            String[] where = new String[] {jid};
            List<SuggestedProfileTable> objs = manager.query(ElvavoTable.SuggestedProfile,
                    "jid=?", where);

            return objs.isEmpty()? null : objs.get(0);
        }

        public static SuggestedProfileTable find(String jid, RecordManager manager) {
            // Same lookup as findByJid.
            return findByJid(jid, manager);
        }
    }

    public static class BlockedUserQueries {
        public static synchronized int unblockUser(String jid){
            // Rows are deleted at once; the steps after run only when something was removed.
            int users = RecordManager.deleteRows(ElvavoTable.BlockedUser, "jid=?", new String[]{jid});

            if(users > 0){
                // detached record that is never saved
                BlockedUserTable blockedUser = DatabaseFactory.createBlockedUser();
                blockedUser.setJid(jid);

                // swap the value sets of the record
                ContentValues tmp = blockedUser.dirtyValues;
                blockedUser.dirtyValues = blockedUser.savedValues;
                blockedUser.savedValues = tmp;

                // None of this reaches the database: the record never joins a RecordManager, and
                // the values returned by takeChangedValues are discarded.
                blockedUser.setJid(null);
                blockedUser.takeChangedValues();

                blockedUser.markCommitted();
            }
            // Number of blocked-user rows removed.
            return users;
        }

        public static boolean isUserBlocked(@Nonnull String jid) {
            // A null jid is rejected with an explicit exception instead of being bound as a query
            // argument.
            if (jid == null)
                throw new NullPointerException ("Check null JID if it is blocked!");

            RecordManager manager = new RecordManager ();
            List<BlockedUserTable> lists = manager.query(ElvavoTable.BlockedUser,
                    "jid=?", new String [] {jid});

            // Any matching row, however many, means blocked.
            return lists.size () > 0;
        }

        public static boolean isBlocked(@Nonnull String jid) {
            // Same check as isUserBlocked.
            return isUserBlocked(jid);
        }

    }

    public static class AttributeQueries {

        public static void saveNickname(String jid, String nickname) {
            // A private manager, saved at the end, so the nickname is written before the method
            // returns.
            RecordManager manager = new RecordManager();

            AttributeTable attr = findNicknameAttribute(manager, jid);

            if (attr == null) {
                // Attributes act as a type, name, value store: type "nickname", name the jid and
                // value the nickname.
                attr = (AttributeTable) manager.create(ElvavoTable.Attribute);
                attr.setType("nickname");
                attr.setName(jid);
            }

            attr.setValue(nickname);

            manager.saveAll();
        }

        public static AttributeTable findNicknameAttribute(RecordManager manager, String jid) {
            AttributeTable table = null;
            // Lookup uses the normalized jid; when normalizing gives null, no query runs and null
            // is returned.
            jid = ElvavoStringUtils.normalizeJid(jid);
            if (jid != null) {
                String column = "type=? AND name=?";
                String[] args = new String[]{"nickname", jid};
                List<AttributeTable> items = manager.query(ElvavoTable.Attribute, column, args);
                if (!items.isEmpty()) {
                    // First matching attribute if several exist.
                    table = items.get(0);
                }
            }
            return table;
        }

        public static String getNickname(String jid) {
            AttributeTable attr = findNicknameAttribute(new RecordManager (), jid);
            // Null when the jid has no nickname attribute.
            return attr == null? null : attr.getValue();
        }

    }

    public static class ElvavoUserQueries {

        public static void setDisplayName(String jid, String displayName) {
            if (displayName == null) {
                // Null becomes an empty string, so a null is never stored.
                displayName = "";
            }

            // Smack's parseBareAddress strips a resource part, e.g. "user@host/res" becomes
            // "user@host".
            jid = org.jivesoftware.smack.util.StringUtils.parseBareAddress(jid);

            RecordManager manager = new RecordManager();

            ElvavoUserTable obj = findUser(jid, manager);
            // Only an existing user row is updated, with the value stored through setStatus; an
            // unknown jid changes nothing.
            if (obj != null) {
                obj.setStatus(displayName);
                manager.saveAll();
            }
        }

        @Nonnull
        public static List<ElvavoUserTable> findUsersById(long contactId) {
            // No column restriction and no excluded jids.
            return findUsersByIdFiltered(contactId, null, null);
        }

        @Nonnull
        public static List<ElvavoUserTable> findUsersByIdFiltered(long contactId, @Nullable String columns, @Nullable List<String> exceptJids) {
            List<ElvavoUserTable> results = Lists.newArrayList();

            Cursor mRencuser = ContactQueries.queryUsersByContactIdAndJid(contactId, exceptJids, columns);

            // Each row becomes its own record loaded straight from the cursor, with no
            // RecordManager tracking it.
            if (mRencuser != null && !mRencuser.isClosed()) {
                if (mRencuser.moveToFirst()) {
                    while (!mRencuser.isAfterLast()) {
                        ElvavoUserTable user = DatabaseFactory.createAppUser();
                        user.loadFromCursor(mRencuser);
                        results.add(user);
                        mRencuser.moveToNext();
                    }
                }
                // The cursor is closed here once read, so callers get only the list.
                mRencuser.close();
            }

            return results;
        }

        @Nullable
        public static ElvavoUserTable findUserByJid(String jid) {
            // The jid is normalized first, unlike findUser, which matches it as given.
            Cursor cursor = ContactQueries.queryUserByJid(ElvavoStringUtils.normalizeJid(jid));
            ElvavoUserTable result = null;
            if (cursor != null && !cursor.isClosed()) {
                // Only the first row is read.
                if (cursor.moveToFirst()) {
                    result = DatabaseFactory.createAppUser();
                    result.loadFromCursor(cursor);
                }
                cursor.close();
            }

            return result;
        }

        public static int deleteUsers() {
            // Deletes every user row at once and returns the count.
            return RecordManager.deleteRows(ElvavoTable.ElvavoUser, null, null);
        }

        public static synchronized ElvavoUserTable findUser(String jid, RecordManager manager) {
            // Exact jid match without normalization.
            String[] where = new String[] {jid};
            List<ElvavoUserTable> objs = manager.query(ElvavoTable.ElvavoUser,
                    "jid=?", where);


            return objs.isEmpty()? null : objs.get(0);
        }

        public static List<String> filterUnknownJids (ArrayList<String> candidates) {
            RecordManager manager = new RecordManager();
            StringBuilder stringBuilder = new StringBuilder();

            // n candidates give n placeholders joined by OR; three jids build "jid=? OR jid=? OR
            // jid=?" with those three values as arguments.
            for (int i = 0; i < candidates.size() - 1; i++) {
                stringBuilder.append("jid=? OR ");
            }

            stringBuilder.append("jid=?");

            // Queries the user view, so a jid counts as known when it has a row there.
            List<ElvavoUserViewTable> knownUsers = manager.query(ElvavoTable.ElvavoUserView,
                    stringBuilder.toString(), candidates.toArray(new String[candidates.size()]));
            // A copy keeps the caller's list unchanged and keeps its order.
            List<String> unknownJids = Lists.newArrayList(candidates);
            for (ElvavoUserViewTable userView : knownUsers) {
                // List.remove(Object) drops the first equal entry only, so each returned row
                // removes one copy of its jid.
                unknownJids.remove(userView.getJid());
            }

            return unknownJids;
        }
    }

    public static class SocialAlertQueries {

        public static int deleteSocialAlerts() {
            // Deletes every alert row at once.
            return RecordManager.deleteRows(ElvavoTable.SocialAlert, null, null);
        }

        @Nullable
        public static List<SocialAlertTable> saveSocialAlerts(@Nonnull ArrayList<Map<String, String>> payload) {
            if (payload != null && payload.size() > 0) {

                for (Map<String, String> entry : payload) {
                    // Each entry gets its own manager and its own saveAll(true), so each alert is
                    // saved separately from the others.
                    RecordManager manager = new RecordManager();

                    SocialAlertTable alert = createSocialAlert();
                    // Map.get returns null for a missing key, so an alert can be stored with a
                    // null name or value.
                    String name = entry.get("name");
                    String value = entry.get("value");

                    alert.setParamName(name);
                    alert.setParamValue(value);

                    manager.track(alert);
                    manager.saveAll(true);
                }
            }
            // The result is always null, whether or not alerts were saved.
            return null;
        }
    }

    public static class SocialContactQueries {

        public static int deleteSocialContacts() {
            // Deletes every social contact row at once.
            return RecordManager.deleteRows(ElvavoTable.SocialContact, null, null);
        }

        public static synchronized SocialContactTable findSocialContact(String jid, SocialNetworkType socialNetworkType, RecordManager manager) {
            // The network is matched by enum name; a null network type throws NullPointerException
            // at name().
            String[] where = new String[] {jid, socialNetworkType.name()};
            List<SocialContactTable> objs = manager.query(ElvavoTable.SocialContact,
                    "jid=? AND socialType=?", where);

            return objs.isEmpty()? null : objs.get(0);
        }

        public static synchronized SocialContactTable findSocialContact(String jid, SocialNetworkType socialNetworkType) {
            // The manager that tracks the result is not returned, so saving changes to it needs
            // another manager.
            RecordManager manager = new RecordManager();
            return findSocialContact(jid, socialNetworkType, manager);
        }
    }

    public static class NativeContactQueries {
        /**
         * Table every native-contact query here runs against.
         */
        private static final ElvavoTable TABLE = ElvavoTable.NativeContact;

        @Nullable
        public static NativeContactDb findByPhoneNumber (String number) {
            String E164 = number; // Use original number (without formatting) if failed to convert

            // Convert to E164 before looking up the native contact
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            try {
                // Parsing uses the user's region for numbers without a country prefix; empty input
                // is not parsed, and any parse or format error keeps the raw number.
                if (!TextUtils.isEmpty(number))
                    E164 = phoneUtil.format(phoneUtil.parse(number, ElvavoDatabase.UserSettings.getUserRegionCode()),
                            PhoneNumberUtil.PhoneNumberFormat.E164);
            } catch (Exception e) {
                ElvavoLog.warn("ManagedObjectFactory", "Cannot parse phone number", e);
            }

            NativeContactDb contact = null;
            Context context = ElvavoDatabaseHelper.getContext();
            // -1 stays when the phone book lookup finds nothing; only ids of 0 and up go on to the
            // local lookup.
            long contactId = -1;
            boolean hasPermissionToLookup = true;

            // Without an app context the method returns null.
            if (context != null) {
                // Contacts may only be read with the runtime permission granted
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Before Android M permissions are granted at install time, so no runtime
                    // check is made there.
                    if (PackageManager.PERMISSION_GRANTED != context.checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS))
                        hasPermissionToLookup = false;
                }

                if (hasPermissionToLookup) {
                    ContentResolver cr = context.getContentResolver();

                    // The number is URL-encoded into the PhoneLookup filter URI, which matches by
                    // phone number rather than exact text.
                    Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(E164));

                    Cursor cur = null;
                    if (uri != null)
                        cur = cr.query(uri, new String[]{"_id"}, null, null, "_id ASC");

                    if (cur != null && !cur.isClosed()) {
                        if (cur.moveToFirst()) {
                            contactId = cur.getLong(cur.getColumnIndexOrThrow("_id"));
                        }
                        // Closed as soon as the id is read.
                        cur.close();
                        cur = null;
                    }

                    if (contactId >= 0) {
                        // The system id then selects the app's own NativeContact row; when there
                        // is none, null comes back even though the phone book matched.
                        contact = NativeContactQueries.findByContactId(contactId);
                    }
                }
            }

            return contact;
        }

        @Nullable
        static public NativeContactDb findByContactId(long contactId) {
            // A fresh manager and create false, so this never adds a row.
            RecordManager manager = new RecordManager();

            return NativeContactQueries.findOrCreateByContactId(contactId, false, manager);
        }

        /**
         * Rows flagged isElvavoUser come first, then the lowest _id, so that is the row returned. A
         * created record is only tracked by the manager, not saved.
         */
        @Nullable
        static synchronized public NativeContactDb findOrCreateByContactId(long contactId, boolean create, RecordManager manager) {
            String[] where = new String[] {String.valueOf(contactId)};
            // The contact id is bound as its string form.
            List<NativeContactDb> objs = manager.fromCursor(ContactQueries.queryTable(TABLE,
                    null, "contactId=?", where, null, null,
                    "isElvavoUser DESC , _id ASC", null), TABLE);

            if (objs.isEmpty()) {
                if (create) {
                    // contactId is also the create argument.
                    NativeContactDb obj = (NativeContactDb) manager.create(TABLE, contactId);
                    obj.setContactId(contactId);
                    return obj;
                } else {
                    return null;
                }
            } else {
                return objs.get(0);
            }
        }
    }

    public static class ChatRoomQueries {

        public static int deleteChatRoom(String roomId, ElvavoChatType type) {
            // Deletes at once; the count is returned.
            int roomCount = RecordManager.deleteRows(ElvavoTable.ChatRoom, "roomId=?", new String[]{roomId});

            //clean all cached instances
            ElvavoChatRoom.roomCache.remove(roomId);

            // Listeners are told only when a row was removed, while the cache entry above is
            // dropped either way.
            if (roomCount > 0) {
                ElvavoChatRoom.notifyRoomChanged(roomId, type);
            }

            return roomCount;
        }

        /**
         * Matches roomId exactly; first row or null.
         */
        public static synchronized ChatRoom findOrCreateChatRoom(String roomId, boolean create, RecordManager manager) {
            String[] where = new String[]{roomId};
            List<ChatRoom> objs = manager.query(ElvavoTable.ChatRoom,
                    "roomId=?", where);

            if (objs.isEmpty()) {
                if (create) {
                    // Created without a create argument and only tracked, not saved.
                    ChatRoom obj = (ChatRoom) manager.create(ElvavoTable.ChatRoom);
                    obj.setRoomId(roomId);
                    return obj;
                } else {
                    return null;
                }
            } else {
                return objs.get(0);
            }
        }

        public static void markRoomRead(String roomId) {
            RecordManager manager = new RecordManager();

            // Control messages are excluded so the read pointer lands on a content message; the
            // excluded types come from IM800Message's control-type list.
            String selection = "roomId=? AND status=? AND type NOT IN "
                    + IM800Message.MessageContentType.getControlMessageSelectionString();

            // Only messages already marked INCOMING_READ qualify; the newest by date, with ties
            // broken by _id, becomes the read pointer.
            String[] selectionArg = new String[]{roomId, IM800Message.MessageStatus.INCOMING_READ.name()};

            String sortOrderString = "date DESC, _id DESC";

            // Limit "1" fetches a single row.
            List<ChatMessageTable> rows = manager.queryOrderedLimited(ElvavoTable.ChatMessage, selection, selectionArg, sortOrderString, "1");

            // With no qualifying message nothing is written.
            if (!rows.isEmpty()) {
                ChatMessageTable chatMessage = rows.get(0);

                if (chatMessage != null) {
                    String where = "roomId=?";
                    String[] whereArgs = new String[]{roomId};
                    ContentValues cv = new ContentValues();
                    cv.put("lastReadMsgIdLocal", chatMessage.getMessageId());

                    // The room row is updated directly through updateRows; the manager serves only
                    // the query, and no room record is loaded or tracked.
                    RecordManager.updateRows(ChatRoom.table, cv, where, whereArgs);
                }
            }
        }
    }

    public static class ChatParticipantQueries {

        public static ChatParticipant findParticipant(String jid, String roomId) {
            // No identity id filter, and the identity type is fixed to NATIVE.
            return findParticipantByIdentity(jid, roomId, null, ElvavoChatType.NATIVE.name());
        }

        public static ChatParticipant findParticipantByIdentity(String jid, String roomId, String identityId, String identityType) {
            RecordManager manager = new RecordManager();

            StringBuilder where = new StringBuilder("jid=? AND roomId=?");
            ArrayList<String> params = new ArrayList<>();
            params.add(jid);
            params.add(roomId);

            // Null filters are left out of the selection rather than matched as IS NULL, so a null
            // identityId matches any identity id.
            if (identityId != null) {
                where.append(" AND identity_id=?");
                params.add(identityId);
            }

            if (identityType != null) {
                where.append(" AND identity_type=?");
                params.add(identityType);
            }

            List<ChatParticipant> objs = manager.query(ElvavoTable.ChatParticipant,
                    where.toString(), params.toArray(new String[params.size()]));

            // First matching row or null.
            return objs.isEmpty() ? null : objs.get(0);
        }

        public static ChatParticipant findParticipantWithIdentity(String jid, String roomId, String identityId, String identityType) {
            // Same lookup as findParticipantByIdentity.
            return findParticipantByIdentity(jid, roomId, identityId, identityType);
        }

        public static int deleteParticipants(String roomId) {
            // Deletes every participant of the room at once and returns the count.
            return RecordManager.deleteRows(ElvavoTable.ChatParticipant, "roomId=?", new String[]{roomId});
        }

        /**
         * The role is stored and matched as its enum ordinal, so reordering ElvavoChatMember.Role
         * changes what stored values mean. A null role is treated as Member. A null identityType
         * throws NullPointerException at name().
         */
        public static synchronized ChatParticipant findOrCreateParticipantWithRole(String jid, ElvavoChatType identityType,
                                                                            ElvavoChatMember.Role role, String roomId, boolean create, RecordManager manager) {
            if (role == null) role = ElvavoChatMember.Role.Member;

            String selection = "";
            selection += "jid=?";
            selection += " AND identity_type=?";
            selection += " AND roomId=?";
            selection += " AND role=?";

            String[] selectionArg = new String[]{jid, identityType.name(), roomId, String.valueOf(role.ordinal())};
            // All four columns must match, so the same jid with another role is not found and,
            // with create true, gets a second row.
            List<ChatParticipant> rows = manager.query(ElvavoTable.ChatParticipant, selection, selectionArg);

            if (rows.isEmpty()) {
                if (create) {
                    // Only tracked; the caller's manager writes it on saveAll.
                    ChatParticipant chatParticipant = (ChatParticipant) manager.create(ElvavoTable.ChatParticipant);
                    chatParticipant.setJid(jid);
                    chatParticipant.setIdentityType(identityType);
                    chatParticipant.setRoomId(roomId);
                    chatParticipant.setRole(role.ordinal());
                    return chatParticipant;
                } else {
                    return null;
                }
            } else {
                return rows.get(0);
            }
        }

        public static synchronized ChatParticipant findOrCreateParticipantCreatorless(String jid, ElvavoChatType identityType, String roomId, boolean create, RecordManager manager) {
            String selection = "";
            selection += "jid=?";
            selection += " AND identity_type=?";
            selection += " AND roomId=?";
            // A NULL role needs its own test because role!=? is not true for NULL in SQL; the last
            // argument "" also admits rows whose role is stored as an empty string.
            selection += " AND (role!=?";
            selection += " OR role IS NULL";
            selection += " OR role=?)";

            String[] selectionArg = new String[]{jid, identityType.name(), roomId,
                    String.valueOf(ElvavoChatMember.Role.Creator.ordinal()), ""};
            List<ChatParticipant> rows = manager.query(ElvavoTable.ChatParticipant, selection, selectionArg);

            if (rows.isEmpty()) {
                if (create) {
                    // A new participant gets no role set.
                    ChatParticipant chatParticipant = (ChatParticipant) manager.create(ElvavoTable.ChatParticipant);
                    chatParticipant.setJid(jid);
                    chatParticipant.setIdentityType(identityType);
                    chatParticipant.setRoomId(roomId);
                    return chatParticipant;
                } else {
                    return null;
                }
            } else {
                return rows.get(0);
            }
        }

        public static ChatParticipant findOrCreateCreatorlessParticipant(String jid, ElvavoChatType identityType, String roomId, boolean create, RecordManager manager) {
            // Same lookup as findOrCreateParticipantCreatorless.
            return findOrCreateParticipantCreatorless(jid, identityType, roomId, create, manager);
        }

        public static synchronized ChatParticipant findNonCreatorParticipant(String jid, String roomId) {
            RecordManager manager = new RecordManager();
            String selection = "";
            selection += "jid=?";
            selection += " AND roomId=?";
            // There is no IS NULL branch here, so rows with a NULL role are not returned; identity
            // type is not filtered.
            selection += " AND role!=?";

            String[] selectionArg = new String[]{jid, roomId, String.valueOf(ElvavoChatMember.Role.Creator.ordinal())};
            List<ChatParticipant> rows = manager.query(ElvavoTable.ChatParticipant, selection, selectionArg);

            return rows.isEmpty() ? null : rows.get(0);
        }

        public static synchronized ChatParticipant findOrCreateParticipant(String jid, ElvavoChatType identityType, String roomId, boolean create) {
            RecordManager manager = new RecordManager();
            ChatParticipant chatParticipant = null;
            try {
                // Uses a private manager created above.
                chatParticipant = findOrCreateParticipantCreatorless(jid, identityType, roomId, create, manager);
            } finally {
                // Saving only a newly created record leaves an existing row untouched; the finally
                // also runs when the lookup throws, but chatParticipant is null then and nothing
                // is saved.
                if (create && chatParticipant != null && chatParticipant.isNew()) {
                    manager.saveAll();
                }
            }

            return chatParticipant;
        }

        /**
         * Get list of participants according to roomId
         *
         * @return list of participants
         */
        public static List<ChatParticipant> listRoomParticipants(String roomId, RecordManager manager) {
            String[] where = new String[]{roomId};
            List<ChatParticipant> rows = manager.query(ElvavoTable.ChatParticipant, "roomId=?", where);

            // An empty result becomes Collections.emptyList(), which is immutable, while a
            // non-empty one is the query's own list; callers must not add to the returned list.
            return rows.isEmpty() ? Collections.<ChatParticipant>emptyList() : rows;
        }

        /**
         * Get list of active participants according to roomId
         *
         * @return list of active participants
         */
        public static List<ChatParticipant> listActiveParticipants(String roomId, RecordManager manager) {
            List<ChatParticipant> rows;
            if (manager != null && !TextUtils.isEmpty(roomId)) {
                String selection = "";
                selection += "roomId=?";
                // <> also drops rows whose role is NULL, for the same SQL reason as in
                // findNonCreatorParticipant.
                selection += " AND role<>?";
                selection += " AND status=?";

                // Status is compared against the string "1".
                String[] selectionArg = new String[]{roomId, String.valueOf(ElvavoChatMember.Role.Creator.ordinal()), "1"};
                rows = manager.query(ElvavoTable.ChatParticipant, selection, selectionArg);
            } else {
                // A null manager or empty room id gives a new, mutable empty list.
                rows = new ArrayList<ChatParticipant>();
            }

            return rows;
        }

        /**
         * Get list of participant according to roomId with specific role
         *
         * @return list of participants
         */
        public static List<ChatParticipant> listParticipantsByRole(String roomId, ElvavoChatMember.Role role, RecordManager manager) {
            List<ChatParticipant> rows;
            if (manager != null && !TextUtils.isEmpty(roomId) && role != null) {
                String selection = "";
                selection += "roomId=?";
                selection += " AND role=?";
                selection += " AND status=?";
                String[] selectionArg;
                // Creator rows match status "0" and every other role status "1".
                switch (role) {
                    case Creator:
                        selectionArg = new String[]{roomId, String.valueOf(role.ordinal()), "0"};
                        break;
                    default:
                        selectionArg = new String[]{roomId, String.valueOf(role.ordinal()), "1"};
                        break;

                }
                rows = manager.query(ElvavoTable.ChatParticipant, selection, selectionArg);
            } else {
                // A null manager, empty room id or null role gives a new, mutable empty list.
                rows = new ArrayList<ChatParticipant>();
            }

            return rows;
        }
    }

    public static class MediaItemQueries {

        @Nullable
        static public synchronized MediaItemDb findByMessageId(String messageId, RecordManager recordManager) {
            MediaItemDb obj = null;
            // Null message id or manager gives null without a query.
            if (messageId != null && recordManager != null) {
                String[] where = new String[]{messageId};
                List<MediaItemDb> objs = recordManager.query (ElvavoTable.MediaItem,
                        "messageId=?", where);

                if (!objs.isEmpty()) {
                    // First matching item if several exist.
                    obj = objs.get(0);
                }
            }
            return obj;
        }

        @Nullable
        static synchronized public MediaItemDb findOrCreateMediaItem(@Nonnull ChatMessageTable message, boolean create,
                                                                    @Nonnull RecordManager recordManager) {
            MediaItemDb obj = null;
            if (message != null && recordManager != null) {

                // A non-media message never gets a media item, even with create true.
                if (!message.getContentType().isMediaType()) {
                    ElvavoLog.warn("Try to get media data from non-media message.");
                } else {
                    String messageId = message.getMessageId();

                    // Goes through findByMessageId with the same manager, so a found item is
                    // tracked there.
                    obj = MediaItemQueries.findByMessageId(messageId, recordManager);

                    if (obj == null && create) {
                        // A new item copies message id, room id and content type from the message
                        // and is only tracked.
                        obj = (MediaItemDb) recordManager.create(ElvavoTable.MediaItem);
                        obj.setMessageId(messageId);
                        obj.setRoomId(message.getRoomId());
                        obj.setType(message.getContentType());
                    }
                }
            }

            return obj;
        }
    }

    public static class ChatMessageQueries {

        public static String[] COLUMNS = new String[]{
                "senderID",
                "roomId",
                "type",
                "content",
                "date"};


        public static synchronized int deleteByRoomId(String roomId) {
            //also delete related media-items
            RecordManager.deleteRows(ElvavoTable.MediaItem, "roomId=?", new String[]{roomId});

            // Only the chat message count is returned; the media rows removed above are not
            // counted.
            return RecordManager.deleteRows(ElvavoTable.ChatMessage,
                    "roomId=?", new String[]{roomId});
        }

        public static synchronized int deleteByMessageId(String messageId) {
            String[] params = new String[]{messageId};
            //also delete related sms-message and media-items
            RecordManager.deleteRows(ElvavoTable.SmsMessage, "messageId=?", params);
            RecordManager.deleteRows(ElvavoTable.MediaItem, "messageId=?", params);

            // Count of chat message rows deleted; the sms and media deletes above are not counted.
            int row = RecordManager.deleteRows(ElvavoTable.ChatMessage,
                    "messageId=?", params);

            //when message is changed,cache need to be wiped out.
            ElvavoMessage.messageCache.remove(messageId);

            return row;
        }

        public static synchronized int markMessageRemoved(String messageId) {
            String[] params = new String[]{messageId};

            //also delete related sms-message and media items
            RecordManager.deleteRows(ElvavoTable.SmsMessage, "messageId=?", params);
            RecordManager.deleteRows(ElvavoTable.MediaItem, "messageId=?", params);

            ContentValues cv = new ContentValues();
            // The message row itself stays and is flagged removed=1, while its sms and media rows
            // are deleted outright.
            cv.put("removed", 1);

            // Returns the number of message rows flagged.
            int row = RecordManager.updateRows(ElvavoTable.ChatMessage,
                    cv,
                    "messageId=?",
                    params);

            //remove from cache as it's changed:
            ElvavoMessage.messageCache.remove(messageId);

            return row;
        }

        public static synchronized ChatMessageTable findOrCreateChatMessage(String messageId, boolean create, RecordManager manager) {
            // acceptCache is true, but findChatMessage reads the cache only when create is false,
            // so with create true this always queries the database.
            return findChatMessage(messageId, create, true, manager);
        }

        public static synchronized ChatMessageTable findChatMessage(String messageId, boolean create, boolean acceptCache, RecordManager manager) {

            //check cache first:
            if (acceptCache && !create) {
                WeakReference<ElvavoMessage> cached = ElvavoMessage.messageCache.get(messageId);
                if (cached != null) {
                    ElvavoMessage m = cached.get();
                    if (m != null) {
                        ChatMessageTable message = m.getDbMessage();
                        // When the live message has no db record, the cache entry stays and the
                        // query below runs.
                        if (message != null) {
                            // The cached message's own db record joins the caller's manager, so
                            // edits through the manager change the object the live ElvavoMessage
                            // holds.
                            manager.track(message);
                            return message;
                        }
                    } else { // empty message? Cache is out-dated, remove it.
                        ElvavoMessage.messageCache.remove(messageId);
                    }
                }
            }

            String[] where = new String[]{messageId};
            List<ChatMessageTable> objs = manager.query(ElvavoTable.ChatMessage,
                    "messageId=?", where);

            if (objs.isEmpty()) {
                if (create) {
                    // Only tracked; written when the manager saves.
                    ChatMessageTable obj = (ChatMessageTable) manager.create(ElvavoTable.ChatMessage);
                    obj.setMessageId(messageId);
                    return obj;
                } else {
                    return null;
                }
            } else {
                return objs.get(0);
            }
        }
    }

    public static class SmsMessageQueries {

        private static final ElvavoTable TABLE = ElvavoTable.SmsMessage;

        public static synchronized DBSmsMessage findOrCreateSmsForMessage(@Nonnull ChatMessageTable msgRecord, boolean create,
                                                                   @Nonnull RecordManager recordManager) {
            // Only messages of content type sms get an sms row; others give null even with create
            // true.
            if (msgRecord.getContentType() != IM800Message.MessageContentType.sms) return null;

            return SmsMessageQueries.findOrCreateSms(msgRecord.getMessageId(), msgRecord.getRoomId(), create,
                    recordManager);

        }

        public static synchronized DBSmsMessage findOrCreateSms(@Nonnull String messageId, @NonNull String roomId, boolean create,
                                                                @Nonnull RecordManager recordManager) {
            DBSmsMessage obj = null;

            // use cached sms if possible
            if (!create) {
                WeakReference<ElvavoMessage> cached = ElvavoMessage.messageCache.get(messageId);
                if (cached != null) {
                    ElvavoMessage m = cached.get();
                    if (m != null) {
                        // When this gives null, the cache entry stays and the database is queried
                        // below.
                        obj = m.getSmsMessageIfLoaded();
                        if (obj != null) {
                            recordManager.track(obj);
                            return obj;
                        }
                    } else { // message is released, cache is out-dated, remove it.
                        ElvavoMessage.messageCache.remove(messageId);
                    }
                }
            }

            String[] where = new String[]{messageId};
            List<DBSmsMessage> objs = recordManager.query (TABLE,
                    "messageId=?", where);

            if (objs.isEmpty()) {
                if (create) {
                    // messageId is also the create argument; roomId comes from the caller.
                    obj = (DBSmsMessage) recordManager.create(TABLE, messageId);
                    obj.setMessageId(messageId);
                    obj.setRoomId(roomId);
                }
            } else {
                obj = objs.get(0);
            }

            // Null when no row exists and create is false.
            return obj;
        }
    }

    public static class UserProfileQueries {
        @Nullable
        public static URI getFileServerUri() {
            // The MAIN file server allocation is preferred; FALLBACK is used only when no MAIN one
            // is stored.
            MUMSInstanceAllocation fsAlloc = ElvavoDatabase.ProvisionSettings.getAllocation(MUMSInstanceAllocation.Type.FS, MUMSInstanceAllocation.Priority.MAIN);

            if (fsAlloc == null) {
                fsAlloc = ElvavoDatabase.ProvisionSettings.getAllocation(MUMSInstanceAllocation.Type.FS, MUMSInstanceAllocation.Priority.FALLBACK);
            }

            if (fsAlloc == null) {
                ElvavoLog.error("ElvavoBinder", "Fail to get allocated resource from database");
                return null;
            } else {
                try {
                    return new URI(fsAlloc.getProtocol(), null, fsAlloc.getHost(),
                            Integer.parseInt(fsAlloc.getPort()), "/", null, null);
                } catch (NumberFormatException | URISyntaxException e) {
                    ElvavoLog.error("ElvavoConnect", e.getMessage(), e);
                    return null;
                }
            }
        }

        /**
         * Return if a jid is blocked or not.
         * @return true if blocked, false otherwise
         */
        public static boolean isUserBlocked(@Nonnull String jid) {
            // A null jid is rejected with an explicit exception rather than bound as a query
            // argument.
            if (jid == null)
                throw new NullPointerException ("Check null JID if it is blocked!");

            RecordManager manager = new RecordManager ();

            List<BlockedUserTable> lists = manager.query(ElvavoTable.BlockedUser,
                    "jid=?", new String [] {jid});

            // Any matching blocked-user row means blocked.
            return lists.size () > 0;
        }

        public static synchronized UserProfileTable findOrCreateUserProfile(@Nonnull RecordManager manager, @Nonnull String jid, boolean create) {
            // A null jid returns null before any other check or query.
            if (jid == null) return null;

            Preconditions.checkNotNull(jid);
            // The normalized jid is both the search key and the value a new record gets.
            jid = ElvavoStringUtils.normalizeJid(jid);

            String[] where = new String[]{jid};
            List<UserProfileTable> objs = manager.query(ElvavoTable.UserProfile,
                    "jid=?", where);

            if (objs.isEmpty()) {
                if (create) {
                    // The jid is also the create argument; the record is only tracked.
                    UserProfileTable obj = (UserProfileTable) manager.create(ElvavoTable.UserProfile, jid);
                    obj.setJid(jid);
                    return obj;
                } else {
                    return null;
                }
            } else {
                return objs.get(0);
            }
        }

        /**
         * Retrieve persistent user profile with given jid
         *
         * @return User profile if found
         */
        public static UserProfileTable getUserProfile(@Nonnull String jid) {
            UserProfileTable result = null;
            RecordManager manager = new RecordManager();

            if (jid != null) {
                // create false, so a missing profile gives null and no row is added.
                result = UserProfileQueries.findOrCreateUserProfile(manager, jid, false);
            }

            return result;
        }

        public static String getUserProfileJid(String jid) {
            UserProfileTable profile = UserProfileQueries.getUserProfile(jid);
            // Returns the profile's name field, or null when no profile exists.
            return profile == null ? null : profile.getName();
        }

        public static String getName(String jid) {
            // Same result as getUserProfileJid.
            return getUserProfileJid(jid);
        }

        public static UserProfileTable find(@Nonnull RecordManager manager, @Nonnull String jid, boolean create) {
            // Same as findOrCreateUserProfile with the arguments in the same order.
            return findOrCreateUserProfile(manager, jid, create);
        }

        public static URI getAvatarBaseUri() {
            // Same URI as getFileServerUri.
            return getFileServerUri();
        }

        public static boolean isBlocked(@Nonnull String jid) {
            // Same check as isUserBlocked.
            return isUserBlocked(jid);
        }

        public static void updateProfileStatus(String jid, RecordManager manager, String status) {
            if (jid != null) {
                // Creates the profile if missing, but nothing is saved here; the caller's manager
                // must run saveAll.
                UserProfileTable element = UserProfileQueries.findOrCreateUserProfile(manager, ElvavoStringUtils.normalizeJid(jid), true);
                if (element != null) {
                    // Name is passed as null and the status as the second argument.
                    element.setNameAndFeaturedOrder(null, status);
                }
            }
        }

        public static void updateUserProfile(String jid, UserProfile userProfile, RecordManager manager, @Nullable String displayName) {
            if (jid == null) {
                ElvavoLog.warn("jid is null");
                return;
            }

            // Creates the profile if missing; saving is left to the caller's manager.
            UserProfileTable element = UserProfileQueries.findOrCreateUserProfile(manager, ElvavoStringUtils.normalizeJid(jid), true);

            // element is null only when normalizeJid returned null for the given jid.
            if (element == null) {
                ElvavoLog.warn("jid is null");
            } else {
                // Email, birthday, gender and the image and video fields are copied even when
                // null, so a null in the incoming profile clears the stored value; name, platform
                // and version are copied only when present.
                element.setEmail(userProfile.getEmail());
                element.setBirthday(userProfile.getBirthday());
                if (userProfile.getName() != null) {
                    //only set name if it is not null
                    element.setNameAndFeaturedOrder(userProfile.getName(), displayName);
                }

                if (userProfile.getPlatform() != null) {
                    element.setAppPlatform(userProfile.getPlatform());
                }
                if (userProfile.getApplicationVersion() != null) {
                    element.setAppVersion(userProfile.getApplicationVersion());
                }
                element.setGender(userProfile.getSex());

                element.setImage(userProfile.getImageUrl());
                element.setImageThumb(userProfile.getThumbnailUrl());
                element.setCoverImage(userProfile.getCoverUrl());
                element.setVideo(userProfile.getVideoUrl());
                element.setVideoThumb(userProfile.getVideoThumbUrl());

                // Stamped only when the record has dirty values after the setters above, so this
                // check must stay after them.
                if (element.getDirtyValues().size() > 0) {
                    element.setLastUpdateDate(System.currentTimeMillis());
                }
            }
        }

        public static void updateUserProfile(String jid, UserProfile userProfile, @Nullable String displayName) {
            // A private manager, saved right after the update.
            RecordManager manager = new RecordManager();
            updateUserProfile(jid, userProfile, manager, displayName);
            manager.saveAll();
        }
    }

    public static class SettingQueries {

        @Nonnull
        protected static synchronized SettingDb findOrCreateSetting (String key, RecordManager manager)
        {
            // The shared per-key instance is reused and joined to the caller's manager, so every
            // caller edits the same object.
            SettingDb record = SettingDb.instances.get(key);
            if (record != null) {
                manager.track(record);
            } else {
                String[] where = new String[]{key};
                List<SettingDb> objs = manager.query(ElvavoTable.Setting,
                        "key=?", where);

                if (objs.isEmpty()) {
                    // A missing row is created with the key as the create argument; it is written
                    // only when the manager saves.
                    record = (SettingDb) manager.create(ElvavoTable.Setting, key);
                    record.setKey(key);
                } else {
                    record = objs.get(0);
                }
            }

            return record;
        }
    }
}
