package com.ev.vision;

import com.ev.hooahapp.R;

/**
 * The custom views' styleables (res/values/attrs.xml).
 */
public final class ViewAttrs {

    public static final class ViewStyleables {
        public static final int[] CustomViewPager = R.styleable.CustomViewPager;
        public static final int[] LoadingProgressBar = R.styleable.LoadingProgressBar;
        public static final int[] ScaleImageView = R.styleable.ScaleImageView;
    }
}
