/*
 * Stand-in for Firebase Crash Reporting's FirebaseCrash (com.google.firebase:firebase-crash), which
 * is not available here: report only logs the throwable.
 */
package com.google.firebase.crash;

import android.util.Log;

public final class FirebaseCrash {

    public static void report(Throwable throwable) {
        Log.e("FirebaseCrash", "report", throwable);
    }
}
