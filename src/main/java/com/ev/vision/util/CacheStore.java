/*
 * Persists the list of CacheItem records as one JSON array string through PrefsUtils (file
 * "hooah_file", key "cache_management_file"). Every save reads the whole array, updates it in
 * memory and writes it all back.
 */
package com.ev.vision.util;

import android.text.TextUtils;

import com.ev.vision.model.CacheItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public final class CacheStore {
    public static void save(CacheItem fileCacheItem) {
        List<CacheItem> list = load();
        if (list == null) {
            list = new ArrayList();
        }
        int position = -1;
        int size = list.size();
        // Only the first entry equal to the new item by CacheItem.equals is replaced, and it keeps
        // its position; with no match the item is appended at the end.
        for (int i = 0; i < size; i++) {
            if (list.get(i).equals(fileCacheItem)) {
                position = i;
                break;
            }
        }
        if (position == -1) {
            list.add(fileCacheItem);
        } else {
            list.set(position, fileCacheItem);
        }
        PrefsUtils.saveString("hooah_file", "cache_management_file", toJsonArray(list).toString());
    }

    public static List<CacheItem> load() {
        String cached = PrefsUtils.getString("hooah_file", "cache_management_file");
        // A missing or empty value, or text that is not a JSON array, gives an empty list, so
        // callers never receive null.
        if (!TextUtils.isEmpty(cached)) {
            try {
                return fromJsonArray(new JSONArray(cached));
            } catch (Exception e) {
            }
        }
        return new ArrayList();
    }

    private static JSONArray toJsonArray(List<CacheItem> list) {
        JSONArray jsonArray = new JSONArray();
        if (list != null && list.size() > 0) {
            for (CacheItem item : list) {
                jsonArray.put(CacheItem.toJson(item));
            }
        }
        return jsonArray;
    }

    private static List<CacheItem> fromJsonArray(JSONArray jsonArray) {
        List<CacheItem> arrayList = new ArrayList();
        try {
            int length = jsonArray.length();
            // If an element fails to parse, the loop stops there and only the items read before it
            // are returned.
            for (int i = 0; i < length; i++) {
                arrayList.add(CacheItem.fromJson(jsonArray.getJSONObject(i)));
            }
        } catch (Exception e) {
        }
        return arrayList;
    }
}
