/*
 * Drives PushService under Robolectric against the base class's server. WelcomeActivity leads into
 * MainActivity so that channel 1's first page is cached, and then the messages built by message()
 * go through onMessageReceived while the shadow NotificationManager is checked. A notification's
 * content intent is sent, and the started Intent is handed to the same MainActivity through
 * newIntent to see which preview opens. All steps share one service, one notification manager and
 * one MainActivity, so their order matters.
 */
package com.ev.vision.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.appsflyer.AppsFlyerProperties;
import com.ev.vision.BackendTestBase;
import com.ev.vision.MainActivity;
import com.ev.vision.activity.VideoPreviewActivity;
import com.ev.vision.activity.WelcomeActivity;
import com.ev.vision.model.Template;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushServiceTest extends BackendTestBase {

    @Test
    public void templateMessagesNotifyAndTheTapOpensThePreview() throws Exception {
        // The app has run once, so the first page of channel 1 (1001..1006) is cached.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Runs what WelcomeActivity posted within 180 ms, so the activity it starts is recorded
        // for getNextStartedActivity.
        ShadowLooper.idleMainLooper(180, TimeUnit.MILLISECONDS);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(welcome).getNextStartedActivity()).setup();
        // The text "Purple" is taken as the sign that the first page has loaded; the cached 1002
        // cases below depend on it.
        idleUntil(() -> texts(main.get().getWindow().getDecorView()).contains("Purple"));

        PushService service = Robolectric.setupService(PushService.class);
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        // No template id, or one the server does not know: no notification.
        service.onMessageReceived(message(null, "No template"));
        service.onMessageReceived(message("9999", "Unknown"));
        idleUntil(() -> server.requests().toString().contains("get_template_allinfo?template_id=9999"));
        // Waiting in real time lets the answer for 9999 be handled, so a count of zero means no
        // notification came rather than none yet.
        Thread.sleep(300);
        assertEquals(0, notifications.size());

        // A cached template notifies at once; a missing title falls back to "notification".
        service.onMessageReceived(message("1002", null));
        assertEquals("notification", notifications.getNotification(1).extras.getString(Notification.EXTRA_TITLE));
        // A template not cached notifies once its detail is fetched.
        service.onMessageReceived(message("2001", "New in Love"));
        idleUntil(() -> "New in Love".equals(notifications.getNotification(1).extras.getString(Notification.EXTRA_TITLE)));
        // Still one notification: the new one replaced the earlier one under id 1.
        assertEquals(1, notifications.size());

        // The tap opens MainActivity, which opens that template's preview.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        notifications.getNotification(1).contentIntent.send();
        Intent tapped = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
        main.newIntent(tapped);
        Intent[] preview = new Intent[1];
        // The preview is awaited here, and the array lets the lambda hand out the Intent it found.
        idleUntil(() -> (preview[0] = shadowOf(main.get()).getNextStartedActivity()) != null);
        assertEquals(VideoPreviewActivity.class.getName(), preview[0].getComponent().getClassName());
        assertEquals("2001", ((Template) preview[0].getSerializableExtra("template_extra")).templateId);
        // For a cached template it opens the preview at once.
        service.onMessageReceived(message("1002", null));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        notifications.getNotification(1).contentIntent.send();
        // No wait here: for cached 1002 the preview is started at once.
        main.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Template cached = (Template) shadowOf(main.get()).getNextStartedActivity().getSerializableExtra("template_extra");
        assertEquals("1002", cached.templateId);

        // A new token goes to AppsFlyer.
        String token = "token-" + System.nanoTime();
        service.onNewToken(token);
        assertTrue(AppsFlyerProperties.getInstance().getString("afUninstallToken").contains(token));
    }

    /**
     * A null argument leaves its key out, which gives messages with no template id or no title.
     */
    private static RemoteMessage message(String templateId, String title) {
        Bundle data = new Bundle();
        if (templateId != null) {
            data.putString("template_id", templateId);
        }
        if (title != null) {
            data.putString("notification_title", title);
        }
        return new RemoteMessage(data);
    }
}
