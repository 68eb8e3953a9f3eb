package com.ev.vision.presenter;

import com.ev.vision.view.SettingsView;

/**
 * Presenter for the settings screen.
 */
public final class SettingsPresenter extends BasePresenter<SettingsView> {

    public SettingsPresenter(SettingsView settingsView) {
        super(settingsView);
    }
}
