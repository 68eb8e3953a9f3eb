/*
 * A ViewPager whose swiping is governed by canScroll. When the flag is false, touch handling and
 * interception both return false, so swipes neither turn pages nor are taken from child views. The
 * flag is read from XML and can be changed with setCanScroll.
 */
package com.ev.vision.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.ev.hooahapp.R;

/**
 * ViewPager根据配置判断是否可以滑动
 */
public class CustomViewPager extends ViewPager {
    private boolean canScroll = false;      //默认不可以滑动

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        // pagerCanScroll turns swiping on. Without the attribute, swiping stays off.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CustomViewPager);
        canScroll = array.getBoolean(R.styleable.CustomViewPager_pagerCanScroll, false);
        array.recycle();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (canScroll){
            return super.onTouchEvent(event);
        }else {
            // Not consuming the event leaves it unhandled by the pager.
            return false;
        }
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (canScroll){
            return super.onInterceptTouchEvent(event);
        }else {
            return false;
        }
    }


    @Override
    public void setCurrentItem(int item) {
        // Changing pages from code works whatever canScroll holds.
        super.setCurrentItem(item);
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }
}
