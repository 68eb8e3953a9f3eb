/*
 * Robolectric tests that drive the app from its launch screen into MainActivity. They read the
 * on-screen texts and count the server's logged requests to check how the home feed pages,
 * refreshes, caches and retries. They also check how the pager buttons and the volume key behave,
 * and how init config and remote config take effect. The server is shared by the whole class, so
 * every count is taken as a difference from a value read first.
 */
package com.ev.vision;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.ev.hooahapp.R;
import com.ev.vision.activity.VideoPreviewActivity;
import com.ev.vision.activity.WelcomeActivity;
import com.ev.vision.model.Template;
import com.ev.vision.model.UrlConstants;
import com.ev.vision.util.RemoteConfig;
import com.ev.vision.util.ShareUtils;
import com.google.android.material.tabs.TabLayout;
import com.otaliastudios.cameraview.CameraLogger;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, home feed, navigation, init config and remote config. */
@Config(instrumentedPackages = "com.ev.vision.channel") // the home page's clock is the host's
public class HomeTest extends BackendTestBase {

    @After
    public void endProcess() {
        // Resetting after every test keeps remote config fetched in one test from applying in the
        // next.
        RemoteConfig.reset();
    }

    @Test
    public void startOpensHomeAndPushExtrasGoStraightToMain() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Runs 180 ms of the main looper's clock, after which the welcome screen has started its
        // next activity and is finishing.
        ShadowLooper.idleMainLooper(180, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertTrue(welcome.isFinishing());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = controller.get();
        assertEquals(MainActivity.TAB_HOME, ((ViewPager) main.findViewById(R.id.main_view_pager)).getCurrentItem());
        // Waits until the tab strip shows all five channel titles.
        idleUntil(() -> texts(screen(main)).contains("[Popular][Love][New][Red][Purple]"));

        // A tapped notification's extras: straight on to MainActivity, which opens the template.
        Intent push = new Intent(main, WelcomeActivity.class).putExtra("template_id", "1002");
        // Only create() runs and the looper is not idled, so the forward to MainActivity must
        // happen inside onCreate itself.
        WelcomeActivity tapped = Robolectric.buildActivity(WelcomeActivity.class, push).create().get();
        next = shadowOf(tapped).getNextStartedActivity();
        assertTrue(tapped.isFinishing() && next.getBooleanExtra("is_from_push", false));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // MainActivity is already running, so the forwarded intent is delivered through newIntent.
        controller.newIntent(next);
        Intent preview = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoPreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The preview intent carries a Template whose templateId equals the pushed template_id,
        // 1002.
        assertEquals("1002", ((Template) preview.getSerializableExtra("template_extra")).templateId);
    }

