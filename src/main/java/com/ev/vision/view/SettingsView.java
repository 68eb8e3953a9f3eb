/*
 * Receives the settings KeyValue that SettingsPresenter's request produces.
 */
package com.ev.vision.view;

import com.ev.vision.model.KeyValue;

public interface SettingsView extends BaseView {
    void onSettingsLoaded(KeyValue settings);
}
