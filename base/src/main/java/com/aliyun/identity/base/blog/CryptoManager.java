/*
 * Builds its keys once in the constructor and then serves two calls that belong together:
 * getAESCypher gives the RSA-wrapped session key, and encrypt gives AES cipher text under that
 * same key, so every encrypt on one instance shares one key. Any key failure leaves both keys
 * null, and then both calls return null.
 */
package com.aliyun.identity.base.blog;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Encrypts uploads: a fresh AES key per instance encrypts the data (AES/CBC/PKCS5Padding, the
 * random 16-byte IV in front of the cipher text), and the RSA public key it is given encrypts that
 * AES key (RSA/ECB/PKCS1Padding) for the server.
 */
public class CryptoManager {
    private final boolean encUp;
    private PublicKey publicKey;
    private SecretKey aesKey;

    /**
     * @param publicKeyText the RSA public key, PEM or plain Base64 of its X.509 encoding
     * @param encUp         whether uploads are to be encrypted
     */
    public CryptoManager(String publicKeyText, boolean encUp) {
        this.encUp = encUp;
        try {
            if (publicKeyText != null) {
                // Strips PEM header and footer lines and all whitespace, leaving the Base64 body;
                // text that is already plain Base64 passes through unchanged.
                String base64 = publicKeyText.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
                publicKey = KeyFactory.getInstance("RSA")
                        .generatePublic(new X509EncodedKeySpec(Base64.decode(base64, Base64.DEFAULT)));
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(128);
                aesKey = generator.generateKey();
            }
        } catch (Exception e) {
            // Resetting both keeps ismEncUp false after a partial failure, e.g. a valid RSA key
            // but no AES key.
            publicKey = null;
            aesKey = null;
        }
    }

    /** True when encryption was asked for and a key is there. */
    public boolean ismEncUp() {
        return encUp && publicKey != null && aesKey != null;
    }

    /** The AES key, encrypted with the RSA public key; null without a key. */
    public byte[] getAESCypher() {
        if (!ismEncUp()) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // With PKCS#1 padding the output is as long as the RSA modulus, e.g. 256 bytes for a
            // 2048-bit key, wrapping the 16-byte AES key.
            return cipher.doFinal(aesKey.getEncoded());
        } catch (Exception e) {
            return null;
        }
    }

    /** The data encrypted with the AES key, IV first; null without a key. */
    public byte[] encrypt(byte[] data) {
        if (!ismEncUp() || data == null) {
            return null;
        }
        try {
            // A new random IV per call makes the same data encrypt differently each time; the
            // receiver reads it back from the first 16 bytes.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));
            // PKCS5 padding always adds 1 to 16 bytes: 100 bytes of data give 112 bytes of cipher
            // text and 128 in all, and empty data gives 16 and 32.
            byte[] encrypted = cipher.doFinal(data);
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return out;
        } catch (Exception e) {
            return null;
        }
    }
}
