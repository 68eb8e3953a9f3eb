/*
 * Snaps a RecyclerView horizontally so the child nearest the container's center lines up with it.
 * findSnapView compares each child's center with the center of the padded area, or with half of
 * getEnd() when padding is not clipped. It treats the first and last adapter items as if their
 * centers were 30dp further toward the middle of the list. calculateDistanceToFinalSnap then
 * returns the horizontal offset that puts the chosen view's true center on the container center.
 * The RecyclerView kept on attach is what lets adapter positions be read.
 */
package com.ev.vision.widget;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.OrientationHelper;

import com.ev.vision.util.DisplayUtils;

public final class CenterSnapHelper extends LinearSnapHelper {
    private RecyclerView recyclerView;
    private OrientationHelper orientationHelper;

    @Override
    public final void attachToRecyclerView(RecyclerView recyclerView) {
        // The field is set before super because attaching snaps the existing view, which calls
        // findSnapView. That first call then already applies the edge adjustment; while the field
        // is null, the adjustment is skipped.
        this.recyclerView = recyclerView;
        super.attachToRecyclerView(recyclerView);
    }


    /**
     * 计算每个item 距离中间的距离，返回距离最小的item
     * @param layoutManager
     * @return
     */
    @Override
    public final View findSnapView(RecyclerView.LayoutManager layoutManager) {
        int containerCenter;
        OrientationHelper helper = this.getOrientationHelper(layoutManager);
        int childCount = layoutManager.getChildCount();
        //如果没有child，则返回
        if (childCount == 0) {
            return null;
        }
        // With startAfterPadding 20 and totalSpace 300, the center is 20 + 150 = 170.
        if (layoutManager.getClipToPadding()) {
            containerCenter = helper.getStartAfterPadding() + helper.getTotalSpace() / 2;
        } else {
            containerCenter = helper.getEnd() / 2;
        }
        int closestDistanceFromCenter = Integer.MAX_VALUE;     //与containerCenter最小的差距
        View closestChild = null;       //离containerCenter最近的那个item

        for(int childCounter = 0; childCounter < childCount; ++childCounter) {
            View child = layoutManager.getChildAt(childCounter);
            int childCenter = helper.getDecoratedStart(child) + helper.getDecoratedMeasurement(child) / 2;
            if (this.recyclerView != null && this.recyclerView.getLayoutManager() != null) {
                // The first item is measured 30dp to the right of its real center, and the last
                // item 30dp to the left. This changes which child wins near the ends of the list.
                if (this.recyclerView.getLayoutManager().getPosition(child) == 0){
                    childCenter += DisplayUtils.dpToPx(30);
                }else {
                    if (this.recyclerView.getLayoutManager().getPosition(child) == this.recyclerView.getLayoutManager().getItemCount() - 1){
                        childCenter -= DisplayUtils.dpToPx(30);
                    }
                }
            }

            int absDistanceFromCenter = Math.abs(childCenter - containerCenter);
            // Strict less-than keeps the earlier child when two are equally close.
            if (absDistanceFromCenter < closestDistanceFromCenter) {
                closestDistanceFromCenter = absDistanceFromCenter;
                closestChild = child;
            }
        }
        return closestChild;
    }

    /**
     * 通过targetView与中心点的距离计算出要偏移的距离
     *
     * @param layoutManager LayoutManager
     * @param targetView View
     * @return int[]
     */
    @Override
    public final int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
        int[] distances = new int[2];
        // Only horizontal distance is produced; the vertical component is always 0. Unlike
        // findSnapView, no 30dp edge adjustment is made here.
        if (layoutManager.canScrollHorizontally()) {
            OrientationHelper helper = this.getOrientationHelper(layoutManager);
            int childCenter = helper.getDecoratedStart(targetView) + helper.getDecoratedMeasurement(targetView) /2;
            int containerCenter;
            if (layoutManager.getClipToPadding()) {
                containerCenter = helper.getStartAfterPadding() + helper.getTotalSpace() / 2;
            } else {
                containerCenter = helper.getEnd() / 2;
            }
            // The result is positive when the child's center lies past the container's center and
            // negative before it. It is 0 when canScrollHorizontally() is false.
            distances[0] = childCenter - containerCenter;
        } else {
            distances[0] = 0;
        }

        distances[1] = 0;
        return distances;
    }

    /**
     * Created once from the first layout manager passed in and reused afterwards. It is always a
     * horizontal helper, whatever the layout manager's orientation.
     */
    private OrientationHelper getOrientationHelper(RecyclerView.LayoutManager layoutManager) {
        if (this.orientationHelper == null) {
            this.orientationHelper = OrientationHelper.createHorizontalHelper(layoutManager);
        }

        return this.orientationHelper;
    }
}
