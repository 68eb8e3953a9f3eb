/*
 * Holds one process-wide FfmpegSupport, built on the first getInstance call, that pairs the ffmpeg
 * executable path with the app's files dir. FfmpegTask takes workDir as its working directory, and
 * FileExtractor reads workDir through the static instance field. So getInstance must run before
 * extract, or extract fails on a null instance.
 */
package com.ev.ffmpeg;

import android.content.Context;

import java.io.File;

/**
 * The ffmpeg binary this device runs and the directory it runs in. On a phone the binary ships in
 * the app; here it is the host's ffmpeg, named by the system property "ffmpeg.path" (default
 * /usr/bin/ffmpeg).
 */
public final class FfmpegSupport {

    /**
     * Package-visible so FileExtractor can reach workDir. It stays null until getInstance first
     * runs.
     */
    static FfmpegSupport instance;

    public final Binary binary;
    /**
     * The app's files dir: ffmpeg runs here and FileExtractor copies the binary here.
     */
    public final File workDir;

    private FfmpegSupport(Context context) {
        // The path is read once, when the singleton is built, so changing the property later has
        // no effect on it.
        binary = new Binary(new File(System.getProperty("ffmpeg.path", "/usr/bin/ffmpeg")));
        workDir = context.getApplicationContext().getFilesDir();
    }

    public static synchronized FfmpegSupport getInstance(Context context) {
        // Only the first caller's context decides workDir, and later contexts are ignored. The
        // synchronized method keeps two threads from building two instances.
        if (instance == null) {
            instance = new FfmpegSupport(context);
        }
        return instance;
    }

    /**
     * True when the binary is there and can be run.
     */
    public boolean isSupported() {
        // canExecute is also false when the file is missing, so this one check covers both absence
        // and permissions.
        return binary.getFile().canExecute();
    }

    /**
     * Where the binary that comes with the app is found.
     */
    public static final class Binary {
        private final File file;

        Binary(File file) {
            this.file = file;
        }

        public File getFile() {
            return file;
        }
    }
}
