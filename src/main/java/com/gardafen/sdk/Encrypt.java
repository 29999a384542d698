/*
 * Derives one AES key and one IV from ENCRYPTION_PSW at construction and reuses them for every
 * call. encrypt and decrypt each build a fresh Cipher, because a Cipher holds per-operation state.
 * That lets one Encrypt serve both directions.
 */
package com.gardafen.sdk;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding for the TURN and peer lists handed between signaling and RTC:
 * key = SHA-256(ENCRYPTION_PSW), IV = MD5(ENCRYPTION_PSW), Base64 without line breaks.
 */
public class Encrypt {
    private final SecretKeySpec key;
    private final IvParameterSpec iv;

    public Encrypt() throws Exception {
        // The UTF-8 bytes are hashed twice: SHA-256 gives the 32-byte AES-256 key and MD5 gives
        // the 16-byte block IV.
        byte[] psw = Configure.ENCRYPTION_PSW.getBytes(StandardCharsets.UTF_8);
        key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(psw), "AES");
        iv = new IvParameterSpec(MessageDigest.getInstance("MD5").digest(psw));
    }

    public String encrypt(String plain) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, key, iv);
        return Base64.encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    public String decrypt(String cipher) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, key, iv);
        // Decoding with Base64.DEFAULT accepts text with or without line breaks; a wrong key or
        // damaged text normally fails the padding check and throws.
        return new String(c.doFinal(Base64.decode(cipher, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }
}
