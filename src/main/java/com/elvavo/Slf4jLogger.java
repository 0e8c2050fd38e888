package com.elvavo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes every level at SLF4J debug and keeps the Android level letter as a prefix, so filtering
 * is left to ElvavoLog.
 */
class Slf4jLogger implements ElvavoLog.LogDelegate {

    private Logger slf4jLogger;

    private Slf4jLogger() {

    }

    /**
     * Returns null when SLF4J cannot be loaded. ElvavoLog checks for this before each call.
     */
    public static Slf4jLogger createLogger() {
        Slf4jLogger logger = null;
        if (isClassAvailable("org.slf4j.LoggerFactory"))
        {
            logger = new Slf4jLogger();
            logger.slf4jLogger = LoggerFactory.getLogger(Slf4jLogger.class);
        }
        else
        {
            ElvavoLog.debug(" D/%s:  %s", "Cannot initialize ElvavoFileLogger since org.slf4j.LoggerFactory is not loaded.");
        }
        return logger;
    }

    /**
     * Checks whether a given class can be loaded
     *
     * @param className a fully qualified class name
     * @return true if the class can be loaded, false otherwise
     */
    public static boolean isClassAvailable(String className) {
        try {
            // Loading also initialises the class. Any error other than ClassNotFoundException
            // propagates.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }


    @Override
    public int verbose(String tag, String msg) {
        // use debug for verbose
        slf4jLogger.debug(String.format("  V/%s:  %s", tag, msg));
        return 0;
    }

    @Override
    public int info(String tag, String msg) {
        // use debug for info
        slf4jLogger.debug(String.format(" I/%s:  %s", tag, msg));
        return 0;
    }

    @Override
    public int info(String tag, String msg, Throwable tr) {
        // use debug for info
        slf4jLogger.debug(String.format(" I/%s:  %s", tag, msg + "\n" + ElvavoLog.getStackTraceString(tr)));
        return 0;
    }

    @Override
    public int debug(String tag, String msg) {
        slf4jLogger.debug(String.format(" D/%s:  %s", tag, msg));
        return 0;
    }

    @Override
    public int debug(String tag, String msg, Throwable tr) {
        slf4jLogger.debug(String.format(" D/%s:  %s", tag, msg + "\n" + ElvavoLog.getStackTraceString(tr)));
        return 0;
    }

    @Override
    public int warn(String tag, String msg) {
        slf4jLogger.debug(String.format(" W/%s:  %s", tag, msg));
        return 0;
    }

    @Override
    public int warn(String tag, String msg, Throwable tr) {
        slf4jLogger.debug(String.format(" W/%s:  %s", tag, msg + "\n" + ElvavoLog.getStackTraceString(tr)));
        return 0;
    }

    @Override
    public int error(String tag, String msg) {
        slf4jLogger.debug(String.format(" E/%s:  %s", tag, msg));
        return 0;
    }

    @Override
    public int error(String tag, String msg, Throwable tr) {
        slf4jLogger.debug(String.format(" E/%s:  %s", tag, msg + "\n" + ElvavoLog.getStackTraceString(tr)));
        return 0;
    }
}
