/*
 * Two static helpers for runtime permissions. One asks the activity whether to explain a
 * permission, and the other shows the storage-permission confirmation dialog with deny and allow
 * buttons.
 */
package com.ev.vision.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import com.ev.hooahapp.R;

public final class PermissionUtils {
    public static boolean shouldShowRationale(Activity activity, String permission) {
        // Below Marshmallow there is no rationale API, so always report true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        else
            return activity.shouldShowRequestPermissionRationale(permission);

    }

    public static void showPermissionDialog(Context context, DialogInterface.OnClickListener denyListener, DialogInterface.OnClickListener allowListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("permission");
        builder.setMessage(R.string.storage_permission_confirmation);
        builder.setNegativeButton(R.string.deny, denyListener);
        builder.setPositiveButton(R.string.allow, allowListener);
        // The dialog is made non-cancelable after it is shown, so back presses and outside taps
        // cannot dismiss it and the user must pick deny or allow.
        builder.show().setCancelable(false);
    }
}
