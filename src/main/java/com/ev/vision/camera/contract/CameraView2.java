/*
 * Declares a view contract that adds no methods to BaseView; CameraCardPresenter is typed on it.
 */
package com.ev.vision.camera.contract;

import com.ev.vision.view.BaseView;

public interface CameraView2 extends BaseView {
}
