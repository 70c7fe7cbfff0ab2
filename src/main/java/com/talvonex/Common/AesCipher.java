/*
 * Decrypts byte arrays with AES in CBC mode with PKCS5 padding, using the caller's key and one
 * class-wide initialization vector. decrypt is the only public entry and passes through doCipher,
 * which returns null instead of throwing.
 */
package com.talvonex.Common;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    /**
     * The 16-byte initialization vector shared by every call; CBC needs one exactly the AES block
     * size.
     */
    static byte[] iv = new byte[]{(byte) 0xCA, (byte) 0xFE, (byte) 0xCA,
            (byte) 0xFE, (byte) 0x12, (byte) 0x34, (byte) 0x56, (byte) 0x78,
            (byte) 0xCA, (byte) 0xFE, (byte) 0xCA, (byte) 0xFE, (byte) 0x87,
            (byte) 0x65, (byte) 0x43, (byte) 0x21};


    public static byte[] decrypt(byte[] key, byte[] cipherBytes) {
        return doCipher(Cipher.DECRYPT_MODE, key, cipherBytes);
    }

    /**
     * Any failure, such as a key not 16, 24 or 32 bytes long or bad padding, is printed and yields
     * null, so callers must check for null.
     */
    private static byte[] doCipher(int mode, byte[] key, byte[] bytes) {

        try {
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, keySpec, ivSpec);

            return cipher.doFinal(bytes);
        } catch (Exception e) {
            System.out.println(e);
        }

        return null;
    }
}
