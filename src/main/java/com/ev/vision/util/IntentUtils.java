/*
 * Static helpers for small Android calls: handing a local file to an outside viewer, checking for
 * a connected network, checking whether an activity can still be used, and testing a string for
 * digits only. The methods share no state and can be called in any order.
 */
package com.ev.vision.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import java.io.File;

public final class IntentUtils {

    /**
     * Hands the file to a viewer for the mime type. Nothing happens when no app can view it.
     */
    public static void openFile(Context context, String path, String mime) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The path becomes a file: URI tagged with the mime type, so the system looks for apps
        // that say they view that type.
        intent.setDataAndType(Uri.fromFile(new File(path)), mime);
        // When no activity matches, startActivity throws ActivityNotFoundException. That exception
        // is only logged, so the caller gets no signal.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.d("vision_tag", "no viewer for " + mime);
        }
    }

    /**
     * True when a network connection is up.
     */
    public static boolean isAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so the null check has to
        // come first.
        return info != null && info.isConnected();
    }

    /**
     * True when the activity is there and not finishing, so it can start another screen.
     */
    public static boolean canStart(Activity activity) {
        return activity != null && !activity.isFinishing();
    }

    /**
     * Like canStart, and the activity is not destroyed either.
     */
    public static boolean isActivityAlive(Activity activity) {
        // canStart runs first, and && stops there on a null activity, so isDestroyed is never
        // called on null.
        return canStart(activity) && !activity.isDestroyed();
    }

    /**
     * True for a non-empty string of the digits 0-9 only.
     */
    public static boolean isNumeric(String s) {
        return s != null && s.matches("[0-9]+");
    }
}
