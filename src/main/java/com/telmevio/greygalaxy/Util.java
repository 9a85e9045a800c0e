/*
 * Two helpers: decrypting backend data with a key derived from a shared string, and a per-install
 * device id kept in the shared preferences.
 */
package com.telmevio.greygalaxy;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.telmevio.greygalaxy.exception.EncryptionException;

import java.security.MessageDigest;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers for the data the app shares with the backend.
 */
public final class Util {
	
	/**
	 * Decrypts what the backend encrypted: Base64 text of a 16 byte IV followed by AES/CBC
	 * cipher text, keyed by the SHA-256 of the key.
	 * @param key the shared key, null for Consts.defaultEncryptionKey
	 * @return the plain UTF-8 text
	 */
	public static String decrypt(String data, String key) throws EncryptionException {
		if(key == null) key = Consts.defaultEncryptionKey;
		try {
			byte[] raw = Base64.decode(data, Base64.DEFAULT);
			// Hashing always yields a 32 byte key, so AES-256 is used whatever the length of the
			// key string.
			byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The first 16 bytes are the IV and the rest the cipher text; input shorter than 16
			// bytes, bad Base64 or bad padding all end in the EncryptionException below.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(raw, 0, 16));
			return new String(cipher.doFinal(raw, 16, raw.length - 16), "UTF-8");
		} catch(Exception e) {
			throw new EncryptionException("Unable to decrypt data", e);
		}
	}
	
	/**
	 * @return an id made on first use and kept for as long as the app is installed
	 */
	public static String getDeviceId(Context context) {
		SharedPreferences settings = GF.getSavePref(context);
		String deviceId = settings.getString("device_id", null);
		if(deviceId == null) {
			deviceId = UUID.randomUUID().toString();
			// Committed at once so later calls, sendMessage included, reuse the same id.
			settings.edit().putString("device_id", deviceId).commit();
		}
		return deviceId;
	}
}
