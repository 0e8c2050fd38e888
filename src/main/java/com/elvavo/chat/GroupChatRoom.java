/*
 * Keeps a group chat room's local membership, properties and version in step with the server, and
 * handles its incoming and outgoing messages. Server data arrives either as a one-shot membership
 * query (syncMembership) or as a paged background sync (SyncGroupInfoTask). Incoming control
 * messages are classified in MessageInsertTask. Each of these paths turns group info into
 * GroupSyncPatch or other patches and hands them to the shared ChatRoomPatchManager. Shared state
 * lives in ElvavoDatabase.userSettings: membershipSynced, membershipSyncTime and
 * membershipSyncLastGroupId are read and written by both sync paths, and syncGroupInfo(true)
 * clears them so the paged sync restarts from the first page.
 */
package com.elvavo.chat;

import android.text.TextUtils;

import com.google.common.collect.Maps;
import com.m800.sdk.IM800Message;
import com.elvavo.ElvavoLog;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.channel.packet.ElvavoBaseIQ;
import com.elvavo.channel.packet.ElvavoPacketError;
import com.elvavo.channel.packet.groupchat.GroupDetailsRequest;
import com.elvavo.channel.packet.groupchat.GroupQueryRequest;
import com.elvavo.channel.packet.groupchat.ListMembersRequest;
import com.elvavo.channel.packet.groupchat.MembershipRequest;
import com.elvavo.channel.packet.groupchat.SearchGroupsRequest;
import com.elvavo.chat.patch.GroupJoinPatch;
import com.elvavo.chat.patch.GroupLeftPatch;
import com.elvavo.chat.patch.GroupPropertiesPatch;
import com.elvavo.chat.patch.GroupRolePatch;
import com.elvavo.chat.patch.GroupSubjectPatch;
import com.elvavo.chat.patch.GroupSyncPatch;
import com.elvavo.chat.patch.GroupThemePatch;
import com.elvavo.connect.impl.ElvavoConnectImpl;
import com.elvavo.connect.object.PacketErrorSource;
import com.elvavo.connect.object.PacketListener;
import com.elvavo.database.ChatMessageTable;
import com.elvavo.database.ChatParticipant;
import com.elvavo.database.ChatRoom;
import com.elvavo.database.DatabaseFactory;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.RecordManager;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ChatRoomPatchManager;
import com.elvavo.utils.ElvavoStringUtils;
import com.elvavo.utils.ServiceExecutor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

/**
 * Group (MUC) chat room.
 */
public class GroupChatRoom extends ElvavoChatRoom {
    private static final String TAG2 = GroupChatRoom.class.getSimpleName();

    /**
     * The single paged group-info sync shared by the whole process; it is only read or replaced
     * inside static synchronized methods, so at most one task is started while the previous one is
     * unfinished.
     */
    private static SyncGroupInfoTask syncTask = null;

    /**
     * Per-room guard so fetchGroupInfo sends at most one query for this room at a time; every exit
     * path of that query sets it back to false.
     */
    private AtomicBoolean infoFetching = new AtomicBoolean(false);

    protected GroupChatRoom(ChatRoom roomRecord) {
        super(roomRecord);
    }

    /**
     * Finds or creates the group room for an incoming message, using the message's thread id as
     * the room name when it is non-empty.
     */
    @Nonnull
    public static ElvavoChatRoom saveMessage(@Nonnull ElvavoMessage message) {

        String roomId = message.getDbMessage().getRoomId();
        String groupName = message.getThreadId();

        return createGroupRoom(roomId, groupName);
    }

    /**
     * getOrCreateRoom supplies an existing room for the id if there is one. An empty or null
     * groupName leaves any stored name untouched, so a nameless message never blanks a known name.
     */
    @Nonnull
    public static ElvavoChatRoom createGroupRoom(String roomId, String groupName) {
        ElvavoChatRoom returnValue = getOrCreateRoom(roomId, ElvavoChatType.GROUP, null, false);

        if (!TextUtils.isEmpty(groupName)) {
            returnValue.setRoomName(groupName);
        }

        return returnValue;
    }

    /**
     * When a failed IQ reports SDK_TIMEOUT, the whole connection is restarted; any other error is
     * ignored here.
     */
    private void handleTimeout(PacketErrorSource featureProvider) {
        ElvavoPacketError PacketError = featureProvider.getPacketError();
        if (PacketError.getElvavoError() == ElvavoError.SDK_TIMEOUT) {
            ElvavoConnectImpl.getInstance().getConnectionManager().restartConnection();
        }
    }

