/*
 * Channel screen view type; ChannelFragment implements it, and it adds nothing to BaseView.
 */
package com.ev.vision.channel.view;

import com.ev.vision.view.BaseView;

public interface ChannelView extends BaseView {
}
