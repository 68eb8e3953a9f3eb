package com.ev.vision.widget;

import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.ev.hooahapp.R;
import com.ev.vision.util.AppGlobals;
import com.ev.vision.util.DisplayUtils;

public final class StaggeredGridSpacing extends RecyclerView.ItemDecoration {
    private int spanCount = 2;
    private int spacing = DisplayUtils.dpToPx(18);
    private int color = AppGlobals.appContext.getResources().getColor(R.color.white);
    private Paint paint;
    int halfSpacing;


    public StaggeredGridSpacing() {
        // Example: 18 dp at 3x is 54 px, so halfSpacing is 27.
        this.halfSpacing = this.spacing / this.spanCount;
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setColor(this.color);
    }



    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams)view.getLayoutParams();
        // Items are split by the parity of params.getSpanIndex(). Even items get the full spacing on the left
        // and half on the right, and odd items the reverse. An even item beside an odd one is
        // therefore separated by spacing + halfSpacing, while outer edges get spacing.
        if (params.getSpanIndex() % 2 == 0) {
            outRect.left = this.spacing;
            outRect.right = this.halfSpacing;
        } else {
            outRect.left = this.halfSpacing;
            outRect.right = this.spacing;
        }

        // Every item gets spacing below it and none on top.
        outRect.bottom = this.spacing;
    }

}