    @Test
    public void homeFeedPagesRefreshesAndReloadsAfterLongBackground() throws Exception {
        ActivityController<MainActivity> controller = start();
        View page = page(controller.get(), "Popular");
        RecyclerView list = page.findViewById(R.id.template_tab_recycler_view);
        // The Popular channel's grid is two columns wide.
        assertEquals(2, ((StaggeredGridLayoutManager) list.getLayoutManager()).getSpanCount());

        // Scrolled to its end, the grid loads page 2, again after a failed try; hasMore false
        // there, so no page 3.
        int twos = count("pageNo=2&");
        // Counts are relative to requests already logged, since earlier tests in the class used
        // the same server.
        server.failChannel("1", true);
        // A drag of -2000 moves the finger up from near the bottom edge, which scrolls the grid to
        // its end and asks for page 2.
        drag(list, -2000);
        // Exactly one more page 2 request means the failing try was sent.
        idleUntil(() -> count("pageNo=2&") == twos + 1);
        // The sleep lets the failed answer reach the main thread's queue, and the idle below runs
        // it, so the next drag comes after the failure is handled and can ask for page 2 again.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper(); // its failure handled
        server.failChannel("1", false);
        drag(list, -2000);
        // 8 items means page 2's answer was added after page 1.
        idleUntil(() -> list.getAdapter().getItemCount() == 8);
        // A third drag reaches the new end. Orange from page 2 must be visible, and no page 3
        // request may follow.
        drag(list, -2000);
        assertTrue(texts(page).contains("[Orange]"));
        assertEquals(0, count("pageNo=3"));

        // Pulled down at the top, it reloads page 1.
        drag(list, 4000);
        // The drag of +4000 has already brought the grid back to its top; only page 1 requests of
        // channel 1 are counted.
        int reloads = count("pageNo=1&", "channel_id=1&");
        ViewGroup pull = page.findViewById(R.id.template_tab_refresh_layout);
        // A 600 px drag downward from near the top of the SwipeRefreshLayout starts its refresh
        // gesture.
        drag(pull, 600);
        assertTrue(((SwipeRefreshLayout) pull).isRefreshing());
        // Robolectric runs view animations but never calls View.onAnimationEnd, where the spinner
        // tells the end of its pull: done here, as the phone's next frame would.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        animationEnd.invoke(pull.getChildAt(1)); // the spinner, after the list
        // One more page 1 request for channel 1 shows that the refresh reached the server.
        idleUntil(() -> count("pageNo=1&", "channel_id=1&") == reloads + 1);

        // Back after 29 minutes nothing reloads; after 31 the ready pages (Popular, Love) do.
        int lists = count("video_template_list"), love = count("pageNo=1&", "channel_id=2&");
        // lists counts every feed request, and love counts page 1 requests for channel 2. The main
        // looper's clock then moves 29 minutes while the activity is stopped.
        controller.pause().stop();
        ShadowLooper.idleMainLooper(29, TimeUnit.MINUTES);
        controller.restart().resume();
        // After 300 ms of real time no new feed request has gone out, so a 29-minute absence
        // triggers no reload.
        Thread.sleep(300);
        assertEquals(lists, count("video_template_list"));
        controller.pause().stop();
        ShadowLooper.idleMainLooper(31, TimeUnit.MINUTES);
        controller.restart().resume();
        // Both ready pages reload once. Channel 1 reaches reloads + 2 because the pull-to-refresh
        // already added one.
        idleUntil(() -> count("pageNo=1&", "channel_id=2&") == love + 1 && count("pageNo=1&", "channel_id=1&") == reloads + 2);
        // Exactly two feed requests, one for each ready page, so no other channel was asked.
        assertEquals(lists + 2, count("video_template_list"));
    }

    @Test
    public void secondStartShowsCacheFirstAndFailedOrEmptyChannelsRetry() throws Exception {
        // A full first run fills the app's cache and is then destroyed, so the second launch
        // starts from scratch.
        start().pause().stop().destroy();
        // Channels 1 and 3 now fail, so the second launch can show them only from cache or as
        // empty.
        server.failChannel("1", true);
        server.failChannel("3", true);
        // Only create() runs before the layout listener is added, so the very first laid-out frame
        // is recorded.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity main = controller.get();
        List<String> frames = new ArrayList<>();
        // Every global layout records the screen's texts, so frames.get(0) is the first frame
        // drawn.
        screen(main).getViewTreeObserver().addOnGlobalLayoutListener(() -> frames.add(texts(screen(main))));
        controller.start().postCreate(null).resume().visible();
        // The titles must already be in that first frame, shown from the cache rather than after a
        // server answer.
        assertTrue(frames.get(0), frames.get(0).contains("[Popular][Love][New][Red][Purple]"));

        // The home channel failed: one empty "Popular" page, whose button asks again.
        idleUntil(() -> texts(screen(main)).endsWith("[Popular][Nothing here. Retry]"));
        // Channel 1 answers again, so the Retry button's request can succeed.
        server.failChannel("1", false);
        page(main, "Popular").findViewById(R.id.empty_page_refresh).performClick();
        idleUntil(() -> texts(screen(main)).contains("[Popular][Love][New][Red][Purple]"));

        // New, not cached, failed: empty view; its button asks again, after a failed retry too.
        tab(main, 2).performClick();
        // Draws one frame so the pager really scrolls to the tapped tab before its page is read.
        frame(screen(main));
        idleUntil(() -> texts(page(main, "New")).equals("[Nothing here. Retry]"));
        SwipeRefreshLayout spinner = page(main, "New").findViewById(R.id.template_tab_refresh_layout);
        // Two rounds are needed. The first click gets a failure, and the second, after channel 3
        // is allowed again, gets an empty answer. Each round waits for one more channel 3 request
        // and for the spinner to stop, so the page has settled before the next click.
        for (int retry = 0; retry < 2; retry++) {
            int news = count("video_template_list", "channel_id=3&");
            page(main, "New").findViewById(R.id.empty_page_refresh).performClick();
            idleUntil(() -> count("video_template_list", "channel_id=3&") == news + 1 && !spinner.isRefreshing());
            server.failChannel("3", false);
        }
        // Answered but empty: the empty view stays.
        assertEquals("[Nothing here. Retry]", texts(page(main, "New")));
    }

