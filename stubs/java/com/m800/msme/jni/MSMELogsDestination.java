// Stand-in for the native media engine (library msmeVie, can't be had): plain Java in place of its SWIG proxy,
// where the engine writes its logs.
package com.m800.msme.jni;

public enum MSMELogsDestination {
    MSME_LOGS_DISABLED,
    MSME_LOGS_STDOUT,
    MSME_LOGS_STDOUT_AND_FILE
}
