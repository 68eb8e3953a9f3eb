/*
 * Shows a grid of photos loaded from file paths and reports the tapped photo's path to
 * onItemClickListener. Every tap also logs an analytics event, whether or not a listener is set.
 * setItems swaps in the caller's list and refreshes only when its contents differ from the current
 * list, compared item by item with PictureItem.equals.
 */
package com.ev.vision.pictureselect.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ev.hooahapp.R;
import com.ev.vision.analytics.EventTracker;
import com.ev.vision.pictureselect.model.PictureItem;
import com.ev.vision.util.ImageLoader;
import com.ev.vision.widget.ScaleImageView;

import java.util.ArrayList;
import java.util.List;

public final class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {
    List<PictureItem> items = new ArrayList<>();
    Context context;
    public OnPhotoClickListener onItemClickListener;

    @Override
    public final PhotoViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        this.context = viewGroup.getContext();
        View inflate = LayoutInflater.from(this.context).inflate(R.layout.photo_item_layout, viewGroup, false);
        return new PhotoViewHolder(inflate);
    }


    @Override
    public final void onBindViewHolder(PhotoViewHolder photoViewHolder, int position) {
        // The path is captured per bind, so the click handler reports the photo this holder showed
        // when it was bound.
        final String path = items.get(position).path;
        ImageLoader.loadFileImage(context,path,photoViewHolder.image);
        photoViewHolder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(path);
                }
                EventTracker.trackEvent("event_g_photos",null);
            }
        });
    }

    public final void setItems(List<PictureItem> items) {
        // Equal lists skip a full rebind. Because PictureItem.equals matches on path, passing
        // [a.jpg, b.jpg] again in the same order leaves the adapter untouched.
        if (areItemsEqual(this.items, items)) {
            return;
        }
        // The caller's list object is stored by reference, so later edits to it appear on the next
        // bind.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public final int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public final class PhotoViewHolder extends RecyclerView.ViewHolder {
        ScaleImageView image;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            this.image = itemView.findViewById(R.id.photo_item_img);
        }
    }

    private static boolean areItemsEqual(List<PictureItem> list, List<PictureItem> list2) {
        // A null on either side counts as different, so setItems(null) stores null and refreshes
        // to zero rows.
        if (list == null || list2 == null || list.size() != list2.size()) {
            return false;
        }
        if (list.size() == 0) {
            return true;
        }
        int size = list.size();
        for (int i = 0; i < size; i++) {
            if (!list.get(i).equals(list2.get(i))) {
                return false;
            }
        }
        return true;
    }

    public interface OnPhotoClickListener {
        void onItemClick(String path);
    }
}
