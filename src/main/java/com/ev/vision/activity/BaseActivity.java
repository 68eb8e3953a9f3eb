/*
 * Forces portrait when an activity starts in landscape, then makes the status bar transparent and
 * turns light mode on for every activity built on this class.
 */
package com.ev.vision.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ev.vision.util.StatusBarUtil;

public class BaseActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Configuration cf = this.getResources().getConfiguration(); //获取设置的配置信息
        int ori = cf.orientation; //获取屏幕方向
        // Only a landscape start triggers the request; a portrait start leaves the requested
        // orientation as it was declared.
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        StatusBarUtil.setTransparentStatusBar(getWindow());
        StatusBarUtil.setLightStatusBar(this, true);
    }
}
