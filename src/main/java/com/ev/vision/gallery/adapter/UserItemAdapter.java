/*
 * Shows the user's saved works in a RecyclerView, one cell per FileNameComparator in the public
 * items list, which callers fill and replace directly. The item's suffixMode drives the cell: it
 * is the view type that picks the layout, it decides whether the image comes from ImageLoader
 * (mode 1) or from a background ThumbnailTask, and it picks the confirm screen a tap opens. Taps
 * start that screen through the fragment with request code 1000, so results come back to the
 * fragment. isSameList lets callers skip a refresh when a new scan matches the current list.
 */
package com.ev.vision.gallery.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ev.hooahapp.R;
import com.ev.vision.activity.ConfirmActivity;
import com.ev.vision.activity.VideoConfirmActivity;
import com.ev.vision.user.UserFragment;
import com.ev.vision.home.adapter.TemplateAdapter;
import com.ev.vision.model.FileNameComparator;
import com.ev.vision.util.FileUtils;
import com.ev.vision.util.ImageLoader;
import com.ev.vision.util.VideoFrameUtil;
import com.ev.vision.widget.ScaleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class UserItemAdapter extends RecyclerView.Adapter<UserItemAdapter.BaseViewHolder> {
    public List<FileNameComparator> items = new ArrayList();
    Activity activity;
    UserFragment fragment;

    /**
     * Decodes one thumbnail off the main thread: type 1 loads the file as a bitmap, type 2 grabs a
     * frame from the video, and any other type yields null.
     */
    final class ThumbnailTask extends AsyncTask<String, Integer, Bitmap> {
        private ImageView imageView;
        private int type;

        public ThumbnailTask(ImageView imageView, int type) {
            this.imageView = imageView;
            this.type = type;
        }

        @Override
        protected final Bitmap doInBackground(String... strings) {
            if (this.type == 1) {
                return FileUtils.loadBitmap(strings[0]);
            }
            if (this.type == 2) {
                return VideoFrameUtil.getVideoFrame(UserItemAdapter.this.activity, Uri.fromFile(new File(strings[0])));
            }
            return null;
        }

        @Override
        protected final void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // A null result, from an unknown type or a failed decode, keeps whatever the view
            // showed before.
            if (bitmap != null) {
                this.imageView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Holder base so onBindViewHolder can call bind without knowing the concrete holder;
     * UserItemViewHolder is the only subclass created here.
     */
    abstract class BaseViewHolder extends RecyclerView.ViewHolder {
        public abstract void bind(int index);

        public BaseViewHolder(View view) {
            super(view);
        }
    }

    final class UserItemViewHolder extends BaseViewHolder {
        private ScaleImageView image;
        private View rooter;
        private TextView debugView;
        // The thumbnail task of this holder's last bind, cancelled when the holder is bound again.
        private ThumbnailTask thumbnailTask;

        public UserItemViewHolder(View view) {
            super(view);
            this.rooter = view.findViewById(R.id.user_item_rooter);
            this.image = view.findViewById(R.id.user_item_img);
            this.debugView = view.findViewById(R.id.debug_view);
            this.debugView.setVisibility(View.GONE);
        }

        @Override
        public final void bind(final int position) {
            // Positions at or past the list size are ignored, so a bind that races a list swap
            // leaves the cell as it was instead of throwing.
            if (position < UserItemAdapter.this.items.size()) {
                final FileNameComparator item = UserItemAdapter.this.items.get(position);
                Log.d("vision_tag", "user pos = " + position + " path = " + item.filePath);
                // Image cells go through ImageLoader without cache and leave the thumbnail task
                // and the aspect ratio untouched.
                if (item.suffixMode == 1) {
                    ImageLoader.loadUriImageNoCache(UserItemAdapter.this.activity, Uri.fromFile(new File(item.filePath)), this.image);
                } else {
                    // A task still running for the holder's previous item is cancelled, so its
                    // thumbnail is never set on this item's view.
                    if (this.thumbnailTask != null) {
                        this.thumbnailTask.cancel(false);
                    }
                    this.thumbnailTask = new ThumbnailTask(this.image, item.suffixMode);
                    // The pool executor lets several cells decode at once instead of queueing on
                    // AsyncTask's serial default executor.
                    this.thumbnailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{item.filePath});
                    // The layout's default ratio (9:16) first, so a recycled view does not keep
                    // the previous item's ratio.
                    this.image.setAspectRatio(9, 16);
                    try {
                        if (item.filePath != null) {
                            String name = new File(item.filePath).getName();
                            Log.d("vision_tag", "file name = " + name);
                            // The ratio text lies between the first and last underscore: for
                            // "a_b_c.mp4" s is 1 and end is 3, giving "b". A name with one
                            // underscore has s equal to end and is skipped, as is one starting
                            // with an underscore.
                            int s = name.indexOf("_");
                            int end = name.lastIndexOf("_");
                            if (s != end && s > 0 && end > 0 && name.length() > end) {
                                Log.d("vision_tag", "name = " + name + " s = " + s + " end = " + end);
                                String substr = name.substring(s + 1, end);
                                Log.d("vision_tag", "substr = " + substr);
                                int[] ratio = TemplateAdapter.parseScaleR(substr);
                                Log.d("vision_tag", "ratio = " + ratio[1] + " " + ratio[0]);
                                // Non-positive parts, or any exception while parsing, leave the
                                // 9:16 default in place.
                                if (ratio[0] > 0 && ratio[1] > 0) {
                                    this.image.setAspectRatio(ratio[0], ratio[1]);
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                // The listener captures this bind's item and position and is replaced on every
                // bind, so a recycled row opens its current item.
                this.rooter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        if (item.suffixMode == 1 && item.filePath != null) {
                            Intent intent = new Intent(UserItemAdapter.this.activity, ConfirmActivity.class);
                            intent.putExtra("video_page_from_user_key", true);
                            intent.putExtra("video_local_path_extra", item.filePath);
                            intent.putExtra("video_work_pos_extra", position);
                            UserItemAdapter.this.fragment.startActivityForResult(intent, 1000);
                        } else if (item.suffixMode == 2 && item.filePath != null) {
                            Intent intent = new Intent(UserItemAdapter.this.activity, VideoConfirmActivity.class);
                            intent.putExtra("video_page_from_user_key", true);
                            intent.putExtra("video_local_path_extra", item.filePath);
                            intent.putExtra("video_work_pos_extra", position);
                            UserItemAdapter.this.fragment.startActivityForResult(intent, 1000);
                        }
                        Log.d("vision_tag", "item click pos = " + position + " localpath = " + item.filePath);
                    }
                });
            }
        }
    }

    public UserItemAdapter(Activity activity, UserFragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    @Override
    public final int getItemCount() {
        // A null list counts as empty here, though getItemViewType and bind read it without a
        // check.
        if (this.items == null) {
            return 0;
        }
        return this.items.size();
    }

    @Override
    public final int getItemViewType(int position) {
        return this.items.get(position).suffixMode;
    }

    /**
     * Compares two scans in order by path and suffixMode. Either list null gives false and two
     * empty lists give true. A null path on the first list's side gives false even when the other
     * path is also null. The same files in a different order count as different.
     */
    public static boolean isSameList(List<FileNameComparator> first, List<FileNameComparator> second) {
        if (first == null || second == null || first.size() != second.size()) {
            return false;
        }
        if (first.size() == 0) {
            return true;
        }
        for (int i = 0; i < first.size(); i++) {
            FileNameComparator left = first.get(i);
            FileNameComparator right = second.get(i);
            if (left.filePath == null || !left.filePath.equals(right.filePath) || left.suffixMode != right.suffixMode) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view;
        // View type 1 gets the image layout; every other type, including 2, gets the video layout,
        // and both are bound by the same holder class.
        if (viewType == 1) {
            view = LayoutInflater.from(this.activity).inflate(R.layout.user_item_layout_16_9, viewGroup, false);
        } else {
            view = LayoutInflater.from(this.activity).inflate(R.layout.user_video_item_layout, viewGroup, false);
        }
        return new UserItemViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(BaseViewHolder baseViewHolder, int position) {
        baseViewHolder.bind(position);
    }
}
