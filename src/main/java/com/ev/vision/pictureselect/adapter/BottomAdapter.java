/*
 * Shows a row of photo slots. Each slot is either filled with a picked image (uri set) or empty,
 * showing the image at its path under an overlay view. A tap leaves exactly one slot checked, and
 * the checked slot gets a highlighted card color and is reported to onItemSelectedListener. That
 * report comes from the tap itself, or from a bind that finds a checked slot other than the last
 * one reported. selectedPosition remembers the last reported slot for both paths. The close button
 * empties a slot and notifies onClearListener, and countPicked tells callers how many slots hold a
 * uri.
 */
package com.ev.vision.pictureselect.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.ev.hooahapp.R;
import com.ev.vision.model.PhotoSize;
import com.ev.vision.util.ImageLoader;
import com.ev.vision.widget.ScaleImageView;

import java.util.ArrayList;
import java.util.List;

public final class BottomAdapter extends RecyclerView.Adapter<BottomAdapter.BottomViewHolder> {
    public List<PhotoSize> items = new ArrayList<>();
    Context context;
    public OnBottomItemSelectedListener onItemSelectedListener;
    public OnBottomClearListener onClearListener;
    /**
     * Index of the slot last reported to onItemSelectedListener. Because it starts at 0, a checked
     * slot 0 is not reported when it is first bound.
     */
    private int selectedPosition = 0;

    public interface OnBottomItemSelectedListener {
        void onItemSelected(int position);
    }

    public interface OnBottomClearListener {
        void onClear();
    }

    final class BottomViewHolder extends RecyclerView.ViewHolder {
        ScaleImageView image;
        CardView outerCard;
        View plusButton;
        View closeButton;
        View silkView;

        public BottomViewHolder(View itemView) {
            super(itemView);
            this.outerCard = itemView.findViewById(R.id.picture_bottom_img_outer);
            this.image = itemView.findViewById(R.id.picture_bottom_item_img);
            this.plusButton = itemView.findViewById(R.id.picture_bottom_item_plus);
            this.closeButton = itemView.findViewById(R.id.picture_bottom_item_close);
            this.silkView = itemView.findViewById(R.id.picture_bottom_item_silk);

        }
    }

    @Override
    public final BottomViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The context is captured here and reused in onBindViewHolder for image loading and
        // colors, so binding relies on a holder having been created first.
        this.context = viewGroup.getContext();
        View inflate = LayoutInflater.from(this.context).inflate(R.layout.picture_bottom_item, viewGroup, false);
        return new BottomViewHolder(inflate);
    }

    @Override
    public final void onBindViewHolder(BottomViewHolder bottomViewHolder, final int position) {
        final PhotoSize photoSize = this.items.get(position);
        boolean hasUri = photoSize.uri != null;
        // A filled slot shows its picked image with the overlay hidden, while an empty one shows
        // the path image with the overlay on top.
        if (hasUri) {
            ImageLoader.loadUriImage(context,photoSize.uri,bottomViewHolder.image);
            bottomViewHolder.silkView.setVisibility(View.INVISIBLE);
        } else {
            ImageLoader.loadFileImage(context,photoSize.path,bottomViewHolder.image);
            bottomViewHolder.silkView.setVisibility(View.VISIBLE);
        }

        if (photoSize.checked) {
            bottomViewHolder.outerCard.setCardBackgroundColor(context.getResources().getColor(R.color.common_color));
            // Binding a checked slot fires onItemSelected only when the checked slot changed
            // since the last report, so a rebind or a click's refresh does not repeat the call.
            if (onItemSelectedListener != null && selectedPosition != position) {
                selectedPosition = position;
                onItemSelectedListener.onItemSelected(position);
            }
        } else {
            bottomViewHolder.outerCard.setCardBackgroundColor(Color.TRANSPARENT);
        }
        bottomViewHolder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int size = items.size();
                // Rewrites every slot's checked flag so only the tapped one stays checked; tapping
                // slot 2 of 4 leaves false, false, true, false.
                for (int i = 0; i < size; i++) {
                    if (i == position) {
                        items.get(i).checked = true;
                    } else {
                        items.get(i).checked = false;
                    }
                }
                // Recording the position before the refresh means the rebind of this slot sees
                // selectedPosition == position and skips the bind-time report, so a tap yields one
                // callback, not two.
                selectedPosition = position;
                notifyDataSetChanged();
                if (onItemSelectedListener != null) {
                    onItemSelectedListener.onItemSelected(position);
                }
            }
        });
        bottomViewHolder.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the uri is cleared and the path stays. The refreshed slot therefore falls
                // back to the path image with the plus button and overlay shown, and countPicked
                // drops by one.
                photoSize.uri = null;
                notifyDataSetChanged();
                if (onClearListener != null) {
                    onClearListener.onClear();
                }
            }
        });
        // Empty slots show only the plus button, and filled slots show only the close button.
        bottomViewHolder.plusButton.setVisibility(hasUri?View.GONE:View.VISIBLE);
        bottomViewHolder.closeButton.setVisibility(hasUri?View.VISIBLE:View.GONE);
    }

    @Override
    public final int getItemCount() {
        // A null list shows no slots instead of throwing.
        return this.items == null ? 0 : this.items.size();
    }

    /**
     * Counts slots holding a uri, so slots [uri, null, uri] give 2, and a null or empty list gives
     * 0.
     */
    public final int countPicked() {
        int count = 0;
        if (this.items != null && this.items.size() > 0) {
            for (PhotoSize photoSize : this.items) {
                if (photoSize.uri != null) {
                    count++;
                }
            }
        }
        return count;
    }
}
