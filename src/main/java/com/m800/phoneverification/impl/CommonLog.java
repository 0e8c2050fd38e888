/*
 * Static logging facade that filters messages by one process-wide level. Each message that passes
 * goes to an optional LogSink and, when logcatEnabled is true, to Android logcat. The sink always
 * receives the fixed tag "ElvavoCommonLog", whatever tag the caller passes. errorWithCallerInfo
 * also prefixes the thread id and the calling class, method and line. Every method returns the
 * logcat result, or 0 when nothing reaches logcat.
 */
package com.m800.phoneverification.impl;

import android.util.Log;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class CommonLog {
    /**
     * Parses the literal "true", so it is always true, and the level used before setLogLevel is
     * called is Log.VERBOSE.
     */
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    /**
     * When null, messages are not forwarded anywhere except logcat.
     */
    public static CommonLog.LogSink sink = null;
    public static boolean logcatEnabled = true;
    /**
     * -1 means not set; getLogLevel then falls back to a default.
     */
    private static int logLevel = -1;

    /**
     * Accepts the Android Log priorities from VERBOSE to ASSERT, plus 100. Because 100 is above
     * every level checked below, it silences all output. Any other value throws.
     */
    public static void setLogLevel(int value) {
        switch (value) {
            case Log.VERBOSE:
            case Log.DEBUG:
            case Log.INFO:
            case Log.WARN:
            case Log.ERROR:
            case Log.ASSERT:
            case 100:
                logLevel = value;
                return;
            default:
                throw new IllegalArgumentException("Invalid log level passed to setLogLevel: " + value);
        }
    }

    public static int getLogLevel() {
        // Example: unset gives -1, so the result is Log.VERBOSE (2); after setLogLevel(Log.WARN)
        // it returns 5.
        return logLevel == -1 ? (DEBUG ? Log.VERBOSE : 100) : logLevel;
    }

    /**
     * Index 3 of the stack trace is the frame that called errorWithCallerInfo: 0 is this method, 1
     * is buildMessage and 2 is errorWithCallerInfo. Calling buildMessage from any other path would
     * shift which frame is reported.
     */
    private static void appendCallerInfo(StringBuilder builder) {
        Throwable th = new Throwable(); // only used to read the caller's stack frame
        StackTraceElement[] elements = th.getStackTrace();
        builder.append("<").append(android.os.Process.myTid()).append(">");
        builder.append("[");
        if (elements != null && elements.length >= 4) {
            try {
                String className = elements[3].getClassName();
                // Keeps only the simple class name, so "a.b.Foo" becomes "Foo". A name without a
                // dot gives lastIndexOf -1, so the full name is kept.
                builder.append(className, className.lastIndexOf('.') + 1, className.length());
            } catch (IndexOutOfBoundsException e) {
            }
            String methodName = elements[3].getMethodName();
            int line = elements[3].getLineNumber();
            builder.append(".").append(methodName).append(" ").append(line);
        }
        builder.append("]");
    }

    @Nonnull
    private static String buildMessage(@Nullable String message) {
        StringBuilder builder = new StringBuilder();
        appendCallerInfo(builder);
        builder.append(message);
        return builder.toString();
    }

    public static int debug(@Nullable String tag, @Nullable String msg) {
        int result = 0;
        // A message passes when its priority is at or above the level. Example: at level INFO (4),
        // debug (3) fails 4 <= 3 and is dropped.
        if (msg != null && getLogLevel() <= Log.DEBUG) {
            if (sink != null) {
                sink.log("ElvavoCommonLog", msg);
            }
            if (logcatEnabled) {
                result = Log.d(tag, msg);
            }
        }
        return result;
    }

    public static int info(@Nullable String tag, @Nullable String msg) {
        int result = 0;
        if (msg != null && getLogLevel() <= Log.INFO) {
            if (sink != null) {
                sink.log("ElvavoCommonLog", msg);
            }
            if (logcatEnabled) {
                result = Log.i(tag, msg);
            }
        }
        return result;
    }

    public static int errorWithCallerInfo(@Nullable String message) {
        int result = 0;
        if (message != null && getLogLevel() <= Log.ERROR) {
            if (sink != null) {
                sink.logError("ElvavoCommonLog", buildMessage(message));
            }
            if (logcatEnabled) {
                // buildMessage runs separately for the sink and for logcat. Both calls sit at the
                // same stack depth, so they report the same caller.
                result = Log.e("ElvavoCommonLog", buildMessage(message));
            }
        }
        return result;
    }

    public static int error(@Nullable String tag, @Nullable String msg) {
        int result = 0;
        if (msg != null && getLogLevel() <= Log.ERROR) {
            if (sink != null) {
                sink.logError("ElvavoCommonLog", msg);
            }
            if (logcatEnabled) {
                result = Log.e(tag, msg);
            }
        }
        return result;
    }

    public static int errorWithThrowable(@Nullable String tag, @Nullable String msg, @Nullable Throwable tr) {
        int result = 0;
        // Passes when either the message or the throwable is present, so a throwable with a null
        // message is still logged.
        if ((msg != null || tr != null) && getLogLevel() <= Log.ERROR) {
            if (sink != null) {
                sink.log("ElvavoCommonLog", msg, tr);
            }
            if (logcatEnabled) {
                result = Log.e(tag, msg, tr);
            }
        }
        return result;
    }

    /**
     * The int each sink method returns is discarded; only logcat's value is returned to callers.
     */
    public interface LogSink {
        int logError(String tag, String msg);

        int log(String tag, String msg);

        int log(String tag, String msg, Throwable tr);
    }
}
