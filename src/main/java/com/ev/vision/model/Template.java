/*
 * Holds one template as parsed from a server JSON object, with its images, material package, video
 * stream, instruction text and per-photo sizes. fromJson builds it, equals compares it loosely
 * field by field, and isSameId compares ids only. The drawable ids and the bitmap reference are
 * never set by fromJson.
 */
package com.ev.vision.model;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.ev.vision.util.AesDecryptor;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 转动后台传返回的json
 */
public final class Template implements Serializable {
    public String templateId;
    public String channelId;
    public String title;
    public String subtitle;
    public String smallImage;
    public String bigImage;
    public String roundImage;
    public String lengthWidthRatio; // 宽度，长度的比例
    public boolean enabled;
    public String dynamicImage;
    public String materialPackagePath; // 素材包的下载地址
    /**
     * Starts empty rather than null. fromJson appends one PhotoSize per array entry, with only
     * width and height filled.
     */
    public ArrayList<PhotoSize> photoAttributes = new ArrayList<>(); // 每张照片的属性
    public String videoStreamPath; // 视频流路径
    public String instruction; // 简介信息

    public int roundImageRes;
    public int bigImageRes;
    /**
     * Transient, so it is dropped when the template is serialized. The weak reference lets the
     * bitmap be reclaimed while the template lives on.
     */
    public transient WeakReference<Bitmap> bitmapRef;

    /**
     * 解析json对象
     * @param jsonObject json对象
     * @return Template对象
     */
    public static Template fromJson(JSONObject jsonObject) {
        Template template = new Template();
        if(jsonObject != null) {
            // optString returns "" for a missing key, so after parsing a non-null object these
            // fields are never null. enabled and the resource ids keep their defaults.
            template.templateId = jsonObject.optString("id");
            template.channelId = jsonObject.optString("channel_id");
            template.title = jsonObject.optString("title");
            template.subtitle = jsonObject.optString("subtitle");
            template.smallImage = jsonObject.optString("img_small");
            template.bigImage = jsonObject.optString("img_big");
            template.roundImage = jsonObject.optString("img_round");
            template.lengthWidthRatio = jsonObject.optString("length_width_ratio");
            template.dynamicImage = jsonObject.optString("img_dynamic");
            template.materialPackagePath = jsonObject.optString("material_package_path");
            template.videoStreamPath = jsonObject.optString("video_stream_path");
            template.instruction = jsonObject.optString("instruction");
            try {
                // 解析照片属性
                JSONArray photoListAttr = jsonObject.optJSONArray("photo_list_attribute");
                if (photoListAttr != null && photoListAttr.length() > 0) {
                    final int size = photoListAttr.length();
                    for (int i = 0; i < size; i++) {
                        // getJSONObject throws on an entry that is not an object. The catch below
                        // then keeps the photos added so far and skips the decryption, so
                        // instruction stays as the raw text.
                        final JSONObject jo = photoListAttr.getJSONObject(i);
                        PhotoSize photoSize = new PhotoSize();
                        photoSize.height = jo.optInt("height");
                        photoSize.width = jo.optInt("width");
                        template.photoAttributes.add(photoSize);
                    }
                }
                // Replaces the raw instruction set above with its decrypted form; if decryption
                // throws, the raw text stays.
                template.instruction = AesDecryptor.decrypt(jsonObject.optString("instruction"));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return template;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj != null && obj instanceof Template) {
            final Template o = (Template) obj;
            // Most string fields are compared only when non-empty on this side, so an empty value
            // here matches anything. With title "A" on a and "" on b, a.equals(b) is false while
            // b.equals(a) is true.
            if (!TextUtils.isEmpty(templateId) && !templateId.equals(o.templateId)) {
                return false;
            }
            if (!TextUtils.isEmpty(title) && !title.equals(o.title)) {
                return false;
            }
            if (!TextUtils.isEmpty(smallImage) && !smallImage.equals(o.smallImage)) {
                return false;
            }
            // dynamicImage alone is checked from both sides: once either is non-empty, the two
            // must be equal.
            if (!TextUtils.isEmpty(dynamicImage) || !TextUtils.isEmpty(o.dynamicImage)) {
                if (TextUtils.isEmpty(dynamicImage) && !TextUtils.isEmpty(o.dynamicImage)) {
                    return false;
                } else if (!TextUtils.isEmpty(dynamicImage) && !dynamicImage.equals(o.dynamicImage)) {
                    return false;
                }
            }

            if (!TextUtils.isEmpty(lengthWidthRatio) && !lengthWidthRatio.equals(o.lengthWidthRatio)) {
                return false;
            }
            if (!TextUtils.isEmpty(materialPackagePath) && !materialPackagePath.equals(o.materialPackagePath)) {
                return false;
            }
            if (!TextUtils.isEmpty(videoStreamPath) && !videoStreamPath.equals(o.videoStreamPath)) {
                return false;
            }
            if (!TextUtils.isEmpty(instruction) && !instruction.equals(o.instruction)) {
                return false;
            }
            if (photoAttributes != null && o.photoAttributes != null) {
                // 只比较两个size，size相同就认为是相同的
                if (photoAttributes.size() != o.photoAttributes.size()) {
                    return false;
                }
            }

            // channelId, subtitle, bigImage, roundImage and enabled are not compared at all.
            return true;
        }
        return false;
    }

    public final boolean isSameId(Template template) {
        if (templateId == null || template == null) {
            return false;
        }

        // Two templates parsed without an id both hold "", so they count as the same.
        return templateId.equals(template.templateId);
    }

}
