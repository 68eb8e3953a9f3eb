package com.ev.vision.presenter;

import android.util.Log;

import com.ev.vision.model.UrlConstants;
import com.ev.vision.util.HttpClient;

import okhttp3.Response;

import org.json.JSONObject;

/**
 * Handles the init response.
 */
public final class InitPresenter$1 implements HttpClient.ResponseCallback {
    final InitPresenter presenter;

    public InitPresenter$1(InitPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Writes the static URL fields directly on the callback's thread without posting to the main
     * thread.
     */
    @Override
    public final void onResponse(Response response) {
        Log.d("vision_tag", "init request success ");
        try {
            // A missing "data" throws and is only printed, so the URLs keep their previous values.
            // Missing config_info does the same.
            JSONObject init = new JSONObject(response.body().string());
            JSONObject configInfo = init.getJSONObject("data").optJSONObject("config_info");
            if (configInfo != null) {
                // optString does not throw on an absent key.
                UrlConstants.apiBaseUrl = configInfo.optString("upload_host_name");
                UrlConstants.imageBaseUrl = configInfo.optString("upload_server");
                UrlConstants.cdnUrl = configInfo.optString("upload_only_wifi");
                UrlConstants.shareUrl = configInfo.optString("water_mark");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public final void onFailure() {
        Log.d("vision_tag", "init request failed ---");
    }
}
