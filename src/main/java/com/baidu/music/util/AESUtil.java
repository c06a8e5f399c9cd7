package com.baidu.music.util;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts log text before it is stored or sent: AES with a 128-bit key taken from the MD5 of the
 * key text, Base64 output.
 */
public class AESUtil {

    public static String encrypt(String key, String text) throws Exception {
        // MD5 always gives 16 bytes, so key text of any length makes a 128-bit AES key.
        byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
        // UTF-8 is used for both key and text; decryption must use the same encoding.
        return Base64Encoder.encode(cipher.doFinal(text.getBytes("UTF-8")));
    }
}
