/*
 * Sets the name and email through the account manager and checks that a malformed email is refused
 * while the stored values stay. It reads the values back through another user's view of the
 * profile on the server. It then uploads a small PNG as the profile image and downloads it from
 * the returned URL to compare bytes. After each call, await clears the single answer slot, waits
 * for a callback to fill it, and returns what was filled.
 */
package com.m800.sdk.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.m800.sdk.M800SDK;
import com.m800.sdk.WhiteLabel;
import com.m800.sdk.WhiteLabelApp;
import com.m800.sdk.common.M800PacketError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import localserver.AppRunner;
import localserver.xmpp.Peer;

/** S2: the account profile (IM800AccountManager) as the server keeps it and another user reads it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WhiteLabelApp.class, instrumentedPackages = WhiteLabelApp.SANDBOX)
public class AccountJobTest {

    /** What a profile call answered: "ok", "ok <url>" or the error. */
    private final String[] answer = new String[1];

    /**
     * Shared by every name and email call; complete writes "ok" and error writes the constant's
     * name into the single slot.
     */
    private final IM800AccountManager.UpdateUserProfileCallback callback = new IM800AccountManager.UpdateUserProfileCallback() {
        @Override
        public void complete() {
            answer[0] = "ok";
        }

        @Override
        public void error(M800PacketError error, String description) {
            answer[0] = error.name();
        }
    };

    /**
     * Returns the slot's content, or null if WhiteLabel.await comes back with nothing filled in.
     */
    private String await() throws Exception {
        answer[0] = null;
        WhiteLabel.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answer[0] != null;
            }
        });
        return answer[0];
    }

    @Test
    public void profileGoesToTheServerAndTheImageToTheFileServer() throws Exception {
        M800SDK sdk = WhiteLabel.start(new AppRunner(), "13900139000", "654321");
        IM800AccountManager account = sdk.getAccountManager();
        Peer peer = Peer.signUp("13700000021", "Reader");

        account.setName("Ann Lee", callback);
        assertEquals("ok", await());
        account.setEmailAddress("ann@example.com", callback);
        assertEquals("ok", await());
        // The malformed address answers INVALID_PARAMETER. The getters below show the earlier name
        // and email are kept.
        account.setEmailAddress("ann-at-example", callback);
        assertEquals(M800PacketError.INVALID_PARAMETER.name(), await());
        assertEquals("Ann Lee", account.getName());
        assertEquals("ann@example.com", account.getEmailAddress());
        // The profile as the server holds it, read by the peer and keyed by the full property
        // names.
        Map<String, String> held = peer.profile(sdk.getUserJID());
        assertEquals("Ann Lee", held.get("com.elvavo.user.profile.name"));
        assertEquals("ann@example.com", held.get("com.elvavo.user.profile.email"));

        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
        // A 4×3 RGB image is written as a PNG into the cache directory; its file bytes are what
        // the file server must hand back.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", image);
        // Only complete and error fill the answer. The transfer progress callbacks are left empty,
        // so progress is not checked.
        account.setProfileImage(image, new IM800AccountManager.UpdateUserProfileMediaSourceCallback() {
            @Override
            public void transferStarted(String fileName, long fileSize) {
            }

            @Override
            public void transferred(long bytesTransferred, long totalBytes) {
            }

            @Override
            public void transferFinished(int resultCode, String url, String resultString) {
            }

            @Override
            public void transferFailed(int errorCode, String errorMessage) {
            }

            @Override
            public void complete(int resultCode, String url, String resultString) {
                answer[0] = "ok " + url;
            }

            @Override
            public void error(M800PacketError error, String description, int resultCode, String resultString) {
                answer[0] = error.name();
            }
        });
        String answered = await();
        // The URL passed to complete must be the same one the manager then reports as the profile
        // image URL.
        assertEquals("ok " + account.getProfileImageUrl(), answered);
        // Downloads from that URL and requires the same bytes as the file on disk.
        try (InputStream in = new URL(account.getProfileImageUrl()).openStream()) {
            assertArrayEquals(Files.readAllBytes(image.toPath()), in.readAllBytes());
        }
        peer.close();
    }
}
