/*
 * Implements the group chat room manager as one shared instance. It checks caller input, turns
 * room operations into request packets or outgoing group messages, and reports results through
 * per-operation callbacks posted with ServiceExecutor.postToMain. Each request sent by sendPacket
 * carries a private PacketListener that turns the server reply or error into the caller's
 * callback. The calling method reports only when input is rejected or nothing could be sent. Name,
 * theme and icon changes run as background tasks that send a message built by createMessage. Room
 * events arrive through the ChatRoomListener methods and go to a snapshot of room-specific and
 * global listeners, kept in one registry guarded by a lock.
 */
package com.m800.sdk.chat.impl;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.m800.sdk.IM800Management;
import com.m800.sdk.IM800Message;
import com.m800.sdk.IM800Room;
import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.M800ChatRoomError;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoom;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomListener;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomParticipant;
import com.m800.sdk.common.M800ManagementImpl;
import com.m800.sdk.common.SdkLogger;
import com.m800.sdk.common.WhiteLabelManagementImpl;
import com.elvavo.channel.packet.ElvavoBaseIQ;
import com.elvavo.channel.packet.groupchat.CreateGroupRequest;
import com.elvavo.channel.packet.groupchat.DemoteAdminsRequest;
import com.elvavo.channel.packet.groupchat.GroupDetailsRequest;
import com.elvavo.channel.packet.groupchat.GroupQueryRequest;
import com.elvavo.channel.packet.groupchat.GroupSyncRequest;
import com.elvavo.channel.packet.groupchat.InviteMembersRequest;
import com.elvavo.channel.packet.groupchat.KickMembersRequest;
import com.elvavo.channel.packet.groupchat.LeaveGroupRequest;
import com.elvavo.channel.packet.groupchat.MuteNotificationRequest;
import com.elvavo.channel.packet.groupchat.PromoteAdminsRequest;
import com.elvavo.channel.packet.groupchat.SmartNotificationRequest;
import com.elvavo.chat.ChatAddresses;
import com.elvavo.chat.GroupChatRoom;
import com.elvavo.chat.ElvavoChatMember;
import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.chat.ElvavoChatType;
import com.elvavo.chat.ElvavoMessage;
import com.elvavo.chat.MessageElementFactory;
import com.elvavo.chat.patch.GroupSyncPatch;
import com.elvavo.connect.object.ChatRoomListener;
import com.elvavo.connect.object.PacketListener;
import com.elvavo.database.AttributeTable;
import com.elvavo.database.ChatParticipant;
import com.elvavo.database.ChatRoom;
import com.elvavo.database.DatabaseFactory;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.RecordManager;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ChatRoomPatchManager;
import com.elvavo.utils.ImageHelper;
import com.elvavo.utils.ServiceExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implementation of {@link IM800MultiUserChatRoomManager}
 */
public class MultiUserChatRoomManagerImpl implements IM800MultiUserChatRoomManager, ChatRoomListener {

    private static final String TAG = MultiUserChatRoomManagerImpl.class.getSimpleName();
    /**
     * Created lazily by getInstance and never reassigned afterwards, so every caller in the
     * process shares this one manager and its listener registry.
     */
    private static MultiUserChatRoomManagerImpl instance;

    /**
     * Upper limit, in characters, on the Base64 icon text. IconChangeTask passes it to the
     * compressor and then rejects any result longer than it. It is static and not final, so all
     * tasks share one value and any class in this package can change it.
     */
    static int maxIconLength = 60000;

    /**
     * Listeners keyed by room ID. A room's set is created on its first add and stays in the map
     * even after every listener in it is removed. This map and globalListeners are read and
     * written only while holding lock.
     */
    private Map<String, Set<IM800MultiUserChatRoomListener>> roomListeners = new HashMap<>();
    private Set<IM800MultiUserChatRoomListener> globalListeners = new HashSet<>();
    private final Object lock = new Object();

    /**
     * Lazily creates the manager on first call. That first call is also when the constructor
     * registers for room events, so no event reaches IM800 listeners before something has called
     * getInstance.
     */
    public static IM800MultiUserChatRoomManager getInstance() {
        if (instance == null) {
            instance = new MultiUserChatRoomManagerImpl();
        }
        return instance;
    }

    private MultiUserChatRoomManagerImpl() {
        // Registers this manager with ElvavoChatRoom so the ChatRoomListener callbacks below reach
        // it. Since the constructor is private, this happens once, on first getInstance.
        ElvavoChatRoom.addRoomListener(null, this);
    }

    /**
     * Returns ElvavoError.UNKNOWN's code without sending when the SDK instance or its management is
     * null, or when management is neither implementation. In that case the packet listener is
     * never called, and the caller's failure branch is the only report.
     */
    private int sendPacket(ElvavoBaseIQ packet, PacketListener listener) {
        int resultCode = ElvavoError.UNKNOWN.code();

        M800SDK sdk = M800SDK.getInstance();
        if (sdk != null) {
            IM800Management management = sdk.getManagement();

            if (management != null) {
                if (management instanceof M800ManagementImpl) {
                    resultCode = ((M800ManagementImpl) management).sendPacket(packet, listener);
                } else if (management instanceof WhiteLabelManagementImpl) {
                    resultCode = ((WhiteLabelManagementImpl) management).sendPacket(packet, listener);
                }
            }
        }

        return resultCode;
    }

    @Override
    public void addChatRoomListener(IM800MultiUserChatRoomListener listener) {
        // Null is rejected with NullPointerException instead of being stored. Adding the same
        // listener twice has no further effect, because listeners are kept in a set.
        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        }

