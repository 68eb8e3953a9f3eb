package com.ev.vision.util;

import android.util.Log;

import com.ev.vision.AppConfig;
import com.ev.vision.model.DeviceInfo;

import java.io.IOException;
import java.util.Map;

import okhttp3.e;
import okhttp3.r;
import okhttp3.u;
import okhttp3.w;
import okhttp3.x;
import okhttp3.z;

public final class HttpClient {

    public static interface ResponseCallback {
        void onFailure();
        void onResponse(z response);
    }

    /**
     * onFailure runs only when an IOException is reported. Responses with any HTTP status go to
     * onResponse.
     */
    public static void enqueueGet(r url, final ResponseCallback callback) {
        w.a(new u(), defaultHeaders().a(url).a(), false).a(new okhttp3.f() {
            @Override
            public void a(e call, IOException ex) {
                Log.d("vision_tag", "http get fail, msg = " + ex.getMessage());

                if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void a(e call, z response) {
                if (callback != null) {
                    callback.onResponse(response);
                }
            }
        });

    }

    public static r buildUrl(String api) {
        return buildUrl(api, null);
    }

    /**
     * A null params map adds no extra query parameters. Caller parameters come before the device
     * fields. The scheme is always https, and the host is read from AppConfig.host on each call.
     */
    public static r buildUrl(String api, Map<String,String> params) {
        Log.d("vision_tag", "current host = " + AppConfig.host);
        r.a_2 builder = new r.a_2();

        if (params != null) {
            for (String key : params.keySet()) {
                builder.a(key, params.get(key));
            }
        }

        return builder.a("https")
                .b(AppConfig.host)
                .c(api)
                .a("utdid", DeviceInfo.utdid)
                .a("brand", DeviceInfo.brand)
                .a("model", DeviceInfo.model)
                .a("versionName", DeviceInfo.versionName)
                .a("versionCode", String.valueOf(DeviceInfo.versionCode))
                .a("isWifi", String.valueOf(DeviceInfo.isWifi))
                .a("netType", String.valueOf(DeviceInfo.netType))
                .b();
    }

    /**
     * Every request sends these same fixed header values.
     */
    private static x.a_2 defaultHeaders() {
        x.a_2 builder = new x.a_2();
        builder
                .a("User-Agent" , "VISION_INDIA");

        return builder.b("token", "visionToken");
    }
}