    /**
     * Sync MUC membership from server when a user is logged in.
     * If the last sync was within an hour, it is not performed again.
     */
    public static synchronized int syncMembership(boolean forceSync) {
        // No current user means nothing can be synced; -1 is the "skipped" result, distinct from
        // any ElvavoError code.
        if (TextUtils.isEmpty(ElvavoDatabase.userSettings.currentUser.get())) {//not login successfully
            return -1;
        }
        if (ElvavoDatabase.userSettings.membershipSynced.get(false) && !forceSync) {// if is synced, do nothing.
            ElvavoLog.info("MUC membership is already synced!!");
            return -1;
        }

        // errorCode starts as UNKNOWN, and that value is returned unchanged when the hourly
        // throttle below skips the request.
        int errorCode = ElvavoError.UNKNOWN.code();
        long syncTime = System.currentTimeMillis();
        final ElvavoChannel channel = ElvavoConnectImpl.getInstance().getChannel();
        MembershipRequest request = new MembershipRequest();
        if (channel == null) { // not connected
            errorCode = ElvavoError.NOT_CONNECTED_SERVER.code();
        } else if (syncTime - 3600000L < ElvavoDatabase.userSettings.membershipSyncTime.get(0L)) {//if last sync is within an hour, not need to sync again.
            // Throttle example: last sync stored at 10,000,000 ms and now is 12,000,000 ms. Then
            // 12,000,000 − 3,600,000 = 8,400,000, which is below 10,000,000, so the request is
            // skipped.
            ElvavoLog.error("Sync MUC member within an hour again!!");
        } else {
            errorCode = channel.sendIQ(request, new PacketListener() {
                @Override
                public void onPacketFrom(final String from, final ElvavoBaseIQ response) {
                    ServiceExecutor.submitIo(new Runnable() {
                        @Override
                        public void run() {
                            // The reply is handled on the IO executor so that patch creation and
                            // database writes stay off the callback thread. Any reply type other
                            // than ListMembersRequest is logged and leaves the synced flag as it
                            // was.
                            if (response instanceof ListMembersRequest) {
                                Set<GroupInfo> groupInfoSet = ((ListMembersRequest) response).getMembers();

                                if ((groupInfoSet != null) && (!groupInfoSet.isEmpty())) {
                                    for (GroupInfo groupInfo : groupInfoSet) {
                                        GroupSyncPatch patch = new GroupSyncPatch(groupInfo);
                                        patch.setRequired(true);
                                        patch.setReadStatus(ControlMessageReadStatus.Read);
                                        ChatRoomPatchManager.getInstance().addPatch(patch);
                                    }
                                }

                                // The synced flag is set even when the reply lists no groups, so
                                // an empty membership still counts as a completed sync.
                                ElvavoDatabase.userSettings.membershipSynced.set(true);
                                ElvavoDatabase.userSettings.membershipSyncTime.set(System.currentTimeMillis());
                            } else {
                                ElvavoLog.error(TAG2, "QueryMemberShip: response not instance of MembershipResponse!");
                            }
                        }
                    });
                }

                // On failure the stored time is pushed just over an hour into the past. The next
                // call then computes now − 3,600,000, which is at least stored + 1, so the
                // throttle check passes.
                @Override
                public void onPacketReceived(ElvavoBaseIQ response) {
                    // allow an immediate retry
                    ElvavoDatabase.userSettings.membershipSyncTime.set(System.currentTimeMillis() - 3600000L - 1L);
                }
            });
            // The sync time is stamped when the send succeeds, not when the reply arrives, so a
            // second call within the hour is throttled even while the first reply is still
            // pending.
            if (errorCode == ElvavoError.NO_ERROR.code()) {
                ElvavoDatabase.userSettings.membershipSyncTime.set(syncTime);
            }
        }

        return errorCode;
    }

    /**
     * True while a started SyncGroupInfoTask has not yet set its finished flag; false when no task
     * was ever started.
     */
    public static synchronized boolean isGroupInfoSyncing() {
        return syncTask != null && !syncTask.isFinished();
    }

    public static synchronized boolean isMembershipSynced() {
        return ElvavoDatabase.userSettings.membershipSynced.get(false);
    }

    /**
     * Guards run in this order: logged in, no task running, not already synced (unless forced). A
     * forced call passes the last guard.
     */
    public static synchronized void syncGroupInfo(boolean forceSync) {
        if (TextUtils.isEmpty(ElvavoDatabase.userSettings.currentUser.get())) {//not login successfully
            return;
        }
        if (isGroupInfoSyncing()) {
            ElvavoLog.debug(TAG2, "Group Info is syncing");
            return;
        }
        if (ElvavoDatabase.userSettings.membershipSynced.get(false) && !forceSync) {// if is synced, do nothing.
            ElvavoLog.debug(TAG2, "Group Info already synced");
            return;
        }
        // Forcing clears the synced flag and the saved page cursor, so the new task starts from
        // the first page instead of resuming.
        if (forceSync) {
            ElvavoDatabase.userSettings.membershipSynced.set(false);
            ElvavoDatabase.userSettings.membershipSyncLastGroupId.set("");
        }

        // The task is assigned before it is submitted, so isGroupInfoSyncing reports true at once,
        // before the executor starts running it.
        syncTask = new SyncGroupInfoTask();
        ServiceExecutor.submit(syncTask);
    }

    /**
     * Fetches group info page by page over SearchGroupsRequest, blocking its executor thread on
     * each reply. After each page it stores the last group id in membershipSyncLastGroupId, so an
     * interrupted run can resume from the same place.
     */
    private static class SyncGroupInfoTask implements Runnable {
        private static String TAG = SyncGroupInfoTask.class.getSimpleName();
        /**
         * Minimum wall time per page: a page answered in 1,200 ms is followed by a 1,800 ms sleep
         * before the next request.
         */
        private long retryIntervalMs = 3000;
        /**
         * Page size requested from the server; a page shorter than this marks the end of the list.
         */
        private int fetchSize = 10;
        private boolean finished = false;

