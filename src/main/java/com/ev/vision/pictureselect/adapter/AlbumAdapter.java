/*
 * Shows a list of album folders, each row with a rounded cover thumbnail, the folder name and its
 * image count in parentheses. Callers fill the public albums list, mode and listener directly, and
 * the adapter reads them at bind time. A tap clears the selected flag on every folder and sets it
 * on the tapped one. It then redraws every row so itemView.setSelected reflects the new flags, and
 * passes the folder's name and image list to the listener.
 */
package com.ev.vision.pictureselect.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.ev.hooahapp.R;
import com.ev.vision.pictureselect.model.AlbumFolder;
import com.ev.vision.pictureselect.model.PictureItem;

import java.util.ArrayList;
import java.util.List;

public final class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> {
    /**
     * Owned by the caller and read by index during binding; row taps rewrite each folder's
     * selected flag in place.
     */
    public  List<AlbumFolder> albums = new ArrayList<>();
    Context context;
    public OnAlbumSelectedListener listener;
    public int mode;

    public AlbumAdapter(Context context) {
        this.context = context;
    }


    @Override
    public final AlbumViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View inflate = LayoutInflater.from(this.context).inflate(R.layout.picture_album_folder_item, viewGroup, false);
        return new AlbumViewHolder(inflate);
    }

    @Override
    public final void onBindViewHolder(final AlbumViewHolder albumViewHolder, int position) {

        final AlbumFolder folder = this.albums.get(position);
        String name = folder.name;
        int imageCount = folder.imageCount;
        String coverPath = folder.coverPath;
        boolean selected = folder.selected;
        albumViewHolder.itemView.setSelected(selected);
        // When mode equals 3, no cover request is made for the row.
        if (this.mode != 3) {
            // Glide applies sizeMultiplier to the overridden size, so the cover is decoded at 80
            // by 80 pixels (160 × 0.5) and center-cropped.
            RequestOptions options = new RequestOptions().placeholder(R.drawable.notification_icon).centerCrop().sizeMultiplier(0.5f).diskCacheStrategy(DiskCacheStrategy.ALL).override(160, 160);
            Glide.with(albumViewHolder.itemView.getContext()).asBitmap().load(coverPath).apply(options).into(new BitmapImageViewTarget(albumViewHolder.firstImage) {
                @Override
                public final void setResource(Bitmap bitmap) {
                    // Show the cover with rounded corners
                    RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(AlbumAdapter.this.context.getResources(), bitmap);
                    // The radius is in pixels, because RoundedBitmapDrawable works in pixels.
                    float radius = 8;
                    drawable.setCornerRadius(radius);
                    albumViewHolder.firstImage.setImageDrawable(drawable);
                }
            });
        }
        albumViewHolder.imageCountText.setText("(" + imageCount + ")");
        albumViewHolder.folderName.setText(name);
        albumViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                // Without a listener the tap changes nothing, so the selection only moves when
                // someone can receive it.
                if (listener != null) {
                    for (AlbumFolder album : albums) {
                        album.selected = false;
                    }
                    folder.selected = true;
                    // The whole list is refreshed because the previously selected row can be
                    // anywhere, and each rebind copies the new flag into setSelected.
                    notifyDataSetChanged();
                    listener.onAlbumSelected(folder.name, folder.getImages());
                }
            }
        });
    }

    @Override
    public final int getItemCount() {
        return this.albums.size();
    }

    final class AlbumViewHolder extends RecyclerView.ViewHolder {
        ImageView firstImage;
        TextView folderName;
        TextView imageCountText;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            this.firstImage = itemView.findViewById(R.id.first_image);
            this.folderName =  itemView.findViewById(R.id.tv_folder_name);
            this.imageCountText = itemView.findViewById(R.id.image_num);
        }
    }

    public interface OnAlbumSelectedListener {
        void onAlbumSelected(String name, List<PictureItem> images);
    }
}
