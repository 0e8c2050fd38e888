/*
 * Routes each log call to up to three sinks in a fixed order: the optional fileLogger, then the
 * delegate (an Slf4jLogger or null), then android.util.Log when enabled is true. Every public
 * method first checks its input against getLogLevel, then writes. It returns the android.util.Log
 * result, or 0 when the call is filtered or Android logging is off. Untagged overloads use the tag
 * "ElvavoCommonLog" and run the text through formatMessage, which walks the stack to prefix the
 * thread id and the caller. The alias methods near the end only forward, and a nested class
 * implements de.measite.smack.a by writing to the delegate.
 */
package com.elvavo;

import android.util.Log;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utility methods that write logs to LogCat, to an optional file logger and to an SLF4J delegate
 * depending on the configuration of the environment
 */
public final class ElvavoLog {
    /**
     * Extra sink that every ElvavoLog call also writes to. It defaults to the SLF4J logger and is
     * null when SLF4J is absent, so every use checks for null.
     */
    public interface LogDelegate {
        int verbose(String tag, String msg);

        int info(String tag, String msg, Throwable tr);

        int info(String tag, String msg);

        int debug(String tag, String msg, Throwable tr);

        int debug(String tag, String msg);

        int warn(String tag, String msg, Throwable tr);

        int warn(String tag, String msg);

        int error(String tag, String msg, Throwable tr);

        int error(String tag, String msg);
    }

    /**
     * Sink for the file logger; it has only info, warn and error, so verbose and debug calls reach
     * it through info and wtf calls through error.
     */
    public interface LogWriter {
        int info(String tag, String msg);

        int info(String tag, String msg, Throwable tr);

        int warn(String tag, String msg);

        int warn(String tag, String msg, Throwable tr);

        int error(String tag, String msg);

        int error(String tag, String msg, Throwable tr);
    }

    /**
     * Whether logs are also written with {@link android.util.Log}. The file logger and the delegate
     * are not affected by this flag. Default is true.
     */
    public static boolean enabled = true;

    /**
     * {@link com.elvavo.ElvavoLog.LogWriter} implementation to support writing to log file.
     * No file logging will be recorded if this value is not set
     */
    public static LogWriter fileLogger = null;

    /**
     * Assigned once at class load and not reassigned anywhere in this class, so the null checks in
     * each method are the only guard needed.
     */
    private static LogDelegate delegate = Slf4jLogger.createLogger();

    /**
     * VERBOSE to ASSERT use the same numbers as the android.util.Log priorities, and a call logs
     * when getLogLevel() is at most its own level; SUPPRESS is above all of them, so it fails
     * every check.
     */
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    public static final int ASSERT = 7;
    public static final int SUPPRESS = 100;

    /**
     * -1 means never set; getLogLevel reports it as SUPPRESS, so no method logs anything until
     * setLogLevel is called.
     */
    private static int logLevel = -1;

	/**
     * Accepted log levels are as follows:
     *
     * VERBOSE = 2;
     * DEBUG = 3;
     * INFO = 4;
     * WARN = 5;
     * ERROR = 6;
     * ASSERT = 7; // WTF
     * SUPPRESS = 100;
     *
     * @throws IllegalArgumentException if the level is not one of the above
     */
    public static void setLogLevel(int logLevel) {

        // Only the seven constants pass; for example setLogLevel(4) stores INFO, after which info,
        // warn, error and wtf calls log while debug and verbose are dropped, and setLogLevel(1)
        // throws.
        switch (logLevel) {
            case VERBOSE:
            case DEBUG:
            case INFO:
            case WARN:
            case ERROR:
            case ASSERT:
            case SUPPRESS:break;
            default:
                throw new IllegalArgumentException("Invalid log level passed to setLogLevel: " + logLevel);
        }

        // Read back only through getLogLevel; nothing here resets it to the unset value -1.
        ElvavoLog.logLevel = logLevel;
    }

    static {
        // Runs when the class loads and stores a new Smack log sink in de.measite.smack.b.a.
        de.measite.smack.b.a = new SmackLog();
    }

    /**
     * Not instantiated; the Smack log sink is {@link SmackLog}.
     */
    private ElvavoLog() {}

    public static int getLogLevel() {
        return (logLevel == -1 ? SUPPRESS : logLevel);
    }

    /**
     * @param tr a throwable
     * @return a string containing the stack trace of that throwable
     */
    public static String getStackTraceString(Throwable tr) {
        return Log.getStackTraceString(tr);
    }

