/*
 * Encrypts a text with AES under a text key and returns it as single-line Base64. All failures,
 * such as a key of invalid length, reach the caller as exceptions.
 */
package com.lorranix.ngplayer.util;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.spec.SecretKeySpec;

public final class Cipher {
    /**
     * AES with the key's 32 characters as a 256-bit key (AES/ECB/PKCS5Padding). The result is
     * Base64 without line breaks, so it can travel in a header.
     */
    public static String encrypt(final String key, final String text) throws Exception {
        final javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");

        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE,
                new SecretKeySpec(key.getBytes(Charset.forName("UTF-8")), "AES"));

        return Base64.encodeToString(cipher.doFinal(text.getBytes(Charset.forName("UTF-8"))), Base64.NO_WRAP);
    }
}
