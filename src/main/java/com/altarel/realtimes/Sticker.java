/*
 * Parcelable value holding a sticker's id, name, group name, resource path and resource id.
 * writeToParcel and the Parcel constructor must use the same field order, and CREATOR rebuilds
 * instances from a parcel. StickerGroup reads its sticker list back through that CREATOR.
 */
package com.altarel.realtimes;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class to represent a sticker.
 */
public final class Sticker implements Parcelable {
    private int id;
    private String name;
    /**
     * The public constructor never sets this, so it stays 0 unless read from a parcel.
     */
    private int resourceId;
    private String resourcePath;
    private String groupName;

    public Sticker(int id, String name, String groupName, String resourcePath) {
        this.id = id;
        this.name = name;
        this.groupName = groupName;
        this.resourcePath = resourcePath;
    }

    /**
     * Gets the group name for a sticker.
     */
    public String getGroupName() {
        return groupName;
    }

    /**
     * Gets sticker id.
     */
    public int getId() {
        return id;
    }

    /**
     * Gets the sticker name.
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the sticker resource ID.
     */
    public int getResourceId() {
        return resourceId;
    }

    /**
     * Gets the sticker resource path.
     */
    public String getResourcePath() {
        return resourcePath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is int, string, int, string, string; the Parcel constructor reads in exactly this
        // order, so any change must be made in both.
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeInt(this.resourceId);
        dest.writeString(this.resourcePath);
        dest.writeString(this.groupName);
    }

    protected Sticker(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.resourceId = in.readInt();
        this.resourcePath = in.readString();
        this.groupName = in.readString();
    }

    /**
     * Android requires this static field for a Parcelable; newArray only allocates an empty array.
     */
    public static final Parcelable.Creator<Sticker> CREATOR = new Parcelable.Creator<Sticker>() {
        @Override
        public Sticker createFromParcel(Parcel source) {
            return new Sticker(source);
        }

        @Override
        public Sticker[] newArray(int size) {
            return new Sticker[size];
        }
    };
}
