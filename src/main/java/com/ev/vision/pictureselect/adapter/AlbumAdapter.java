package com.ev.vision.pictureselect.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.d;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.c_2;
import com.bumptech.glide.f.h;
import com.bumptech.glide.load.engine.j;
import com.ev.hooahapp.R;
import com.ev.vision.pictureselect.model.AlbumFolder;
import com.ev.vision.pictureselect.model.PictureItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Album folders, each showing its cover, name and image count. Tapping a folder makes it the only
 * selected one and hands its images to the listener.
 */
public final class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> {
    public  List<AlbumFolder> albums = new ArrayList<>();
    Context context;
    public OnAlbumSelectedListener listener;
    public int mode;

    /**
     * This context inflates the rows and supplies the resources for the rounded cover.
     */
    public AlbumAdapter(Context context) {
        this.context = context;
    }


    @Override
    public final AlbumViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View inflate = LayoutInflater.from(this.context).inflate(R.layout.picture_album_folder_item, viewGroup, false);
        return new AlbumViewHolder(inflate);
    }

    @Override
    public final void onBindViewHolder(final AlbumViewHolder albumViewHolder, int i) {

        final AlbumFolder folder = this.albums.get(i);
        String name = folder.name;
        int imageCount = folder.imageCount;
        String coverPath = folder.coverPath;
        boolean selected = folder.selected;
        albumViewHolder.itemView.setSelected(selected);
        // In mode 3 no cover is requested, so the image view keeps whatever it showed last.
        if (this.mode != 3) {
            h hVar = (h) new h().a((int) R.drawable.notification_icon).e().a(0.5f).a(j.a).a(160, 160);
            c_2.b(albumViewHolder.itemView.getContext()).d().a(coverPath).a(hVar).a(new com.bumptech.glide.f.a.b(albumViewHolder.firstImage) {
                @Override
                public final void a(Bitmap bitmap) {
                    // Show the cover with rounded corners
                    androidx.core.graphics.drawable.b drawable = d.a(AlbumAdapter.this.context.getResources(), bitmap);
                    float radius = 8;
                    if (drawable.d != radius) {
                        drawable.f = false;
                        if (androidx.core.graphics.drawable.b.a(radius)) {
                            drawable.b.setShader(drawable.c_3);
                        } else {
                            drawable.b.setShader(null);
                        }
                        drawable.d = radius;
                        drawable.invalidateSelf();
                    }
                    albumViewHolder.firstImage.setImageDrawable(drawable);
                }
            });
        }
        // Shows the stored imageCount, for example "(12)" for 12, not the size of the folder's
        // image list.
        albumViewHolder.imageCountText.setText("(" + imageCount + ")");
        albumViewHolder.folderName.setText(name);
        albumViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                // Without a listener a tap changes nothing, not even the selection.
                if (listener != null) {
                    // Every flag is cleared before the tapped folder is set, so at most one folder
                    // is selected. The full refresh redraws both the old and the new selection.
                    for (AlbumFolder album : albums) {
                        album.selected = false;
                    }
                    folder.selected = true;
                    notifyDataSetChanged();
                    listener.onAlbumSelected(folder.name, folder.getImages());
                }
            }
        });
    }

    @Override
    public final int getItemCount() {
        // There is no null check here, so albums must never be set to null.
        return this.albums.size();
    }

    final class AlbumViewHolder extends RecyclerView.ViewHolder {
        ImageView firstImage;
        TextView folderName;
        TextView imageCountText;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            this.firstImage = (ImageView) itemView.findViewById(R.id.first_image);
            this.folderName =  itemView.findViewById(R.id.tv_folder_name);
            this.imageCountText = itemView.findViewById(R.id.image_num);
        }
    }

    public interface OnAlbumSelectedListener {
        void onAlbumSelected(String name, List<PictureItem> images);
    }
}
