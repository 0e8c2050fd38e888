/*
 * Signs nonce followed by authToken with HMAC-SHA256, keyed by the password, with every string
 * UTF-8 encoded. Returns the 32-byte digest as 64 lowercase hex characters.
 */
package com.m800.sdk;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public interface IM800Utils {
	public static class Security {
		public static String createSignature(String nonce, String authToken, String password) throws NoSuchAlgorithmException, InvalidKeyException {
			String message = nonce + authToken;
			Mac sha256Hmac = Mac.getInstance("HmacSHA256");
			
			byte[] keyBytes = null;
			try {
				// UTF-8 is a charset every Java platform must support, so this catch is not
				// reached and keyBytes is set.
				keyBytes = password.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			Key key = new SecretKeySpec(keyBytes, "HmacSHA256");	
			
			sha256Hmac.init(key);

			byte[] messageBytes = null;
			try {
				messageBytes = message.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			byte[] byteDigest = sha256Hmac.doFinal(messageBytes);

			String digest = "";
			for (byte b : byteDigest) {
				// Adding 0x100 forces three hex digits, so substring(1) keeps exactly two with a
				// leading zero. For example, byte 0x0A becomes 0x10A, then "10a", then "0a".
				digest += Integer.toString((b & 0xff) + 0x100, 16).substring(1);
			}
	    
			return digest;
		}
	}
}
