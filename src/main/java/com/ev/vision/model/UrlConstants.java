package com.ev.vision.model;

/**
 * Static, mutable fields with no initial values. They stay null until assigned.
 */
public final class UrlConstants {

    public static String watermarkUrl;
    public static String cdnUrl;
    public static String imageBaseUrl;
    public static String apiBaseUrl;
}
