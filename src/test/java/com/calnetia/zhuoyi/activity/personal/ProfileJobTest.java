/*
 * Edits the second seed account's profile and checks that each change comes back from the server.
 * AppRunner r is a field so that all the helpers share it. photo answers a camera or gallery
 * request the way Android would, and save waits while an upload keeps the same screen on top.
 * document fills in a document screen with its number, expiry and photo, and changePassword waits
 * for the toast that ends a password change. The password is changed and then changed back, so the
 * account ends with its seed password.
 */
package com.calnetia.zhuoyi.activity.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.account.LoginActivity;
import com.calnetia.zhuoyi.view.PopupBottomPics;

import localserver.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

/**
 * The profile of the second seed account, from the launcher: personal info, avatar, two ID
 * documents, and the password (changed, then changed back to the seed's 654321).
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobTest {

    private final AppRunner r = new AppRunner();

    @Test
    public void theServerKeepsWhatTheProfileScreensSend() throws Exception {
        // Camera and storage grants let the photo pickers start their intents instead of asking
        // for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        r.login("13900139000", "654321");
        r.click(R.id.tab_personal);
        assertEquals(ProfileActivity.class, r.click(R.id.pc_myinfo).getClass());

        // Personal info: an empty name is refused; a full one comes back on the profile.
        r.click(R.id.profile_name_main);
        r.type(R.id.last_name, "李");
        r.type(R.id.english_last_name, "li");
        r.type(R.id.english_first_name, "LEI");
        r.click(R.id.save_change_personal_info);
        // With the first name still empty, the save is refused with fill_incompletely.
        assertEquals(text(R.string.fill_incompletely), ShadowToast.getTextOfLatestToast());
        r.type(R.id.first_name, "雷");
        r.click(R.id.sex_male_main);
        assertEquals(ProfileActivity.class, r.click(R.id.save_change_personal_info).getClass());
        r.back();
        r.click(R.id.pc_myinfo);
        // The profile joins the last and first names, and the English names come back with a
        // capital first letter and the rest in lower case.
        assertTrue(r.texts().containsAll(Arrays.asList("李雷", "Li Lei", text(R.string.male))));

        // Avatar from the gallery: its address is kept and the server serves the picture.
        r.click(R.id.profile_avatar_main);
        photo(R.id.goto_gallery);
        assertEquals(ProfileActivity.class, save(R.id.btn_save_avatar).getClass());
        // The avatar address is kept in the same calnetia preferences as the session.
        String avatarUrl = r.top().getSharedPreferences("calnetia", 0).getString("avatarUrl", null);
        try (InputStream in = new URL(avatarUrl).openStream()) {
            // A JPEG file begins with the byte 0xff, so reading it first shows the server serves
            // the uploaded picture.
            assertEquals(0xff, in.read());
        }

        // Two documents, each with its own photo (camera, then gallery), kept by their type.
        document(R.id.profile_passport_main, R.id.passport_number, "E99887766", R.id.passport_expire_main,
                R.id.change_passport_image, R.id.pics_camera, R.id.btn_save_passport);
        document(R.id.profile_hongkong_main, R.id.hongkong_number, "H12345678", R.id.hongkong_expire_main,
                R.id.change_hongkong_image, R.id.pics_gallery, R.id.btn_save_hongkong);
        r.click(R.id.profile_passport_main);
        assertTrue(r.texts().contains("[E99887766]"));
        r.back();
        r.click(R.id.profile_hongkong_main);
        assertTrue(r.texts().contains("[H12345678]"));
        r.back();
        r.click(R.id.profile_taiwan_main);
        // The third document screen must not show the second document's number, so documents are
        // kept by their type.
        assertFalse(r.texts().contains("[H12345678]"));

        // Password: a wrong old one is refused; after the change the old one no longer logs in and
        // the new one does. Then it is changed back.
        r.back();
        r.back();
        r.click(R.id.pc_setting);
        r.click(R.id.setting_change_password);
        // A wrong old password yields the failure toast and leaves the screen open for the real
        // change.
        assertEquals(text(R.string.changing_failed_and_password_wrong), changePassword("111111", "abc123"));
        assertEquals(text(R.string.changing_successfully_and_relogin), changePassword("654321", "abc123"));
        // A successful change logs the user out to the login screen.
        assertEquals(LoginActivity.class, r.top().getClass());
        r.type(R.id.login_phone, "13900139000");
        r.type(R.id.login_password, "654321");
        // The old password now fails, and the login screen stays on top.
        assertEquals(LoginActivity.class, r.click(R.id.login).getClass());
        r.login("13900139000", "abc123");
        r.click(R.id.tab_personal);
        r.click(R.id.pc_setting);
        r.click(R.id.setting_change_password);
        // Changing back leaves the account with its seed password, and the final login proves it.
        changePassword("abc123", "654321");
        r.login("13900139000", "654321");
    }

    private String changePassword(String old, String next) throws Exception {
        r.type(R.id.old_password, old);
        r.type(R.id.new_password, next);
        // The new password is typed into both new fields, so the pair always matches.
        r.type(R.id.new_re_password, next);
        // The reply comes later, so the toast count is noted before the click. The loop then
        // follows the top screen at most 50 times until a new toast shows. If none shows, the
        // method returns whatever toast came last.
        int toasts = ShadowToast.shownToastCount();
        r.click(R.id.save_change_password);
        for (int i = 0; i < 50 && ShadowToast.shownToastCount() == toasts; i++) {
            r.follow(r.top());
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps a save button whose upload starts on a thread of its own; returns the next screen. */
    private Activity save(int button) throws Exception {
        Activity screen = r.top();
        r.click(button);
        // Up to 50 follows of the old screen let the upload thread finish and the screen close. If
        // it never closes, the old screen is returned and the caller's class assertion fails.
        for (int i = 0; i < 50 && r.top() == screen; i++) {
            r.follow(screen);
        }
        return r.top();
    }

    /** From the profile: fills in a document, takes its photo through the picker and saves. */
    private void document(int row, int number, String value, int expire, int image, int source, int save)
            throws Exception {
        r.click(row);
        r.type(number, value);
        r.click(expire);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month argument of updateDate counts from zero, so 5 is shown as 06 in the date text
        // checked below.
        picker.updateDate(2030, 5, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.settle();
        // Tapping the image opens the PopupBottomPics chooser, and photo then presses its camera
        // or gallery button.
        assertEquals(PopupBottomPics.class, r.click(image).getClass());
        photo(source);
        // The number and the expiry are checked on screen before saving.
        assertTrue(r.texts().contains("[" + value + "]"));
        assertTrue(r.texts().contains("2030-06-30"));
        assertEquals(ProfileActivity.class, save(save).getClass());
    }

    /**
     * Taps the camera or gallery button of the resumed screen and answers as Android does: the
     * camera writes its picture where EXTRA_OUTPUT asks, the gallery returns the picture's uri.
     */
    private void photo(int button) throws Exception {
        Activity screen = r.top();
        r.view(button).performClick();
        // The request is peeked, not taken, so its intent can be used to match the result sent
        // back.
        ShadowActivity.IntentForResult request = shadowOf(screen).peekNextStartedActivityForResult();
        r.follow(screen);
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A camera request carries EXTRA_OUTPUT; the picture is written there and no data intent
        // is returned. A gallery request has no EXTRA_OUTPUT, so the picture goes to the cache dir
        // and its uri becomes the data.
        File file = output != null ? new File(output.getPath())
                : new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        // A solid blue picture of 320 by 240 pixels, saved as a JPEG at quality 90, is written to
        // the chosen file.
        Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent data = output != null ? null : new Intent().setData(Uri.fromFile(file));
        // receiveResult delivers RESULT_OK for the request, matched by its intent, and the
        // following follow runs the screen's handling of it.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, data);
        r.follow(screen);
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
