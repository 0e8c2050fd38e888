package com.m800.sdk.common;

import com.m800.logger.LogDispatcher;
import com.m800.msme.api.Log;
import com.elvavo.ElvavoLog;

/**
 * One instance serves as the log sink for every interface it implements and forwards to
 * LogDispatcher.
 */
public class SdkLogger extends LogDispatcher implements Log.FileLogProxy, ElvavoLog.LogWriter, de.measite.smack.a {
    private static SdkLogger instance = null;

    public static SdkLogger getInstance() {
        if (instance == null) {
            instance = new SdkLogger();
        }
        return instance;
    }

    private SdkLogger() {
    }

    /**
     * Info messages are written at debug level, not at a separate info level.
     */
    @Override
    public int info(String tag, String msg) {
        return debug(tag, msg);
    }

    @Override
    public int info(String tag, String msg, Throwable tr) {
        return debugThrowable(tag, msg, tr);
    }

    @Override
    public int warn(String tag, String msg) {
        return logWarning(tag, msg);
    }

    @Override
    public int warn(String tag, String msg, Throwable tr) {
        return warnThrowable(tag, msg, tr);
    }

    @Override
    public int error(String tag, String msg) {
        return logError(tag, msg);
    }

    @Override
    public int error(String tag, String msg, Throwable tr) {
        return errorThrowable(tag, msg, tr);
    }
}
