/*
 * Shows a template's preview video and gets its material package ready before handing off to
 * picture selection. If the material folder already exists, the local sample plays at once.
 * Otherwise the remote stream plays, a cover image fills in until it is ready, and a background
 * download starts after two seconds or when the user taps start. Download callbacks post messages
 * to messageHandler, which updates the progress bar and, on success, either opens the picture
 * selector or switches playback to the local sample. The success callback also records the item in
 * CacheStore and prunes the lowest-ranked material folders beyond a limit based on storage size.
 */
package com.ev.vision.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ev.hooahapp.R;
import com.ev.vision.analytics.EventTracker;
import com.ev.vision.model.CacheItem;
import com.ev.vision.model.Template;
import com.ev.vision.home.adapter.TemplateAdapter;
import com.ev.vision.pictureselect.PictureSelectorActivity;
import com.ev.vision.util.CacheStore;
import com.ev.vision.util.FileDownloader;
import com.ev.vision.util.FileUtils;
import com.ev.vision.util.ImageLoader;
import com.ev.vision.util.IntentUtils;
import com.ev.vision.util.StatusBarUtil;
import com.ev.vision.util.VideoFrameUtil;
import com.ev.vision.util.VideoPlayerFactory;
import com.ev.vision.widget.LoadingProgressBar;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;

