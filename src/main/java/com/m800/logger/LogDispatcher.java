package com.m800.logger;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

public class LogDispatcher
{

    /**
     * Null until loadFileLogger succeeds. While null, messages go only to logcat.
     */
    public static LoggerProxy proxy = null;

    public static boolean logcatEnabled = true;



    public static boolean loadFileLogger(Context context)
    {
        boolean success = false;

        // check if the file logger is installed
        try
        {
            // Looked up by name so the file logger can be left out of the build. Any failure
            // returns false and leaves proxy unchanged.
            Class<?> fileLoggerClass = Class.forName("com.m800.logger.FileLogger");
            Method method = fileLoggerClass.getDeclaredMethod("createLogger", Context.class);
            proxy = (LoggerProxy) method.invoke(null, context);
            success = true;
        }
        catch (Exception e)
        {
            Log.w("AppLogger", "Cannot load AppFileLogger. Skip it.");
        }

        return success;
    }

    /**
     * -1 is below Log.VERBOSE (2), so every message passes until setLevel is called.
     */
    private static int level = -1;
    // log level values follow android.util.Log, with 100 meaning off


    public static int getLevel()
    {
        return level;
    }

    /**
     * Set log level as one of the following:<br/>
     * - <i>android.util.Log.VERBOSE</i><br/>
     * - <i>android.util.Log.DEBUG</i><br/>
     * - <i>android.util.Log.INFO</i><br/>
     * - <i>android.util.Log.WARN</i><br/>
     * - <i>android.util.Log.ERROR</i><br/>
     * - <i>android.util.Log.ASSERT</i><br/>
     * - <i>100 (off)</i>
     * @param newLevel specifiy the log from one of the above options
     * @throws IllegalArgumentException if the level is not one of the above options
     */
    public static void setLevel(int newLevel)
    {

        // Only 2 to 7 and 100 are accepted. Any other value throws before level or proxy change.
        switch (newLevel)
        {
            case Log.VERBOSE:
            case Log.DEBUG:
            case Log.INFO:
            case Log.WARN:
            case Log.ERROR:
            case Log.ASSERT:
            case 100:
                break;

            default:
                throw new IllegalArgumentException("Invalid log level passed to setLogLevel: " + newLevel);
        }

        level = newLevel;

        // Keeps the file's root level in step with this one. If the file logger is loaded after
        // setLevel, the file keeps the level from its config.
        if (proxy != null) {
            proxy.setLevel(level);
        }

    }

    public static int verbose(String tag, String msg)
    {
        // Null messages are dropped. The result comes from the last sink written: logcat when
        // enabled, otherwise the proxy's 0.
        if (msg != null && getLevel() <= Log.VERBOSE)
        {
            int r = 0;
            if (proxy != null) {
                r = proxy.info(tag, msg);
            }
            if (logcatEnabled)
            {
                r = Log.v(tag, msg);
            }
            return r;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Send a debug log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     * the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static int debug(String tag, String msg) {

        if (msg != null && getLevel() <= Log.DEBUG) {

            int r = 0;
            if (proxy != null) {
                // The proxy has no debug method, so debug messages reach the file at INFO.
                r = proxy.info(tag, msg);
            }
            if (logcatEnabled) {
                r = Log.d(tag, msg);
            }
            return r;

        } else {
            return 0;
        }

    }

    public static int debugThrowable(String tag, String msg, Throwable t)
    {
        // Logs when either msg or t is non-null.
        if ((msg != null || t != null) && getLevel() <= Log.DEBUG)
        {
            int r = 0;
            if (proxy != null) {
                // The proxy's result is discarded here, so this returns 0 when logcat is off.
                proxy.info(tag, msg, t);
            }
            if (logcatEnabled) {
                r = Log.d(tag, msg, t);
            }
            return r;
        }
        else
        {
            return 0;
        }
    }


    public static int info(String tag, String msg) {

        if (msg != null && getLevel() <= Log.INFO) {

            int r = 0;
            if (proxy != null) {
                r = proxy.info(tag, msg);
            }
            if (logcatEnabled) {
                r = Log.i(tag, msg);
            }
            return r;

        } else {
            return 0;
        }

    }



    public static int warn(String tag, String msg) {

        if (msg != null && getLevel() <= Log.WARN)
        {
            int r = 0;
            if (proxy != null) {
                r = proxy.warn(tag, msg);
            }
            if (logcatEnabled)
            {
                r = Log.w(tag, msg);
            }
            return r;

        } else {
            return 0;
        }

    }

    /**
     * Same rules as debugThrowable, at WARN.
     */
    public static int warnThrowable(String tag, String msg, Throwable t)
    {
        if (( msg != null || t != null) && getLevel() <= Log.WARN)
        {
            int r = 0;
            if (proxy != null) {
                proxy.warn(tag, msg, t);
            }
            if (logcatEnabled)
            {
                r = Log.w(tag, msg, t);
            }
            return r;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Send a error log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     * the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static int error(String tag, String msg) {

        if (msg != null && getLevel() <= Log.ERROR) {

            int r = 0;
            if (proxy != null) {
                r = proxy.error(tag, msg);
            }
            if (logcatEnabled) {
                r = Log.e(tag, msg);
            }
            return r;

        } else {
            return 0;
        }
    }

    /**
     * Send a error log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     * the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static int errorThrowable(String tag, String msg, Throwable t)
    {
        if ((msg != null || t != null) && getLevel() <= Log.ERROR)
        {
            int r = 0;
            if (proxy != null)
            {
                r = proxy.error(tag, msg, t);
            }
            if (logcatEnabled) {
                r = Log.e(tag, msg, t);
            }
            return r;
        }
        else
        {
            return 0;
        }
    }

    public static boolean isEnabled() {
        // True while the level is still -1, which means nothing has been set yet.
        return getLevel() != 100;
    }



}
