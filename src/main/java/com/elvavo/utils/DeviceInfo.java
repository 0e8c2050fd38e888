/*
 * Reads device and network details from Android system services, build constants and sysfs for the
 * given Context. The getters are mostly independent lookups; getDeviceId instead walks four
 * identifier sources in order (Android ID, build serial, IMEI, SIM serial) and remembers in the
 * class-wide deviceIdStrategy which source last succeeded, so later calls on any instance start
 * from it. Lookups that check READ_PHONE_STATE return null or an empty string when the permission
 * is missing.
 */
package com.elvavo.utils;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.elvavo.ElvavoLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DeviceInfo {
    private Context context;
    /**
     * Index of the identifier source getDeviceId tries next: 0 Android ID, 1 serial, 2 IMEI, 3 SIM
     * serial, 4 meaning all failed. It is static and only touched while holding the
     * DeviceInfo.class lock.
     */
    private static int deviceIdStrategy = 0;

    public DeviceInfo(@Nonnull Context context) {
        this.context = context;
    }

    public String getNetworkMcc() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The operator string is the 3-digit MCC followed by the MNC, e.g. "310260" gives MCC
        // "310"; a string shorter than three characters, such as an empty one with no network,
        // yields null.
        String mccMnc = telephonyManager.getNetworkOperator();
        ElvavoLog.info("DeviceInfo", "Network Operator is:" + mccMnc);
        return (mccMnc != null && mccMnc.length() >= 3) ? mccMnc.substring(0, 3) : null;
    }

    public String getNetworkMnc() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String mccMnc = telephonyManager.getNetworkOperator();
        // substring(3) takes everything after the MCC, so the MNC may be two or three digits, and
        // a string of exactly three characters gives an empty MNC.
        return (mccMnc != null && mccMnc.length() >= 3) ? mccMnc.substring(3) : null;
    }

    public String getSimMcc() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String mccMnc = telephonyManager.getSimOperator();
        return (mccMnc != null && mccMnc.length() >= 3) ? mccMnc.substring(0, 3) : null;
    }

    public String getSimMnc() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String mccMnc = telephonyManager.getSimOperator();
        return (mccMnc != null && mccMnc.length() >= 3) ? mccMnc.substring(3) : null;
    }

    public String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        // The manufacturer is prefixed only when the model does not already start with it, e.g.
        // "Maker" and "Z1" give "Maker Z1", while model "Maker Z1" stays unchanged.
        if (!model.startsWith(manufacturer)) {
            model = manufacturer + " " + model;
        }
        return model;
    }

    @Nonnull
    public String getDeviceId() {
        String deviceId = "";

        synchronized (DeviceInfo.class) {
            // A previous call that exhausted all sources left the index at 4; resetting it makes
            // this call start over from the Android ID instead of skipping the loop and returning
            // an empty string.
            if (deviceIdStrategy >= 4) {
                deviceIdStrategy = 0;    // reset for re-get deviceId
            }

            // The loop begins at the source that last succeeded, so earlier sources are not
            // retried; every rejected source advances the shared index for all later calls until
            // all four have failed.
            while (deviceIdStrategy < 4) {
                switch (deviceIdStrategy) {
                    case 0:
                        deviceId = getAndroidId(context);
                        break;
                    case 1:
                        deviceId = getSerialNumber();
                        break;
                    case 2:
                        deviceId = getImei(context);
                        break;
                    case 3:
                        deviceId = getSimSerialNumber(context);
                        break;
                    default:
                        ElvavoLog.wtf("Not defined way to get device ID! : " + deviceIdStrategy);
                        break;
                }

                deviceId = deviceId.trim();
                // A candidate is accepted only when longer than one character after trimming and
                // accepted by ElvavoSimpleCrypto.isSecretValid; the source helpers never return
                // null, so trim is always safe to call.
                if (deviceId.length() > 1 && ElvavoSimpleCrypto.isSecretValid(deviceId))
                    break;

                deviceIdStrategy++;
                ElvavoLog.debug("Retry to look for correct device ID : " + deviceIdStrategy);
            }

        }

        // the device ID itself is not written to the log
        ElvavoLog.debug("Device ID length:" + deviceId.length());
        // Empty when none of the four sources gave an accepted value.
        return deviceId;
    }

    @Nullable
    public String getPhoneNumber() {
        String phoneNumber = null;
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            phoneNumber = (telephonyManager == null) ? null : telephonyManager.getLine1Number();
        }

        return phoneNumber;
    }

    @SuppressWarnings("deprecation")
    public String getScreenSize() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();

        try {
            // getSize is called reflectively; if the lookup or call fails, the deprecated getWidth
            // and getHeight fill the point, and the result reads like "1080x1920".
            Display.class.getMethod("getSize", Class.forName("android.graphics.Point"))
                    .invoke(display, point);
        } catch (Exception e) {
            point.x = display.getWidth();
            point.y = display.getHeight();
        }

        return point.x + "x" + point.y;
    }

    public static float getCpuMaxFrequency() {
        float ret = 0;
        // Any read or parse failure is logged and the method returns 0.
        final String CPU_PATH = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
        try {
            ret = (float) readIntFromFile(CPU_PATH);
        } catch (Exception e) {
            ElvavoLog.error("get CPU Clock error", e);
        }
        return ret;
    }

    public float getAvailableMemory() {

        float ret = 0;
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            // availMem is a byte count widened to float; if the service call throws, 0 is
            // returned.
            ret = (float) memoryInfo.availMem;
        } catch (Exception e) {
            ElvavoLog.error("get Ram Size error", e);
        }

        return ret;
    }

    public static String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    public static String getPlatformName() {
        return "com.elvavo.platform.android";
    }

    private static int readIntFromFile(String filePath) throws Exception {
        int ret = 0;
        try {
            // Runs cat as a child process and parses its whole output as an int; empty or
            // non-numeric output makes parseInt throw, and every failure is rethrown wrapped in a
            // plain Exception.
            ProcessBuilder builder = new ProcessBuilder("/system/bin/cat", filePath);
            Process p = builder.start();
            String value = readStreamAsString(p.getInputStream());
            ret = Integer.parseInt(value);
        } catch (Exception e) {
            throw new Exception(e);
        }
        return ret;
    }

    private static String readStreamAsString(InputStream is) throws IOException {
        StringBuilder b = new StringBuilder();
        Scanner sc = new Scanner(is);
        // Lines are joined without separators, so multi-line output becomes one string before
        // parsing.
        while (sc.hasNextLine()) {
            b.append(sc.nextLine());
        }
        sc.close();
        return b.toString();
    }

    @Nonnull
    protected static String getAndroidId(Context context) {
        // A null or empty ANDROID_ID both become "", which keeps the @Nonnull contract getDeviceId
        // relies on.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(androidId)) {
            return "";
        } else {
            return androidId;
        }
    }

    @Nonnull
    protected static String getSerialNumber() {
        if (!TextUtils.isEmpty(android.os.Build.SERIAL)) {
            return android.os.Build.SERIAL;
        }
        return "";
    }

    @Nonnull
    protected static String getImei(Context context) {
        // Without the permission, a TelephonyManager or a non-empty IMEI, the empty string is
        // returned so getDeviceId moves to the next source.
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                final String androidId = telephonyManager.getDeviceId();
                if (!TextUtils.isEmpty(androidId)) {
                    return androidId;
                }
            }
        }

        return "";
    }

    @Nonnull
    protected static String getSimSerialNumber(Context context) {
        // Same fallback as getImei: any missing permission, service or value gives "".
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                final String androidId = telephonyManager.getSimSerialNumber();
                if (!TextUtils.isEmpty(androidId)) {
                    return androidId;
                }
            }
        }

        return "";
    }
}
