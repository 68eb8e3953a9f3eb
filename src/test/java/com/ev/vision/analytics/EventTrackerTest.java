/*
 * Checks the analytics sent from the home grid, reading back what Firebase Analytics and AppsFlyer
 * write to logcat. The single test drives the grid through a first page, a scroll, a pause and
 * resume, and a switch to another tab, and after each step uses waitFor to read the next exposure
 * event. waitFor advances both the app's looper and real time until events finds the expected
 * count. events pairs the Firebase "FE" lines with the AppsFlyer "data:" JSON lines, checks their
 * bucket parameters, and returns the id lists. Because sorted puts the ids within an event in
 * order, their order never matters.
 */
package com.ev.vision.analytics;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.appsflyer.AppsFlyerLib;
import com.ev.hooahapp.R;
import com.ev.vision.BackendTestBase;
import com.ev.vision.MainActivity;
import com.ev.vision.activity.WelcomeActivity;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Analytics from the home grid. What reaches Firebase Analytics and AppsFlyer is read from the
 * logcat they write once the host turns their debug logging on. Firebase Analytics keeps one
 * instance per process, bound to the first Application it saw: a sandbox of its own (keyed by an
 * instrumentation config that names no class) gives this test a fresh process.
 */
@Config(instrumentedPackages = "fresh.process")
public class EventTrackerTest extends BackendTestBase {

    @Test
    public void eventsReachBothWithBucketsAndCardsAreReportedOnceUntilReset() throws Exception {
        // Firebase Analytics writes its event lines only at DEBUG level under the tag FA.
        ShadowLog.setLoggable("FA", Log.DEBUG);
        AppsFlyerLib.getInstance().setDebugLog(true);
        // Both permissions are granted before any screen starts.
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The welcome screen hands over to MainActivity, and the started intent is used to build
        // the main screen.
        ShadowLooper.idleMainLooper(180, TimeUnit.MILLISECONDS);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                Shadows.shadowOf(welcome).getNextStartedActivity()).setup();
        View screen = main.get().getWindow().getDecorView();

        // The first page: Red, Purple and Indigo are at least 70% visible, Sky is not.
        waitFor("event_template_exposure", 1);
        assertEquals(Arrays.asList("1001;1002;1003"), events("event_template_exposure"));

        // Down until Sky is whole (not so far that the next page loads): only Sky is new.
        RecyclerView grid = shownGrid(screen);
        // Scrolls by card 3's bottom edge minus the grid's height, so that edge lands on the
        // grid's bottom. For example, a bottom at 1200 px in a 1000 px grid means a 200 px scroll.
        grid.smoothScrollBy(0, grid.getLayoutManager().findViewByPosition(3).getBottom() - grid.getHeight());
        assertEquals("1004", waitFor("event_template_exposure", 2).get(1));

        // Away from the app and back: the tracker is reset and reports what the grid shows again.
        main.pause().stop().start().resume();
        assertEquals("1001;1003;1004", waitFor("event_template_exposure", 3).get(2));

        // A tap on the Love tab: once its page has slid in, drawn frame by frame as the phone
        // draws it, its cards are reported, once.
        ((TabLayout) screen.findViewById(R.id.home_fragment_tab)).getTabAt(1).view.performClick();
        // An offscreen canvas the size of the screen. Fifty steps of 16 ms each, about 800 ms, run
        // the tab's slide in, drawing each frame.
        Canvas frame = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            screen.draw(frame);
        }
        assertEquals("2001;2002;2003", waitFor("event_template_exposure", 4).get(3));

        // An event without parameters still gets the buckets.
        screen.findViewById(R.id.home_my_work_view).performClick();
        // Without parameters there is no template id, so both sources give "" and the event reads
        // as a single empty entry.
        assertEquals(Arrays.asList(""), waitFor("event_tab_m2p", 1));
    }

    /** Lets the app's clock run (the tracker checks 300 ms after a list is shown). */
    private static List<String> waitFor(String event, int count) throws Exception {
        // At most 400 rounds, each with 50 ms of looper time and a 20 ms real pause, which is up
        // to 20 s on the app's clock.
        for (int i = 0; i < 400 && events(event).size() < count; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // After the count is reached, more real time and looper time pass, so that a duplicate
        // event would show up and fail the exact count.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(count, events(event).size());
        return events(event);
    }

    /**
     * The sorted template ids of each such event that both Firebase Analytics and AppsFlyer have
     * logged, checking that both got the same ids and the three bucket parameters.
     */
    private static List<String> events(String event) throws Exception {
        // Every call scans the whole log buffer, so counts grow with each matching event since the
        // test began.
        List<String> firebase = new ArrayList<>();
        List<String> appsFlyer = new ArrayList<>();
        // Captures the id value up to the next comma or closing brace of the logged bundle.
        Pattern ids = Pattern.compile("param_template_id=([^,}]*)");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.startsWith("Logging event (FE): " + event + ",")) {
                for (String bucket : new String[] {"camera", "gif", "share"}) {
                    assertTrue(item.msg, item.msg.contains("param_bucket_" + bucket + "=default"));
                }
                Matcher matcher = ids.matcher(item.msg);
                // Stores "" when an event has no template id.
                firebase.add(sorted(matcher.find() ? matcher.group(1) : ""));
            } else if (item.msg.startsWith("data: ") && item.msg.contains("\"eventName\":\"" + event + "\"")) {
                // Drops the "data: " prefix. The payload's eventValue is itself a JSON string, so
                // it is parsed a second time.
                JSONObject value = new JSONObject(new JSONObject(item.msg.substring(6)).getString("eventValue"));
                for (String bucket : new String[] {"camera", "gif", "share"}) {
                    assertEquals("default", value.getString("param_bucket_" + bucket));
                }
                appsFlyer.add(sorted(value.optString("param_template_id")));
            }
        }
        // Until both sources have logged the same number of events, this returns an empty list, so
        // waitFor keeps waiting.
        if (firebase.size() != appsFlyer.size()) {
            return Collections.emptyList();
        }
        // The Firebase order is kept for the result. The two lists are compared only after
        // sorting, since the two sources may log the events in different orders.
        List<String> inOrder = new ArrayList<>(firebase);
        Collections.sort(firebase);
        Collections.sort(appsFlyer);
        assertEquals(firebase, appsFlyer);
        return inOrder;
    }

    /**
     * Puts the ids in order: "1003;1001" becomes "1001;1003", and "" stays "". Arrays.asList can
     * be sorted in place, because sorting does not change its size.
     */
    private static String sorted(String joined) {
        List<String> list = Arrays.asList(joined.split(";"));
        Collections.sort(list);
        return String.join(";", list);
    }

    /**
     * A depth-first search for the first template grid whose rect on screen is visible. Each tab
     * page holds one of these grids, and only the one shown is picked.
     */
    private static RecyclerView shownGrid(View view) {
        if (view.getId() == R.id.template_tab_recycler_view && view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return (RecyclerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView grid = shownGrid(((ViewGroup) view).getChildAt(i));
            if (grid != null) {
                return grid;
            }
        }
        return null;
    }
}
