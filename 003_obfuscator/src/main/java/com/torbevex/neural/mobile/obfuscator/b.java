package com.torbevex.neural.mobile.obfuscator;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 128-bit block cipher with 32-byte keys used by the Obfuscator: AES-256 from javax.crypto,
 * one 16-byte block per call (in and out may be the same buffer).
 */
final class b {

    /**
     * Makes the cipher key: an encrypting and a decrypting cipher for the 32 key bytes.
     */
    static Object a(byte[] key) throws InvalidKeyException {

        // The key length picks the AES variant: 16, 24 or 32 bytes are accepted, and other lengths
        // throw InvalidKeyException.
        try {

            SecretKeySpec oKeySpec = new SecretKeySpec(key, "AES");
            // One cipher per direction, each initialised once. ECB without padding makes every
            // call a single independent 16-byte block.
            Cipher[] ciphers = {
                Cipher.getInstance("AES/ECB/NoPadding"),
                Cipher.getInstance("AES/ECB/NoPadding"),
            };
            ciphers[0].init(Cipher.ENCRYPT_MODE, oKeySpec);
            ciphers[1].init(Cipher.DECRYPT_MODE, oKeySpec);
            return ciphers;
        } catch (InvalidKeyException ex) {
            throw ex;
        } catch (GeneralSecurityException ex) {
            throw new InvalidKeyException(ex);
        }
    }

    /**
     * Encrypts the block at in[inOff] into out[outOff].
     */
    static void a(byte[] in, int inOff, byte[] out, int outOff, Object key)
        throws GeneralSecurityException {

        b.crypt(((Cipher[]) key)[0], in, inOff, out, outOff);
    }

    /**
     * Decrypts the block at in[inOff] into out[outOff].
     */
    static void b(byte[] in, int inOff, byte[] out, int outOff, Object key)
        throws GeneralSecurityException {

        b.crypt(((Cipher[]) key)[1], in, inOff, out, outOff);
    }

    private static void crypt(Cipher cipher, byte[] in, int inOff, byte[] out, int outOff)
        throws GeneralSecurityException {

        // a Cipher is not thread safe
        synchronized (cipher) {
            // Always exactly 16 bytes from inOff; a short input or output buffer fails instead of
            // being padded.
            cipher.doFinal(in, inOff, 16, out, outOff);
        }
    }
}
