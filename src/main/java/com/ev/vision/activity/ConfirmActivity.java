/*
 * Shows one photo, either a new camera shot or a saved work, with share buttons and, for saved
 * works, a delete button. A camera photo arrives through the static pendingPhoto, because start
 * hands it over before onCreate runs. It is written to storage once the write permission is
 * granted, and only then does saved become true. The share buttons build a file Uri from localPath
 * only when saved is set, so they do nothing before the save succeeds.
 */
package com.ev.vision.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ev.hooahapp.R;
import com.ev.vision.util.FileUtils;
import com.ev.vision.util.ImageLoader;
import com.ev.vision.util.ShareUtils;

import java.io.File;

/**
 * The photo counterpart of VideoConfirmActivity. From the camera (start) it shows the photo,
 * saves it among the works and shares it. From My works (extras video_page_from_user_key,
 * video_local_path_extra, video_work_pos_extra) it shows the saved file, and delete removes it
 * and returns 999 with the position.
 */
public class ConfirmActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The camera photo handed over by start, taken by onCreate. A bitmap is too big for the
     * intent's extras.
     */
    private static Bitmap pendingPhoto;

    /**
     * Set only on the camera path.
     */
    private Bitmap photo;
    /**
     * Set from the extra for a saved work, or after a successful save for a camera photo.
     */
    private String localPath;
    /**
     * Gates both sharing and saving, so savePhoto writes at most once.
     */
    private boolean saved;
    /**
     * -1 means the screen did not come from My works, and the delete branch does nothing then.
     */
    private int workPos = -1;

    public static void start(Activity activity, Bitmap bitmap) {
        // A second start before onCreate runs overwrites the first photo.
        pendingPhoto = bitmap;
        activity.startActivity(new Intent(activity, ConfirmActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm);
        ImageView imageView = findViewById(R.id.confirm_image);
        View deleteButton = findViewById(R.id.video_confirm_delete);
        findViewById(R.id.video_confirm_back).setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        findViewById(R.id.share_whats_app).setOnClickListener(this);
        findViewById(R.id.share_inst).setOnClickListener(this);
        findViewById(R.id.share_facebook).setOnClickListener(this);
        findViewById(R.id.share_link).setOnClickListener(this);

        Intent intent = getIntent();
        if (intent.getBooleanExtra("video_page_from_user_key", false)) {
            localPath = intent.getStringExtra("video_local_path_extra");
            workPos = intent.getIntExtra("video_work_pos_extra", -1);
            ImageLoader.loadFileImage(this, localPath, imageView);
            // The file already exists on disk, so sharing works immediately.
            saved = true;
        } else {
            photo = pendingPhoto;
            // Cleared so the static field drops its reference to the bitmap once it is handed
            // over.
            pendingPhoto = null;
            imageView.setImageBitmap(photo);
            // A camera photo has no work position to delete, so the button is hidden.
            deleteButton.setVisibility(View.GONE);
            // Saving writes to external storage, so it waits for the write permission.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                savePhoto();
            } else {
                // The request code is not checked in onRequestPermissionsResult, which handles
                // every result the same way.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10000);
            }
        }
    }

    /**
     * Saves the camera photo once, as a new image name under FileUtils.rootDir.
     */
    private void savePhoto() {
        // photo is null when onCreate found no pending bitmap, and saved is true after a first
        // save or on the My works path.
        if (saved || photo == null) {
            return;
        }
        File file = FileUtils.saveBitmap(photo, FileUtils.rootDir, FileUtils.generateImageName());
        // A null file leaves saved false, so the share buttons stay inert.
        if (file != null) {
            localPath = file.getAbsolutePath();
            saved = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean permissionAllGranted = true;
        // Every entry must be granted before the photo is saved.
        for (int result : grantResults) {
            permissionAllGranted = permissionAllGranted && (result == PackageManager.PERMISSION_GRANTED);
        }
        if (permissionAllGranted) {
            savePhoto();
        }
    }

    @Override
    public void onClick(View v) {
        // Sharing happens only once the photo is saved.
        Uri uri = saved ? Uri.fromFile(new File(localPath)) : null;
        switch (v.getId()) {
            case R.id.share_whats_app:
                if (uri != null) {
                    ShareUtils.shareToWhatsApp(this, ShareUtils.getShareText(this), uri, "image/*");
                }
                break;
            case R.id.share_inst:
                if (uri != null) {
                    ShareUtils.shareToInstagram(this, ShareUtils.getShareText(this), uri, "image/*");
                }
                break;
            case R.id.share_facebook:
                if (uri != null) {
                    // Facebook is passed an empty text, while the other targets get getShareText.
                    ShareUtils.shareToFacebook(this, "", uri, "image/*");
                }
                break;
            case R.id.share_link:
                if (uri != null) {
                    ShareUtils.shareChooser(this, ShareUtils.getShareText(this), uri, "image/*");
                }
                break;
            case R.id.video_confirm_back:
                finish();
                break;
            case R.id.video_confirm_delete:
                // Only a My works entry can be deleted.
                if (workPos != -1) {
                    FileUtils.deleteFile(localPath);
                    Intent data = new Intent();
                    data.putExtra("video_work_pos_extra", workPos);
                    // Result code 999 together with the position tells the caller which list item
                    // to remove.
                    setResult(999, data);
                    finish();
                }
                break;
            default:
                break;
        }
    }
}
