/*
 * FfmpegTask calls these on the main thread: onStart first, onOutput once per line, then exactly
 * one of onError or onFinish.
 */
package com.ev.ffmpeg;

/**
 * Events of one ffmpeg run: start, each output line, then error or finish with the whole output.
 */
public interface FfmpegListener {
    void onStart();

    void onOutput(String output);

    void onError(String message);

    void onFinish(String ffmpegMessages);
}
