package com.ev.vision.widget;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.h;
import androidx.recyclerview.widget.j;

import com.ev.vision.util.DisplayUtils;

public final class CenterSnapHelper extends h {
    private RecyclerView recyclerView;
    private j orientationHelper;

    @Override
    public final void a(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        super.a(recyclerView);
    }


    /**
     * 计算每个item 距离中间的距离，返回距离最小的item
     * @param layoutManager
     * @return
     */
    @Override
    public final View a(RecyclerView.i layoutManager) {
        // The container center is computed in the same two ways as in the distance method below.
        // Both must match, or the chosen child will not scroll to the center.
        int centerView;
        j helper = this.getOrientationHelper(layoutManager);
        int childCount = layoutManager.o();
        //如果没有child，则返回
        if (childCount == 0) {
            // With no children there is nothing to snap to.
            return null;
        }
        if (layoutManager.m()) {
            centerView = helper.b() + helper.e() / 2;
        } else {
            centerView = helper.d() / 2;
        }
        int closestDistanceFromCenter = Integer.MAX_VALUE;     //与centerView最小的差距
        View closestChild = null;       //离centerView最近的那个item

        for(int childCounter = 0; childCounter < childCount; ++childCounter) {
            View child = layoutManager.e(childCounter);
            int childCenter = helper.a(child) + helper.e(child) / 2;
            // Before the attach override has stored recyclerView, no edge adjustment is made.
            if (this.recyclerView != null && this.recyclerView.getLayoutManager() != null) {
                this.recyclerView.getLayoutManager();
                // The center of the first child is counted 30 dp further along and the center of
                // the last child 30 dp back before distances are compared.
                if (RecyclerView.i.b(child) == 0){
                    childCenter += DisplayUtils.dpToPx(30);
                }else {
                    this.recyclerView.getLayoutManager();
                    if (RecyclerView.i.b(child) == this.recyclerView.getLayoutManager().u() - 1){
                        childCenter -= DisplayUtils.dpToPx(30);
                    }
                }
            }

            int absDistanceFromCenter = Math.abs(childCenter - centerView);
            // A strict comparison means that on a tie the earlier child is kept.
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
    public final int[] a(RecyclerView.i layoutManager, View targetView) {
        int[] distances = new int[2];
        if (layoutManager.f()) {
            j helper = this.getOrientationHelper(layoutManager);
            int childCenter = helper.a(targetView) + helper.e(targetView) /2;
            int containerCenter;
            if (layoutManager.m()) {
                containerCenter = helper.b() + helper.e() / 2;
            } else {
                containerCenter = helper.d() / 2;
            }
            // The result is positive when the child's center lies past the container's center and
            // negative before it. It is 0 when f() is false.
            distances[0] = childCenter - containerCenter;
        } else {
            distances[0] = 0;
        }

        // Index 1 is always 0.
        distances[1] = 0;
        return distances;
    }

    private j getOrientationHelper(RecyclerView.i layoutManager) {
        // The helper is created from the first layout manager passed in. Later calls reuse it,
        // even with a different layout manager.
        if (this.orientationHelper == null) {
            this.orientationHelper = j.a(layoutManager);
        }

        return this.orientationHelper;
    }
}
