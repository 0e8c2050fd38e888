/*
 * Logging calls by tag and message, with optional throwable, that LogDispatcher forwards to a
 * loaded file logger, plus a level setter.
 */
package com.m800.logger;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicClassMembers;

@Keep
@KeepPublicClassMembers
public interface LoggerProxy {
    int info(String tag, String msg);
    int info(String tag, String msg, Throwable t);
    int warn(String tag, String msg);
    int warn(String tag, String msg, Throwable t);
    int error(String tag, String msg);
    int error(String tag, String msg, Throwable t);
    void setLevel(int level);
}
