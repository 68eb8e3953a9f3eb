/*
 * An image view that forces a width-to-height ratio when both ratio values are positive. It takes
 * the size the parent offers and keeps the width, or the height when scaleFitWidth is false. It
 * derives the other side from the ratio and measures with both sides exact. The ratio defaults to
 * -1, which means plain image-view measuring, and can be set from XML or setAspectRatio.
 */
package com.ev.vision.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.ev.hooahapp.R;

/**
 * Scale image according to its width or height
 */
public class ScaleImageView extends AppCompatImageView {
    private int ratioWidth = -1;
    private int ratioHeight = -1;
    private boolean fitWidth = true;


    private ScaleImageView(Context context, AttributeSet attributeSet, byte b){
        super(context, attributeSet, 0);
        TypedArray array = context.obtainStyledAttributes(attributeSet, R.styleable.ScaleImageView, 0, 0);
        ratioWidth = array.getInteger(R.styleable.ScaleImageView_scaleRatioWidth, ratioWidth);
        ratioHeight = array.getInteger(R.styleable.ScaleImageView_scaleRatioHeight, ratioHeight);
        fitWidth = array.getBoolean(R.styleable.ScaleImageView_scaleFitWidth, true);
        array.recycle();
    }

    public ScaleImageView(Context ctx, AttributeSet attributeSet){
        this(ctx, attributeSet, (byte)0);
    }


    public final void setAspectRatio(int width, int height) {
        // An unchanged ratio skips the layout request.
        if (width == ratioWidth && height == ratioHeight) {
            return;
        }
        ratioWidth = width;
        ratioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (ratioWidth <= 0 || ratioHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // getDefaultSize returns the spec's size for AT_MOST and EXACTLY, and 0 for UNSPECIFIED.
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);

        width = getMeasuredWidth();
        height = getMeasuredHeight();

        if (fitWidth) {
            // Integer division truncates. Width 300 with a 16:9 ratio gives 300 × 9 / 16 = 168.
            height = width * ratioHeight / ratioWidth;
        } else {
            width = height * ratioWidth / ratioHeight;
        }

        // Both sides are passed as EXACTLY so the superclass measures to this exact size.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
