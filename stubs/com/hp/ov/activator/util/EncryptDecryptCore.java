/*
 * Stand-in for the workflow engine's API: decryption of Base64 AES text (AES/ECB/PKCS5Padding)
 * with the hexadecimal key of the system property encrypt.key.
 */
package com.hp.ov.activator.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncryptDecryptCore {

    public static final String KEY_PROPERTY = "encrypt.key";

    public static String decrypt(String text) throws EncryptDecryptException {
        try {
            byte[] key = HexFormat.of().parseHex(System.getProperty(KEY_PROPERTY));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            throw new EncryptDecryptException("Cannot decrypt the text: " + ex, ex);
        }
    }
}