    public static int verbose(@Nullable String msg) {
        // The level test runs before any formatting, so a filtered call walks no stack; a null
        // message is dropped even at VERBOSE.
        if (null != msg && getLogLevel() <= VERBOSE) {
            if (fileLogger != null) {
                // Overloads without a tag use "ElvavoCommonLog" and prefix caller info. Overloads
                // with a tag pass the message through unchanged.
                fileLogger.info("ElvavoCommonLog", formatMessage(msg));
            }
            if (null != delegate) {
                delegate.verbose("ElvavoCommonLog", formatMessage(msg));
            }
            if (enabled) {
                // Each sink gets its own formatMessage call, so the stack is walked up to three
                // times per untagged call, always finding the same caller frame.
                return Log.v("ElvavoCommonLog", formatMessage(msg));
            }
        }
        // Also returned when the file logger or delegate did write but Android logging is
        // disabled.
        return 0;
    }

    public static int verbose(@Nullable String tag, @Nullable String msg) {
        if (null != msg && getLogLevel() <= VERBOSE) {
            if (fileLogger != null) {
                fileLogger.info(tag, msg);
            }
            if (null != delegate) {
                delegate.verbose(tag, msg);
            }
            if (enabled) {
                return Log.v(tag, msg);
            }
        }
        return 0;
    }

    public static int logInfo(@Nullable String msg) {
        if (null != msg && getLogLevel() <= INFO) {
            if (fileLogger != null) {
                fileLogger.info("ElvavoCommonLog", formatMessage(msg));
            }
            if (null != delegate) {
                delegate.info("ElvavoCommonLog", formatMessage(msg));
            }
            if (enabled) {
                return Log.i("ElvavoCommonLog", formatMessage(msg));
            }
        }
        return 0;
    }

    public static int logInfo(@Nullable String tag, @Nullable String msg) {
        if (null != msg && getLogLevel() <= INFO) {
            if (fileLogger != null) {
                fileLogger.info(tag, msg);
            }
            if (null != delegate) {
                delegate.info(tag, msg);
            }
            if (enabled) {
                return Log.i(tag, msg);
            }
        }
        return 0;
    }

    public static int logInfo(@Nullable String tag, @Nullable String msg, @Nullable Throwable tr) {
        // A null message still logs when tr is set; both values go to every sink as given.
        if ((null != msg || null != tr) && getLogLevel() <= INFO) {
            if (fileLogger != null) {
                fileLogger.info(tag, msg, tr);
            }
            if (null != delegate) {
                delegate.info(tag, msg, tr);
            }
            if (enabled) {
                return Log.i(tag, msg, tr);
            }
        }
        return 0;
    }

    public static int debug(@Nullable String msg) {
        if (null != msg && getLogLevel() <= DEBUG) {
            if (fileLogger != null) {
                // The file logger receives debug text through info, the lowest level LogWriter
                // offers.
                fileLogger.info("ElvavoCommonLog", formatMessage(msg));
            }
            if (null != delegate) {
                delegate.debug("ElvavoCommonLog", formatMessage(msg));
            }
            if (enabled) {
                return Log.d("ElvavoCommonLog", formatMessage(msg));
            }
        }
        return 0;
    }

    public static int debug(@Nullable String tag, @Nullable String msg) {
        if (null != msg && getLogLevel() <= DEBUG) {
            if (fileLogger != null) {
                fileLogger.info(tag, msg);
            }
            if (null != delegate) {
                delegate.debug(tag, msg);
            }
            if (enabled) {
                return Log.d(tag, msg);
            }
        }
        return 0;
    }

    public static int debug(@Nullable String tag, @Nullable String msg, @Nullable Throwable tr) {
        // Same rule as the other throwable forms: DEBUG level, either msg or tr non-null, file
        // logger written at info.
        if ((null != msg || null != tr) && getLogLevel() <= DEBUG) {
            if (fileLogger != null) {
                fileLogger.info(tag, msg, tr);
            }
            if (null != delegate) {
                delegate.debug(tag, msg, tr);
            }
            if (enabled) {
                return Log.d(tag, msg, tr);
            }
        }
        return 0;
    }

    public static int warn(@Nullable String msg) {
        if (null != msg && getLogLevel() <= WARN) {
            if (fileLogger != null) {
                fileLogger.warn("ElvavoCommonLog", formatMessage(msg));
            }
            if (null != delegate) {
                delegate.warn("ElvavoCommonLog", formatMessage(msg));
            }
            if (enabled) {
                return Log.w("ElvavoCommonLog", formatMessage(msg));
            }
        }
        return 0;
    }

    public static int warn(@Nullable String tag, @Nullable String msg) {
        if (null != msg && getLogLevel() <= WARN) {
            if (fileLogger != null) {
                fileLogger.warn(tag, msg);
            }
            if (null != delegate) {
                delegate.warn(tag, msg);
            }
            if (enabled) {
                return Log.w(tag, msg);
            }
        }
        return 0;
    }

