/*
 * Shows a template video being rendered, or a saved user video, and lets the user share it, delete
 * it or go back to the picker with a result code. In render mode, onCreate reads the FFmpeg
 * command from the extras and, once storage permission is granted, startRender either reuses an
 * existing output file or runs the command. The FFmpeg listener posts message codes 100 to 103 to
 * the handler, and handleMessage updates the progress bar and calls onVideoSaved when rendering
 * ends. onVideoSaved sets saved, starts playback and records template use in the cache. The share
 * actions only act once saved is true, and the lifecycle callbacks pause, resume and release the
 * one player.
 */
package com.ev.vision.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ev.ffmpeg.FfmpegListener;
import com.ev.hooahapp.R;
import com.ev.vision.analytics.EventTracker;
import com.ev.vision.model.CacheItem;
import com.ev.vision.permission.PermissionUtils;
import com.ev.vision.pictureselect.PictureSelectorActivity;
import com.ev.vision.util.CacheStore;
import com.ev.vision.util.FfmpegMaterials;
import com.ev.vision.util.FileUtils;
import com.ev.vision.util.IntentUtils;
import com.ev.vision.util.ShareUtils;
import com.ev.vision.util.StatusBarUtil;
import com.ev.vision.util.ToastUtil;
import com.ev.vision.util.VideoPlayerFactory;
import com.ev.vision.util.ImageLoader;
import com.ev.vision.widget.LoadingProgressBar;
import com.ev.vision.widget.ScaleImageView;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import java.io.File;
import java.util.List;

public class VideoConfirmActivity extends BaseActivity implements View.OnClickListener {

