// The start command (README), written from the app's manifest and screens: starts the local
// servers, launches the manifest's launcher activity under Robolectric, follows the activities it
// starts as Android would, and prints the screen it reaches with its visible texts. Given an
// account the server holds, it types phone and password into the login screen, logs in and prints
// the screen that follows (the main screen):
//   mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Dphone=13800138000 -Dpassword=123456]
// -Dsettle=MS sets the longest each screen is given for its requests (default 5000).
// No Test in the name, so surefire runs it only when asked to.
package localserver;

import android.app.Activity;
import android.app.Dialog;

import com.m800.sdk.M800SDK;
import com.m800.sdk.common.M800ManagementImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Start {

    private String lastToast;

    @Test
    public void start() throws Exception {
        AppRunner runner = new AppRunner();
        print(runner.launch(), runner);
        String phone = System.getProperty("phone");
        String password = System.getProperty("password");
        if (phone == null || password == null) {
            return;
        }
        System.out.println("login as " + phone);
        print(runner.login(phone, password), runner);
        // The SDK session the login started (signup, then connect), once it is up or given up on.
        // The channel turns the app's connect away while the signup's own connection winds down;
        // a push asks again then (JPushMessageReceiver), as this does.
        boolean connected = AppRunner.await(() -> M800SDK.getInstance().getManagement().isConnected(), 5000);
        for (int i = 0; i < 3 && !connected; i++) {
            M800SDK.getInstance().getManagement().connect();
            connected = AppRunner.await(() -> M800SDK.getInstance().getManagement().isConnected(), 5000);
        }
        System.out.println("sdk: " + (M800SDK.getInstance().hasUserSignedUp() ? "signed up as " + M800SDK.getInstance().getUserJID()
                : "not signed up") + ", " + (connected ? "connected to " : "not connected to ")
                + M800ManagementImpl.server.host + ":" + M800ManagementImpl.server.port);
    }

    private void print(Activity screen, AppRunner runner) {
        System.out.println("screen: " + screen.getClass().getName());
        for (String text : runner.texts()) {
            System.out.println("  " + text);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            List<String> texts = AppRunner.texts(dialog.getWindow().getDecorView());
            System.out.println("dialog: " + String.join(" | ", texts));
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            System.out.println("toast: " + toast);
            lastToast = toast;
        }
    }
}
