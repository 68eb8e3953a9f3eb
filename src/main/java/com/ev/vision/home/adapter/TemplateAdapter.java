/*
 * Binds a list of templates to RecyclerView cards. updateItems either replaces the list for page 1
 * or appends later pages. Each item's ratio chooses a view type, and the view type chooses the
 * layout. bind sets the title, the aspect ratio and the image, and a click logs an event and opens
 * VideoPreviewActivity with the template.
 */
package com.ev.vision.home.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ev.hooahapp.R;
import com.ev.vision.activity.VideoPreviewActivity;
import com.ev.vision.analytics.EventTracker;
import com.ev.vision.model.Template;
import com.ev.vision.template.TemplateRepository;
import com.ev.vision.util.DisplayUtils;
import com.ev.vision.util.ImageLoader;
import com.ev.vision.util.IntentUtils;
import com.ev.vision.util.RemoteConfig;
import com.ev.vision.widget.ScaleImageView;

import java.util.ArrayList;
import java.util.List;

public final class TemplateAdapter extends RecyclerView.Adapter {
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ((BaseViewHolder)viewHolder).bind(position);
    }

    private static final int ITEM_WIDTH = DisplayUtils.getOneAndHalfDp();

    /**
     * After a page-1 update this refers to the caller's own list, so appends for later pages add
     * to that same list object.
     */
    public List<Template> items = new ArrayList<>();
    /**
     * Set in onCreateViewHolder, and holders always exist before bind runs. Image loading and the
     * click intent both use it.
     */
    private Context context;

    /**
     * Lets onBindViewHolder call bind on any holder type without checking which one it is.
     */
    abstract class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View itemView) {
            super(itemView);

        }

        public abstract void bind(int position);
    }

    final class ItemViewHolder extends BaseViewHolder {
        TextView titleView;
        ScaleImageView imageView;

        public ItemViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.template_item_title);
            imageView = itemView.findViewById(R.id.template_item_img);
        }

        @Override
        public void bind(final int position) {
            // Positions at or past the end of items are left unbound.
            if (position < items.size()) {
                final Template template = items.get(position);
                titleView.setText(template.title);
                // Items with a 16:9 ratio use their own layout and skip this step. For any other
                // ratio, such as "3:4", the parsed result {4, 3} is applied, and an unparseable
                // ratio gives {0, 0} and leaves the aspect ratio unchanged.
                if (!"16:9".equals(template.lengthWidthRatio)) {
                    int[] scaleValue = parseScaleColon(template.lengthWidthRatio);
                    if (scaleValue[0] > 0 && scaleValue[1] > 0) {
                        imageView.setAspectRatio(scaleValue[0], scaleValue[1]);
                    }
                }

                // A non-empty dynamicImage is loaded through Glide with a placeholder, but only
                // when the remote flag is on. In every other case smallImage is loaded through
                // ImageLoader.
                if (RemoteConfig.isDynamicGifEnabled()) {
                    final String uri = template.dynamicImage;
                    if(!TextUtils.isEmpty(uri)) {
                        Glide.with(context)
                                .load(uri)
                                .placeholder(R.drawable.default_icon_9)
                                .into(imageView);
                    } else {
                        ImageLoader.loadImage(context, template.smallImage, imageView,
                                new ImageLoader.LoadCallback(template.smallImage) {
                                    @Override
                                    public void onComplete() {
                                        super.onComplete();
                                    }
                                });
                    }
                } else {
                    ImageLoader.loadImage(context, template.smallImage, imageView,
                            new ImageLoader.LoadCallback(template.smallImage) {
                                    @Override
                            public void onComplete() {
                                super.onComplete();
                            }
                    });
                }

                // position is the value captured at bind time and is logged with the template and
                // channel ids.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putString("param_template_id", template.templateId);
                        bundle.putString("param_channel_id", template.channelId);
                        bundle.putInt("param_template_pos", position);
                        EventTracker.trackEvent("event_m_tpl", bundle);
                        final Intent intent = new Intent(context, VideoPreviewActivity.class);
                        intent.putExtra("template_extra", template);
                        context.startActivity(intent);
                    }
                });
            }
        }
    }

    final class FooterViewHolder extends BaseViewHolder {

        public FooterViewHolder(View convertView) {
            super(convertView);
        }

        @Override
        public void bind(int position) {
        }
    }

    /**
     * For page 1, a list equal to the current one is ignored, and otherwise it replaces the items
     * with a full refresh. Later pages are appended and reported as an inserted range: with 20
     * items and a page of 10, this notifies an insertion of 10 items starting at 20.
     */
    public void updateItems(List<Template> templates, int page) {
        if (page == 1 && TemplateRepository.sameTemplates(items, templates)) {
            return;
        }
        if (page == 1) {
            items = templates;
            notifyDataSetChanged();
        } else {
            int start = items.size();
            items.addAll(templates);
            notifyItemRangeInserted(start, templates.size());
        }
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 1000 for "16:9", 1001 for any other ratio, and 1002 for positions past the end.
        // onCreateViewHolder maps these to the normal layout, the special layout and the footer.
        if (position < items.size()) {
            return "16:9".equals(items.get(position).lengthWidthRatio) ? 1000 : 1001;
        }

        return 1002;
    }

    /**
     * Splits the text at the first colon, treating the left side as height and the right side as
     * width, and returns {width, height}. For example, "3:4" gives h = 3, w = 4 and returns {4,
     * 3}. A missing or leading colon, a non-numeric side, or a non-positive value gives {0, 0}.
     */
    public static int[] parseScaleColon(String scale) {
        int[] scaleValue = new int[2];
        scaleValue[0] = 0;
        scaleValue[1] = 0;
        int h = 0;
        int w = 0;
        if(!TextUtils.isEmpty(scale)) {
            final int pos = scale.indexOf(":");
            if (pos > 0 && pos < scale.length()) {
                String heightText = scale.substring(0, pos);
                String widthText = scale.substring(pos+1);
                Log.d("vision_tag", "scale, h = " + heightText + " w = " + widthText);
                if(IntentUtils.isNumeric(heightText)){
                    h = Integer.valueOf(heightText);
                }
                if(IntentUtils.isNumeric(widthText)){
                    w = Integer.valueOf(widthText);
                }
            }

            if (h > 0 && w > 0) {
                scaleValue[0] = w;
                scaleValue[1] = h;
                return scaleValue;
            }
        }
        return scaleValue;
    }


    /**
     * Works like parseScaleColon but splits at the first "r": "9r16" gives h = 9, w = 16 and
     * returns {16, 9}, and anything unparseable gives {0, 0}.
     */
    public static int[] parseScaleR(String scale) {
        int[] scaleValue = new int[2];
        scaleValue[0] = 0;
        scaleValue[1] = 0;
        int h = 0;
        int w = 0;
        if(!TextUtils.isEmpty(scale)) {
            final int pos = scale.indexOf("r");
            if (pos > 0 && pos < scale.length()) {
                String heightText = scale.substring(0, pos);
                String widthText = scale.substring(pos+1);
                Log.d("vision_tag", "scale, h = " + heightText + " w = " + widthText);
                if(IntentUtils.isNumeric(heightText)){
                    h = Integer.valueOf(heightText);
                }
                if(IntentUtils.isNumeric(widthText)){
                    w = Integer.valueOf(widthText);
                }
            }

            if (h > 0 && w > 0) {
                scaleValue[0] = w;
                scaleValue[1] = h;
                return scaleValue;
            }
        }
        return scaleValue;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The context comes from the parent each time a holder is created.
        context = parent.getContext();
        if (viewType == 1000) { // 16:9
            View itemView = LayoutInflater.from(context).inflate(R.layout.template_item_layout, parent, false);
            return new ItemViewHolder(itemView);
        } else if (viewType == 1001) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.template_item_layout_special, parent, false);
            return new ItemViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(context).inflate(R.layout.template_footer_layout, parent, false);
            return new FooterViewHolder(itemView);
        }
    }
}
