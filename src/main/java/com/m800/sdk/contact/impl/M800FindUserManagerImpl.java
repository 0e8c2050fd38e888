/*
 * Looks up chat users by phone number, JID, PIN, location or server recommendation, and blocks,
 * unblocks or reports them, all through one shared instance created on first use. Each server
 * operation follows the same path: check the input, get a RequestSender from getConnection, and
 * send the request with a private PacketListener bound to the caller's callback. The method then
 * turns the returned int code into an M800PacketError. A send that fails at once is reported by
 * posting callback.error through ServiceExecutor. A send that succeeds leaves the listener to post
 * complete, success or error when the reply arrives, with onPacketFrom handling a reply and
 * onPacketReceived an error packet.
 */
package com.m800.sdk.contact.impl;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.m800.sdk.common.SdkLogger;
import com.m800.sdk.common.M800PacketError;
import com.m800.sdk.common.ErrorMapper;
import com.m800.sdk.contact.IM800FindUserManager;
import com.m800.sdk.contact.IM800UserProfile;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.channel.packet.ElvavoBlockIQ;
import com.elvavo.channel.packet.ElvavoBaseIQ;
import com.elvavo.channel.packet.ElvavoResponseIQ;
import com.elvavo.channel.packet.PayloadIQ;
import com.elvavo.connect.RequestSender;
import com.elvavo.connect.impl.ElvavoConnectImpl;
import com.elvavo.connect.impl.ElvavoConnectMassMarketImpl;
import com.elvavo.connect.object.PacketListener;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.SuggestedProfileTable;
import com.elvavo.database.UserProfileTable;
import com.elvavo.database.ContactQueries;
import com.elvavo.database.RecordManager;
import com.elvavo.database.DatabaseFactory;
import com.elvavo.management.messages.MUMSGetUserProfileResponse;
import com.elvavo.management.messages.MUSSFindSingleUserRequest;
import com.elvavo.management.messages.MUSSFindSingleUserResponse;
import com.elvavo.management.messages.MUSSFindUsersByLocationResponse;
import com.elvavo.management.messages.dto.MUMSProfileQueryResponse;
import com.elvavo.management.messages.dto.UserDetails;
import com.elvavo.management.messages.dto.UserDetailsWithLocation;
import com.elvavo.type.ElvavoError;
import com.elvavo.type.UserProfile;
import com.elvavo.utils.ElvavoStringUtils;
import com.elvavo.utils.ServiceExecutor;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Holds no per-request state of its own; each request's arguments and callback live in the
 * listener object created for that request, so several lookups can be outstanding at once.
 */
public class M800FindUserManagerImpl implements IM800FindUserManager {

    private static final String TAG = M800FindUserManagerImpl.class.getSimpleName();

    /**
     * Accepts only PINs of one or more ASCII letters or digits; for example "ab12" passes, while
     * "ab-12" or an empty string makes findM800UserByPin report INVALID_PARAMETER.
     */
    private static final Pattern ALPHANUMERIC_PATTERN = Pattern.compile("^[a-zA-Z0-9]+$");

    private static M800FindUserManagerImpl INSTANCE;

