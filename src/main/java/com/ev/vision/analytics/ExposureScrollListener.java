/*
 * Hooks an ExposureTracker to a RecyclerView's scrolling. Each time scrolling comes to rest, the
 * tracker rechecks which items are exposed, so measuring happens once the list settles rather than
 * on every scroll frame.
 */
package com.ev.vision.analytics;

import androidx.recyclerview.widget.RecyclerView;

public final class ExposureScrollListener extends RecyclerView.OnScrollListener {

    final ExposureTracker exposureTracker;

    public ExposureScrollListener(ExposureTracker tracker) {
        super();
        this.exposureTracker = tracker;
    }

    @Override
    public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            this.exposureTracker.checkExposure();
        }
    }

    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
    }
}
