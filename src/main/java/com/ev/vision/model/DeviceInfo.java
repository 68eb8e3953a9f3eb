package com.ev.vision.model;

import com.ev.vision.util.AppConfig;

/**
 * Device fields sent with every request. Filled by VisionApplication at start.
 */
public final class DeviceInfo {
    /**
     * Holds the AppConfig default until something assigns a different value.
     */
    public static String utdid = AppConfig.utdidDefault;
    public static String brand;
    public static String model;
    public static String versionName;
    public static int versionCode;
    /**
     * Stays false when there is no active network.
     */
    public static boolean isWifi;
    /**
     * ConnectivityManager type of the active network, -1 when there is none.
     */
    public static int netType = -1;
}
