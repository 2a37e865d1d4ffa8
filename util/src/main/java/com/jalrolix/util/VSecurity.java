package com.jalrolix.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the passwords that the config files hold as hex of AES/ECB/PKCS5Padding cipher text.
 * The key is the share key's UTF-8 bytes, padded with zeros or cut to 16 bytes.
 */
public class VSecurity {
    private SecretKeySpec key;

    public void setShareKey(String shareKey) {
        // AES-128: "abc" gives 3 bytes followed by 13 zeros; a 20-byte key loses its last 4 bytes.
        key = new SecretKeySpec(Arrays.copyOf(shareKey.getBytes(StandardCharsets.UTF_8), 16), "AES");
    }

    /** "0aff" gives {0x0a, (byte) 0xff}; a character that is not a hex digit throws. */
    public byte[] hexStringToByteArray(String hex) {
        // An odd length ignores the last character.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public String decryptPass2(byte[] cipherText) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // setShareKey must have run first; a null key throws InvalidKeyException.
        cipher.init(Cipher.DECRYPT_MODE, key);
        // A wrong key or altered cipher text usually fails here with BadPaddingException.
        return new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8);
    }
}
