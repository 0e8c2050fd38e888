/*
 * Three engine log levels: off, standard output, or standard output plus a file.
 */
package com.m800.msme.api;

/**
 * Where the call engine writes its own logs (M800ClientConfiguration.setLogsDestination).
 */
public enum M800LogsDestination {
    LOGS_DISABLE,
    LOGS_STDOUT,
    LOGS_STDOUT_AND_FILE
}