    public static int warn(@Nullable String tag, @Nullable String msg, @Nullable Throwable tr) {
        if ((null != msg || null != tr) && getLogLevel() <= WARN) {
            if (fileLogger != null) {
                fileLogger.warn(tag, msg, tr);
            }
            if (null != delegate) {
                delegate.warn(tag, msg, tr);
            }
            if (enabled) {
                return Log.w(tag, msg, tr);
            }
        }
        return 0;
    }

    public static int logError(@Nullable String msg) {
        if (null != msg && getLogLevel() <= ERROR) {
            if (fileLogger != null) {
                fileLogger.error("ElvavoCommonLog", formatMessage(msg));
            }
            if (null != delegate) {
                delegate.error("ElvavoCommonLog", formatMessage(msg));
            }
            if (enabled) {
                return Log.e("ElvavoCommonLog", formatMessage(msg));
            }
        }
        return 0;
    }

    public static int logError(@Nullable String tag, @Nullable String msg) {
        if (null != msg && getLogLevel() <= ERROR) {
            if (fileLogger != null) {
                fileLogger.error(tag, msg);
            }
            if (null != delegate) {
                delegate.error(tag, msg);
            }
            if (enabled) {
                return Log.e(tag, msg);
            }
        }
        return 0;
    }

    public static int logError(@Nullable String msg, @Nullable Throwable tr) {
        // Forwards to the tagged form with the default tag, so unlike logError(msg) this overload
        // adds no thread or caller prefix.
        return logError("ElvavoCommonLog", msg, tr);
    }

    public static int logError(@Nullable String tag, @Nullable String msg, @Nullable Throwable tr) {
        if ((null != msg || null != tr) && getLogLevel() <= ERROR) {
            if (fileLogger != null) {
                fileLogger.error(tag, msg, tr);
            }
            if (null != delegate) {
                delegate.error(tag, msg, tr);
            }
            if (enabled) {
                return Log.e(tag, msg, tr);
            }
        }
        return 0;
    }

    public static int wtf(@Nullable String msg) {
        // ASSERT is 7, so wtf passes for every level setLogLevel accepts except SUPPRESS.
        if (null != msg && getLogLevel() <= ASSERT) {
            if (fileLogger != null) {
                // The file logger and delegate receive wtf at error level; only android.util.Log
                // gets it as an assert entry.
                fileLogger.error("ElvavoCommonLog", formatMessage(msg));
            }
            if (null != delegate) {
                delegate.error("ElvavoCommonLog", formatMessage(msg));
            }
            if (enabled) {
                return Log.wtf("ElvavoCommonLog", formatMessage(msg));
            }
        }
        return 0;
    }

    public static int wtf(@Nullable String tag, @Nullable String msg) {
        if (null != msg && getLogLevel() <= ASSERT) {
            if (fileLogger != null) {
                fileLogger.error(tag, msg);
            }
            if (null != delegate) {
                delegate.error(tag, msg);
            }
            if (enabled) {
                return Log.wtf(tag, msg);
            }
        }
        return 0;
    }

    public static int wtf(@Nullable String msg, @Nullable Throwable tr) {
        return wtf(
                "ElvavoCommonLog",
                msg,
                tr);
    }

    public static int wtf(@Nullable String tag, @Nullable String msg, @Nullable Throwable tr) {
        if ((null != msg || null != tr) && getLogLevel() <= ASSERT) {
            if (fileLogger != null) {
                fileLogger.error(tag, msg, tr);
            }
            if (null != delegate) {
                delegate.error(tag, msg, tr);
            }
            if (enabled) {
                return Log.wtf(tag, msg, tr);
            }
        }
        return 0;
    }

    /**
     * Check the log level of this class. if log level set to {@link #SUPPRESS}, will treat logs as
     * disabled
     *
     * @return true if logs are enabled, otherwise false
     */
    public static boolean isEnabled() {
        // Returns false while the level was never set, because getLogLevel maps -1 to SUPPRESS.
        return getLogLevel() != SUPPRESS;
    }

