/*
 * Marker interface extending BaseView, with no members of its own.
 */
package com.ev.vision.channel.view;

import com.ev.vision.view.BaseView;

public interface BaseChannelView extends BaseView {
}
