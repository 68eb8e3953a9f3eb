/*
 * Reads config_info from the init response and overwrites four static URL fields in UrlConstants.
 * A key missing from config_info keeps that field's current value. Any parse error is printed and
 * changes nothing further, and a failed request only logs.
 */
package com.ev.vision.presenter;

import android.util.Log;

import com.ev.vision.model.UrlConstants;
import com.ev.vision.util.HttpClient;

import okhttp3.Response;

import org.json.JSONObject;

/**
 * Handles the init response.
 */
public final class InitConfigCallback implements HttpClient.ResponseCallback {
    final InitPresenter presenter;

    public InitConfigCallback(InitPresenter presenter) {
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
                // optString does not throw on an absent key, which keeps the field's value.
                UrlConstants.apiBaseUrl = configInfo.optString("upload_host_name", UrlConstants.apiBaseUrl);
                UrlConstants.imageBaseUrl = configInfo.optString("upload_server", UrlConstants.imageBaseUrl);
                UrlConstants.cdnUrl = configInfo.optString("upload_only_wifi", UrlConstants.cdnUrl);
                UrlConstants.watermarkUrl = configInfo.optString("water_mark", UrlConstants.watermarkUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public final void onFailure() {
        // The URL fields keep their current values when the request fails.
        Log.d("vision_tag", "init request failed ---");
    }
}
