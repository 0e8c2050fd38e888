/*
 * Drives one-to-one chat between the SDK user and a second user who is a raw XMPP client of the
 * local server. Each step makes an SDK call or sends a packet from the peer, then polls the SDK's
 * message store for the result that step should produce. The room id and the first outgoing
 * message id carry through the later steps, so the steps must run in this order. send writes
 * hand-built XML so that receipts and file messages take an exact shape, and download reads back
 * what the file server holds.
 */
package com.m800.sdk.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.suc.IM800SingleUserChatRoomManager;

import com.calnetia.zhuoyi.JobSteps;

import localserver.AppRunner;
import localserver.xmpp.Peer;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * S5: one-to-one chat of the running app's SDK user with a second user (a plain XMPP client of the
 * local server): text both ways with the server's receipt, the peer's receipt and displayed mark and
 * a read mark on the incoming text; an image goes up to the file server and the peer downloads it
 * from the message, and the peer's image message arrives with a file that downloads the same. A
 * text into a room that does not exist is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class SingleChatJobTest {

    @Test
    public void textAndImagesBothWaysWithReceiptsAndReadMarks() throws Exception {
        new AppRunner().login("13800138000", "123456");
        M800SDK sdk = M800SDK.getInstance();
        JobSteps.awaitConnected();
        String me = sdk.getUserJID();
        Peer peer = Peer.signUp("13700137010", "Ann");
        IM800ChatMessageManager chat = sdk.getChatMessageManager();

        // The callback runs on another thread, so the room id goes through an AtomicReference. On
        // error the error's name is stored instead, which ends the wait and makes the next
        // assertion fail with that name shown.
        AtomicReference<String> room = new AtomicReference<>();
        sdk.getSingleUserChatRoomManager().createChatRoom(peer.jid(), new IM800SingleUserChatRoomManager.CreateSingleUserChatRoomCallback() {
            @Override
            public void complete(String roomId, String chatRoomName) {
                room.set(roomId);
            }

            @Override
            public void error(String params, M800ChatRoomError error, String message) {
                room.set(String.valueOf(error));
            }
        });
        assertTrue(AppRunner.await(() -> room.get() != null, 5000));
        assertEquals(room.get(), sdk.getSingleUserChatRoomManager().getChatRoomByJID(peer.jid()).getRoomID());

        // Text out: the server's receipt, then the peer's receipt and its displayed mark.
        assertEquals(M800ChatRoomError.NO_ERROR, chat.sendTextMessage(room.get(), "hello Ann", null));
        Message hello = peer.nextMessage(10000);
        assertEquals("hello Ann", hello.getBody());
        // The packet id the peer receives is the SDK's message id, so it keys getChatMessage and
        // both receipts below.
        String id = hello.getPacketID();
        // The peer's receipts go out only after the server's receipt is seen, so each status is
        // observed in turn.
        assertTrue(AppRunner.await(() -> chat.getChatMessage(id).getStatus() == IM800ChatMessage.Status.OutgoingServerReceived, 5000));
        send(peer, "<message to='" + me + "' id='" + id + "'><received xmlns='urn:xmpp:receipts' id='" + id + "'/></message>");
        // The displayed mark needs a stanza id of its own, hence the prefix, while its inner id
        // still names the same message.
        send(peer, "<message to='" + me + "' id='d-" + id + "'><displayed xmlns='urn:elvavo:receipts' id='" + id + "'/></message>");
        assertTrue(AppRunner.await(() -> chat.getChatMessage(id).getStatus() == IM800ChatMessage.Status.OutgoingClientReceived
                && chat.getChatMessage(id).isDisplayed(), 5000));

        // Text in, unread until marked read.
        peer.send(me, "hello back");
        assertTrue(AppRunner.await(() -> chat.getUnreadChatMessagesCount(room.get()) == 1, 5000));
        IM800ChatMessage in = chat.getLastChatMessage(room.get());
        assertEquals("hello back", ((IM800TextChatMessage) in).getText());
        assertEquals(peer.jid(), in.getSenderJID());
        // The return value is the number of messages marked, here only the incoming text.
        assertEquals(1, chat.markChatMessageAsRead(room.get(), in.getMessageID()));
        assertEquals(IM800ChatMessage.Status.IncomingRead, chat.getChatMessage(in.getMessageID()).getStatus());

        // An image up to the file server; the peer downloads it from the message.
        byte[] bytes = "a picture".getBytes(StandardCharsets.UTF_8);
        // The file holds a short text rather than JPEG data, because the test checks only that the
        // bytes survive upload and download unchanged.
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.jpg");
        Files.write(image.toPath(), bytes);
        assertEquals(M800ChatRoomError.NO_ERROR, chat.sendImage(room.get(), image, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), null, null));
        Message picture = peer.nextMessage(15000);
        // The group takes the first url element's text, with or without a CDATA wrapper, and stops
        // at the first '<' or ']'. For "<url><![CDATA[X]]>" it captures X.
        Matcher url = Pattern.compile("<url>(?:<!\\[CDATA\\[)?([^<\\]]+)").matcher(picture.toXML());
        assertTrue(picture.toXML().toString(), url.find());
        assertArrayEquals(bytes, download(url.group(1)));
        IM800MediaChatMessage sent = (IM800MediaChatMessage) chat.getChatMessage(picture.getPacketID());
        assertEquals(IM800ChatMessage.ContentType.Image, sent.getContentType());
        assertEquals(url.group(1), sent.getMediaFileURL());

        // The peer's image message: the app gets its file to download.
        send(peer, "<message to='" + me + "' id='pic-1' type='chat'><file xmlns='urn:elvavo:filesharing' name='back.jpg' mime-type='image/jpeg' size='"
                + bytes.length + "'><x xmlns='jabber:x:oob'><url>" + url.group(1) + "</url></x></file></message>");
        // The wait needs both a media message and a set URL, because the cast and download below
        // would fail on a partly stored message.
        assertTrue(AppRunner.await(() -> chat.getChatMessage("pic-1") instanceof IM800MediaChatMessage
                && ((IM800MediaChatMessage) chat.getChatMessage("pic-1")).getMediaFileURL() != null, 5000));
        IM800MediaChatMessage got = (IM800MediaChatMessage) chat.getChatMessage("pic-1");
        assertEquals(IM800ChatMessage.Direction.Incoming, got.getDirection());
        assertEquals(IM800ChatMessage.ContentType.Image, got.getContentType());
        assertArrayEquals(bytes, download(got.getMediaFileURL()));
        // The history holds this test's four messages: two texts and two images.
        List<IM800ChatMessage> all = chat.getChatMessages(room.get(), 10, false);
        assertEquals(4, all.size());

        assertEquals(M800ChatRoomError.INVALID_PARAMETER, chat.sendTextMessage("nobody@calnetia", "hello", null));
        peer.close();
    }

    /**
     * Sends the string as it stands, so it must already be well-formed XML with its values
     * escaped.
     */
    private static void send(Peer peer, final String xml) throws Exception {
        peer.connection().sendPacket(new Packet() {
            @Override
            public CharSequence toXML() {
                return xml;
            }
        });
    }

    private static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
