/*
 * Copies a given file into FfmpegSupport's workDir under the same name and marks the copy
 * executable. A copy is skipped when a file of equal length is already there.
 */
package com.ev.ffmpeg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.compress.utils.IOUtils;

public final class FileExtractor {

    /**
     * Copies the binary into FfmpegSupport's workDir (the app's files dir), unless a copy of the
     * same size is there, and makes it executable. Returns the copy. FfmpegSupport.getInstance
     * must have run first.
     */
    public static File extract(File file) throws IOException {
        File target = new File(FfmpegSupport.instance.workDir, file.getName());
        // Length is the only freshness check. A different file with the same byte count is not
        // copied again.
        if (!target.exists() || target.length() != file.length()) {
            InputStream in = new FileInputStream(file);
            OutputStream out = new FileOutputStream(target);
            try {
                IOUtils.copy(in, out);
            } finally {
                in.close();
                out.close();
            }
        }
        // Called on every run, including when the copy was skipped, so an existing copy without
        // the execute bit still becomes runnable. The boolean result is ignored.
        target.setExecutable(true);
        return target;
    }
}
