/*
 * Hashing helpers: a lowercase hex MD5 of a string and a Base64 SHA-1 password digest, both
 * hashing the UTF-8 bytes through one private digest method.
 */
package com.taldemex.usims.connexion;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Crypto {

    public static String mD5(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : digest("MD5", text)) {
            // b & 0xff turns the signed byte into 0..255, so -1 prints as ff rather than ffffffff;
            // %02x pads, so 10 becomes 0a.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    // WSSE digest: Base64(SHA-1(nonce + created + secret)).
    public static String passDigest(String nonce, String created, String secret) {
        // NO_WRAP keeps the Base64 output on one line with no trailing newline.
        return Base64.encodeToString(digest("SHA-1", nonce + created + secret), Base64.NO_WRAP);
    }

    private static byte[] digest(String algorithm, String text) {
        try {
            return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm surfaces as an unchecked exception instead of a null or empty
            // hash.
            throw new IllegalStateException(e);
        }
    }
}
