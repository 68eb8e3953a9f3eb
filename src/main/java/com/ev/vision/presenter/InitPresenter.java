package com.ev.vision.presenter;

import com.ev.vision.view.SettingsView;

public final class InitPresenter extends BasePresenter<SettingsView> {

    /**
     * Has no view. The view field stays null, so nothing on this presenter may call into it.
     */
    public InitPresenter() {
        super(null);
    }
}
