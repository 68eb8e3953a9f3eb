/*
 * Shows short toasts through one shared Toast made with the application context, so a new message
 * replaces the current text instead of queueing another toast.
 */
package com.ev.vision.util;

import android.content.res.Resources;
import android.view.Gravity;
import android.widget.Toast;

import androidx.annotation.StringRes;

public final class ToastUtil {

    private static Toast toast;

    public static void showToast(@StringRes int resId) {
        Resources resource = AppGlobals.appContext.getResources();
        String text = resource.getString(resId);
        showToast(text);
    }

    private static void showToast(String cs){
        if (toast == null)
            toast = Toast.makeText(AppGlobals.appContext, cs, Toast.LENGTH_SHORT);
        else
            toast.setText(cs);
        toast.show();
    }

    public static void showToastAtTop(@StringRes int resId) {
        Resources resource = AppGlobals.appContext.getResources();
        String text = resource.getString(resId);
        // The top position is set only when this call creates the shared Toast: one created by
        // showToast keeps its default position, and once created here, every later toast also
        // appears at the top.
        if (toast == null) {
            toast = Toast.makeText(AppGlobals.appContext, text, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, DisplayUtils.dpToPx(120));
        } else {
            toast.setText(text);
        }
        toast.show();
    }

}
