/*
 * Tests SMS rooms and the system room in white-label mode. The SDK signs up and connects with a
 * number of its own. It must fetch the rate table before any SMS room is created, because rooms
 * are priced from it. create turns the room callback into a return value, and delivered tells when
 * a room's newest message has reached client-received. The system room is checked last, once SMS
 * rooms exist, to show that it is not one of them.
 */
package com.m800.sdk.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.m800.sdk.IM800Management;
import com.m800.sdk.M800SDK;
import com.m800.sdk.WhiteLabel;
import com.m800.sdk.WhiteLabelApp;
import com.m800.sdk.chat.sms.IM800SMSChatRoomManager;

import com.calnetia.zhuoyi.JobSteps;

import localserver.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * S7, in white-label mode, whose rate manager fetches the SMS rates that an SMS room needs: SMS
 * rooms for two numbers take texts that the server's SMS gateway sends in parts and prices by its
 * rate table; a number without a rate and one that is no number get no room. The system room is
 * there once the SDK is connected and takes no messages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WhiteLabelApp.class, instrumentedPackages = WhiteLabelApp.SANDBOX)
public class SmsSystemChatJobTest {

    @Test
    public void smsRoomsSendInPricedPartsAndTheSystemRoomIsThere() throws Exception {
        new AppRunner().login("13800138000", "123456");
        // The SDK signs up a number of its own, so that its user is not the app's SDK user that
        // the other tests connect (one user, one device at a time), and connects, as the app does.
        M800SDK sdk = M800SDK.getInstance();
        List<Boolean> signedUp = new ArrayList<>();
        sdk.getManagement().signup("13700137030", "13700137030", "CN", IM800Management.M800Language.M800LanguageEnglish,
                (success, error, bundle) -> signedUp.add(success && sdk.getManagement().connect()));
        assertTrue(AppRunner.await(() -> signedUp.contains(true), 60000));
        JobSteps.awaitConnected();
        List<Object> rated = new ArrayList<>();
        // The listener fills the list when update finishes, so a non-empty list means the rates
        // are loaded.
        sdk.getRateManager().addRateTableListener(rated::add);
        sdk.getRateManager().update(RuntimeEnvironment.getApplication());
        assertTrue(WhiteLabel.await(() -> !rated.isEmpty()));
        IM800SMSChatRoomManager sms = sdk.getSMSChatRoomManager();
        IM800ChatMessageManager chat = sdk.getChatMessageManager();

        String hongKong = create(sms, "+85261110001");
        String china = create(sms, "+8613700137020");
        assertEquals(hongKong, sms.getChatRoomByPhoneNumber("+85261110001").getRoomID());
        // A number without its country code is one of the user's own country.
        assertEquals(china, sms.getChatRoomByPhoneNumber("13700137020").getRoomID());
        // Each piece is 18 characters, so the loop stops at 216 characters after 12 pieces; 11
        // pieces would give only 198. The checks below expect this text to go out as two parts.
        StringBuilder longText = new StringBuilder();
        while (longText.length() < 200) {
            longText.append("See you at eight. ");
        }
        assertEquals(M800ChatRoomError.NO_ERROR, chat.sendTextMessage(hongKong, "See you at eight", null));
        assertEquals(M800ChatRoomError.NO_ERROR, chat.sendTextMessage(china, longText.toString(), null));
        assertTrue(WhiteLabel.await(() -> delivered(chat, hongKong) && delivered(chat, china)));
        IM800SMSChatMessage one = (IM800SMSChatMessage) chat.getLastChatMessage(hongKong);
        assertEquals("+85261110001", one.getRecipientPhoneNumber());
        assertEquals(1, one.getMessageCount());
        // Both expected costs come from the local server's rate table: 0.2 for the single part and
        // 0.16 for the two parts.
        assertEquals(0.2, one.getCost(), 1e-6);
        IM800SMSChatMessage two = (IM800SMSChatMessage) chat.getLastChatMessage(china);
        assertEquals(2, two.getMessageCount());
        assertEquals(2, two.getSentCount());
        assertEquals(0.16, two.getCost(), 1e-6);
        assertEquals(IM800SMSChatMessage.SMSError.NoError, two.getError());
        // Only the two rooms that were created count; the failed attempts below add none.
        assertEquals(2, sms.getChatRooms().size());

        assertEquals("ERROR SMS_NO_RATE", create(sms, "+99912345"));
        assertEquals("ERROR INVALID_PARAMETER", create(sms, "12-34"));

        String system = sdk.getSystemChatRoomManager().getSystemChatRoomID();
        assertEquals(system, sdk.getSystemChatRoomManager().getSystemChatRoom().getRoomID());
        assertEquals(IM800ChatRoom.ChatRoomType.SYSTEM, sdk.getSystemChatRoomManager().getSystemChatRoom().getChatRoomType());
        assertNull(sms.getChatRoomById(system));
        // The return value is ignored. The check is that the message is stored and ends up
        // OutgoingDeliveryFailed.
        chat.sendTextMessage(system, "hello team", null);
        assertTrue(WhiteLabel.await(() -> chat.getLastChatMessage(system) != null
                && chat.getLastChatMessage(system).getStatus() == IM800ChatMessage.Status.OutgoingDeliveryFailed));
    }

    /**
     * Returns false both before any message exists and while the newest one has not reached
     * OutgoingClientReceived.
     */
    private static boolean delivered(IM800ChatMessageManager chat, String room) {
        IM800ChatMessage last = chat.getLastChatMessage(room);
        return last != null && last.getStatus() == IM800ChatMessage.Status.OutgoingClientReceived;
    }

    /** The room for the number, or "ERROR " and the error. */
    private static String create(IM800SMSChatRoomManager sms, String number) throws Exception {
        // A one-element array works as a cell the callback can write. It stays null until either
        // callback runs, which is what the wait watches.
        String[] result = new String[1];
        sms.createChatRoom(number, new IM800SMSChatRoomManager.CreateSMSChatRoomCallback() {
            @Override
            public void complete(String roomId, String phoneNumber) {
                result[0] = roomId;
            }

            @Override
            public void error(String phoneNumber, M800ChatRoomError error, String message) {
                result[0] = "ERROR " + error;
            }
        });
        assertTrue(WhiteLabel.await(() -> result[0] != null));
        return result[0];
    }
}
