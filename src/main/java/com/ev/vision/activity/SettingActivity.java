/*
 * Opens two external links, a WhatsApp group and a privacy policy, from settings rows. onCreate
 * asks SettingsPresenter for the links, and onSettingsLoaded overwrites the fields when they
 * arrive. A click reads whichever value the field holds at that moment and opens it with
 * ACTION_VIEW, and an empty link is ignored.
 */
package com.ev.vision.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.ev.hooahapp.R;
import com.ev.vision.model.KeyValue;
import com.ev.vision.presenter.SettingsPresenter;
import com.ev.vision.util.AppConfig;
import com.ev.vision.view.SettingsView;

/**
 * Settings: rows that open the WhatsApp group and the privacy policy. The links come from the
 * server; until they arrive the group row opens AppConfig.whatsappGroupUrl and the privacy row
 * does nothing.
 */
public class SettingActivity extends BaseActivity implements SettingsView, View.OnClickListener {

    /**
     * Default used when the server sends no group link or has not answered yet.
     */
    private String whatsappGroupUrl = AppConfig.whatsappGroupUrl;
    /**
     * Null until settings load, so clicking the privacy row before then does nothing.
     */
    private String privacyPolicyUrl;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, SettingActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        findViewById(R.id.setting_back).setOnClickListener(this);
        findViewById(R.id.setting_whatsapp_group).setOnClickListener(this);
        findViewById(R.id.setting_privacy_policy).setOnClickListener(this);
        new SettingsPresenter(this).requestSettings();
    }

    /**
     * key is the WhatsApp group link, value the privacy policy link. An empty group link keeps
     * the default.
     */
    @Override
    public void onSettingsLoaded(KeyValue settings) {
        if (!TextUtils.isEmpty(settings.key)) {
            whatsappGroupUrl = settings.key;
        }
        // Copied even when empty or null, and openLink then ignores it.
        privacyPolicyUrl = settings.value;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_back:
                finish();
                break;
            case R.id.setting_whatsapp_group:
                openLink(whatsappGroupUrl);
                break;
            case R.id.setting_privacy_policy:
                openLink(privacyPolicyUrl);
                break;
            default:
                break;
        }
    }

    private void openLink(String url) {
        // Covers both a null and an empty link, so no intent is built with a blank Uri.
        if (!TextUtils.isEmpty(url)) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }
}
