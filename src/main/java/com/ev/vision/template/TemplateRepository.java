/*
 * Loads video templates and channel tabs from the server and caches them as JSON strings in
 * preferences. fetchTemplates requests one page of a channel, replaces the static tabs list when
 * channel "1" is fetched, and stores page 1 of each channel under a per-channel key. It delivers
 * results or failure on the main thread. loadCachedChannel, getCachedTemplates and findTemplate
 * read those caches back, and the constructor, reached through getInstance, seeds tabs from the
 * cache. fetchTemplateDetail loads one template's full info and calls its listener directly,
 * without posting to the main thread.
 */
package com.ev.vision.template;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.ev.vision.model.Template;
import com.ev.vision.model.TemplateCategory;
import com.ev.vision.util.HttpClient;
import com.ev.vision.util.PrefsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TemplateRepository {

    public interface OnTemplateLoadedListener {
        void onTemplateLoaded(Template template);
    }


    public static abstract class TemplateListCallback {

        /**
         * Carried with the callback so the caller can tell which channel a result belongs to.
         * fetchTemplates itself does not read it.
         */
        public String channelId = "";

        public abstract void onSuccess(List<Template> templates, int pageNo, boolean hasMore);

        public abstract void onFailure();

        public TemplateListCallback(String channelId) {
            this.channelId = channelId;
        }
    }

    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared by all instances and replaced wholesale, by a channel "1" fetch or by the cache in
     * the constructor, so a reference taken earlier keeps the old list.
     */
    public static List<TemplateCategory> tabs = new ArrayList<>();
    private static TemplateRepository instance;

    /**
     * A missing or unparsable cache leaves tabs as it was, which is an empty list on first use.
     */
    public TemplateRepository() {
        List<TemplateCategory> cachedTabs = loadCachedTabs();
        if (cachedTabs != null) {
            tabs = cachedTabs;
            Log.d("vision_tag", "user cache tabs " + cachedTabs.size());
        }
    }

    /**
     * Synchronized so concurrent first calls create one instance and read the tab cache once.
     */
    public static synchronized TemplateRepository getInstance() {
        if (instance == null) {
            instance = new TemplateRepository();
        }
        return instance;
    }

    /**
     * Calls onSuccess synchronously on the caller's thread, as page 1 with hasMore false. It does
     * nothing when the cache is missing or empty, so the callback may never fire.
     */
    public static void loadCachedChannel(String channelId, TemplateListCallback templateListCallback) {
        List<Template> cachedTemplate = getCachedTemplates(channelId);
        if (cachedTemplate != null && cachedTemplate.size() > 0) {
            templateListCallback.onSuccess(cachedTemplate, 1, false);
        }
    }

    /**
     * A missing data object or any parse failure is swallowed and the listener is never called.
     * Network failure is ignored too.
     */
    public final void fetchTemplateDetail(String templateId, final OnTemplateLoadedListener onTemplateLoadedListener) {
        Map hashMap = new HashMap();
        hashMap.put("template_id", templateId);
        HttpClient.enqueueGet(HttpClient.buildUrl("/Sun/Vision/get_template_allinfo", hashMap), new HttpClient.ResponseCallback() {
            @Override
            public final void onResponse(Response response) {
                try {
                    Template template = Template.fromJson(new JSONObject(response.body().string()).optJSONObject("data").optJSONObject("template_info"));
                    if (onTemplateLoadedListener != null) {
                        onTemplateLoadedListener.onTemplateLoaded(template);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public final void onFailure() {
            }
        });
    }

    /**
     * Stops at the first element that fails to parse and returns the templates read before it. A
     * null array gives an empty list.
     */
    static List<Template> parseTemplates(JSONArray array) {
        List<Template> arrayList = new ArrayList();
        if (array != null) {
            try {
                int length = array.length();
                for (int i = 0; i < length; i++) {
                    arrayList.add(Template.fromJson(array.getJSONObject(i)));
                }
            } catch (Exception e) {
            }
        }
        return arrayList;
    }

    /**
     * Follows the same partial-result rule as parseTemplates, for tab entries.
     */
    static List<TemplateCategory> parseTabs(JSONArray array) {
        List<TemplateCategory> arrayList = new ArrayList();
        if (array != null) {
            try {
                int length = array.length();
                for (int i = 0; i < length; i++) {
                    arrayList.add(TemplateCategory.fromJson(array.getJSONObject(i)));
                }
            } catch (Exception e) {
            }
        }
        return arrayList;
    }

    /**
     * pageNo is sent as a string. Only page 1 overwrites the channel cache, so later pages never
     * replace the cached first page.
     */
    public final void fetchTemplates(final String channelId, final TemplateListCallback templateListCallback, final int pageNo) {
        Map hashMap = new HashMap();
        hashMap.put("channel_id", channelId);
        hashMap.put("pageNo", String.valueOf(pageNo));
        HttpClient.enqueueGet(HttpClient.buildUrl("/Sun/Vision/video_template_list", hashMap), new HttpClient.ResponseCallback() {
            @Override
            public final void onFailure() {
                Log.d("vision_tag", "template main request failed ---");
                mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            if (templateListCallback != null) {
                                templateListCallback.onFailure();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }


            @Override
            public void onResponse(Response response) {
                Log.d("vision_tag", "temDplate request main success ---");
                try {
                    // If parsing throws, onFailure is called.
                    JSONObject data = new JSONObject(response.body().string()).getJSONObject("data");
                    // channel "1" also carries the tab list
                    if ("1".equals(channelId)) {
                        // getJSONArray throws if channels is absent, which sends a channel "1"
                        // fetch to onFailure before any templates are parsed.
                        JSONArray tabsArray = data.getJSONArray("channels");
                        tabs = parseTabs(tabsArray);
                        if (tabsArray != null) {
                            Log.d("vision_tag", "save tabs , = " + tabsArray.toString());
                            // Stored as raw JSON so loadCachedTabs can rebuild the list at the
                            // next construction.
                            PrefsUtils.saveString("hooah_file", "dynamic_cache_tabs", tabsArray.toString());
                        }
                    }

                    // Unlike channels above, a missing templates key is tolerated: parseTemplates
                    // then returns an empty list for the callback.
                    JSONArray templatesArray = data.optJSONArray("templates");
                    final List list = parseTemplates(templatesArray);
                    if (templatesArray != null && pageNo == 1) {
                        PrefsUtils.saveString("hooah_file", "dynamic_cache_channel" + channelId, templatesArray.toString());
                    }
                    // hasMore is false when the key is absent.
                    final boolean hasMore = data.optBoolean("hasMore");
                    // Delivery is posted to the main thread. Exceptions thrown by onSuccess are
                    // swallowed there, so they never reach the outer catch and never trigger
                    // onFailure.
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            try {
                                templateListCallback.onSuccess(list, pageNo, hasMore);
                            } catch (Exception e) {
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // A body without data, or not JSON, ends the fetch as a failure does.
                    onFailure();
                }
            }
        });
    }

    /**
     * Returns null, not an empty list, when nothing is cached or the string is not a JSON array.
     * Callers in this class check both null and size.
     */
    public static List<Template> getCachedTemplates(String channelId) {
        String cached = PrefsUtils.getString("hooah_file", "dynamic_cache_channel" + channelId);
        if (!TextUtils.isEmpty(cached)) {
            try {
                return parseTemplates(new JSONArray(cached));
            } catch (Exception e) {
            }
        }
        return null;
    }

    private static List<TemplateCategory> loadCachedTabs() {
        String cached = PrefsUtils.getString("hooah_file", "dynamic_cache_tabs");
        if (!TextUtils.isEmpty(cached)) {
            try {
                return parseTabs(new JSONArray(cached));
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Compares elements with equals, in order. A null on either side counts as different, so two
     * null lists are not the same.
     */
    public static boolean sameTemplates(List<Template> list, List<Template> list2) {
        if (list == null || list2 == null || list.size() != list2.size()) {
            return false;
        }
        if (list.size() == 0) {
            return true;
        }
        int i = 0;
        for (int size = list.size(); i < size; i++) {
            if (!list.get(i).equals(list2.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same rule as sameTemplates, applied to tab lists: two null lists compare as different.
     */
    public static boolean sameTabs(List<TemplateCategory> list, List<TemplateCategory> list2) {
        if (list == null || list2 == null || list.size() != list2.size()) {
            return false;
        }
        if (list.size() == 0) {
            return true;
        }
        int i = 0;
        for (int size = list.size(); i < size; i++) {
            if (!list.get(i).equals(list2.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Searches only the cached first page of the channel and returns the first match by
     * templateId, or null. A null templateId never matches.
     */
    public static Template findTemplate(String channelId, String templateId) {
        List<Template> cachedTemplates = getCachedTemplates(channelId);
        if (cachedTemplates != null && cachedTemplates.size() > 0) {
            for (Template template : cachedTemplates) {
                if (template.templateId != null && template.templateId.equals(templateId)) {
                    return template;
                }
            }
        }
        return null;
    }
}
