/*
 * Encrypts and decrypts strings with AES/CBC/PKCS5Padding under the constant IV_BYTES, using a
 * 16-byte key built by repeating the bytes of a seed string, and hex-encodes the cipher text. The
 * seed is cached in a static field and filled lazily by ensureSeed from the device ID. A known
 * plain string encrypted under that seed is kept in preferences, so a later seed can be checked
 * against it. When decryption with the cached seed fails, decrypt tries several device identifiers
 * in turn and adopts the first one that works.
 */
package com.elvavo.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.elvavo.ElvavoLog;
import com.elvavo.database.ElvavoDatabaseHelper;
import com.elvavo.database.PrefValue;

import java.math.BigInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption Helper. Uses AES.
 *
 */
public class ElvavoSimpleCrypto {
    /** The key to read secret from prefs */
    private static final PrefValue secretStore = new PrefValue("com.elvavo.utils.ElvavoSimpleCrypto.secret");
    /** The content of secret is plain text */
    private static final String secretContent = "CryptoSecret";
    /** Store default seed, work as secret key. */
    private static String defaultSeed = null;
    /** The default 16 bytes initialise vector: IV */
    private static final byte[] IV_BYTES = {
            1, 2, 5, 7,
            9, 1, 0, 1,
            6, 9, 8, 0,
            7, 4, 3, 1
    };
    /** The IvParameterSpec for IV_BYTES */
    private static final IvParameterSpec ivSpec = new IvParameterSpec(IV_BYTES);

    /**
     * Set DefaultSeed by seed string.
     *
     * @param seed
     *            the Seed String
     */
    public static void setDefaultSeed(@Nonnull String seed) {
        // Replaces the cached seed without checking it against the stored secret; isSecretValid
        // can be used for that check first.
        defaultSeed = seed;
    }

    /**
     * Uses the cached defaultSeed to encrypt @cleartext, setting the seed
     * first if it is not set yet.
     */
    @Nonnull
    private static String encryptWithDefaultSeed(String cleartext) throws Exception {
        // ensureSeed throws NullPointerException when neither a cached seed nor a device ID is
        // available; encrypt and decrypt catch it.
        ensureSeed();
        return encryptWithSeed(defaultSeed, cleartext);
    }

    /**
     * Uses the cached defaultSeed to decrypt @encrypted, setting the seed
     * first if it is not set yet.
     */
    @Nonnull
    private static String decryptWithDefaultSeed(String encrypted) throws Exception {
        ensureSeed();
        return decryptWithSeed(defaultSeed, encrypted);
    }
    
    /**
     * Try to encrypt the message with @defaultSeed
     *
     * @param str
     *            clear text
     * @return encrypted hex string, or null if encrypt failed.
     */
    @Nullable
    public static String encrypt(@Nonnull String str) {
        String encrypted = null;
        try {
            encrypted = encryptWithDefaultSeed(str);
        } catch (Exception e) {
            // In case of DefaultSeed not set.
            ElvavoLog.logThrowable("encryptNotThrows", e);
        }
        return encrypted;
    }