    @Test
    public void buttonsMoveTheMainPagerAndVolumeKeyTakesOnCameraPage() throws Exception {
        // Fetches remote config before this start, so the start already has the buckets that show
        // the camera button.
        nextStart();
        ActivityController<MainActivity> controller = start();
        MainActivity main = controller.get();
        ViewPager pager = main.findViewById(R.id.main_view_pager);
        // INFO level makes the camera library log its capture, which tookPicture looks for.
        CameraLogger.setLogLevel(CameraLogger.LEVEL_INFO);
        // On the home page the volume key is not consumed and no picture is taken.
        assertFalse(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertFalse(tookPicture());

        // Each row holds a button id and the pager page it must lead to: home to camera, back,
        // home to works, and back.
        int[][] clicks = {{R.id.home_camera_view, MainActivity.TAB_CAMERA}, {R.id.camera_fragment_back, MainActivity.TAB_HOME},
                {R.id.home_my_work_view, MainActivity.TAB_MY_WORK}, {R.id.user_fragment_back, MainActivity.TAB_HOME}};
        for (int[] click : clicks) {
            View button = main.findViewById(click[0]);
            assertTrue(button.isShown());
            button.performClick();
            // The click starts an intent for MainActivity itself, and delivering it through
            // newIntent is what moves the pager.
            controller.newIntent(shadowOf(main).getNextStartedActivity());
            assertEquals(click[1], pager.getCurrentItem());
            if (click[1] == MainActivity.TAB_CAMERA) {
                // Volume-up is consumed, and takes a picture, only on the camera page.
                assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
                assertTrue(tookPicture());
            }
        }
    }

    @Test
    public void initConfigFillsUrlConstantsAtStart() throws Exception {
        // The chained assignment clears all four URL fields, so only the init config answer can
        // fill them.
        UrlConstants.watermarkUrl = UrlConstants.cdnUrl = UrlConstants.imageBaseUrl = UrlConstants.apiBaseUrl = null;
        start();
        // watermarkUrl being set is taken as the sign that the answer was applied.
        idleUntil(() -> UrlConstants.watermarkUrl != null);
        assertEquals("https://localhost/files/watermark.png", UrlConstants.watermarkUrl);
        assertEquals("https://localhost/", UrlConstants.apiBaseUrl);
        assertEquals("https://localhost/files/", UrlConstants.imageBaseUrl);
        assertEquals("https://localhost/files/", UrlConstants.cdnUrl);
    }

    @Test
    public void remoteConfigBucketsApplyAtTheNextStart() throws Exception {
        // The first start fetches and saves the buckets but keeps the defaults.
        MainActivity main = start().get();
        // With no saved buckets applied, the camera button stays hidden and share text 1 is used.
        assertFalse(main.findViewById(R.id.home_camera_view).isShown());
        assertEquals(main.getString(R.string.share_text_1), ShareUtils.getShareText(main));

        // nextStart makes the buckets fetched during the first start take effect.
        nextStart();
        MainActivity next = start().get();
        RecyclerView list = page(next, "Popular").findViewById(R.id.template_tab_recycler_view);
        // The card at position 1 must end up showing a GifDrawable once its image loads.
        idleUntil(() -> ((ImageView) list.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.template_item_img)).getDrawable() instanceof GifDrawable);
        assertTrue(next.findViewById(R.id.home_camera_view).isShown());
        assertEquals(next.getString(R.string.share_text_2), ShareUtils.getShareText(next));
    }

