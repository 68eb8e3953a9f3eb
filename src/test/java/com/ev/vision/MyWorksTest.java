/*
 * Robolectric tests of the works page. Each test writes photo and video files into the works
 * folders, launches the app through WelcomeActivity and opens the works page. It then checks the
 * list, the thumbnails, opening and deleting works, the settings links and the empty state. The
 * main controller is kept in a field because every tap that reopens MainActivity must be delivered
 * to it as a new intent. Deletions happen on the confirm screens, and their results are handed
 * back to MainActivity by hand.
 */
package com.ev.vision;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.ev.hooahapp.R;
import com.ev.vision.activity.ConfirmActivity;
import com.ev.vision.activity.SettingActivity;
import com.ev.vision.activity.VideoConfirmActivity;
import com.ev.vision.activity.VideoPreviewActivity;
import com.ev.vision.activity.WelcomeActivity;
import com.ev.vision.model.FileNameComparator;
import com.ev.vision.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The works page (MainActivity's page 2) and the settings it opens, from the
 * app's start. The works folder holds what the user made earlier (the phone's storage).
 */
public class MyWorksTest extends BackendTestBase {
    /**
     * Set by startOnWorksPage and used by reopenMain; it is null until a test starts the app.
     */
    private ActivityController<MainActivity> main;

    /**
     * Runs both before and after each test, so files left by one test never show in another.
     * mkdirs then recreates videoWorkDir, which the test video is written into.
     */
    @Before
    @After
    public void emptyWorksFolder() throws Exception {
        // Any exit code other than 0 fails the test before stale files can affect it.
        Process rm = new ProcessBuilder("rm", "-rf", FileUtils.rootDir).start();
        assertEquals(0, rm.waitFor());
        new File(FileUtils.videoWorkDir).mkdirs();
    }