        @Override
        public void run() {
            long spenTime = System.currentTimeMillis();
            ElvavoLog.debug(TAG, "SyncGroupInfoTask, Start");

            // A non-empty saved cursor means an earlier run stopped part way, so the first request
            // continues after that group id.
            String lastSyncedGroupId = ElvavoDatabase.userSettings.membershipSyncLastGroupId.get();
            if (!TextUtils.isEmpty(lastSyncedGroupId)) {
                ElvavoLog.debug(TAG, "SyncGroupInfoTask, Continuous previous task");
            }

            while (true) {
                long startTime = System.currentTimeMillis();
                ElvavoLog.debug(TAG, "SyncGroupInfoTask, fetchGroupInfo, requestFetchSize:" +
                        fetchSize + ", lastSyncedGroupId:" + lastSyncedGroupId);

                // Blocks until a reply or failure callback arrives. Returns null when the request
                // could not be sent.
                ElvavoBaseIQ response = fetchGroupInfiPage(fetchSize, lastSyncedGroupId);

                String elvavoError = null;
                String lastItem = null;
                if (response != null) {
                    ElvavoPacketError packetError = response.getPacketError();
                    // An error on the reply is only logged. Whether the loop goes on still depends
                    // on the reply's type and its result set.
                    if (packetError != null) {
                        elvavoError = packetError.getElvavoError().name();
                        ElvavoLog.debug(TAG, "SyncGroupInfoTask, elvavoError:" + elvavoError);
                    }

                    if (response instanceof ListMembersRequest) {
                        ListMembersRequest listMembersRequest = (ListMembersRequest) response;
                        Set<GroupInfo> groupInfoSet = listMembersRequest.getMembers();

                        // Each group in the page becomes a required GroupSyncPatch, marked Read so
                        // that syncing produces no unread control messages.
                        for (GroupInfo groupInfo : groupInfoSet) {
                            GroupSyncPatch patch = new GroupSyncPatch(groupInfo);
                            patch.setRequired(true);
                            patch.setReadStatus(ControlMessageReadStatus.Read);
                            ChatRoomPatchManager.getInstance().addPatch(patch);
                        }

                        // The result set's "last" value is the paging cursor. It is saved before
                        // the next request so that a crash resumes after this page.
                        org.jivesoftware.smack.packet.DefaultPacketExtension resultSet = response.getResultSet();
                        if (resultSet != null) {
                            lastItem = resultSet.getValue("last");
                            if (!TextUtils.isEmpty(lastItem)) {
                                lastSyncedGroupId = lastItem;
                                ElvavoDatabase.userSettings.membershipSyncLastGroupId.set(lastSyncedGroupId);
                                ElvavoLog.debug(TAG, "SyncGroupInfoTask, <Last> item is " + lastSyncedGroupId);
                            } else {
                                ElvavoLog.debug(TAG, "SyncGroupInfoTask, <Last> item is missing in ResultSet");
                            }
                        } else {
                            ElvavoLog.debug(TAG, "SyncGroupInfoTask, ResultSet is missing");
                        }

                        // Example: with fetchSize 10, a page of 7 ends the sync successfully,
                        // while a page of exactly 10 asks for another page. If the list length is
                        // a multiple of 10, one more, empty page is fetched.
                        if (groupInfoSet.size() < fetchSize) {
                            ElvavoDatabase.userSettings.membershipSynced.set(true);
                            ElvavoDatabase.userSettings.membershipSyncTime.set(System.currentTimeMillis());
                            ElvavoLog.debug(TAG, "SyncGroupInfoTask, Success");
                            break;
                        }
                    } else {
                        ElvavoLog.debug(TAG, "SyncGroupInfoTask, Failure (response not instance of MembershipResponse)");
                        break;
                    }
                } else {
                    ElvavoLog.debug(TAG, "SyncGroupInfoTask, Failure (missing important response)");
                    break;
                }

                // Without a cursor the next request could not advance, so the loop stops rather
                // than fetch the same page again. The synced flag stays false in that case.
                if (TextUtils.isEmpty(lastItem)) {
                    ElvavoLog.debug(TAG, "SyncGroupInfoTask, Failure (missing important input)");
                    break;
                }

                // Only the time spent on this page counts toward the pause; a page that took 3,000
                // ms or more is followed immediately by the next one.
                long currentTime = System.currentTimeMillis();
                long runningTime = currentTime - startTime;
                if (runningTime < retryIntervalMs) {
                    try {
                        Thread.sleep(retryIntervalMs - runningTime);
                    } catch (Exception e) {
                        ElvavoLog.warn(TAG, e.toString(), e);
                    }
                }
            }

            spenTime = (System.currentTimeMillis() - spenTime);
            ElvavoLog.debug(TAG, "SyncGroupInfoTask, End (time spent:" + spenTime + ")");
            // Set on every exit from the loop, success or failure, so that syncGroupInfo can start
            // a new task later.
            finished = true;
        }

        public boolean isFinished() {
            return finished;
        }

