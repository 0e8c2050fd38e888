/*
 * Runs one job test against a logged-in app. It builds StkAppService directly and feeds it
 * SET_UP_MENU commands, built by reflection from the platform's internal SIM toolkit classes. It
 * checks the version the service takes from the menu title, both in the service's static field and
 * in the app's preferences. It then sends connectivity broadcasts to the manifest's receiver and
 * counts the toasts that follow.
 */
package com.calnetia.zhuoyi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcelable;

import com.android.internal.telephony.cat.AppInterface;
import com.android.internal.telephony.cat.CatCmdMessage;
import com.android.internal.telephony.cat.CommandDetails;
import com.android.internal.telephony.cat.CommandParams;
import com.android.internal.telephony.cat.Item;
import com.android.internal.telephony.cat.Menu;

import localserver.AppRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;

/**
 * With the app started, the SIM toolkit service reads the SIM's version from the menu the
 * system hands it, and a lost network is told.
 */
@RunWith(RobolectricTestRunner.class)
public class SimToolkitJobTest {

    @After
    public void forgetTheSim() {
        // stkVer is static, so without this reset the next test in the same JVM would start with
        // this test's version.
        StkAppService.stkVer = "";
    }

    @Test
    public void theSimVersionComesFromTheMenuAndALostNetworkIsTold() throws Exception {
        // Logs in through AppRunner before the service is built, so the service starts inside a
        // running, logged-in app.
        new AppRunner().login("13800138000", "123456");
        Application app = RuntimeEnvironment.getApplication();
        // create runs only onCreate; each command arrives later through handMenu's startCommand.
        ServiceController<StkAppService> stk = Robolectric.buildService(StkAppService.class).create();

        // Another SIM's menu leaves the version unknown; the yi roaming SIM's gives it.
        handMenu(stk, "SIM卡应用");
        // A title without the expected marker leaves the version empty.
        assertEquals("", StkAppService.stkVer);
        handMenu(stk, "yi roaming V1.2");
        // The expected value is v1.2 in lower case, although the title has V1.2.
        assertEquals("v1.2", StkAppService.stkVer);
        assertEquals("v1.2", app.getSharedPreferences("calnetia", 0).getString("sim_ver", null));
        stk.destroy();

        // The manifest's receiver tells of a lost network only.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Counts toasts before the broadcast; with Robolectric's default active network the
        // receiver must add none.
        int toasts = ShadowToast.shownToastCount();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppRunner.settle();
        assertEquals(toasts, ShadowToast.shownToastCount());
        // Makes a disconnected Wi-Fi network the active one, so the next broadcast must leave the
        // app's unable-to-connect text as the latest toast.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppRunner.settle();
        assertEquals(app.getString(R.string.unable_to_connect_network), ShadowToast.getTextOfLatestToast());
    }

    /** Starts the service with a SET_UP_MENU command as the system's SIM toolkit sends it. */
    private static void handMenu(ServiceController<StkAppService> stk, String title) throws Exception {
        // These command classes have no public constructors, so theirs are opened by reflection;
        // SelectItemParams is loaded by name because this package cannot refer to it.
        Constructor<CommandDetails> details = CommandDetails.class.getDeclaredConstructor();
        details.setAccessible(true);
        CommandDetails command = details.newInstance();
        command.typeOfCommand = AppInterface.CommandType.SET_UP_MENU.value();
        Menu menu = new Menu();
        menu.title = title;
        // The menu gets a single item, with id 1.
        menu.items.add(new Item(1, "一键收信"));
        Constructor<?> params = Class.forName("com.android.internal.telephony.cat.SelectItemParams")
                .getDeclaredConstructor(CommandDetails.class, Menu.class, boolean.class);
        params.setAccessible(true);
        Constructor<CatCmdMessage> message = CatCmdMessage.class.getDeclaredConstructor(CommandParams.class);
        message.setAccessible(true);
        Parcelable cmd = message.newInstance(params.newInstance(command, menu, false));
        // The command travels as a Parcelable extra, with start flags 0 and start id 1.
        stk.withIntent(new Intent().putExtra(StkAppService.OPCODE, StkAppService.OP_CMD)
                .putExtra(StkAppService.CMD_MSG, cmd)).startCommand(0, 1);
        // Waits up to 100 × 20 ms = 2 s for StkAppService.title to become this title, ending
        // quietly on timeout and leaving the caller's assertions to show the failure.
        for (int i = 0; i < 100 && !title.equals(StkAppService.title); i++) {
            Thread.sleep(20);
        }
    }
}
