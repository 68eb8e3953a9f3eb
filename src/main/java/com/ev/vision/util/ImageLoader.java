/*
 * Wraps Glide loading in three forms: into an ImageView, into a Template's weak bitmap reference,
 * or through a callback that receives the Bitmap. It also decodes a drawable resource
 * synchronously. The loads run asynchronously, and the listeners only observe: they return false
 * so that Glide still does its own handling, such as showing the error drawable. LoadCallback
 * reports successful loads, and RoundedCornersTransform redraws a bitmap with corners of a radius
 * taken from DisplayUtils.
 */
package com.ev.vision.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.ev.hooahapp.R;
import com.ev.vision.model.Template;

import java.io.File;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;

public final class ImageLoader {

    public interface BitmapCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }

    public static void loadImage(Context context, String url, ImageView target, final LoadCallback callback) {
        // A null or empty url returns at once and leaves the view's current image in place.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (context == null) {
            // A null context falls back to the application context, so the load is not tied to any
            // screen's lifecycle.
            context = AppGlobals.appContext;
        } else {
            if (context instanceof Activity) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // Glide.with throws for a destroyed Activity, so a finished screen skips the
                    // load. isDestroyed needs API 17, so older versions go straight to Glide.
                    if (((Activity)context).isDestroyed()) {
                        return;
                    }
                }
            }
        }

        try {
            Glide.with(context)
                    .load(url)
                    .placeholder(R.drawable.default_icon_9)
                    .error(R.drawable.default_icon_9)
                    .transform(new RoundedCornersTransform())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> glideTarget, boolean isFirstResource) {
                            e.printStackTrace();
                            // Returning false lets Glide put the error drawable into the view.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> glideTarget, DataSource dataSource, boolean isFirstResource) {
                            if (callback != null) {
                                // Called only on success; a failed load never reaches the
                                // callback.
                                callback.onComplete();
                            }
                            return false;
                        }
                    })
            .into(target);
        } catch (Exception e) {
            // Catches errors thrown while building or starting the request. Load failures arrive
            // later through the listener instead.
            Log.d("vision_tag", "glide load error, " + e.getMessage());
        }
    }

    /**
     * Base for load listeners. It records the url and its construction time, and onComplete does
     * nothing unless a subclass overrides it.
     */
    public static abstract class LoadCallback {
        String url;
        private long startTime;
        public LoadCallback(String url) {
            startTime = System.currentTimeMillis();
            this.url = url;
        }

        public void onComplete() {
        }
    }

    /**
     * Loads url without a view; submit() with no size loads at the image's original size. On
     * success it stores the bitmap in target.bitmapRef and then calls callback.onComplete.
     * Failures are silent: neither the target nor the callback hears of them.
     */
    public static void loadImageIntoTarget(Context context, String url, final Template target, final LoadCallback callback) {
        // Templates outlive any one screen: the load is the application's, so Glide never frees the
        // bitmap that bitmapRef points at when a screen is destroyed.
        Glide.with(context.getApplicationContext())
                .load(url)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> glideTarget, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> glideTarget, DataSource dataSource, boolean isFirstResource) {
                        // Only BitmapDrawable results are kept. Others, such as an animated GIF
                        // drawable, skip the assignment but still fire onComplete.
                        if (target != null && resource != null && resource instanceof BitmapDrawable) {
                            Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();
                            // The reference is weak, so the bitmap can be collected once nothing
                            // else holds it, and readers of bitmapRef must handle a cleared
                            // reference.
                            target.bitmapRef = new WeakReference<>(bitmap);
                        }
                        if (callback != null) {
                            callback.onComplete();
                        }
                        return false;
                    }
                }).submit();

    }

    /**
     * Follows the same pattern as above, but the load is bound to the lifecycle of the given
     * context.
     */
    public static void loadBitmapCallback(Context context, String url, final BitmapCallback callback) {
        Glide.with(context)
                .load(url)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> glideTarget, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> glideTarget, DataSource dataSource, boolean isFirstResource) {
                        // The callback runs only for a BitmapDrawable result, so failures and
                        // non-bitmap results produce no call at all.
                        if (resource != null && resource instanceof BitmapDrawable) {
                            Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();
                            if (callback != null) {
                                callback.onBitmapLoaded(bitmap);
                            }
                        }
                        return false;
                    }
                }).submit();
    }

    /**
     * load a resource into Bitmap directly
     */
    public static Bitmap decodeResource(int resource) {
        Bitmap bitmap = null;
        try {
             // Decodes synchronously on the caller's thread. If AppGlobals.appContext is not yet
             // set, the NullPointerException is swallowed and null is returned, and null is also
             // returned when the resource cannot be decoded.
             bitmap = BitmapFactory.decodeResource(AppGlobals.appContext.getResources(), resource);
        } catch (Exception ex) {}

        return bitmap;
    }

    /**
     * load from local file
     * @param path local file
     */
    public static void loadFileImage(Context context, String path, ImageView imageView) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        Uri uri = Uri.fromFile(new File(path));
        loadUriImage(context, uri, imageView);
    }

    // load from sdcard or other local uri
    public static void loadUriImage(Context context, Uri uri, ImageView imageView) {
        RequestOptions options = new RequestOptions();
        // The disk cache is off, and the current-time signature below gives each call a fresh
        // cache key, so the source is reread every time and a file overwritten at the same path
        // shows its new contents.
        options.diskCacheStrategy(DiskCacheStrategy.NONE);
        // centerCrop scales the image to fill the view and crops whatever overflows.
        options.centerCrop();
        options.placeholder(R.drawable.default_icon_9);
        RequestBuilder<Bitmap> requestBuilder = Glide.with(context)
                .asBitmap()
                .load(uri)
                .signature(new ObjectKey(System.currentTimeMillis()));

        requestBuilder.apply(options)
                .into(imageView);
    }

    public static void loadUriImageNoCache(Context context, Uri uri, ImageView imageView) {
        RequestOptions options = new RequestOptions();
        // Caches both the original and the resized data on disk and sets no signature, so a later
        // call for the same uri can be served from the cache.
        options.diskCacheStrategy(DiskCacheStrategy.ALL);
        options.centerCrop();
        options.placeholder(R.drawable.default_icon_9);

        Glide.with(context)
                .asBitmap()
                .load(uri)
                .apply(options)
                .into(imageView);
    }

    public static final class RoundedCornersTransform extends BitmapTransformation {
        /**
         * Radius in pixels, used for both corner axes; the constructor replaces the 30 with
         * DisplayUtils.dpToPx(0).
         */
        private float radius = 30f;

        public RoundedCornersTransform() {
            radius = DisplayUtils.dpToPx(0);
        }

        @Override
        public final Bitmap transform(BitmapPool pool, Bitmap bitmap, int outWidth, int outHeight) {
            if (bitmap == null) {
                return null;
            }

            // The output keeps the source size and ignores outWidth and outHeight. A pooled bitmap
            // of that size and config is reused when one is available.
            Bitmap out = pool.get(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            if (out == null) {
                out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            }

            Canvas canvas = new Canvas(out);
            Paint paint = new Paint();
            // The CLAMP shader maps source pixels one to one onto the canvas. The anti-aliased
            // drawRoundRect then fills the whole rectangle except the area outside the rounded
            // corners.
            paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            paint.setAntiAlias(true);
            RectF rectF = new RectF(0f, 0f, bitmap.getWidth(), bitmap.getHeight());
            canvas.drawRoundRect(rectF, radius, radius, paint);

            return out;
        }

        @Override
        public final void updateDiskCacheKey(MessageDigest messageDigest) {
        }
    }
}