    /**
     * Try to decrypt the message. If the default seed fails, try the other
     * possible seeds.
     * <p>
     * After the success decryption, write the encrypted secretContent to Pref, can be
     * read with isSecretValid().
     *
     * @param str
     *            encrypted hex string
     * @return clear text, or null if decrypt failed.
     */
    @Nullable
    public static String decrypt(@Nonnull String str) {
        String decrypted = null;
        try {
            decrypted = decryptWithDefaultSeed(str);
        } catch (Exception e) {
            ElvavoLog.logThrowable("decryptNotThrows", e);
            // Error, use all possible methods to retrieve seed.
            Context context = ElvavoDatabaseHelper.getContext();

            // Tries Android ID, serial, IMEI and SIM serial in that order, stopping at the first
            // seed whose decryption does not throw. An empty or null identifier throws inside the
            // try, so the loop moves on to the next kind.
            for (int kind = 0; decrypted == null && kind < 4; kind++) {
                try {
                    String seed = null;
                    switch (kind) {
                    case 0:
                        // Android ID
                        seed = DeviceInfo.getAndroidId(context);
                        break;
                    case 1:
                        // Device Serial
                        seed = DeviceInfo.getSerialNumber();
                        break;
                    case 2:
                        // IMEI
                        seed = DeviceInfo.getImei(context);
                        break;
                    case 3:
                        seed = DeviceInfo.getSimSerialNumber(context);
                        break;
                    default:
                        seed = null;
                        break;
                    }

                    // Test seed, check secret
                    if (!TextUtils.isEmpty(seed)) {
                        decrypted = decryptWithSeed(seed, str);
                        // Only reached if decryptWithSeed did not throw. The cached seed is
                        // switched to the identifier that worked and the stored secret is
                        // re-encrypted under it; encrypt finds the seed already set, so ensureSeed
                        // does no lookup.
                        defaultSeed = seed;// success set defaultSeed.
                        String encrypted = encrypt(secretContent);
                        secretStore.setString(encrypted);
                    } else {
                        throw new NullPointerException("Seed is empty!");
                    }
                } catch (Exception e1) {
                    ElvavoLog.logThrowable("Cannot decrypt with method : " + kind, e1);
                }
            }
        }

        // Stays null if the cached seed and all four identifiers failed.
        return decrypted;
    }

    /**
     * Use the seed to encrypt and hex encode the message
     *
     * @param seed
     *            a password
     * @param cleartext
     *            a message
     * @return hex encoded
     */
    @Nonnull
    public static String encryptWithSeed(@Nonnull String seed, @Nonnull String cleartext) throws Exception {
        // String.getBytes() uses the platform default charset for both the seed and the clear
        // text.
        byte[] rawKey = deriveKey(seed.getBytes());
        byte[] result = aesEncrypt(rawKey, cleartext.getBytes());
        return bytesToHex(result);
    }

    /**
     * Use the seed to hex decode and decrypt the message
     *
     * @param seed
     *            a password
     * @param base64Input
     *            a hex encoded encrypted message
     * @return clear text
     */
    @Nonnull
    public static String decryptWithSeed(@Nonnull String seed, String base64Input) throws Exception {
        byte[] rawKey = deriveKey(seed.getBytes());
        byte[] enc = hexToBytes(base64Input);
        byte[] result = aesDecrypt(rawKey, enc);
        // new String uses the platform default charset, mirroring encryptWithSeed.
        return new String(result);
    }


