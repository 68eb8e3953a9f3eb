/*
 * Describes one picture: its file path plus metadata such as date added, dimensions, crop size,
 * mime type and several flags. It is parcelable so AlbumFolder can carry a list of them. Equality
 * is decided by path alone, which PhotoAdapter uses to skip redundant refreshes. The parcel writer
 * and the parcel constructor list the fields in the same order with matching types.
 */
package com.ev.vision.pictureselect.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public final class PictureItem implements android.os.Parcelable {

    public PictureItem() {
    }

    /**
     * Fields not passed here, including width, keep Java defaults: null strings, zero numbers and
     * false flags.
     */
    public PictureItem(String path, long dateAdded, int height, String mimeType, int cropWidth, int cropHeight) {
        this.path = path;
        this.dateAdded = dateAdded;
        this.height = height;
        this.mimeType = mimeType;
        this.cropWidth = cropWidth;
        this.cropHeight = cropHeight;
    }

    public String path;
    private String caption;
    private String thumbnail;
    private long dateAdded;
    private boolean isVideo;
    private boolean isSelected;
    public int orientation;
    private int width;
    private int height;
    private String mimeType;
    private boolean isChecked;
    private int cropWidth;
    private int cropHeight;

    // An item without a path counts as equal to any other item
    @Override
    public boolean equals(Object obj) {
        boolean equal = true;
        if (obj == null || !(obj instanceof PictureItem)) {
            return false;
        }
        if (!TextUtils.isEmpty(this.path)) {
            // Otherwise both paths must match exactly, so an item with a non-empty path never
            // equals one whose path is null.
            if (!this.path.equals(((PictureItem) obj).path)) {
                equal = false;
            }
        }
        return equal;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.path);
        parcel.writeString(this.caption);
        parcel.writeString(this.thumbnail);
        parcel.writeLong(this.dateAdded);
        parcel.writeByte(this.isVideo ? (byte) 1 : (byte) 0);
        parcel.writeByte(this.isSelected ? (byte) 1 : (byte) 0);
        parcel.writeInt(this.orientation);
        parcel.writeInt(this.width);
        parcel.writeInt(this.height);
        parcel.writeString(this.mimeType);
        // isChecked sits between mimeType and the crop sizes, and the constructor below reads in
        // this same sequence; any mismatch would shift every later field.
        parcel.writeByte(this.isChecked ? (byte) 1 : (byte) 0);
        parcel.writeInt(this.cropWidth);
        parcel.writeInt(this.cropHeight);
    }

    protected PictureItem(Parcel parcel) {
        this.path = parcel.readString();
        this.caption = parcel.readString();
        this.thumbnail = parcel.readString();
        this.dateAdded = parcel.readLong();
        this.isVideo = parcel.readByte() != (byte) 0;
        this.isSelected = parcel.readByte() != (byte) 0;
        this.orientation = parcel.readInt();
        this.width = parcel.readInt();
        this.height = parcel.readInt();
        this.mimeType = parcel.readString();
        this.isChecked = parcel.readByte() != (byte) 0;
        this.cropWidth = parcel.readInt();
        this.cropHeight = parcel.readInt();
    }

    /**
     * AlbumFolder passes this to createTypedArrayList to rebuild each picture in its image list.
     */
    public static final Parcelable.Creator<PictureItem> CREATOR = new Parcelable.Creator<PictureItem>() {
        @Override
        public final PictureItem createFromParcel(Parcel parcel) {
            return new PictureItem(parcel);
        }

        @Override
        public final PictureItem[] newArray(int size) {
            return new PictureItem[size];
        }
    };
}
