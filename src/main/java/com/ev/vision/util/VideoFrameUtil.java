/*
 * Reads a frame or the duration of a video with MediaMetadataRetriever, releasing the retriever in
 * a finally block and turning any failure into a fallback value.
 */
package com.ev.vision.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

public final class VideoFrameUtil {

    /**
     * Returns the frame chosen by getFrameAtTime() with no time argument, or null if the source
     * cannot be opened or decoded.
     */
    public static Bitmap getVideoFrame(Context context, Uri videoUri) {
        Bitmap bitmap = null;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(context, videoUri);
                bitmap = retriever.getFrameAtTime();
            } finally {
                retriever.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static int getVideoDurationSeconds(String filePath) {
        // Returned when the duration cannot be read or parsed, including when it is missing, since
        // parseInt then throws.
        int duration = 15;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(filePath);
                String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // The duration metadata is in milliseconds and integer division truncates, so
                // 15999 becomes 15.
                duration = Integer.parseInt(time) / 1000;
            } finally {
                retriever.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return duration;
    }
}
