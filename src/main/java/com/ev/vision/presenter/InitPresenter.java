package com.ev.vision.presenter;

import com.ev.vision.util.HttpClient;
import com.ev.vision.view.SettingsView;

public final class InitPresenter extends BasePresenter<SettingsView> {

    /**
     * Has no view. The view field stays null, so nothing on this presenter may call into it.
     */
    public InitPresenter() {
        super(null);
    }

    /**
     * Fetches the init config. InitConfigCallback stores its URLs in UrlConstants.
     */
    public void requestInitConfig() {
        HttpClient.enqueueGet(HttpClient.buildUrl("/Sun/Vision/get_init_config"), new InitConfigCallback(this));
    }
}
