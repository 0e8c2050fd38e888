/*
 * Checks how a chat member gets its jid, chat type and key from an address; setup gives a fresh
 * database with the carrier setting, from which the SMS address is built.
 */
package com.elvavo.chat;

import static org.junit.Assert.assertEquals;

import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoDatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ElvavoChatMemberTest {

    @Before
    public void openFreshDatabase() {
        ElvavoDatabaseHelper.reinitialize(RuntimeEnvironment.getApplication());
        ElvavoDatabase.clearCaches();
        ElvavoDatabase.UserSettings.carrier.setString("carrier.example");
    }

    @Test
    public void membersAreKeyedByBareJidAndSmsMembersByNumber() {
        // The resource after the slash is dropped, so the key is the bare jid with the type in
        // brackets.
        ElvavoChatMember peer = new ElvavoChatMember("alice@carrier.example/phone");
        assertEquals(ElvavoChatType.NATIVE, peer.getChatType());
        assertEquals("alice@carrier.example", peer.getJid());
        assertEquals("alice@carrier.example(NATIVE)", peer.getKeyString());

        assertEquals(ElvavoChatType.SYSTEM_TEAM, new ElvavoChatMember("team@carrier.example").getChatType());

        ElvavoChatMember sms = new ElvavoChatMember("85291234567@carrier.example", null, ElvavoChatType.SMS, "");
        assertEquals("85291234567(SMS)", sms.getKeyString());
        assertEquals("85291234567@sms.carrier.example", sms.getJid());
    }
}
