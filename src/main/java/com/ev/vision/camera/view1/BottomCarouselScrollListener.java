/*
 * Feeds RecyclerView scroll events into a BottomCarousel. Each scroll step triggers a rescale, and
 * each stop updates the carousel's lastPosition from the snapped item, notifies its listener if
 * one is set, and rescales.
 */
package com.ev.vision.camera.view1;

import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

final class BottomCarouselScrollListener extends RecyclerView.OnScrollListener {
    final BottomCarousel carousel;

    BottomCarouselScrollListener(BottomCarousel carousel) {
        super();
        this.carousel = carousel;
    }

    @Override
    public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // The listener fires on every settle, even when the position did not change.
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            // Read through the snap helper, so a fling that lands away from the last
            // scrollToPosition target still reports the item actually centred.
            carousel.lastPosition = carousel.getCurrentPosition();
            if (carousel.listener != null) {
                carousel.listener.onPositionSelected(carousel.lastPosition);
            }
            carousel.refreshScales();
        }
        Log.d("vision_tag", "onscroll state changed  = " + newState + " last pos = " + carousel.lastPosition);
    }

    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        carousel.refreshScales();
    }
}
