/*
 * Supplies the template list for each channel: it answers at once from memory, saved preferences
 * or a built-in set, then refreshes the list from the server. loadTemplates delivers the fastest
 * list it has, queues the callback in pendingCallbacks and starts at most one request per channel.
 * requestTemplates parses the reply, stores it in channelTemplates and in preferences, then posts
 * to the main thread to call and drop the matching callbacks. A "dafault_id" reply also carries
 * the channel tabs, which replace channelTabs and start prefetches of the other tabs.
 */
package com.ev.vision.camera;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.ev.hooahapp.R;
import com.ev.vision.model.Template;
import com.ev.vision.model.TemplateCategory;
import com.ev.vision.util.AppGlobals;
import com.ev.vision.util.HttpClient;
import com.ev.vision.util.PrefsUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChannelCache {
	private static ChannelCache instance;

	/**
	 * Built-in templates, filled lazily by loadDefaultTemplates and then reused by the default
	 * fallback and by findTemplate.
	 */
	public static List<Template> templates;

	/**
	 * Callbacks waiting for a server reply, matched by channelId; most have already been called
	 * once with local data.
	 */
	private List<ChannelCallback> pendingCallbacks;
	private Handler mainHandler;

	/**
	 * The arrays bigImageIds, roundImageIds, titleIds, templateIds and templateChannelIds run in
	 * parallel: entry i of each describes built-in template i, so all must keep seven entries in
	 * the same order.
	 */
	private static final int[] bigImageIds = new int[]{
			R.drawable.local_big_0,
			R.drawable.local_big_1,
			R.drawable.local_big_2,
			R.drawable.local_big_3,
			R.drawable.local_big_4,
			R.drawable.local_big_5,
			R.drawable.local_big_6,
	};

	private static final int[] roundImageIds = new int[]{
			R.drawable.local_round_0,
			R.drawable.local_round_1,
			R.drawable.local_round_2,
			R.drawable.local_round_3,
			R.drawable.local_round_4,
			R.drawable.local_round_5,
			R.drawable.local_round_6,
	};

	private static final int[] titleIds = new int[]{
			R.string.local_title_0,
			R.string.local_title_1,
			R.string.local_title_2,
			R.string.local_title_3,
			R.string.local_title_4,
			R.string.local_title_5,
			R.string.local_title_6,
	};

	private static final String[] templateIds = new String[]{"8", "198", "211", "207", "297", "161", "173"};
	private static final String[] templateChannelIds = new String[]{"1", "1", "1", "2", "5", "3", "4"};

	// Written from the network thread and read on the main thread.
	public static volatile List<TemplateCategory> channelTabs = new ArrayList<TemplateCategory>();
	/**
	 * Server results keyed by the requested id, including "dafault_id"; once a key is present,
	 * loadTemplates answers from it and sends no further request.
	 */
	public static Map<String, List<Template>> channelTemplates = Collections.synchronizedMap(new HashMap<String, List<Template>>());

	/**
	 * Restores the tabs saved from the last default-channel reply, so the chooser has a count
	 * before the network answers; with nothing saved, channelTabs stays empty.
	 */
	public ChannelCache() {
		pendingCallbacks = new ArrayList<ChannelCallback>();

		mainHandler = new Handler(Looper.getMainLooper());

		List<TemplateCategory> tabs = loadCachedChannels();
		if (tabs != null) {
			channelTabs = tabs;
			Log.d("vision_tag", "user cache tabs " + tabs.size());
		}
	}

	public synchronized static ChannelCache getInstance() {
		if (instance == null) instance = new ChannelCache();
		return instance;
	}


	/**
	 * roundImageRes and bigImageRes hold the round and big drawable resource ids, which CardAdapter
	 * decodes.
	 */
	private static List<Template> loadDefaultTemplates() {
		// Built only while empty, and needs AppGlobals.appContext to resolve the titles.
		if (templates == null || templates.size() == 0){
			templates = new ArrayList<Template>();

			for (int i = 0; i < 7; i++) {
				Template template = new Template();
				template.enabled = true;

				template.templateId = templateIds[i];
				template.channelId = templateChannelIds[i];
				template.title =  AppGlobals.appContext.getResources().getString(titleIds[i]);

				template.roundImageRes = roundImageIds[i];
				template.bigImageRes = bigImageIds[i];
				templates.add(template);
			}
		}
		return templates;
	}

	/**
	 * Calls the callback synchronously with the in-memory server list, else the saved list, else
	 * the built-in templates for the channel. Only the in-memory case returns without contacting
	 * the server, so in the other cases onLoaded may run a second time with server data.
	 */
	public void loadTemplates(String channel, ChannelCallback callback) {

		if (channelTemplates.containsKey(channel)) {
			callback.onLoaded(channelTemplates.get(channel));

			Log.d("vision_tag", "data map has , channel id = " + channel);
			return;
		} else {
			List<Template> templates = loadCachedTemplates(channel);
			if (templates != null && templates.size() > 0) {
				callback.onLoaded(templates);
				Log.d("vision_tag", "use chache, channel id = " + channel);
			} else {
				loadDefaultTemplates();
				List<Template> datas = new ArrayList<Template>();

				// An empty channel delivers an empty list.
				if (!TextUtils.isEmpty(channel)) {
					// 默认频道优先使用第一个分类
					String targetChannel = channel;
					// Example: if the first saved tab has channelId "1", the default channel shows
					// built-ins 0 to 2 (ids "8", "198", "211"); with no tabs it shows all seven.
					if ("dafault_id".equals(channel) && channelTabs != null && channelTabs.size() > 0){
						targetChannel = channelTabs.get(0).channelId;
					}

					if ("dafault_id".equals(targetChannel)) {

						datas = loadDefaultTemplates();
					} else {
						for (Template template : ChannelCache.templates) {
							if (targetChannel.equals(template.channelId)) {
								datas.add(template);
							}
						}
					}
				}

				callback.onLoaded(datas);
			}
		}


		// 同一频道已有请求在进行时只登记回调，不重复请求
		if (pendingCallbacks.size() > 0) {
			// Only the first pending entry for this channel is checked. The same index means the
			// caller is already queued; otherwise the new callback joins the in-flight request,
			// and no second request is sent either way. CardListView leaves index at 0, so its
			// repeat loads of a pending channel get only the local answer.
			for (ChannelCallback cb : pendingCallbacks) {
				if (cb.channelId.equals(channel)) {
					if (cb.index == callback.index){
						return;
					}

					pendingCallbacks.add(callback);
					return;
				}
			}
		}

		pendingCallbacks.add(callback);
		requestTemplates(channel);
	}

	/**
	 * For "dafault_id" no channel_id is sent, and the reply's channels array is read too. The
	 * reply arrives off the main thread, so pending callbacks are handled through mainHandler.
	 */
	private void requestTemplates(final String channelId) {
		Map<String, String> params = new HashMap<String, String>();
		if (!"dafault_id".equals(channelId)){
			params.put("channel_id", channelId);
		}

		HttpClient.enqueueGet(HttpClient.buildUrl("/Sun/Vision/channel_template_list", params), new HttpClient.ResponseCallback() {
			@Override
			public void onResponse(Response response) {
				Log.d("vision_tag", "temDplate request main success ---" );
				try {
					String result = response.body().string();
					JSONObject jsonObject = new JSONObject(result);
					// getJSONObject throws on a missing data object, which sends the reply to
					// onFailure.
					JSONObject dataObj = jsonObject.getJSONObject("data");
					if ("dafault_id".equals(channelId)) {
						JSONArray channelArray = dataObj.getJSONArray("channels");
						channelTabs = parseChannels(channelArray);
						if (channelArray != null) {
							Log.d("vision_tag", "save tabs " + ", = " + channelArray.toString());
							PrefsUtils.saveString("hooah_file", "cache_tabs", channelArray.toString());
						}

						// 预先拉取其余分类的模板
						if (channelTabs != null && channelTabs.size() > 1){
							// Starts at 1; these replies fill channelTemplates and preferences,
							// but they reach no view unless one queued a callback for that
							// channel.
							for(int i = 1; i <channelTabs.size(); i++){
								String channel = channelTabs.get(i).channelId;
								if (!TextUtils.isEmpty(channel) && !channelTemplates.containsKey(channel)) {
									requestTemplates(channel);
								}
							}
						}
					}

					// A missing templates key gives null, which parses to an empty list that is
					// still stored, so later loads of the channel get that empty list from memory.
					JSONArray templateArray = dataObj.optJSONArray("templates");
					final List<Template> retList = parseTemplates(templateArray);

					channelTemplates.put(channelId, retList);

					if (templateArray != null) {
						PrefsUtils.saveString("hooah_file", "cache_channel" + channelId, templateArray.toString());
					}

					// pendingCallbacks is only touched on the main thread, where loadTemplates adds
					// to it. Callbacks run there and are removed only after they have run.
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							// Matches are collected first so that removal doesn't disturb the
							// iteration, and all of them receive the same retList instance.
							final List<ChannelCallback> callbackHits = new ArrayList<ChannelCallback>();
							for (ChannelCallback callback : pendingCallbacks) {
								if (callback.channelId != null) {
									if (callback.channelId.equals(channelId)) {
										callbackHits.add(callback);
									}
								}
							}

							if (callbackHits.size() > 0) {
								try {
									for (ChannelCallback cb : callbackHits) {
										cb.onLoaded(retList);
									}
									pendingCallbacks.removeAll(callbackHits);

								} catch (Exception e) {
								}
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					// A body without data, or not JSON, ends the request as a failure does.
					onFailure();
				}
			}

			@Override
			public void onFailure() {
				Log.d("vision_tag", "template main request failed ---" );
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// Matching callbacks are removed without being called, so each keeps the
						// local list it already got, and a later loadTemplates can send a fresh
						// request.
						final List<ChannelCallback> callbackHits = new ArrayList<ChannelCallback>();
						for (ChannelCallback callback : pendingCallbacks) {
							if (callback.channelId != null) {
								if (callback.channelId.equals(channelId)) {
									callbackHits.add(callback);
								}
							}
						}

						if (callbackHits.size() > 0) {
							pendingCallbacks.removeAll(callbackHits);
						}
					}
				});
			}
		});
	}


	/**
	 * Compares by string equality against the seven built-in ids; a null id returns false.
	 */
	public static boolean isBuiltInTemplateId(String id) {
		for (String single : templateIds) {
			if (single.equals(id)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Replaces target's contents with the same Template objects from src, in order; a null list on
	 * either side leaves target untouched.
	 */
	public static void copyTemplates(List<Template> target, List<Template> src) {
		if (target == null || src == null) return;

		target.clear();
		for (Template t : src) {
			target.add(t);
		}
	}

	/**
	 * A malformed entry stops parsing and returns the templates read before it.
	 */
	private static List<Template> parseTemplates(JSONArray jsonArray) {
		List<Template> retList = new ArrayList<Template>();
		if (jsonArray != null) {
			try {
				int len = jsonArray.length();
				for (int i = 0; i < len; i++) {
					JSONObject itemObj = jsonArray.getJSONObject(i);
					Template t = Template.fromJson(itemObj);
					retList.add(t);
				}
			} catch (Exception e) {
			}
		}
		return retList;
	}

	private static List<TemplateCategory> parseChannels(JSONArray jsonArray) {
		List<TemplateCategory> retList = new ArrayList<TemplateCategory>();
		if (jsonArray != null) {
			try {
				int len = jsonArray.length();
				for (int i = 0; i < len; i++) {
					JSONObject itemObj = jsonArray.getJSONObject(i);
					TemplateCategory ch = TemplateCategory.fromJson(itemObj);
					retList.add(ch);
				}
			} catch (Exception e) {
			}
		}
		return retList;
	}

	/**
	 * Returns null when nothing is saved or the saved text is not a JSON array; loadTemplates
	 * treats null and empty alike.
	 */
	private static List<Template> loadCachedTemplates(String id) {
		String cache = PrefsUtils.getString("hooah_file", "cache_channel" + id);
		if (!TextUtils.isEmpty(cache)) {
			try {
				JSONArray jsonArray = new JSONArray(cache);
				return parseTemplates(jsonArray);
			} catch (Exception e) {
			}
		}
		return null;
	}

	private static List<TemplateCategory> loadCachedChannels() {
		String cache = PrefsUtils.getString("hooah_file", "cache_tabs");
		if (!TextUtils.isEmpty(cache)){
			try{
				JSONArray jsonArray = new JSONArray(cache);
				return parseChannels(jsonArray);
			}catch (Exception e){

			}
		}
		return null;
	}

	/**
	 * Compares position by position on templateId and smallImage; a null in first counts as a
	 * difference. Example: [8/a, 198/b] against [8/a, 198/c] returns false at index 1. Two empty
	 * lists are equal, a null list never is.
	 */
	public static boolean isSameTemplates(List<Template> first, List<Template> sec){
		if (first != null && sec != null && first.size() == sec.size()){
			if (first.size() == 0){
				return true;
			}

			final int size = first.size();
			for(int i = 0;i < size;i++){
				Template firstT = first.get(i);
				Template secT = sec.get(i);
				if (firstT.templateId != null && firstT.templateId.equals(secT.templateId)) {
					if (firstT.smallImage != null && firstT.smallImage.equals(secT.smallImage)){
						continue;
					}
				}

				// 有一个不相同就可以返回了 不需要全部遍历
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Searches only the built-in templates, building them first if needed, so server ids return
	 * null.
	 */
	public static Template findTemplate(String id){

		loadDefaultTemplates();
		if (templates != null && templates.size() > 0){
			for(Template temp: templates){
				if (temp.templateId.equals(id)){
					return temp;
				}
			}

			return null;
		}

		return null;
	}

	/**
	 * channelId picks which server reply completes the callback; index tells apart callers of one
	 * channel when pending callbacks are deduplicated.
	 */
	public static abstract class ChannelCallback {
		public String channelId = "";
		public int index = 0;

		public ChannelCallback(String channelId) {
			this.channelId = channelId;
		}

		public abstract void onLoaded(List<Template> templates);
	}

}
