/*
 * Moves HomeFragment.topView up by the status bar height by subtracting it from the top margin, so
 * the view's parent must use LinearLayout.LayoutParams.
 */
package com.ev.vision.channel;

import android.widget.LinearLayout;

import com.ev.vision.util.StatusBarUtil;

final class ToolbarOffsetRunnable implements Runnable {
    final HomeFragment fragment;
    ToolbarOffsetRunnable(HomeFragment f) {
        this.fragment = f;
    }
    @Override
    public final void run() {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)fragment.topView.getLayoutParams();
        layoutParams.topMargin -= StatusBarUtil.getStatusBarHeight(fragment.context);
        fragment.topView.setLayoutParams(layoutParams);
    }
}
