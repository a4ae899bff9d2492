package com.altarel.realtimes;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to represent a group of stickers. Contains list of stickers that belong to the group.
 */
public final class StickerGroup implements Parcelable {
    private List<Sticker> stickers;
    private int iconId;
    private String iconPath;
    private int titleId;
    private String title;

    public StickerGroup(int titleId, int iconId, List<Sticker> stickers) {
        // The list is copied so later changes by the caller do not affect the group. A null list
        // throws NullPointerException.
        this.stickers = new ArrayList<>(stickers);
        this.iconId = iconId;
        this.titleId = titleId;
    }

    /**
     * Gets the sticker group icon resource ID.
     */
    public int getIconId() {
        return iconId;
    }

    /**
     * Gets the sticker group resource path icon.
     */
    public String getIconPath() {
        return iconPath;
    }

    /**
     * Gets the list of stickers.
     */
    public List<Sticker> getStickers() {
        // Returns the internal list, so callers can modify the group's stickers through it.
        return stickers;
    }

    /**
     * Gets the title of the sticker group.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Gets the title ID of the sticker group.
     */
    public int getTitleId() {
        return titleId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor: stickers, iconId, titleId, title,
        // iconPath.
        dest.writeTypedList(this.stickers);
        dest.writeInt(this.iconId);
        dest.writeInt(this.titleId);
        dest.writeString(this.title);
        dest.writeString(this.iconPath);
    }

    public StickerGroup(int titleId, List<Sticker> stickers) {
        this.stickers = new ArrayList<>(stickers);
        // The icon comes from the first sticker's resource ID. An empty list throws
        // IndexOutOfBoundsException, and stickers created with the public Sticker constructor give
        // 0.
        this.iconId = stickers.get(0).getResourceId();
        this.titleId = titleId;
    }

    protected StickerGroup(Parcel in) {
        // Reads in the same order as writeToParcel.
        this.stickers = in.createTypedArrayList(Sticker.CREATOR);
        this.iconId = in.readInt();
        this.titleId = in.readInt();
        this.title = in.readString();
        this.iconPath = in.readString();
    }

    public static final Parcelable.Creator<StickerGroup> CREATOR = new Parcelable.Creator<StickerGroup>() {
        @Override
        public StickerGroup createFromParcel(Parcel source) {
            return new StickerGroup(source);
        }

        @Override
        public StickerGroup[] newArray(int size) {
            return new StickerGroup[size];
        }
    };

    /**
     * Sticker group constructor for custom sticker groups with a title and an icon path.
     *
     * @param title - the name of the sticker group
     * @param iconPath - path to the custom icon. (Ex.: "mystickers/icon.png")
     * @param stickers - the stickers of the group.
     */
    public StickerGroup(String title, String iconPath, ArrayList<Sticker> stickers) {
        // iconId and titleId stay 0 for custom groups. The icon and title come only from iconPath
        // and title.
        this.title = title;
        this.iconPath = iconPath;
        this.stickers = new ArrayList<>(stickers);
    }
}
