/*
 * Shows a titled progress bar, with a fill view whose width tracks progress, and a close icon. The
 * constructor inflates the layout and reads the title and close-icon visibility from XML. It also
 * computes the full bar width from the screen width minus fixed margins. setProgress maps 0 to 100
 * onto that width. Tapping the close icon hides the whole component, then calls the close listener
 * if one is set.
 */
package com.ev.vision.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ev.hooahapp.R;
import com.ev.vision.util.DisplayUtils;

/**
 * 显示加载进度条的组件
 */
public class LoadingProgressBar extends FrameLayout {
    private Context context;
    private TextView titleView;
    private View progressView;
    private View closeIcon;
    private int barWidth;       //progress bar的最大宽度
    private int progress = 0;   //0~100
    private LoadingProgressBar.OnCloseClickListener closeListener;

    private LoadingProgressBar(Context context, AttributeSet attributeSet, byte b){
        super(context, attributeSet, 0);
        // loadingCloseVisible shows the close icon (default visible); loadingTitle holds the title.
        TypedArray array = context.obtainStyledAttributes(attributeSet, R.styleable.LoadingProgressBar, 0, 0);
        boolean closeIconVisible = array.getBoolean(R.styleable.LoadingProgressBar_loadingCloseVisible, true);
        String title = array.getString(R.styleable.LoadingProgressBar_loadingTitle);

        this.context = context;
        // The full width is the screen width minus 2 × 20dp and 2 × 40dp, 120dp in total.
        barWidth = DisplayUtils.getScreenWidth() - (context.getResources().getDimensionPixelSize(R.dimen.size_20dp) * 2
                                                + context.getResources().getDimensionPixelSize(R.dimen.size_40dp) * 2);
        View view = LayoutInflater.from(this.context).inflate(R.layout.loading_progress_bar, this);
        this.titleView = view.findViewById(R.id.progress_bar_title);
        this.progressView = view.findViewById(R.id.loading_progress);
        this.closeIcon = view.findViewById(R.id.loading_close_icon);

        this.closeIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view is hidden before the listener runs.
                setVisibility(GONE);
                if (closeListener != null){
                    closeListener.onClose();
                }
            }
        });

        // INVISIBLE keeps the icon's space in the layout, unlike GONE.
        this.closeIcon.setVisibility(closeIconVisible ? VISIBLE : INVISIBLE);
        if (!TextUtils.isEmpty(title)){
            this.titleView.setText(title);
        }
        array.recycle();
    }

    public LoadingProgressBar(Context ctx, AttributeSet attributeSet){
        this(ctx, attributeSet,(byte)0);
    }



    public void setProgress(int pro){
        // Progress only moves forward: values above 100 or not above the current value are
        // ignored. After 40, a call with 30 does nothing, and there is no way to reset to 0.
        if(pro > 100 || pro <= progress){
            return;
        }
        // Multiplying before dividing keeps integer precision. With barWidth 800 and pro 40 the
        // fill is 320 px.
        int width = (barWidth * pro) / 100;
        ViewGroup.LayoutParams params = this.progressView.getLayoutParams();
        params.width = width;
        this.progressView.setLayoutParams(params);
        progress = pro;
    }

    public void setTitle(int strResId){
        this.titleView.setText(strResId);
    }

    public void setOnCloseClickListener(OnCloseClickListener listener){
        this.closeListener = listener;
    }

    public interface OnCloseClickListener {
        void onClose();
    }
}
