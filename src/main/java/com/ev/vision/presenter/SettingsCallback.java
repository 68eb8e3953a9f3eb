/*
 * Parses the settings response into a KeyValue, with the WhatsApp group link in key and the
 * privacy policy link in value, and posts it to the presenter's view on the main thread. If the
 * body or "data" cannot be parsed, the exception is printed and the view is never called, so
 * SettingActivity keeps its defaults.
 */
package com.ev.vision.presenter;

import android.util.Log;

import com.ev.vision.model.KeyValue;
import com.ev.vision.util.HttpClient;

import okhttp3.Response;

import org.json.JSONObject;

/**
 * Handles the settings response.
 */
public final class SettingsCallback implements HttpClient.ResponseCallback {
    final SettingsPresenter presenter;

    public SettingsCallback(SettingsPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onResponse(Response response) {
        Log.d("vision_tag", "setting request success ");
        try {
            JSONObject jsonObject = new JSONObject(response.body().string());
            // A missing "data" key throws here, before anything is posted.
            JSONObject data = jsonObject.getJSONObject("data");
            // Created even without settings_info, so the view still gets a KeyValue whose key and
            // value were never set here.
            final KeyValue settings = new KeyValue();
            JSONObject settingsInfo = data.optJSONObject("settings_info");
            if (settingsInfo != null) {
                // optString without a fallback gives "" for an absent key, and SettingActivity
                // treats an empty group link as keep the default.
                settings.key = settingsInfo.optString("whats_app_group");
                settings.value = settingsInfo.optString("privacy_policy");
            }

            // Posted so onSettingsLoaded always runs on the main thread.
            presenter.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    presenter.view.onSettingsLoaded(settings);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public final void onFailure() {
        // The view is not notified on failure, so its current links stay.
        Log.d("vision_tag", "setting request failed ---");
    }
}
