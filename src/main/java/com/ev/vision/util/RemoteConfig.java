package com.ev.vision.util;

import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.remoteconfig.a_2;

public final class RemoteConfig {

    private static boolean initialized;
    public static String cameraBucket = "default";
    public static String dynamicImgBucket = "default";
    public static String shareLinkBucket = "default";

    /**
     * Only the exact bucket string enables the feature. "default", an empty string or any other
     * value leaves it off.
     */
    public static boolean isCameraEnabled() {
        return "B_camera_yes".equals(cameraBucket);
    }

    public static boolean isDynamicGifEnabled() {
        return "D_gif_yes".equals(dynamicImgBucket);
    }

    /**
     * The static fields take the values saved by an earlier fetch. Newly fetched values are
     * written only to preferences, so they take effect the next time this runs after reset or in a
     * new process.
     */
    public static void fetchRemoteConfig() {
        if (initialized) return;
        cameraBucket = PrefsUtils.getConfigString("bucket_camera_enabled", "default");
        dynamicImgBucket = PrefsUtils.getConfigString("bucket_dynamic_img", "default");
        shareLinkBucket = PrefsUtils.getConfigString("bucket_share_link", "default");

        a_2.a()
                .c()
                .a(new com.google.android.gms.tasks.c<Void>() {
                    @Override
                    public void a(com.google.android.gms.tasks.g<Void> task) {
                    }
                })
                .a(new com.google.android.gms.tasks.d() {
                    @Override
                    public void a(Exception e) {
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
                .a(new com.google.android.gms.tasks.e() {
                    @Override
                    public void a(Object o) {
                        String camera = a_2.a().a("bucket_camera_enabled");
                        String dynamicImg = a_2.a().a("bucket_dynamic_img");
                        String shareLink = a_2.a().a("bucket_share_link");
                        // Empty remote values are saved as "default", so a later read never yields
                        // an empty bucket.
                        PrefsUtils.saveString("hooah_file", "bucket_camera_enabled", TextUtils.isEmpty(camera) ? "default" : camera);
                        PrefsUtils.saveString("hooah_file", "bucket_dynamic_img", TextUtils.isEmpty(dynamicImg) ? "default" : dynamicImg);
                        PrefsUtils.saveString("hooah_file", "bucket_share_link", TextUtils.isEmpty(shareLink) ? "default" : shareLink);
                        a_2.a().b();
                    }
                });

        // Set before the fetch finishes. A failed fetch is not retried until reset is called.
        initialized = true;
    }

    public static void reset() {
        initialized = false;
        cameraBucket = "default";
        dynamicImgBucket = "default";
        shareLinkBucket = "default";
    }
}
