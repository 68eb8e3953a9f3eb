/*
 * Holds usage data for one cached item and converts it to and from JSON. Sorting goes by sortTime;
 * equality and hashing go by itemId.
 */
package com.ev.vision.model;

import android.text.TextUtils;

import org.json.JSONObject;

public final class CacheItem implements Comparable {
    public String itemId;
    public String path;
    public long downloadTime; // download time
    public long lastUseTime;
    public int useCount;
    public long sortTime; // when sort the cache list use this field

    @Override
    public final int compareTo(Object o) {
        // Orders by sortTime ascending, so sorting puts the smallest sortTime first. Passing
        // anything but a CacheItem throws ClassCastException.
        CacheItem model = (CacheItem)o;
        if(this.sortTime == model.sortTime) {
            return 0; // 相等的
        } else if(this.sortTime > model.sortTime) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * 解析json对象
     * @param jsonObject json对象
     * @return CacheItem对象
     */
    public static CacheItem fromJson(JSONObject jsonObject) {
        // Only id, downloadTime, lastUseTime and useCount are read, so path and sortTime keep
        // their defaults. Missing keys give "" or 0, and a null jsonObject leaves every field at
        // its default.
        CacheItem item = new CacheItem();

        if(jsonObject != null) {
            try {
                item.itemId = jsonObject.optString("id");
                item.downloadTime = jsonObject.optLong("downloadTime");
                item.lastUseTime = jsonObject.optLong("lastUseTime");
                item.useCount = jsonObject.optInt("useCount");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return item;
    }

    public static JSONObject toJson(CacheItem item) {
        // Writes the same four fields fromJson reads, so path and sortTime do not survive a round
        // trip. A null item makes the first put throw; that is caught, giving an empty object.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", item.itemId);
            jsonObject.put("downloadTime", item.downloadTime);
            jsonObject.put("lastUseTime", item.lastUseTime);
            jsonObject.put("useCount", item.useCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }


    @Override
    public final boolean equals(Object obj) {
        if (obj != null && obj instanceof CacheItem) {
            final CacheItem o = (CacheItem) obj;
            // Items whose itemId is null or empty equal no item, not even one with the same empty
            // id.
            if (!TextUtils.isEmpty(itemId) && !TextUtils.isEmpty(o.itemId) && itemId.equals(o.itemId)) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Equal items share their itemId.
        return itemId == null ? 0 : itemId.hashCode();
    }

}
