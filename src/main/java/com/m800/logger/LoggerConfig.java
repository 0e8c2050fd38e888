/*
 * Holds the file logger's settings. Defaults are set in the fields and then overridden from the
 * app's manifest meta-data when the object is built. Each key is read in its own try block, so a
 * value that fails leaves that setting at its default while the rest still load. FileLogger reads
 * the settings through the getters; only the encrypted, directory, logcat and level settings can
 * be overridden.
 */
package com.m800.logger;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

class LoggerConfig {

    private final String encryptedKey = "com.m800.logger.encrypted";
    private final String directoryKey = "com.m800.logger.directory";
    private final String logcatKey = "com.m800.logger.logcat";
    private final String levelKey = "com.m800.logger.level";

    private final Context context;

    private boolean encrypted = true;
    private boolean logcat = false;
    private String directory = "AppLogs";
    private String filePrefix = "App-log";
    private String fileExtension = "log";
    /**
     * Level values follow android.util.Log; 2 means verbose, so with no meta-data everything is
     * logged.
     */
    private int level = 2;

    protected LoggerConfig(Context context) {

        // Keeping the application context rather than the one passed in means this object never
        // holds an Activity.
        this.context = context.getApplicationContext();

        loadMetaData();

    }

    private void loadMetaData() {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info != null && info.metaData != null) {

                if (info.metaData.containsKey(encryptedKey)) {
                    try {
                        // Read as an int, where non-zero means on, or as a boolean. A value of
                        // another type keeps the flag on.
                        encrypted = Integer.valueOf(info.metaData.getInt(encryptedKey, info.metaData.getBoolean(encryptedKey, true) ? 1 : 0)) != 0;
                    } catch (Exception e) {
                    }
                }

                if (info.metaData.containsKey(directoryKey)) {
                    try {
                        directory = info.metaData.getString(directoryKey);
                    } catch (Exception e) {
                    }
                }

                if (info.metaData.containsKey(logcatKey)) {
                    try {
                        // Bundle.getInt returns its default for a value of another type, so a
                        // non-int value such as a boolean leaves logcat off; an int of 1 turns it
                        // on.
                        logcat = Integer.valueOf(info.metaData.getInt(logcatKey, 0)) != 0;
                    } catch (Exception e) {
                    }
                }

                if (info.metaData.containsKey(levelKey)) {
                    try {
                        // Likewise, a non-int level becomes 100, which FileLogger.setLevel maps to
                        // OFF.
                        level = Integer.valueOf(info.metaData.getInt(levelKey, 100));
                    } catch (Exception e) {
                    }
                }
            }
            // Logs the settings in force after the overrides, defaults included.
            Log.d("AppFileLogger", "encrypt:" + encrypted + " directory:" + directory + " level:" + level + " logcat:" + logcat);

        } catch (PackageManager.NameNotFoundException e) {
        } catch (Exception e) {
        }

    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public boolean isLogcatEnabled() {
        return logcat;
    }

    public String getDirectory() {
        return directory;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public String getFilePrefix() {
        return filePrefix;
    }

    public int getLevel() {
        return level;
    }

}
