/*
 * Holds app-wide settings as mutable public static fields, so any class can read or overwrite them
 * at run time; enabled starts false and the rest hold defaults for ids, keys, contact and link
 * targets.
 */
package com.ev.vision.util;

public final class AppConfig {
    public static boolean enabled = false;
    public static String senderId = "YOUR_SENDER_ID";
    public static String appsFlyerKey = "YOUR_APPSFLYER_KEY";
    public static String utdidDefault = "utdid_default";
    public static String contactEmail = "contact@mail.example";
    public static String whatsappGroupUrl = "https://chat.whatsapp.com/EXAMPLE_INVITE";
    public static String googleUrl = "https://www.google.com";
    public static String instagramUrl = "https://instagram.com/example_account";
    public static String whatsappApiUrl = "https://api.whatsapp.com/send?phone=+10000000000";
    public static String googleLinkLabel = "google link";
    // backend host setting
    public static String host = "localhost";
}