        /**
         * Sends one page request and polls the holder every 100 ms until a callback marks it done.
         * An interrupt stops the wait early, and then the holder may still hold null.
         */
        private ElvavoBaseIQ fetchGroupInfiPage(int maxResults, String lastGroupId) {
            SearchGroupsRequest request = new SearchGroupsRequest(maxResults, lastGroupId);
            SyncResponseHolder responseHolder = new SyncResponseHolder();
            int errorCode = sendRequest(request, responseHolder);
            if (errorCode == ElvavoError.NO_ERROR.code()) {
                while (!responseHolder.isDone()) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        ElvavoLog.warn(TAG, e.toString(), e);
                        break;
                    }
                }
            }
            // Null when sendRequest failed, because no callback ever fills the holder.
            return responseHolder.getResponse();
        }

        /**
         * Returns NOT_CONNECTED_SERVER only when the connection reports it is not connected. A
         * failed instance lookup, a null channel or an exception from sendIQ leaves the result as
         * UNKNOWN.
         */
        private int sendRequest(@Nonnull ElvavoBaseIQ request, @Nonnull PacketListener responseHolder) {
            int errorCode = ElvavoError.UNKNOWN.code();

            ElvavoConnectImpl elvavoConnect = null;
            try {
                elvavoConnect = ElvavoConnectImpl.getInstance();
            } catch (Exception ignore) {
                // left null, handled below
            }

            if (elvavoConnect != null) {
                if (elvavoConnect.isConnected()) {
                    ElvavoChannel channel = elvavoConnect.getChannel();
                    if (channel != null) {
                        try {
                            errorCode = channel.sendIQ(request, responseHolder);
                        } catch (Exception e) {
                            ElvavoLog.warn(TAG, e.toString(), e);
                        }
                    } else {
                        ElvavoLog.debug(TAG, "ElvavoChannel is null");
                    }
                } else {
                    ElvavoLog.debug(TAG, "elvavoConnect is not connected");
                    errorCode = ElvavoError.NOT_CONNECTED_SERVER.code();
                }
            } else {
                ElvavoLog.debug(TAG, "elvavoConnect is null");
            }

            return errorCode;
        }

        /**
         * Collects whichever callback fires first. Both callbacks store the IQ and set done, so
         * the caller tells success from failure by the reply's type and packet error.
         */
        private class SyncResponseHolder implements PacketListener {
            private boolean done = false;
            private ElvavoBaseIQ response = null;

            @Override
            public void onPacketFrom(String from, ElvavoBaseIQ message) {
                this.response = message;
                done = true;
            }

            @Override
            public void onPacketReceived(ElvavoBaseIQ baseIQ) {
                this.response = baseIQ;
                done = true;
            }

            public boolean isDone() {
                return done;
            }

            public ElvavoBaseIQ getResponse() {
                return response;
            }
        }
    }

    /**
     * Same as the five-argument form with a null read status, which falls back to Default.
     */
    public void applyRoomProperty(final MessageElementFactory.GroupProperty prop, final long fromJid, final long creatorId, final long timestamp) {
        this.applyRoomProperty(prop, fromJid, creatorId, timestamp, null);
    }

    public void applyRoomProperty(final MessageElementFactory.GroupProperty prop, final long fromJid, final long creatorId, final long timestamp, final ControlMessageReadStatus readStatus) {

        ControlMessageReadStatus status;
        if (readStatus == null) {
            status = ControlMessageReadStatus.Default;
        } else {
            status = readStatus;
        }

        // The status is worked out before this null check, but a null property still makes the
        // call do nothing.
        if (prop == null) {
            return;
        }

        boolean isAdminMessage = false;
        RecordManager rm = new RecordManager();

        // A fromJid of -1 means there is no sender participant. The property is still applied, but
        // no control message is inserted below.
        if (fromJid != -1L) {
            ChatParticipant fromParticipant = (ChatParticipant) rm.getObject(ElvavoTable.ChatParticipant, fromJid);
            // A change sent by the current user counts as an admin message. Its control message is
            // always inserted and is marked Read.
            if (fromParticipant != null && ElvavoDatabase.userSettings.currentUser.get().equals(fromParticipant.getJid())) {
                isAdminMessage = true;
            }
        }

        String propertyName = prop.getName();
        String propertyValue = prop.getValue();

        // Unknown property names map to null and are ignored.
        Property property = Property.fromPropertyName(propertyName);

        if (property != null) {
            switch (property) {
                case theme: {
                    String room = getRoomId();
                    // The old theme is read before setTheme overwrites it, so the comparison below
                    // sees the previous value.
                    final String currentTheme = readTheme(room);
                    setTheme(propertyValue);

                    // A control message is added when the change is the user's own, when there was
                    // no theme before, or when the theme changed. A repeated theme "a" from
                    // another member adds nothing.
                    if (fromJid != -1L && (isAdminMessage || TextUtils.isEmpty(currentTheme) || !currentTheme.equals(propertyValue))) {
                        insertControlMessage(timestamp, IM800Message.MessageContentType.groupchat_theme,
                                fromJid, null, creatorId, isAdminMessage ? ControlMessageReadStatus.Read : status);
                    }

                    break;
                }
                case groupImage: {
                    final String groupImagePath = getGroupImagePath();
                    setGroupImage(propertyValue);

                    // Same rule as the theme case, comparing against the image path stored before
                    // setGroupImage.
                    if (fromJid != -1L && (isAdminMessage || TextUtils.isEmpty(groupImagePath) || !groupImagePath.equals(propertyValue))) {
                        insertControlMessage(timestamp, IM800Message.MessageContentType.groupchat_image,
                                fromJid, null, creatorId, isAdminMessage ? ControlMessageReadStatus.Read : status);
                    }

                    break;
                }
                case notification: {
                    // Only the SILENT value turns notifications off; any other value, including
                    // null, turns them on.
                    if (NotificationConfigValue.SILENT.getValue().equals(propertyValue)) {
                        setNotification(false);
                    } else {
                        setNotification(true);
                    }
                    break;
                }
                case smartNotification: {
                    // As with notification, SILENT clears the hidden flag, and any other value sets
                    // it.
                    if (NotificationConfigValue.SILENT.getValue().equals(propertyValue)) {
                        setHiddenFlag(false);
                    } else {
                        setHiddenFlag(true);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Builds a groupchat message to the multicast address with every current member as a bcc
     * recipient, attaches the given properties, and returns the error code from transmit.
     */
    private int sendPropertyMessage(Map<String, String> properties) {
        final String roomId = getRecord().getChatId();
        final ElvavoMessage message = newMessage();
        message.setMessageType(IM800Message.MessageType.groupchat);
        message.setTo(ChatAddresses.getMulticastJid());
        MessageElementFactory.MessageAddresses addresses = new MessageElementFactory.MessageAddresses();
        for (ElvavoChatMember member : getMembers()) {
            addresses.addAddress(MessageElementFactory.MessageAddresses.Type.bcc, member.getJid());
        }
        message.addElement(addresses);

        MessageElementFactory.GroupPropertiesElement groupPropertiesElement = new MessageElementFactory.GroupPropertiesElement();
        for (String key : properties.keySet()) {
            // Each map entry becomes one property; the third argument is always null here.
            groupPropertiesElement.addProperty(key, properties.get(key), null);
        }
        message.addElement(groupPropertiesElement);

        message.getDbMessage().setRoomId(roomId);
        return transmit(message);
    }

    /**
     * Sends the theme as a group property and applies it locally only when transmit returns
     * NO_ERROR; otherwise the stored theme is unchanged.
     */
    public int checkMessageStatus(String theme) {
        Map<String, String> properties = Maps.newHashMap();
        properties.put(Property.theme.getPropertyName(), theme);
        int errorCode = sendPropertyMessage(properties);
        if (ElvavoError.NO_ERROR.code() == errorCode) {
            setTheme(theme);
        }
        return errorCode;
    }

    /**
     * Uses Default, so this overload may insert control messages; the other overload inserts none
     * when passed a null read status.
     */
    public void setMemberRole(ElvavoChatMember chatMember, long version, long serverTime) {
        setMemberRole(chatMember, version, serverTime, ControlMessageReadStatus.Default);
    }

    public void setMemberRole(ElvavoChatMember chatMember, long version, long serverTime, ControlMessageReadStatus readStatus) {
        if (chatMember != null) {
            ElvavoLog.debug(TAG2, "setMemberRole jid:" + chatMember.getJid() + " active:" + chatMember.isActive() + " role:" + chatMember.getRole().ordinal());
            final String jid = chatMember.getJid();
            final ElvavoChatMember.Role role = chatMember.getRole();
            final ElvavoChatType chatType = chatMember.getChatType();

            final String roomId = getRoomId();
            IM800Message.MessageContentType contentType = null;

            // Creator roles are rejected here and nothing is written.
            if (role == ElvavoChatMember.Role.Creator) {
                ElvavoLog.debug(TAG2, "Don't use setMemberRole to setup Creator");
            } else {
                RecordManager rm = new RecordManager();
                ChatParticipant participant = DatabaseFactory.ChatParticipantQueries.findOrCreateCreatorlessParticipant(jid, chatType, roomId, false, rm);

                ElvavoLog.debug(TAG2, "participant:" + (participant != null)
                                + " active:" + (participant != null ? participant.isActive() : "x")
                                + " role:" + (participant != null ? participant.getRole() : "x")
                );
                if (participant != null) {
                    // A change in the active flag chooses joined or left. A role change is
                    // reported only when neither of these was chosen.
                    if (chatMember.isActive() != participant.isActive()) {
                        participant.setActive(chatMember.isActive());
                        if (chatMember.isActive()) {
                            contentType = IM800Message.MessageContentType.groupchat_joined;
                        } else {
                            contentType = IM800Message.MessageContentType.groupchat_left;

                            // A member who left is dropped from the in-memory member map at once,
                            // ahead of the reload flagged below.
                            members.remove(participant.getId());

                            // When the current user leaves, every other participant of the room is
                            // marked inactive too, since the user no longer sees the membership.
                            if (chatMember.isCurrentUser()) {
                                List<ChatParticipant> participants = DatabaseFactory.ChatParticipantQueries.listRoomParticipants(roomId, rm);
                                for (ChatParticipant p : participants) {
                                    if (!chatMember.getJid().equals(p.getJid())) {
                                        p.setActive(false);
                                    }
                                }
                            }
                        }
                    }
                    // Roles are written only for active participants; an inactive one keeps its
                    // old role value.
                    if (participant.isActive()) {
                        int originalRole = participant.getRole();
                        // The role is stored as the enum ordinal, so reordering
                        // ElvavoChatMember.Role changes the meaning of stored values.
                        int newRole = role.ordinal();
                        participant.setRole(newRole);

                        // Only Admin and Member map to a role message; other roles leave
                        // contentType null, so no message is inserted.
                        if (contentType == null && originalRole != newRole) {
                            switch (role) {
                                case Admin:
                                    contentType = IM800Message.MessageContentType.groupchat_roles_admin;
                                    break;
                                case Member:
                                    contentType = IM800Message.MessageContentType.groupchat_roles_member;
                                    break;
                            }
                        }
                    }
                    // The version is stored even when nothing else changed. needsReload tells the
                    // room to rebuild its cached members from the saved rows.
                    participant.setVersion(version);
                    rm.saveAll();
                    needsReload = true;
                } else {
                    // No stored participant: the member is saved as new, and only an active one
                    // produces a joined message.
                    participant = chatMember.saveToDatabase(roomId, version);
                    if (participant.isActive()) {
                        contentType = IM800Message.MessageContentType.groupchat_joined;
                    }
                }
                // The current user's room becomes read-only exactly when that user is inactive.
                if (chatMember.isCurrentUser()) {
                    setReadOnly(!chatMember.isActive());
                }
                // A null readStatus updates the database but inserts no control message.
                if (contentType != null && readStatus != null) {
                    switch (contentType) {
                        case groupchat_joined:
                            // Joined messages are timed by the member's joined date; without one,
                            // nothing is inserted.
                            Date joinedDate = chatMember.getJoinedDate();
                            if (joinedDate != null) {
                                List<ChatMessageTable> recentMessages = ChatMessageTable.getRecentMessages(getRoomId(),
                                        new IM800Message.MessageContentType[]{IM800Message.MessageContentType.groupchat_joined,
                                                IM800Message.MessageContentType.groupchat_left},
                                        participant.getId(),
                                        1);
                                // The newest joined/left record decides. A join is inserted when
                                // there is no record, when the last record was a left, or when it
                                // was a joined that is older than this join. A duplicate join with
                                // the same or an earlier date adds nothing.
                                if (recentMessages.size() > 0) {
                                    ChatMessageTable chatMessageTable = recentMessages.get(0);
                                    if (chatMessageTable.getContentType() == IM800Message.MessageContentType.groupchat_left
                                            || (chatMessageTable.getContentType() == IM800Message.MessageContentType.groupchat_joined
                                            && joinedDate.getTime() > chatMessageTable.getDate())) {
                                        insertControlMessage(joinedDate.getTime(), contentType, participant.getId(), null, version, readStatus);
                                    }
                                } else {
                                    insertControlMessage(joinedDate.getTime(), contentType, participant.getId(), null, version, readStatus);
                                }
                            }
                            break;
                        case groupchat_left:
                            // A left message is inserted only when the newest record is a joined,
                            // so there is never a leave without a join or two leaves in a row.
                            List<ChatMessageTable> recentMessages = ChatMessageTable.getRecentMessages(getRoomId(),
                                    new IM800Message.MessageContentType[]{IM800Message.MessageContentType.groupchat_joined,
                                            IM800Message.MessageContentType.groupchat_left},
                                    participant.getId(),
                                    1);
                            if (recentMessages.size() > 0) {
                                ChatMessageTable chatMessageTable = recentMessages.get(0);
                                if (chatMessageTable.getContentType() == IM800Message.MessageContentType.groupchat_joined) {
                                    insertControlMessage(serverTime, contentType, participant.getId(), null, version, readStatus);
                                }
                            }
                            break;
                        default:
                            // Role changes are timed by serverTime.
                            insertControlMessage(serverTime, contentType, participant.getId(), null, version, readStatus);
                            break;
                    }
                }
            }
        }
    }

    public long getGroupVersion() {
        return roomRecord.getTimestamp();
    }

    /**
     * Reads the current value through getTimestamp. Example with current 5: a new value of 5 does
     * nothing, and 6 is saved only. A new value of 8 skips versions, so it is saved and a full
     * group query is sent. A lower value such as 4 is also saved without a query. A deleted room
     * record always triggers the query.
     */
    public synchronized void setGroupVersion(long newGroupVersion) {
        ElvavoLog.debug(TAG2, "Trying to set group's version to " + newGroupVersion);
        long currentVersion = roomRecord.getTimestamp();
        if (currentVersion == newGroupVersion) {
            ElvavoLog.debug(TAG2, "Current version is the same as new version, do nothing");
        } else if (currentVersion + 1 < newGroupVersion || roomRecord.isDeleted()) {
            saveGroupVersion(newGroupVersion);
            ElvavoLog.error(TAG2, "New group version is " + newGroupVersion + ", current version is " + currentVersion + ", need to get group info!");
            fetchGroupInfo();
        } else {
            saveGroupVersion(newGroupVersion);
        }
    }

    /**
     * Returns silently without a channel. The result arrives later as a required GroupSyncPatch,
     * so nothing is updated synchronously.
     */
    public void fetchGroupInfo() {
        ElvavoChannel channel = ElvavoConnectImpl.getInstance().getChannel();
        if (channel == null) {
            ElvavoLog.error("ElvavoChannel is null!");
            return;
        }

        // A second call while a query is pending is rejected rather than queued.
        if (infoFetching.get()) {
            ElvavoLog.error(TAG2, "Already launched getting info task!");
            return;
        } else {
            infoFetching.set(true);
        }

        GroupQueryRequest request = new GroupQueryRequest();
        request.setGroupId(getRoomId());
        int errorCode = channel.sendIQ(request, new PacketListener() {
            @Override
            public void onPacketFrom(final String from, final ElvavoBaseIQ response) {
                // The reply is cast to GroupDetailsRequest and turned into a patch on the IO
                // executor. The flag is cleared right after scheduling, before the patch is
                // applied.
                ServiceExecutor.submitIo(new Runnable() {
                    @Override
                    public void run() {
                        GroupDetailsRequest groupDetails = (GroupDetailsRequest) response;
                        ChatRoomPatchManager.ChatRoomPatch patch = new GroupSyncPatch(groupDetails.getDetails());
                        patch.setRequired(true);
                        ChatRoomPatchManager.getInstance().addPatch(patch);
                    }
                });
                infoFetching.set(false);
            }

            @Override
            public void onPacketReceived(ElvavoBaseIQ response) {
                // On failure the flag is cleared first so that a retry is possible, then a timeout
                // restarts the connection.
                infoFetching.set(false);
                handleTimeout(response);
                ElvavoLog.error(TAG2, "Failed to update group chat info! Error: " + response.getError().getMessage());
            }
        });

        // If the send itself failed, neither callback will fire, so the flag must be cleared here
        // or later fetches would stay blocked.
        if (errorCode != ElvavoError.NO_ERROR.code()) {
            infoFetching.set(false);
        }
    }

    /**
     * Writes the value with setVersion and persists the room record through a fresh RecordManager.
     */
    public void saveGroupVersion(long newGroupVersion) {
        ElvavoLog.debug(TAG2, "Updating DB group id=" + getRoomId() + " 's version to " + newGroupVersion);
        RecordManager rm = new RecordManager();
        roomRecord.setVersion(newGroupVersion);
        rm.track(roomRecord);
        rm.saveAll();
    }

    /**
     * Sorts an incoming or outgoing group message into room-update patches, a stored chat message,
     * or a status/chat-state event. listener, when set, receives the message after storage.
     */
    private class MessageInsertTask implements Runnable {
        private ElvavoMessage message;
        private MessageSendTask listener;
        private boolean insertFlag;

        @Override
        public void run() {
            ElvavoLog.debug(TAG2, "Task for inserting message to MUC...");

            final String roomId = message.getDbMessage().getRoomId();
            final String subject = message.getThreadId();
            MessageElementFactory.DelayElement delayElement = (MessageElementFactory.DelayElement) message.getElement(MessageElementType.XMPP_DELAY);
            MessageElementFactory.GroupPropertiesElement groupPropertiesElement = (MessageElementFactory.GroupPropertiesElement) message.getElement(MessageElementType.GROUP_PROPERTIES);
            MessageElementFactory.GroupJoinedElement groupJoinedElement = (MessageElementFactory.GroupJoinedElement) message.getElement(MessageElementType.GROUP_JOINED);
            MessageElementFactory.GroupLeftElement groupLeftElement = (MessageElementFactory.GroupLeftElement) message.getElement(MessageElementType.GROUP_LEFT);
            MessageElementFactory.GroupRolesElement groupRolesElement = (MessageElementFactory.GroupRolesElement) message.getElement(MessageElementType.GROUP_ROLES);
            MessageElementFactory.GroupVersionElement groupVersionElement = (MessageElementFactory.GroupVersionElement) message.getElement(MessageElementType.GROUP);
            boolean patchDetected = false;

            ChatParticipant participant = null;

            // The sender's participant id is used below as the patch base version; without a room
            // id or sender there is none.
            String fromJid = ElvavoStringUtils.getBareJid(message.getFrom());

            if (!TextUtils.isEmpty(roomId) && !TextUtils.isEmpty(fromJid)) {
                participant = DatabaseFactory.ChatParticipantQueries.findNonCreatorParticipant(fromJid, roomId);
            }

            // The delayed-delivery stamp replaces the message date before the patches copy it as
            // their patch time.
            if (delayElement != null) {
                message.getDbMessage().setDate(delayElement.getDate().getTime());
                ElvavoLog.debug(TAG2, "Updated message time : " + delayElement.getStamp());
            }

            List<ChatRoomPatchManager.ChatRoomPatch> patchs = new ArrayList<ChatRoomPatchManager.ChatRoomPatch>();
            // Only one patch kind is chosen, by this precedence: joined, left, properties, roles,
            // subject, then theme.
            if (!TextUtils.isEmpty(roomId)) {
                if (groupJoinedElement != null) {
                    final Set<GroupInfo> groupInfoSet = groupJoinedElement.getChatRooms();
                    // a joined element carrying group info results in a group sync patch
                    if (groupInfoSet != null && groupInfoSet.size() > 0) {
                        // Only the first group in the set's iteration order is used.
                        GroupInfo groupInfo = groupInfoSet.toArray(new GroupInfo[groupInfoSet.size()])[0];
                        patchs.add(new GroupSyncPatch(groupInfo, insertFlag));
                        patchDetected = true;
                        ElvavoLog.debug("No need insert this message to database, GroupInfoSyncPatch found.");
                    } else {
                        final Set<ElvavoChatMember> members = groupJoinedElement.getMembers();
                        // insert a group joined patch for joined group message
                        if (members != null && members.size() > 0) {
                            patchs.add(new GroupJoinPatch(members));
                            patchDetected = true;
                            ElvavoLog.debug("No need insert this message to database, GroupJoinPatch found.");
                        }
                    }
                } else if (groupLeftElement != null) {
                    patchs.add(new GroupLeftPatch(groupLeftElement.getMembers()));
                    patchDetected = true;
                    ElvavoLog.debug(TAG2, "No need insert this message to database, GroupLeftPatch found.");
                } else if (groupPropertiesElement != null) {
                    patchs.add(new GroupPropertiesPatch(groupPropertiesElement.getProperties()));
                    patchDetected = true;
                    ElvavoLog.debug(TAG2, "No need insert this message to database, GroupPropertiesPatch found.");
                } else if (groupRolesElement != null) {
                    patchs.add(new GroupRolePatch(groupRolesElement.getRoles()));
                    patchDetected = true;
                    ElvavoLog.debug(TAG2, "No need insert this message to database, GroupRolePatch found.");
                } else if (subject != null) {
                    patchs.add(new GroupSubjectPatch(subject));
                    patchDetected = true;
                    ElvavoLog.debug(TAG2, "No need insert this message to database, GroupSubjectPatch found.");
                } else {
                    // A theme patch is added without setting patchDetected, so an ordinary message
                    // that carries a theme is still stored.
                    MessageElementFactory.MessageThemeElement messageThemeElement = (MessageElementFactory.MessageThemeElement) message.getElement(MessageElementType.MESSAGE_THEME);
                    if (messageThemeElement != null && messageThemeElement.getTheme() != null) {
                        patchs.add(new GroupThemePatch(messageThemeElement.getTheme()));
                    }
                }
                ElvavoLog.debug(TAG2, patchs.size() + " update patch(es) found.");

                // Each patch gets the room id, the message date unless it is -1, the subject as
                // patch id, the sender participant id and the group version, whenever these are
                // present.
                for (ChatRoomPatchManager.ChatRoomPatch patch : patchs) {
                    if (!TextUtils.isEmpty(roomId)) {
                        patch.setRoomId(roomId);
                    }
                    if (message.getDbMessage().getDate() != -1) {
                        patch.setPatchTime(message.getDbMessage().getDate());
                    }
                    if (subject != null) {
                        patch.setPatchId(subject);
                    }
                    if (participant != null) {
                        patch.setBaseVersion(participant.getId());
                    }
                    if (groupVersionElement != null) {
                        patch.setPatchVersion(groupVersionElement.getVersion());
                    }
                    ChatRoomPatchManager.getInstance().addPatch(patch);
                }
            }

            // Control messages and messages with content take this branch. A joined element with
            // neither groups nor members comes here too, and because it produced no patch it gets
            // stored.
            if  (subject != null || groupPropertiesElement != null ||
                    groupJoinedElement != null || groupLeftElement != null || groupRolesElement != null ||
                    message.hasContent()) {

                // Patches record the change themselves, so the message is stored only when no
                // patch was found.
                if (!patchDetected) {
                    message.insertIntoDatabase();
                }
                if (listener != null) {
                    listener.message = message;
                    listener.run();
                }
            } else {
                // A message with no content and no group element is treated as an event. An
                // outgoing one that carries the active chat state is sent straight over the
                // channel; all other such messages go to MessageStatusNotifier.
                if (IM800Message.MessageDirection.OUTGOING == message.getDbMessage().getDirection()) {
                    if (message.findElement(null, MessageElementType.CHATSTATES_ACTIVE.getNamespace()) != null) {
                        ElvavoChannel channel = ElvavoConnectImpl.getInstance().getChannel();
                        if (channel != null) {
                            channel.sendMessage(message);
                        } else {
                            ElvavoLog.error("Channel is null! Cannot send message. " + message.getMessageId());
                        }
                    } else {
                        MessageStatusNotifier.getInstance().notifyMessageElement(message, roomId);
                    }
                } else {
                    MessageStatusNotifier.getInstance().notifyMessageElement(message, roomId);
                }
            }
        }
    }

    @Override
    protected void prepareMessage(ElvavoMessage message, SendType sendType) {
        setRecipient(message);

        switch (sendType) {
            case FORWARD:
            case RESEND:
                // Forwarded and resent messages get the current time so that they sort as new
                // messages.
                message.dbMessage.setDate(System.currentTimeMillis());
                break;
            default:
                break;
        }
        message.setMessageType(IM800Message.MessageType.groupchat);
        message.getDbMessage().setDirection(IM800Message.MessageDirection.OUTGOING);
        final String roomId = roomRecord.getChatId();
        message.getDbMessage().setRoomId(roomId);

        // Example: a room with 4 members gives an int value of 3 (the other members) and false.
        // One or zero members give 0 and true.
        if (getMembers().size() <= 1) {
            message.setIntValue(0);
            message.setBooleanValue(true);
        } else {
            message.setIntValue(getMembers().size() - 1);
            message.setBooleanValue(false);
        }

        boolean hasChatState = false;
        // Looks for any extension in the chat-state namespace; a chat-state message gets no
        // feature or theme element.
        for (org.jivesoftware.smack.packet.PacketExtension element : message.getExtensionsUnmodifiable()) {
            if (element.getNamespace().equals("http://jabber.org/protocol/chatstates")) {
                hasChatState = true;
                break;
            }
        }

        // Only a fresh SEND of a non-ephemeral, non-chat-state message advertises MUC_TEXT and the
        // room's current theme, if one is set.
        if (!hasChatState && sendType == SendType.SEND && message.getDbMessage().getContentType() != IM800Message.MessageContentType.ephemeral) {
            int[] featureTypes = {ChatFeatureType.MUC_TEXT.getValue()};
            message.addElement(new MessageElementFactory.FeatureElement(featureTypes));
            String theme = getTheme();
            if (theme != null) {
                MessageElementFactory.MessageThemeElement messageThemeElement = new MessageElementFactory.MessageThemeElement();
                messageThemeElement.setTheme(theme);
                message.addElement(messageThemeElement);
            }
        }

    }

    @Override
    protected void setRecipient(ElvavoMessage message) {
        message.setTo(ChatAddresses.getMulticastJid());
    }

    @Override
    public void insertMessage(@Nonnull ElvavoMessage msg, MessageSendTask listener, boolean flag) {
        // The task's fields are set before it is handed to runAsync, so run sees the message,
        // listener and flag together.
        MessageInsertTask messageInsertTask = new MessageInsertTask();
        messageInsertTask.message = msg;
        messageInsertTask.listener = listener;
        messageInsertTask.insertFlag = flag;
        // The second argument is true only when the message carries a chat state.
        runAsync(messageInsertTask, (msg.getChatStateElement() != null));
    }
}
