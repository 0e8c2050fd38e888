/*
 * Sets up logback once per process and relays tagged log calls to it. The constructor reads
 * LoggerConfig and records the log directory. setupLogging then attaches to the root logger a file
 * appender, whose encoder may encrypt, adds a logcat appender when the config enables it, and
 * applies the configured level. Each logging method fetches the slf4j logger named by the tag, so
 * its output reaches those root appenders, and returns 0. createLogger keeps the single instance
 * in a static field.
 */
package com.m800.logger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.slf4j.LoggerFactory;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicClassMembers;

/**
 * File logger backed by logback, created through reflection by LogDispatcher.
 */


@Keep
@KeepPublicClassMembers
class FileLogger implements LoggerProxy
{

    private final LoggerConfig config;

    /**
     * Set by the first createLogger call; later calls return it and ignore their context, so
     * setupLogging runs once and no appender is added twice.
     */
    private static FileLogger instance = null;

    private static String logDir;

    FileLogger(Context context)
    {
        config = new LoggerConfig(context);
        // Built from the same Downloads path and config directory as the appender's file in
        // setupLogging, but kept on its own: setLogDir changes only this field, not where the
        // appender writes.
        logDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), config.getDirectory()).getAbsolutePath();
        setupLogging(context);
    }

    public static FileLogger createLogger(Context context)
    {
        if (instance == null)
        {
            instance = new FileLogger(context);
        }
        return instance;
    }

    public static String getLogDir()
    {
        return logDir;
    }

    public static void setLogDir(String logDir)
    {
        FileLogger.logDir = logDir;
    }

    @Override
    public int info(String tag, String msg)
    {
        org.slf4j.Logger logger = LoggerFactory.getLogger(tag);
        logger.info(msg);
        return 0;
    }

    @Override
    public int info(String tag, String msg, Throwable t)
    {
        org.slf4j.Logger logger = LoggerFactory.getLogger(tag);
        logger.info(msg, t);
        return 0;
    }

    @Override
    public int warn(String tag, String msg)
    {
        org.slf4j.Logger logger = LoggerFactory.getLogger(tag);
        logger.warn(msg);
        return 0;
    }

    @Override
    public int warn(String tag, String msg, Throwable t)
    {
        org.slf4j.Logger logger = LoggerFactory.getLogger(tag);
        logger.warn(msg, t);
        return 0;
    }

    @Override
    public int error(String tag, String msg)
    {
        org.slf4j.Logger logger = LoggerFactory.getLogger(tag);
        logger.error(msg);
        return 0;
    }

    @Override
    public int error(String tag, String msg, Throwable t)
    {
        org.slf4j.Logger logger = LoggerFactory.getLogger(tag);
        logger.error(msg, t);
        return 0;
    }

    /**
     * Not declared in LoggerProxy, so calls through the proxy cannot reach it; LogDispatcher's
     * debug methods call info instead.
     */
    public int debug(String tag, String msg)
    {
        org.slf4j.Logger logger = LoggerFactory.getLogger(tag);
        logger.debug(msg);
        return 0;
    }



    @SuppressLint("SimpleDateFormat")
    private String formatFileName(String namePrefix, String suffix)
    {
        // The pattern yields the prefix, fourteen digits from year down to second, a dot and the
        // suffix; with the default config that is App-log, the digits, then .log.
        final Calendar cal = Calendar.getInstance();
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        return namePrefix + sdf.format(cal.getTime()) + "." + suffix;
    }

    private void setupLogging(Context context)
    {
        // The slf4j factory is cast to logback's LoggerContext, so this needs logback bound as the
        // slf4j backend.
        LoggerContext loggerContext = (LoggerContext)LoggerFactory.getILoggerFactory();
        EncryptedEncoder encoder = new EncryptedEncoder();
        encoder.setContext(loggerContext);
        encoder.setPattern("%d{HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n");
        encoder.setEncrypted(config.isEncrypted());
        // Starting the encoder builds the pattern layout that EncryptedEncoder calls directly when
        // encrypting, so it has to run before the appender receives events.
        encoder.start();
        FileAppender<ILoggingEvent> fileAppender = new FileAppender<ILoggingEvent>();
        fileAppender.setContext(loggerContext);
        String fileName = formatFileName(config.getFilePrefix(), config.getFileExtension());
        // The file goes under Downloads/<directory>/<name> in public external storage; the public
        // directory is asked for its type alone (a path there names a directory to make).
        fileAppender.setFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), config.getDirectory()+"/" +fileName).getAbsolutePath());
        fileAppender.setEncoder(encoder);
        fileAppender.start();

        // setup logcat
        PatternLayoutEncoder logcatEncoder = new PatternLayoutEncoder();
        logcatEncoder.setContext(loggerContext);
        logcatEncoder.setPattern("[%thread] %msg%n");
        logcatEncoder.start();

        LogcatAppender logcatAppender = null;
        // The logcat encoder above is built either way; the appender exists only when the config
        // turns logcat on, and it is attached below under the same test.
        if (config.isLogcatEnabled())
        {
            logcatAppender = new LogcatAppender();
            logcatAppender.setContext(loggerContext);
            logcatAppender.setEncoder(logcatEncoder);
            logcatAppender.start();
        }


        Logger rootLogger = (Logger) LoggerFactory.getLogger("ROOT");

        rootLogger.addAppender(fileAppender);

        if (config.isLogcatEnabled())
        {
            rootLogger.addAppender(logcatAppender);
        }

        setLevel(config.getLevel());
    }

    @Override
    public void setLevel(int level)
    {
        Logger rootLogger = (Logger) LoggerFactory.getLogger("ROOT");
        if (rootLogger != null)
        {

            // Starts as OFF, so 100 and any value outside the listed cases turn logging off.
            Level newLevel = Level.OFF;

            // level values follow android.util.Log, with 100 meaning off
            switch (level)
            {
                // 2 is android.util.Log.VERBOSE; logback has no verbose level, so ALL is used.
                case 2:
                    newLevel = Level.ALL;
                    break;

                case 3:
                    newLevel = Level.DEBUG;
                    break;

                case 4:
                    newLevel = Level.INFO;
                    break;

                case 5:
                    newLevel = Level.WARN;
                    break;

                case 6:
                    newLevel = Level.ERROR;
                    break;

                // 7 (ASSERT) has no logback counterpart and shares ERROR with 6.
                case 7:
                    newLevel = Level.ERROR;
                    break;

                case 100:
                default:
                    break;
            }

            rootLogger.setLevel(newLevel);
        }
    }

}