    /**
     * Creates the instance on the first call and hands back that same object on every later call.
     */
    public static IM800FindUserManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new M800FindUserManagerImpl();
        }
        return INSTANCE;
    }

    private M800FindUserManagerImpl() {

    }

    /**
     * Normalizes the number to international form before sending, so the server always gets a
     * number with a leading '+' when the device owner's country code is known.
     */
    @Override
    public void findM800UserByPhoneNumberFromServer(final String phoneNumber, final FindM800UserByPhoneNumberCallback callback) {
        // UNDEFINED is only a starting value; every branch below assigns result before the final
        // check reads it.
        M800PacketError result = M800PacketError.UNDEFINED;

        // Input that PhoneNumberHelper does not accept skips the request entirely and is reported
        // as INVALID_PARAMETER.
        if (PhoneNumberHelper.isPhoneNumber(phoneNumber)) {
            MUSSFindSingleUserRequest.SearchAttributeType searchAttributeType = MUSSFindSingleUserRequest.SearchAttributeType.PHONE_NUMBER;

            String searchQuery = phoneNumber;

            // Country code needs to be resolved before the number is sent to the server
            if (!phoneNumber.startsWith("+")) {
                // The device owner's number from user settings supplies the country code; if that
                // number is empty or parses without a NationCode entry, the query is sent as
                // typed, without a '+'.
                String ownPhoneNumber = ElvavoDatabase.userSettings.getPhoneNumber();
                if (!TextUtils.isEmpty(ownPhoneNumber)) {
                    Bundle phoneNumberValues = PhoneNumberHelper.parsePhoneNumber(ownPhoneNumber);
                    if (phoneNumberValues.containsKey(PhoneNumberValue.NationCode.name())) {
                        int countryCode = phoneNumberValues.getInt(PhoneNumberValue.NationCode.name());
                        // Example with country code 852: "85291234567" starts with "852" and
                        // becomes "+85291234567", while "91234567" becomes "+852" + "91234567" =
                        // "+85291234567". The test is a plain prefix match on the digits.
                        if (phoneNumber.startsWith(String.valueOf(countryCode))) {
                            // Self phone number country code is included, just add '+'
                            searchQuery = "+" + phoneNumber;
                        } else {
                            // Add own country code to the search query
                            searchQuery = "+" + countryCode + phoneNumber;
                        }
                    }
                }
            }

            // A null sender means getConnection found no usable connection, which this method
            // reports as NETWORK_NOT_AVAILABLE.
            final RequestSender sender = getConnection();

            if (sender != null) {
                // The listener is given searchQuery, not phoneNumber, so complete and server
                // errors report the normalized number, while immediate failures below report
                // phoneNumber as the caller passed it.
                final int errorCode = sender.findSingleUser(searchAttributeType, searchQuery, new PhoneSearchListener(searchQuery, callback));
                if (errorCode == ElvavoError.NO_ERROR.code()) {
                    result = M800PacketError.NO_ERROR;
                } else {
                    // Any non-zero code from the sender is a send failure; no reply will arrive,
                    // so the error must be reported here.
                    result = ErrorMapper.toPacketError(errorCode);
                }
            } else {
                result = M800PacketError.NETWORK_NOT_AVAILABLE;
            }
        } else {
            result = M800PacketError.INVALID_PARAMETER;
        }

        // The callback is optional in this method: with null, immediate failures are dropped. The
        // error is posted through ServiceExecutor, the same way the listeners deliver their
        // results.
        if (callback != null && result != M800PacketError.NO_ERROR) {
            final M800PacketError error = result;
            ServiceExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    callback.error(phoneNumber, error, error.getDescription());
                }
            });
        }
    }

    /**
     * Checks the user profile table first and the suggested profile table only when that finds
     * nothing; returns null for an empty jid or when neither table holds it. Both branches take
     * the blocked flag from the blocked user table, so a suggested profile reports blocking the
     * same way as a saved one.
     */
    @Override
    public IM800UserProfile findM800UserByJIDFromLocal(final String jid) {

        M800UserProfileImpl profile = null;

        if (!TextUtils.isEmpty(jid)) {

            // One RecordManager serves both table lookups below.
            RecordManager recordManager = new RecordManager();
            UserProfileTable userProfile = DatabaseFactory.UserProfiles.find(recordManager, jid, false);
            if (userProfile != null) {
                SdkLogger.debug(TAG, "Found in UserProfile");

                URI avatarBaseURI = DatabaseFactory.UserProfiles.getAvatarBaseUri();
                boolean blocked = DatabaseFactory.BlockedUsers.isBlocked(jid);
                profile = new M800UserProfileImpl(userProfile, avatarBaseURI, blocked);

            } else {

                SuggestedProfileTable suggestedProfile = DatabaseFactory.SuggestedProfiles.find(jid, recordManager);
                if (suggestedProfile != null) {
                    SdkLogger.debug(TAG, "Found in SuggestedUserProfile");
                    URI avatarBaseURI = DatabaseFactory.UserProfiles.getAvatarBaseUri();
                    boolean blocked = DatabaseFactory.BlockedUsers.isBlocked(jid);
                    profile = new M800UserProfileImpl(suggestedProfile, avatarBaseURI, blocked);
                }
            }
        }

        return profile;
    }

    /**
     * Gets the connection from ElvavoConnectImpl directly instead of getConnection, because
     * queryUserProfiles does not go through RequestSender. An exception from getInstance leaves
     * connection null, which this method reports as NOT_CONNECTED_SERVER rather than
     * NETWORK_NOT_AVAILABLE.
     */
    @Override
    public void findM800UserByJIDFromServer(final String jid, final FindM800UserByJIDCallback callback) {
        M800PacketError result = M800PacketError.UNDEFINED;

        if (!TextUtils.isEmpty(jid)) {
            ElvavoConnectImpl connection = null;
            try {
                connection = ElvavoConnectImpl.getInstance();
            } catch (Exception e) {

            }

            if (connection != null) {
                // The jid is sent as a one-element array; JidSearchListener later picks the reply
                // entry whose username@carrier equals it.
                final int errorCode = connection.queryUserProfiles(new String[]{jid}, new JidSearchListener(jid, callback));
                if (errorCode == ElvavoError.NO_ERROR.code()) {
                    result = M800PacketError.NO_ERROR;
                } else {
                    result = ErrorMapper.toPacketError(errorCode);
                }
            } else {
                result = M800PacketError.NOT_CONNECTED_SERVER;
            }
        } else {
            result = M800PacketError.INVALID_PARAMETER;
        }

        if (callback != null && result != M800PacketError.NO_ERROR) {
            final M800PacketError error = result;
            ServiceExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    callback.error(jid, error, error.getDescription());
                }
            });
        }
    }

    /**
     * Unlike the phone and JID lookups, a null callback returns before any request is sent, since
     * no result could be delivered.
     */
    @Override
    public void findM800UserByPin(final String pin, final FindM800UserByPinCallback callback) {
        if (callback == null) {
            SdkLogger.warn(TAG, "FindM800UserByPinCallback is null, return!");
            return;
        }

        M800PacketError result = M800PacketError.UNDEFINED;

        if (ALPHANUMERIC_PATTERN.matcher(pin).matches()) {
            MUSSFindSingleUserRequest.SearchAttributeType searchAttributeType = MUSSFindSingleUserRequest.SearchAttributeType.PIN;

            RequestSender sender = getConnection();

            if (sender != null) {
                // PinSearchListener keeps the pin in its field named jid and hands it back as the
                // first argument of complete and error.
                final int errorCode = sender.findSingleUser(searchAttributeType, pin, new PinSearchListener(pin, callback));
                if (errorCode == ElvavoError.NO_ERROR.code()) {
                    result = M800PacketError.NO_ERROR;
                } else {
                    result = ErrorMapper.toPacketError(errorCode);
                }
            } else {
                result = M800PacketError.NETWORK_NOT_AVAILABLE;
            }
        } else {
            result = M800PacketError.INVALID_PARAMETER;
        }

        if (result != M800PacketError.NO_ERROR) {
            final M800PacketError error = result;
            ServiceExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    callback.error(pin, error, error.getDescription());
                }
            });
        }
    }

    /**
     * Returns early on a null callback. The coordinates are passed on as given, together with the
     * fixed value 100f, and UsersByLocationListener turns the reply into profiles that carry each
     * user's distance.
     */
    @Override
    public void findM800UsersByLocation(double latitude, double longitude, final FindM800UsersCallback callback) {
        if (callback == null) {
            SdkLogger.warn(TAG, "FindM800UsersCallback is null, return!");
            return;
        }

        M800PacketError result = M800PacketError.UNDEFINED;

        RequestSender sender = getConnection();

        if (sender != null) {
            final int errorCode = sender.findUsersByLocation(latitude, longitude, 100f, new UsersByLocationListener(callback));
            if (errorCode == ElvavoError.NO_ERROR.code()) {
                result = M800PacketError.NO_ERROR;
            } else {
                result = ErrorMapper.toPacketError(errorCode);
            }
        } else {
            result = M800PacketError.NETWORK_NOT_AVAILABLE;
        }

        if (result != M800PacketError.NO_ERROR) {
            final M800PacketError error = result;
            ServiceExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    callback.error(error, error.getDescription());
                }
            });
        }
    }

    @Override
    public void findM800UsersByRecommendation(final FindM800UsersCallback callback, boolean useCache) {
        if (callback == null) {
            SdkLogger.warn(TAG, "FindM800UsersCallback is null, return!");
            return;
        }

        // Network loading left to the caller's decision
        if (!useCache) {
            M800PacketError result = M800PacketError.UNDEFINED;

            RequestSender sender = getConnection();
            if (sender != null) {
                // RecommendationListener does not read the reply body; on success it rereads the
                // suggested profile table through loadRecommendations.
                final int errorCode = sender.requestRecommendations(new RecommendationListener(callback));
                if (errorCode == ElvavoError.NO_ERROR.code()) {
                    result = M800PacketError.NO_ERROR;
                } else {
                    result = ErrorMapper.toPacketError(errorCode);
                }
            } else {
                result = M800PacketError.NETWORK_NOT_AVAILABLE;
            }
            if (result != M800PacketError.NO_ERROR) {
                final M800PacketError error = result;
                ServiceExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        callback.error(error, error.getDescription());
                    }
                });
            }

        } else {
            // With useCache only the local suggested profile table is read; complete is
            // always called, with an empty list when nothing is stored.
            final List<IM800UserProfile> recommendations = loadRecommendations();
            // Posted rather than called directly, so even the cached path delivers its result
            // through ServiceExecutor, as the server path does.
            ServiceExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    callback.complete(recommendations);
                }
            });
        }
    }

    /**
     * Builds a profile for every row of the suggested profile table; it is used by the cached path
     * and by RecommendationListener after a server reply.
     */
    private List<IM800UserProfile> loadRecommendations() {
        List<IM800UserProfile> rlist = new ArrayList<IM800UserProfile>();
        // Rows come back ordered by the sequence column, so the returned list keeps that order.
        Cursor c = ContactQueries.querySuggestedProfiles(null, null, "sequence ASC", null);
        // A null or already closed cursor yields an empty list. A cursor with no rows fails
        // moveToFirst, also yields an empty list, and is still closed below.
        if (c != null && !c.isClosed()) {
            if (c.moveToFirst()) {
                // The avatar base URI is read once per load and shared by all profiles built from
                // this cursor.
                URI avatarBaseURI = DatabaseFactory.UserProfiles.getAvatarBaseUri();
                do {
                    // A new SuggestedProfileTable is made for each row and filled from the
                    // cursor's current position before it is wrapped in a profile.
                    final SuggestedProfileTable suggestedUserProfile = DatabaseFactory.newSuggestedProfile();
                    suggestedUserProfile.loadFromCursor(c);
                    // Blocked state here comes from DatabaseFactory.UserProfiles.isBlocked, while
                    // the JID lookups use DatabaseFactory.BlockedUsers.isBlocked.
                    boolean blocked = DatabaseFactory.UserProfiles.isBlocked(suggestedUserProfile.getJid());
                    rlist.add(new M800UserProfileImpl(suggestedUserProfile, avatarBaseURI, blocked));
                } while (c.moveToNext());
            }
            c.close();
        }
        return rlist;
    }

    /**
     * Splits the JID into username and carrier with ElvavoStringUtils, and the removal request
     * goes out only when both parts are non-empty.
     */
    @Override
    public void removeM800UserFromRecommendation(final String jid, final RemoveRecommendationCallback callback) {
        M800PacketError result = M800PacketError.UNDEFINED;

        if (TextUtils.isEmpty(jid)) {
            result = M800PacketError.INVALID_PARAMETER;
        } else {
            String username = ElvavoStringUtils.getUsername(jid);
            String carrier = ElvavoStringUtils.getCarrierName(jid);

            if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(carrier)) {
                RequestSender sender = getConnection();
                if (sender != null) {
                    // The listener keeps the jid so that success and error report the same string
                    // the caller passed in.
                    final int errorCode = sender.removeRecommendation(username, carrier, new RemoveRecommendationListener(callback, jid));
                    if (errorCode == ElvavoError.NO_ERROR.code()) {
                        result = M800PacketError.NO_ERROR;
                    } else {
                        result = ErrorMapper.toPacketError(errorCode);
                    }
                } else {
                    result = M800PacketError.NETWORK_NOT_AVAILABLE;
                }
            } else {
                result = M800PacketError.NO_ERROR;
            }
        }

        // Like the phone and JID lookups, a null callback silently drops immediate failures.
        if (result != M800PacketError.NO_ERROR && callback != null) {
            final M800PacketError error = result;
            ServiceExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    callback.error(jid, error, error.getDescription());
                }
            });
        }
    }

    @Override
    public void blockM800User(final String jid, final BlockM800UserCallback callback) {
        // Block and unblock share setUserBlocked, differing only in the flag that picks the IQ
        // type and is echoed back to the callback.
        setUserBlocked(jid, callback, true);
    }

    @Override
    public void unblockM800User(final String jid, final BlockM800UserCallback callback) {
        setUserBlocked(jid, callback, false);
    }

    /**
     * Unlike the other requests, this one builds an IQ itself and sends it on the connection's
     * channel instead of calling a RequestSender method.
     */
    private void setUserBlocked(final String jid, final BlockM800UserCallback callback, boolean blocked) {
        M800PacketError result = M800PacketError.UNDEFINED;

        if (TextUtils.isEmpty(jid)) {
            result = M800PacketError.INVALID_PARAMETER;
        } else {
            RequestSender sender = getConnection();
            if (sender != null) {
                // The flag picks createBlock or createUnblock, and the jid is the only entry
                // added, so each call changes the state of exactly one user.
                ElvavoBlockIQ requestIQ = blocked ? ElvavoBlockIQ.createBlock() : ElvavoBlockIQ.createUnblock();
                requestIQ.addBlockedJid(jid);

                // The sender from getConnection must be a ElvavoConnectMassMarketImpl, since block
                // and unblock go straight through its channel as an IQ instead of a RequestSender
                // call; any other implementation would throw ClassCastException here.
                ElvavoChannel channel = ((ElvavoConnectMassMarketImpl) sender).getChannel();

                // Starts as NOT_CONNECTED_SERVER so that a null channel goes through ErrorMapper
                // as a failure without anything being sent.
                int errorCode = ElvavoError.NOT_CONNECTED_SERVER.code();

                if (channel != null) {
                    // BlockUserListener receives the same flag, so its success call tells the
                    // caller which of the two operations finished.
                    errorCode = channel.sendIQ(requestIQ, new BlockUserListener(callback, jid, blocked));
                }

                if (errorCode == ElvavoError.NO_ERROR.code()) {
                    result = M800PacketError.NO_ERROR;
                } else {
                    result = ErrorMapper.toPacketError(errorCode);
                }
            } else {
                result = M800PacketError.NETWORK_NOT_AVAILABLE;
            }
        }

        if (result != M800PacketError.NO_ERROR && callback != null) {
            final M800PacketError error = result;
            ServiceExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    callback.error(jid, error, error.getDescription());
                }
            });
        }
    }

    /**
     * Reads only the local blocked user table and sends nothing. Unlike the other methods, it
     * rejects an empty jid by throwing IllegalArgumentException rather than reporting through a
     * callback.
     */
    @Override
    public boolean isM800UserBlocked(final String jid) {
        if (TextUtils.isEmpty(jid)) {
            throw new IllegalArgumentException("Invalid JID!");
        }
        return DatabaseFactory.BlockedUsers.isBlocked(jid);
    }

    /**
     * Follows the same steps as removeM800UserFromRecommendation: the JID is split into username
     * and carrier, and the report is sent only when both are non-empty.
     */
    @Override
    public void reportM800User(final String jid, final ReportM800UserCallback callback) {
        M800PacketError result = M800PacketError.UNDEFINED;

        if (TextUtils.isEmpty(jid)) {
            result = M800PacketError.INVALID_PARAMETER;
        } else {
            String username = ElvavoStringUtils.getUsername(jid);
            String carrier = ElvavoStringUtils.getCarrierName(jid);

            if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(carrier)) {
                RequestSender sender = getConnection();
                if (sender != null) {
                    // ReportUserListener keeps the jid so that success and error echo the caller's
                    // string.
                    int errorCode = sender.reportUser(username, carrier, new ReportUserListener(callback, jid));
                    if (errorCode == ElvavoError.NO_ERROR.code()) {
                        result = M800PacketError.NO_ERROR;
                    } else {
                        result = ErrorMapper.toPacketError(errorCode);
                    }
                } else {
                    result = M800PacketError.NETWORK_NOT_AVAILABLE;
                }
            } else {
                result = M800PacketError.NO_ERROR;
            }
        }

        if (result != M800PacketError.NO_ERROR && callback != null) {
            final M800PacketError error = result;
            ServiceExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    callback.error(jid, error, error.getDescription());
                }
            });
        }
    }

    /**
     * Serves every server request except the JID profile query.
     */
    private RequestSender getConnection() {
        ElvavoConnectImpl connection = null;
        try {
            connection = ElvavoConnectImpl.getInstance();
        } catch (Exception e) {

        }

        // instanceof is false for null, so both a failed getInstance and an instance that does not
        // implement RequestSender give null, which callers report as NETWORK_NOT_AVAILABLE.
        return connection instanceof RequestSender ? (RequestSender) connection : null;
    }

    /**
     * Handles the reply to queryUserProfiles: onPacketFrom posts complete with the matching
     * profile or null, and onPacketReceived posts error built from the packet's own error code.
     */
    private class JidSearchListener implements PacketListener {

        private String jid;
        private FindM800UserByJIDCallback callback;
        /**
         * profile and friend are set in onPacketFrom and read later inside the posted Runnable; as
         * fields they need not be final locals.
         */
        private IM800UserProfile profile = null;
        private boolean friend = false;

        public JidSearchListener(String jid, final FindM800UserByJIDCallback callback) {
            this.jid = jid;
            this.callback = callback;
        }

        @Override
        public void onPacketFrom(String from, ElvavoBaseIQ packet) {
            MUMSGetUserProfileResponse response = null;
            // A packet that is not a ElvavoResponseIQ or fails to parse leaves response null, which
            // ends in complete with a null profile rather than an error.
            try {
                response = ((ElvavoResponseIQ) packet).parseBody(MUMSGetUserProfileResponse.class);
            } catch (Exception e) {

            }

            if (response != null && response.getQueryResponses() != null) {
                // The labelled loop stops at the first entry whose JID matches; any later entries
                // in the reply are ignored.
                searchUser:
                for (MUMSProfileQueryResponse profileQueryResponse : response.getQueryResponses()) {
                    UserProfile userProfile = new UserProfile();
                    userProfile.addAttributes(profileQueryResponse.getAttributes());

                    // The JID is rebuilt from the reply's parts, so it must match the requested
                    // jid character for character; for example username "u1" and carrier "c1"
                    // match only "u1@c1".
                    String responseJid = profileQueryResponse.getUsername() + "@" + profileQueryResponse.getCarrierName();

                    if (responseJid.equals(jid)) {
                        URI avatarBaseURI = DatabaseFactory.UserProfiles.getAvatarBaseUri();
                        profile = new M800UserProfileImpl(responseJid, userProfile, avatarBaseURI);
                        break searchUser;
                    }

                }
            }

            // The friend flag is looked up only when a profile was found, so it stays false when
            // no reply entry matches.
            if (profile != null) {
                friend = PhoneNumberHelper.hasM800Account(jid);
            }

            // complete is posted whether or not a match was found; a null profile means the reply
            // held no entry for jid.
            ServiceExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    callback.complete(jid, profile, friend);
                }
            });

        }

        @Override
        public void onPacketReceived(final ElvavoBaseIQ packet) {
            if (callback != null) {
                ServiceExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        callback.error(jid, ErrorMapper.toPacketError(packet.getPacketError()), ErrorMapper.getErrorDescription(packet.getPacketError()));
                    }
                });
            }
        }
    }

    /**
     * Handles the findSingleUser reply for a phone search. When the payload holds UserDetails,
     * they supply both the profile and the friend flag, unlike the JID search, which asks
     * PhoneNumberHelper for the flag.
     */
    private class PhoneSearchListener implements PacketListener {

        private String phoneNumber;
        private FindM800UserByPhoneNumberCallback callback;
        private IM800UserProfile profile = null;
        private boolean friend = false;

        public PhoneSearchListener(String phoneNumber, FindM800UserByPhoneNumberCallback callback) {
            this.phoneNumber = phoneNumber;
            this.callback = callback;
        }

        @Override
        public void onPacketFrom(String from, ElvavoBaseIQ packet) {
            // A null packet reaches the else branch below and is reported as UNDEFINED.
            PayloadIQ<?> resp = (PayloadIQ<?>) packet;

            if (resp != null) {
                // The payload is taken to be a MUSSFindSingleUserResponse, the reply type for
                // findSingleUser requests.
                MUSSFindSingleUserResponse response = (MUSSFindSingleUserResponse) resp.getPayload();
                UserDetails userDetails = response.getResult();

                // A null result means no user matched: complete still fires, with a null profile
                // and friend false.
                if (userDetails != null) {
                    URI avatarBaseURI = DatabaseFactory.UserProfiles.getAvatarBaseUri();
                    profile = new M800UserProfileImpl(userDetails, avatarBaseURI);
                    friend = userDetails.isFriend();
                }

                ServiceExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        callback.complete(phoneNumber, profile, friend);
                    }
                });
            } else {
                ServiceExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        callback.error(phoneNumber, M800PacketError.UNDEFINED, M800PacketError.UNDEFINED.getDescription());
                    }
                });
            }
        }

        @Override
        public void onPacketReceived(final ElvavoBaseIQ packet) {
            // The null check matters here because findM800UserByPhoneNumberFromServer accepts a
            // null callback.
            if (callback != null) {
                ServiceExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        callback.error(phoneNumber, ErrorMapper.toPacketError(packet.getPacketError()), ErrorMapper.getErrorDescription(packet.getPacketError()));
                    }
                });
            }
        }
    }

    /**
     * Works the same way as PhoneSearchListener, for PIN searches; its callback is never null,
     * because findM800UserByPin returns before creating the listener when the callback is null.
     */
    private class PinSearchListener implements PacketListener {

        private String jid;
        private FindM800UserByPinCallback callback;
        private IM800UserProfile profile;
        private boolean friend = false;

        public PinSearchListener(String jid, FindM800UserByPinCallback callback) {
            this.jid = jid;
            this.callback = callback;
        }

        @Override
        public void onPacketFrom(String from, ElvavoBaseIQ packet) {
            PayloadIQ<?> resp = (PayloadIQ<?>) packet;

            if (resp != null) {
                MUSSFindSingleUserResponse response = (MUSSFindSingleUserResponse) resp.getPayload();
                UserDetails userDetails = response.getResult();

                if (userDetails != null) {
                    URI avatarBaseURI = DatabaseFactory.UserProfiles.getAvatarBaseUri();
                    profile = new M800UserProfileImpl(userDetails, avatarBaseURI);
                    friend = userDetails.isFriend();
                }

                ServiceExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        callback.complete(jid, profile, friend);
                    }
                });
            } else {
                ServiceExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        callback.error(jid, M800PacketError.UNDEFINED, M800PacketError.UNDEFINED.getDescription());
                    }
                });
            }
        }

        @Override
        public void onPacketReceived(final ElvavoBaseIQ packet) {
            ServiceExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    callback.error(jid, ErrorMapper.toPacketError(packet.getPacketError()), ErrorMapper.getErrorDescription(packet.getPacketError()));
                }
            });
        }
    }

    /**
     * Turns a findUsersByLocation reply into a list of profiles for complete, or maps the error
     * packet for error.
     */
    private class UsersByLocationListener implements PacketListener {

        private FindM800UsersCallback callback;

        public UsersByLocationListener(FindM800UsersCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onPacketFrom(String from, ElvavoBaseIQ packet) {
            // Any packet other than a PayloadIQ is reported as UNDEFINED.
            if (packet instanceof PayloadIQ) {
                PayloadIQ<?> resp = (PayloadIQ<?>) packet;
                MUSSFindUsersByLocationResponse response = (MUSSFindUsersByLocationResponse) resp.getPayload();

                // Each entry becomes a profile with the JID built as username@carrierName and its
                // distance passed through; the list keeps the order of the reply.
                List<UserDetailsWithLocation> userDetails = response.getRecommendations();
                final List<IM800UserProfile> profiles = new ArrayList<IM800UserProfile>();
                // One avatar base URI is shared by every profile built from this reply.
                URI avatarBaseURI = DatabaseFactory.UserProfiles.getAvatarBaseUri();

                for (UserDetailsWithLocation ud : userDetails) {
                    final UserProfile userProfile = new UserProfile();
                    userProfile.addAttributes(ud.getAttributes());

                    String jid = ud.getUsername() + "@" + ud.getCarrierName();

                    profiles.add(new M800UserProfileImpl(jid, userProfile, avatarBaseURI, ud.getDistance()));
                }

                ServiceExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        callback.complete(profiles);
                    }
                });
            } else {
                ServiceExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        callback.error(M800PacketError.UNDEFINED, M800PacketError.UNDEFINED.getDescription());
                    }
                });
            }
        }

        @Override
        public void onPacketReceived(final ElvavoBaseIQ packet) {
            ServiceExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    callback.error(ErrorMapper.toPacketError(packet.getPacketError()), ErrorMapper.getErrorDescription(packet.getPacketError()));
                }
            });
        }
    }

    /**
     * Treats any reply packet as success and delivers the current contents of the suggested
     * profile table rather than the reply itself.
     */
    private class RecommendationListener implements PacketListener {

        private FindM800UsersCallback callback;
        /**
         * Kept as a field so the posted Runnable can read the list loaded in onPacketFrom.
         */
        private List<IM800UserProfile> profiles;

        public RecommendationListener(FindM800UsersCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onPacketFrom(String from, ElvavoBaseIQ packet) {
            // The table is read on the thread that delivers the packet, before the callback is
            // posted.
            profiles = loadRecommendations();
            ServiceExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    callback.complete(profiles);
                }
            });
        }

        @Override
        public void onPacketReceived(final ElvavoBaseIQ packet) {
            ServiceExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    callback.error(ErrorMapper.toPacketError(packet.getPacketError()), ErrorMapper.getErrorDescription(packet.getPacketError()));
                }
            });
        }
    }

    /**
     * Carries no result data: a reply means success for jid, and an error packet is mapped to the
     * callback's error.
     */
    private class RemoveRecommendationListener implements PacketListener {

        private RemoveRecommendationCallback callback;
        private String jid;

        public RemoveRecommendationListener(RemoveRecommendationCallback callback, String jid) {
            this.callback = callback;
            this.jid = jid;
        }

        @Override
        public void onPacketFrom(String from, ElvavoBaseIQ packet) {
            ServiceExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    callback.success(jid);
                }
            });
        }

        @Override
        public void onPacketReceived(final ElvavoBaseIQ packet) {
            ServiceExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    callback.error(jid, ErrorMapper.toPacketError(packet.getPacketError()), ErrorMapper.getErrorDescription(packet.getPacketError()));
                }
            });
        }
    }

    /**
     * Reports the outcome of one block or unblock IQ; the stored flag tells the callback which of
     * the two was confirmed.
     */
    private class BlockUserListener implements PacketListener {

        private BlockM800UserCallback callback;
        private String jid;
        private boolean blocked;

        public BlockUserListener(BlockM800UserCallback callback, String jid, boolean blocked) {
            this.callback = callback;
            this.jid = jid;
            this.blocked = blocked;
        }

        @Override
        public void onPacketFrom(String from, ElvavoBaseIQ packet) {
            ServiceExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Passing the flag back lets one BlockM800UserCallback serve both
                    // blockM800User and unblockM800User.
                    callback.success(jid, blocked);
                }
            });
        }

        @Override
        public void onPacketReceived(final ElvavoBaseIQ packet) {
            ServiceExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    callback.error(jid, ErrorMapper.toPacketError(packet.getPacketError()), ErrorMapper.getErrorDescription(packet.getPacketError()));
                }
            });
        }
    }

    /**
     * Like RemoveRecommendationListener, it reads nothing from the reply packet; its arrival alone
     * counts as success for jid.
     */
    private class ReportUserListener implements PacketListener {

        private ReportM800UserCallback callback;
        private String jid;

        public ReportUserListener(ReportM800UserCallback callback, String jid) {
            this.callback = callback;
            this.jid = jid;
        }

        @Override
        public void onPacketFrom(String from, ElvavoBaseIQ packet) {
            ServiceExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    callback.success(jid);
                }
            });
        }

        @Override
        public void onPacketReceived(final ElvavoBaseIQ packet) {
            // Errors carry the jid given to reportM800User, matching what success reports.
            ServiceExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    callback.error(jid, ErrorMapper.toPacketError(packet.getPacketError()), ErrorMapper.getErrorDescription(packet.getPacketError()));
                }
            });
        }
    }
}
