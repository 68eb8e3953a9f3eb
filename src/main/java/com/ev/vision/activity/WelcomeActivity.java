/*
 * Shows a short launch screen, then opens the main screen 180 ms after the first resume. When the
 * launching intent carries a non-empty template_id, all its extras are forwarded to the main
 * screen with is_from_push set, and the welcome screen closes at once.
 */
package com.ev.vision.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.ev.vision.MainActivity;
import com.ev.vision.util.StatusBarUtil;

public class WelcomeActivity extends Activity {

    /**
     * Guards onResume so the delayed jump is queued only on the first resume, not after each
     * return from the background.
     */
    private boolean started = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Configuration cf = this.getResources().getConfiguration(); //获取设置的配置信息
        int ori = cf.orientation; //获取屏幕方向
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The status bar is made transparent here only on devices that StatusBarUtil detects as
        // Xiaomi.
        if (StatusBarUtil.isXiaomi()) {
            StatusBarUtil.setTransparentStatusBar(getWindow());
            StatusBarUtil.setLightStatusBar(this, false);
        }
        // A launch by a tapped notification carries its extras here, not to onNewIntent.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Intents without extras or with an empty template_id fall through, leaving the
                // normal delayed jump in place.
                if (!TextUtils.isEmpty(bundle.getString("template_id", ""))) {
                    Intent in = new Intent(WelcomeActivity.this, MainActivity.class);
                    bundle.putBoolean("is_from_push", true);
                    in.putExtras(bundle);
                    startActivity(in);
                    finish();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!started) {
            delayHandler.sendEmptyMessageDelayed(1000, 180);
            started = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A jump still queued when the screen closes (backed out, or a push already opened the
        // main screen) is dropped.
        delayHandler.removeMessages(1000);
    }

    /**
     * Bound to the main thread's looper because it is created during construction; message 1000
     * opens the main screen and closes this one.
     */
    private Handler delayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1000) {
                Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }
    };
}
