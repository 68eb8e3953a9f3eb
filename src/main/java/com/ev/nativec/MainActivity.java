/*
 * Exposes two fixed strings through static methods, used as the AES key and IV for the server's
 * template instructions. Nothing is computed or loaded at run time, and both values must stay 16
 * ASCII characters.
 */
package com.ev.nativec;

/**
 * Key and IV (16 ASCII bytes each) of the AES that protects the template instructions sent by
 * the server. They stand for the values of the app's native library; these are new values,
 * shared with the backend stand-in, not the library's own.
 */
public class MainActivity {

    public static String stringFrommm() {
        return "Tm9ZpL4kQ8wR2xVb";
    }

    public static String stringFromiv() {
        return "c7Hn3Jf6Ye1Ua5Ks";
    }
}
