/*
 * Shared settings held in mutable static fields; strings start null and ints 0 until assigned.
 */
package com.ev.vision.model;

public final class Constants {

    public static String deviceKey;
    public static String tokenKey;
    public static String prefsName;
    public static int retryCount;
    public static String baseUrl;
    public static int versionCode;
    public static String sessionKey;
}
