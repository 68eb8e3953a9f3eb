package com.ev.vision.presenter;

import com.ev.vision.util.HttpClient;
import com.ev.vision.view.SettingsView;

/**
 * Presenter for the settings screen.
 */
public final class SettingsPresenter extends BasePresenter<SettingsView> {

    public SettingsPresenter(SettingsView settingsView) {
        super(settingsView);
    }

    /**
     * Fetches the settings links. SettingsCallback hands them to the view on the main thread.
     */
    public void requestSettings() {
        HttpClient.enqueueGet(HttpClient.buildUrl("/Sun/Vision/get_settings_info"), new SettingsCallback(this));
    }
}
