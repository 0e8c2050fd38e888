/*
 * Logback pattern encoder that, once setEncrypted(true) has been called, lays each event out as
 * text, encrypts it with LogCipher and writes a four-hex-digit length header followed by the
 * ciphertext; otherwise it encodes as its parent does. In encrypted mode it flushes after each
 * record only when immediate flush is set.
 */
package com.m800.logger;

import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;

import java.io.IOException;

class EncryptedEncoder extends PatternLayoutEncoder{

    private boolean encrypted = false;

    @Override
    public void doEncode(ILoggingEvent object) throws IOException {
        writeEvent(object);
    }

    public void writeEvent(ILoggingEvent event) throws IOException {
        if (this.encrypted) {
            byte[] cipherText = LogCipher.encrypt(layout.doLayout(event), "LOG_ENCRYPTION_KEY_PLACEHOLDER");

            // each record is prefixed with its length as four hex digits
            String header = String.format("%04x", cipherText.length);

            byte[] output = concatBytes(header.getBytes(), cipherText);

            this.outputStream.write(output);

            if (this.isImmediateFlush()) {
                this.outputStream.flush();
            }
        }
        else {
            super.doEncode(event);
        }
    }

    /**
     * Joins two arrays, with null treated as empty, and returns null when both are empty or null;
     * for example, 4 header bytes and 32 cipher bytes give one 36-byte array.
     */
    byte[] concatBytes(byte[] b1, byte[] b2) {
        byte[] b = null;
        int l1 = 0, l2 = 0;
        if (b1 != null) {
            l1 = b1.length;
        }
        if (b2 != null) {
            l2 = b2.length;
        }

        if (l1+l2 > 0) {
            b = new byte[l1+l2];
        }

        if (l1 > 0) {
            System.arraycopy(b1, 0, b, 0, l1);
        }
        if (l2 > 0) {
            System.arraycopy(b2, 0, b, l1, l2);
        }

        return b;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }
}
