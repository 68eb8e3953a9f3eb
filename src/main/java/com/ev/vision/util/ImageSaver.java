/*
 * Bitmap helpers for the photo path: writing a PNG, loading the watermark with a bundled fallback,
 * picking a decode sample size, and recycling bitmaps. All methods are static and keep no state.
 */
package com.ev.vision.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ev.hooahapp.R;

import java.io.FileOutputStream;
import java.io.IOException;

public final class ImageSaver {

    /**
     * Writes the bitmap to path as PNG, which keeps the watermark's transparency. A null bitmap
     * writes nothing.
     */
    public static void save(Bitmap bitmap, String path) {
        if (bitmap == null) {
            return;
        }
        try {
            // An existing file at path is overwritten.
            FileOutputStream out = new FileOutputStream(path);
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The watermark downloaded to FileUtils.watermarkPath if it decodes, else the bundled one.
     */
    public static Bitmap loadWatermark(Context context) {
        // decodeFile returns null for a missing or undecodable file, which selects the bundled
        // drawable.
        Bitmap bitmap = BitmapFactory.decodeFile(FileUtils.watermarkPath);
        if (bitmap != null) {
            return bitmap;
        }
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.watermark);
    }

    /**
     * The largest power of two that still decodes the JPEG at least targetWidth wide. For
     * example, 4000 px at target 1080 gives 2 (2000 px).
     */
    public static int computeSampleSize(byte[] jpegBytes, int targetWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded, so no pixel memory is allocated to measure the width.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length, options);
        int sampleSize = 1;
        // For 4000 px at target 1080: 4000 / 2 = 2000 is at least 1080, so 2; 4000 / 4 = 1000 is
        // below 1080, so it stops at 2. A target of 0 or less, or a width that cannot be read,
        // returns 1.
        while (targetWidth > 0 && options.outWidth / (sampleSize * 2) >= targetWidth) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * Skips null and already recycled bitmaps, so one bitmap may be passed twice.
     */
    public static void recycle(Bitmap bitmap) {
        // Checking isRecycled first lets callers release the same bitmap from more than one place.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