        synchronized (lock) {
            globalListeners.add(listener);
        }
    }

    @Override
    public void addChatRoomListener(String roomID, IM800MultiUserChatRoomListener listener) {
        // Both arguments are checked before the lock is taken, so a bad call leaves the registry
        // unchanged. A listener may be registered for several rooms and globally at once, and each
        // registration counts separately when getListeners builds its list.
        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        }

        if (TextUtils.isEmpty(roomID)) {
            throw new IllegalArgumentException("Room ID is empty!");
        }

        synchronized (lock) {
            Set<IM800MultiUserChatRoomListener> set = roomListeners.get(roomID);
            // The first listener for this room creates its set. The set is never removed from the
            // map later, only emptied.
            if (set == null) {
                set = new HashSet<>();
                roomListeners.put(roomID, set);
            }

            set.add(listener);
        }
    }

    @Override
    public void removeChatRoomListener(IM800MultiUserChatRoomListener listener) {
        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        }

        synchronized (lock) {
            //Find listener in all chat rooms and remove it
            for (Set<IM800MultiUserChatRoomListener> listeners : roomListeners.values()) {
                listeners.remove(listener);
            }

            globalListeners.remove(listener);
        }
    }

    @Override
    public void clearChatRoomListeners() {
        // Drops every room-specific and global registration at once. Events already copied by
        // getListeners and posted to the main thread still reach the listeners that were
        // registered when they were copied.
        synchronized (lock) {
            roomListeners.clear();
            globalListeners.clear();
        }
    }

    @Override
    public void createChatRoom(final String roomName,
                               final String[] userIDs,
                               final CreateMultiUserChatRoomCallback callback) {
        // Every branch below assigns a value, so the check at the end never sees null.
        M800ChatRoomError errorCode = null;
        // Null arguments give INVALID_PARAMETER. A name that is not null but empty is reported
        // separately as MUC_SUBJECT_EMPTY.
        if (roomName == null || userIDs == null) {
            errorCode = M800ChatRoomError.INVALID_PARAMETER;
        } else if (TextUtils.isEmpty(roomName)) {
            errorCode = M800ChatRoomError.MUC_SUBJECT_EMPTY;
        } else {
            Set<ElvavoChatMember> users = new HashSet<>();
            List<String> userIDList = new ArrayList<>();
            // Duplicates are dropped by comparing ID strings in userIDList, so the member set gets
            // one ElvavoChatMember per distinct ID. Example: {"a","b","a"} gives two members and
            // passes the check below, while {"a","a"} gives one and ends in MUC_TOO_FEW_MEMBERS.
            for (String userID : userIDs) {
                if (!userIDList.contains(userID)) {
                    users.add(new ElvavoChatMember(userID));
                    userIDList.add(userID);
                }
            }

            //There must be at least two distinct members in the room
            if (users.size() >= 2) {
                // A null current member is reported as UNAUTHORIZED_USER before any request is
                // built or sent.
                if (ElvavoChatMember.getCurrentMember() != null) {
                    final CreateGroupRequest request = new CreateGroupRequest();
                    for (ElvavoChatMember user : users) {
                        request.addMember(user);
                    }
                    request.setName(roomName);

                    //Callback handling
                    final int result = sendPacket(request, new CreateRoomListener(roomName, userIDs, callback));
                    // NO_ERROR means the request was handed off, and from then on only
                    // CreateRoomListener reports success or a server error. Any other code means
                    // nothing was sent, and it is mapped to a chat room error here.
                    if (result == ElvavoError.NO_ERROR.code()) {
                        errorCode = M800ChatRoomError.NO_ERROR;
                    } else {
                        errorCode = ChatMappers.toChatRoomErrorFromCode(result);
                    }
                } else {
                    errorCode = M800ChatRoomError.UNAUTHORIZED_USER;
                }
            } else {
                errorCode = M800ChatRoomError.MUC_TOO_FEW_MEMBERS;
            }
        }

        //Trigger callback if not success
        if (callback != null && errorCode != M800ChatRoomError.NO_ERROR) {
            // Copied into a final local so the anonymous Runnable can capture it. The callback is
            // posted to the main thread, not called directly inside createChatRoom.
            final M800ChatRoomError error = errorCode;
            ServiceExecutor.postToMain(new Runnable() {
                @Override
                public void run() {
                    callback.error(roomName, userIDs, error, error.getDescription());
                }
            });
        }
    }

    @Override
    public IM800MultiUserChatRoom getChatRoomById(String roomId) {
        IM800MultiUserChatRoom chatRoom = null;
        if (!TextUtils.isEmpty(roomId)) {
            // Looks up the in-memory room and accepts it only if its type is GROUP, so a room of
            // any other type gives null. The result wraps the room's record directly, without the
            // owner JID, theme ID and notification flag that toChatRoom fills in for getChatRooms.
            ElvavoChatRoom room = ElvavoChatRoom.getRoomById(roomId);
            if (room != null && room.getType() == IM800Room.RoomType.GROUP) {
                chatRoom = new MultiUserChatRoomImpl(room.getRecord());
            }
        }
        return chatRoom;
    }

    @NonNull
    @Override
    public List<IM800MultiUserChatRoom> getChatRooms() {
        List<IM800MultiUserChatRoom> rooms = new ArrayList<>();
        // Loads every stored room of the GROUP chat type and converts each one through toChatRoom,
        // which runs extra database queries per room. An empty store gives an empty list, not
        // null.
        List<ChatRoom> recordRooms = ChatMappers.loadChatRooms(ElvavoChatType.GROUP);
        for (ChatRoom room : recordRooms) {
            rooms.add(toChatRoom(room));
        }
        return rooms;
    }

    @Override
    public boolean deleteChatRoom(String roomId) {
        boolean result = false;
        if (!TextUtils.isEmpty(roomId)) {
            ElvavoChatRoom room = ElvavoChatRoom.getRoomById(roomId);
            // Only GROUP rooms are deleted. The returned true reflects only the checks made before
            // the delete call, because nothing is inspected after it.
            if (room != null && room.getType() == IM800Room.RoomType.GROUP) {
                ElvavoChatRoom.deleteRoom(roomId);
                result = true;
            }
        }
        return result;
    }

    /**
     * Builds the public room object and then fills in data kept outside the room record: the
     * owner's JID from the participant table, and the theme and notification sound from attribute
     * rows.
     */
    private IM800MultiUserChatRoom toChatRoom(ChatRoom room) {
        MultiUserChatRoomImpl chatRoom = new MultiUserChatRoomImpl(room);
        // The owner is stored as a participant row ID. If no participant row has that ID, the
        // owner JID is left unset.
        long ownerId = room.getOwner();
        RecordManager recordManager = new RecordManager();
        ChatParticipant owner = (ChatParticipant) recordManager.findById(ElvavoTable.ChatParticipant, ownerId);
        if (owner != null) {
            chatRoom.setOwnerJID(owner.getJid());
        }
        // Selects attribute rows of type room_property whose extra1 column holds this room's ID.
        // Rows with names other than theme and notification are ignored below.
        String[] attrParams = {"room_property", chatRoom.getRoomID()};
        List<AttributeTable> attributeTables = recordManager.query(ElvavoTable.Attribute, "type=? AND extra1=?", attrParams);
        for (AttributeTable attr : attributeTables) {
            if (TextUtils.equals(ElvavoChatRoom.Property.theme.getPropertyName(), attr.getName())) {
                chatRoom.setThemeID(attr.getValue());
            } else if (TextUtils.equals(ElvavoChatRoom.Property.notification.getPropertyName(), attr.getName())) {
                // Sound counts as enabled for any stored value other than "0". This agrees with
                // isMuteModeEnabled, which treats "0" as muted, and with MuteModeListener, which
                // writes "0" when muting. With no notification row, the setter is not called.
                chatRoom.setNotificationSoundEnabled(!TextUtils.equals(attr.getValue(), "0"));
            }
        }

        return chatRoom;
    }

    @Override
    public IM800MultiUserChatRoomParticipant findParticipant(String roomID, String participantJID) {
        IM800MultiUserChatRoomParticipant chatParticipant = null;
        // Both IDs must be non-empty. Otherwise null is returned without a query, the same result
        // as a participant that is not found.
        if (!TextUtils.isEmpty(roomID) && !TextUtils.isEmpty(participantJID)) {
            ChatParticipant participant = DatabaseFactory.ChatParticipantQueries.findParticipant(roomID, participantJID);
            if (participant != null) {
                chatParticipant = new MultiUserChatRoomParticipantImpl(participant);
            }
        }
        return chatParticipant;
    }

    @NonNull
    @Override
    public List<IM800MultiUserChatRoomParticipant> getMembers(String roomId) {
        List<IM800MultiUserChatRoomParticipant> members = new ArrayList<>();
        RecordManager recordManager = new RecordManager();
        // Lists only participants with the Member role. Admins and the creator are listed by
        // getAdministrators and getCreator. The roomId goes to the query without an emptiness
        // check.
        List<ChatParticipant> recordMembers = DatabaseFactory.ChatParticipantQueries.listParticipantsByRole(roomId, ElvavoChatMember.Role.Member, recordManager);
        for (ChatParticipant participant : recordMembers) {
            members.add(new MultiUserChatRoomParticipantImpl(participant));
        }
        return members;
    }

    @Override
    public List<IM800MultiUserChatRoomParticipant> getAdministrators(String roomId) {
        List<IM800MultiUserChatRoomParticipant> adminParticipants = new ArrayList<>();
        RecordManager recordManager = new RecordManager();
        // Same query as getMembers, filtered to the Admin role. Each row is wrapped in a new
        // participant object on every call.
        List<ChatParticipant> admins = DatabaseFactory.ChatParticipantQueries.listParticipantsByRole(roomId, ElvavoChatMember.Role.Admin, recordManager);
        for (ChatParticipant admin : admins) {
            adminParticipants.add(new MultiUserChatRoomParticipantImpl(admin));
        }
        return adminParticipants;
    }

    @Override
    public IM800MultiUserChatRoomParticipant getCreator(String roomId) {
        IM800MultiUserChatRoomParticipant creator = null;
        RecordManager recordManager = new RecordManager();
        List<ChatParticipant> creators = DatabaseFactory.ChatParticipantQueries.listParticipantsByRole(roomId, ElvavoChatMember.Role.Creator, recordManager);
        // If the query returns several creators, only the first is used. An empty result gives
        // null.
        if (creators.size() > 0) {
            creator = new MultiUserChatRoomParticipantImpl(creators.get(0));
        }
        return creator;
    }

    @Override
    public boolean hasCustomChatRoomIcon(String roomID) {
        // True only when the room's groupImage property is non-empty.
        // getCustomChatRoomIconCacheFile reads a different property, groupImageToken, so the two
        // answers can differ for the same room.
        return !TextUtils.isEmpty(roomID) && !TextUtils.isEmpty(ElvavoChatRoom.getRoomProperty(roomID, ElvavoChatRoom.Property.groupImage));
    }

    @Override
    public File getCustomChatRoomIconCacheFile(String roomID, boolean smallIcon) {
        String roomProperty = ElvavoChatRoom.getRoomProperty(roomID, ElvavoChatRoom.Property.groupImageToken);
        // Chooses the MICRO cache entry for the small icon and FULL for the other. A room with no
        // groupImageToken gives null without asking ImageHelper.
        return !TextUtils.isEmpty(roomProperty) ? ImageHelper.getCachedImageFile(roomProperty, smallIcon ? ImageHelper.ImageCacheType.MICRO : ImageHelper.ImageCacheType.FULL) : null;
    }

    @Override
    public void buildChatRoomIconCacheFile(String[] roomIds, BuildChatRoomIconCacheFileCallback callback) {
        // Runs on a ServiceExecutor worker because CacheFileBuildTask blocks on a latch until
        // every image request it made has reported back.
        ServiceExecutor.submit(new CacheFileBuildTask(roomIds, callback));
    }

    @Override
    public boolean isDataSynced() {
        // Reports the membership-sync flag, while isDataSyncing reports the group-info-sync flag,
        // so the two methods are not opposites of each other.
        return GroupChatRoom.isMembershipSynced();
    }

    @Override
    public boolean isDataSyncing() {
        return GroupChatRoom.isGroupInfoSyncing();
    }

    @Override
    public void syncData(boolean force) {
        // Starts a sync of all group info through GroupChatRoom. The force flag is passed through
        // unchanged, and no callback is involved.
        GroupChatRoom.syncGroupInfo(force);
    }

    @Override
    public void syncData(final String roomId, final SyncMultiUserChatRoomCallback callback) {
        M800ChatRoomError errorCode = null;
        if (!TextUtils.isEmpty(roomId)) {
            // Queries one group's details. SyncDataListener handles the reply by applying it as a
            // sync patch and completes the callback only after that patch has been applied.
            GroupQueryRequest request = new GroupQueryRequest();
            request.setGroupId(roomId);

            int errorVal = sendPacket(request, new SyncDataListener(roomId, callback));
            if (errorVal == ElvavoError.NO_ERROR.code()) {
                errorCode = M800ChatRoomError.NO_ERROR;
            } else {
                errorCode = ChatMappers.toChatRoomErrorFromCode(errorVal);
            }
        } else {
            errorCode = M800ChatRoomError.INVALID_PARAMETER;
        }

        if (callback != null && errorCode != M800ChatRoomError.NO_ERROR) {
            final M800ChatRoomError error = errorCode;
            ServiceExecutor.postToMain(new Runnable() {
                @Override
                public void run() {
                    callback.error(roomId, error, error.getDescription());
                }
            });
        }
    }

    @Override
    public void inviteMembers(final String roomId, final String[] userIDs, final InviteMembersCallback callback) {
        M800ChatRoomError errorCode = null;
        // Unlike createChatRoom, the ID array is neither filtered by ID string nor checked for a
        // minimum size, so an empty array still sends an invite request.
        if (!TextUtils.isEmpty(roomId) && userIDs != null) {
            ElvavoChatMember currentMember = ElvavoChatMember.getCurrentMember();
            if (currentMember != null) {
                Set<ElvavoChatMember> members = new HashSet<>();
                for (String userId : userIDs) {
                    members.add(new ElvavoChatMember(userId));
                }

                InviteMembersRequest request = new InviteMembersRequest();
                // The current member's social info is attached as request settings, as in
                // kickMember, promoteMember and demoteAdministrator.
                request.setSettings(currentMember.getSocialInfo());
                request.setGroupId(roomId);
                request.addMembers(members);

                // On NO_ERROR the outcome is left to InviteMembersListener, which echoes back the
                // caller's original userIDs array, not the member set built here.
                int result = sendPacket(request, new InviteMembersListener(roomId, userIDs, callback));
                if (result == ElvavoError.NO_ERROR.code()) {
                    errorCode = M800ChatRoomError.NO_ERROR;
                } else {
                    errorCode = ChatMappers.toChatRoomErrorFromCode(result);
                }
            } else {
                errorCode = M800ChatRoomError.UNAUTHORIZED_USER;
            }
        } else {
            errorCode = M800ChatRoomError.INVALID_PARAMETER;
        }

        if (callback != null && errorCode != M800ChatRoomError.NO_ERROR) {
            final M800ChatRoomError error = errorCode;
            ServiceExecutor.postToMain(new Runnable() {
                @Override
                public void run() {
                    callback.error(roomId, userIDs, error, error.getDescription());
                }
            });
        }
    }

    @Override
    public void kickMember(final String roomId, final String userId, final KickMemberCallback callback) {
        M800ChatRoomError errorCode = null;
        if (!TextUtils.isEmpty(roomId) && !TextUtils.isEmpty(userId)) {
            ElvavoChatMember currentUser = ElvavoChatMember.getCurrentMember();
            if (currentUser != null) {
                // The single user is wrapped in a one-element set because the request's addMembers
                // takes a set of members.
                Set<ElvavoChatMember> users = new HashSet<>();
                users.add(new ElvavoChatMember(userId));

                KickMembersRequest request = new KickMembersRequest(roomId);
                request.setSettings(currentUser.getSocialInfo());
                request.addMembers(users);

                // A send failure is mapped to a chat room error here. A request that was sent is
                // answered only through KickMemberListener.
                int result = sendPacket(request, new KickMemberListener(roomId, userId, callback));
                if (result == ElvavoError.NO_ERROR.code()) {
                    errorCode = M800ChatRoomError.NO_ERROR;
                } else {
                    errorCode = ChatMappers.toChatRoomErrorFromCode(result);
                }
            } else {
                errorCode = M800ChatRoomError.UNAUTHORIZED_USER;
            }
        } else {
            errorCode = M800ChatRoomError.INVALID_PARAMETER;
        }

        if (callback != null && errorCode != M800ChatRoomError.NO_ERROR) {
            final M800ChatRoomError error = errorCode;
            ServiceExecutor.postToMain(new Runnable() {
                @Override
                public void run() {
                    callback.error(roomId, userId, error, error.getDescription());
                }
            });
        }
    }

    @Override
    public void leaveRoom(final String roomId, final LeaveRoomCallback callback) {
        M800ChatRoomError errorCode = null;
        if (!TextUtils.isEmpty(roomId)) {
            ElvavoChatMember currentUser = ElvavoChatMember.getCurrentMember();
            // The current member is only checked, not used. Unlike the other member requests, no
            // settings are attached to the leave request.
            if (currentUser != null) {
                LeaveGroupRequest request = new LeaveGroupRequest(roomId);
                // The local room is marked read-only only after the server replies, in
                // LeaveRoomListener. A failed send leaves local data unchanged.
                int result = sendPacket(request, new LeaveRoomListener(roomId, callback));
                if (result == ElvavoError.NO_ERROR.code()) {
                    errorCode = M800ChatRoomError.NO_ERROR;
                } else {
                    errorCode = ChatMappers.toChatRoomErrorFromCode(result);
                }
            } else {
                errorCode = M800ChatRoomError.UNAUTHORIZED_USER;
            }
        } else {
            errorCode = M800ChatRoomError.INVALID_PARAMETER;
        }

        if (callback != null && errorCode != M800ChatRoomError.NO_ERROR) {
            final M800ChatRoomError error = errorCode;
            ServiceExecutor.postToMain(new Runnable() {
                @Override
                public void run() {
                    callback.error(roomId, error, error.getDescription());
                }
            });
        }
    }

    @Override
    public void promoteMember(final String roomId, final String userId, final PromoteMemberCallback callback) {
        M800ChatRoomError errorCode = null;
        if (!TextUtils.isEmpty(roomId) && !TextUtils.isEmpty(userId)) {
            ElvavoChatMember currentUser = ElvavoChatMember.getCurrentMember();
            if (currentUser != null) {
                Set<ElvavoChatMember> users = new HashSet<>();
                users.add(new ElvavoChatMember(userId));

                // Same flow as kickMember with a promote request. PromoteMemberListener reports
                // completion or the server error for this one user.
                PromoteAdminsRequest request = new PromoteAdminsRequest(roomId);
                request.setSettings(currentUser.getSocialInfo());
                request.addMembers(users);

                int result = sendPacket(request, new PromoteMemberListener(roomId, userId, callback));
                if (result == ElvavoError.NO_ERROR.code()) {
                    errorCode = M800ChatRoomError.NO_ERROR;
                } else {
                    errorCode = ChatMappers.toChatRoomErrorFromCode(result);
                }
            } else {
                errorCode = M800ChatRoomError.UNAUTHORIZED_USER;
            }
        } else {
            errorCode = M800ChatRoomError.INVALID_PARAMETER;
        }

        if (callback != null && errorCode != M800ChatRoomError.NO_ERROR) {
            final M800ChatRoomError error = errorCode;
            ServiceExecutor.postToMain(new Runnable() {
                @Override
                public void run() {
                    callback.error(roomId, userId, error, error.getDescription());
                }
            });
        }
    }

    @Override
    public void demoteAdministrator(final String roomId, final String userId, final DemoteAdministratorCallback callback) {
        M800ChatRoomError errorCode = null;
        if (!TextUtils.isEmpty(roomId) && !TextUtils.isEmpty(userId)) {
            ElvavoChatMember currentUser = ElvavoChatMember.getCurrentMember();
            if (currentUser != null) {
                Set<ElvavoChatMember> users = new HashSet<>();
                users.add(new ElvavoChatMember(userId));

                // Same flow as promoteMember with a demote request. DemoteAdminListener reports
                // the outcome, and no local participant data is changed in this method.
                DemoteAdminsRequest request = new DemoteAdminsRequest(roomId);
                request.setSettings(currentUser.getSocialInfo());
                request.addMembers(users);

                int result = sendPacket(request, new DemoteAdminListener(roomId, userId, callback));
                if (result == ElvavoError.NO_ERROR.code()) {
                    errorCode = M800ChatRoomError.NO_ERROR;
                } else {
                    errorCode = ChatMappers.toChatRoomErrorFromCode(result);
                }
            } else {
                errorCode = M800ChatRoomError.UNAUTHORIZED_USER;
            }
        } else {
            errorCode = M800ChatRoomError.INVALID_PARAMETER;
        }

        if (callback != null && errorCode != M800ChatRoomError.NO_ERROR) {
            final M800ChatRoomError error = errorCode;
            ServiceExecutor.postToMain(new Runnable() {
                @Override
                public void run() {
                    callback.error(roomId, userId, error, error.getDescription());
                }
            });
        }
    }

    @Override
    public void onRoomJoined(final String roomID, ElvavoChatType type) {
        // Only rooms of the GROUP chat type are reported. A joined room is announced to listeners
        // as created.
        if (type == ElvavoChatType.GROUP) {
            // Listeners are copied under the lock on the calling thread, before posting. Listeners
            // added or removed after this point do not affect this delivery.
            final List<IM800MultiUserChatRoomListener> listeners = getListeners(roomID);
            ServiceExecutor.postToMain(new Runnable() {
                @Override
                public void run() {
                    for (IM800MultiUserChatRoomListener listener : listeners) {
                        listener.onChatRoomCreated(roomID);
                    }
                }
            });
        }
    }

    @Override
    public void onRoomTypeChanged(final String roomID, ElvavoChatType type) {
        if (type == ElvavoChatType.GROUP) {
            final List<IM800MultiUserChatRoomListener> listeners = getListeners(roomID);
            ServiceExecutor.postToMain(new Runnable() {
                @Override
                public void run() {
                    for (IM800MultiUserChatRoomListener listener : listeners) {
                        listener.onChatRoomRemoved(roomID);
                    }
                }
            });
        }
    }

    @Override
    public void onRoomActivity(final String roomID, ElvavoChatType type, final Date lastActivityTime) {
        // Passes the room's last activity time on as the listeners' last update time, for GROUP
        // rooms only.
        if (type == ElvavoChatType.GROUP) {
            final List<IM800MultiUserChatRoomListener> listeners = getListeners(roomID);
            ServiceExecutor.postToMain(new Runnable() {
                @Override
                public void run() {
                    for (IM800MultiUserChatRoomListener listener : listeners) {
                        listener.onLastUpdateTimeChanged(roomID, lastActivityTime);
                    }
                }
            });
        }
    }

    @Override
    public void onNameChanged(final String roomId, final String name) {
        // There is no chat type filter here, unlike the join and activity handlers above. The
        // event is delivered for whatever room ID it carries.
        final List<IM800MultiUserChatRoomListener> listeners = getListeners(roomId);
        ServiceExecutor.postToMain(new Runnable() {
            @Override
            public void run() {
                for (IM800MultiUserChatRoomListener listener : listeners) {
                    listener.onGroupNameChanged(roomId, name);
                }
            }
        });
    }

    @Override
    public void onRoomLeft(final String roomId) {
        final List<IM800MultiUserChatRoomListener> listeners = getListeners(roomId);
        ServiceExecutor.postToMain(new Runnable() {
            @Override
            public void run() {
                for (IM800MultiUserChatRoomListener listener : listeners) {
                    listener.onGroupImageChanged(roomId);
                }
            }
        });
    }

    @Override
    public void onRoomRenamed(final String roomId, final String theme) {
        final List<IM800MultiUserChatRoomListener> listeners = getListeners(roomId);
        ServiceExecutor.postToMain(new Runnable() {
            @Override
            public void run() {
                for (IM800MultiUserChatRoomListener listener : listeners) {
                    listener.onGroupThemeChanged(roomId, theme);
                }
            }
        });
    }

    @Override
    public void onMemberAdded(final String roomId, ChatParticipant member) {
        final List<IM800MultiUserChatRoomListener> listeners = getListeners(roomId);
        // The participant wrapper is built once on the calling thread, and the same instance is
        // handed to every listener.
        final IM800MultiUserChatRoomParticipant participant = new MultiUserChatRoomParticipantImpl(member);
        ServiceExecutor.postToMain(new Runnable() {
            @Override
            public void run() {
                for (IM800MultiUserChatRoomListener listener : listeners) {
                    listener.onMemberJoined(roomId, participant);
                }
            }
        });
    }

    @Override
    public void onMemberRemoved(final String roomId, ChatParticipant member) {
        final List<IM800MultiUserChatRoomListener> listeners = getListeners(roomId);
        // A removed member is reported as onMemberLeft, with one shared wrapper built before
        // posting.
        final IM800MultiUserChatRoomParticipant participant = new MultiUserChatRoomParticipantImpl(member);
        ServiceExecutor.postToMain(new Runnable() {
            @Override
            public void run() {
                for (IM800MultiUserChatRoomListener listener : listeners) {
                    listener.onMemberLeft(roomId, participant);
                }
            }
        });
    }

    @Override
    public void onMemberUpdated(final String roomId, ChatParticipant member) {
        final List<IM800MultiUserChatRoomListener> listeners = getListeners(roomId);
        // A member update is reported to listeners as a role change, with one shared wrapper.
        final IM800MultiUserChatRoomParticipant participant = new MultiUserChatRoomParticipantImpl(member);
        ServiceExecutor.postToMain(new Runnable() {
            @Override
            public void run() {
                for (IM800MultiUserChatRoomListener listener : listeners) {
                    listener.onRoleChanged(roomId, participant);
                }
            }
        });
    }

    @Override
    public void onRoomDeleted(final String roomId) {
        final List<IM800MultiUserChatRoomListener> listeners = getListeners(roomId);
        ServiceExecutor.postToMain(new Runnable() {
            @Override
            public void run() {
                for (IM800MultiUserChatRoomListener listener : listeners) {
                    listener.onCurrentUserLeft(roomId);
                }
            }
        });
    }

    /**
     * Returns a new list: the room's own listeners first, then the global ones. Because it is a
     * list, a listener registered both ways is called twice. For example, one listener added
     * globally and for room R gets two onMemberJoined calls for each join in R. An unknown or null
     * roomId gives only the global listeners.
     */
    private List<IM800MultiUserChatRoomListener> getListeners(String roomId) {
        List<IM800MultiUserChatRoomListener> invocableListeners = new ArrayList<>();
        synchronized (lock) {
            Set<IM800MultiUserChatRoomListener> listeners = roomListeners.get(roomId);
            if (listeners != null) {
                invocableListeners.addAll(listeners);
            }
            invocableListeners.addAll(globalListeners);
        }
        return invocableListeners;
    }

    /**
     * Builds an outgoing group message for roomId. It is addressed to the multicast JID, has a bcc
     * address for each active participant, and stores the room ID on its database record. Callers
     * add their own element or thread ID and then send it with ChatMappers.sendMessage.
     */
    private ElvavoMessage createMessage(String roomId, RecordManager recordManager) {
        ElvavoMessage message = ChatMappers.createMessage(roomId, IM800Message.MessageType.groupchat, true);
        message.setMessageType(IM800Message.MessageType.groupchat);
        message.setTo(ChatAddresses.getMulticastJid());

        //Add custom elements
        MessageElementFactory.MessageAddresses addresses = new MessageElementFactory.MessageAddresses();
        // The query uses the caller's RecordManager. A null or empty result still adds the
        // addresses element, just with no bcc entries.
        List<ChatParticipant> participants = DatabaseFactory.ChatParticipantQueries.listActiveParticipants(roomId, recordManager);
        if (participants != null && participants.size() > 0) {
            for (ChatParticipant participant : participants) {
                addresses.addAddress(MessageElementFactory.MessageAddresses.Type.bcc, participant.getJid());
            }
        }

        message.addElement(addresses);
        message.getDbMessage().setRoomId(roomId);
        return message;
    }

    @Override
    public void changeChatRoomName(final String roomId, final String roomName, final ChangeChatRoomNameCallback callback) {
        M800ChatRoomError errorCode = null;
        // Only null is rejected for roomId. An empty but non-null roomId passes this check and
        // reaches NameChangeTask.
        if (roomId == null || roomName == null) {
            errorCode = M800ChatRoomError.INVALID_PARAMETER;
        } else if (TextUtils.isEmpty(roomName)) {
            errorCode = M800ChatRoomError.MUC_SUBJECT_EMPTY;
        } else {
            // NO_ERROR here means only that the task was queued. NameChangeTask reports the send
            // result through the callback itself.
            ServiceExecutor.submit(new NameChangeTask(roomId, roomName, callback));
            errorCode = M800ChatRoomError.NO_ERROR;
        }

        if (callback != null && errorCode != M800ChatRoomError.NO_ERROR) {
            final M800ChatRoomError error = errorCode;
            ServiceExecutor.postToMain(new Runnable() {
                @Override
                public void run() {
                    callback.error(roomId, roomName, error, error.getDescription());
                }
            });
        }

    }

    @Override
    public void changeChatRoomIcon(final String roomId, final Bitmap roomIcon, final ChangeChatRoomIconCallback callback) {
        // Nothing is checked on the calling thread. IconChangeTask checks the room ID and bitmap
        // and reports every outcome, including bad input, through the callback.
        ServiceExecutor.submit(new IconChangeTask(roomId, roomIcon, callback));
    }

    @Override
    public void changeChatRoomThemeId(final String roomId, final String themeId, final ChangeChatRoomThemeIdCallback callback) {
        M800ChatRoomError errorCode = null;
        if (roomId == null || themeId == null) {
            errorCode = M800ChatRoomError.INVALID_PARAMETER;
        } else if (TextUtils.isEmpty(themeId)) {
            errorCode = M800ChatRoomError.MUC_THEME_EMPTY;
        } else {
            // The whole ID must be 1 to 100 ASCII letters, digits or underscores, because
            // matches() tests the entire string. Example: "night_2" is accepted, while "night-2"
            // fails on the hyphen and gives MUC_THEME_INVALID, as does an ID of 101 characters.
            Pattern pattern = Pattern.compile("[A-Z0-9a-z_]{1,100}");
            Matcher matcher = pattern.matcher(themeId);
            if (!matcher.matches()) {
                errorCode = M800ChatRoomError.MUC_THEME_INVALID;
            } else {
                // Queued only after the format check passes. ThemeIdChangeTask sends the message
                // and reports complete or the mapped send error.
                ServiceExecutor.submit(new ThemeIdChangeTask(roomId, themeId, callback));
                errorCode = M800ChatRoomError.NO_ERROR;
            }
        }

        if (callback != null && errorCode != M800ChatRoomError.NO_ERROR) {
            final M800ChatRoomError error = errorCode;
            ServiceExecutor.postToMain(new Runnable() {
                @Override
                public void run() {
                    callback.error(roomId, themeId, error, error.getDescription());
                }
            });
        }
    }

    @Override
    public void setMuteModeEnabled(final String roomId, final boolean enabled, final SetMuteModeCallback callback) {
        M800ChatRoomError errorCode = null;
        if (TextUtils.isEmpty(roomId)) {
            errorCode = M800ChatRoomError.INVALID_PARAMETER;
        } else {
            // Muting sends the SILENT configuration value and unmuting sends ON. The stored
            // notification property changes only after the server replies, in MuteModeListener.
            final String value = enabled ? ElvavoChatRoom.NotificationConfigValue.SILENT.getValue() : ElvavoChatRoom.NotificationConfigValue.ON.getValue();
            MuteNotificationRequest request = new MuteNotificationRequest(roomId, value);
            // Marked as an XMPP IQ of type SET, the standard IQ type for changing a value, not for
            // reading it.
            request.setType(org.jivesoftware.smack.packet.IQ.Type.SET);
            int result = sendPacket(request, new MuteModeListener(roomId, enabled, callback));

            if (result == ElvavoError.NO_ERROR.code()) {
                errorCode = M800ChatRoomError.NO_ERROR;
            } else {
                errorCode = ChatMappers.toChatRoomErrorFromCode(result);
            }
        }

        if (callback != null && errorCode != M800ChatRoomError.NO_ERROR) {
            final M800ChatRoomError error = errorCode;
            ServiceExecutor.postToMain(new Runnable() {
                @Override
                public void run() {
                    callback.error(roomId, error, error.getDescription());
                }
            });
        }
    }

    @Override
    public boolean isMuteModeEnabled(String roomID) {
        String roomProperty = !TextUtils.isEmpty(roomID) ? GroupChatRoom.getRoomProperty(roomID, ElvavoChatRoom.Property.notification) : null;
        // Muted exactly when the stored notification property is "0". An empty room ID, a missing
        // property or any other value reads as not muted.
        return "0".equals(roomProperty);
    }

    @Override
    public void setSmartNotificationEnabled(final String roomId, final boolean enabled, final SetSmartNotificationCallback callback) {
        M800ChatRoomError errorCode = null;
        if (TextUtils.isEmpty(roomId)) {
            errorCode = M800ChatRoomError.INVALID_PARAMETER;
        } else {
            //inverted logic
            final String value = enabled ? ElvavoChatRoom.NotificationConfigValue.ON.getValue() : ElvavoChatRoom.NotificationConfigValue.SILENT.getValue();
            // Enabling sends ON and disabling sends SILENT, the reverse of setMuteModeEnabled. On
            // reply, SmartNotificationListener stores "1" or "0" and updates the in-memory room.
            SmartNotificationRequest request = new SmartNotificationRequest(roomId, value);
            request.setType(org.jivesoftware.smack.packet.IQ.Type.SET);
            int result = sendPacket(request, new SmartNotificationListener(roomId, enabled, callback));

            if (result == ElvavoError.NO_ERROR.code()) {
                errorCode = M800ChatRoomError.NO_ERROR;
            } else {
                errorCode = ChatMappers.toChatRoomErrorFromCode(result);
            }
        }

        if (callback != null && errorCode != M800ChatRoomError.NO_ERROR) {
            final M800ChatRoomError error = errorCode;
            ServiceExecutor.postToMain(new Runnable() {
                @Override
                public void run() {
                    callback.error(roomId, error, error.getDescription());
                }
            });
        }
    }

    @Override
    public boolean isSmartNotificationEnabled(String roomID) {
        boolean result = false;
        if (!TextUtils.isEmpty(roomID)) {
            // Reads the flag from the in-memory room, not from the stored property. An empty ID or
            // a room that is not found gives false.
            ElvavoChatRoom room = ElvavoChatRoom.getRoomById(roomID);
            if (room != null) {
                result = room.isSmartNotificationOn();
            }
        }
        return result;
    }

    /**
     * Reply handler for the smart notification request. In every listener here, onPacketFrom is
     * the reply path. onPacketReceived is the error path, which maps packet.getPacketError() to a
     * chat room error and its description.
     */
    private class SmartNotificationListener implements PacketListener {

        private String roomId;
        private boolean enabled;
        private SetSmartNotificationCallback callback;

        public SmartNotificationListener(String roomId, boolean enabled, SetSmartNotificationCallback callback) {

            this.roomId = roomId;
            this.enabled = enabled;
            this.callback = callback;
        }

        @Override
        public void onPacketFrom(String id, ElvavoBaseIQ packet) {
            // The stored property and the room's hidden flag are both updated on this thread
            // before complete is posted.
            GroupChatRoom.setRoomProperty(roomId, ElvavoChatRoom.Property.smartNotification, enabled ? "1" : "0");
            ElvavoChatRoom room = ElvavoChatRoom.getRoomById(roomId);
            // The room may not be loaded in memory. In that case only the stored property changes.
            if (room != null) {
                room.setHiddenFlag(enabled);
            }
            if (callback != null) {
                ServiceExecutor.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.complete(roomId, enabled);
                    }
                });
            }
        }

        @Override
        public void onPacketReceived(final ElvavoBaseIQ packet) {
            if (callback != null) {
                ServiceExecutor.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.error(roomId, ChatMappers.toChatRoomErrorFromError(packet.getPacketError()),
                                ChatMappers.getErrorDescription(packet.getPacketError()));
                    }
                });
            }
        }
    }

    private class MuteModeListener implements PacketListener {

        private String roomId;
        private boolean muted;
        private SetMuteModeCallback callback;

        public MuteModeListener(String roomId, boolean muted, SetMuteModeCallback callback) {
            this.roomId = roomId;
            this.muted = muted;
            this.callback = callback;
        }

        @Override
        public void onPacketFrom(String id, ElvavoBaseIQ packet) {
            // Writes "0" for muted and "1" for unmuted, the values that isMuteModeEnabled and
            // toChatRoom read back.
            GroupChatRoom.setRoomProperty(roomId, ElvavoChatRoom.Property.notification, muted ? "0" : "1");
            if (callback != null) {
                ServiceExecutor.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.complete(roomId, muted);
                    }
                });
            }
        }

        @Override
        public void onPacketReceived(final ElvavoBaseIQ packet) {
            if (callback != null) {
                ServiceExecutor.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.error(roomId, ChatMappers.toChatRoomErrorFromError(packet.getPacketError()),
                                ChatMappers.getErrorDescription(packet.getPacketError()));
                    }
                });
            }
        }
    }

    /**
     * Background task that sends the new theme ID as a group properties element inside a group
     * message built by createMessage. No PacketListener is involved, so the outcome is the local
     * send result.
     */
    private class ThemeIdChangeTask implements Runnable {

        private String roomId;
        private String themeId;
        private ChangeChatRoomThemeIdCallback callback;
        /**
         * Written in run on the worker thread and read later by the Runnable posted to the main
         * thread.
         */
        private M800ChatRoomError result;

        public ThemeIdChangeTask(String roomId, String themeId, ChangeChatRoomThemeIdCallback callback) {
            this.roomId = roomId;
            this.themeId = themeId;
            this.callback = callback;
        }

        @Override
        public void run() {
            RecordManager recordManager = new RecordManager();
            ElvavoMessage message = createMessage(roomId, recordManager);

            //Set theme id
            MessageElementFactory.GroupPropertiesElement propertiesElement = new MessageElementFactory.GroupPropertiesElement();
            propertiesElement.addProperty(ElvavoChatRoom.Property.theme.getPropertyName(), themeId, null);
            message.addElement(propertiesElement);

            // A send failure is mapped to a chat room error. On NO_ERROR the callback reports
            // complete without waiting for any server reply.
            int result = ChatMappers.sendMessage(message);
            if (result == ElvavoError.NO_ERROR.code()) {
                this.result = M800ChatRoomError.NO_ERROR;
            } else {
                this.result = ChatMappers.toChatRoomErrorFromCode(result);
            }

            if (callback != null) {
                ServiceExecutor.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (ThemeIdChangeTask.this.result == M800ChatRoomError.NO_ERROR) {
                            callback.complete(roomId, themeId);
                        } else {
                            callback.error(roomId, themeId, ThemeIdChangeTask.this.result, ThemeIdChangeTask.this.result.getDescription());
                        }
                    }
                });
            }
        }
    }

    /**
     * Background task that checks, compresses and sends a new room icon, then posts exactly one
     * outcome to the callback when one is given.
     */
    private class IconChangeTask implements Runnable {

        private String roomId;
        private Bitmap bitmap;
        private ChangeChatRoomIconCallback callback;

        public IconChangeTask(String roomId, Bitmap bitmap, ChangeChatRoomIconCallback callback) {
            this.roomId = roomId;
            this.bitmap = bitmap;
            this.callback = callback;
        }


        @Override
        public void run() {
            M800ChatRoomError result;
            // An empty room ID or a null bitmap gives INVALID_PARAMETER. In that case the bitmap
            // is neither compressed nor recycled.
            if (!TextUtils.isEmpty(roomId) && bitmap != null) {
                // Compresses the bitmap to Base64 text with maxIconLength as the limit. The length
                // check below still rejects any result over that limit.
                String iconText = ImageHelper.compressBitmapToBase64(bitmap, maxIconLength, 30);
                // Recycled right after compression, before the result is checked. Once this task
                // has run with valid input, the caller's Bitmap can no longer be drawn.
                recycleBitmap();

                // A null Base64 result counts as INVALID_PARAMETER, the same as bad input.
                if (iconText != null) {
                    // Example with the default limit: 60000 characters is accepted, while 60001
                    // gives IMAGE_FILE_TOO_LARGE.
                    if (iconText.length() <= maxIconLength) {
                        RecordManager recordManager = new RecordManager();
                        ElvavoMessage message = createMessage(roomId, recordManager);

                        //Set group image
                        MessageElementFactory.GroupPropertiesElement propertiesElement = new MessageElementFactory.GroupPropertiesElement();
                        propertiesElement.addProperty(ElvavoChatRoom.Property.groupImage.getPropertyName(), iconText, null);
                        message.addElement(propertiesElement);
                        // As with theme changes, NO_ERROR reflects only the local send result, not
                        // a server reply.
                        int resultVal = ChatMappers.sendMessage(message);
                        if (resultVal == ElvavoError.NO_ERROR.code()) {
                            result = M800ChatRoomError.NO_ERROR;
                        } else {
                            result = ChatMappers.toChatRoomErrorFromCode(resultVal);
                        }
                    } else {
                        result = M800ChatRoomError.IMAGE_FILE_TOO_LARGE;
                    }
                } else {
                    result = M800ChatRoomError.INVALID_PARAMETER;
                }
            } else {
                result = M800ChatRoomError.INVALID_PARAMETER;
            }

            if (callback != null) {
                final M800ChatRoomError error = result;
                ServiceExecutor.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (error == M800ChatRoomError.NO_ERROR) {
                            callback.complete(roomId);
                        } else {
                            callback.error(roomId, error, error.getDescription());
                        }
                    }
                });
            }
        }

        /**
         * Recycles at most once and then drops the reference. An exception from recycle is logged
         * and the reference is still cleared.
         */
        private void recycleBitmap() {
            if (bitmap != null && !bitmap.isRecycled()) {
                try {
                    bitmap.recycle();
                } catch (Exception ex) {
                    SdkLogger.error(TAG, "Cannot recycle bitmap!");
                }

                bitmap = null;
            }
        }
    }

    /**
     * Background task that sends the new name as the thread ID of a group message built by
     * createMessage. No other element is added.
     */
    private class NameChangeTask implements Runnable {

        private String roomId;
        private String name;
        private ChangeChatRoomNameCallback callback;
        private M800ChatRoomError result;

        public NameChangeTask(String roomId, String name, ChangeChatRoomNameCallback callback) {
            this.roomId = roomId;
            this.name = name;
            this.callback = callback;
        }

        @Override
        public void run() {
            RecordManager recordManager = new RecordManager();
            ElvavoMessage message = createMessage(roomId, recordManager);
            message.setThreadId(name);

            // A send failure is mapped to a chat room error. On NO_ERROR the callback reports
            // complete without waiting for a server reply.
            int result = ChatMappers.sendMessage(message);
            if (result == ElvavoError.NO_ERROR.code()) {
                this.result = M800ChatRoomError.NO_ERROR;
            } else {
                this.result = ChatMappers.toChatRoomErrorFromCode(result);
            }

            if (callback != null) {
                ServiceExecutor.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (NameChangeTask.this.result == M800ChatRoomError.NO_ERROR) {
                            callback.complete(roomId, name);
                        } else {
                            callback.error(roomId, name, NameChangeTask.this.result, NameChangeTask.this.result.getDescription());
                        }
                    }
                });
            }
        }
    }

    /**
     * Reports the demote outcome for one user. No local participant data is changed in this
     * listener.
     */
    private class DemoteAdminListener implements PacketListener {
        private String roomId;
        private String userId;
        private DemoteAdministratorCallback callback;

        public DemoteAdminListener(String roomId, String userId, DemoteAdministratorCallback callback) {
            this.roomId = roomId;
            this.userId = userId;
            this.callback = callback;
        }

        @Override
        public void onPacketFrom(String id, ElvavoBaseIQ packet) {

            if (callback != null) {
                ServiceExecutor.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.complete(roomId, userId);
                    }
                });
            }
        }

        @Override
        public void onPacketReceived(final ElvavoBaseIQ packet) {

            if (callback != null) {
                ServiceExecutor.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.error(roomId, userId, ChatMappers.toChatRoomErrorFromError(packet.getPacketError()),
                                ChatMappers.getErrorDescription(packet.getPacketError()));
                    }
                });
            }
        }
    }

    /**
     * Reports the promote outcome for one user, with the same shape as DemoteAdminListener. Local
     * data is left untouched.
     */
    private class PromoteMemberListener implements PacketListener {
        private String roomId;
        private String userId;
        private PromoteMemberCallback callback;

        public PromoteMemberListener(String roomId, String userId, PromoteMemberCallback callback) {
            this.roomId = roomId;
            this.userId = userId;
            this.callback = callback;
        }

        @Override
        public void onPacketFrom(String id, ElvavoBaseIQ packet) {
            if (callback != null) {
                ServiceExecutor.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.complete(roomId, userId);
                    }
                });
            }
        }

        @Override
        public void onPacketReceived(final ElvavoBaseIQ packet) {
            if (callback != null) {
                ServiceExecutor.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.error(roomId, userId, ChatMappers.toChatRoomErrorFromError(packet.getPacketError()),
                                ChatMappers.getErrorDescription(packet.getPacketError()));
                    }
                });
            }
        }
    }

    private class LeaveRoomListener implements PacketListener {

        private String roomId;
        private LeaveRoomCallback callback;

        public LeaveRoomListener(String roomId, LeaveRoomCallback callback) {
            this.roomId = roomId;
            this.callback = callback;
        }

        @Override
        public void onPacketFrom(String id, ElvavoBaseIQ packet) {
            RecordManager recordManager = new RecordManager();
            // On reply the local room is kept but marked read-only and saved, not deleted. If the
            // lookup returns null, only the callback runs.
            ChatRoom room = DatabaseFactory.ChatRoomQueries.findOrCreateChatRoom(roomId, false, recordManager);
            if (room != null) {
                room.setReadOnly(true);
                recordManager.saveAll();
            }
            if (callback != null) {
                ServiceExecutor.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.complete(roomId);
                    }
                });
            }
        }

        @Override
        public void onPacketReceived(final ElvavoBaseIQ packet) {
            if (callback != null) {
                ServiceExecutor.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.error(roomId, ChatMappers.toChatRoomErrorFromError(packet.getPacketError()),
                                ChatMappers.getErrorDescription(packet.getPacketError()));
                    }
                });
            }
        }
    }

    /**
     * Reports the kick outcome for one user. Local participant data is left to the room events
     * handled above.
     */
    private class KickMemberListener implements PacketListener {

        private String roomId;
        private String userId;
        private KickMemberCallback callback;

        public KickMemberListener(String roomId, String userId, KickMemberCallback callback) {
            this.roomId = roomId;
            this.userId = userId;
            this.callback = callback;
        }

        @Override
        public void onPacketFrom(String id, ElvavoBaseIQ packet) {
            if (callback != null) {
                ServiceExecutor.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.complete(roomId, userId);
                    }
                });
            }
        }

        @Override
        public void onPacketReceived(final ElvavoBaseIQ packet) {
            if (callback != null) {
                ServiceExecutor.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.error(roomId, userId, ChatMappers.toChatRoomErrorFromError(packet.getPacketError()),
                                ChatMappers.getErrorDescription(packet.getPacketError()));
                    }
                });
            }
        }
    }

    /**
     * Echoes the caller's original ID array in both complete and error, whatever the server
     * accepted.
     */
    private class InviteMembersListener implements PacketListener {

        private String roomId;
        private String[] userIds;
        private InviteMembersCallback callback;

        public InviteMembersListener(String roomId, String[] userIds, InviteMembersCallback callback) {
            this.roomId = roomId;
            this.userIds = userIds;
            this.callback = callback;
        }

        @Override
        public void onPacketFrom(String id, ElvavoBaseIQ packet) {
            if (callback != null) {
                ServiceExecutor.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.complete(roomId, userIds);
                    }
                });
            }
        }

        @Override
        public void onPacketReceived(final ElvavoBaseIQ packet) {
            if (callback != null) {
                ServiceExecutor.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.error(roomId, userIds, ChatMappers.toChatRoomErrorFromError(packet.getPacketError()),
                                ChatMappers.getErrorDescription(packet.getPacketError()));
                    }
                });
            }
        }
    }

    /**
     * Handles the reply to a single-group query. Success is reported only after the resulting sync
     * patch is applied, not when the packet arrives.
     */
    private class SyncDataListener implements PacketListener {

        private String roomId;
        private SyncMultiUserChatRoomCallback callback;

        public SyncDataListener(String roomId, SyncMultiUserChatRoomCallback callback) {
            this.roomId = roomId;
            this.callback = callback;
        }

        @Override
        public void onPacketFrom(String id, final ElvavoBaseIQ packet) {
            // Only a GroupDetailsRequest reply carries group details. Any other reply type is
            // reported as UNDEFINED.
            if (packet instanceof GroupDetailsRequest) {
                // The patch is built and queued on the IO executor. setRequired and setCallback
                // are set before addPatch, so both are in place when the patch manager takes the
                // patch.
                ServiceExecutor.submitIo(new Runnable() {
                    @Override
                    public void run() {
                        GroupDetailsRequest details = (GroupDetailsRequest) packet;
                        ChatRoomPatchManager.ChatRoomPatch patch = new GroupSyncPatch(details.getDetails());
                        patch.setRequired(true);
                        patch.setCallback(new SyncCompleteCallback());
                        ChatRoomPatchManager.getInstance().addPatch(patch);
                    }
                });
            } else if (callback != null) {
                ServiceExecutor.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.error(roomId, M800ChatRoomError.UNDEFINED, M800ChatRoomError.UNDEFINED.getDescription());
                    }
                });
            }
        }

        @Override
        public void onPacketReceived(final ElvavoBaseIQ packet) {
            if (callback != null) {
                ServiceExecutor.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.error(roomId, ChatMappers.toChatRoomErrorFromError(packet.getPacketError()),
                                ChatMappers.getErrorDescription(packet.getPacketError()));
                    }
                });
            }
        }

        /**
         * Inner class of SyncDataListener, so it uses that listener's roomId and callback
         * directly.
         */
        private class SyncCompleteCallback implements ChatRoomPatchManager.PatchCallback {

            @Override
            public void onPatchApplied(boolean success, ChatRoomPatchManager.ChatRoomPatch patch) {
                //Completes regardless of the success flag
                if (callback != null) {
                    ServiceExecutor.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.complete(roomId);
                        }
                    });
                }
            }
        }
    }

    /**
     * Fetches cached icon files for a batch of rooms and reports, in one callback, which fetches
     * succeeded and which failed. It blocks its worker thread on a latch sized to the number of
     * distinct IDs until each room has either reported its image request or been skipped.
     */
    private class CacheFileBuildTask implements Runnable {

        private BuildChatRoomIconCacheFileCallback callback;
        private String[] roomIds;
        /**
         * Concurrent queues, because listener callbacks add to them while the posted Runnable
         * later reads them on the main thread.
         */
        private ConcurrentLinkedQueue<String> successIds;
        private ConcurrentLinkedQueue<String> failedIds;
        private CountDownLatch latch;

        public CacheFileBuildTask(String[] roomIds, BuildChatRoomIconCacheFileCallback callback) {
            this.roomIds = roomIds;
            this.callback = callback;
        }

        @Override
        public void run() {
            // A local list of distinct IDs that hides the roomIds field and keeps the order of
            // first appearance.
            List<String> roomIds = new ArrayList<>();
            successIds = new ConcurrentLinkedQueue<>();
            failedIds = new ConcurrentLinkedQueue<>();

            if (this.roomIds != null) {
                for (String roomId : this.roomIds) {
                    if (!roomIds.contains(roomId)) {
                        roomIds.add(roomId);
                    }
                }
            }

            // With null or empty input there is no latch and no wait, and the callback receives
            // two empty arrays.
            if (roomIds.size() > 0) {
                // Example: input {"r1","r2","r1",""} gives three distinct IDs and a count of 3.
                // The empty ID, and any room without a groupImage property, count down at once,
                // and each image request counts down from its listener. Skipped rooms appear in
                // neither result array.
                latch = new CountDownLatch(roomIds.size());
                for (String roomId : roomIds) {
                    if (!TextUtils.isEmpty(roomId)) {
                        // The groupImage property value is used directly as the cache token for
                        // the image request.
                        String cacheToken = ElvavoChatRoom.getRoomProperty(roomId, ElvavoChatRoom.Property.groupImage);
                        if (!TextUtils.isEmpty(cacheToken)) {
                            ImageHelper.ImageResultListener listener = new ImageCacheResultListener(roomId);
                            ImageHelper.requestImage(cacheToken, listener);
                            continue;
                        }
                    }
                    //No image request is made for this room, so release its latch count here
                    latch.countDown();
                }

                try {
                    // If interrupted, the wait ends early and the callback is still posted with
                    // whatever results have arrived so far.
                    latch.await();
                } catch (InterruptedException ex) {
                    SdkLogger.error(TAG, "BuildChatRoomIconCacheFileTask Interrupted");
                }
            }

            if (callback != null) {
                ServiceExecutor.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        // Arrays are built on the main thread from the queues as they stand when
                        // this Runnable runs.
                        callback.onResult(
                                successIds.toArray(new String[successIds.size()]),
                                failedIds.toArray(new String[failedIds.size()])
                        );
                    }
                });
            }
        }

        private class ImageCacheResultListener implements ImageHelper.ImageResultListener {

            private String roomId;

            public ImageCacheResultListener(String roomId) {
                this.roomId = roomId;
            }

            @Override
            public boolean onImageProcessed(boolean success,
                                            String cacheToken,
                                            Hashtable<ImageHelper.ImageCacheType, File> fileHashtable,
                                            boolean newFile) {
                if (success) {
                    successIds.add(roomId);
                } else {
                    failedIds.add(roomId);
                }

                // Counts down on both success and failure, so one failed image cannot leave the
                // task waiting. newFile is returned unchanged.
                latch.countDown();
                return newFile;
            }

            @Override
            public boolean isWeakReference() {
                return false;
            }
        }
    }

    private class CreateRoomListener implements PacketListener {
        private String roomName;
        private String[] memberIds;
        private CreateMultiUserChatRoomCallback callback;

        public CreateRoomListener(String roomName, String[] userIDs, CreateMultiUserChatRoomCallback callback) {
            this.roomName = roomName;
            this.memberIds = userIDs;
            this.callback = callback;
        }

        @Override
        public void onPacketFrom(String id, ElvavoBaseIQ packet) {
            if (callback != null) {
                // The new room's ID is read from the group name of a GroupSyncRequest reply. For
                // any other reply type, complete receives a null roomId.
                final String roomId = packet instanceof GroupSyncRequest ? ((GroupSyncRequest) packet).getGroupName() : null;
                ServiceExecutor.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.complete(roomId, roomName, memberIds);
                    }
                });
            }
        }

        @Override
        public void onPacketReceived(final ElvavoBaseIQ packet) {
            if (callback != null) {
                ServiceExecutor.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        // The error path echoes the room name and the caller's original member
                        // IDs, because no room ID exists for a room that was not created.
                        callback.error(roomName, memberIds, ChatMappers.toChatRoomErrorFromError(packet.getPacketError()),
                                ChatMappers.getErrorDescription(packet.getPacketError()));
                    }
                });
            }
        }
    }
}
