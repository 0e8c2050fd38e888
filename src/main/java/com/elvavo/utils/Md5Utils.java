/*
 * Computes MD5 digests as 32-character lowercase hex strings. md5OfString encodes text as UTF-8
 * and hands the bytes to md5OfBytes, which wraps them in a stream for md5OfStream; there the
 * stream is read in 4 KB chunks into a fresh digest and the result is hex-formatted. Each step
 * returns null instead of throwing when its input is null or processing fails.
 */
package com.elvavo.utils;

import com.elvavo.ElvavoLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

    public static MessageDigest getMd5Digest() {
        MessageDigest sDigest = null;
        try {
            // A new MessageDigest is created per call, so concurrent hashes never share digest
            // state; null is returned if MD5 is unavailable.
            sDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            ElvavoLog.error("MD5", "Exception while getting digest", e);
        }
        return sDigest;
    }

    public static String md5OfString(String stringToConvert) {
        String returnVal = null;
        byte[] byteData = null;

        if (stringToConvert != null) {
            try {
                // Use UTF-8; if the device does not support it, log it and
                // fall back to the default charset.
                byteData = stringToConvert.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                ElvavoLog.error("Device is not supported UTF-8 ?!", e);
                // The fallback uses the platform default charset, so the hash of non-ASCII text
                // can differ from the UTF-8 hash on such a device.
                byteData = stringToConvert.getBytes();
            } catch (Exception e) {
                ElvavoLog.error("MD5", "Exception while getting Byte Data", e);
            }

            if (byteData != null) {
                returnVal = md5OfBytes(byteData);
            }
        }

        return returnVal;
    }

    public static String md5OfBytes(byte[] byteData) {
        String returnVal = null;

        if (byteData != null) {
            ByteArrayInputStream bArrayInpStr = null;
            try {
                bArrayInpStr = new ByteArrayInputStream(byteData);
            } catch (Exception e) {
                ElvavoLog.error("MD5", "Exception while getting ByteArrayInputStream", e);
            }

            if (bArrayInpStr != null) {
                // true tells md5OfStream to close the stream it was given.
                returnVal = md5OfStream(bArrayInpStr, true);
            }
        }

        return returnVal;
    }

    public static String md5OfStream(InputStream inputStream, boolean closeStream) {
        String returnVal = null;

        if (inputStream != null) {
            MessageDigest sDigest = getMd5Digest();
            if (sDigest != null) {
                // Very low profile footprint would prefer to get stream as chunks
                byte[] inputBytes = new byte[4096];

                try {
                    int read;
                    // read returns -1 at end of stream, which ends the loop; a read of 0 bytes
                    // would also stop it.
                    while ((read = inputStream.read(inputBytes)) > 0) {
                        sDigest.update(inputBytes, 0, read);
                    }

                    byte[] digestMd5 = sDigest.digest();

                    // Signum 1 makes the digest a non-negative number, so toString(16) never adds
                    // a minus sign.
                    BigInteger hashedNumber = new BigInteger(1, digestMd5);
                    returnVal = hashedNumber.toString(16);

                    // BigInteger will truncate starting zeroes, left pad with zeroes up to 32 characters
                    returnVal = String.format("%32s", returnVal).replace(' ', '0');
                } catch (Exception e) {
                    ElvavoLog.error("MD5", "Unable to process stream for MD5", e);
                }
            }

            // The stream is closed only when closeStream is true, even if hashing failed, so
            // callers passing false keep ownership of it.
            if (closeStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    ElvavoLog.error("MD5", "Exception on closing input stream", e);
                }
            }
        }

        return returnVal;
    }
}
