/*
 * Logging calls from the messaging, channel and XMPP layers are funnelled into LogDispatcher. The
 * three-argument statics forward to the Throwable-taking LogDispatcher methods. getInstance
 * creates the Writer on its first call and returns that same object afterwards. Writer sends
 * info-level calls to debug level.
 */
package com.m800.sdk.common;

import com.m800.logger.LogDispatcher;
import com.m800.msme.api.Log;
import com.elvavo.ElvavoLog;

/**
 * The SDK's static log facade (the LogDispatcher statics plus the forms its callers use), and,
 * through getInstance, the one object that serves as the log sink for every interface it
 * implements and forwards to LogDispatcher.
 */
public class SdkLogger extends LogDispatcher {
    /**
     * Null until the first getInstance call.
     */
    private static Writer instance = null;

    public static Writer getInstance() {
        if (instance == null) {
            instance = new Writer();
        }
        return instance;
    }

    /**
     * Private, because the class is used only through its statics and its nested Writer.
     */
    private SdkLogger() {
    }

    /**
     * Reads the proxy field inherited from LogDispatcher; file logging counts as enabled whenever
     * it is set.
     */
    public static boolean isFileLogEnabled() {
        return proxy != null;
    }

    public static int debug(String tag, String msg, Throwable tr) {
        return debugThrowable(tag, msg, tr);
    }

    public static int warn(String tag, String msg, Throwable tr) {
        return warnThrowable(tag, msg, tr);
    }

    public static int error(String tag, String msg, Throwable tr) {
        return errorThrowable(tag, msg, tr);
    }

    public static class Writer implements Log.FileLogProxy, ElvavoLog.LogWriter, de.measite.smack.a {

        /**
         * Private, so getInstance is the only way to obtain a Writer.
         */
        private Writer() {
        }

        @Override
        public int info(String tag, String msg) {
            // Info messages are dispatched at debug level. The unqualified call resolves to the
            // inherited static, because Writer has no debug method of its own.
            return debug(tag, msg);
        }

        @Override
        public int info(String tag, String msg, Throwable tr) {
            return debugThrowable(tag, msg, tr);
        }

        @Override
        public int warn(String tag, String msg) {
            // Qualified with LogDispatcher, because an unqualified warn(tag, msg) here would
            // resolve to this same method and recurse without end.
            return LogDispatcher.warn(tag, msg);
        }

        @Override
        public int warn(String tag, String msg, Throwable tr) {
            return warnThrowable(tag, msg, tr);
        }

        @Override
        public int error(String tag, String msg) {
            // Qualified for the same reason as warn: an unqualified call would re-enter this
            // method.
            return LogDispatcher.error(tag, msg);
        }

        @Override
        public int error(String tag, String msg, Throwable tr) {
            return errorThrowable(tag, msg, tr);
        }
    }
}
