/*
 * Runs one file download at a time, started by intents. Each start command that carries a
 * non-empty id and URL flags any earlier FileDownloader as cancelled and starts a new one built
 * from the intent's URL, id and listener. Binding returns null.
 */
package com.ev.vision.videomaking;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.ev.vision.util.FileDownloader;

public class DownloadService extends Service{
    FileDownloader downloadTask;

    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null){
            String id = intent.getStringExtra("id_extra");
            String url = intent.getStringExtra("url_extra");
            // The listener arrives as a Serializable extra, so it is null when the intent carries
            // none.
            FileDownloader.DownloadListener listener = (FileDownloader.DownloadListener) intent.getSerializableExtra("listener_extra");
            if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(url)){
                // Only the cancelled flag is set on the previous task; the field is then pointed
                // at the new one.
                if (downloadTask != null){
                    downloadTask.cancelled = true;
                }
                downloadTask = new FileDownloader(url, id, listener);
                downloadTask.start();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
