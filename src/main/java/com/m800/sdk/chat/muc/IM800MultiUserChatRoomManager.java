package com.m800.sdk.chat.muc;

import android.graphics.Bitmap;

import com.m800.sdk.chat.M800ChatRoomError;

import java.io.File;
import java.util.List;

/**
 * Manages group chat rooms. Most changes complete asynchronously through the nested callbacks;
 * deleteChatRoom alone answers synchronously with a boolean.
 */
public interface IM800MultiUserChatRoomManager {

    /**
     * Starts a sync of all group rooms; isDataSyncing and isDataSynced report its progress.
     */
    void syncData(boolean clear);
    boolean isDataSyncing();
    boolean isDataSynced();

    /**
     * Syncs a single room and reports the outcome to the callback with that room's ID.
     */
    void syncData(String chatRoomId, SyncMultiUserChatRoomCallback callback);

    void addChatRoomListener(IM800MultiUserChatRoomListener l);
    /**
     * Registers a listener scoped to the given room ID.
     */
    void addChatRoomListener(String chatRoomId, IM800MultiUserChatRoomListener l);
    void removeChatRoomListener(IM800MultiUserChatRoomListener l);
    void clearChatRoomListeners();

    /**
     * Get the chat room with the given thread ID.
     * @param threadID
     *            The thread ID.
     * @return The matching chat room.
     */
    IM800MultiUserChatRoom getChatRoomById(String threadID);

    /**
     * Get all created chat rooms for current user/application.
     * @return A list of chat room interface.
     */
    List<IM800MultiUserChatRoom> getChatRooms();

    /**
     * Create a chat room for a list of users.
     *
     * @param roomName
     *            Chat room name.
     * @param participantList
     *            {@code String[]}. comprises a list of user identifiers.
     * @param callback
     *            Group create result callback. Please handle the result in the callback.
     */
    void createChatRoom(final String roomName, final String[] participantList, CreateMultiUserChatRoomCallback callback);

    /**
     * Delete a chat room
     *
     * @return The result if the room is successfully deleted.
     */
    boolean deleteChatRoom(String threadID);

    /**
     * Leave a chat room.
     */
    void leaveRoom(final String threadId, LeaveRoomCallback callback);

    /**
     * Change the name of a chat room.
     */
    void changeChatRoomName(final String threadID, final String roomName, ChangeChatRoomNameCallback callback);

    /**
     * Set smart notification for a chat room.
     *
     * @param threadID
     *            thread ID.
     * @param enabled
     *            enable or disable smart notification.
     */
    void setSmartNotificationEnabled(String threadID, boolean enabled, SetSmartNotificationCallback callback);

    /**
     * Reads the current setting; setSmartNotificationEnabled changes it asynchronously.
     */
    boolean isSmartNotificationEnabled(String threadID);

    /**
     * Enable or disable mute mode for a chat room.
     *
     * @param threadID
     *            thread ID.
     * @param enabled
     *            enable or disable mute mode.
     */
    void setMuteModeEnabled(String threadID, boolean enabled, SetMuteModeCallback callback);

    /**
     * Whether the chat room is in its mute mode.
     *
     * @param threadID
     *            chat room id.
     */
    boolean isMuteModeEnabled(String threadID);

    /**
     * Change chat room icon by giving a {@code bitmap}.
     */
    void changeChatRoomIcon(String threadID, final Bitmap bitmap, ChangeChatRoomIconCallback callback);

    /**
     * Set a theme ID of the chat room.
     */
    void changeChatRoomThemeId(String threadID, String themeId, ChangeChatRoomThemeIdCallback callback);

    /**
     * @param participantList
     *            {@code String[]}. A list of user identifiers.
     */
    void inviteMembers(String threadID, String[] participantList, InviteMembersCallback callback);

    /**
     * kickMember, promoteMember and demoteAdministrator each take one participant identifier, and
     * their results echo the thread ID and participant back.
     */
    void kickMember(String threadID, String participant, KickMemberCallback callback);

    void promoteMember(String threadID, String participant, PromoteMemberCallback callback);

