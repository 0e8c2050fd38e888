package com.m800.sdk.contact;

import com.m800.sdk.common.M800PacketError;

import java.util.List;

/**
 * Every per-user callback echoes back the key it was queried with (phone number, jid or pin). This
 * lets a single callback object tell concurrent requests apart. The list queries return no key.
 */
public interface IM800FindUserManager {
    /**
     * Find a user according to JID from local cache
     *
     * @param jid the jid of target user.
     * @return IM800UserProfile of the target user
     */
    IM800UserProfile findM800UserByJIDFromLocal(String jid);

    /**
     * Callback for {@link #findM800UserByPhoneNumberFromServer(String, FindM800UserByPhoneNumberCallback)}
     */
    interface FindM800UserByPhoneNumberCallback {
        /**
         * Find operation completed successfully
         * @param phoneNumber Phone number of target user
         * @param user Profile of the user with matching phone number
         * @param shouldNotify notification flag of the result
         */
        void complete(String phoneNumber, IM800UserProfile user, boolean shouldNotify);

        /**
         * Find operation with error
         * @param phoneNumber Phone number of target user
         * @param error the packet error
         * @param description Error message
         */
        void error(String phoneNumber, M800PacketError error, String description);
    }

    /**
     * Sends a server query to find a user according to phone number.
     *
     * @param phoneNumber Phone number of target user
     * @param callback callback to return query result
     * @see FindM800UserByPhoneNumberCallback
     */
    void findM800UserByPhoneNumberFromServer(String phoneNumber, FindM800UserByPhoneNumberCallback callback);

    /**
     * Callback for {@link #findM800UserByJIDFromServer(String, FindM800UserByJIDCallback)}
     */
    interface FindM800UserByJIDCallback {
        /**
         * Same shape as the phone number callback. The first argument is the jid that was queried.
         */
        void complete(String jid, IM800UserProfile user, boolean shouldNotify);

        /**
         * Gets the queried jid, the packet error and a readable description.
         */
        void error(String jid, M800PacketError error, String description);
    }

    /**
     * Sends a server query to find a user according to jid.
     *
     * @param jid to query
     * @param callback callback to return query result
     * @see FindM800UserByJIDCallback
     */
    void findM800UserByJIDFromServer(String jid, FindM800UserByJIDCallback callback);

    /**
     * Callback for {@link #findM800UserByPin(String, FindM800UserByPinCallback)}
     */
    interface FindM800UserByPinCallback {
        /**
         * Same shape as the other single-user callbacks. The first argument is the pin that was
         * searched.
         */
        void complete(String pin, IM800UserProfile user, boolean shouldNotify);

        /**
         * Gets the searched pin, the packet error and a readable description.
         */
        void error(String pin, M800PacketError error, String description);
    }

    /**
     * Find users based on pin code
     * @param pin the pin code to be searched by
     * @param callback callback to return query result
     * @see FindM800UserByPinCallback
     */
    void findM800UserByPin(String pin, FindM800UserByPinCallback callback);

    /**
     * Callback for {@link #findM800UsersByLocation(double, double, FindM800UsersCallback)} and
     * {@link #findM800UsersByRecommendation(FindM800UsersCallback, boolean)}
     */
    interface FindM800UsersCallback {
        /**
         * Receives the whole result list at once. It serves both the location search and the
         * recommendation search.
         */
        void complete(List<IM800UserProfile> users);

        /**
         * No key is echoed here, so callers running both list searches need separate callback
         * instances to tell the failures apart.
         */
        void error(M800PacketError error, String description);
    }

    /**
     * Retrieves a list of user profiles near the given location.
     * @param latitudeInDegrees latitude of current location in degrees
     * @param longitudeInDegrees longitude of current location in degrees
     * @param callback callback to return query result
     * @see FindM800UsersCallback
     */
    void findM800UsersByLocation(double latitudeInDegrees, double longitudeInDegrees, FindM800UsersCallback callback);

    /**
     * Sends a server query to find a list of recommended user profiles.
     * @param useCache set to true to use cached data when available
     * @param callback callback to return query result
     * @see FindM800UsersCallback
     */
    void findM800UsersByRecommendation(FindM800UsersCallback callback, boolean useCache);

    /**
     * Callback for {@link #reportM800User(String, ReportM800UserCallback)}
     */
    interface ReportM800UserCallback {
        /**
         * Gets the jid of the user who was reported.
         */
        void success(String jid);

        /**
         * Gets the reported jid, the packet error and a readable description.
         */
        void error(String jid, M800PacketError error, String description);
    }

    /**
     * Report a user as inappropriate
     *
     * @param jid jid of target user
     * @param callback callback to return result
     */
    void reportM800User(String jid, ReportM800UserCallback callback);

    /**
     * Callback for {@link #blockM800User(String, BlockM800UserCallback)} and
     * {@link #unblockM800User(String, BlockM800UserCallback)}
     */
    interface BlockM800UserCallback {
        /**
         * isBlock is true after a block and false after an unblock, so one callback can handle
         * both calls.
         */
        void success(String jid, boolean isBlock);

        /**
         * Called for both block and unblock failures. The jid alone does not say which of the two
         * failed.
         */
        void error(String jid, M800PacketError error, String description);
    }
    
    /**
     * Block a user
     *
     * @param jid user to be blocked
     * @param callback callback to return result
     * @see #unblockM800User(String, BlockM800UserCallback)
     * @see BlockM800UserCallback
     */
    void blockM800User(String jid, BlockM800UserCallback callback);

    /**
     * Unblock a user
     *
     * @param jid user to be unblocked
     * @param callback callback to return result
     * @see #blockM800User(String, BlockM800UserCallback)
     * @see BlockM800UserCallback
     */
    void unblockM800User(String jid, BlockM800UserCallback callback);

    /**
     * Check if a user is blocked
     *
     * @param jid jid of target user
     * @return true if user is blocked
     */
    boolean isM800UserBlocked(String jid);

    /**
     * Callback for {@link #removeM800UserFromRecommendation(String, RemoveRecommendationCallback)}
     */
    interface RemoveRecommendationCallback {
        /**
         * Gets the jid that was removed from the recommendations.
         */
        void success(String jid);

        /**
         * Gets the jid, the packet error and a readable description.
         */
        void error(String jid, M800PacketError error, String description);
    }

    /**
     * Remove a specified user from being recommended for current user
     *
     * @param jid user to be removed
     * @param callback callback to return result
     */
    void removeM800UserFromRecommendation(String jid, RemoveRecommendationCallback callback);
}