    private View homeButton, editButton, deleteButton;
    private View backButton;
    private PlayerView playerView;
    private ScaleImageView coverView;
    /**
     * command is a '#'-separated FFmpeg argument list whose last element is the output file path;
     * templateId tags the analytics events and is the cache key in onVideoSaved.
     */
    private String command, templateId;
    /**
     * Expected total frame count of the render, used as the denominator of the progress
     * percentage.
     */
    private int frameCount;
    private SimpleExoPlayer player;
    private View progressLayout;
    private LoadingProgressBar progressBar;
    private String localPath;
    /**
     * Becomes true only when the file at localPath is complete; it stops startRender from running
     * twice and gates every share action.
     */
    private boolean saved;
    private boolean fromUserWork;
    /**
     * Stays -1 unless the caller passed a list position, and the delete button does nothing while
     * it is -1.
     */
    private int workPos = -1;
    private View topView;
    private View backView;
    /**
     * Taken in onCreate so the completion event can report how long the render took.
     */
    private long startTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on so the display does not sleep during a long render or playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_video_confirm);
        startTime = System.currentTimeMillis();
        StatusBarUtil.setLightStatusBar(this, false);
        Intent intent = getIntent();
        topView = findViewById(R.id.confirm_top_view);
        backView = findViewById(R.id.confirm_back_view);
        coverView = findViewById(R.id.video_confirm_cover);
        playerView = findViewById(R.id.player_view);
        player = VideoPlayerFactory.createPlayer(this);
        playerView.setPlayer(player);
        progressLayout = findViewById(R.id.video_confirm_progress_fl);
        progressBar = findViewById(R.id.video_confirm_progress_bar);
        progressBar.setTitle(R.string.video_making_progress_title);
        editButton = findViewById(R.id.video_confirm_edit_go);
        homeButton = findViewById(R.id.video_confirm_home_go);
        backButton = findViewById(R.id.video_confirm_back);
        deleteButton = findViewById(R.id.video_confirm_delete);
        backButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        View shareWhatsapp = findViewById(R.id.share_whats_app);
        View shareInst = findViewById(R.id.share_inst);
        View shareFacebook = findViewById(R.id.share_facebook);
        View shareLink = findViewById(R.id.share_link);
        View shareTickTok = findViewById(R.id.share_tiktok);
        View shareChat = findViewById(R.id.share_share_chat);
        editButton.setOnClickListener(this);
        homeButton.setOnClickListener(this);
        shareWhatsapp.setOnClickListener(this);
        shareFacebook.setOnClickListener(this);
        shareInst.setOnClickListener(this);
        shareLink.setOnClickListener(this);
        shareTickTok.setOnClickListener(this);
        shareChat.setOnClickListener(this);
        // Two entry modes. A saved user work plays localPath directly, with saved set to true. A
        // new video takes its command, frame count and template id from the extras and is
        // rendered below.
        if (intent != null) {
            fromUserWork = intent.getBooleanExtra("video_page_from_user_key", false);
            if (fromUserWork) {
                localPath = intent.getStringExtra("video_local_path_extra");
                workPos = intent.getIntExtra("video_work_pos_extra", -1);
                coverView.setVisibility(View.GONE);
                // fromUserWork is already true here, so setActionsVisible shows the delete button
                // along with back and hides edit and home.
                setActionsVisible(false);
                loadVideo(localPath);
                saved = true;
            } else {
                String coverUrl = intent.getStringExtra("small_img_extra");
                if (coverUrl != null) {
                    ImageLoader.loadImage(this, coverUrl, coverView, null);
                }
                command = intent.getStringExtra("inc_extra");
                // Without the extra, progress is measured against 300 frames.
                frameCount = intent.getIntExtra("video_frame_count", 300);
                templateId = intent.getStringExtra("id_extra");
            }
        }
        final int statusBarHeight = getResources().getDimensionPixelSize(R.dimen.size_35dp);
        StatusBarUtil.setViewHeightBelowStatusBar(topView, statusBarHeight);
        // Only render mode needs storage access, because the FFmpeg output is written to
        // localPath.
        if (!fromUserWork) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                startRender();
                Log.d("vision_tag", "confirm activity have save permission");
            } else {
                if (PermissionUtils.shouldShowRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // The first callback only shows a toast and leaves rendering unstarted; the
                    // second asks for the permission, and the grant comes back through
                    // onRequestPermissionsResult.
                    PermissionUtils.showPermissionDialog(this,
                            (DialogInterface dialog, int which) -> ToastUtil.showToast(R.string.storage_permission_not_granted),
                            (DialogInterface dialog, int which) -> {
                                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                ActivityCompat.requestPermissions(VideoConfirmActivity.this, permissions, 10000);
                                Log.d("vision_tag", "confirm activity no save permission, request1111");
                            });
                } else {
                    // Direct request with no explanation dialog; request code 10000 is not checked
                    // in the result callback.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10000);
                    Log.d("vision_tag", "confirm activity no save permission, request");
                }
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private void loadVideo(String localPath) {
        // player is null after onDestroy, so a late call does nothing.
        if (this.player != null) {
            this.player.prepare(VideoPlayerFactory.createMediaSource(this, localPath));
            this.player.setPlayWhenReady(true);
        }
    }

    /**
     * A file counts as a finished video only if the path is non-empty, the file exists and its
     * size is above zero; a zero-byte leftover will be rendered again.
     */
    private boolean isLocalVideoValid() {
        return !TextUtils.isEmpty(this.localPath) && new File(this.localPath).exists()
                && FileUtils.fileSize(this.localPath) > 0;
    }

    private void startRender() {
        // Keeps a second permission result or repeated call from re-running FFmpeg after the video
        // is saved.
        if (this.saved) {
            return;
        }
        if (!TextUtils.isEmpty(command)) {
            // For example "-i#in.mp4#out.mp4" splits into three elements, so localPath becomes
            // "out.mp4". A command made only of '#' splits into an empty array, which is why the
            // length is checked.
            String[] commandArgs = command.split("#");
            if (commandArgs != null && commandArgs.length > 0) {
                localPath = commandArgs[commandArgs.length - 1];
            }
            // An output left by an earlier run is reused without rendering.
            if (isLocalVideoValid()) {
                onVideoSaved();
            } else {
                // The whole argument array, output path included, goes to FFmpeg; each callback
                // just posts a code to the handler so the UI is changed in handleMessage.
                FfmpegMaterials.runCommand(commandArgs, new FfmpegListener() {

                    @Override
                    public void onStart() {
                        handler.sendEmptyMessage(100);
                    }

                    @Override
                    public void onOutput(String message) {
                        // progress lines look like "frame=<count> fps=..."
                        if (message != null && message.startsWith("frame") && message.contains("fps")) {
                            // For "frame=  120 fps=30 q=28.0", removing spaces gives
                            // "frame=120fps=30q=28.0", and the substring from after "frame="
                            // (index plus 6) up to "fps" is "120".
                            message = message.replace(" ", "");
                            String frame = message.substring(message.indexOf("frame") + 6, message.indexOf("fps"));
                            Message msg = handler.obtainMessage();
                            msg.what = 101;
                            msg.arg1 = Integer.valueOf(frame);
                            handler.sendMessage(msg);
                        }
                    }

                    @Override
                    public void onFinish(String message) {
                        handler.sendEmptyMessage(102);
                    }

                    @Override
                    public void onError(String message) {
                        // On failure saved stays false and the file is not played; code 103 only
                        // hides the progress and shows the actions again.
                        handler.sendEmptyMessage(103);
                    }
                });
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_whats_app:
                Bundle whatsBundle = new Bundle();
                whatsBundle.putString("param_template_id", templateId);
                whatsBundle.putString("param_media_type", "param_media_video");
                EventTracker.trackEvent("event_confirm_whatsapp", whatsBundle);
                // The tracking event is sent even before the video is saved, but sharing only
                // happens once saved is true; the file is shared as a file URI with type "video/".
                if (localPath != null && saved) {
                    File outputFile = new File(localPath);
                    Uri uri = Uri.fromFile(outputFile);
                    ShareUtils.shareToWhatsApp(this, ShareUtils.getShareText(this), uri, "video/");
                    logShareEvent();
                }
                break;
            case R.id.share_inst:
                // Unlike WhatsApp, the Instagram event is logged after the share attempt; both are
                // logged whether or not sharing happened.
                if (localPath != null && saved) {
                    Uri uri = Uri.fromFile(new File(localPath));
                    ShareUtils.shareToInstagram(this, ShareUtils.getShareText(this), uri, "video/");
                    logShareEvent();
                }
                Bundle instBundle = new Bundle();
                instBundle.putString("param_template_id", templateId);
                instBundle.putString("param_media_type", "param_media_video");
                EventTracker.trackEvent("event_confirm_instagram", instBundle);
                break;
            case R.id.share_facebook:
                if (localPath != null && saved) {
                    Uri uri = Uri.fromFile(new File(localPath));
                    // Facebook gets an empty share text, and its event is only logged when the
                    // share actually runs.
                    ShareUtils.shareToFacebook(this, "", uri, "video/");
                    Bundle facebookBundle = new Bundle();
                    facebookBundle.putString("param_media_type", "param_media_video");
                    EventTracker.trackEvent("event_confirm_facebook", facebookBundle);
                    logShareEvent();
                }
                break;
            case R.id.share_link:
                if (localPath != null && saved) {
                    Uri uri = Uri.fromFile(new File(localPath));
                    ShareUtils.shareChooser(this, ShareUtils.getShareText(this), uri, "video/");
                    logShareEvent();
                }
                Bundle linkBundle = new Bundle();
                linkBundle.putString("param_template_id", templateId);
                linkBundle.putString("param_media_type", "param_media_video");
                EventTracker.trackEvent("event_confirm_link", linkBundle);
                break;
            case R.id.share_share_chat:
                if (localPath != null && saved) {
                    Uri uri = Uri.fromFile(new File(localPath));
                    shareToShareChat(uri);
                    logShareEvent();
                }
                Bundle shareChatBundle = new Bundle();
                shareChatBundle.putString("param_template_id", templateId);
                shareChatBundle.putString("param_media_type", "param_media_video");
                EventTracker.trackEvent("event_confirm_share_chat", shareChatBundle);
                break;
            case R.id.share_tiktok:
                if (localPath != null && saved) {
                    Uri uri = Uri.fromFile(new File(localPath));
                    shareToTikTok(uri);
                    logShareEvent();
                }
                Bundle tiktokBundle = new Bundle();
                tiktokBundle.putString("param_template_id", templateId);
                tiktokBundle.putString("param_media_type", "param_media_video");
                EventTracker.trackEvent("event_confirm_tiktok", tiktokBundle);
                break;
            case R.id.video_confirm_back:
                finish();
                break;
            case R.id.video_confirm_delete:
                // Deletion is only possible in user-work mode with a position; result code 999
                // carries that position back so the caller can drop the entry.
                if (workPos != -1) {
                    FileUtils.deleteFile(localPath);
                    Intent data = new Intent();
                    data.putExtra("video_work_pos_extra", workPos);
                    setResult(999, data);
                    finish();
                }
                break;
            case R.id.video_confirm_edit_go:
                // Tells the picker to reopen editing instead of finishing the flow.
                setResult(PictureSelectorActivity.RESULT_EDIT);
                finish();
                break;
            case R.id.video_confirm_home_go:
                Bundle doneBundle = new Bundle();
                doneBundle.putString("param_template_id", templateId);
                EventTracker.trackEvent("event_f_done", doneBundle);
                setResult(PictureSelectorActivity.RESULT_FINISH);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // While the progress layout is visible, back is swallowed and only logged, so the user
        // cannot leave mid-render.
        if (null != progressLayout && progressLayout.getVisibility() == View.VISIBLE) {
            Bundle doneBundle = new Bundle();
            doneBundle.putString("param_template_id", templateId);
            EventTracker.trackEvent("event_f_back", doneBundle);
            return;
        }
        // In user-work mode no result is set, so the caller sees the default cancelled result.
        if (!fromUserWork) {
            setResult(PictureSelectorActivity.RESULT_FINISH);
        }
        finish();
    }

    /**
     * Sent after every successful share, in addition to the event for the specific target.
     */
    private static void logShareEvent() {
        Bundle shareBundle = new Bundle();
        shareBundle.putString("param_media_type", "param_media_video");
        EventTracker.trackEvent("event_share_general", shareBundle);
    }

    /**
     * Targets the app by package name and starts it only when ShareUtils.canResolve accepts the
     * intent.
     */
    private void shareToTikTok(Uri uri) {
        String shareText = ShareUtils.getShareText(this);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        intent.setPackage("com.zhiliaoapp.musically");
        intent.setType("video/");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        if (ShareUtils.canResolve(this, intent)) {
            startActivity(intent);
        }
    }

    private void shareToShareChat(Uri uri) {
        String shareText = ShareUtils.getShareText(this);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        intent.setPackage("in.mohalla.sharechat");
        intent.setType("video/");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        if (ShareUtils.canResolve(this, intent)) {
            startActivity(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The back button is always the inverse of edit and home, and the delete button depends only
     * on fromUserWork, not on the visible argument.
     */
    private void setActionsVisible(boolean visible) {
        editButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        homeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        backButton.setVisibility(visible ? View.GONE : View.VISIBLE);
        if (fromUserWork) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean permissionAllGranted = true;
        // ANDs every grant result; one denied entry keeps rendering from starting.
        for (int result : grantResults) {
            permissionAllGranted = permissionAllGranted && (result == PackageManager.PERMISSION_GRANTED);
        }
        if (permissionAllGranted) {
            startRender();
        }
    }

    private void onVideoSaved() {
        // Reached both from startRender when the output already exists and from the handler when
        // FFmpeg finishes.
        progressLayout.setVisibility(View.GONE);
        setActionsVisible(true);
        coverView.setVisibility(View.GONE);
        loadVideo(localPath);
        saved = true;
        ToastUtil.showToastAtTop(R.string.video_saved);
        IntentUtils.openFile(this, localPath, "video/*");
        // A fresh item keyed only by templateId serves as the lookup key in the stored list.
        CacheItem cacheItem = new CacheItem();
        cacheItem.itemId = templateId;
        // The stored item keeps its download time and counts this use on top of the earlier ones.
        List<CacheItem> cacheItems = CacheStore.load();
        if (cacheItems.contains(cacheItem)) cacheItem = cacheItems.get(cacheItems.indexOf(cacheItem));
        cacheItem.lastUseTime = System.currentTimeMillis();
        cacheItem.useCount += 1;
        // The updated item, stored or fresh, is written back with its new use time and count.
        CacheStore.save(cacheItem);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (player != null) {
            player.setPlayWhenReady(true);
            // Playback resumes at the position kept across the pause; seeking is skipped at
            // position zero.
            long pos = player.getCurrentPosition();
            if (pos > 0) {
                player.seekTo(pos);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player != null) {
            // Playback is stopped before release, and player is set to null so later lifecycle
            // calls and loadVideo skip it.
            player.stop(false);
            player.release();
            player = null;
        }
    }

    /**
     * Handles the codes posted by the FFmpeg listener: 100 start, 101 frame progress, 102 finish,
     * 103 error.
     */
    private class VisionHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100: {
                    progressLayout.setVisibility(View.VISIBLE);
                    // Edit and home are hidden while rendering, because the video cannot be used
                    // yet.
                    setActionsVisible(false);
                    break;
                }
                case 101: {
                    int current = msg.arg1;
                    // Float division keeps fractions; for example 150 of 300 frames gives 0.5 ×
                    // 100 = 50, where integer division would give 0.
                    progressBar.setProgress((int) ((float) current / frameCount * 100F));
                    break;
                }
                case 102:
                    onVideoSaved();
                    Bundle doneBundle = new Bundle();
                    doneBundle.putString("param_template_id", templateId);
                    // Duration is measured from onCreate, so it includes any wait for the
                    // permission dialog.
                    doneBundle.putLong("param_duration", System.currentTimeMillis() - startTime);
                    EventTracker.trackEvent("event_make_duration", doneBundle);
                    break;
                case 103:
                    progressLayout.setVisibility(View.GONE);
                    setActionsVisible(true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Created with the activity instance, so it binds to the Looper of the thread that builds the
     * activity, the same thread that runs its UI callbacks.
     */
    private VisionHandler handler = new VisionHandler();
}
