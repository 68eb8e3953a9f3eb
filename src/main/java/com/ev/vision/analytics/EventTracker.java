package com.ev.vision.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.ev.vision.MainActivity;
import com.ev.vision.util.AppGlobals;
import com.ev.vision.util.RemoteConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class EventTracker {

    /**
     * Tracks an event with the common bucket parameters and also sends it to AppsFlyer
     * @param eventName the name of the event to be tracked
     * @param bundle the bundle of other event parameters
     */
    public static void trackEvent(final String eventName, Bundle bundle) {
        // withCommonParams writes the three bucket keys into the caller's bundle and never returns
        // null, so the checks below always pass.
        bundle = withCommonParams(bundle);

        // The analytics call is skipped while MainActivity.analytics is null, but the AppsFlyer
        // event is still sent.
        if (MainActivity.analytics != null) {
            MainActivity.analytics.logEvent(eventName, bundle);
        }

        // Every bundle entry, including the bucket keys, is copied into a plain map for AppsFlyer.
        final Map<String, Object> params = new HashMap<>();
        if (bundle != null) {
            Set<String> keySet = bundle.keySet();
            if (!keySet.isEmpty()) {
                for (String key : keySet) {
                    Object value = bundle.get(key);
                    params.put(key, value);
                }
            }
        }
        trackAppsFlyerEvent(AppGlobals.appContext, eventName, params);
    }

    /**
     * Tracks the screen you're on
     * @param screenName the name of the screen you're on
     *
     */
    public static void trackScreen(Activity activity, final String screenName) {
        // Unlike trackEvent, MainActivity.analytics is dereferenced without a null check, so it
        // must be set before this is called.
        MainActivity.analytics.setCurrentScreen(activity, screenName, null);
    }


    private static void trackAppsFlyerEvent(Context context, String eventName, Map<String, Object> valueMap) {
        AppsFlyerLib.getInstance().trackEvent(context, eventName, valueMap);
    }

    /** Apply common event parameters
     * @param bundle the original bundle parameters
     * @return the result bundle parameters, including some common params
     */
    private static Bundle withCommonParams(Bundle bundle) {
        // A null bundle becomes a new one, so the result is never null.
        if (bundle == null) {
            bundle = new Bundle();
        }

        // 相机点位
        bundle.putString("param_bucket_camera", RemoteConfig.cameraBucket);
        // gif点位
        bundle.putString("param_bucket_gif", RemoteConfig.dynamicImgBucket);
        // 分享点位
        bundle.putString("param_bucket_share", RemoteConfig.shareLinkBucket);

        // A non-null bundle passed in is the instance returned, and any caller values under the
        // three bucket keys are overwritten.
        return bundle;
    }
}