    /** The app's next process start: the last fetch's saved buckets apply. */
    private static void nextStart() {
        // Runs pending main-thread work before the config is reset and fetched again.
        ShadowLooper.idleMainLooper();
        RemoteConfig.reset();
        RemoteConfig.fetchRemoteConfig();
    }

    /** Launches the app as the launcher does and follows it to the home page's cards. */
    private static ActivityController<MainActivity> start() throws Exception {
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        ShadowLooper.idleMainLooper(180, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(welcome.get()).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // The welcome screen has finished itself, so its controller is taken through the rest of
        // its lifecycle.
        welcome.pause().stop().destroy(); // finished
        idleUntil(() -> texts(screen(main.get())).contains("[Popular][Love][New][Red][Purple]"));
        return main;
    }

    private static View screen(MainActivity main) {
        return main.getWindow().getDecorView();
    }

    private static View tab(MainActivity main, int index) {
        // TabLayout.Tab's public view field is the clickable view of that tab.
        return ((TabLayout) main.findViewById(R.id.home_fragment_tab)).getTabAt(index).view;
    }

    /** The view of the home page's channel with this title. */
    private static View page(MainActivity main, String title) {
        // The main pager's item at index 1 holds the channel pages as child fragments, each
        // matched by its channel_title argument.
        for (Fragment page : main.mViewPagerFragmentAdapter.getItem(1).getChildFragmentManager().getFragments()) {
            if (title.equals(page.getArguments().getString("channel_title"))) {
                return page.getView();
            }
        }
        // Returns null when no page with that title has been created yet.
        return null;
    }

    /** How many requests to the server had all these parts. */
    private static int count(String... parts) {
        int count = 0;
        for (String request : server.requests()) {
            boolean all = true;
            for (String part : parts) {
                // &= keeps all true only if every part occurs, so each request counts at most
                // once. For example, count("pageNo=1&", "channel_id=1&") counts only page 1
                // requests for channel 1.
                all &= request.contains(part);
            }
            count += all ? 1 : 0;
        }
        return count;
    }

    private static boolean tookPicture() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The camera library's capture log line is the only sign of a picture checked here.
            if (item.msg.contains("TAKE PICTURE")) {
                return true;
            }
        }
        return false;
    }

    /** The second after, and its last frame drawn: a pager's scroll moves as it is drawn. */
    private static void frame(View root) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Draws the whole tree into an off-screen bitmap of the root's size, and that drawing is
        // what moves the pager's scroll.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        ShadowLooper.idleMainLooper();
    }

    /** A finger's drag by dy from one edge, and the second after it. */
    private static void drag(View view, float dy) {
        long time = SystemClock.uptimeMillis();
        // Upward drags (dy < 0) start 10 px above the bottom edge and downward drags start 10 px
        // below the top. For dy = -2000 on a view 1000 px tall, y starts at 990 and ends at -1010.
        float x = view.getWidth() / 2f, y = dy < 0 ? view.getHeight() - 10 : 10;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves 10 ms apart split dy into equal steps, and the whole gesture takes 100 ms.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x, y + dy, 0));
        // One second of looper time lets any fling or scroll animation run out.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }
}
