/*
 * Runs the find-user manager of a started SDK against the local server, with two peers signed up
 * as other users. Every callback appends one string to the shared answer list: a name, names
 * joined by commas, "ok" or the error constant's name. await then takes the oldest entry off the
 * list, so each request is followed by exactly one await before the next request is checked. The
 * test looks users up by phone, PIN and JID, then by location and recommendation once the peers
 * have set a position and roster entries, and ends by blocking, unblocking and reporting.
 */
package com.m800.sdk.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.m800.sdk.M800SDK;
import com.m800.sdk.WhiteLabel;
import com.m800.sdk.WhiteLabelApp;
import com.m800.sdk.common.M800PacketError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import localserver.AppRunner;
import localserver.xmpp.Peer;

/** S4: finding other users on the server by phone, JID, PIN, location and recommendation; block, report. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WhiteLabelApp.class, instrumentedPackages = WhiteLabelApp.SANDBOX)
public class FindUserJobTest {

    /** What the last call answered: the names (or jid) found, "ok", or the error. */
    private final List<String> answer = new ArrayList<>();

    /**
     * Shared by the location and recommendation searches, and always adds exactly one entry per
     * answer: two matches would read "Dan,Eve" and an empty result reads "".
     */
    private final IM800FindUserManager.FindM800UsersCallback users = new IM800FindUserManager.FindM800UsersCallback() {
        @Override
        public void complete(List<IM800UserProfile> found) {
            List<String> names = new ArrayList<>();
            for (IM800UserProfile user : found) {
                names.add(user.getName());
            }
            answer.add(String.join(",", names));
        }

        @Override
        public void error(M800PacketError error, String description) {
            // The enum constant's name is recorded, so assertions compare against
            // M800PacketError.X.name().
            answer.add(error.name());
        }
    };

    /**
     * Takes the oldest answer off the list. If WhiteLabel.await comes back with nothing recorded,
     * this gives null, so the following assertEquals fails with a mismatch rather than an
     * exception from remove.
     */
    private String await() throws Exception {
        WhiteLabel.await(() -> !answer.isEmpty());
        return answer.isEmpty() ? null : answer.remove(0);
    }

    /**
     * A lookup that finds nobody is recorded as "none", so every complete still adds exactly one
     * entry for await to take.
     */
    private void name(IM800UserProfile user) {
        answer.add(user == null ? "none" : user.getName());
    }

    @Test
    public void usersAreFoundAndBlockedOnTheServer() throws Exception {
        M800SDK sdk = WhiteLabel.start(new AppRunner(), "13900139000", "654321");
        IM800FindUserManager find = sdk.getFindUserManager();
        // The second argument is the display name the lookups must return; both peer numbers
        // differ from the app user's own number.
        Peer dan = Peer.signUp("13700000041", "Dan");
        Peer eve = Peer.signUp("13700000042", "Eve");

        find.findM800UserByPhoneNumberFromServer("13700000041", new IM800FindUserManager.FindM800UserByPhoneNumberCallback() {
            @Override
            public void complete(String phoneNumber, IM800UserProfile user, boolean shouldNotify) {
                name(user);
            }

            @Override
            public void error(String phoneNumber, M800PacketError error, String description) {
                answer.add(error.name());
            }
        });
        // Dan is found by the phone number exactly as he signed up with it, with no country
        // prefix.
        assertEquals("Dan", await());
        // The same callback serves two PIN lookups. The second passes a string that is not a PIN
        // and must arrive through error as INVALID_PARAMETER, not through complete with a null
        // profile.
        IM800FindUserManager.FindM800UserByPinCallback byPin = new IM800FindUserManager.FindM800UserByPinCallback() {
            @Override
            public void complete(String pin, IM800UserProfile user, boolean shouldNotify) {
                name(user);
            }

            @Override
            public void error(String pin, M800PacketError error, String description) {
                answer.add(error.name());
            }
        };
        find.findM800UserByPin(eve.pin(), byPin);
        assertEquals("Eve", await());
        find.findM800UserByPin("no pin", byPin);
        assertEquals(M800PacketError.INVALID_PARAMETER.name(), await());
        find.findM800UserByJIDFromServer(dan.jid(), new IM800FindUserManager.FindM800UserByJIDCallback() {
            @Override
            public void complete(String jid, IM800UserProfile user, boolean shouldNotify) {
                name(user);
            }

            @Override
            public void error(String jid, M800PacketError error, String description) {
                answer.add(error.name());
            }
        });
        assertEquals("Dan", await());

        // Dan is near; Dan knows the app's user and Eve, who is recommended as a mutual friend.
        dan.locate(22.2800, 114.1600);
        find.findM800UsersByLocation(22.2900, 114.1700, users);
        assertEquals("Dan", await());
        dan.subscribe(sdk.getUserJID(), "Ann");
        dan.subscribe(eve.jid(), "Eve");
        // Both subscriptions must be in place before this search; the expected answer holds only
        // Eve, neither Dan himself nor the app's user.
        find.findM800UsersByRecommendation(users, false);
        assertEquals("Eve", await());

        // Reused for both block and unblock, and each success adds "ok".
        IM800FindUserManager.BlockM800UserCallback block = new IM800FindUserManager.BlockM800UserCallback() {
            @Override
            public void success(String jid, boolean isBlock) {
                answer.add("ok");
            }

            @Override
            public void error(String jid, M800PacketError error, String description) {
                answer.add(error.name());
            }
        };
        find.blockM800User(dan.jid(), block);
        assertEquals("ok", await());
        // The blocked state is polled rather than checked once, because the local state can trail
        // the success callback.
        assertTrue(WhiteLabel.await(() -> find.isM800UserBlocked(dan.jid())));
        find.unblockM800User(dan.jid(), block);
        assertEquals("ok", await());
        assertTrue(WhiteLabel.await(() -> !find.isM800UserBlocked(dan.jid())));
        find.reportM800User(eve.jid(), new IM800FindUserManager.ReportM800UserCallback() {
            @Override
            public void success(String jid) {
                answer.add("ok");
            }

            @Override
            public void error(String jid, M800PacketError error, String description) {
                answer.add(error.name());
            }
        });
        assertEquals("ok", await());
        dan.close();
        eve.close();
    }
}
