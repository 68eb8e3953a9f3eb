/*
 * Handles push data messages: it posts a notification that opens MainActivity at a template, but
 * only once that template is known. The template is looked up in the repository cache under key
 * "1" and, if absent, fetched by id; the notification is posted only when a template comes back.
 * Messages without a template_id are dropped, and a missing title or text falls back to fixed
 * defaults. Each new messaging token is passed to AppsFlyerLib's updateServerUninstallToken.
 */
package com.ev.vision.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.appsflyer.AppsFlyerLib;
import com.ev.hooahapp.R;
import com.ev.vision.MainActivity;
import com.ev.vision.model.Template;
import com.ev.vision.template.TemplateRepository;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class PushService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        String title;
        String text;
        String showTid;
        Log.d("vision_tag", "pushservice onMessageReceived");
        // Messages without a data map post nothing.
        if (remoteMessage != null && remoteMessage.getData() != null) {
            Map<String, String> msgMap = remoteMessage.getData();
            if (msgMap.containsKey("notification_title")) {
                title = msgMap.get("notification_title");
            } else {
                title = "notification";
            }
            if (msgMap.containsKey("notification_text")) {
                text = msgMap.get("notification_text");
            } else {
                text = "";
            }
            if (msgMap.containsKey("template_id")) {
                showTid = msgMap.get("template_id");
            } else {
                showTid = "";
            }
            // Final copies let the anonymous fetch listener below use the values.
            final String titleFinal = title;
            final String textFinal = text;
            final String idFinal = showTid;
            // The id check comes after the defaults, so a message with a title but no template id
            // still posts nothing.
            if (TextUtils.isEmpty(showTid)) {
                return;
            }
            Template template = TemplateRepository.findTemplate("1", showTid);
            if (template != null) {
                Log.d("vision_tag", "cache map have ---");
                showNotification(titleFinal, textFinal, idFinal);
                return;
            }
            Log.d("vision_tag", "cache map donot have ---");
            // A null template from the fetch means no notification.
            TemplateRepository.getInstance().fetchTemplateDetail(showTid, new TemplateRepository.OnTemplateLoadedListener() {
                @Override
                public void onTemplateLoaded(Template template) {
                    if (null != template) {
                        showNotification(titleFinal, textFinal, idFinal);
                    }
                }
            });
        }
    }

    private void showNotification(String title, String text, String showTid) {
        Log.d("vision_tag", "onMessageReceived, id = " + showTid);
        Intent intent = new Intent(PushService.this, MainActivity.class);
        // CLEAR_TOP plus the two extras let MainActivity open the pushed template.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("template_id", showTid);
        intent.putExtra("is_from_push", true);
        // With request code 0 and FLAG_UPDATE_CURRENT, the same PendingIntent is reused and its
        // extras are replaced. A tap on an older notification therefore carries the most recent
        // template id.
        PendingIntent pendingIntent = PendingIntent.getActivity(PushService.this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notifyManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.dim_icon)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);
        builder.setContentIntent(pendingIntent);
        // Android O and later require a notification channel. Creating one with an existing id
        // keeps that channel, so repeating this on each message is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String notificationChannelId = "0";
            String notificationChannelName = "channel";
            NotificationChannel notificationChannel = new NotificationChannel(notificationChannelId,
                    notificationChannelName, NotificationManager.IMPORTANCE_HIGH);
            notifyManager.createNotificationChannel(notificationChannel);
            builder.setChannelId(notificationChannelId);
        }
        // Fixed id 1 means each new notification replaces the one before it.
        notifyManager.notify(1, builder.build());
        Log.d("vision_tag", "show notification ---");
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        Log.d("vision_tag", "push service, onDeletedMessages");
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        AppsFlyerLib.getInstance().updateServerUninstallToken(getApplicationContext(), token);
    }
}
