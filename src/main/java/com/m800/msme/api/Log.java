package com.m800.msme.api;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A class for log output.
 */
public final class Log {

    /**
     * Default tag for the one-argument methods and the tag checked by isLoggable; most file-log
     * copies are also written under this tag, whatever tag the caller passed.
     */
    public static final String TAG = "ElvavoCommonLog";

    /**
     * Values 2 to 7 are the priorities that isLoggable passes to android.util.Log.isLoggable, so
     * they must keep matching the platform's levels.
     */
    public final static int VERBOSE = 2;
    public final static int DEBUG = 3;
    public final static int INFO = 4;
    public final static int WARN = 5;
    public final static int ERROR = 6;
    public final static int ASSERT = 7;
    /**
     * NONE is above every real level, so every "getLogLevel() <= X" check fails and nothing is
     * logged.
     */
    public final static int NONE = 100;

    /**
     * Optional file log output; when set, logged messages are also written to it.
     */
    public static FileLogProxy fileLog = null;
    /**
     * When false, only fileLog receives messages, and the logging methods return 0.
     */
    public static boolean EnabledDefaultAndroidLogger = true;
    /**
     * Starts at VERBOSE, so every level passes until setLogLevel is called.
     */
    private static int logLevel = VERBOSE;

    /**
     * Accepts only the seven constants above; any other value throws IllegalArgumentException and
     * leaves the current level unchanged.
     */
    public static void setLogLevel(int _logLevel) {
        switch (_logLevel) {
            case VERBOSE :
            case DEBUG :
            case INFO :
            case WARN :
            case ERROR :
            case ASSERT :
            case NONE :
                logLevel = _logLevel;
                break;
            default :
                throw new IllegalArgumentException("Invalid log level passed to setLogLevel: " + _logLevel);
        }
    }

    /**
     * Holds static members only and is never instantiated.
     */
    private Log() {
    }

    public static int getLogLevel() {
        return logLevel;
    }

    /**
     * Uses the platform's per-tag setting for TAG, not logLevel. NONE is rejected first because
     * 100 is not a platform priority.
     */
    public static boolean isLoggable(int level) {
        return level != NONE && android.util.Log.isLoggable(TAG, level);
    }

    /**
     * Produces "<tid>[SimpleClass.method line]", e.g. "<1234>[MainActivity.onCreate 42]". Frame 3
     * is the caller of the public logging method (0 is this method, 1 buildMessage, 2 the
     * v/d/i/w/e method). Adding another wrapper layer would report the wrong frame. With fewer
     * than 4 frames only "<tid>[]" is written.
     */
    private static void appendCallerInfo(final StringBuilder sb) {
        final StackTraceElement[] ste = new Throwable().getStackTrace();
        sb.append("<").append(android.os.Process.myTid())
                .append(">[");
        if (ste != null && ste.length >= 4) {
            try {
                String className = ste[3].getClassName();
                // With no package, lastIndexOf gives -1, so the slice starts at 0 and keeps the
                // whole class name.
                int clsIdx = className.lastIndexOf('.');
                sb.append(className, clsIdx + 1, className.length());
            } catch (IndexOutOfBoundsException ignored) {
            }
            final String methodName = ste[3].getMethodName();
            final int codeLine = ste[3].getLineNumber();
            sb.append(".").append(methodName).append(" ").append(codeLine);
        }
        sb.append("]");
    }

    @Nonnull
    private static String buildMessage(@Nullable String msg) {
        final StringBuilder sb = new StringBuilder();
        appendCallerInfo(sb);
        // A null msg is appended as the text "null".
        return sb.append(msg) /* allow to append null */ .toString();
    }

    public static String getStackTraceString(Throwable tr) {
        return android.util.Log.getStackTraceString(tr);
    }

