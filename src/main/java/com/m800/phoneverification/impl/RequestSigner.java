/*
 * Signs an HTTP request by joining its parts with newlines into one canonical string. It computes
 * an HMAC-SHA256 of that string, keyed by privateHashCode as UTF-8 bytes, and returns the digest
 * as uppercase hex.
 */
package com.m800.phoneverification.impl;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RequestSigner {
    protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public RequestSigner() {
    }

    @Nonnull
    public String sign(@Nonnull String privateHashCode, @Nonnull String httpMethod, @Nonnull String requestUri, @Nullable String bodyHashCode, @Nullable String bodyMimeType, @Nonnull String currentTimestamp, @Nonnull String randomNonce) {
        // A null or empty body hash or MIME type becomes an empty line, so the string always has
        // six fields. Example: "GET\n/uri\n\n\nts\nnonce".
        String text = httpMethod + '\n' + requestUri + '\n' + (TextUtils.isEmpty(bodyHashCode) ? "" : bodyHashCode) + '\n' + (TextUtils.isEmpty(bodyMimeType) ? "" : bodyMimeType) + '\n' + currentTimestamp + '\n' + randomNonce;
        CommonLog.debug("MTMO M800RequestSigner", text);
        return this.hmacSha256(privateHashCode, text);
    }

    @Nonnull
    private String hmacSha256(@Nonnull String privateKey, @Nonnull String message) {
        try {
            String algorithm = "HmacSHA256";
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(privateKey.getBytes("UTF-8"), algorithm));
            return toHex(mac.doFinal(message.getBytes("UTF-8")));
        } catch (InvalidKeyException | UnsupportedEncodingException | NoSuchAlgorithmException e) {
            // The checked crypto and encoding exceptions are rethrown as an unchecked
            // RuntimeException, so sign declares no exceptions.
            throw new RuntimeException("Unable to verify signature", e);
        }
    }

    /**
     * Output is twice the input length. Example: bytes {0x0A, -1} give "0AFF".
     */
    public static String toHex(byte[] src) {
        char[] buffer = new char[src.length * 2];

        for(int i = 0; i < src.length; ++i) {
            // The mask stops sign extension, so -1 becomes 255 and indexes "F", "F" instead of a
            // negative position.
            int b = src[i] & 255;
            buffer[i * 2] = HEX_DIGITS[b >>> 4];
            buffer[i * 2 + 1] = HEX_DIGITS[b & 15];
        }

        return new String(buffer);
    }
}
