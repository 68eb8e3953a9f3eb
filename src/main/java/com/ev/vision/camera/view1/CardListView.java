/*
 * Hosts the template carousel, its title, a category chooser and a take button, and relays the
 * selection to its listeners. The constructor wires a BottomCarousel to the BannerRecyclerView,
 * creates a CardAdapter that reports back to this view, and loads the "dafault_id" channel;
 * choosing a category loads that tab's channel. Each load may call back twice, first with local
 * data and then with server data. Selection lives in static fields that CardAdapter reads, and
 * onBottomSelected fires once for each newly selected id whose big bitmap is ready.
 */
package com.ev.vision.camera.view1;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.ev.hooahapp.R;
import com.ev.vision.analytics.EventTracker;
import com.ev.vision.camera.ChannelCache;
import com.ev.vision.model.Template;
import com.ev.vision.model.TemplateCategory;
import com.ev.vision.util.DisplayUtils;
import com.ev.vision.widget.CameraTemplateChooser;
import com.ev.vision.widget.HorizontalEdgeSpacingDecoration;

import java.util.ArrayList;
import java.util.List;

public class CardListView extends RelativeLayout implements CardAdapter.ItemListener {
	BottomCarousel bannerHelper = null;
	private BannerRecyclerView recyclerView;
	private CardAdapter adapter;
	CameraTemplateChooser categoryChooser;
	private TextView titleView;

	private Context context;

	/**
	 * Static, so every CardListView and CardAdapter share one selection.
	 */
	public static int selectedPosition;
	public static Template selectedTemplate;

	private float bigItemRatio = 4.46875f;
	private float smallItemRatio = 1.15625f;

	private List<Template> templates;

	private View takeView;
	private BottomListener bottomListener;
	private TakeListener takeListener;
	/**
	 * Id last passed to bottomListener; repeated reports of the same template don't fire again.
	 */
	private String lastTemplateId;

	public CardListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		templates = new ArrayList<Template>();
		this.context = context;

		inflate(context, R.layout.camera_bottom_list, this);
		titleView = this.findViewById(R.id.camera_bottom_title);
		recyclerView = this.findViewById(R.id.recyclerView);

		categoryChooser = this.findViewById(R.id.bottom_list_category);

		LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);

		recyclerView.setLayoutManager(layoutManager);
		recyclerView.addItemDecoration(new HorizontalEdgeSpacingDecoration());

		bannerHelper = new BottomCarousel();
		// 绑定轮播辅助类：滚动监听、初始位置与对齐
		if (recyclerView != null) {
			bannerHelper.recyclerView = recyclerView;
			bannerHelper.context = recyclerView.getContext();
			recyclerView.addOnScrollListener(new BottomCarouselScrollListener(bannerHelper));
			// Starts the carousel at position 0, and every load resets it there.
			bannerHelper.restorePosition(0);
			bannerHelper.snapHelper.attachToRecyclerView(recyclerView);
		}
		adapter = new CardAdapter(bannerHelper);

		adapter.listener = this;
		recyclerView.setAdapter(adapter);

		// The callback can run inside this call with cached or built-in data, so the adapter,
		// carousel and chooser must be assigned before this line.
		loadChannel("dafault_id");

		categoryChooser.setCategoryListener(new CameraTemplateChooser.CategoryListener() {
			@Override
			public void onCategorySelected(int index) {
				Log.d("vision_tag", "onCategoryChoose, index = " + index + " size = " + ChannelCache.channelTabs.size());
				// Until the default reply arrives, tabs may be the saved ones or empty, so an
				// out-of-range index is ignored.
				if (index < ChannelCache.channelTabs.size()) {
					TemplateCategory channel = ChannelCache.channelTabs.get(index);
					loadChannel(channel.channelId);
				}
			}
		});

		takeView = findViewById(R.id.camera_take_view);
		takeView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (takeListener != null){
					takeListener.onTake();
				}
			}
		});

		Log.d("vision_tag", "screen w = " + DisplayUtils.getScreenWidth());
	}

	private void loadChannel(final String channel){
		ChannelCache.getInstance().loadTemplates(channel, new ChannelCache.ChannelCallback(channel) {
			@Override
			public void onLoaded(List<Template> templates) {
				Log.d("vision_tag", "cardlist data = " + templates.size() + 0);
				// Refreshes the count on every load, picking up tabs that came with the
				// default-channel reply.
				categoryChooser.setTotalCategory(ChannelCache.channelTabs.size()); // 显示

				setDataList(templates);
				if (bannerHelper != null){
					bannerHelper.restorePosition(0);
				}
			}
		});
	}

	final void setDataList(List<Template> templates){
		Log.d("vision_tag", "setSourceList " + templates.size());
		// Empty lists and lists that isSameTemplates finds equal are ignored, so an unchanged
		// server reply keeps the current items. Resetting hasCentered lets item 0 announce itself
		// again.
		if (templates != null && templates.size() != 0 && !ChannelCache.isSameTemplates(adapter.templates, templates)) {
			ChannelCache.copyTemplates(adapter.templates, templates);
			adapter.hasCentered = false;
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemCentered(Template template, int position) {
		if (template.equals(selectedTemplate)) return;

		this.selectedTemplate = template;
		this.selectedPosition = position;

		// An empty title hides the title view.
		if (!TextUtils.isEmpty(template.title)){
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(template.title);
		}else{
			titleView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemClicked(final Template template, int position) {
		// Acts only when the template is the selected one by id, its big bitmap is still held, its
		// id differs from the last one reported, and a listener is set. Reselecting an id after
		// another one reports it again.
		if (template != null && selectedTemplate != null && template.templateId != null
				&& template.templateId.equals(selectedTemplate.templateId)
				&& template.bitmapRef != null && template.bitmapRef.get() != null
				&& !template.templateId.equals(lastTemplateId) && bottomListener != null) {
			lastTemplateId = template.templateId;

			// Runs later on the UI thread, after the current bind or scroll callback has returned.
			post(new Runnable() {
				@Override
				public void run() {
					bottomListener.onBottomSelected(template);
				}
			});

			// The analytics event is sent once per reported selection, with position, id and title
			// as strings.
			Bundle bundle = new Bundle();
			bundle.putString("param_template_to_pos", String.valueOf(position));
			bundle.putString("param_template_id", template.templateId);
			bundle.putString("param_template_title", template.title);
			EventTracker.trackEvent("event_camera_tamplate", bundle);
		}

	}

	@Override
	public void onTakeClicked(){
		if (takeListener != null){
			takeListener.onTake();
		}
	}

	public void setOnBottomListener(BottomListener listener){
		bottomListener = listener;
	}

	public void setOnTakeListener(TakeListener listener){
		takeListener = listener;
	}

	public interface TakeListener{
		void onTake();
	}

	public interface BottomListener{
		void onBottomSelected(Template template);
	}

}