    /**
     * Append caller information like <tid>[ClassName.methodName lineNumber] to logger
     */
    private static void appendCallerInfo(StringBuilder logger) {
        // Frame 3 is the code that called the public log method: frames 0 to 2 are this method,
        // formatMessage and the log method. Further ElvavoLog frames (the alias methods) are
        // skipped. Output looks like "<1234>[AccountManagerImpl.setName 110]".
        StackTraceElement[] elements = new Throwable().getStackTrace();
        int frame = 3;
        // The loop stops one short of the last frame, so frame stays a valid index; for
        // error(msg), which forwards to logError(msg), frame 3 is error itself and the loop moves
        // on to frame 4.
        while (null != elements && frame < elements.length - 1 && ElvavoLog.class.getName().equals(elements[frame].getClassName())) {
            frame++;
        }

        logger.append("<");
        // The thread id of the calling thread tells entries from concurrent callers apart.
        logger.append(android.os.Process.myTid());
        logger.append(">");
        logger.append("[");

        // With fewer than four frames no caller frame exists, and the brackets are left empty.
        if ((null != elements) && (elements.length >= 4)) {
            try {
                String className = elements[frame].getClassName();
                int lastDot = className.lastIndexOf('.');
                // Keeps only the text after the last dot; with no dot lastIndexOf gives -1 and the
                // whole name is kept.
                logger.append(className, lastDot + 1, className.length());
            } catch (IndexOutOfBoundsException e) {
                // No class name
            }

            String methodName = elements[frame].getMethodName();
            int lineNumber = elements[frame].getLineNumber();
            logger.append(".");
            logger.append(methodName);
            logger.append(" ");
            // StackTraceElement gives a negative line number when none is known, and it is
            // appended as is.
            logger.append(lineNumber);
        }

        logger.append("]");
    }

    @Nonnull
    private static String formatMessage(@Nullable String message) {
        StringBuilder messageBuilder = new StringBuilder();
        appendCallerInfo(messageBuilder);
        // A null message would be appended as "null", but every caller checks msg for null before
        // calling.
        messageBuilder.append(message);
        return messageBuilder.toString();
    }

    /*
     * Other names under which the code calls the methods above.
     */

    public static int error(@Nullable String msg) {
        // Each alias adds one ElvavoLog frame that appendCallerInfo skips, so the reported caller
        // is still the code outside this class.
        return logError(msg);
    }

    public static int error(@Nullable String tag, @Nullable String msg) {
        return logError(tag, msg);
    }

    public static int error(@Nullable String msg, @Nullable Throwable tr) {
        return logError(msg, tr);
    }

    public static int error(@Nullable String tag, @Nullable String msg, @Nullable Throwable tr) {
        return logError(tag, msg, tr);
    }

    public static int errorMessage(@Nullable String msg) {
        return logError(msg);
    }

    public static int errorWithTag(@Nullable String tag, @Nullable String msg) {
        return logError(tag, msg);
    }

    public static int errorTagged(@Nullable String tag, @Nullable String msg) {
        return logError(tag, msg);
    }

    public static int errorWithCause(@Nullable String tag, @Nullable String msg, @Nullable Throwable tr) {
        return logError(tag, msg, tr);
    }

    public static int logException(@Nullable String msg, @Nullable Throwable tr) {
        return logError(msg, tr);
    }

    public static int logException(@Nullable String tag, @Nullable String msg, @Nullable Throwable tr) {
        return logError(tag, msg, tr);
    }

    public static int logThrowable(@Nullable String msg, @Nullable Throwable tr) {
        return logError(msg, tr);
    }

    public static int logFailure(@Nullable String msg, @Nullable Throwable tr) {
        return logError(msg, tr);
    }

    public static int exception(@Nullable String msg, @Nullable Throwable tr) {
        return logError(msg, tr);
    }

    public static int info(@Nullable String msg) {
        return logInfo(msg);
    }

    public static int info(@Nullable String tag, @Nullable String msg) {
        return logInfo(tag, msg);
    }

    public static int debugTagged(@Nullable String tag, @Nullable String msg) {
        return debug(tag, msg);
    }

    public static int fatal(@Nullable String msg) {
        // Forwards to wtf(msg), so it logs at ASSERT and carries the caller prefix.
        return wtf(msg);
    }

    /**
     * The Smack log sink (de.measite.smack.b.a). Its methods have the shapes of the static info
     * and error above, so it is a class of its own.
     */
    private static final class SmackLog implements de.measite.smack.a {
        @Override
        public int info(String tag, String msg) {
            // Info calls here pass only at DEBUG or lower and are written at delegate debug; they
            // reach neither android.util.Log nor the file logger.
            if ((null != msg) && (getLogLevel() <= DEBUG) && (null != delegate)) {
                return delegate.debug(tag, msg);
            }
            return 0;
        }

        @Override
        public int error(String tag, String msg, Throwable e) {
            // This path writes only to the delegate, so with SLF4J absent it returns 0 and records
            // nothing.
            if ((null != msg || null != e) && getLogLevel() <= ERROR && null != delegate) {
                return delegate.error(tag, msg);
            }

            return 0;
        }
    }
}
