/*
 * Decrypts a Base64 string with AES in CBC mode and PKCS5 padding. The key and IV come as text
 * from native MainActivity methods, and the plaintext is decoded with the platform default
 * charset. Any failure, including null input, a wrong key or IV length, or bad padding, prints the
 * trace and returns null.
 */
package com.ev.vision.util;

import android.util.Base64;

import com.ev.nativec.MainActivity;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesDecryptor {
    public static String decrypt(String data) {
    try {
        String key = MainActivity.stringFrommm();
        String ivS = MainActivity.stringFromiv();

        byte[] input = Base64.decode(data.getBytes(), Base64.NO_PADDING);

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), "AES");
        IvParameterSpec iv = new IvParameterSpec(ivS.getBytes());

        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, iv);

        byte[] decrypted = cipher.doFinal(input);

        return new String(decrypted);
    }catch (Exception E){
        E.printStackTrace();
        return null;
    }
}
}
