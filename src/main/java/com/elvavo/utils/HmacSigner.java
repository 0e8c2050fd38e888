/*
 * Signs a scope string with HMAC-SHA256 keyed by the access key, taking both as UTF-8 bytes, and
 * returns the 32-byte result as 64 lowercase hex characters. The scope and signature are also
 * written to the debug log.
 */
package com.elvavo.utils;

import com.elvavo.ElvavoLog;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.annotation.Nonnull;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacSigner {
    private static final String HMAC_SHA256_ALGORITHM = "HmacSHA256";

    @Nonnull
    public static String sign(@Nonnull String scope, @Nonnull String accessKey) throws NoSuchAlgorithmException, InvalidKeyException {
        byte[] secretKey = null;
        String result = "";
        Mac mac = null;
        byte[] rawHmac = null;

        // NoSuchAlgorithmException from here and InvalidKeyException from init propagate to the
        // caller.
        mac = Mac.getInstance(HMAC_SHA256_ALGORITHM);
        try {
            secretKey = accessKey.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            ElvavoLog.error("ElvavoConnect", e.getMessage());
        }
        mac.init(new SecretKeySpec(secretKey, HMAC_SHA256_ALGORITHM));

        byte[] message = null;
        try {
            message = scope.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            ElvavoLog.error("ElvavoConnect", e.getMessage());
        }
        rawHmac = mac.doFinal(message);
        for (byte b : rawHmac) {
            // Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded pair; for
            // example, byte 0x0A gives "10a" and then "0a".
            result += Integer.toString((b & 0xff) + 0x100, 16)
                    .substring(1);
        }
        ElvavoLog.debug("scope:" + scope);
        ElvavoLog.debug("signature:" + result);

        return result;
    }
}
