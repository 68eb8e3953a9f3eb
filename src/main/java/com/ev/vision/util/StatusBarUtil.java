/*
 * Static helpers for the status bar: a cached lookup of the system status bar height, drawing
 * under a transparent or light status bar on Android M and later, and header height adjustments
 * that apply only before M. Two static fields are shared by all callers: the cached height, and
 * the system UI visibility saved on the first setLightStatusBar call, which later calls restore
 * when dark icons are turned off.
 */
package com.ev.vision.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.ev.hooahapp.R;

public final class StatusBarUtil {

    /**
     * -1 means not yet resolved; a failed lookup leaves it at -1, so the next call tries again.
     */
    private static int statusBarHeight = -1;

    public static int getStatusBarHeight(Context context) {
        if (statusBarHeight != -1)
            return statusBarHeight;

        Resources resources = context.getResources();
        try {
            // Reads the platform's own dimen; a missing id makes getDimensionPixelSize throw
            // Resources.NotFoundException, which is caught here.
            int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
            statusBarHeight = resources.getDimensionPixelSize(resourceId);
        } catch (Exception e) {
            // keep the unresolved value
        }
        return statusBarHeight;
    }

    public static void setTransparentStatusBar(Window window) {
        // The layout flags let content draw behind the status bar, and
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is required for setStatusBarColor to take effect.
        if (isMarshmallowOrLater()) {
            // Transparent status bar
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Visibility flags from the first window given to setLightStatusBar, kept for the life of the
     * process and used to leave dark-icon mode.
     */
    private static int savedUiVisibility = -1;

    public static void setLightStatusBar(Activity activity, boolean useDarkFont) {
        if (isMarshmallowOrLater()) {
            Window window = activity.getWindow();

            if (savedUiVisibility == -1 && window != null)
                savedUiVisibility = window.getDecorView().getSystemUiVisibility();

            if (window != null) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

                // Dark icons replace all existing visibility flags with fullscreen layout plus a
                // light status bar; turning them off restores the saved flags rather than clearing
                // only the light bit.
                if (useDarkFont) {
                    int visibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                    visibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    window.getDecorView().setSystemUiVisibility(visibility);
                } else {
                    if (savedUiVisibility != -1)
                        window.getDecorView().setSystemUiVisibility(savedUiVisibility);
                }
            }
        }
    }

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isXiaomi() {
        // Exact, case-sensitive comparison against the manufacturer string.
        return "Xiaomi".equals(Build.MANUFACTURER);
    }

    public static void setViewHeightBelowStatusBar(final View view, final int height) {
        // Before M, sets the view's height to height minus the status bar height, with 0 as the
        // floor; for example, 200 px with a 72 px status bar gives 128. Posting defers the change
        // to the view's message queue.
        if (!isMarshmallowOrLater() && view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    int value = Math.max(height - StatusBarUtil.getStatusBarHeight(AppGlobals.appContext), 0);
                    layoutParams.height = value;
                    view.setLayoutParams(layoutParams);
                }
            });
        }
    }

    public static void setTopViewHeight(final View view) {
        // Works like setViewHeightBelowStatusBar but starts from the main_top_height dimen and has
        // no floor at 0.
        if (!isMarshmallowOrLater() && view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    int value = AppGlobals.appContext.getResources().getDimensionPixelSize(R.dimen.main_top_height)
                            - StatusBarUtil.getStatusBarHeight(AppGlobals.appContext);
                    layoutParams.height = value;
                    view.setLayoutParams(layoutParams);
                }
            });
        }
    }

    public static void setDrawableRight(TextView view, Drawable drawable) {
        // setCompoundDrawables draws nothing unless the drawable has bounds, so they are set to
        // its minimum size first.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        view.setCompoundDrawables(null, null, drawable, null);
    }
}
