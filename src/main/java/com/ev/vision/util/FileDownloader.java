/*
 * Downloads a zip on its own thread into the material directory as fileName.zip, unpacks it into a
 * folder named fileName beside it, and deletes the zip. Progress and outcome go to
 * DownloadListener. The callbacks run on this download thread, not the main thread, so a listener
 * that touches views must post to the UI itself. Setting cancelled from another thread stops the
 * copy at the next chunk.
 */
package com.ev.vision.util;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class FileDownloader extends Thread {
    private static Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message message) {
        }
    };
    /**
     * Volatile so a write from another thread is seen by the read loop in run.
     */
    public volatile boolean cancelled;
    private String fileName;
    private DownloadListener listener;
    /**
     * Last percent sent to onProgress; it only grows, so each percent is reported once.
     */
    private int lastProgress;
    private String url;

    public interface DownloadListener {
        void onError();

        void onProgress(int i);

        void onStart();

        void onSuccess();
    }

    public FileDownloader(String url, String fileName, DownloadListener listener) {
        this.url = url;
        this.fileName = fileName;
        this.listener = listener;
    }

    /**
     * Creates the material directory and an empty zip file if either is missing. A failed
     * createNewFile is only printed; opening the output stream later creates the file itself or
     * fails.
     */
    private File prepareFile() {
        File dir = new File(FileUtils.materialDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        if (!dir.canWrite()) {
            dir.setWritable(true);
        }
        File zip = new File(getZipPath());
        try {
            if (!zip.exists()) {
                zip.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return zip;
    }

    private String getZipPath() {
        return FileUtils.materialDir + this.fileName + ".zip";
    }

    @Override
    public final void run() {
        super.run();
        File saveFile = prepareFile();
        InputStream is = null;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        float contentLength;
        int progress;
        try {

            HttpURLConnection conn = (HttpURLConnection) new URL(this.url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.connect();

            // getContentLength is -1 when the server sends no length. Then onStart is skipped,
            // percents come out negative so onProgress never fires, and the final size check
            // passes.
            contentLength = (float) conn.getContentLength();

            if (contentLength > 0 && this.listener != null) {
                this.listener.onStart();
            }

            is = conn.getInputStream();/*网络获取文件流*/
            fos = new FileOutputStream(saveFile);
            bos = new BufferedOutputStream(fos);
            byte[] buffer = new byte[1024];
            progress = 0;
            while (!this.cancelled) {
                int read = is.read(buffer);
                if (read == -1) {
                    break;
                }
                bos.write(buffer, 0, read);
                progress += read;
                // Percent of the declared length so far: with 2048 bytes declared, the first
                // 1024-byte chunk gives 50.
                int p = (int) (((float) progress / contentLength) * 100.0f);

                if (p > this.lastProgress) {
                    this.lastProgress = p;
                    if (this.listener != null) {
                        this.listener.onProgress(this.lastProgress);
                    }
                }
            }
            if (is != null) {
                is.close();
            }
            bos.close();
            fos.close();
            // A cancelled download deletes the partial zip and returns without any listener
            // callback.
            if (this.cancelled) {
                if (saveFile.exists()) {
                    saveFile.delete();
                }
                return;
            }
            // If fewer bytes arrive than declared, unzip and onSuccess are skipped, onError is
            // reported and the zip stays on disk.
            if (((float) progress) >= contentLength) {
                String unZipedFilePath = FileUtils.materialDir + this.fileName;
                FileUtils.unzip(saveFile, unZipedFilePath);
                // onSuccess is sent after unzipping but before the zip is deleted.
                if (!TextUtils.isEmpty(unZipedFilePath) && this.listener != null) {
                    this.listener.onSuccess();
                }
                FileUtils.deleteFile(getZipPath());
            } else if (this.listener != null) {
                this.listener.onError();
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            if (this.listener != null) {
                this.listener.onError();
            }
            return;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (bos != null) {
                    bos.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e1) {
            }
        }
    }
}
