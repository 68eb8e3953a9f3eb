/*
 * Binds templates to round thumbnails in the bottom carousel and reports which one is centred and
 * when its big image is ready. Built-in ids use bundled drawables decoded locally; other templates
 * load the round image with Glide and the big image through ImageLoader. Taps, centerItemAt and
 * BottomCarousel's onPositionSelected all go through centerItem, which scrolls, calls
 * onItemCentered, then calls onItemClicked once the template's weak reference holds a big bitmap.
 * CardListView fills templates and sets itself as listener; CardListView.selectedTemplate is the
 * shared selection.
 */
package com.ev.vision.camera.view1;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ev.hooahapp.R;
import com.ev.vision.camera.ChannelCache;
import com.ev.vision.model.Template;
import com.ev.vision.util.AppGlobals;
import com.ev.vision.util.ImageLoader;
import com.ev.vision.util.LoadCallbackListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

final class CardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements BottomCarousel.OnPositionListener {
	private BottomCarousel bannerHelper;
	Context context;

	ItemListener listener;
	List<Template> templates;
	/**
	 * Stops item 0 from announcing itself as centred on every rebind; CardListView resets it
	 * whenever the list changes.
	 */
	boolean hasCentered;

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
		TemplateViewHolder holder = (TemplateViewHolder) vh;
		final Template template = templates.get(position);

		// A new list gets a title and a selection from item 0 without any scroll.
		if (position == 0 && listener != null && !hasCentered) {
			listener.onItemCentered(template, position);
			hasCentered = true;
		}

		// Copies the drawable ids from the built-in list, so cached or server copies of built-in
		// ids still get bundled images. A roundImageRes of 0 means there is no round image.
		if (ChannelCache.isBuiltInTemplateId(template.templateId)){

			holder.titleView.setText("1 " + position + "");


			ChannelCache.getInstance();
			Template temp = ChannelCache.findTemplate(template.templateId);
			if (temp != null){
				template.roundImageRes = temp.roundImageRes;
				template.bigImageRes = temp.bigImageRes;
			}


			if (template.roundImageRes != 0){
				holder.imageView.setImageBitmap(ImageLoader.decodeResource(template.roundImageRes));
			}

			// This fires before the big bitmap is set below, so CardListView ignores it unless
			// bitmapRef already holds a bitmap.
			if (listener != null && position == 0){
				listener.onItemClicked(template, position);
			}
		}else{

			holder.titleView.setText("0 " + position + "");
			Context loadContext = this.context;
			String url = template.roundImage;
			ImageLoader.LoadCallback callback = new ImageLoader.LoadCallback(template.roundImage) {
				@Override
				public void onComplete() {
					super.onComplete();
				}
			};
			if (!TextUtils.isEmpty(url)) {
				if (loadContext == null) {
					loadContext = AppGlobals.appContext;
				}
				// Activity 已销毁时不再加载
				if (!(loadContext instanceof Activity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && ((Activity) loadContext).isDestroyed())) {
					try {
						RequestOptions options = RequestOptions.circleCropTransform();
						Glide.with(loadContext).load(url).apply(options).placeholder(R.drawable.camera_list_default)
								.error(R.drawable.camera_list_default).listener(new LoadCallbackListener(callback)).into(holder.imageView);
					} catch (Exception e) {
						Log.d("vision_tag", "glide load error, " + e.getMessage());
					}
				}
			}
			Log.d("vision_tag", "small img = " + template.roundImage + " pos = " + position + " id = " + template.templateId);
		}

		// Every bind reports a click once the big bitmap is available, but CardListView acts only
		// for the selected template, so binding other cards does nothing there.
		if (ChannelCache.isBuiltInTemplateId(template.templateId)){
			// The weak reference lets the bitmap be collected; once it is cleared, the next bind
			// or centring decodes or downloads it again.
			template.bitmapRef = new WeakReference<>(ImageLoader.decodeResource(template.bigImageRes));
			listener.onItemClicked(template, position);
		}else if (template.bitmapRef == null || template.bitmapRef.get() == null) {
			Log.d("vision_tag", "big img = " + template.bigImage);
			loadBigImage(template, position);
		} else {
			listener.onItemClicked(template, position);
		}

