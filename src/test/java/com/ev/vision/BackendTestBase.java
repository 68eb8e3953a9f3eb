/*
 * Shared base for the Robolectric tests. One BackendServer is started before each test class and
 * stopped after it, and it is kept in a static field that subclasses use to count requests and
 * force failures. idleUntil drives the main looper in a polling loop so that answers from other
 * threads are delivered. texts flattens a view tree into a bracketed string that the tests match
 * against.
 */
package com.ev.vision;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import standin.backend.BackendServer;

import static org.junit.Assert.fail;

/**
 * Runs the app under Robolectric against the backend stand-in, whose certificate this JVM trusts
 * (the device's part).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestBase {
    protected static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = BackendServer.start();
        server.trustThisServer();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /** Idles the main looper while network and worker threads answer, until condition holds. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is 20 seconds of wall-clock time, because the answers come from real
        // threads and not from the looper's simulated clock.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Each pass first runs the main looper's due tasks, so callbacks posted from worker
            // threads run before the condition is checked. The 20 ms sleep then gives those
            // threads time to work.
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting");
    }

    /** The texts of the text views on screen, in layout order, each in brackets. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collectTexts(view, out);
        return out.toString();
    }

    private static void collectTexts(View view, StringBuilder out) {
        // Hidden views and views with no visible area are skipped along with all their children,
        // so pager pages that are off screen add no text.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append('[').append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
