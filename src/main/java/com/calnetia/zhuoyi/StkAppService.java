/*
 * Runs a service on its own looper thread and reads SIM toolkit menus from command objects through
 * reflection. onStartCommand waits until that thread has created its handler, then turns each
 * intent's extras into a handler message keyed by the OP_* code. For a command message the handler
 * takes the menu items and title from the command and publishes them in static fields. When the
 * title contains the marker text, it derives a version string and saves it as "sim_ver" in the
 * "calnetia" preferences if the value has changed. Response messages go to handleCmdResponse.
 */
package com.calnetia.zhuoyi;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.calnetia.zhuoyi.util.LogUtils;
import com.calnetia.zhuoyi.util.StringUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class StkAppService extends Service implements Runnable {

    private static String TAG = "StkAppService";
    /**
     * Static so other code can read it without a service instance; it stays empty until a command
     * arrives whose menu title contains the marker.
     */
    public static String stkVer = "";
    private static final String INPUT_ACTIVITY_NAME = "com.android.stk.StkInputActivity";
    private static final String MENU_ACTIVITY_NAME = "com.android.stk.StkMenuActivity";
    private static final String PACKAGE_NAME = "com.android.stk";
    public static String title;
    public static String menuStr;
    public List<Object> stkMenu;

    public static final String CMD_MSG = "cmd message";

    private Context mContext = null;
    private Object mCurrentCmd = null;
    private String lastSelectedItem = null;
    private boolean mMenuIsVisibile = false;
    private boolean responseNeeded = true;
    private boolean mCmdInProgress = false;

    /* package */ static StkAppService sInstance = null;

    /**
     * Extras key for the operation code. onStartCommand ignores intents whose code is not one of
     * OP_CMD through OP_BOOT_COMPLETED.
     */
    public static final String OPCODE = "op";
    public static final int OP_CMD = 1;
    public static final int OP_RESPONSE = 2;

    static final int OP_LAUNCH_APP = 3;
    static final int OP_END_SESSION = 4;
    static final int OP_BOOT_COMPLETED = 5;
    private static final int OP_DELAYED_MSG = 6;

    public static final String RES_ID = "response id";
    public static final String MENU_SELECTION = "menu selection";
    public static final String INPUT = "input";
    public static final String HELP = "help";
    public static final String CONFIRMATION = "confirm";

    public static final int RES_ID_MENU_SELECTION = 11;
    static final int RES_ID_INPUT = 12;
    static final int RES_ID_CONFIRM = 13;
    static final int RES_ID_DONE = 14;
    static final int RES_ID_BACKWARD = 21;
    static final int RES_ID_END_SESSION = 22;
    static final int RES_ID_TIMEOUT = 20;
    static final int RES_ID_EXIT = 23;

    private NotificationManager mNotificationManager = null;
    private static final int STK_NOTIFICATION_ID = 333;

    private Object mStkService;
    private Method StkService_onCmdResponse;

    @Override
    public void onCreate() {

        // The handler is created inside run on this new thread, so mServiceHandler is null until
        // that thread starts. Callers must use waitForLooper before touching it.
        Thread serviceThread = new Thread(null, this, "Stk App Service");
        serviceThread.start();
        // Save the context.
        mContext = getBaseContext();
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        sInstance = this;

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int retVal = super.onStartCommand(intent, flags, startId);

        waitForLooper();

        // onStart() method can be passed a null intent
        if (intent == null) {
            return retVal;
        }

        Bundle args = intent.getExtras();
        if (args == null) {
            return retVal;
        }

        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = args.getInt(OPCODE);
        // OP_CMD carries a parcelable under CMD_MSG, OP_RESPONSE passes the whole extras bundle,
        // and codes 3 to 5 carry no payload.
        switch (msg.arg1) {
            case OP_CMD:
                msg.obj = args.getParcelable(CMD_MSG);
                break;
            case OP_RESPONSE:
                msg.obj = args;
                break;
            case OP_LAUNCH_APP:
            case OP_END_SESSION:
            case OP_BOOT_COMPLETED:
                break;
            default:
                return retVal;
        }
        mServiceHandler.sendMessage(msg);
        return retVal;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    @Override
    public void onDestroy() {
        // Waits until the looper exists so that quit is not called on a null field.
        waitForLooper();
        mServiceLooper.quit();
    }

    @Override
    public void run() {
        // The handler is constructed after prepare, so it is bound to this thread's looper. loop
        // then blocks until onDestroy calls quit.
        Looper.prepare();

        mServiceLooper = Looper.myLooper();
        mServiceHandler = new ServiceHandler();

        Looper.loop();
    }

    /**
     * Volatile because these are written on the service thread and polled from the main thread.
     */
    private volatile Looper mServiceLooper;
    private volatile ServiceHandler mServiceHandler;

    private final class ServiceHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            int opcode = msg.arg1;
            Object obj;
            LogUtils.i("opcode " + opcode);
            switch (opcode) {
                case OP_CMD:
                    mCurrentCmd = msg.obj;

                    try {
                        Class cmd = mCurrentCmd.getClass();
                        // The result is discarded. The call only requires the command class to
                        // have getCmdType; if it is missing, an exception ends processing of this
                        // command.
                        cmd.getMethod("getCmdType");

                        Method getmenu = cmd.getMethod("getMenu");
                        if (getmenu != null) {
                            obj = getmenu.invoke(mCurrentCmd);
                            // Reads the public fields items and title from the object that getMenu
                            // returns.
                            Field f = obj.getClass().getField("items");
                            Field f2 = obj.getClass().getField("title");

                            // Each item's toString is appended followed by a comma, so items A and
                            // B give "A,B,".
                            menuStr = "";
                            stkMenu = (List<Object>) f.get(obj);
                            for (Object item : stkMenu) {
                                menuStr += item.toString() + ",";
                            }

                            title = ((String) f2.get(obj));

                            // The check is case-sensitive. For example, the title "yi V2 roaming"
                            // becomes " V2 roaming" after removing "yi", then " V2 " after
                            // removing "roaming", then "v2" after removing spaces and lowercasing.
                            if (!StringUtils.isEmpty(title) && title.contains("yi")) {
                                stkVer = title;
                                stkVer = stkVer.replace("yi", "");
                                stkVer = stkVer.replace("roming", "");
                                stkVer = stkVer.replace("roaming", "");
                                stkVer = stkVer.replace(" ", "").toLowerCase();
                                SharedPreferences preferences = getSharedPreferences("calnetia", MODE_PRIVATE);
                                // Preferences are written only when the value changes. With no
                                // stored value, the default is "v1", so a derived "v1" is not
                                // saved.
                                String sim_ver = preferences.getString("sim_ver", "v1");
                                if(!sim_ver.equals(stkVer)){
                                    SharedPreferences.Editor etor = preferences.edit();
                                    etor.putString("sim_ver", stkVer);
                                    etor.apply();
                                }
                            }

                            obj.getClass().getName();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    break;
                case OP_RESPONSE:
                    handleCmdResponse((Bundle) msg.obj);
                    // The flag is reset to true after each response has been handled.
                    responseNeeded = true;
                    break;
                case OP_LAUNCH_APP:
                    break;
                case OP_END_SESSION:
                    handleSessionEnd(msg.obj);
                    break;
                case OP_BOOT_COMPLETED:
                    break;
            }

        }
    }


    /**
     * Polls every 100 ms while holding the service's monitor. Interrupts are swallowed and the
     * loop keeps waiting.
     */
    private void waitForLooper() {
        while (mServiceHandler == null) {
            synchronized (this) {
                try {
                    wait(100);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    private enum InitiatedByUserAction {
        yes,
        unknown,
    }


    private void handleSessionEnd(Object obj) {
    }

    private void handleCmd(Object cmdMsg) {
    }

    private void handleCmdResponse(Bundle args) {
        boolean help = args.getBoolean(HELP, false);
        int id = args.getInt(RES_ID);
        // Stays -1 unless the response id is RES_ID_MENU_SELECTION, in which case it takes the
        // selected item from MENU_SELECTION.
        int input = -1;

        switch (id) {
            case RES_ID_MENU_SELECTION:
                input = args.getInt(MENU_SELECTION);
                break;
        }
    }
}
