/*
 * Presenter for a CameraView2 that passes the view to BasePresenter and exposes a public cardList
 * field for callers to set.
 */
package com.ev.vision.camera.presenter;

import com.ev.vision.presenter.BasePresenter;
import com.ev.vision.camera.contract.CameraView2;
import com.ev.vision.camera.view1.CardListView;

public final class CameraCardPresenter extends BasePresenter<CameraView2> {
	public CardListView cardList;

	public CameraCardPresenter(CameraView2 view) {
		super(view);
	}
}