    /**
     * The one-argument forms use TAG and add caller info. The message is built separately for each
     * output, so the stack is walked twice when both outputs are active. A null msg logs nothing
     * and returns 0.
     */
    public static int v(@Nullable String msg) {
        int logCtr = 0;
        if (msg != null && getLogLevel() <= VERBOSE) {
            if (fileLog != null) {
                fileLog.info(TAG, buildMessage(msg));
            }

            if (EnabledDefaultAndroidLogger) {
                logCtr = android.util.Log.v(TAG, buildMessage(msg));
            }
        }

        return logCtr;
    }

    /**
     * Display a verbose message (like @ref {@link android.util.Log#v(String, String)}).
     * <p>
     * If the file log output has been set through @ref Log#fileLog,
     * same message will also be written to file log.
     *
     */
    public static int v(@Nullable String tag, @Nullable String msg) {
        // The tagged forms send the raw msg, without caller info, to the file log under TAG rather
        // than under the given tag.
        int logCtr = 0;
        if (msg != null && getLogLevel() <= VERBOSE) {
            if (fileLog != null) {
                fileLog.info(TAG, msg);
            }
            if (EnabledDefaultAndroidLogger)  {
                logCtr = android.util.Log.v(tag, msg);
            }
        }

        return logCtr;
    }


    /**
     * Display a verbose message (like @ref {@link android.util.Log#v(String, String, Throwable)}).
     * <p>
     * If the file log output has been set through @ref Log#fileLog,
     * same message will also be written to file log.
     *
     */
    public static int v(@Nullable String tag, @Nullable String msg, @Nullable Throwable tr) {
        int logCtr = 0;
        // msg may be null when tr is given. The file copy here is buildMessage(msg) without tr, so
        // a null msg appears as "...]null".
        if ((msg != null || tr != null) && getLogLevel() <= VERBOSE) {
            if (fileLog != null) {
                fileLog.info(TAG, buildMessage(msg));
            }
            if (EnabledDefaultAndroidLogger) {
                logCtr = android.util.Log.v(tag, msg, tr);
            }
        }
        return logCtr;
    }


    /**
     * A message passes when the configured level is at or below its own. For example, after
     * setLogLevel(WARN) (5), d is dropped (5 <= 3 is false) while w passes (5 <= 5). v, d and i go
     * to fileLog.info, w to warn, and e and wtf to error.
     */
    public static int d(@Nullable String msg) {
        int logCtr = 0;
        if (msg != null && getLogLevel() <= DEBUG) {
            if (fileLog != null) {
                fileLog.info(TAG, buildMessage(msg));
            }

            if (EnabledDefaultAndroidLogger) {
                logCtr = android.util.Log.d(TAG, buildMessage(msg));
            }

        }

        return logCtr;
    }

    /**
     * Display a debug message (like @ref {@link android.util.Log#d(String, String)}).
     * <p>
     * If the file log output has been set through @ref Log#fileLog,
     * same message will also be written to file log.
     *
     */
    public static int d(@Nullable String tag, @Nullable String msg) {
        int logCtr = 0;
        if (msg != null && getLogLevel() <= DEBUG) {
            if (fileLog != null) {
                fileLog.info(TAG, msg);
            }
            if (EnabledDefaultAndroidLogger) {
                logCtr = android.util.Log.d(tag, msg);
            }

        }

        return logCtr;
    }


    /**
     * Display a debug message (like @ref {@link android.util.Log#d(String, String, Throwable)}).
     * <p>
     * If the file log output has been set through @ref Log#fileLog,
     * same message will also be written to file log.
     *
     */
    public static int d(@Nullable String tag, @Nullable String msg, @Nullable Throwable tr) {
        int logCtr = 0;
        if ((msg != null || tr != null) && getLogLevel() <= DEBUG) {
            if (fileLog != null) {
                fileLog.info(TAG, msg, tr);
            }
            if(EnabledDefaultAndroidLogger) {
                logCtr = android.util.Log.d(tag, msg, tr);
            }
        }

        return logCtr;
    }


