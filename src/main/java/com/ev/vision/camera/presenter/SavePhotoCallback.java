/*
 * Parses the save-photo response body and logs its data object. Parse errors are printed, and
 * failures are logged.
 */
package com.ev.vision.camera.presenter;

import android.util.Log;

import com.ev.vision.util.HttpClient;

import okhttp3.Response;

import org.json.JSONObject;

/**
 * Only parses the data object and logs it; nothing is stored.
 */
public final class SavePhotoCallback implements HttpClient.ResponseCallback {
	final CameraCardPresenter presenter;

	public SavePhotoCallback(CameraCardPresenter presenter) {
		this.presenter = presenter;
	}

	@Override
		public void onResponse(Response response) {
			try {
				Log.d("vision_tag", "camera request main success --- " );

				// The body is read once into a string, and a body that is not JSON throws into the
				// catch.
				JSONObject jsonObject = new JSONObject(response.body().string());
				// A missing "data" key throws, so the second log line is skipped.
				JSONObject dataObj = jsonObject.getJSONObject("data");
				Log.d("vision_tag", "save take photo, " + dataObj.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure() {
			Log.d("vision_tag", "camera main request failed ---" );
		}
}
