/*
 * Keeps a horizontal RecyclerView carousel centred on one item and scales items by their distance
 * from the screen middle. scrollToPosition and restorePosition move an item to the centre using
 * centerOffset and record lastPosition. Every move, and every scroll event from the scroll
 * listener, calls refreshScales, which queues one message for the handler. The handler finds the
 * snapped item through snapHelper, scales it and its two neighbours between 0.8 and 1.0, and pins
 * items two and three places away at 0.8. recyclerView must be assigned before any of these calls,
 * since each one dereferences it.
 */
package com.ev.vision.camera.view1;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.ev.hooahapp.R;
import com.ev.vision.util.AppGlobals;
import com.ev.vision.util.DisplayUtils;
import com.ev.vision.widget.CenterSnapHelper;
import com.ev.vision.widget.HorizontalEdgeSpacingDecoration;

public final class BottomCarousel {

    BannerRecyclerView recyclerView;
    int itemWidth;
    int itemSize;
    private int centerOffset;
    private int unusedOffset = 0;

    CenterSnapHelper snapHelper = new CenterSnapHelper();
    Context context;
    OnPositionListener listener;
    /**
     * Index of the item most recently scrolled to. The scroll listener also overwrites it with the
     * snapped item whenever scrolling stops.
     */
    int lastPosition;
    public static int count;