    public static int i(@Nullable String msg) {
        int logCtr = 0;
        if (msg != null && getLogLevel() <= INFO) {
            if (fileLog != null) {
                fileLog.info(TAG, buildMessage(msg));
            }

            if (EnabledDefaultAndroidLogger)  {
                logCtr = android.util.Log.i(TAG, buildMessage(msg));
            }
        }

        return logCtr;
    }


    /**
     * Display a info message (like @ref {@link android.util.Log#i(String, String)}).
     * <p>
     * If the file log output has been set through @ref Log#fileLog,
     * same message will also be written to file log.
     *
     */
    public static int i(@Nullable String tag, @Nullable String msg) {
        int logCtr = 0;
        if (msg != null && getLogLevel() <= INFO) {
            if (fileLog != null) {
                fileLog.info(TAG, msg);
            }

            if (EnabledDefaultAndroidLogger) {
                logCtr = android.util.Log.i(tag, msg);
            }
        }

        return logCtr;
    }


    /**
     * Display a info message (like @ref {@link android.util.Log#i(String, String, Throwable)}).
     * <p>
     * If the file log output has been set through @ref Log#fileLog,
     * same message will also be written to file log.
     *
     */
    public static int i(@Nullable String tag, @Nullable String msg, @Nullable Throwable tr) {
        int logCtr = 0;
        if ((msg != null || tr != null) && getLogLevel() <= INFO) {
            if (fileLog != null) {
                fileLog.info(TAG, msg, tr);
            }

            if (EnabledDefaultAndroidLogger) {
                logCtr = android.util.Log.i(tag, msg, tr);
            }
        }

        return logCtr;
    }

    public static int w(@Nullable String msg) {
        int logCtr = 0;
        if (msg != null && getLogLevel() <= WARN) {
            if (fileLog != null) {
                fileLog.warn(TAG, buildMessage(msg));
            }


            if (EnabledDefaultAndroidLogger) {
                logCtr = android.util.Log.w(TAG, buildMessage(msg));
            }
        }

        return logCtr;
    }

    /**
     * Display a warning message (like @ref {@link android.util.Log#w(String, String)}).
     * <p>
     * If the file log output has been set through @ref Log#fileLog,
     * same message will also be written to file log.
     *
     */
    public static int w(@Nullable String tag, @Nullable String msg) {
        int logCtr = 0;
        if (msg != null && getLogLevel() <= WARN) {
            if (fileLog != null) {
                fileLog.warn(TAG, msg);
            }


            if (EnabledDefaultAndroidLogger) {
                logCtr = android.util.Log.w(tag, msg);
            }
        }

        return logCtr;
    }

    /**
     * Display a warning message (like @ref {@link android.util.Log#w(String, String, Throwable)}).
     * <p>
     * If the file log output has been set through @ref Log#fileLog,
     * same message will also be written to file log.
     *
     */
    public static int w(@Nullable String tag, @Nullable String msg, @Nullable Throwable tr) {
        int logCtr = 0;
        if ((msg != null || tr != null) && getLogLevel() <= WARN) {
            if (fileLog != null) {
                fileLog.warn(TAG, msg, tr);
            }
            if (EnabledDefaultAndroidLogger) {
                logCtr = android.util.Log.w(tag, msg, tr);
            }
        }

        return logCtr;
    }

    public static int e(@Nullable String msg) {
        int logCtr = 0;
        if (msg != null && getLogLevel() <= ERROR) {
            if (fileLog != null) {
                fileLog.error(TAG, buildMessage(msg));
            }


            if (EnabledDefaultAndroidLogger) {
                logCtr = android.util.Log.e(TAG, buildMessage(msg));
            }
        }

        return logCtr;
    }

    /**
     * Display an error message (like @ref {@link android.util.Log#e(String, String)}).
     * <p>
     * If the file log output has been set through @ref Log#fileLog,
     * same message will also be written to file log.
     *
     */
    public static int e(@Nullable String tag, @Nullable String msg) {
        int logCtr = 0;
        if (msg != null && getLogLevel() <= ERROR) {
            if (fileLog != null) {
                fileLog.error(TAG, msg);
            }


            if (EnabledDefaultAndroidLogger) {
                logCtr = android.util.Log.e(tag, msg);
            }
        }

        return logCtr;
    }

