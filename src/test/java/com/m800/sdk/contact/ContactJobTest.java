/*
 * Checks the SDK's contact manager against peers signed up on the local server. It covers adding
 * contacts, both a known user and an unknown number, and presence in both directions. It also runs
 * the native address-book sync through SyncService's binder the way the system would. seen is a
 * concurrent map shared by the SDK's callback threads and the test, keyed by what each callback
 * reports. await polls a condition through WhiteLabel.await. Every step uses the one signed-in
 * SDK, and later checks rest on contacts added earlier.
 */
package com.m800.sdk.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Process;
import android.provider.ContactsContract;

import com.elvavo.account.SyncService;
import com.elvavo.database.ElvavoDatabase;
import com.m800.sdk.M800Error;
import com.m800.sdk.M800SDK;
import com.m800.sdk.WhiteLabel;
import com.m800.sdk.WhiteLabelApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import localserver.AppRunner;
import localserver.xmpp.Peer;

/** S3: contacts, their presence both ways, and the address-book sync of the sync adapter. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WhiteLabelApp.class, instrumentedPackages = WhiteLabelApp.SANDBOX)
public class ContactJobTest {

    private final Map<String, Object> seen = new ConcurrentHashMap<>();

    private boolean await(Callable<Boolean> condition) throws Exception {
        return WhiteLabel.await(condition);
    }

    private String add(IM800ContactManager contacts, final String jid) throws Exception {
        // The previous result is removed first, so the wait below ends on this call's callback
        // rather than an older one.
        seen.remove("added");
        contacts.addM800Contact(jid, new IM800ContactManager.AddOrRemoveContactCallback() {
            @Override
            public void onComplete(String jid) {
                seen.put("added", "ok");
            }

            @Override
            public void onError(String jid, M800Error error) {
                seen.put("added", "error");
            }
        });
        // await's result is not checked here; if no callback arrives in time, null is returned and
        // the caller's assertEquals fails.
        await(() -> seen.containsKey("added"));
        return (String) seen.get("added");
    }

    private IM800Contact contact(IM800ContactManager contacts, String jid, String name) {
        for (IM800Contact contact : contacts.getM800Contacts()) {
            // A contact only matches when both the JID and the profile name agree, so callers also
            // wait for the profile name to arrive.
            if (jid.equals(contact.getUserProfile().getJID()) && name.equals(contact.getUserProfile().getName())) {
                return contact;
            }
        }
        return null;
    }

    @Test
    public void contactsSeeEachOthersPresenceAndTheAddressBookFindsUsers() throws Exception {
        final M800SDK sdk = WhiteLabel.start(new AppRunner(), "13900139000", "654321");
        final IM800ContactManager contacts = sdk.getContactManager();
        final Peer bob = Peer.signUp("13700000031", "Bob");
        final Peer carol = Peer.signUp("13700000032", "Carol");
        contacts.addUserPresenceListener((jid, presence) -> seen.put(jid, presence));
        contacts.startContactRoster();

        assertEquals("ok", add(contacts, bob.jid()));
        // A number nobody signed up with must come back through onError.
        assertEquals("error", add(contacts, "19999999@" + Peer.CARRIER));
        assertTrue(await(() -> contact(contacts, bob.jid(), "Bob") != null));
        // By the assertions, a null status makes the user see Bob as Offline, and a status text
        // makes him Online.
        bob.presence(null);
        assertTrue(await(() -> seen.get(bob.jid()) == IM800ContactManager.UserPresence.Offline));
        bob.presence("back");
        assertTrue(await(() -> seen.get(bob.jid()) == IM800ContactManager.UserPresence.Online));
        // Here the check is on Bob's roster, so it covers the user's presence reaching Bob after
        // Bob subscribes.
        bob.subscribe(sdk.getUserJID(), "Ann");
        assertTrue(await(() -> bob.roster().getPresence(sdk.getUserJID()).isAvailable()));

        // The address book holds Carol's number and a number nobody signed up with; the sync
        // adapter runs as Android's sync manager (the system) runs it, through SyncService's binder.
        AddressBook addressBook = Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        // The number is stored with spaces; the sync must still match it to Carol's signup number,
        // which comes back as +8613700000032 below.
        final long carolId = addressBook.add("Carol C.", "137 0000 0032");
        addressBook.add("Dave", "137 0000 0099");
        // The adapter drops a request within a second of the last sync (the SDK's own at signup).
        assertTrue(await(() -> !contacts.isNativeAddressBookSyncInProgress()));
        // Sleeping past the one-second window since the last sync keeps the startSync below from
        // being dropped.
        Thread.sleep(1100);
        SyncService service = Robolectric.setupService(SyncService.class);
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter")));
        // Makes the binder call appear to come from the system uid, as one from the sync manager
        // would.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        ISyncContext syncContext = new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                // Counted inside onFinished, so the later assertion sees the state at the moment
                // the sync reported its end.
                seen.put("nativeContactsWhenFinished", contacts.getM800NativeContacts().size());
                seen.put("synced", result);
            }
        };
        // The account is named by the SDK's username and uses the app's package as its type.
        Account account = new Account(sdk.getUsername(), "com.calnetia.zhuoyi");
        adapter.startSync(syncContext, ContactsContract.AUTHORITY, account, new Bundle());
        assertTrue(await(() -> contact(contacts, carol.jid(), "Carol") != null
                && contact(contacts, carol.jid(), "Carol").getNativeContactID() == carolId));
        assertEquals("+8613700000032", contact(contacts, carol.jid(), "Carol").getPhoneNumber());
        assertEquals(2, contacts.getM800NativeContacts().size());
        // Dave's number belongs to no signed-up user, so the lookup by that number finds no
        // contact.
        assertNull(contacts.findM800ContactByPhoneNumber("+8613700000099"));

        // Carol gets an email address and keeps her number: she stays in the address book.
        addressBook.addEmail(carolId, "Carol C.", "carol@example.com");
        // Waits until the first sync has reported and a full second has passed since its stored
        // end time, so the second startSync is not dropped.
        assertTrue(await(() -> seen.containsKey("synced") && System.currentTimeMillis()
                - ElvavoDatabase.ContactSyncSettings.contactSyncedUpdateTime.getLong(0L) >= 1000));
        // The sync reports its end once the roster it brought is stored.
        assertEquals(2, seen.get("nativeContactsWhenFinished"));
        // Cleared so the next wait ends only on the second sync's report.
        seen.remove("synced");
        adapter.startSync(syncContext, ContactsContract.AUTHORITY, account, new Bundle());
        assertTrue(await(() -> seen.containsKey("synced")));
        assertEquals(2, contacts.getM800NativeContacts().size());
        // Carol keeps the same native id after her email row is added, so the extra row did not
        // make a new contact.
        assertEquals(carolId, contact(contacts, carol.jid(), "Carol").getNativeContactID());
        bob.close();
        carol.close();
    }
}
