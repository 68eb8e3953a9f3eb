/*
 * Spaces a two-span staggered grid with a thin gutter. Items in even spans get halfSpacing on
 * their right and items in odd spans get it on their left, so neighbors are 2 × halfSpacing apart.
 * Every item gets spacing below it, and the outer edges get none. With dpToPx(3) = 9 px,
 * halfSpacing is 4 and the gutter is 8.
 */
package com.ev.vision.widget;

import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.ev.hooahapp.R;
import com.ev.vision.util.AppGlobals;
import com.ev.vision.util.DisplayUtils;

public final class StaggeredGridThinSpacing extends RecyclerView.ItemDecoration {
    private int spanCount = 2;
    private int spacing = DisplayUtils.dpToPx(3);
    private int color = AppGlobals.appContext.getResources().getColor(R.color.white);
    private Paint paint;
    int halfSpacing;


    public StaggeredGridThinSpacing() {
        this.halfSpacing = this.spacing / this.spanCount;
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setColor(this.color);
    }

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams)view.getLayoutParams();
        // The other side stays 0, because RecyclerView clears outRect before each call.
        if (params.getSpanIndex() % 2 == 0) {
            outRect.right = this.halfSpacing;
        } else {
            outRect.left = this.halfSpacing;
        }

        outRect.bottom = this.spacing;
    }

}