    /**
     * Returns a 16 bytes long key.
     *
     * @return a 16 bytes long key
     * @throws Exception
     */
    @Nonnull
    private static byte[] deriveKey(@Nonnull final byte[] seed) throws Exception {
        Preconditions.checkNotNull(seed);

        // 16 byte AES key
        byte[] rawKey = new byte[16];
        // Fill the key by repeating the seed.
        final int sourceLen = seed.length;
        // Seed bytes are repeated or truncated to 16. For example, a 6-byte seed fills positions
        // 0-5, 6-11, and then 12-15 with its bytes 0-3; a seed longer than 16 bytes uses only its
        // first 16. An empty seed makes i % 0 throw ArithmeticException.
        for (int i = 0; i < 16; i++) {
            rawKey[i] = seed[i % sourceLen];
        }

        SecretKeySpec skey = new SecretKeySpec(rawKey, "AES");
        return skey.getEncoded();
    }

   
    /**
     * Encrypt byte array with key
     *
     * @param key
     * @param clear
     * @return Cipher text
     * @throws Exception
     */
    private static byte[] aesEncrypt(final byte[] key, final byte[] clear) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        // A new Cipher is obtained on every call, so no cipher state is shared between calls or
        // threads.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
        byte[] encrypted = cipher.doFinal(clear);
        return encrypted;
    }

    /**
     * Decrypt byte array with key
     *
     * @param key
     * @param encrypted
     * @return Clear text
     * @throws Exception
     */
    @Nonnull
    private static byte[] aesDecrypt(final byte[] key, final byte[] encrypted) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
        // doFinal throws, typically BadPaddingException, when the key is wrong or the input is not
        // a whole number of 16-byte blocks. decrypt relies on that exception to move on to the
        // next seed.
        byte[] decrypted = cipher.doFinal(encrypted);
        return decrypted;
    }

    @Nonnull
    public static byte[] hexToBytes(@Nonnull String str) {
        // Reads two hex digits per byte. For example, "0AFF" gives {10, -1}, because "FF" parses
        // to 255 and byteValue wraps it. A trailing odd character is ignored, and a non-hex pair
        // throws NumberFormatException.
        int l = str.length() / 2;
        byte[] b = new byte[l];
        for (int i = 0; i < l; i++) {
            String s = str.substring(2 * i, 2 * i + 2);
            b[i] = Integer.valueOf(s, 16).byteValue();
        }
        return b;
    }

    @Nonnull
    public static String bytesToHex(@Nonnull byte[] bytes) {
        // Formats the bytes as one unsigned BigInteger in uppercase hex, zero-padded to two digits
        // per byte so leading zero bytes survive; for example, {0x00, 0x0A} gives "000A".
        return null == bytes ? "" : String.format("%0" + 2 * bytes.length + "X", new BigInteger(1, bytes));
    }


    /**
     * Validate the value of secret stored in database. If it can decrypt to secretContent
     * return true;
     *
     * @param seed
     */
    public static boolean isSecretValid(@Nonnull String seed) {
        String savedSecret = secretStore.getString();
        boolean result = false;
        if (savedSecret == null) {// No secret stored yet, any seed is accepted
            ElvavoLog.debug("Not yet initialized DB. Any device ID can be used for encrypt/decrypt.");
            result = true;
        } else {
            try {
                // Any decryption failure, including a wrong seed, leaves the result false.
                String content = decryptWithSeed(seed, savedSecret);
                result = secretContent.equals(content);
            } catch (Exception e) {
                ElvavoLog.error("Failed decrypt secretValue : " + savedSecret);
                ElvavoLog.logThrowable("Failed by device ID", e);
            }
        }
        return result;
    }
    
    /**
     * Clears the stored secret.
     */
    public static void clearSecretStore() {
        // With the secret cleared, the next ensureSeed that finds the seed unset stores a fresh
        // secret under whatever device ID it reads.
        secretStore.setString(null);
    }
    
    /**
     * Make sure defaultSeed is set. If it's not set, it will try to set it by
     * using the device id.
     */
    private static void ensureSeed() throws Exception {
        if (defaultSeed == null) {
            // Not yet set the default seed.
            // Try to use device id.
            Context context = ElvavoDatabaseHelper.getContext();
            if (context != null) {
                // getDeviceId supplies the seed. Without a context the seed stays null and the
                // NullPointerException below is thrown.
                setDefaultSeed(new DeviceInfo(context).getDeviceId());
            }

            if (defaultSeed == null) {
                throw new NullPointerException("Crypto:default seed not set");
            } else {
                // Make sure secret exists.
                String secret = secretStore.getString();
                if (secret == null) {
                    // Since defaultSeed is set, we can use the content to
                    // encrypt as secret
                    String secretStr = encrypt(secretContent);
                    secretStore.setString(secretStr);
                } else {
                    // Validate if this is secret
                    String decrypted = decrypt(secret);
                    if (!secretContent.equals(decrypted)) {
                        ElvavoLog.error("The DefaultSeed is not correct!");
                        // Clearing the seed makes the next ensureSeed call repeat the device ID
                        // lookup.
                        defaultSeed = null;// clear the seed.
                    }
                }
            }
        }
    }
}
