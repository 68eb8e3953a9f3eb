/*
 * Sets up process-wide state once, when the app process starts: global context references, file
 * paths, device fields, remote config and the AppsFlyer SDK. It then counts started activities so
 * that lifecycleListener sees onForeground when the count goes from 0 to 1 and onBackground when
 * it returns to 0. Device fields are read once here, so a later change of network is not reflected
 * in DeviceInfo.
 */
package com.ev.vision;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.ev.vision.model.DeviceInfo;
import com.ev.vision.util.AppConfig;
import com.ev.vision.util.AppGlobals;
import com.ev.vision.util.FileUtils;
import com.ev.vision.util.RemoteConfig;

/**
 * Sets up the app-wide state and tells lifecycleListener when the app goes to the background
 * (its last started activity stops) and comes back (an activity starts again).
 */
public class VisionApplication extends Application {

    public interface LifecycleListener {
        void onBackground();

        void onForeground();
    }

    /**
     * Set from outside. Transitions that happen while it is null are not reported later.
     */
    public LifecycleListener lifecycleListener;
    /**
     * Activities started but not yet stopped, changed only by the two callbacks below on the main
     * thread.
     */
    private int startedCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        AppGlobals.appContext = getApplicationContext();
        AppGlobals.application = this;
        FileUtils.init(this);
        initDeviceInfo();
        RemoteConfig.fetchRemoteConfig();
        AppsFlyerLib.getInstance().init(AppConfig.appsFlyerKey, null, this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // Android starts the new activity before stopping the old one. When A opens B, the
                // count goes 1, 2, 1, so no background and foreground pair fires between the two
                // screens.
                startedCount++;
                if (startedCount == 1 && lifecycleListener != null) {
                    lifecycleListener.onForeground();
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedCount--;
                // Reaches 0 only when the last visible activity stops, for example after Home is
                // pressed.
                if (startedCount == 0 && lifecycleListener != null) {
                    lifecycleListener.onBackground();
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    private void initDeviceInfo() {
        DeviceInfo.brand = Build.BRAND;
        DeviceInfo.model = Build.MODEL;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            DeviceInfo.versionName = info.versionName;
            // If the lookup fails, the version fields keep null and 0.
            DeviceInfo.versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network, netType stays -1 and isWifi stays false.
        if (network != null) {
            DeviceInfo.netType = network.getType();
            DeviceInfo.isWifi = network.getType() == ConnectivityManager.TYPE_WIFI;
        }
    }
}
