/*
 * Encrypts text with AES-GCM and reverses it. encrypt puts a fresh random nonce in front of the
 * ciphertext and tag, then Base64-encodes the result, and decrypt splits that layout apart again.
 * Both methods derive the same key from a constant, so text encrypted in one run decrypts in any
 * other.
 */
package app.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts the text of the values and flow templates files (AES-GCM, Base64 text).
 */
public class CryptoUtils {

	private static final String KEY_SOURCE = "app.data.files";
	/**
	 * decrypt takes exactly this many leading bytes as the nonce, so both methods rely on it.
	 */
	private static final int IV_LENGTH = 12;

	private static SecretKeySpec key() throws GeneralSecurityException {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(KEY_SOURCE.getBytes(StandardCharsets.UTF_8));
		// SHA-256 gives 32 bytes, and keeping the first 16 makes an AES-128 key.
		return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
	}

	/**
	 * @return the text encrypted, as Base64 text
	 */
	public static String encrypt(String text) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
			byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			// The layout is the nonce, then the ciphertext with its 128-bit tag. For example, 5
			// bytes of text give 12 + 5 + 16 = 33 bytes, which Base64 writes as 44 characters.
			byte[] out = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
			return Base64.getEncoder().encodeToString(out);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Encryption failed", e);
		}
	}

	/**
	 * @return the text that encrypt turned into the given Base64 text
	 */
	public static String decrypt(String encrypted) {
		try {
			byte[] data = Base64.getDecoder().decode(encrypted.trim());
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, data, 0, IV_LENGTH));
			// Text that was altered or not made by encrypt fails the tag check here, and the
			// failure is wrapped below.
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Decryption failed", e);
		}
	}
}
