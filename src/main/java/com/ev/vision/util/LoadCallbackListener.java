/*
 * Bridges a Glide request listener to ImageLoader.LoadCallback, calling onComplete once the
 * drawable is ready.
 */
package com.ev.vision.util;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * Tells the LoadCallback when the image is ready. Failures are not passed on.
 */
public final class LoadCallbackListener implements RequestListener<Drawable> {
    final ImageLoader.LoadCallback callback;

    public LoadCallbackListener(ImageLoader.LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        // Returning false leaves the failure to Glide's usual handling, so the target is still
        // told.
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        // A null callback is allowed, and the load then goes on unobserved.
        if (callback != null) {
            callback.onComplete();
        }
        // false means Glide still hands the drawable to the target to display.
        return false;
    }
}
