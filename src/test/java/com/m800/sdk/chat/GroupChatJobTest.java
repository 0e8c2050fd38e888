/*
 * Drives the SDK's group chat manager while three Peer clients on the local server watch what
 * reaches them. Every manager call reports to a Result, and state changes are polled with
 * AppRunner.await under timeouts, because they are applied asynchronously. Messages the peers
 * receive are read as XML text by next and all and checked with contains. The test runs as one
 * long sequence, so each step depends on the state left by the ones before it.
 */
package com.m800.sdk.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elvavo.chat.ElvavoChatRoom;
import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoom;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomParticipant;

import com.calnetia.zhuoyi.JobSteps;

import localserver.AppRunner;
import localserver.xmpp.Peer;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * S6: group chat of the running app's SDK user with three other users (plain XMPP clients of the
 * local server): the group is created with two of them, a third is invited and one kicked, a member
 * promoted and demoted, the group renamed, themed, muted and its smart notification turned off;
 * members learn each change and get the group's text; the groups come back from the server by a
 * paged sync after they were deleted on the device; the user leaves. A group of one other user is
 * refused.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatJobTest {

    @Test
    public void groupMembersChangeAsInvitedKickedPromotedAndSyncBackInPages() throws Exception {
        // The manager is used only after the SDK reports it is connected.
        new AppRunner().login("13800138000", "123456");
        M800SDK sdk = M800SDK.getInstance();
        JobSteps.awaitConnected();
        IM800MultiUserChatRoomManager groups = sdk.getMultiUserChatRoomManager();
        Peer ann = Peer.signUp("13700137011", "Ann");
        Peer bob = Peer.signUp("13700137012", "Bob");
        Peer cid = Peer.signUp("13700137013", "Cid");

        Result created = new Result();
        groups.createChatRoom("Trip", new String[]{ann.jid(), bob.jid()}, created);
        String room = created.await();
        // Membership and creator appear after the creation callback, so the test waits for both
        // before reading the creator.
        assertTrue(AppRunner.await(() -> jids(groups.getMembers(room)).contains(bob.jid()) && groups.getCreator(room) != null, 5000));
        assertEquals(sdk.getUserJID(), groups.getCreator(room).getJID());
        // Ann's first message is expected to contain a joined element.
        assertTrue(next(ann).contains("<joined"));

        // This Result is not awaited; completion is observed through the member list.
        groups.inviteMembers(room, new String[]{cid.jid()}, new Result());
        assertTrue(AppRunner.await(() -> jids(groups.getMembers(room)).contains(cid.jid()), 5000));
        assertTrue(next(cid).contains("Trip"));
        groups.kickMember(room, bob.jid(), new Result());
        assertTrue(AppRunner.await(() -> !jids(groups.getMembers(room)).contains(bob.jid()), 5000));
        // all reads until a one-second gap, so every message Bob got up to the kick is checked.
        assertTrue(all(bob).contains("<left"));
        groups.promoteMember(room, ann.jid(), new Result());
        // Promotion is checked through the administrators list, and demotion through Ann appearing
        // in getMembers.
        assertTrue(AppRunner.await(() -> jids(groups.getAdministrators(room)).contains(ann.jid()), 5000));
        groups.demoteAdministrator(room, ann.jid(), new Result());
        assertTrue(AppRunner.await(() -> jids(groups.getMembers(room)).contains(ann.jid()), 5000));

        // Rename and theme are not awaited here; the name is polled below, and the theme is
        // checked in Cid's messages.
        groups.changeChatRoomName(room, "Trip 2", new Result());
        groups.changeChatRoomThemeId(room, "blue", new Result());
        Result muted = new Result();
        groups.setMuteModeEnabled(room, true, muted);
        muted.await();
        Result quiet = new Result();
        groups.setSmartNotificationEnabled(room, false, quiet);
        quiet.await();
        assertTrue(AppRunner.await(() -> "Trip 2".equals(groups.getChatRoomById(room).getRoomName()), 5000));
        assertTrue(groups.isMuteModeEnabled(room));
        // The muted room is shown muted, without notification sound.
        IM800MultiUserChatRoom shown = groups.getChatRooms().get(0);
        assertEquals(room, shown.getRoomID());
        assertFalse(shown.isNotificationSoundEnabled());
        // The room record looked up by id is also marked muted.
        assertTrue(ElvavoChatRoom.getRoomById(room).isMuted());
        assertFalse(groups.isSmartNotificationEnabled(room));
        // The send reports NO_ERROR at once; delivery is checked through what Cid received.
        assertEquals(M800ChatRoomError.NO_ERROR, sdk.getChatMessageManager().sendTextMessage(room, "hi all", null));
        String toCid = all(cid);
        // The assertion message shows everything Cid received.
        assertTrue(toCid, toCid.contains("Trip 2") && toCid.contains("blue") && toCid.contains("hi all"));

        // More groups than a page of the sync; all come back after they were deleted here.
        List<String> mine = new ArrayList<>();
        mine.add(room);
        // Ten more groups, eleven in all with the first.
        for (int i = 0; i < 10; i++) {
            Result more = new Result();
            groups.createChatRoom("Group " + i, new String[]{ann.jid(), cid.jid()}, more);
            mine.add(more.await());
        }
        assertTrue(AppRunner.await(() -> groups.getChatRooms().size() >= mine.size(), 10000));
        for (IM800MultiUserChatRoom r : groups.getChatRooms()) {
            // Every delete must return true. The rooms are deleted only on the device, which is
            // what the sync must bring back.
            assertTrue(groups.deleteChatRoom(r.getRoomID()));
        }
        assertNull(groups.getChatRoomById(room));
        // A sync that runs already is not started again: the forced one is asked for once none runs.
        assertTrue(AppRunner.await(() -> !groups.isDataSyncing(), 20000));
        // true forces the sync, asked for only after any running sync has ended.
        groups.syncData(true);
        assertTrue(AppRunner.await(() -> groups.isDataSynced() && !groups.isDataSyncing(), 20000));
        // Each id gets its own wait, since rooms may come back in separate pages.
        for (String id : mine) {
            assertTrue(AppRunner.await(() -> groups.getChatRoomById(id) != null, 5000));
        }
        assertEquals("Trip 2", groups.getChatRoomById(room).getRoomName());
        // Membership comes back with the sync as well, not only the room and its name.
        assertTrue(AppRunner.await(() -> groups.getMembers(room).size() == 2, 5000));

        groups.leaveRoom(room, new Result());
        // After leaving, the room stays on the device but becomes read-only.
        assertTrue(AppRunner.await(() -> groups.getChatRoomById(room).isReadOnly(), 5000));
        Result solo = new Result();
        groups.createChatRoom("Solo", new String[]{ann.jid()}, solo);
        // A group with one other member fails through the error callback with MUC_TOO_FEW_MEMBERS.
        assertEquals(M800ChatRoomError.MUC_TOO_FEW_MEMBERS, solo.awaitError());
        for (Peer peer : new Peer[]{ann, bob, cid}) {
            peer.close();
        }
    }

    /**
     * Reduces participants to their JIDs so the assertions can use contains.
     */
    private static List<String> jids(List<IM800MultiUserChatRoomParticipant> participants) {
        List<String> jids = new ArrayList<>();
        for (IM800MultiUserChatRoomParticipant participant : participants) {
            jids.add(participant.getJID());
        }
        return jids;
    }

    private static String next(Peer peer) throws Exception {
        Message message = peer.nextMessage(5000);
        // A missing message gives "", so the contains checks then fail instead of throwing.
        return message == null ? "" : message.toXML().toString();
    }

    /** What came in until a second passes without a message. */
    private static String all(Peer peer) throws Exception {
        StringBuilder all = new StringBuilder();
        // The first message is awaited for up to 5 s and each later one for up to 1 s; reading
        // stops at the first wait that times out.
        for (Message message = peer.nextMessage(5000); message != null; message = peer.nextMessage(1000)) {
            all.append(message.toXML());
        }
        return all.toString();
    }

    /** The outcome of one of the manager's calls: the room id, or the error. */
    private static class Result implements IM800MultiUserChatRoomManager.CreateMultiUserChatRoomCallback,
            IM800MultiUserChatRoomManager.InviteMembersCallback, IM800MultiUserChatRoomManager.KickMemberCallback,
            IM800MultiUserChatRoomManager.PromoteMemberCallback, IM800MultiUserChatRoomManager.DemoteAdministratorCallback,
            IM800MultiUserChatRoomManager.ChangeChatRoomNameCallback, IM800MultiUserChatRoomManager.ChangeChatRoomThemeIdCallback,
            IM800MultiUserChatRoomManager.SetMuteModeCallback, IM800MultiUserChatRoomManager.SetSmartNotificationCallback,
            IM800MultiUserChatRoomManager.LeaveRoomCallback {
        /**
         * Set by whichever callback fires. It is written on a callback thread and polled by the
         * test thread, so it is volatile.
         */
        private volatile String room;
        private volatile M800ChatRoomError error;

        /**
         * Waits up to 5 s for either outcome, fails if an error came, and returns the room or
         * thread id.
         */
        String await() throws Exception {
            assertTrue(AppRunner.await(() -> room != null || error != null, 5000));
            assertNull(error);
            return room;
        }

        /**
         * For calls expected to fail. It returns the error, which is null if the call succeeded
         * instead.
         */
        M800ChatRoomError awaitError() throws Exception {
            assertTrue(AppRunner.await(() -> room != null || error != null, 5000));
            return error;
        }

        @Override
        public void complete(String roomId, String chatRoomName, String[] participantList) {
            room = roomId;
        }

        @Override
        public void error(String chatRoomName, String[] participantList, M800ChatRoomError e, String message) {
            error = e;
        }

        /**
         * One method serves every callback interface declaring a thread id plus participant list;
         * it stores the thread id.
         */
        @Override
        public void complete(String threadID, String[] participantList) {
            room = threadID;
        }

        /**
         * One method serves every interface whose completion carries a thread id and a String
         * value.
         */
        @Override
        public void complete(String threadID, String value) {
            room = threadID;
        }

        @Override
        public void error(String threadID, String value, M800ChatRoomError e, String message) {
            error = e;
        }

        /**
         * One method serves the callbacks that report a boolean setting, such as mute and smart
         * notification.
         */
        @Override
        public void complete(String threadID, boolean enabled) {
            room = threadID;
        }

        @Override
        public void complete(String threadID) {
            room = threadID;
        }

        /**
         * The error variant with only a thread id, shared by every interface declaring it.
         */
        @Override
        public void error(String threadID, M800ChatRoomError e, String message) {
            error = e;
        }
    }
}