    /** Starts the app as the launcher does, with storage granted, and opens the works page. */
    private MainActivity startOnWorksPage() throws Exception {
        // Storage permission is granted up front so the works page can read the folders.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper(180, TimeUnit.MILLISECONDS);
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(welcome).getNextStartedActivity()).setup();
        MainActivity activity = main.get();
        // Waiting for Popular means the home page is up before the works button is tapped.
        idleUntil(() -> texts(activity.getWindow().getDecorView()).contains("Popular"));
        activity.findViewById(R.id.home_my_work_view).performClick();
        // The works button starts MainActivity again rather than moving the pager directly.
        reopenMain(activity);
        return activity;
    }

    /** Follows an intent that reopens the singleTask MainActivity. */
    private void reopenMain(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails if the tap opened any other screen.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        main.newIntent(intent);
        // One second of looper time lets the pager finish its move.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static File writePhoto(String name) throws Exception {
        File file = new File(FileUtils.rootDir, name);
        // A 90 x 160 red JPEG at quality 90 gives the thumbnail loader a real image to decode.
        Bitmap bitmap = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static RecyclerView worksList(Activity activity) {
        // Idling first lets a pending list update lay out before the view is looked up.
        ShadowLooper.idleMainLooper();
        return activity.findViewById(R.id.user_recycler_view);
    }

    /** Taps a work and follows the screen it opens; returns that screen's intent. */
    private static ShadowActivity.IntentForResult tapWork(Activity activity, View item, Class<?> screen) {
        item.performClick();
        // Works are opened for a result, and that result carries the delete back to the works
        // page.
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(screen.getName(), opened.intent.getComponent().getClassName());
        return opened;
    }

    private static void deleteThere(Activity activity, ShadowActivity.IntentForResult opened, Activity screen) {
        screen.findViewById(R.id.video_confirm_delete).performClick();
        // The confirm screen's result code and intent are handed to MainActivity's
        // onActivityResult here, as the system would do.
        shadowOf(activity).receiveResult(opened.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void worksPageListsOpensAndDeletes() throws Exception {
        File photo = writePhoto("img_1000.jpg");
        // The number in the name, 2000, is above the photo's 1000, so the video must come first.
        File video = new File(FileUtils.videoWorkDir, "video7_9r16_2000.mp4");
        // ffmpeg writes a real one-second, 160x90 green MP4 for the scan to find.
        Process ffmpeg = new ProcessBuilder("/usr/bin/ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "color=c=green:s=160x90:d=1", "-pix_fmt", "yuv420p", video.getPath()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        // the frame the phone's decoder gives for the video
        Bitmap frame = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888);
        // Registers the bitmap as the frame at time 1 for this file's URI, so the shadow retriever
        // returns it for the thumbnail.
        ShadowMediaMetadataRetriever.addFrame(RuntimeEnvironment.getApplication(), Uri.fromFile(video), 1, frame);
        MainActivity activity = startOnWorksPage();

        RecyclerView list = worksList(activity);
        // Exactly two rows, one for each file written.
        assertEquals(2, list.getChildCount());
        // newest first: the video (2000), then the photo (1000), each with its thumbnail
        ImageView videoThumb = list.getChildAt(0).findViewById(R.id.user_item_img);
        ImageView photoThumb = list.getChildAt(1).findViewById(R.id.user_item_img);
        // The photo thumbnail is done once it is no longer the placeholder default_icon_9, and the
        // video thumbnail once any drawable is set.
        idleUntil(() -> shadowOf(photoThumb.getDrawable()).getCreatedFromResId() != R.drawable.default_icon_9
                && videoThumb.getDrawable() != null);
        // sameAs compares pixels, so the video thumbnail is exactly the registered frame.
        assertTrue(((BitmapDrawable) videoThumb.getDrawable()).getBitmap().sameAs(frame));
        // Any decoded photo width passes here. For the video's height, a measured width of 320
        // must give 320 * 9 / 16 = 180.
        assertTrue(((BitmapDrawable) photoThumb.getDrawable()).getBitmap().getWidth() > 0);
        // the video's ratio "9r16" in its name is height 9 to width 16
        assertEquals(videoThumb.getMeasuredWidth() * 9 / 16, videoThumb.getMeasuredHeight());

        ShadowActivity.IntentForResult opened = tapWork(activity, list.getChildAt(0), VideoConfirmActivity.class);
        // deleteThere taps delete on a confirm screen built from the same intent, then returns
        // that screen's result.
        deleteThere(activity, opened, Robolectric.buildActivity(VideoConfirmActivity.class, opened.intent).setup().get());
        assertFalse(video.exists());
        // worksList idles first, so the list reflects the delete: one work is left.
        assertEquals(1, worksList(activity).getChildCount());

        // The photo is now at position 0 and opens ConfirmActivity rather than the video screen.
        opened = tapWork(activity, list.getChildAt(0), ConfirmActivity.class);
        deleteThere(activity, opened, Robolectric.buildActivity(ConfirmActivity.class, opened.intent).setup().get());
        assertFalse(photo.exists());
        assertEquals(0, worksList(activity).getChildCount());

        // home and back to the works page: the empty state's button opens the first cached template
        activity.findViewById(R.id.user_fragment_back).performClick();
        reopenMain(activity);
        activity.findViewById(R.id.home_my_work_view).performClick();
        reopenMain(activity);
        assertTrue(activity.findViewById(R.id.user_empty_layout).isShown());
        activity.findViewById(R.id.user_empty_take_btn).performClick();
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPreviewActivity.class.getName(), preview.getComponent().getClassName());
        // A template is attached, taken from the home feed that this start loaded.
        assertNotNull(preview.getSerializableExtra("template_extra"));
    }

    @Test
    public void settingsOpenTheServersLinks() throws Exception {
        MainActivity activity = startOnWorksPage();
        activity.findViewById(R.id.user_fragment_setting).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        // SettingActivity is built from the intent the settings button started.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, open).setup().get();
        // the privacy row opens nothing until the server's links are in
        View privacy = settings.findViewById(R.id.setting_privacy_policy);
        // The one-element array lets the lambda keep the intent it found. The row is clicked on
        // every poll until a click starts an activity.
        Intent[] opened = new Intent[1];
        idleUntil(() -> {
            privacy.performClick();
            return (opened[0] = shadowOf(settings).getNextStartedActivity()) != null;
        });
        assertEquals("https://localhost/files/privacy.html", opened[0].getDataString());
        // Once the links are in, the WhatsApp row opens with no waiting.
        settings.findViewById(R.id.setting_whatsapp_group).performClick();
        assertEquals("https://localhost/files/whatsapp.html", shadowOf(settings).getNextStartedActivity().getDataString());
    }

    /**
     * The scan: empty files are deleted, names that are neither photo nor video are left out, the
     * order is by the number in the name (not the text), and at most 60 works show.
     */
    @Test
    public void scanRules() throws Exception {
        // img_1 to img_61 make 61 valid photos, one more than the list shows.
        File first = writePhoto("img_1.jpg");
        for (int i = 2; i <= 61; i++) {
            Files.copy(first.toPath(), new File(FileUtils.rootDir, "img_" + i + ".jpg").toPath());
        }
        // img_0.jpg has zero bytes and must be removed by the scan. notes.txt has one byte but is
        // not a work, so it stays.
        File empty = new File(FileUtils.rootDir, "img_0.jpg");
        File other = new File(FileUtils.rootDir, "notes.txt");
        assertTrue(empty.createNewFile());
        Files.write(other.toPath(), new byte[]{1});
        MainActivity activity = startOnWorksPage();

        RecyclerView list = worksList(activity);
        // 60 of the 61 photos show.
        assertEquals(60, list.getAdapter().getItemCount());
        assertFalse(empty.exists());
        assertTrue(other.exists());
        // Position 0 is img_61. Numeric order puts 61 first, whereas descending text order would
        // put img_9 first because '9' > '6'.
        String path = tapWork(activity, list.getChildAt(0), ConfirmActivity.class).intent.getStringExtra("video_local_path_extra");
        assertEquals("img_61.jpg", new File(path).getName());
        // Row 59 has a view only after scrolling, since rows off screen are not laid out.
        list.scrollToPosition(59);
        ShadowLooper.idleMainLooper();
        View last = list.getLayoutManager().findViewByPosition(59);
        path = tapWork(activity, last, ConfirmActivity.class).intent.getStringExtra("video_local_path_extra");
        // The last row is img_2, so img_1 is the one cut by the limit of 60.
        assertEquals("img_2.jpg", new File(path).getName());

        // A photo and a video with the same number compare equal; a name without a number sorts
        // last from either side.
        FileNameComparator video = work("video7_9r16_5.mp4", 2), photo = work("img_5.jpg", 1), edit = work("img_edit.jpg", 1);
        assertEquals(0, video.compareTo(photo));
        assertTrue(photo.compareTo(edit) < 0 && edit.compareTo(photo) > 0);
    }

    /**
     * Only filePath and suffixMode are set on the entry.
     */
    private static FileNameComparator work(String name, int suffixMode) {
        FileNameComparator work = new FileNameComparator();
        work.filePath = new File(FileUtils.rootDir, name).getPath();
        work.suffixMode = suffixMode;
        return work;
    }

    @Test
    public void emptyStateWithoutCachedTemplatesOpensHome() throws Exception {
        // With the home channel failing, no template gets cached, so the empty state has nothing
        // to preview. The finally block lets the channel answer again, since later tests share the
        // server.
        server.failChannel("1", true);
        try {
            MainActivity activity = startOnWorksPage();
            assertTrue(activity.findViewById(R.id.user_empty_layout).isShown());
            activity.findViewById(R.id.user_empty_take_btn).performClick();
            Intent home = shadowOf(activity).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
            // which_tab must be TAB_HOME, and the -1 default shows up if the extra is absent.
            assertEquals(MainActivity.TAB_HOME, home.getIntExtra("which_tab", -1));
        } finally {
            server.failChannel("1", false);
        }
    }
}
