/*
 * Stand-in for XRecyclerView's LoadingMoreFooter (com.jcodecraeer:xrecyclerview), which is not
 * available here: a LinearLayout of a progress view (child 0) and the hint TextView (child 1).
 */
package com.jcodecraeer.xrecyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LoadingMoreFooter extends LinearLayout {
    public static final int STATE_LOADING = 0;
    public static final int STATE_COMPLETE = 1;
    public static final int STATE_NOMORE = 2;

    private final ProgressBar progressView;
    private final TextView hintView;
    /**
     * Hints start empty here; the library starts with its own loading and no-more strings.
     */
    private String loadingHint = "";
    private String noMoreHint = "";

    public LoadingMoreFooter(Context context) {
        this(context, null);
    }

    public LoadingMoreFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        // A plain ProgressBar, where the library shows its own loading indicator.
        progressView = new ProgressBar(context);
        hintView = new TextView(context);
        addView(progressView);
        addView(hintView);
        setVisibility(GONE);
    }

    public void setLoadingHint(String hint) {
        loadingHint = hint;
    }

    public void setNoMoreHint(String hint) {
        noMoreHint = hint;
    }

    /**
     * STATE_LOADING shows the progress and the loading hint, STATE_NOMORE only the no-more hint,
     * STATE_COMPLETE hides the footer.
     */
    public void setState(int state) {
        switch (state) {
            case STATE_LOADING:
                progressView.setVisibility(View.VISIBLE);
                hintView.setText(loadingHint);
                setVisibility(VISIBLE);
                break;
            case STATE_NOMORE:
                progressView.setVisibility(View.GONE);
                hintView.setText(noMoreHint);
                setVisibility(VISIBLE);
                break;
            default:
                setVisibility(GONE);
                break;
        }
    }
}