    /**
     * Uses TAG and no caller info, unlike e(msg).
     */
    public static int e(@Nullable String msg, @Nullable Throwable tr) {
        return e(TAG, msg, tr);
    }

    /**
     * Display an error message (like @ref {@link android.util.Log#e(String, String, Throwable)}).
     * <p>
     * If the file log output has been set through @ref Log#fileLog,
     * same message will also be written to file log.
     *
     */
    public static int e(@Nullable String tag, @Nullable String msg, @Nullable Throwable tr) {
        int logCtr = 0;
        if ((msg != null || tr != null) && getLogLevel() <= ERROR) {
            if (fileLog != null) {
                fileLog.error(TAG, msg, tr);
            }

            if (EnabledDefaultAndroidLogger) {
                logCtr = android.util.Log.e(tag, msg, tr);
            }
        }

        return logCtr;
    }

    /**
     * At any configured level other than NONE, a non-null msg throws RuntimeException(msg). At
     * NONE nothing happens and 0 is returned.
     */
    public static int wtf(@Nullable String msg) {
        int logCtr = 0;
        if (msg != null && getLogLevel() <= ASSERT) {
            if (getLogLevel() == NONE) {
                if (fileLog != null) {
                    fileLog.error(TAG, buildMessage(msg));
                }
                if (EnabledDefaultAndroidLogger) {
                    logCtr = android.util.Log.wtf(TAG, buildMessage(msg));
                }
            } else {
                throw new RuntimeException(msg);
            }
        }

        return logCtr;
    }

    /**
     * Display an "What a Terrible Failure" message (like @ref {@link android.util.Log#wtf(String, String)}).
     * <p>
     * If the file log output has been set through @ref Log#fileLog,
     * same message will also be written to file log.
     *
     */
    public static int wtf(@Nullable String tag, @Nullable String msg) {
        int logCtr = 0;
        if (msg != null && getLogLevel() <= ASSERT) {
            if (getLogLevel() == NONE) {
                if (fileLog != null) {
                    fileLog.error(TAG, msg);
                }
                if (EnabledDefaultAndroidLogger) {
                    logCtr = android.util.Log.wtf(tag, msg);
                }
            } else {
                throw new RuntimeException(msg);
            }

        }

        return logCtr;
    }

    public static int wtf(@Nullable String msg, @Nullable Throwable tr) {
        return wtf(TAG, msg, tr);
    }

    /**
     * Display an "What a Terrible Failure" message (like @ref {@link android.util.Log#wtf(String, String, Throwable)}).
     * <p>
     * If the file log output has been set through @ref Log#fileLog,
     * same message will also be written to file log.
     *
     */
    public static int wtf(@Nullable String tag, @Nullable String msg, @Nullable Throwable tr) {
        int logCtr = 0;
        if ((msg != null || tr != null) && getLogLevel() <= ASSERT) {
            if (getLogLevel() == NONE) {
                if (fileLog != null) {
                    fileLog.error(tag, msg, tr);
                }
                if (EnabledDefaultAndroidLogger) {
                    logCtr = android.util.Log.wtf(tag, msg, tr);
                }
            } else {
                throw new RuntimeException(msg);
            }
        }

        return logCtr;
    }


    /**
     * True for every level except NONE, including ERROR and ASSERT.
     */
    public static boolean isDebuggable() {
        return getLogLevel() != NONE;
    }


    /**
     * File log output that receives a copy of the logged messages.
     */
    public interface FileLogProxy {
        public int info(String tag, String msg);
        public int warn(String tag, String msg);
        public int error(String tag, String msg);
        public int info(String tag, String msg, Throwable tr);
        public int warn(String tag, String msg, Throwable tr);
        public int error(String tag, String msg, Throwable tr);
    }
}