import java.io.File;
import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class VideoPreviewActivity extends BaseActivity implements View.OnClickListener, LoadingProgressBar.OnCloseClickListener {

    private PlayerView playerView;
    ImageView coverImage;
    SpinKitView loadingView;
    private LoadingProgressBar progressBar;
    private View topView;
    Template template;
    private SimpleExoPlayer player;
    String filePath;
    /**
     * Set when the player reaches READY and cleared on a player error; a late cover bitmap and the
     * post-download switch to the local sample are both skipped while it is true.
     */
    boolean playbackReady;

    /**
     * Download progress already reached before the user asked to start; later progress is rescaled
     * from this point so the visible bar begins at zero.
     */
    private int minProgress = 0;
    /**
     * Set in the download's onStart; -1 means no download has begun, which suppresses the
     * download-duration event.
     */
    private long downloadStartTime = -1;
    /**
     * Set at the end of onCreate; the wait-time event is sent only once this is positive.
     */
    long openTime = -1;
    /**
     * Time of the tap on start when material was missing; it feeds the second duration event on
     * download success.
     */
    private long startMakingTime = -1;
    /**
     * Once true, the delayed message can no longer start a download, so a tap and the timer do not
     * both start one.
     */
    private boolean timedOut;

    /**
     * Created with no looper argument while the activity is built on the main thread, so every
     * posted message is handled there; download callbacks send messages here instead of touching
     * views directly.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public final void handleMessage(Message message) {
            switch (message.what) {
                // Sent by the download's onStart; there is nothing to update.
                case 1000:
                    break;
                // Download finished: the material path is looked up again. If the user already
                // tapped start, the selector opens now; otherwise, if the stream never became
                // ready, playback switches to the downloaded sample.
                case 1002:
                    downloadTask = null;
                    filePath = findMaterialPath(template.templateId);
                    if (startRequested) {
                        openPictureSelector();
                    } else {
                        if (!playbackReady) {
                            String videoPath = getVideoPath();
                            playVideo(videoPath);
                        }
                    }
                    break;
                // Download failed: the task reference is cleared so a later tap on start can begin
                // a new download, and the bar is hidden.
                case 1003:
                    downloadTask = null;
                    progressBar.setVisibility(View.GONE);

                    break;
                // Progress is clamped to minProgress and stretched over the remaining range.
                // Example: minProgress 40 and a raw value of 70 give (70-40)/(100-40)*100 = 50; a
                // raw value of 30 is clamped to 40 and shows 0.
                case 1001:
                    int progress = message.arg1;
                    if (progress < minProgress) {
                        progress = minProgress;
                    }
                    progress = (int) ((float) (progress - minProgress) / (100 - minProgress) * 100);
                    progressBar.setProgress(progress);
                    // The bar only appears once the user has asked to start.
                    if (startRequested) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    break;
                // Fired two seconds after opening when no material was found; it starts a
                // background download unless a tap already did.
                case MSG_SHOW_DOWNLOAD_VIEW:
                    if (!timedOut) {
                        timedOut = true;
                        startDownload();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    private static final int MSG_SHOW_DOWNLOAD_VIEW = 1005;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_preview);
        StatusBarUtil.setLightStatusBar(this, false);

        playerView = findViewById(R.id.player_view);
        coverImage = findViewById(R.id.player_image_cover);
        loadingView = findViewById(R.id.video_loading_spin);
        progressBar = findViewById(R.id.video_material_progress);
        progressBar.setTitle(R.string.loading);
        progressBar.setOnCloseClickListener(this);
        topView = findViewById(R.id.video_preview_top_view);
        coverImage.setVisibility(View.GONE);

        ImageView startMakingImage = findViewById(R.id.video_preview_start_making_img);
        Glide.with(this).asGif().load(R.drawable.ucrop_hand_gif).into(startMakingImage);
        findViewById(R.id.video_preview_start_making).setOnClickListener(this);

        View backView = findViewById(R.id.video_preview_back);
        backView.setOnClickListener(this);
        StatusBarUtil.setTopViewHeight(backView);

        player = VideoPlayerFactory.createPlayer(this);
        playerView.setPlayer(player);
        player.addListener(new Player.EventListener() {
            @Override
            public final void onPlaybackStateChanged(int state) {
                // On READY, the wait-time event is logged only for a streamed preview with no
                // local material whose spinner is still showing, measuring the time since the page
                // opened.
                if (state == Player.STATE_READY) {
                    if (openTime > 0 && filePath == null && loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
                        long duration = System.currentTimeMillis() - openTime;
                        Bundle params = new Bundle();
                        params.putLong("param_page_duration", duration);
                        params.putString("param_template_id", template.templateId);
                        EventTracker.trackEvent("event_preview_waitting", params);
                    }
                    playbackReady = true;
                    loadingView.setVisibility(View.GONE);
                    coverImage.setVisibility(View.GONE);
                }
            }

            @Override
            public final void onPlayerError(ExoPlaybackException error) {
                playbackReady = false;
            }
        });
        // Without a Template extra the screen closes; filePath is resolved at once so that a
        // cached material folder is used instead of the stream.
        Intent intent = getIntent();
        if (intent != null) {
            Serializable extra = intent.getSerializableExtra("template_extra");
            if (extra != null && extra instanceof Template) {
                template = (Template) extra;
                filePath = findMaterialPath(template.templateId);
                String videoPath = null;
                if (template != null) {
                    // Tall templates, where the first value divided by the second is under 0.6,
                    // fill the view by zooming. Example: 9 and 16 give 0.5625, so the view zooms;
                    // 3 and 4 give 0.75, so the cover is fit-centered instead.
                    int lengthAndWidth[] = TemplateAdapter.parseScaleColon(template.lengthWidthRatio);
                    if (lengthAndWidth[0] > 0 && lengthAndWidth[1] > 0 && (float) lengthAndWidth[0] / (float) lengthAndWidth[1] < 0.6f) {
                        if (playerView != null) {
                            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                            // From Marshmallow on, the player is pushed below the status bar and
                            // the top view takes the status bar's height, with light status bar
                            // mode turned back on after onCreate turned it off.
                            if (StatusBarUtil.isMarshmallowOrLater()) {
                                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) playerView.getLayoutParams();
                                params.topMargin = StatusBarUtil.getStatusBarHeight(this);

                                ViewGroup.LayoutParams topViewParams = topView.getLayoutParams();
                                topViewParams.height = StatusBarUtil.getStatusBarHeight(this);
                                topView.setLayoutParams(topViewParams);
                                StatusBarUtil.setLightStatusBar(this, true);
                            }
                        }
                    } else {
                        if (coverImage != null) {
                            coverImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        }
                    }
                }
                // No local material: stream the remote video, show the small image as a cover only
                // if it loads before playback is ready, and schedule the background download two
                // seconds later.
                if (filePath == null) {
                    videoPath = template.videoStreamPath;
                    playVideo(videoPath);
                    if (template != null && template.smallImage != null) {
                        ImageLoader.loadBitmapCallback(this, template.smallImage, new ImageLoader.BitmapCallback() {
                            @Override
                            public final void onBitmapLoaded(Bitmap bitmap) {
                                if (!playbackReady) {
                                    coverImage.setVisibility(View.VISIBLE);
                                    coverImage.setImageBitmap(bitmap);
                                }
                            }
                        });
                    }
                    messageHandler.sendEmptyMessageDelayed(MSG_SHOW_DOWNLOAD_VIEW, 2000);
                } else {
                    videoPath = getVideoPath();
                    playVideo(videoPath);
                }
            } else {
                finish();
            }
        }
        openTime = System.currentTimeMillis();
    }

    private boolean startRequested;
    private FileDownloader downloadTask;

    /**
     * Builds a listener that forwards start, progress, success and failure to messageHandler, then
     * starts a FileDownloader for the template's package path keyed by templateId. downloadTask
     * stays non-null until success or failure, so onClick won't start a duplicate.
     */
    private void startDownload() {
        FileDownloader.DownloadListener listener = new FileDownloader.DownloadListener() {

            @Override
            public final void onStart() {
                Message message = messageHandler.obtainMessage();
                message.what = 1000;
                messageHandler.sendMessage(message);
                downloadStartTime = System.currentTimeMillis();
            }

            @Override
            public final void onProgress(int progress) {
                if (startRequested) {
                    Message message = messageHandler.obtainMessage();
                    message.what = 1001;
                    message.arg1 = progress;
                    messageHandler.sendMessage(message);
                } else {
                    minProgress = progress;
                }
            }

            @Override
            public final void onSuccess() {
                Message message = messageHandler.obtainMessage();
                message.what = 1002;
                messageHandler.sendMessage(message);

                CacheItem item = new CacheItem();
                item.itemId = template.templateId;
                item.downloadTime = System.currentTimeMillis();
                item.lastUseTime = System.currentTimeMillis();
                CacheStore.save(item);
                int gb = FileUtils.getStorageSizeGb();
                Log.d("vision_tag", "sd gb = " + gb);
                // The cache limit is three items per GB reported by getStorageSizeGb, kept within
                // 10 to 50. Example: 8 GB gives 24; 2 GB gives 6, raised to 10; 20 GB gives 60,
                // capped at 50.
                int threshold = Math.min(50, Math.max(10, gb * 3));
                List<CacheItem> items = CacheStore.load();
                if (items != null && items.size() > threshold) {
                    for (CacheItem item1 : items) {
                        long time = System.currentTimeMillis();
                        long sortTime = 0;
                        if (item1 != null) {
                            // Items downloaded in the last 30 minutes get their download timestamp
                            // as sortTime, a value far larger than any score below. Older items
                            // score useCount*5 minus each idle day beyond four: 3 uses and 10 idle
                            // days give 15 - 6 = 9.
                            if (time - item1.downloadTime < 1800000L) {
                                sortTime = item1.downloadTime;
                            } else {
                                long basicUseCountScore = (long) item1.useCount * 5L;
                                sortTime = sortTime + basicUseCountScore;

                                long idleDays = (time - item1.lastUseTime) / (24 * 60 * 60 * 1000);
                                if (idleDays > 4) {
                                    sortTime -= (idleDays - 4);
                                }
                            }
                        }
                        item1.sortTime = sortTime;
                    }
                    // The ordering comes from CacheItem's own comparison; the first size -
                    // threshold entries after sorting are discarded.
                    Collections.sort(items);
                    if (items.size() - threshold > 0) {
                        List<CacheItem> discardList = items.subList(0, items.size() - threshold);
                        // A discarded item gets a path only when a folder in the material
                        // directory has its itemId as its name; items with no match are left
                        // alone.
                        File[] files = FileUtils.listFiles(FileUtils.materialDir);
                        if (files != null && files.length > 0) {
                            for (File file : files) {
                                String id = file.getName();
                                Log.d("vision_tag", "files = " + file.getAbsolutePath());
                                for (CacheItem item1 : discardList) {
                                    if (id.equals(item1.itemId)) {
                                        item1.path = file.getAbsolutePath();
                                        break;
                                    }
                                }
                            }
                        }
                        for (CacheItem item1 : discardList) {
                            if (item1.path != null) {
                                FileUtils.deleteFile(item1.path);
                            }
                        }
                    }
                }

                // Two duration events share one name: one is timed from the download's start, the
                // other from the tap on start when that happened.
                if (downloadStartTime > 0) {
                    long duration = System.currentTimeMillis() - downloadStartTime;
                    Bundle params = new Bundle();
                    params.putLong("param_page_duration", duration);
                    params.putString("param_template_id", template.templateId);
                    EventTracker.trackEvent("event_down_material", params);
                }

                if (startMakingTime > 0) {
                    long duration = System.currentTimeMillis() - startMakingTime;
                    Bundle params = new Bundle();
                    params.putLong("param_page_duration", duration);
                    params.putString("param_template_id", template.templateId);
                    EventTracker.trackEvent("event_down_material", params);
                }
            }

            @Override
            public final void onError() {
                Message message = messageHandler.obtainMessage();
                message.what = 1003;
                messageHandler.sendMessage(message);
            }
        };
        downloadTask = new FileDownloader(template.materialPackagePath, template.templateId, listener);
        downloadTask.start();
    }

    private void playVideo(String videoPath) {
        // Playback is prepared only when IntentUtils.isAvailable passes; otherwise nothing plays
        // and playbackReady stays false.
        if (IntentUtils.isAvailable(this)) {
            player.prepare(VideoPlayerFactory.createMediaSource(this, videoPath));
            player.setPlayWhenReady(true);
        }
    }

    /**
     * Returns the absolute path of the first entry inside the material-directory folder named id.
     * It returns null for an empty id, no such folder, an empty folder, or any exception.
     * File.listFiles gives no order guarantee, so which entry is first depends on the file system.
     */
    private static String findMaterialPath(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        try {
            File[] files = FileUtils.listFiles(FileUtils.materialDir);
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (id.equals(file.getName()) && file.isDirectory()) {
                        File[] listFiles = file.listFiles();
                        if (listFiles != null && listFiles.length > 0) {
                            return listFiles[0].getAbsolutePath();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.video_preview_back:
                EventTracker.trackEvent("event_g_back", null);
                onClose();
                break;
            case R.id.video_preview_start_making:
                // If material is missing, timedOut is set before downloading, so a pending delayed
                // 1005 cannot start a second download. A background download already running goes
                // on, now with its progress shown, and opens the picture selector when done.
                startRequested = true;
                if (filePath == null) {
                    progressBar.setVisibility(View.VISIBLE);
                    timedOut = true;
                    if (downloadTask == null) {
                        startDownload();
                    }
                    // Kept for the second duration event, which is logged when the download
                    // succeeds.
                    startMakingTime = System.currentTimeMillis();
                } else {
                    openPictureSelector();
                }
                Bundle params = new Bundle();
                params.putString("param_template_id", template.templateId);
                EventTracker.trackEvent("event_g_start", params);
                break;
            default:
                break;
        }
    }

    /**
     * Hands the template's fields, the material path and an estimated frame count to the picture
     * selector, then closes this screen, whose onDestroy releases the player.
     */
    private void openPictureSelector() {
        Bundle params = new Bundle();
        params.putString("param_template_id", template.templateId);
        EventTracker.trackEvent("event_g_select", params);
        Intent intent = new Intent(this, PictureSelectorActivity.class);
        intent.putExtra("file_path_extra", filePath);
        intent.putExtra("id_extra", template.templateId);
        intent.putExtra("photo_info_extra", template.photoAttributes);
        intent.putExtra("inc_extra", template.instruction);
        intent.putExtra("small_img_extra", template.smallImage);
        intent.putExtra("id_extra", template.templateId);
        intent.putExtra("h_w_ratio_extra", template.lengthWidthRatio);
        intent.putExtra("video_frame_count", getFrameCount());
        startActivity(intent);
        finish();
    }

    /**
     * Estimates frames at 25 per second, counting one extra second: a 10-second sample gives
     * (10+1)*25 = 275. Without local material it returns 0.
     */
    private int getFrameCount() {
        String videoPath = getVideoPath();
        int duration = 0;
        if (videoPath != null) {
            duration = VideoFrameUtil.getVideoDurationSeconds(videoPath);
            duration = ((duration + 1) * 25);
        }

        return duration;
    }

    /**
     * Null whenever no material folder was found; otherwise it is the sample video inside that
     * folder.
     */
    private String getVideoPath() {
        String videoPath = null;
        if (filePath != null) {
            videoPath = filePath + File.separator + "hooah_sample.mp4";
        }
        return videoPath;
    }

    @Override
    public final void onClose() {
        if (downloadTask != null) {
            downloadTask.cancelled = true;
            downloadTask = null;
        }
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (player != null) {
            player.setPlayWhenReady(true);
            long position = player.getCurrentPosition();
            if (position > 0) {
                player.seekTo(position);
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
        // A delayed download start still queued must not run for a closed screen.
        messageHandler.removeMessages(MSG_SHOW_DOWNLOAD_VIEW);
        // Nulling the player makes the guards in onResume and onPause skip it after release.
        if (player != null) {
            player.stop(false);
            player.release();
            player = null;
        }
    }

    @Override
    public void onBackPressed() {
        EventTracker.trackEvent("event_g_back", null);
        onClose();
    }
}
