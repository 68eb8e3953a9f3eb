/*
 * Builds HTTPS URLs for the configured host with device details attached as query parameters, and
 * sends GET requests asynchronously through OkHttp with fixed User-Agent and token headers. A URL
 * from buildUrl can be passed to enqueueGet. The outcome arrives through ResponseCallback on an
 * OkHttp worker thread, not the main thread.
 */
package com.ev.vision.util;

import android.util.Log;

import com.ev.vision.model.DeviceInfo;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class HttpClient {

    public static interface ResponseCallback {
        void onFailure();
        void onResponse(Response response);
    }

    public static void enqueueGet(HttpUrl url, final ResponseCallback callback) {
        // A new OkHttpClient is made for each call, so requests share no connection pool or
        // dispatcher.
        new OkHttpClient().newCall(defaultHeaders().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException ex) {
                Log.d("vision_tag", "http get fail, msg = " + ex.getMessage());

                if (callback != null) {
                    // Only transport failures such as no network or a timeout come here; the
                    // IOException is logged and not passed on.
                    callback.onFailure();
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (callback != null) {
                    // Every HTTP status, including 4xx and 5xx, arrives here. The Response is
                    // passed on unclosed, so the callback owns it and must close it or consume its
                    // body.
                    callback.onResponse(response);
                }
            }
        });

    }

    public static HttpUrl buildUrl(String api) {
        return buildUrl(api, null);
    }

    public static HttpUrl buildUrl(String api, Map<String,String> params) {
        Log.d("vision_tag", "current host = " + AppConfig.host);
        HttpUrl.Builder builder = new HttpUrl.Builder();

        // Caller parameters are added first. A caller key that matches a device key, such as
        // model, therefore appears twice in the query.
        if (params != null) {
            for (String key : params.keySet()) {
                builder.addQueryParameter(key, params.get(key));
            }
        }

        // OkHttp's encodedPath rejects a path that does not start with "/", so api must begin with
        // one. The host comes from AppConfig.host at the moment the URL is built.
        return builder.scheme("https")
                .host(AppConfig.host)
                .encodedPath(api)
                .addQueryParameter("utdid", DeviceInfo.utdid)
                .addQueryParameter("brand", DeviceInfo.brand)
                .addQueryParameter("model", DeviceInfo.model)
                .addQueryParameter("versionName", DeviceInfo.versionName)
                .addQueryParameter("versionCode", String.valueOf(DeviceInfo.versionCode))
                .addQueryParameter("isWifi", String.valueOf(DeviceInfo.isWifi))
                .addQueryParameter("netType", String.valueOf(DeviceInfo.netType))
                .build();
    }

    private static Request.Builder defaultHeaders() {
        Request.Builder builder = new Request.Builder();
        builder
                .addHeader("User-Agent" , "VISION_INDIA");

        // header replaces any earlier token value, whereas addHeader above appends.
        return builder.header("token", "visionToken");
    }
}
