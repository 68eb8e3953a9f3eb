/*
 * Presenter bound to a ChannelView, adding nothing to BasePresenter beyond its constructor.
 */
package com.ev.vision.channel.presenter;

import com.ev.vision.presenter.BasePresenter;
import com.ev.vision.channel.view.ChannelView;

public final class ChannelPresenter extends BasePresenter<ChannelView> {
    public ChannelPresenter(ChannelView baseView) {
        super(baseView);
    }
}
