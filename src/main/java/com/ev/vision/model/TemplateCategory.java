package com.ev.vision.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 模板类别
 */
public final class TemplateCategory {
    public String channelId; // id
    public String title; // 类别名称
    public String type;

    /**
     * A null object leaves every field null. Missing keys become empty strings through optString.
     */
    public static TemplateCategory fromJson(JSONObject jsonObject) {
        TemplateCategory category = new TemplateCategory();
        if(jsonObject != null) {
            category.channelId = jsonObject.optString("id");
            category.title = jsonObject.optString("title");
            category.type = jsonObject.optString("type");
        }
        return category;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj != null && obj instanceof TemplateCategory) {
            final TemplateCategory o = (TemplateCategory) obj;
            // Only channelId and title are compared, each only when non-empty on this side. An
            // empty field here matches any value on the other.
            if (!TextUtils.isEmpty(channelId) && !channelId.equals(o.channelId)) {
                return false;
            }

            if (!TextUtils.isEmpty(title) && !title.equals(o.title)) {
                return false;
            }

            return true;
        }
        return false;
    }
}
