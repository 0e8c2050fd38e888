/*
 * Turns one log record into bytes that carry their own IV, so a reader holding the same key text
 * can take the first 16 bytes as the IV and decrypt the rest. The random generator is shared by
 * all calls.
 */
package com.m800.logger;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts one log record for EncryptedEncoder: AES-256/CBC/PKCS5 with the SHA-256 of the key text
 * as key. The output is a fresh random 16-byte IV followed by the cipher text.
 */
class LogCipher {

    private static final SecureRandom RANDOM = new SecureRandom();

    static byte[] encrypt(String plain, String key) {
        try {
            // Any length of key text gives a 32-byte digest, which is exactly an AES-256 key.
            byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            byte[] iv = new byte[16];
            // A new IV on every call makes two equal records encrypt to different bytes.
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
            // PKCS5 rounds up to whole 16-byte blocks. A 20-byte record gives 32 bytes of cipher
            // text, so 48 bytes are returned; an empty record still gives one 16-byte block.
            byte[] cipherText = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + cipherText.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(cipherText, 0, out, iv.length, cipherText.length);
            return out;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot encrypt log record", e);
        }
    }
}
