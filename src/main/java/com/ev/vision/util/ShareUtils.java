/*
 * Starts ACTION_SEND share intents that carry text and a stream Uri. Each intent is aimed either
 * at WhatsApp, Instagram or Facebook by package name, or at a system chooser. The share text is
 * picked from the RemoteConfig share bucket. Every share first checks that some activity resolves
 * the intent and otherwise does nothing, so a missing app causes neither an error nor any
 * feedback.
 */
package com.ev.vision.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.ev.hooahapp.R;

public final class ShareUtils {

    public static void shareToWhatsApp(Context context, String text, Uri uri, String type) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        // setPackage limits resolution to that one app, so canResolve fails when the app is not
        // installed.
        shareIntent.setPackage("com.whatsapp");
        // type is the MIME type that receiving apps match against, so it should describe the
        // content at uri.
        shareIntent.setType(type);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        if (canResolve(context, shareIntent)) {
            context.startActivity(shareIntent);
        }
    }

    public static void shareToInstagram(Context context, String text, Uri uri, String type) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.setPackage("com.instagram.android");
        shareIntent.setType(type);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        if (canResolve(context, shareIntent)) {
            context.startActivity(shareIntent);
        }
    }

    public static void shareToFacebook(Context context, String text, Uri uri, String type) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.setPackage("com.facebook.katana");
        shareIntent.setType(type);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        if (canResolve(context, shareIntent)) {
            context.startActivity(shareIntent);
        }
    }

    /**
     * No package is set, so canResolve passes when any app accepts the type, and the chooser lets
     * the user pick one. Its title comes from share_chooser_title.
     */
    public static void shareChooser(Context context, String text, Uri uri, String type) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.setType(type);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        if (canResolve(context, shareIntent)) {
            context.startActivity(Intent.createChooser(shareIntent, context.getResources().getString(R.string.share_chooser_title)));
        }
    }

    public static boolean canResolve(Context context, Intent intent) {
        // resolveActivity returns null when no activity matches the intent's action, type and
        // package.
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    public static String getShareText(Context context) {
        String shareText = "";
        String shareType = RemoteConfig.shareLinkBucket;
        // An empty bucket, "default" and E_share_1 all map to share_text_1, while F_share_2,
        // G_share_3 and H_share_4 map to texts 2 to 4. Any other bucket leaves the text as "".
        if (TextUtils.isEmpty(shareType) || "default".equals(shareType) || "E_share_1".equals(shareType)) {
            shareText = context.getResources().getString(R.string.share_text_1);
        } else if ("F_share_2".equals(shareType)) {
            shareText = context.getResources().getString(R.string.share_text_2);
        } else if ("G_share_3".equals(shareType)) {
            shareText = context.getResources().getString(R.string.share_text_3);
        } else if ("H_share_4".equals(shareType)) {
            shareText = context.getResources().getString(R.string.share_text_4);
        }

        Log.d("vision_tag", "share type = " + shareType + " text = " + shareText);
        return shareText;
    }

}
