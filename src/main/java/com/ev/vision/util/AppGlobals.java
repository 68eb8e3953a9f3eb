/*
 * Static holders for the application object and its context, shared process-wide.
 */
package com.ev.vision.util;

import android.content.Context;

import com.ev.vision.VisionApplication;

public final class AppGlobals {
    public static Context appContext;
    public static VisionApplication application;
}
