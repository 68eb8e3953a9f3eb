/*
 * Mutable record of one photo's uri, file path, checked flag and pixel size.
 */
package com.ev.vision.model;

import android.net.Uri;

import java.io.Serializable;

/**
 * 照片的一些基本属性
 */
public final class PhotoSize implements Serializable {
    public Uri uri;
    public String path;
    public boolean checked;
    public int width;
    public int height;
}
