/*
 * Loads all external images from MediaStore on a background thread, newest first, and groups them
 * into AlbumFolders keyed by bucket id. The first row seen for a bucket creates its folder and
 * sets its name and cover. Every row, including that first one, is then added to the folder's
 * image list and counted. The finished list is handed to the callback on the activity's UI thread.
 */
package com.ev.vision.pictureselect.loader;

import android.app.Activity;
import android.database.Cursor;
import android.provider.MediaStore;

import com.ev.vision.pictureselect.model.AlbumFolder;
import com.ev.vision.pictureselect.model.PictureItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the device's images from MediaStore into one AlbumFolder per bucket.
 */
public final class PictureLoader {

    public interface AlbumsCallback {
        void onAlbumsLoaded(List<AlbumFolder> albums);
    }

    /**
     * queryAlbums reads columns by index, so this order must stay fixed: 0 path, 1 date added, 2
     * width, 3 height, 4 MIME type, 5 bucket id, 6 bucket name.
     */
    private static final String[] PROJECTION = {
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME};

    private final Activity activity;

    public PictureLoader(Activity activity) {
        this.activity = activity;
    }

    /**
     * Queries off the main thread and calls back on it. Images come newest first, so each folder's
     * cover is its newest image and the first folder holds the newest image of all. An empty list
     * is handed over when nothing can be read.
     */
    public void loadAlbums(final AlbumsCallback callback) {
        // Each call starts its own thread, so overlapping calls run their queries in parallel and
        // each calls back separately.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<AlbumFolder> albums = queryAlbums();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onAlbumsLoaded(albums);
                    }
                });
            }
        }).start();
    }

    private List<AlbumFolder> queryAlbums() {
        // Insertion order is kept, and rows arrive newest first, so folders are ordered by their
        // newest image.
        Map<String, AlbumFolder> folders = new LinkedHashMap<>();
        Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                PROJECTION, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor skips the loop and yields an empty list.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                String bucketId = cursor.getString(5);
                AlbumFolder folder = folders.get(bucketId);
                // Only the first, newest, row of a bucket sets the name and the cover.
                if (folder == null) {
                    folder = new AlbumFolder();
                    folder.name = cursor.getString(6);
                    folder.bucketId = bucketId;
                    folder.coverPath = path;
                    folders.put(bucketId, folder);
                }
                int width = cursor.getInt(2);
                int height = cursor.getInt(3);
                // Width and height come from columns 2 and 3 of the current row.
                folder.getImages().add(new PictureItem(path, cursor.getLong(1), height, cursor.getString(4), width, height));
                // Kept in step with the image list, which grows by one per row.
                folder.imageCount++;
            }
            cursor.close();
        }
        return new ArrayList<>(folders.values());
    }
}