    private final int scrollMessage = 2000;
    /**
     * Created with the thread that constructs the carousel, so scale updates run on that thread's
     * looper, one per queued scrollMessage.
     */
    private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message message) {
            int screenMiddle;
            int leftMiddle, rightMiddle, currentMiddle;
            float scale;
            View leftView, rightView, view;
            int i = message.what;
            if (i == scrollMessage) {
              // Skipped on an empty adapter, where getCurrentPosition would fall back to 0 and
              // there are no item views to scale.
              if (recyclerView.getAdapter().getItemCount() != 0) {
                  // The snapped item, not lastPosition, is treated as the centre, so the scales
                  // follow the list while it is still moving.
                  int pos = getCurrentPosition();
                  leftView = null;
                  if(pos > 0) {
                      leftView = recyclerView.getLayoutManager().findViewByPosition(pos -1);
                  }
                  view = recyclerView.getLayoutManager().findViewByPosition(pos);
                  rightView = null;
                  if (pos < recyclerView.getAdapter().getItemCount() - 1) {
                      rightView = recyclerView.getLayoutManager().findViewByPosition(pos + 1);
                  }
                  screenMiddle = DisplayUtils.getScreenWidth() / 2;
                  leftMiddle = leftView == null ? itemSize/2 : leftView.getLeft() + itemSize/2;
                  rightMiddle = rightView == null ? itemSize/2 : rightView.getLeft() + itemSize/2;
                  currentMiddle = view == null ? itemSize/2 : view.getLeft() + itemSize/2;
                  Log.d("vision_tag", "current item = "+pos + "leftMiddle = "+leftMiddle+" rightMiddle = "+rightMiddle + " screenMiddle = "+screenMiddle);
                  // items scale between 0.8 and 1.0 by their distance from the screen centre
                  if (leftView != null) {
                      // Linear ramp: with itemWidth 200 and screenMiddle 540, a left neighbour
                      // centred at 440 gives i = 100 and scale 0.9. Centred at 340 or further out,
                      // it is held at 0.8.
                      i = leftMiddle - (screenMiddle - itemWidth);
                      scale = (float) i / itemWidth * (1.0f - 0.8f) + 0.8f;
                      int dis = Math.abs(leftMiddle - screenMiddle);
                      scale = Math.max(0.8f, dis > itemWidth ? 0.8f : scale);
                      leftView.setScaleY(scale);
                      leftView.setScaleX(scale);
                  }
                  if (view != null) {
                      // Shrinks by 0.2 for each itemWidth of distance. 50 px off with itemWidth
                      // 200 gives 1.0 - 0.05 = 0.95, and 200 px or more gives the 0.8 floor.
                      int dis2 = Math.abs(currentMiddle - screenMiddle);
                      float f = 0.8f;
                      float shrink = ((float) dis2) / ((float) itemWidth) * (1.0f - f);
                      float centerScale = Math.max(f, 1.0f - shrink);
                      view.setScaleY(centerScale);
                      view.setScaleX(centerScale);
                  }
                  if (rightView != null) {
                      // Mirror of the left side: rightMiddle 640 with screenMiddle 540 and
                      // itemWidth 200 gives i = 100 and scale 0.9.
                      i = itemWidth + screenMiddle - rightMiddle;
                      float scale2 = (float) i / itemWidth * (1.0f - 0.8f) + 0.8f;
                      int dis3 = Math.abs(rightMiddle - screenMiddle);
                      float min = 0.8f;
                      scale2 = Math.max(min, dis3 > itemWidth ? min : scale2);
                      rightView.setScaleY(scale2);
                      rightView.setScaleX(scale2);
                  }

                  // reset far view scale
                  if (pos > 1) {
                      // A scale set on a view stays on it, so items that were neighbours before a
                      // fast scroll would otherwise stay enlarged.
                      view = recyclerView.getLayoutManager().findViewByPosition(pos - 2);
                      if (view != null) {
                          view.setScaleY(0.8f);
                          view.setScaleX(0.8f);
                      }
                  }
                  if (pos < recyclerView.getAdapter().getItemCount() - 2) {
                      view = recyclerView.getLayoutManager().findViewByPosition(pos + 2);
                      if (view != null) {
                          view.setScaleY(0.8f);
                          view.setScaleX(0.8f);
                      }
                  }
                  if (pos > 2) {
                      view = recyclerView.getLayoutManager().findViewByPosition(pos - 3);
                      if (view != null) {
                          view.setScaleY(0.8f);
                          view.setScaleX(0.8f);
                      }
                  }
                  if (pos < recyclerView.getAdapter().getItemCount() - 3) {
                      view = recyclerView.getLayoutManager().findViewByPosition(pos + 3);
                      if (view != null) {
                          view.setScaleY(0.8f);
                          view.setScaleX(0.8f);
                      }
                  }
              }
            }
        }
    };

    public interface OnPositionListener {
        void onPositionSelected(int position);
    }

    /**
     * Reads the item size through AppGlobals.appContext, so that context must be set before
     * construction. Also resets the static count to 0.
     */
    public BottomCarousel() {
        itemSize = AppGlobals.appContext.getResources().getDimensionPixelSize(R.dimen.camera_bottom_item_size);
        count = 0;
        // With a 1080 px screen, itemSize 200 and itemGap 10, centerOffset is 540 - 100 - 10 =
        // 430, the offset later handed to scrollToPositionWithOffset.
        centerOffset = DisplayUtils.getScreenWidth() / 2 - itemSize / 2 - HorizontalEdgeSpacingDecoration.itemGap;
        itemWidth = itemSize;
    }

    /**
     * Removing the pending message first collapses bursts of calls, such as many onScrolled
     * events, into a single rescale.
     */
    void refreshScales() {
        handler.removeMessages(scrollMessage);
        handler.sendEmptyMessage(scrollMessage);
    }


    /**
     * Centring waits for the next layout pass, because scrolling with an offset and finding item
     * views both need laid-out children. A nonzero position is first passed to the adapter's
     * centerItemAt.
     */
    public final void restorePosition(int position) {
        if (position != 0) {
            ((CardAdapter) recyclerView.getAdapter()).centerItemAt(position);
        }
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public final void onGlobalLayout() {
                // Removed at once so the scroll and rescale run after the first layout only, not
                // after every later one.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                scrollToPosition(position);
                refreshScales();
            }
        });
    }

    /**
     * Records lastPosition directly, without waiting for the scroll listener, and queues a rescale
     * for the new layout.
     */
    public final void scrollToPosition(int position) {
        ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, centerOffset);
        lastPosition = position;
        refreshScales();
    }


    public final int getCurrentPosition() {
        int pos = 0;

        try {
            View centerView = snapHelper.findSnapView(recyclerView.getLayoutManager());
            // Any exception while finding or indexing the snapped view leaves the result at 0.
            pos = recyclerView.getLayoutManager().getPosition(centerView);
        } catch (Exception exception) {

        }
        return pos;
    }

}
