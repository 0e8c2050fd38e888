/*
 * Stores the user's language, search, presence, receipt, notification and caller-ID settings as
 * strings in an Android SharedPreferences file and keeps them in step with the server over two
 * channels. Settings that have a server attribute key go as one attribute list through
 * updatePreferences; the caller-ID settings, which have no key, go through setElvavoMeEnabled.
 * Each setter writes its value, posts the change to listeners on the main thread and starts a
 * non-forced sync of its channel. A sync hashes the current values into a token, compares it with
 * the token saved after the last acknowledged upload and uploads only on a mismatch or when
 * forced. The callback held for the in-flight request marks its channel as busy and, on success,
 * saves the token and time, then checks again for changes made meanwhile.
 */
package com.m800.sdk.setting.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.m800.sdk.IM800Management;
import com.m800.sdk.common.SdkLogger;
import com.m800.sdk.setting.IM800UserPreference;
import com.elvavo.channel.packet.ElvavoBaseIQ;
import com.elvavo.connect.impl.ElvavoConnectImpl;
import com.elvavo.connect.impl.ElvavoConnectMassMarketImpl;
import com.elvavo.connect.object.PacketListener;
import com.elvavo.management.messages.dto.MUMSPreferenceAttribute;
import com.elvavo.management.messages.enums.AttributeAction;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.Md5Utils;
import com.elvavo.utils.ServiceExecutor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class M800UserPreferenceImpl implements IM800UserPreference {
    private static final String TAG = M800UserPreferenceImpl.class.getSimpleName();

    /**
     * Table of every synced setting: prefKey is the local SharedPreferences key, attributeKey the
     * server name, and invertValue flips the boolean between the local and the server sense.
     * Declaration order fixes the order of values in both tokens and in the uploaded list, so
     * reordering constants changes every computed token and forces a fresh upload.
     */
    enum SYNC_REQUIRED_FIELD {
        USER_LANGUAGE("USER_LANGUAGE", ElvavoConnectMassMarketImpl.ClientPreference.LANGUAGE.getKey(), false),
        RECOMMENDATION_ENABLED("RECOMMENDATION_ENABLED", ElvavoConnectMassMarketImpl.ClientPreference.SEARCH_CONTACTS.getKey(), true),
        FIND_FRIENDS_BY_PHONE("FIND_FRIENDS_BY_PHONE", ElvavoConnectMassMarketImpl.ClientPreference.SEARCH_DIRECT_PHONE.getKey(), true),
        FIND_FRIENDS_BY_PIN("FIND_FRIENDS_BY_PIN", ElvavoConnectMassMarketImpl.ClientPreference.SEARCH_DIRECT_PIN.getKey(), true),
        FIND_FRIENDS_BY_LOCATION("FIND_FRIENDS_BY_LOCATION", ElvavoConnectMassMarketImpl.ClientPreference.SEARCH_LOCATION.getKey(), true),
        SHOW_MY_CALLER_ID("SHOW_MY_CALLER_ID", null, false),
        SHOW_OTHERS_CALLER_ID("SHOW_OTHERS_CALLER_ID", null, false),
        SHARE_MY_LAST_SEEN("SHARE_MY_LAST_SEEN", ElvavoConnectMassMarketImpl.ClientPreference.LAST_SEEN_HIDDEN.getKey(), true),
        SEND_DISPLAYED_RECEIPT("SEND_DISPLAYED_RECEIPT", ElvavoConnectMassMarketImpl.ClientPreference.DISPLAYED_RECEIPT_DISABLED.getKey(), true),
        IM_NOTIFICATION_ENABLED("MESSAGE_NOTIFICATION_ENABLED", ElvavoConnectMassMarketImpl.ClientPreference.NOTIFY_IM.getKey(), false),
        JOINER_NOTIFICATION_ENABLED("JOINER_NOTIFICATION_ENABLED", ElvavoConnectMassMarketImpl.ClientPreference.NOTIFY_JOINER.getKey(), false);
        String prefKey;
        /**
         * Server attribute key. A null key means the field is not sent as a preference attribute;
         * it belongs to the ElvavoMe token instead.
         */
        String attributeKey;
        /**
         * When true, the server value is the negation of the local one, e.g. SHARE_MY_LAST_SEEN
         * true locally is sent as "false" under the LAST_SEEN_HIDDEN key.
         */
        boolean invertValue;

        SYNC_REQUIRED_FIELD(final String prefKey, final String attributeKey, final boolean invertValue) {
            this.prefKey = prefKey;
            this.attributeKey = attributeKey;
            this.invertValue = invertValue;
        }

        /**
         * Reverse lookup from a server attribute name to its field; returns the first match in
         * declaration order, or null for an unknown name, a null argument, or a field whose
         * attributeKey is null.
         */
        static SYNC_REQUIRED_FIELD match(final String attributeKey) {
            for (SYNC_REQUIRED_FIELD field : values()) {
                if (field.attributeKey != null && field.attributeKey.equals(attributeKey)) {
                    return field;
                }
            }
            return null;
        }
    }

    static String PREFS_NAME = "M800UserPreference";

    /**
     * Lazily created process-wide instance; all sync state and listeners below live on this one
     * object.
     */
    private static M800UserPreferenceImpl instance;
    /**
     * Non-null once a preference upload has started; together with its synced flag it tells
     * whether an upload is still in flight, and it carries the token to save when the server
     * acknowledges.
     */
    private UserPrefSyncCallback userPrefSyncCallback = null;
    private ElvavoMeSyncCallback elvavoMeSyncCallback = null;
    /**
     * A set, so adding the same listener twice registers it once; notification order is not
     * defined. Guarded by listenerLock.
     */
    private Set<IM800UserPreferenceListener> listeners = new HashSet<>();
    private final Object listenerLock = new Object();

    private M800UserPreferenceImpl() {
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static M800UserPreferenceImpl getInstance() {
        if (instance == null) {
            instance = new M800UserPreferenceImpl();
        }
        return instance;
    }

    /**
     * Returns null when ElvavoConnectImpl cannot supply a context, since any exception is
     * swallowed.
     */
    private Context getContext() {
        Context context = null;
        try {
            context = ElvavoConnectImpl.getInstance().getContext();
        } catch (Exception e) {
            // ignore
        }
        return context;
    }

    /**
     * Null whenever no context is available; every load then returns its default and every save is
     * silently dropped.
     */
    private SharedPreferences getPreferences() {
        final Context context = getContext();
        return context != null ? context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) : null;
    }

    /**
     * Builds the server attribute list in enum order from the current local values. Fields without
     * an attributeKey leave both attribute and value null, so they never reach the list. With no
     * preferences the list is empty, which makes buildTokenFromAttributes return "" and
     * uploadUserPreferences do nothing.
     */
    private List<MUMSPreferenceAttribute> buildSyncAttributes() {
        List<MUMSPreferenceAttribute> list = new ArrayList<>();
        if (getPreferences() != null) {
            for (SYNC_REQUIRED_FIELD field : SYNC_REQUIRED_FIELD.values()) {
                MUMSPreferenceAttribute attribute = null;
                Boolean value = null;
                if (field == SYNC_REQUIRED_FIELD.USER_LANGUAGE) {
                    attribute = buildLanguageAttribute();
                } else if (field == SYNC_REQUIRED_FIELD.RECOMMENDATION_ENABLED) {
                    value = isRecommendationEnabled();
                } else if (field == SYNC_REQUIRED_FIELD.FIND_FRIENDS_BY_PIN) {
                    value = isFindFriendsByPinEnabled();
                } else if (field == SYNC_REQUIRED_FIELD.FIND_FRIENDS_BY_PHONE) {
                    value = isFindFriendsByPhoneEnabled();
                } else if (field == SYNC_REQUIRED_FIELD.FIND_FRIENDS_BY_LOCATION) {
                    value = isFindUsersByLocationEnabled();
                } else if (field == SYNC_REQUIRED_FIELD.SHARE_MY_LAST_SEEN) {
                    value = isSharingMyPresence();
                } else if (field == SYNC_REQUIRED_FIELD.SEND_DISPLAYED_RECEIPT) {
                    value = isDisplayedReceiptEnabled();
                } else if (field == SYNC_REQUIRED_FIELD.IM_NOTIFICATION_ENABLED) {
                    value = isImNotificationEnabled();
                } else if (field == SYNC_REQUIRED_FIELD.JOINER_NOTIFICATION_ENABLED) {
                    value = isJoinerNotificationEnabled();
                }

                // Boolean fields are turned into attributes here; the language field has already
                // produced its attribute above.
                if (attribute == null && value != null) {
                    attribute = buildFieldAttribute(field, value);
                }

                if (attribute != null) {
                    list.add(attribute);
                }
            }
        }
        return list;
    }

    /**
     * A missing or unparsable stored language is sent as English, the same default buildToken uses
     * for its hash.
     */
    private MUMSPreferenceAttribute buildLanguageAttribute() {
        IM800Management.M800Language language = getLanguage(IM800Management.M800Language.M800LanguageEnglish);
        return new MUMSPreferenceAttribute(SYNC_REQUIRED_FIELD.USER_LANGUAGE.attributeKey,
                language.getCode(), AttributeAction.SET);
    }

    /**
     * Applies the inversion by XOR: invertValue true and flag true gives "false", invertValue
     * false and flag true gives "true".
     */
    private MUMSPreferenceAttribute buildFieldAttribute(final SYNC_REQUIRED_FIELD field, boolean flag) {
        return new MUMSPreferenceAttribute(field.attributeKey,
                "" + (field.invertValue ^ flag), AttributeAction.SET);
    }

    /**
     * Hashes the raw stored strings of one group of fields: withMUMSAttribute true picks fields
     * that have an attributeKey (the preference-attribute channel), false picks the two caller-ID
     * fields. Returns null when preferences are unavailable. With nothing stored, the false group
     * hashes "true\ntrue\n".
     */
    private String buildToken(final boolean withMUMSAttribute) {
        final SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            List<String> values = new ArrayList<String>();
            for (SYNC_REQUIRED_FIELD field : SYNC_REQUIRED_FIELD.values()) {
                // True when the field belongs to the requested group, i.e. its having an
                // attributeKey agrees with withMUMSAttribute.
                boolean matchFormat = withMUMSAttribute == (field.attributeKey != null);
                if (matchFormat) {
                    // Missing booleans count as "true", matching the getters' defaults; a missing
                    // language counts as English, matching the uploaded default.
                    String defValue = (field != SYNC_REQUIRED_FIELD.USER_LANGUAGE) ? "true"
                            : IM800Management.M800Language.M800LanguageEnglish.getCode();
                    String value = preferences.getString(field.prefKey, defValue);
                    values.add(value);
                }
            }

            return buildTokenFromValues(values.toArray(new String[values.size()]));
        }

        return null;
    }

    /**
     * Rebuilds the token from an attribute list so it equals buildToken(true) for the same
     * settings: boolean values are XORed with invertValue again, undoing the inversion done in
     * buildFieldAttribute. Example: SEND_DISPLAYED_RECEIPT enabled is sent as "false", and "false"
     * XOR true gives back "true", the stored string. Because of this, isDataSynced can compare
     * buildToken(true) with the token saved after an upload.
     */
    private String buildTokenFromAttributes(List<MUMSPreferenceAttribute> attributes) {
        List<String> values = new ArrayList<String>();
        if (attributes != null) {
            for (MUMSPreferenceAttribute attribute : attributes) {
                String value = attribute.getValue();
                // A null value adds an empty slot rather than being dropped, so the remaining
                // values keep their positions in the hashed text.
                if (value == null) {
                    value = "";
                } else {
                    SYNC_REQUIRED_FIELD field = SYNC_REQUIRED_FIELD.match(attribute.getName());
                    if (field != null && field.attributeKey != null) {
                        // The language value is a code string, not a boolean, so it is hashed as
                        // is.
                        if (field != SYNC_REQUIRED_FIELD.USER_LANGUAGE) {
                            value = "" + (field.invertValue ^ Boolean.parseBoolean(value));
                        }
                    }
                }
                values.add(value);
            }
        }
        return buildTokenFromValues(values.toArray(new String[values.size()]));
    }

    /**
     * Joins the values with a newline after each one, empty or null values adding only the
     * newline, and returns the MD5 of that text. Example: values {"A", "", "true"} hash
     * "A\n\ntrue\n". A null or zero-length array yields "" instead of a hash.
     */
    private String buildTokenFromValues(final String[] values) {
        StringBuilder builder = new StringBuilder();
        if (values != null) {
            for (String value : values) {
                if (!TextUtils.isEmpty(value)) {
                    builder.append(value);
                }
                builder.append("\n");
            }
        }

        String source = builder.toString();
        return !TextUtils.isEmpty(source) ? Md5Utils.md5OfString(source) : "";
    }

    /**
     * An empty key or missing preferences make this a no-op. apply() writes to memory at once and
     * to disk in the background.
     */
    private void saveString(final String key, final String value) {
        if (!TextUtils.isEmpty(key)) {
            SharedPreferences preferences = getPreferences();
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(key, value);
                editor.apply();
            }
        }
    }

    private void saveLong(final String key, final long value) {
        if (!TextUtils.isEmpty(key)) {
            SharedPreferences preferences = getPreferences();
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putLong(key, value);
                editor.apply();
            }
        }
    }

    /**
     * Returns defValue when the key is empty, preferences are unavailable or the key was never
     * stored.
     */
    private String loadString(final String key, final String defValue) {
        String result = defValue;
        if (!TextUtils.isEmpty(key)) {
            SharedPreferences preferences = getPreferences();
            if (preferences != null) {
                result = preferences.getString(key, defValue);
            }
        }
        return result;
    }

    private long loadLong(final String key, final long defValue) {
        long result = defValue;
        if (!TextUtils.isEmpty(key)) {
            SharedPreferences preferences = getPreferences();
            if (preferences != null) {
                result = preferences.getLong(key, defValue);
            }
        }
        return result;
    }

    /**
     * Starts one preference upload for a non-empty list; an empty or null list, or a failed lookup
     * of the mass-market connection, returns without touching the sync state. The token is taken
     * from the same list being sent, so the saved token describes exactly what the server
     * acknowledged.
     */
    private void uploadUserPreferences(final List<MUMSPreferenceAttribute> attributes) {
        if (attributes != null && attributes.size() > 0) {
            String currentToken = buildTokenFromAttributes(attributes);
            ElvavoConnectMassMarketImpl connect = null;
            try {
                connect = ElvavoConnectImpl.getInstance().asMassMarket();
            } catch (Exception e) {
                //ignore
            }
            if (connect != null) {
                // Replacing the callback before sending makes isUserPrefSyncing true for the rest
                // of the request.
                userPrefSyncCallback = new UserPrefSyncCallback(currentToken);
                // Listeners are copied now and called later on the main thread, so they never see
                // concurrent changes to the set.
                final List snapshot = copyListeners();
                ServiceExecutor.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        for (IM800UserPreferenceListener listener : (List<IM800UserPreferenceListener>) snapshot) {
                            listener.onSyncStatusChanged(true);
                        }
                    }
                });
                int status = connect.updatePreferences(attributes, userPrefSyncCallback);
                // A non-zero status means the request was not accepted; onSyncFailed ends the
                // syncing state at once, since no reply can be expected.
                if (status != ElvavoError.NO_ERROR.code()) {
                    userPrefSyncCallback.onSyncFailed(ElvavoError.fromCode(status));
                }
            }
        }
    }

    private void uploadElvavoMeSettings() {
        // Token of the two caller-ID values as stored now; it is saved only when onResult arrives.
        String currentToken = buildToken(false);
        ElvavoConnectMassMarketImpl connect = null;
        try {
            connect = ElvavoConnectImpl.getInstance().asMassMarket();
        } catch (Exception e) {
            //ignore
        }
        if (connect != null) {
            elvavoMeSyncCallback = new ElvavoMeSyncCallback(currentToken);

            final List snapshot = copyListeners();
            ServiceExecutor.postToMain(new Runnable() {
                @Override
                public void run() {
                    for (IM800UserPreferenceListener listener : (List<IM800UserPreferenceListener>) snapshot) {
                        listener.onSyncStatusChanged(true);
                    }
                }
            });
            // With nothing stored, true is sent, matching the getter's default.
            boolean showCallerId = Boolean.valueOf(
                    loadString(SYNC_REQUIRED_FIELD.SHOW_MY_CALLER_ID.prefKey, "true"));
            // Only SHOW_MY_CALLER_ID is sent; SHOW_OTHERS_CALLER_ID is part of the token but stays
            // local.
            connect.setElvavoMeEnabled(showCallerId, elvavoMeSyncCallback);
        }
    }

    /**
     * Runs both channels; each one is skipped independently when it is already syncing or, unless
     * forced, already matches its saved token.
     */
    @Override
    public void syncData(boolean forceToSync) {
        syncUserPreferences(forceToSync);
        syncElvavoMeSettings(forceToSync);
    }

    /**
     * Entry point used by every preference setter and by the success callback. A call made while
     * an upload is in flight is dropped, but the success callback calls this again, so a change
     * made meanwhile still goes out.
     */
    private void syncUserPreferences(boolean forceToSync) {
        if (!isUserPrefSyncing()) {
            List<MUMSPreferenceAttribute> attributes = buildSyncAttributes();
            // The token is computed from the exact list that would be uploaded, so a matching
            // stored token means the server already holds these values.
            boolean matchToken = isUserPrefTokenMatching(buildTokenFromAttributes(attributes));

            if (forceToSync || !matchToken) {
                uploadUserPreferences(attributes);
            } else {
                SdkLogger.debug(TAG, "Data is already synced.");
            }
        } else {
            SdkLogger.debug(TAG, "Data is syncing.");
        }
    }

    /**
     * Same check-then-upload flow as syncUserPreferences, for the caller-ID token.
     */
    private void syncElvavoMeSettings(boolean forceToSync) {
        if (!isElvavoMeSyncing()) {
            boolean matchToken = isElvavoMeTokenMatching(buildToken(false));
            if (forceToSync || !matchToken) {
                uploadElvavoMeSettings();
            } else {
                SdkLogger.debug(TAG, "MyElvavoMeSetting is already synced.");
            }
        } else {
            SdkLogger.debug(TAG, "MyElvavoMeSetting is syncing.");
        }
    }

    @Override
    public boolean isDataSynced() {
        // Both tokens must match; the ElvavoMe token is not checked when the first one differs.
        boolean ret = isUserPrefTokenMatching(buildToken(true));
        return ret ? isElvavoMeTokenMatching(buildToken(false)) : false;
    }

    /**
     * An empty stored token matches only an empty token, e.g. when no context exists and
     * buildTokenFromAttributes returned "" for the empty list; then nothing is uploaded.
     */
    private boolean isUserPrefTokenMatching(final String token) {
        return loadString("LAST_SYNC_USER_PREF_TOKEN", "").equals(token);
    }

    private boolean isElvavoMeTokenMatching(final String token) {
        return loadString("LAST_SYNC_MAAIIME_TOKEN", "").equals(token);
    }

    @Override
    public boolean isDataSyncing() {
        return isUserPrefSyncing() || isElvavoMeSyncing();
    }

    /**
     * False before the first upload, since the callback is still null, and false again once the
     * callback has seen success or failure.
     */
    private boolean isUserPrefSyncing() {
        return userPrefSyncCallback != null && !userPrefSyncCallback.isSynced();
    }

    private boolean isElvavoMeSyncing() {
        return elvavoMeSyncCallback != null && !elvavoMeSyncCallback.isSynced();
    }

    /**
     * Returns the later of the two channels' last successful sync times in epoch milliseconds, or
     * -1 when neither channel has ever completed. Failed uploads do not update either time.
     */
    @Override
    public long getLastSyncTime() {
        long updateUserPref = loadLong("LAST_SYNC_USER_PREF_TIME", -1);
        long updateElvavoMe = loadLong("LAST_SYNC_MAAIME_TIME", -1);
        return Math.max(updateUserPref, updateElvavoMe);
    }

    /**
     * Delegates through fromCode; the typed overload ignores a null language.
     */
    @Deprecated
    @Override
    public void setLanguage(String language) {
        setLanguage(IM800Management.M800Language.fromCode(language));
    }

    /**
     * Stores the language code, notifies listeners, then syncs; the stored code differs from the
     * token of the last upload, so a non-forced sync still uploads unless one is already running.
     */
    @Override
    public void setLanguage(IM800Management.M800Language language) {
        if (language != null) {
            saveString(SYNC_REQUIRED_FIELD.USER_LANGUAGE.prefKey, language.getCode());

            final List snapshot = copyListeners();
            ServiceExecutor.postToMain(new Runnable() {
                @Override
                public void run() {
                    for (IM800UserPreferenceListener listener : (List<IM800UserPreferenceListener>) snapshot) {
                        listener.onLanguageUpdated(language);
                    }
                }
            });
            syncUserPreferences(false);
        }
    }

    @Deprecated
    @Override
    public String getLanguage(String defLanguage) {
        return loadString(SYNC_REQUIRED_FIELD.USER_LANGUAGE.prefKey, defLanguage);
    }

    /**
     * Reads with a null default so that a missing, empty, unparsable or unmatched code all fall
     * back to defLanguage.
     */
    @Override
    public IM800Management.M800Language getLanguage(IM800Management.M800Language defLanguage) {
        IM800Management.M800Language language = null;
        String languageStr = loadString(SYNC_REQUIRED_FIELD.USER_LANGUAGE.prefKey, null);
        if (!TextUtils.isEmpty(languageStr)) {
            try {
                language = IM800Management.M800Language.fromCode(languageStr);
            } catch (Exception e) {
                // ignore;
            }
        }
        return (language != null ? language : defLanguage);
    }

    @Override
    public void enableRecommendation(final boolean enabled) {
        saveString(SYNC_REQUIRED_FIELD.RECOMMENDATION_ENABLED.prefKey, "" + enabled);

        final List snapshot = copyListeners();
        ServiceExecutor.postToMain(new Runnable() {
            @Override
            public void run() {
                for (IM800UserPreferenceListener listener : (List<IM800UserPreferenceListener>) snapshot) {
                    listener.onRecommendationEnabled(enabled);
                }
            }
        });
        syncUserPreferences(false);
    }

    /**
     * Missing key reads as "true", so recommendation is on by default. Boolean.valueOf is true
     * only for "true" ignoring case; any other stored text, including an empty string, gives
     * false.
     */
    @Override
    public boolean isRecommendationEnabled() {
        boolean recommendationEnabled = false;

        String result = loadString(SYNC_REQUIRED_FIELD.RECOMMENDATION_ENABLED.prefKey, "true");
        if (!TextUtils.isEmpty(result)) {
            try {
                recommendationEnabled = Boolean.valueOf(result);
            } catch (Exception e) {
                //ignore
            }
        }
        return recommendationEnabled;
    }

    /**
     * One public switch drives two stored fields, so both are always written together and uploaded
     * as two attributes.
     */
    @Override
    public void enableFindUsersByPinPhone(final boolean enabled) {
        saveString(SYNC_REQUIRED_FIELD.FIND_FRIENDS_BY_PIN.prefKey, "" + enabled);
        saveString(SYNC_REQUIRED_FIELD.FIND_FRIENDS_BY_PHONE.prefKey, "" + enabled);

        final List snapshot = copyListeners();
        ServiceExecutor.postToMain(new Runnable() {
            @Override
            public void run() {
                for (IM800UserPreferenceListener listener : (List<IM800UserPreferenceListener>) snapshot) {
                    listener.onFindUsersByPinPhoneEnabled(enabled);
                }
            }
        });
        syncUserPreferences(false);
    }

    /**
     * True only when both stored fields are true; a field changed apart from this setter can make
     * this false while the other stays true.
     */
    @Override
    public boolean isFindUsersByPinPhoneEnabled() {
        return isFindFriendsByPhoneEnabled() && isFindFriendsByPinEnabled();
    }

    /**
     * Same parsing rules as isRecommendationEnabled: default true, anything other than "true" is
     * false.
     */
    private boolean isFindFriendsByPhoneEnabled() {
        boolean findUsersByPhoneEnabled = false;

        String result = loadString(SYNC_REQUIRED_FIELD.FIND_FRIENDS_BY_PHONE.prefKey, "true");
        if (!TextUtils.isEmpty(result)) {
            try {
                findUsersByPhoneEnabled = Boolean.valueOf(result);
            } catch (Exception e) {
                //ignore
            }
        }
        return findUsersByPhoneEnabled;
    }

    private boolean isFindFriendsByPinEnabled() {
        boolean findUsersByPinEnabled = false;

        String result = loadString(SYNC_REQUIRED_FIELD.FIND_FRIENDS_BY_PIN.prefKey, "true");
        if (!TextUtils.isEmpty(result)) {
            try {
                findUsersByPinEnabled = Boolean.valueOf(result);
            } catch (Exception e) {
                //ignore
            }
        }
        return findUsersByPinEnabled;
    }

    @Override
    public void enableFindUsersByLocation(final boolean enabled) {
        saveString(SYNC_REQUIRED_FIELD.FIND_FRIENDS_BY_LOCATION.prefKey, "" + enabled);

        final List snapshot = copyListeners();
        ServiceExecutor.postToMain(new Runnable() {
            @Override
            public void run() {
                for (IM800UserPreferenceListener listener : (List<IM800UserPreferenceListener>) snapshot) {
                    listener.onFindUsersByLocationEnabled(enabled);
                }
            }
        });
        syncUserPreferences(false);
    }

    @Override
    public boolean isFindUsersByLocationEnabled() {
        boolean findUsersByLocationEnabled = false;

        String result = loadString(SYNC_REQUIRED_FIELD.FIND_FRIENDS_BY_LOCATION.prefKey, "true");
        if (!TextUtils.isEmpty(result)) {
            try {
                findUsersByLocationEnabled = Boolean.valueOf(result);
            } catch (Exception e) {
                //ignore
            }
        }
        return findUsersByLocationEnabled;
    }

    /**
     * Caller-ID changes go through the second channel, so only syncElvavoMeSettings runs here.
     */
    @Override
    public void showMyCallerId(final boolean enabled) {
        saveString(SYNC_REQUIRED_FIELD.SHOW_MY_CALLER_ID.prefKey, "" + enabled);

        final List snapshot = copyListeners();
        ServiceExecutor.postToMain(new Runnable() {
            @Override
            public void run() {
                for (IM800UserPreferenceListener listener : (List<IM800UserPreferenceListener>) snapshot) {
                    listener.onShowingMyCallerId(enabled);
                }
            }
        });
        syncElvavoMeSettings(false);
    }

    @Override
    public boolean isShowingMyCallerId() {
        boolean showMyCallerId = false;

        String result = loadString(SYNC_REQUIRED_FIELD.SHOW_MY_CALLER_ID.prefKey, "true");
        if (!TextUtils.isEmpty(result)) {
            try {
                showMyCallerId = Boolean.valueOf(result);
            } catch (Exception e) {
                //ignore
            }
        }
        return showMyCallerId;
    }

    /**
     * Stores the value and keeps the caller-ID channel marked as synced without any network call.
     */
    @Override
    public void showOthersCallerId(final boolean enabled) {
        saveString(SYNC_REQUIRED_FIELD.SHOW_OTHERS_CALLER_ID.prefKey, "" + enabled);

        // This setting is never uploaded, so the ElvavoMe token is refreshed locally. Otherwise
        // this change alone would make isDataSynced() false.
        String currentToken = buildToken(false);
        // During an upload the pending callback's token is replaced, so its onResult saves a token
        // that already includes this change; otherwise the token and time are saved straight away.
        if (isElvavoMeSyncing()) {
            elvavoMeSyncCallback.token = currentToken;
        } else {
            saveString("LAST_SYNC_MAAIIME_TOKEN", currentToken);
            saveLong("LAST_SYNC_MAAIME_TIME", System.currentTimeMillis());
        }

        final List snapshot = copyListeners();
        ServiceExecutor.postToMain(new Runnable() {
            @Override
            public void run() {
                for (IM800UserPreferenceListener listener : (List<IM800UserPreferenceListener>) snapshot) {
                    listener.onShowingOthersCallerId(enabled);
                    // Reported as not syncing because no upload is started for this setting.
                    listener.onSyncStatusChanged(false);
                }
            }
        });
    }

    @Override
    public boolean isShowingOthersCallerId() {
        boolean showOthersCallerId = false;

        String result = loadString(SYNC_REQUIRED_FIELD.SHOW_OTHERS_CALLER_ID.prefKey, "true");
        if (!TextUtils.isEmpty(result)) {
            try {
                showOthersCallerId = Boolean.valueOf(result);
            } catch (Exception e) {
                //ignore
            }
        }
        return showOthersCallerId;
    }

    /**
     * Stored in the local sense (sharing); buildFieldAttribute inverts it for the LAST_SEEN_HIDDEN
     * attribute.
     */
    @Override
    public void shareMyPresence(final boolean enabled) {
        saveString(SYNC_REQUIRED_FIELD.SHARE_MY_LAST_SEEN.prefKey, "" + enabled);

        final List snapshot = copyListeners();
        ServiceExecutor.postToMain(new Runnable() {
            @Override
            public void run() {
                for (IM800UserPreferenceListener listener : (List<IM800UserPreferenceListener>) snapshot) {
                    listener.onSharingMyPresence(enabled);
                }
            }
        });
        syncUserPreferences(false);
    }

    @Override
    public boolean isSharingMyPresence() {
        boolean sharingMyPresence = false;

        String result = loadString(SYNC_REQUIRED_FIELD.SHARE_MY_LAST_SEEN.prefKey, "true");
        if (!TextUtils.isEmpty(result)) {
            try {
                sharingMyPresence = Boolean.valueOf(result);
            } catch (Exception e) {
                //ignore
            }
        }
        return sharingMyPresence;
    }

    /**
     * Stored as "enabled"; the server attribute DISPLAYED_RECEIPT_DISABLED receives the inverted
     * value.
     */
    @Override
    public void enableDisplayedReceipt(final boolean enabled) {
        saveString(SYNC_REQUIRED_FIELD.SEND_DISPLAYED_RECEIPT.prefKey, "" + enabled);

        final List snapshot = copyListeners();
        ServiceExecutor.postToMain(new Runnable() {
            @Override
            public void run() {
                for (IM800UserPreferenceListener listener : (List<IM800UserPreferenceListener>) snapshot) {
                    listener.onDisplayedReceiptEnabled(enabled);
                }
            }
        });
        syncUserPreferences(false);
    }

    @Override
    public boolean isDisplayedReceiptEnabled() {
        boolean displayedReceiptEnabled = false;

        String result = loadString(SYNC_REQUIRED_FIELD.SEND_DISPLAYED_RECEIPT.prefKey, "true");
        if (!TextUtils.isEmpty(result)) {
            try {
                displayedReceiptEnabled = Boolean.valueOf(result);
            } catch (Exception e) {
                //ignore
            }
        }
        return displayedReceiptEnabled;
    }

    /**
     * Writes both the message and the joiner notification fields, which are uploaded as two
     * separate attributes.
     */
    @Override
    public void enableMessageNotification(final boolean enabled) {
        saveString(SYNC_REQUIRED_FIELD.IM_NOTIFICATION_ENABLED.prefKey, "" + enabled);
        saveString(SYNC_REQUIRED_FIELD.JOINER_NOTIFICATION_ENABLED.prefKey, "" + enabled);

        final List snapshot = copyListeners();
        ServiceExecutor.postToMain(new Runnable() {
            @Override
            public void run() {
                for (IM800UserPreferenceListener listener : (List<IM800UserPreferenceListener>) snapshot) {
                    listener.onMessageNotificationEnabled(enabled);
                }
            }
        });
        syncUserPreferences(false);
    }

    /**
     * True only when both stored notification fields are true.
     */
    @Override
    public boolean isMessageNotificationEnabled() {
        return isImNotificationEnabled() && isJoinerNotificationEnabled();
    }

    private boolean isImNotificationEnabled() {
        boolean imEnabled = false;

        String result = loadString(SYNC_REQUIRED_FIELD.IM_NOTIFICATION_ENABLED.prefKey, "true");
        if (!TextUtils.isEmpty(result)) {
            try {
                imEnabled = Boolean.valueOf(result);
            } catch (Exception e) {
                //ignore
            }
        }
        return imEnabled;
    }

    private boolean isJoinerNotificationEnabled() {
        boolean joinerEnabled = false;

        String result = loadString(SYNC_REQUIRED_FIELD.JOINER_NOTIFICATION_ENABLED.prefKey, "true");
        if (!TextUtils.isEmpty(result)) {
            try {
                joinerEnabled = Boolean.valueOf(result);
            } catch (Exception e) {
                //ignore
            }
        }
        return joinerEnabled;
    }

    /**
     * A null listener throws NullPointerException instead of being ignored.
     */
    @Override
    public void addListener(IM800UserPreferenceListener listener) {
        if (listener != null) {
            synchronized (listenerLock) {
                this.listeners.add(listener);
            }
        } else {
            throw new NullPointerException("Listener is null!");
        }
    }

    @Override
    public void removeListener(IM800UserPreferenceListener listener) {
        if (listener != null) {
            synchronized (listenerLock) {
                this.listeners.remove(listener);
            }
        } else {
            throw new NullPointerException("Listener is null!");
        }
    }

    @Override
    public void clearListeners() {
        synchronized (listenerLock) {
            this.listeners.clear();
        }
    }

    /**
     * Copies under the lock so callers can iterate the result on another thread while listeners
     * are added or removed.
     */
    private List<IM800UserPreferenceListener> copyListeners() {
        List<IM800UserPreferenceListener> snapshot = new ArrayList<IM800UserPreferenceListener>();
        synchronized (listenerLock) {
            snapshot.addAll(this.listeners);
        }
        return snapshot;
    }

    /**
     * Tracks one preference upload. synced starts false and becomes true on success or failure,
     * which is what ends isUserPrefSyncing; the token is persisted only on success, so a failed
     * upload leaves the old token and the next sync retries.
     */
    private class UserPrefSyncCallback implements PacketListener {
        private String token;
        private boolean synced;

        public UserPrefSyncCallback(String token) {
            this.token = token;
            this.synced = false;
        }

        @Override
        public void onPacketFrom(String s, ElvavoBaseIQ elvavoBaseIQ) {
            // A null token is stored as "", so later comparisons call equals on a non-null string.
            if (token == null) {
                token = "";
            }
            saveString("LAST_SYNC_USER_PREF_TOKEN", token);
            saveLong("LAST_SYNC_USER_PREF_TIME", System.currentTimeMillis());
            synced = true;

            final List snapshot = copyListeners();
            ServiceExecutor.postToMain(new Runnable() {
                @Override
                public void run() {
                    for (IM800UserPreferenceListener listener : (List<IM800UserPreferenceListener>) snapshot) {
                        listener.onSyncStatusChanged(false);
                    }
                    // Runs after synced is set, so the check is not blocked as busy; it uploads
                    // again only if settings changed while this request was in flight.
                    syncUserPreferences(false);
                }
            });
        }

        @Override
        public void onPacketReceived(ElvavoBaseIQ elvavoBaseIQ) {
            // The server replied with an error packet; it is handled like a local send failure.
            onSyncFailed(elvavoBaseIQ.getPacketError().getElvavoError());
        }

        /**
         * Ends the busy state without saving a token or time; the error value is not used beyond
         * that, and no retry is scheduled here.
         */
        public void onSyncFailed(ElvavoError error) {
            synced = true;

            final List snapshot = copyListeners();
            ServiceExecutor.postToMain(new Runnable() {
                @Override
                public void run() {
                    for (IM800UserPreferenceListener listener : (List<IM800UserPreferenceListener>) snapshot) {
                        listener.onSyncStatusChanged(false);
                    }
                }
            });
        }

        public boolean isSynced() {
            return synced;
        }
    }

    /**
     * Same pattern as UserPrefSyncCallback, for the ElvavoMe token.
     */
    private class ElvavoMeSyncCallback implements ElvavoConnectImpl.ResultCallback {
        private String token;
        private boolean synced;

        public ElvavoMeSyncCallback(String token) {
            this.token = token;
            this.synced = false;
        }

        /**
         * Any onResult, whatever the result flag, records the token and time as synced.
         */
        @Override
        public void onResult(boolean result) {
            if (token == null) {
                token = "";
            }
            saveString("LAST_SYNC_MAAIIME_TOKEN", token);
            saveLong("LAST_SYNC_MAAIME_TIME", System.currentTimeMillis());
            synced = true;

            final List snapshot = copyListeners();
            ServiceExecutor.postToMain(new Runnable() {
                @Override
                public void run() {
                    for (IM800UserPreferenceListener listener : (List<IM800UserPreferenceListener>) snapshot) {
                        listener.onSyncStatusChanged(false);
                    }
                    // Re-checks the caller-ID channel in case a value changed during the request.
                    syncElvavoMeSettings(false);
                }
            });
        }

        /**
         * The error code is not used; only the busy state is cleared and listeners are told
         * syncing stopped.
         */
        @Override
        public void onError(int i) {
            synced = true;

            final List snapshot = copyListeners();
            ServiceExecutor.postToMain(new Runnable() {
                @Override
                public void run() {
                    for (IM800UserPreferenceListener listener : (List<IM800UserPreferenceListener>) snapshot) {
                        listener.onSyncStatusChanged(false);
                    }
                }
            });
        }

        public boolean isSynced() {
            return synced;
        }
    }
}
