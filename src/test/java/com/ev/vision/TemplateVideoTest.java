/*
 * Drives the template flow of the app under Robolectric, from a tap on a home card through
 * preview, picture selection, cropping and video making, and drives the download service directly.
 * Every screen the app opens is taken from the application's queue of started activities by next
 * or started and then built by hand, so each helper consumes the intents it looks for in the order
 * the app issues them. The helpers build on one another: preview launches the app and opens a
 * template; selector adds photos and a storage grant before calling preview; crop and done then
 * work inside the selector it returns. The static shownPreview and Photos.rows are shared between
 * helpers and tests. Results are checked through the backend's request log on server and through
 * the material, crop, watermark and video paths in FileUtils.
 */
package com.ev.vision;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.ev.hooahapp.R;
import com.ev.vision.activity.VideoConfirmActivity;
import com.ev.vision.activity.VideoPreviewActivity;
import com.ev.vision.activity.WelcomeActivity;
import com.ev.vision.model.CacheItem;
import com.ev.vision.model.PhotoSize;
import com.ev.vision.pictureselect.PictureSelectorActivity;
import com.ev.vision.pictureselect.widget.PictureSelectorBottomView;
import com.ev.vision.util.CacheStore;
import com.ev.vision.util.FileUtils;
import com.ev.vision.videomaking.DownloadService;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.view.UCropView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Template preview, picture selection, video making (from a card tap on) and the download service.
 * Native graphics: uCrop decodes the photo twice from one file descriptor, which the legacy shadows do not rewind.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemplateVideoTest extends BackendTestBase {

    /** The next intent the app started whose description contains what (others are dropped), or null. */
    static Intent next(String what) {
        // Each pass takes one intent off the application's queue. Intents that do not match are
        // dropped for good, so a call also discards any earlier starts. Matching uses
        // Intent.toString, so a class name or an action string both work. Because every
        // description contains "", next("") returns whatever was queued first and is null only on
        // an empty queue.
        for (Intent i; (i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.toString().contains(what)) {
                return i;
            }
        }
        // The queue ran dry before any intent matched.
        return null;
    }

    /**
     * Unlike next, this keeps waiting through idleUntil until a matching intent turns up. Every
     * poll still drains the queue, so other starts that arrive in the meantime are lost.
     */
    static Intent started(String what) throws Exception {
        // A one-element array lets the lambda store its result, because a lambda can only capture
        // effectively final locals.
        Intent[] found = new Intent[1];
        idleUntil(() -> (found[0] = next(what)) != null);
        return found[0];
    }

    /** Starts the app, scrolls the home grid to the card titled title, taps it and opens the preview. */
    static VideoPreviewActivity preview(String title) throws Exception {
        // Idling 180 ms of main-looper time gives the welcome screen time to start MainActivity
        // before started looks for it.
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        ShadowLooper.idleMainLooper(180, TimeUnit.MILLISECONDS);
        View screen = Robolectric.buildActivity(MainActivity.class, started("MainActivity")).setup().get()
                .getWindow().getDecorView();
        // The card titled Red serves as the sign that the home grid has its data.
        idleUntil(() -> texts(screen).contains("[Red]"));
        ArrayList<View> found = new ArrayList<>();
        screen.findViewsWithText(found, "Red", View.FIND_VIEWS_WITH_TEXT);
        // The grid is found as the grandparent of the Red title's view. This relies on each title
        // sitting inside a card that is a direct child of the RecyclerView.
        RecyclerView grid = (RecyclerView) found.get(0).getParent().getParent();
        // Each poll scrolls down 100 px until the title shows. Once it shows, the poll scrolls by
        // 0, so the grid stays where the card is visible.
        idleUntil(() -> {
            grid.scrollBy(0, texts(screen).contains("[" + title + "]") ? 0 : 100);
            return texts(screen).contains("[" + title + "]");
        });
        // The list is filtered by id, so only title views lead to a click, and that click goes to
        // the image of the same card.
        screen.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        for (View card : found) {
            if (card.getId() == R.id.template_item_title) {
                ((View) card.getParent()).findViewById(R.id.template_item_img).performClick();
            }
        }
        // The controller is kept so that tests can later take the preview through pause, stop and
        // destroy themselves.
        shownPreview = Robolectric.buildActivity(VideoPreviewActivity.class, started("VideoPreviewActivity")).setup();
        return shownPreview.get();
    }

    /** The preview screen that preview opened last. */
    static ActivityController<VideoPreviewActivity> shownPreview;

    /** How many requests for this template's material the server has had. */
    static long materialRequests(String id) {
        // This counts only exact matches of the material path, so requests for other templates or
        // files never add to the count.
        return server.requests().stream().filter(r -> r.equals("/files/" + id + "/material.zip")).count();
    }

    /** The phone's MediaStore: its images table, newest first. */
    public static class Photos extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself. selector fills it before
         * registering the provider, and every query returns this same cursor whatever the URI,
         * projection or selection.
         */
        static MatrixCursor rows;
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return rows; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The phone's photos (JPEG files in its MediaStore) and storage permission; then the template's selector. */
    static PictureSelectorActivity selector(String title, String... albums) throws Exception {
        // A fresh cursor for each call, so photos from an earlier test never carry over.
        Photos.rows = new MatrixCursor(new String[]{"_data", "date_added", "width", "height", "mime_type", "bucket_id", "bucket_display_name"});
        for (int i = 0; i < albums.length; i++) {
            // One real file per album entry. date_added is 1000 - i, so earlier entries count as
            // newer. bucket_id is the hash of the album name, so for "Camera", "Camera",
            // "Screenshots" the selector sees two albums, with two photos in Camera.
            File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "DCIM/" + i + ".jpg");
            file.getParentFile().mkdirs();
            // An all-black 400x600 JPEG, written as a real file so that the selector and uCrop can
            // decode it.
            ImageIO.write(new BufferedImage(400, 600, BufferedImage.TYPE_INT_RGB), "jpg", file);
            Photos.rows.addRow(new Object[]{file.getPath(), 1000 - i, 400, 600, "image/jpeg", albums[i].hashCode(), albums[i]});
        }
        // "media" is MediaStore's authority, so the app's image queries reach Photos.
        ShadowContentResolver.registerProviderInternal("media", Robolectric.setupContentProvider(Photos.class));
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        VideoPreviewActivity preview = preview(title);
        // The Start button on the preview is what hands over to the picture selector.
        preview.findViewById(R.id.video_preview_start_making).performClick();
        PictureSelectorActivity selector = Robolectric.buildActivity(PictureSelectorActivity.class,
                started("PictureSelectorActivity")).setup().get();
        RecyclerView grid = selector.findViewById(R.id.picture_recycler);
        // Waits until the photo grid has bound at least one photo from Photos.
        idleUntil(() -> grid.getChildCount() > 0);
        return selector;
    }

    /** Taps the first photo, crops it on uCrop's own screen and hands uCrop's result back to the selector. */
    static void crop(PictureSelectorActivity selector) throws Exception {
        ((RecyclerView) selector.findViewById(R.id.picture_recycler)).getChildAt(0).findViewById(R.id.photo_item_img).performClick();
        // The same intent object is passed back to receiveResult below, because the shadow finds
        // the request code by the intent that was started.
        Intent crop = started("UCropActivity");
        UCropActivity uCrop = Robolectric.buildActivity(UCropActivity.class, crop).setup().get();
        UCropView view = uCrop.findViewById(com.yalantis.ucrop.R.id.ucrop);
        // The crop view has a drawable only once uCrop has decoded the file, which is why the
        // class runs with native graphics.
        idleUntil(() -> view.getCropImageView().getDrawable() != null);
        // Choosing the crop menu item makes uCrop write the cropped file and set its result.
        uCrop.onOptionsItemSelected(new RoboMenuItem(com.yalantis.ucrop.R.id.menu_crop));
        // uCrop finishes once it has saved, and only then are its result code and intent final.
        idleUntil(uCrop::isFinishing);
        Shadows.shadowOf(selector).receiveResult(crop, Shadows.shadowOf(uCrop).getResultCode(), Shadows.shadowOf(uCrop).getResultIntent());
        // Idling lets the selector act on the crop result before the caller checks its slots.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Red's preview plays once the spinner has gone and the cover image is hidden. Start then
     * shows a progress bar whose fill has a width above 0. The selector's extras carry the
     * unpacked material folder and a command with "#" between its words, where the
     * {$template_video_0} placeholder is not yet filled in. The preview closes itself.
     */
    @Test
    public void previewPlaysDownloadsWithProgressAndOpensSelector() throws Exception {
        VideoPreviewActivity preview = preview("Red");
        idleUntil(() -> preview.findViewById(R.id.video_loading_spin).getVisibility() == View.GONE);
        assertEquals(View.GONE, preview.findViewById(R.id.player_image_cover).getVisibility());
        preview.findViewById(R.id.video_preview_start_making).performClick();
        View bar = preview.findViewById(R.id.video_material_progress);
        assertEquals(View.VISIBLE, bar.getVisibility());
        Intent selector = started("PictureSelectorActivity");
        assertTrue(bar.findViewById(R.id.loading_progress).getLayoutParams().width > 0);
        assertTrue(new File(selector.getStringExtra("file_path_extra"), "hooah_sample.mp4").isFile());
        assertTrue(selector.getStringExtra("inc_extra").startsWith("-y#-i#{$template_video_0}#"));
        assertTrue(preview.isFinishing());
    }

    /**
     * Covers the background download and eviction by score, Start pressed during a background
     * download, backing out before it starts, and cancelling an explicit download.
     */
    @Test
    public void previewDownloadsInBackgroundEvictsByScoreAndCloseCancels() throws Exception {
        // Earlier materials. Storage is not mounted on this host, so 12 may stay: of the 13, old2, used
        // once but idle for 10 days, goes; not old0, unused, nor old1, unused but 10 minutes old.
        long now = System.currentTimeMillis();
        // 600000 ms is 10 minutes and 7200000 ms is 2 hours. 10 * 86400000L ms is 10 days. Only
        // old0 and old1 have useCount 0.
        for (int i = 0; i < 12; i++) {
            CacheItem item = new CacheItem();
            item.itemId = "old" + i;
            item.downloadTime = now - (i == 1 ? 600000 : 7200000);
            item.lastUseTime = i == 2 ? now - 10 * 86400000L : item.downloadTime;
            item.useCount = i < 2 ? 0 : 1;
            // Each seeded item gets a folder on disk, so that its eviction can be seen as a
            // deletion.
            new File(FileUtils.materialDir + item.itemId + "/template").mkdirs();
            CacheStore.save(item);
        }
        VideoPreviewActivity preview = preview("Purple");
        View bar = preview.findViewById(R.id.video_material_progress);
        // Two seconds on the preview let the background download start, the same delay that the
        // back-out case below relies on.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // A download counts as done when the unpacked folder exists and the zip file has been
        // removed.
        idleUntil(() -> new File(FileUtils.materialDir + "1002").isDirectory() && !new File(FileUtils.materialDir + "1002.zip").exists());
        assertFalse(new File(FileUtils.materialDir + "old2").exists());
        // A background download never shows the progress bar.
        assertEquals(View.GONE, bar.getVisibility());
        assertTrue(new File(FileUtils.materialDir + "old0").exists() && new File(FileUtils.materialDir + "old1").exists());
        preview.findViewById(R.id.video_preview_start_making).performClick();
        // next drains the queue, so the selector intent does not leak into the next case.
        assertTrue(next("PictureSelectorActivity") != null);

        // Start pressed while the background download runs: that download goes on to the
        // selector, and no second one starts.
        long indigo = materialRequests("1003");
        preview = preview("Indigo");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        preview.findViewById(R.id.video_preview_start_making).performClick();
        started("PictureSelectorActivity");
        // Exactly one more request shows that the background download carried on and no second
        // download was started.
        assertEquals(indigo + 1, materialRequests("1003"));

        // Backed out of within 2 s: no download starts after the screen is gone.
        long red = materialRequests("1001");
        preview("Red").onBackPressed();
        // The destroy goes through the kept controller. Two seconds of looper time plus 500 ms of
        // real time give any download thread time to make its request.
        shownPreview.pause().stop().destroy();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Thread.sleep(500);
        assertEquals(red, materialRequests("1001"));

        // Start begins an explicit download with the loading bar, and the bar's close icon cancels
        // it.
        preview = preview("Red");
        preview.findViewById(R.id.video_preview_start_making).performClick();
        preview.findViewById(R.id.loading_close_icon).performClick();
        assertTrue(preview.isFinishing());
        // Real time passes so that a cancelled download thread could still finish. Afterwards no
        // selector may have opened, and neither the folder nor the zip may be left.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        assertNull(next("PictureSelectorActivity"));
        assertFalse(new File(FileUtils.materialDir + "1001").exists() || new File(FileUtils.materialDir + "1001.zip").exists());
    }

    /**
     * Indigo uses three photos in two albums. The grid first shows two photos, and picking the
     * popup's second album, Screenshots, leaves one.
     */
    @Test
    public void selectorFillsSlotsFromAlbumsAndCropsAndBuildsCommand() throws Exception {
        PictureSelectorActivity selector = selector("Indigo", "Camera", "Camera", "Screenshots");
        RecyclerView grid = selector.findViewById(R.id.picture_recycler);
        assertEquals(2, grid.getChildCount());
        selector.findViewById(R.id.picture_title).performClick();
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView albums = popup.getContentView().findViewById(R.id.folder_list);
        idleUntil(() -> albums.getChildCount() == 2);
        albums.getChildAt(1).performClick();
        idleUntil(() -> grid.getChildCount() == 1);
        assertTrue(texts(selector.getWindow().getDecorView()).startsWith("[Back][Screenshots][Selected 0/2]"));

        PictureSelectorBottomView bottom = selector.findViewById(R.id.picture_selector_bottom_view);
        // Indigo has two slots. Slot 1 comes filled with the template's own input image, and slot
        // 0 starts as the current one (checked).
        List<PhotoSize> slots = bottom.adapter.items;
        assertEquals(2, slots.size());
        assertTrue(slots.get(1).path.endsWith("template_1003/input_image_1.jpg") && slots.get(0).checked);
        ViewGroup strip = bottom.bottomList;
        // Tapping slot 1 makes it current, so the crop fills slot 1 as crop_1.jpg and the current
        // slot moves back to the empty slot 0.
        strip.getChildAt(1).findViewById(R.id.picture_bottom_item_img).performClick();
        crop(selector);
        assertTrue(slots.get(1).uri.getPath().endsWith("crop_1.jpg") && slots.get(0).checked && !slots.get(1).checked);
        assertTrue(texts(selector.getWindow().getDecorView()).contains("[Selected 1/2]"));
        // Closing slot 1 clears its uri but keeps its template path. The next crop goes to slot 0
        // as crop_0.jpg, and then slot 1 becomes current.
        strip.getChildAt(1).findViewById(R.id.picture_bottom_item_close).performClick();
        assertNull(slots.get(1).uri);
        crop(selector);
        assertTrue(slots.get(0).uri.getPath().endsWith("crop_0.jpg") && slots.get(1).checked);
        // The watermark comes from the init config's URL.
        idleUntil(() -> server.requests().contains("/files/watermark.png") && new File(FileUtils.watermarkPath).length() > 0);

        // The built command uses the material's template video, crop_0 as a file URI, and slot 1's
        // template image by its path. It holds no "{$" placeholder, includes the watermark, and
        // ends with -preset ultrafast and an output named video1003_16r9_<digits>.mp4.
        selector.findViewById(R.id.picture_selector_done).performClick();
        String command = started("VideoConfirmActivity").getStringExtra("inc_extra");
        assertTrue(command.startsWith("-y#-i#" + FileUtils.materialDir + "1003/template_1003/template_video_0.mp4#-i#file://"
                + FileUtils.cropDir + "crop_0.jpg#-i#file://" + slots.get(1).path + "#-i#"));
        assertTrue(command.contains("#" + FileUtils.watermarkPath + "#") && !command.contains("{$")
                && command.matches(".*#-preset#ultrafast#" + FileUtils.videoWorkDir + "/video1003_16r9_\\d+\\.mp4"));
    }

    /** Crops one photo into the selector's slot and taps done: the intent that opens the video making. */
    static Intent done(PictureSelectorActivity selector) throws Exception {
        // The crop fills the slot that the selector has marked current. done expects the opened
        // selector and returns the intent for VideoConfirmActivity.
        crop(selector);
        selector.findViewById(R.id.picture_selector_done).performClick();
        return started("VideoConfirmActivity");
    }

    @Test
    public void confirmMakesVideoThenSharesAndReturns() throws Exception {
        ComponentName whatsApp = new ComponentName("com.whatsapp", "com.whatsapp.ContactPicker");
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(whatsApp);
        IntentFilter sends = new IntentFilter(Intent.ACTION_SEND, "video/*");
        sends.addCategory(Intent.CATEGORY_DEFAULT);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(whatsApp, sends);
        PictureSelectorActivity selector = selector("Red", "Camera");
        Intent intent = done(selector);
        VideoConfirmActivity confirm = Robolectric.buildActivity(VideoConfirmActivity.class, intent).setup().get();
        View progress = confirm.findViewById(R.id.video_confirm_progress_fl);
        // While the video is being made, back does not close the screen and share opens nothing.
        confirm.onBackPressed();
        confirm.findViewById(R.id.share_whats_app).performClick();
        assertTrue(progress.getVisibility() == View.VISIBLE && !confirm.isFinishing() && next("com.whatsapp") == null);
        idleUntil(() -> progress.getVisibility() == View.GONE);
        assertTrue(confirm.findViewById(R.id.loading_progress).getLayoutParams().width > 0);
        // The greedy ".*#" removes everything up to the last "#", which leaves the command's last
        // word, the output path.
        String video = intent.getStringExtra("inc_extra").replaceAll(".*#", "");
        // Once making finishes, the app opens the new video with ACTION_VIEW.
        assertTrue(video.startsWith(FileUtils.videoWorkDir) && started("android.intent.action.VIEW").getData().getPath().equals(video));
        Player player = ((PlayerView) confirm.findViewById(R.id.player_view)).getPlayer();
        idleUntil(() -> player.getPlaybackState() == Player.STATE_READY);
        // The made video should last 2000 ms, give or take 100 ms.
        assertEquals(2000, player.getDuration(), 100);
        // Making a video records a use and a download time in the template's cache entry.
        assertEquals(1, CacheStore.load().get(0).useCount);
        assertTrue(CacheStore.load().get(0).downloadTime > 0);
        confirm.findViewById(R.id.share_whats_app).performClick();
        assertEquals(Uri.fromFile(new File(video)), started("com.whatsapp").getParcelableExtra(Intent.EXTRA_STREAM));

        // Edit's result leaves the selector open, while Home's result closes it. The confirm
        // screen's result is fed into the selector with the same intent that started confirm.
        confirm.findViewById(R.id.video_confirm_edit_go).performClick();
        Shadows.shadowOf(selector).receiveResult(intent, Shadows.shadowOf(confirm).getResultCode(), null);
        assertFalse(selector.isFinishing());
        confirm.findViewById(R.id.video_confirm_home_go).performClick();
        Shadows.shadowOf(selector).receiveResult(intent, Shadows.shadowOf(confirm).getResultCode(), null);
        assertTrue(selector.isFinishing());
    }

    @Test
    public void confirmFailureHidesProgressAndSharesNothing() throws Exception {
        PictureSelectorActivity selector = selector("Red", "Camera");
        Intent intent = done(selector);
        // Deleting the cropped photo before the confirm screen is built makes video making fail.
        new File(FileUtils.cropDir, "crop_0.jpg").delete();
        VideoConfirmActivity confirm = Robolectric.buildActivity(VideoConfirmActivity.class, intent).setup().get();
        View progress = confirm.findViewById(R.id.video_confirm_progress_fl);
        idleUntil(() -> progress.getVisibility() == View.GONE);
        // After the failure, share starts nothing and the edit button is shown. next("") then
        // proves that nothing at all was started.
        confirm.findViewById(R.id.share_link).performClick();
        assertEquals(View.VISIBLE, confirm.findViewById(R.id.video_confirm_edit_go).getVisibility());
        assertNull(next(""));
    }

    /** A request for the template's material, with the extras the service reads. */
    static Intent material(String id) {
        // Both extras are set. The test below checks what happens when one of them is missing.
        return new Intent(RuntimeEnvironment.getApplication(), DownloadService.class).putExtra("id_extra", id)
                .putExtra("url_extra", "https://localhost/files/" + id + "/material.zip");
    }

    /**
     * The material is complete when the sample video has been unpacked and the zip file has been
     * deleted.
     */
    static boolean unzipped(String id) {
        return new File(FileUtils.materialDir + id + "/template_" + id + "/hooah_sample.mp4").isFile()
                && !new File(FileUtils.materialDir + id + ".zip").exists();
    }

    @Test
    public void downloadServiceDownloadsAndUnzips() throws Exception {
        // Builds the service straight from the request, with start id 1, outside any screen.
        Robolectric.buildService(DownloadService.class, material("1005")).create().startCommand(0, 1);
        idleUntil(() -> unzipped("1005"));
    }

    /**
     * A request with only an id or only a URL starts nothing, so 1006 finishes. When 1008 arrives
     * right after 1007, it cancels 1007, and neither 1007's zip nor its folder is left behind.
     */
    @Test
    public void downloadServiceIgnoresIncompleteRequestsAndCancelsForANewOne() throws Exception {
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, material("1006"))
                .create().startCommand(0, 1);
        service.withIntent(new Intent().putExtra("id_extra", "1007")).startCommand(0, 2);
        service.withIntent(new Intent().putExtra("url_extra", material("1007").getStringExtra("url_extra"))).startCommand(0, 3);
        idleUntil(() -> unzipped("1006"));
        service.withIntent(material("1007")).startCommand(0, 4);
        service.withIntent(material("1008")).startCommand(0, 5);
        idleUntil(() -> unzipped("1008") && !new File(FileUtils.materialDir + "1007.zip").exists());
        assertFalse(new File(FileUtils.materialDir + "1007").exists());
    }
}