    void demoteAdministrator(String threadID, String participant, DemoteAdministratorCallback callback);
    /**
     * Find a participant of a chat room by its identifier.
     *
     * @param Identifier
     *            {@code String}. The participant's identifier.
     */
    IM800MultiUserChatRoomParticipant findParticipant(String threadID, String Identifier);

    List<IM800MultiUserChatRoomParticipant> getMembers(String threadID);

    List<IM800MultiUserChatRoomParticipant> getAdministrators(String threadID);

    IM800MultiUserChatRoomParticipant getCreator(String threadId);

    /**
     * Build the cached icon files of the given chat rooms and report them to the callback.
     *
     * @param roomIDList
     * @param callback
     */
    void buildChatRoomIconCacheFile(String[] roomIDList, BuildChatRoomIconCacheFileCallback callback);

    boolean hasCustomChatRoomIcon(String roomID);

    /**
     * thumbnail selects between the full icon file and its thumbnail file.
     */
    File getCustomChatRoomIconCacheFile(String roomID, boolean thumbnail);


    /**
     * Each callback echoes the request's arguments in both complete and error, so one callback
     * instance can tell concurrent requests apart.
     */
    interface CreateMultiUserChatRoomCallback {
        /**
         * Called when the operation is completed successfully.
         */
        void complete(String roomId, String chatRoomName, String[] participantList);

        /**
         * A failed creation reports the name and participant list, since no room ID exists yet.
         */
        void error(String chatRoomName, String[] participantList, M800ChatRoomError error, String message);
    }

    interface BuildChatRoomIconCacheFileCallback {
        /**
         * Receives the requested room IDs together with the absolute paths of their icon cache
         * files.
         */
        void onResult(String[] threadIDs, String[] iconAbsolutePaths);
    }

    interface SyncMultiUserChatRoomCallback {
        /**
         * Called when the operation is completed successfully.
         */
        void complete(String threadID);

        void error(String threadID, M800ChatRoomError error, String message);
    }

    interface InviteMembersCallback {
        /**
         * Called when the operation is completed successfully.
         */
        void complete(String threadID, String[] participantList);

        /**
         * A failure reports the whole invited list; there is no per-participant outcome.
         */
        void error(String threadID, String[] participantList, M800ChatRoomError error, String message);
    }

    interface KickMemberCallback {
        /**
         * Called when the operation is completed successfully.
         */
        void complete(String threadID, String participant);

        void error(String threadID, String participant, M800ChatRoomError error, String message);
    }

    interface LeaveRoomCallback {
        /**
         * Called when the operation is completed successfully.
         */
        void complete(String threadID);

        void error(String threadID, M800ChatRoomError error, String message);
    }

    interface ChangeChatRoomNameCallback {
        /**
         * Called when the operation is completed successfully.
         */
        void complete(String threadID, String chatRoomName);

        void error(String threadID, String chatRoomName, M800ChatRoomError error, String message);
    }

    interface SetSmartNotificationCallback {

        /**
         * enabled repeats the requested value.
         */
        void complete(String threadID, boolean enabled);

        void error(String threadID, M800ChatRoomError error, String message);
    }

    interface SetMuteModeCallback {
        void complete(String threadID, boolean enabled);

        void error(String threadID, M800ChatRoomError error, String message);

    }

    interface ChangeChatRoomIconCallback {
        void complete(String threadID);

        void error(String threadID, M800ChatRoomError error, String message);
    }

    interface ChangeChatRoomThemeIdCallback {
        void complete(String threadID, String themeID);

        void error(String threadID, String themeID, M800ChatRoomError error, String message);

    }

    interface PromoteMemberCallback {
        /**
         * Called when the operation is completed successfully.
         */
        void complete(String threadID, String participant);

        void error(String threadID, String participant, M800ChatRoomError error, String message);
    }

    interface DemoteAdministratorCallback {
        /**
         * Called when the operation is completed successfully.
         */
        void complete(String threadID, String participant);

        void error(String threadID, String participant, M800ChatRoomError error, String message);
    }
}
