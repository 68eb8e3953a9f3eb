/*
 * Runs an ffmpeg command on the thread pool. It checks that the device has a supported ffmpeg
 * binary, extracts that binary to a file, puts the file's path in front of the caller's arguments,
 * and starts an FfmpegTask in the support's work directory. Results reach the caller through the
 * FfmpegListener callbacks, forwarded by a wrapper. The static paths point into a material folder
 * under external storage, resolved when the class loads.
 */
package com.ev.vision.util;

import android.os.AsyncTask;
import android.os.Environment;

import com.ev.ffmpeg.FfmpegListener;
import com.ev.ffmpeg.FfmpegSupport;
import com.ev.ffmpeg.FfmpegTask;
import com.ev.ffmpeg.FileExtractor;

import java.io.File;
import java.lang.reflect.Array;

public final class FfmpegMaterials {

    public static final String materialDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/hooahMaterial/";
    private static String crystalBallImagePath = (materialDir + "crystal_balls/2_crystal_balls/img_0.jpg");
    private static String backgroundVideoPath = (materialDir + "crystal_balls/2_crystal_balls/background_video.mp4");
    private static String outputVideoPath = (materialDir + "crystal_balls/2_crystal_balls/outv1.mp4");
    private static String configJsonPath = (materialDir + "crystal_balls/2_crystal_balls/python.json");

    public static void runCommand(final String[] cmd, final FfmpegListener listener) {
        FfmpegSupport ffmpegSupport = FfmpegSupport.getInstance(AppGlobals.appContext);

        // On an unsupported device the error goes straight to the listener and the method returns
        // without starting a task.
        if (!ffmpegSupport.isSupported()) {
            listener.onError("ffmpeg is not support");
            return;
        }

        try {

            // The wrapper drops each callback when listener is null, so the task can report to it
            // without checks of its own.
            FfmpegListener wrapper = new FfmpegListener() {
                @Override
                public final void onStart() {
                    if (listener != null) {
                        listener.onStart();
                    }
                }

                @Override
                public final void onOutput(String output) {
                    if (listener != null) {
                        listener.onOutput(output);
                    }
                }

                @Override
                public final void onError(String message) {
                    if (listener != null) {
                        listener.onError(message);
                    }
                }

                @Override
                public final void onFinish(String ffmpegMessages) {
                    if (listener != null) {
                        listener.onFinish(ffmpegMessages);
                    }
                }
            };

            // An empty command throws IllegalArgumentException, which the catch below wraps in a
            // RuntimeException like any other failure.
            if (cmd.length == 0) {
                throw new IllegalArgumentException("shell command cannot be empty");
            } else {
                File binFile = FileExtractor.extract(ffmpegSupport.binary.getFile());
                String[] head = new String[]{binFile.getAbsolutePath()};
                int len = cmd.length;

                // Building the array with String as component type lets the cast to String[]
                // succeed; for cmd {"-i", "in.mp4", "out.mp4"} the result is {binary path, "-i",
                // "in.mp4", "out.mp4"}.
                Object[] body = (Object[]) Array.newInstance(head.getClass().getComponentType(), len + 1);
                System.arraycopy(head, 0, body, 0, 1);
                System.arraycopy(cmd, 0, body, 1, len);
                String[] cmdArr = (String[]) body;

                new FfmpegTask(cmdArr, ffmpegSupport.workDir, wrapper).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
