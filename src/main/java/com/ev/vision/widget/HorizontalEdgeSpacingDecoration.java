/*
 * Sets horizontal offsets for RecyclerView items. The first item gets edgeMargin on its left and
 * the last gets it on its right; every other inner side gets itemGap. edgeMargin is static and is
 * recomputed from screen width and cell size by each new instance.
 */
package com.ev.vision.widget;

import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ev.hooahapp.R;
import com.ev.vision.util.AppGlobals;
import com.ev.vision.util.DisplayUtils;

/**
 * RecycleView的间距处理
 * 使第一个和最后一个item居中
 */
public final class HorizontalEdgeSpacingDecoration extends RecyclerView.ItemDecoration {
    public static int edgeMargin;       //左右边距
    public static int itemGap = DisplayUtils.dpToPx(6);  //item间距


    public HorizontalEdgeSpacingDecoration(){
        int cellSize = AppGlobals.appContext.getResources().getDimensionPixelSize(R.dimen.camera_bottom_item_size);
        int gap = (int)(cellSize * 0.19999999f / 2f);
        Log.d("vision_tag", "gap  = " + gap);
        // Example: screen width 1080 and cell size 200 give (1080 - 200) / 2 = 440, so a
        // cell-sized first item sits centered when the list is scrolled to its start.
        edgeMargin = (DisplayUtils.getScreenWidth() - cellSize ) /2;
    }


    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int itemPosition = parent.getChildAdapterPosition(view);

        if (itemPosition == 0) {
            //第一个item左侧留出边距
            outRect.left = edgeMargin;
            outRect.right = itemGap;
        }
        //最后一个item右侧留出边距
        else if (parent.getAdapter() != null && itemPosition == parent.getAdapter().getItemCount() - 1) {
            outRect.left = itemGap;
            outRect.right = edgeMargin;
        }
        //左右间距相同
        else {
            // Neighbors each contribute itemGap, so adjacent items end up 12dp apart.
            outRect.right = outRect.left = itemGap;
        }
    }

}
