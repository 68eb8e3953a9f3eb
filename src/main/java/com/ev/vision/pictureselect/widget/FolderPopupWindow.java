/*
 * Shows a full-screen popup with a dimmed backdrop that holds a list of albums in a RecyclerView
 * limited to 60% of the screen height. Showing the popup plays an entry animation on the list and
 * sets the up arrow on arrowView, a public field this class never assigns. Dismissing sets the
 * down arrow and plays an exit animation. The window closes only when that animation ends, and a
 * flag blocks repeat dismiss calls until then. A tap on the root layout goes through onClick to
 * dismiss.
 */
package com.ev.vision.pictureselect.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ev.hooahapp.R;
import com.ev.vision.pictureselect.adapter.AlbumAdapter;
import com.ev.vision.util.DisplayUtils;
import com.ev.vision.util.StatusBarUtil;

/**
 *
 * 文件夹弹窗
 */
public final class FolderPopupWindow extends PopupWindow implements View.OnClickListener {
    /**
     * Kept so the adapter and layout manager built in the constructor share the same context.
     */
    private Context context;

    /**
     * Set to 1 by the constructor and not read anywhere else in this class.
     */
    public int viewMode;

    /**
     * 箭头图标
     */
    private Drawable arrowUp, arrowDown;

    /**
     * 显示、消失动画
     */
    private Animation showAnim, dismissAnim;

    /**
     * PopupWindow根布局
     */
    private LinearLayout rootLayout;

    /**
     * 内容页面
     */
    private View contentView;

    /**
     * 文件夹箭头View
     */
    public TextView arrowView;

    /**
     * 文件夹数据列表
     */
    public AlbumAdapter folderAdapter;

    /**
     * 文件夹内容列表
     */
    private RecyclerView folderList;

    public FolderPopupWindow(Context context) {
        this.context = context;
        this.viewMode = 1;
        this.contentView = LayoutInflater.from(context).inflate(R.layout.picture_window_folder, null);
        setContentView(contentView);

        setWidth(DisplayUtils.getScreenWidth());
        setHeight(DisplayUtils.getScreenHeight());
        setAnimationStyle(R.style.WindowStyle);
        setFocusable(true);
        setOutsideTouchable(true);
        update();

        // Alpha 123 of 255 makes the backdrop about 48% opaque black, which dims whatever lies
        // behind the popup.
        ColorDrawable drawable = new ColorDrawable(Color.argb(123, 0, 0, 0));
        setBackgroundDrawable(drawable);

        arrowUp = context.getResources().getDrawable(R.drawable.arrow_up);
        arrowDown = context.getResources().getDrawable(R.drawable.arrow_down);

        //加载动画
        showAnim = AnimationUtils.loadAnimation(context, R.anim.photo_album_show);
        dismissAnim = AnimationUtils.loadAnimation(context, R.anim.photo_album_dismiss);

        rootLayout = contentView.findViewById(R.id.id_ll_root);
        this.folderAdapter = new AlbumAdapter(this.context);
        /**RecyclerView**/
        this.folderList = contentView.findViewById(R.id.folder_list);
        // The cast truncates the result: a 2000 px tall screen gives a 1200 px list, and 1999 px
        // gives 1199 px.
        folderList.getLayoutParams().height = (int) (DisplayUtils.getScreenHeight() * 0.6); //高度为屏幕的60%
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.context);
        folderList.setLayoutManager(linearLayoutManager);
        folderList.setAdapter(folderAdapter);

        // Taps on the root layout that the list does not consume close the popup.
        rootLayout.setOnClickListener(this);
    }

    /**
     * 显示
     */
    @Override
    public final void showAsDropDown(View anchor) {
        try {
            // On API 24 and later the height shrinks to the space below the anchor's visible
            // bottom edge. For example, a 2000 px display with the anchor ending at 300 gives
            // 1700. Older versions keep the full-screen height set in the constructor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Rect visibleFrame = new Rect();
                anchor.getGlobalVisibleRect(visibleFrame);
                int height = anchor.getResources().getDisplayMetrics().heightPixels - visibleFrame.bottom;
                setHeight(height);
            }

            super.showAsDropDown(anchor);

            // Clears the guard so the next dismiss call runs again, even if an earlier exit
            // animation never finished.
            dismissing = false;
            //设置进入动画
            folderList.startAnimation(showAnim);
            //修改按钮的图标
            StatusBarUtil.setDrawableRight(arrowView, arrowUp);
        }
        catch (Exception e) {
            // Any exception during showing is printed and swallowed, so the window may fail to
            // open with no error reaching the caller.
            e.printStackTrace();
        }
    }

    /**
     * True from the start of the exit animation until its end callback, so extra dismiss calls in
     * between do nothing.
     */
    private boolean dismissing = false;
    /**
     * 隐藏
     */
    @Override
    public final void dismiss() {
        //修改按钮的图标
        if (dismissing) {
            return;
        }
        // Sets the down arrow as soon as closing starts, before the animation plays.
        StatusBarUtil.setDrawableRight(arrowView, arrowDown);
        dismissing = true;
        //设置动画
        folderList.startAnimation(dismissAnim);
        dismiss();
        // 给动画添加监听事件，动画结束后真正关闭
        dismissAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dismissing = false;

                // On API 16 and below, the real close is posted to a Handler on the current
                // thread's looper instead of running inside the animation callback.
                if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.JELLY_BEAN) {
                    // 低版本系统上通过Handler延后关闭
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            FolderPopupWindow.super.dismiss();
                        }
                    });
                }
                else {
                    FolderPopupWindow.super.dismiss();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    @Override
    public final void onClick(View v) {
        int id = v.getId();
        if (id == R.id.id_ll_root) {
            this.dismiss();
        }
    }
}
