/*
 * Holds three experiment bucket strings that switch features on and choose the share text, fed
 * from Firebase Remote Config. fetchRemoteConfig first loads the buckets saved in preferences by
 * an earlier fetch, then starts a new fetch. On success that fetch activates the values and saves
 * them to preferences, but it does not update the static fields. A newly fetched value therefore
 * takes effect only when fetchRemoteConfig runs again after reset or in a new process.
 */
package com.ev.vision.util;

import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public final class RemoteConfig {

    /**
     * Makes later fetchRemoteConfig calls in this process do nothing until reset clears it.
     */
    private static boolean initialized;
    public static String cameraBucket = "default";
    public static String dynamicImgBucket = "default";
    public static String shareLinkBucket = "default";

    public static boolean isCameraEnabled() {
        // Only the exact value B_camera_yes enables the camera; "default" and any other bucket
        // leave it off.
        return "B_camera_yes".equals(cameraBucket);
    }

    public static boolean isDynamicGifEnabled() {
        // Same rule as above: only D_gif_yes turns dynamic GIFs on.
        return "D_gif_yes".equals(dynamicImgBucket);
    }

    public static void fetchRemoteConfig() {
        if (initialized) return;
        // The values come from the last successful fetch saved in preferences, or "default" before
        // any fetch has succeeded.
        cameraBucket = PrefsUtils.getConfigString("bucket_camera_enabled", "default");
        dynamicImgBucket = PrefsUtils.getConfigString("bucket_dynamic_img", "default");
        shareLinkBucket = PrefsUtils.getConfigString("bucket_share_link", "default");

        FirebaseRemoteConfig.getInstance()
                .fetch()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (e != null) {
                            StackTraceElement[] traces = e.getStackTrace();
                            if (traces != null) {
                                for (StackTraceElement element : traces) {
                                    Log.d("vision_tag", element.toString());
                                }
                            }
                        }
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void o) {
                        FirebaseRemoteConfig.getInstance().activate();
                        String camera = FirebaseRemoteConfig.getInstance().getString("bucket_camera_enabled");
                        String dynamicImg = FirebaseRemoteConfig.getInstance().getString("bucket_dynamic_img");
                        String shareLink = FirebaseRemoteConfig.getInstance().getString("bucket_share_link");
                        // Firebase returns an empty string for a key with no value, and such
                        // values are saved as "default", matching the fallback used when reading.
                        PrefsUtils.saveString("hooah_file", "bucket_camera_enabled", TextUtils.isEmpty(camera) ? "default" : camera);
                        PrefsUtils.saveString("hooah_file", "bucket_dynamic_img", TextUtils.isEmpty(dynamicImg) ? "default" : dynamicImg);
                        PrefsUtils.saveString("hooah_file", "bucket_share_link", TextUtils.isEmpty(shareLink) ? "default" : shareLink);
                    }
                });

        // The flag is set as soon as the fetch starts, not when it finishes, so a failed fetch is
        // not retried by later calls until reset.
        initialized = true;
    }

    /**
     * Returns the buckets to "default" and lets the next fetchRemoteConfig reread preferences and
     * fetch again.
     */
    public static void reset() {
        initialized = false;
        cameraBucket = "default";
        dynamicImgBucket = "default";
        shareLinkBucket = "default";
    }
}
