/*
 * Checks how HttpClient.buildUrl puts a path and parameters together: https on AppConfig.host, the
 * caller's parameters in their own order, then the DeviceInfo fields in a fixed order.
 */
package com.ev.vision.util;

import com.ev.vision.model.DeviceInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.HttpUrl;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    @After
    public void restoreHost() {
        // host is static, so it is put back for later tests in the same JVM.
        AppConfig.host = "localhost";
    }

    @Test
    public void urlIsHttpsOnTheConfiguredHostWithCallerThenDeviceParameters() {
        // LinkedHashMap keeps insertion order, which the expected query string relies on.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("channel_id", "1");
        params.put("pageNo", "2");
        AppConfig.host = "backend.test";

        HttpUrl url = HttpClient.buildUrl("/Sun/Vision/video_template_list", params);

        assertEquals("https://backend.test/Sun/Vision/video_template_list?channel_id=1&pageNo=2"
                + "&utdid=" + DeviceInfo.utdid + "&brand=" + DeviceInfo.brand + "&model=" + DeviceInfo.model
                + "&versionName=" + DeviceInfo.versionName + "&versionCode=" + DeviceInfo.versionCode
                + "&isWifi=" + DeviceInfo.isWifi + "&netType=" + DeviceInfo.netType, url.toString());
        // The overload that takes only a path still adds every device parameter.
        assertEquals("[utdid, brand, model, versionName, versionCode, isWifi, netType]",
                HttpClient.buildUrl("/Sun/Vision/get_init_config").queryParameterNames().toString());
    }
}
