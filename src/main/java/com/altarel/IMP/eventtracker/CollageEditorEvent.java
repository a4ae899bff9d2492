/*
 * Accumulates what a user did during one collage-editing session so that
 * EventReporter.reportCollageEditorEvent can read it through the getters and send it as one
 * analytics event. Counters only grow through the increment methods. The flags and the photo count
 * hold the last value set. Stickers are kept as "group:id" strings in the order they were added.
 * Nothing here resets state, so values keep accumulating for as long as the same instance is used.
 */
package com.altarel.IMP.eventtracker;

import com.altarel.realtimes.Sticker;

import java.util.ArrayList;

public class CollageEditorEvent {
    private int photoCount;
    private int layoutNavigationCount;
    /**
     * Like the border flags below, this holds only the last value passed, not whether a change
     * ever happened, so setting true and then false reports false.
     */
    private boolean layoutChanged;
    private int bordersNavigationCount;
    private boolean bordersSizeChanged;
    private boolean bordersRadiusChanged;
    private boolean bordersColorChanged;
    private boolean bordersTextureChanged;
    private int stickersNavigationCount;
    /**
     * Final and created here, so it is never null and the reporter can always call size() on it.
     * Duplicates are kept, so adding one sticker twice yields two entries.
     */
    private final ArrayList<String> stickers = new ArrayList<>();
    private int saveCount;
    private int shareCount;
    private int smartPositioningCount;
    private int customActionCount;
    private int editPhotoCount;

    public CollageEditorEvent() {
    }

    /**
     * Set rather than counted: the caller supplies the total, and a later call replaces it.
     */
    public void setPhotoCount(int photoCount) {
        this.photoCount = photoCount;
        log("photoCount = " + photoCount);
    }

    public int getPhotoCount() {
        return photoCount;
    }

    public void incrementLayoutNavigationCount() {
        layoutNavigationCount++;
        log("inc navigateToLayoutCount = " + layoutNavigationCount);
    }

    public int getLayoutNavigationCount() {
        return layoutNavigationCount;
    }

    public void setLayoutChanged(boolean changed) {
        layoutChanged = changed;
    }

    public boolean getLayoutChanged() {
        return layoutChanged;
    }

    public void incrementBordersNavigationCount() {
        bordersNavigationCount++;
        log("inc avigateToBordersCount = " + bordersNavigationCount);
    }

    public int getBordersNavigationCount() {
        return bordersNavigationCount;
    }

    public void setBordersSizeChanged(boolean bordersSizeChanged) {
        this.bordersSizeChanged = bordersSizeChanged;
        log("bordersSizeChanged = " + bordersSizeChanged);
    }

    public boolean getBordersSizeChanged() {
        return bordersSizeChanged;
    }

    public void setBordersRadiusChanged(boolean bordersRadiusChanged) {
        this.bordersRadiusChanged = bordersRadiusChanged;
        log("bordersRadiusChanged = " + bordersRadiusChanged);
    }

    public boolean getBordersRadiusChanged() {
        return bordersRadiusChanged;
    }

    public void setBordersColorChanged(boolean bordersColorChanged) {
        this.bordersColorChanged = bordersColorChanged;
        log("bordersColorChanged = " + bordersColorChanged);
    }

    public boolean getBordersColorChanged() {
        return bordersColorChanged;
    }

    public void setBordersTextureChanged(boolean bordersTextureChanged) {
        this.bordersTextureChanged = bordersTextureChanged;
        log("bordersTextureChanged = " + bordersTextureChanged);
    }

    public boolean getBordersTextureChanged() {
        return bordersTextureChanged;
    }

    public void incrementStickersNavigationCount() {
        stickersNavigationCount++;
        log("inc navigateToStickersCount = " + stickersNavigationCount);
    }

    public int getStickersNavigationCount() {
        return stickersNavigationCount;
    }

    /**
     * Returns the live list rather than a copy, so anything a caller adds or removes here changes
     * what is reported.
     */
    public ArrayList<String> getStickers() {
        return stickers;
    }

    /**
     * Joins the group name and the id with a colon, e.g. group "emoji" with id 7 becomes
     * "emoji:7", the same format PhotoEditorEvent.stickerKey builds.
     */
    public void addSticker(Sticker sticker) {
        String stickerKey = sticker.getGroupName() + ":" + sticker.getId();
        stickers.add(stickerKey);
        log("addSticker " + stickerKey);
    }

    public void incrementSaveCount() {
        saveCount++;
        log("inc saveCount = " + saveCount);
    }

    public int getSaveCount() {
        return saveCount;
    }

    public void incrementShareCount() {
        shareCount++;
        log("inc shareCount = " + shareCount);
    }

    public int getShareCount() {
        return shareCount;
    }

    public void incrementSmartPositioningCount() {
        smartPositioningCount++;
        log("inc smartPositioningCount = " + smartPositioningCount);
    }

    public int getSmartPositioningCount() {
        return smartPositioningCount;
    }

    public void incrementCustomActionCount() {
        customActionCount++;
        log("inc customActionCount = " + customActionCount);
    }

    public int getCustomActionCount() {
        return customActionCount;
    }

    public void incrementEditPhotoCount() {
        editPhotoCount++;
        log("inc editPhotoCount = " + editPhotoCount);
    }

    public int getEditPhotoCount() {
        return editPhotoCount;
    }

    /**
     * Most setters and increments pass their message here, so output for the whole class is
     * controlled in this one body.
     */
    private void log(String message) {
        // Logging is disabled.
    }
}
