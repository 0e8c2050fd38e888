/*
 * Finds the log file through the file appender on the root logger, then reads it as a chain of
 * records: four hex digits giving a length, then that many bytes. The expected length of each
 * record is computed from the plain line, so written records are matched by size alone, and lines
 * of different lengths keep their sizes apart. Level changes go through the SDK and are set back
 * to verbose at the end.
 */
package com.m800.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Log;

import com.m800.sdk.M800SDK;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.FileAppender;
import localserver.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * S12: the SDK the app starts logs to its file through LogDispatcher, FileLogger and
 * EncryptedEncoder: each record is its length in four hex digits and the encrypted line (a 16-byte
 * IV and whole cipher blocks), and no line is in the file as text. An info and an error record
 * arrive; a log level the SDK does not know is refused, and at ERROR an info record no longer
 * arrives while an error record does.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggingJobTest {

    private static final String TAG = "LoggingJob";

    @Test
    public void theSdkLogsEncryptedRecordsToItsFile() throws Exception {
        new AppRunner().login("13800138000", "123456");
        File file = logFile();
        // Reading from offset 0 also checks that the whole file, from the app's start on, is made
        // of well-formed records.
        assertTrue(file + " holds no record of the app's start", records(file, 0).size() > 0);

        try {
            // start marks the end of what was already there, so records returns only the new ones;
            // this needs them written by the time the calls return.
            long start = file.length();
            // 700 and 1500 characters differ by far more than one 16-byte block, so the two
            // records can't share a length.
            String info = line('i', 700);
            String error = line('e', 1500);
            LogDispatcher.info(TAG, info);
            LogDispatcher.error(TAG, error);
            List<Integer> written = records(file, start);
            assertTrue(written.contains(cipherLength("INFO ", info)));
            assertTrue(written.contains(cipherLength("ERROR", error)));
            // ISO_8859_1 maps each byte to one char, so any plain copy of the lines in the file
            // would show up in this search.
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
            assertFalse(text.contains(info) || text.contains(error));

            try {
                // 1 is below Log.VERBOSE, which is 2, so it is no Android log level and must be
                // refused.
                M800SDK.getInstance().setLogLevel(1);
                fail("a log level the SDK does not know was taken");
            } catch (IllegalArgumentException expected) {
            }
            M800SDK.getInstance().setLogLevel(Log.ERROR);
            start = file.length();
            String filtered = line('f', 2200);
            String error2 = line('g', 2900);
            LogDispatcher.info(TAG, filtered);
            LogDispatcher.error(TAG, error2);
            written = records(file, start);
            assertFalse(written.contains(cipherLength("INFO ", filtered)));
            assertTrue(written.contains(cipherLength("ERROR", error2)));
        } finally {
            // Sets the level back so later tests are not cut off at ERROR.
            M800SDK.getInstance().setLogLevel(Log.VERBOSE);
        }
    }

    /** The file of the file appender the SDK's logger set up. */
    private static File logFile() {
        Logger root = (Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        for (Iterator<Appender<ch.qos.logback.classic.spi.ILoggingEvent>> it = root.iteratorForAppenders(); it.hasNext(); ) {
            Appender<?> appender = it.next();
            if (appender instanceof FileAppender) {
                return new File(((FileAppender<?>) appender).getFile());
            }
        }
        throw new AssertionError("no file appender");
    }

    /** The lengths of the records from the offset on; they must fill the file exactly. */
    private static List<Integer> records(File file, long offset) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        List<Integer> lengths = new ArrayList<>();
        int at = (int) offset;
        while (at < bytes.length) {
            // Example: a header of 0080 gives 128 bytes, and the next header starts 132 bytes on;
            // at least 32 means the IV plus one block.
            int length = Integer.parseInt(new String(bytes, at, 4, StandardCharsets.US_ASCII), 16);
            assertTrue("record of " + length + " bytes", length >= 32 && length % 16 == 0);
            lengths.add(length);
            at += 4 + length;
        }
        // Landing exactly on the end shows no record is cut short or followed by stray bytes.
        assertEquals(bytes.length, at);
        return lengths;
    }

    /** The IV and the cipher blocks of one line the encoder lays out for this thread. */
    private static int cipherLength(String level, String msg) {
        // Any time of day is as wide as 00:00:00.000, so the fixed time gives the same byte count;
        // the thread name is read because the line includes it.
        String line = "00:00:00.000 [" + Thread.currentThread().getName() + "] " + level + " " + TAG + " - " + msg
                + System.lineSeparator();
        // The count assumes padding that always adds 1 to 16 bytes, so a line of n bytes takes n /
        // 16 + 1 blocks: 100 bytes give 7 blocks, 112 bytes, plus the 16-byte IV, 128.
        return 16 + (line.getBytes(StandardCharsets.UTF_8).length / 16 + 1) * 16;
    }

    private static String line(char c, int length) {
        char[] chars = new char[length];
        Arrays.fill(chars, c);
        return new String(chars);
    }
}
