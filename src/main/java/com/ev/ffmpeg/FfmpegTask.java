/*
 * Runs an ffmpeg process as an AsyncTask. onPreExecute reports the start. doInBackground reads the
 * merged output one character at a time, splits it into lines, publishes each line and keeps a
 * full copy in output. onPostExecute then picks onFinish or onError from the exit code. The
 * listener callbacks run on the main thread, and the process read and wait stay on the background
 * thread.
 */
package com.ev.ffmpeg;

import android.os.AsyncTask;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Runs one ffmpeg command in workDir. Each output line (stdout and stderr merged; ffmpeg ends its
 * progress lines with '\r') goes to onOutput; then onFinish with the whole output on exit code 0,
 * else onError with it.
 */
public final class FfmpegTask extends AsyncTask<Void, String, Integer> {
    private final String[] cmd;
    private final File workDir;
    private final FfmpegListener listener;
    /**
     * Written only in doInBackground and read in onPostExecute, which AsyncTask runs after
     * doInBackground has returned.
     */
    private final StringBuilder output = new StringBuilder();

    public FfmpegTask(String[] cmd, File workDir, FfmpegListener listener) {
        this.cmd = cmd;
        this.workDir = workDir;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
    }

    /**
     * Returns the exit code, or -1 when the process could not be run.
     */
    @Override
    protected Integer doInBackground(Void... params) {
        try {
            // Merging stderr into stdout lets one reader drain both streams. ffmpeg writes its log
            // and progress to stderr, which would otherwise go unread.
            Process process = new ProcessBuilder(cmd).directory(workDir).redirectErrorStream(true).start();
            Reader reader = new InputStreamReader(process.getInputStream());
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = reader.read()) != -1) {
                // Either character ends a line, and empty segments are skipped. For "a\r\nb" the
                // '\r' emits "a", the '\n' finds an empty line and emits nothing, and "b" is
                // emitted at end of stream.
                if (c == '\r' || c == '\n') {
                    if (line.length() > 0) {
                        output.append(line).append('\n');
                        publishProgress(line.toString());
                        line.setLength(0);
                    }
                } else {
                    line.append((char) c);
                }
            }
            // Flushes a final line that has no terminator.
            if (line.length() > 0) {
                output.append(line).append('\n');
                publishProgress(line.toString());
            }
            reader.close();
            // waitFor comes only after the stream is fully read, so the process never blocks on a
            // full output pipe before it exits.
            return process.waitFor();
        } catch (Exception e) {
            // The exception text becomes the output, so onError receives it together with the -1
            // code.
            output.append(e.toString());
            return -1;
        }
    }

    @Override
    protected void onProgressUpdate(String... lines) {
        // Each publishProgress call passes exactly one line, so only the first element is read.
        listener.onOutput(lines[0]);
    }

    @Override
    protected void onPostExecute(Integer exitCode) {
        if (exitCode == 0) {
            listener.onFinish(output.toString());
        } else {
            listener.onError(output.toString());
        }
    }
}