		holder.imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on an unselected card centres it; a tap on the selected card, matched by
				// id, goes to onTakeClicked.
				if (listener != null && !template.isSameId(CardListView.selectedTemplate)){
					centerItem(template, position);
				}else if(listener != null &&template.isSameId(CardListView.selectedTemplate)){
					listener.onTakeClicked();
				}
			}
		});
	}

	public CardAdapter(BottomCarousel bannerHelper) {
		super();
		templates = new ArrayList<Template>();

		this.bannerHelper = bannerHelper;
		// Settled scrolls reach onPositionSelected through this registration.
		this.bannerHelper.listener = this;
	}


	@Override
	public final int getItemCount() {
		return templates == null ? 0 : templates.size();
	}


	public final class TemplateViewHolder extends RecyclerView.ViewHolder {
		final ImageView imageView;
		private final View rootView;
		final TextView titleView;

		public TemplateViewHolder(View view) {
			super(view);
			this.rootView = view.findViewById(R.id.camera_template_item_root);
			this.imageView = view.findViewById(R.id.camera_template_item_img);

			titleView = view.findViewById(R.id.test_title);
			// The text set in onBindViewHolder, "1 " or "0 " plus the position, is never shown.
			titleView.setVisibility(View.GONE);

			// Items start at 80% scale.
			rootView.setScaleY(0.8f);
			rootView.setScaleX(0.8f);
		}
	}

	public final void centerItemAt(final int pos){

		if (pos < templates.size()){
			final Template t = templates.get(pos);
			if (t != null){
				centerItem(t, pos);
			}
		}
	}

	final void centerItem(final Template template, final int pos){
		if (templates == null || pos >= templates.size()) return;
		// Does nothing when no listener is set or the template is already selected.
		if (listener != null && !template.equals(CardListView.selectedTemplate)){

			// Centring any position but 0 marks hasCentered, so a rebind of item 0 doesn't
			// re-announce it.
			if (pos != 0){
				hasCentered = true;
			}

			bannerHelper.scrollToPosition(pos);

			Log.d("vision_tag", "onItemcenter anchorSpecialAnchor");

			listener.onItemCentered(template, pos);

			// The big bitmap comes from one already held, else a decoded built-in drawable, else a
			// download whose completion reports the click.
			if (template.bitmapRef != null && template.bitmapRef.get() != null) {
				listener.onItemClicked(template, pos);
			} else if (ChannelCache.isBuiltInTemplateId(template.templateId)) {
				template.bitmapRef = new WeakReference<>(ImageLoader.decodeResource(template.bigImageRes));
				listener.onItemClicked(template, pos);
			} else {
				loadBigImage(template, pos);
			}
		}
	}


	/**
	 * ImageLoader loads bigImage into the template; on completion the click is reported, and
	 * CardListView then checks whether bitmapRef holds a bitmap.
	 */
	private void loadBigImage(final Template template, final int position) {
		ImageLoader.loadImageIntoTarget(this.context, template.bigImage,
				template, new ImageLoader.LoadCallback(template.bigImage) {
					@Override
					public void onComplete() {
						super.onComplete();

						if (listener != null) {
							listener.onItemClicked(template, position);
						}
					}
				});
	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Stores the parent's context, which the later image loads use.
		this.context = parent.getContext();
		View itemView = LayoutInflater.from(this.context).inflate(R.layout.camera_template_item, parent, false);
		return new TemplateViewHolder(itemView);
	}

	@Override
	public final void onPositionSelected(int position) {
		Log.d("vision_tag", "onStateIdle ---" + position);
		// Re-centres only when the settled position differs from the current selection.
		Template template = templates.get(position);
		if (listener != null && !template.equals(CardListView.selectedTemplate)){
			centerItem(template, position);
		}
	}

	public interface ItemListener {
		void onItemCentered(Template item, int position);

		void onItemClicked(Template item, int position);

		void onTakeClicked();
	}
}
