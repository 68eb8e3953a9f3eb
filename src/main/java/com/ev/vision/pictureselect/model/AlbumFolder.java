/*
 * Holds one album folder's name, bucket id, cover path, image count, selection flag and images,
 * and can be written to and rebuilt from a Parcel. writeToParcel and the Parcel constructor handle
 * the same fields in the same order, and any added field must keep that match.
 */
package com.ev.vision.pictureselect.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public final class AlbumFolder implements Parcelable {
    public String name;
    public String bucketId;
    public String coverPath;
    public int imageCount;
    private int index;
    public boolean selected;
    public AlbumFolder() {
        images = new ArrayList<>();
    }
    public List<PictureItem> images;
    /**
     * Replaces a null list with an empty one, which covers a folder unparceled from a null list,
     * so callers always get a list.
     */
    public final List<PictureItem> getImages() {
        if (this.images == null) {
            this.images = new ArrayList();
        }
        return this.images;
    }

    protected AlbumFolder(Parcel parcel) {
        this.name = parcel.readString();
        this.bucketId = parcel.readString();
        this.coverPath = parcel.readString();
        this.imageCount = parcel.readInt();
        this.index = parcel.readInt();
        // The flag is stored as one byte, 1 for true, and any nonzero byte reads back as true.
        this.selected = parcel.readByte() != (byte) 0;
        this.images = parcel.createTypedArrayList(PictureItem.CREATOR);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.name);
        parcel.writeString(this.bucketId);
        parcel.writeString(this.coverPath);
        parcel.writeInt(this.imageCount);
        parcel.writeInt(this.index);
        parcel.writeByte(this.selected ? (byte) 1 : (byte) 0);
        parcel.writeTypedList(this.images);
    }

    public static final Parcelable.Creator<AlbumFolder> CREATOR = new Parcelable.Creator<AlbumFolder>() {
        @Override
        public final AlbumFolder createFromParcel(Parcel parcel) {
            return new AlbumFolder(parcel);
        }

        @Override
        public final AlbumFolder[] newArray(int size) {
            return new AlbumFolder[size];
        }
    };
}
