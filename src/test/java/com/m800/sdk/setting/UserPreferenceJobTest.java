/*
 * Sets the language and turns off phone/PIN search and caller id, waits for the sync, and checks
 * through a peer's phone search that the server now hides the user. It then turns search back on,
 * forces a sync with syncData(true), and checks that the peer finds the user's JID.
 */
package com.m800.sdk.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.m800.sdk.IM800Management.M800Language;
import com.m800.sdk.M800SDK;
import com.m800.sdk.WhiteLabel;
import com.m800.sdk.WhiteLabelApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import localserver.AppRunner;
import localserver.xmpp.Peer;

/** S9: the user's preferences, synced to the server (syncData), which acts on them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WhiteLabelApp.class, instrumentedPackages = WhiteLabelApp.SANDBOX)
public class UserPreferenceJobTest {

    /**
     * Requires both that no sync is running and that the data is synced, so a sync still in flight
     * is waited out.
     */
    private boolean synced(IM800UserPreference preference) throws Exception {
        return WhiteLabel.await(() -> !preference.isDataSyncing() && preference.isDataSynced());
    }

    @Test
    public void preferencesReachTheServerWhichKeepsTheUserOutOfSearch() throws Exception {
        M800SDK sdk = WhiteLabel.start(new AppRunner(), "13900139000", "654321");
        IM800UserPreference preference = sdk.getUserPreference();
        Peer frank = Peer.signUp("13700000051", "Frank");

        preference.setLanguage(M800Language.M800LanguageEnglish);
        preference.enableFindUsersByPinPhone(false);
        preference.showMyCallerId(false);
        assertTrue(synced(preference));
        assertFalse(preference.isFindUsersByPinPhoneEnabled());
        // With search turned off, the peer's lookup of the user's number in +86 form gives null.
        assertNull(frank.find("+8613900139000"));

        preference.setLanguage("xx");
        // The unknown code "xx" did not replace English, so English comes back rather than the
        // Korean default argument.
        assertEquals(M800Language.M800LanguageEnglish, preference.getLanguage(M800Language.M800LanguageKorean));
        // Read before the forced sync, so the later comparison proves a new sync has run.
        long lastSync = preference.getLastSyncTime();
        preference.enableFindUsersByPinPhone(true);
        preference.syncData(true);
        assertTrue(synced(preference));
        assertTrue(preference.getLastSyncTime() > lastSync);
        assertEquals(sdk.getUserJID(), frank.find("+8613900139000"));
        frank.close();
    }
}
