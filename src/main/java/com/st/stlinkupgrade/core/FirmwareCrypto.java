package com.st.stlinkupgrade.core;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 encryption of the data sent to a probe's DFU loader, which decrypts it.
 */
final class FirmwareCrypto {
    private FirmwareCrypto() {
    }

    /** Fills the 16-byte key from the first bytes of the secret's SHA-256 digest. */
    static void deriveKey(String secret, byte[] key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
            // Only the first 16 of the 32 digest bytes are used, which gives an AES-128 key; key
            // must hold at least 16 bytes.
            System.arraycopy(digest, 0, key, 0, 16);
        } catch (GeneralSecurityException e) {
            // Every Java platform must provide SHA-256, so this is not expected here.
            throw new IllegalStateException(e);
        }
    }

    /** Encrypts the first len bytes of the device UID into the start of out. */
    static void encryptDeviceId(byte[] uid, byte[] out, byte[] key, int len) {
        encrypt(uid, out, key, len);
    }

    /** Encrypts the first len bytes of in into out, which keeps the same length. */
    static void encryptFirmware(byte[] in, byte[] out, byte[] key, int len) {
        encrypt(in, out, key, len);
    }

    private static void encrypt(byte[] in, byte[] out, byte[] key, int len) {
        try {
            // Counter mode keeps any length, so no padding is needed.
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            // Every call starts the counter from an all-zero IV, so the same key and input always
            // give the same output.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            // out must have room for len bytes from offset 0.
            cipher.doFinal(in, 0, len, out, 0);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
