/*
 * Builds a bottom bar that holds a horizontal strip of photos, a counter and a done button.
 * setDataList fills the adapter, marks the first photo as checked and sets the counter. When the
 * adapter reports a clear, the counter is rebuilt from its picked and total counts. Taps on the
 * done button go to an OnDoneListener, and item selection is handled by a listener passed straight
 * to the adapter.
 */
package com.ev.vision.pictureselect.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ev.hooahapp.R;
import com.ev.vision.model.PhotoSize;
import com.ev.vision.pictureselect.adapter.BottomAdapter;

import java.util.List;

/**
 * 图片底部控件
 */
public class PictureSelectorBottomView extends FrameLayout implements View.OnClickListener, BottomAdapter.OnBottomClearListener {
    /**
     * Holds the counter text, formatted from a string resource with two integer arguments.
     */
    private TextView numText;
    public Context context;
    private OnDoneListener doneListener;

    public PictureSelectorBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Inflates into this FrameLayout itself, which lets the findViewById calls below reach the
        // inflated children.
        LayoutInflater.from(this.context).inflate(R.layout.picture_selector_bottom, this);
        this.numText = findViewById(R.id.picture_selector_num);
        this.findViewById(R.id.picture_selector_done).setOnClickListener(this);
        this.bottomList = this.findViewById(R.id.picture_selector_bottom_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false);
        this.bottomList.setLayoutManager(linearLayoutManager);
        this.adapter = new BottomAdapter();
        // The adapter calls onClear through this reference.
        this.adapter.onClearListener = this;
        this.bottomList.setAdapter(adapter);
    }

    public RecyclerView bottomList;

    public BottomAdapter adapter;

    public void setDataList(List<PhotoSize> list) {
        if (list != null) {
            // The counter always starts at index 0: a list of 5 gives updateNum(0, 5).
            int position = 0;
            this.updateNum(position, list.size());
            if (list != null && list.size() > 0) {
                // Changes the caller's own first PhotoSize object.
                list.get(position).checked = true;
            }

            // The adapter keeps the same list reference rather than a copy made here. A null list
            // leaves the previous items and counter unchanged.
            adapter.items = list;
            adapter.notifyDataSetChanged();
        }
    }

    public final void updateNum(int index, int total) {
        String titleString = String.format(this.context.getResources().getString(R.string.picture_select_num), index, total);
        this.numText.setText(titleString);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.picture_selector_done) {
            if (doneListener != null) {
                doneListener.onDone();
            }
        }

    }

    public void setPictureBottomItemListener(BottomAdapter.OnBottomItemSelectedListener listener) {
        // The adapter is created in the constructor, so this check only matters if the public
        // field is later set to null.
        if (this.adapter != null) {
            this.adapter.onItemSelectedListener = listener;
        }
    }

    public void setPictureBottomDoneListener(OnDoneListener listener) {
        this.doneListener = listener;
    }

    @Override
    public final void onClear() {
        if (adapter != null) {
            this.updateNum(adapter.countPicked(), adapter.getItemCount());
        }
    }

    public interface OnDoneListener {
        void onDone();
    }
}
