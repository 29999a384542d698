package com.gardafen.chat2co.utils;

import android.util.Base64;

import com.gardafen.chat2co.Configure;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding shared with the HTTP backend: key = SHA-256(GEN_KEY_BODY), IV = MD5(GEN_KEY),
 * ciphertext as Base64 without line breaks.
 */
public class AESCrypt {
	private final SecretKeySpec key;
	private final IvParameterSpec iv;

	public AESCrypt() throws Exception {
		// SHA-256 gives 32 bytes, an AES-256 key, and MD5 gives 16 bytes, the AES block size. The
		// backend must derive the same two values.
		key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(Configure.GEN_KEY_BODY.getBytes(StandardCharsets.UTF_8)), "AES");
		iv = new IvParameterSpec(MessageDigest.getInstance("MD5").digest(Configure.GEN_KEY.getBytes(StandardCharsets.UTF_8)));
	}

	public String encrypt(String plain) throws Exception {
		// A new Cipher per call, since a Cipher keeps state between init and doFinal.
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, key, iv);
		// NO_WRAP keeps the ciphertext on a single line.
		return Base64.encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
	}

	/** Throws on null or on text that is not a ciphertext of this key. */
	public String decrypt(String cipher) throws Exception {
		if (cipher == null) throw new IllegalArgumentException("nothing to decrypt");
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, key, iv);
		// Surrounding whitespace is trimmed first, and DEFAULT decoding also accepts line breaks
		// inside.
		return new String(c.doFinal(Base64.decode(cipher.trim(), Base64.DEFAULT)), StandardCharsets.UTF_8);
	}
}
