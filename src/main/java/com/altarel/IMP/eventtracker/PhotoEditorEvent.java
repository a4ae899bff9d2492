/*
 * Accumulates what a user did during one photo-editing session for
 * EventReporter.reportPhotoEditorEvent. Simple choices are stored directly as label strings that
 * start at "N/A", while filters and stickers are appended to lists. The rotate/flip, markup and
 * adjust tools use separate nested counter objects, which a caller fills and then folds into this
 * object with addRotateFlipCounts, addMarkupCounts or addAdjustCounts. Merging adds counts rather
 * than replacing them, so merging the same counter object twice doubles its counts.
 */
package com.altarel.IMP.eventtracker;

import com.altarel.IMP.photoeditor.filters.ColorFilterUtils;
import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.realtimes.Sticker;

import java.util.ArrayList;
import java.util.List;

public class PhotoEditorEvent {
    /**
     * Public counter fields with incrementers. Its totals reach the outer event only through
     * addRotateFlipCounts, e.g. two left rotations here add 2 to rotateLeftCount there.
     */
    public static class RotateFlipCounts {
        public int rotateLeftCount;
        public int rotateRightCount;
        public int flipVerticalCount;
        public int flipHorizontalCount;

        public void incrementRotateLeftCount() {
            rotateLeftCount++;
            logMessage("inc rotateLeftCount = " + rotateLeftCount);
        }

        public void incrementRotateRightCount() {
            rotateRightCount++;
            logMessage("inc rotateRightCount = " + rotateRightCount);
        }

        public void incrementFlipVerticalCount() {
            flipVerticalCount++;
            logMessage("inc flipVerticallyCount = " + flipVerticalCount);
        }

        public void incrementFlipHorizontalCount() {
            flipHorizontalCount++;
            logMessage("inc flipHorizontallyCount = " + flipHorizontalCount);
        }
    }

    /**
     * Its fields are package-private, so only code in this package, such as addMarkupCounts, can
     * read them.
     */
    public static class MarkupCounts {
        int penRegularCount;
        int penTransparentCount;
        int penBlurCount;
        int shapeCircleCount;
        int undoCount;
        int redoCount;
        int shapeSquareCount;

        public void incrementPenRegularCount() {
            penRegularCount++;
            logMessage("inc markupPenRegularCount = " + penRegularCount);
        }

        public void incrementPenTransparentCount() {
            penTransparentCount++;
            logMessage("inc markupPenTransparentCount = " + penTransparentCount);
        }

        public void incrementPenBlurCount() {
            penBlurCount++;
            logMessage("inc markupPenBlurCount = " + penBlurCount);
        }

        public void incrementShapeSquareCount() {
            shapeSquareCount++;
            logMessage("inc markupShapeSquareCount = " + shapeSquareCount);
        }

        public void incrementShapeCircleCount() {
            shapeCircleCount++;
            logMessage("inc markupShapeCircleCount = " + shapeCircleCount);
        }

        public void incrementUndoCount() {
            undoCount++;
            logMessage("inc markupUndoCount = " + undoCount);
        }

        public void incrementRedoCount() {
            redoCount++;
            logMessage("inc markupRedoCount = " + redoCount);
        }
    }

    /**
     * The fields are private, but as members of a nested class they stay readable by
     * addAdjustCounts in the enclosing class. The counts accumulate, while color holds only the
     * last label set and is null until setColor is called.
     */
    public static class AdjustCounts {
        private int contrastCount;
        private int lightCorrectionCount;
        private int sharpenCount;
        private int magicWandCount;
        private String color;

        public void incrementContrastCount() {
            contrastCount++;
            logMessage("inc adjustContrastCount = " + contrastCount);
        }

        public void incrementLightCorrectionCount() {
            lightCorrectionCount++;
            logMessage("inc adjustGamaCount = " + lightCorrectionCount);
        }

        public void incrementSharpenCount() {
            sharpenCount++;
            logMessage("inc adjustSharpenCount = " + sharpenCount);
        }

        public void incrementMagicWandCount() {
            magicWandCount++;
            logMessage("inc adjustMagicWandCount = " + magicWandCount);
        }

        /**
         * Converts through EventLabels.colorLabel, so an option without a label throws here, at
         * selection time.
         */
        public void setColor(ColorFilterUtils.ColorFilterOption color) {
            this.color = EventLabels.colorLabel(color);
            logMessage("adjustSelectedColorFilter = " + this.color);
        }
    }

    private int autoEnhanceNavigationCount;
    private int transformNavigationCount;
    private int cropNavigationCount;
    /**
     * Strings starting as "N/A" are sent unchanged when nothing was chosen, matching the
     * placeholder putStringList uses for empty lists.
     */
    private String cropFormat = "N/A";
    private int rotateNavigationCount;
    private int rotateLeftCount;
    private int rotateRightCount;
    private int flipVerticalCount;
    private int flipHorizontalCount;
    private int filtersNavigationCount;
    /**
     * Final lists created here, so the getters never return null. Entries keep insertion order and
     * duplicates.
     */
    private final ArrayList<String> filters = new ArrayList<>();
    private int adjustNavigationCount;
    private int adjustContrastCount;
    private int adjustLightCorrectionCount;
    private int adjustSharpenCount;
    private int adjustMagicWandCount;
    private String adjustColor = "N/A";
    private int stickersNavigationCount;
    private final ArrayList<String> stickers = new ArrayList<>();
    private int textNavigationCount;
    private String textFont = "N/A";
    private String textColor = "N/A";
    private int vignetteNavigationCount;
    private String vignetteColor = "N/A";
    private int markupNavigationCount;
    private int markupPenRegularCount;
    private int markupPenTransparentCount;
    private int markupPenBlurCount;
    private int markupShapeSquareCount;
    private int markupShapeCircleCount;
    private int markupUndoCount;
    private int markupRedoCount;
    private int photoSaveCount;
    private int photoShareCount;
    private int customActionCount;
    private String origin = "N/A";

    /**
     * Static so that the static nested counter classes can call it too.
     */
    private static void logMessage(String message) {
        // Logging is disabled.
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getOrigin() {
        return origin;
    }

    public int getAutoEnhanceNavigationCount() {
        return autoEnhanceNavigationCount;
    }

    public int getTransformNavigationCount() {
        return transformNavigationCount;
    }

    public int getCropNavigationCount() {
        return cropNavigationCount;
    }

    public void setCropFormat(String format) {
        this.cropFormat = format;
        logMessage("selectedCropFormat = " + cropFormat);
    }

    public String getCropFormat() {
        return cropFormat;
    }

    public int getRotateNavigationCount() {
        return rotateNavigationCount;
    }

    /**
     * Adds rather than assigns: merging counts of left 1 and right 2 into totals of left 3 and
     * right 0 gives left 4 and right 2. The totals are plain ints, so they would wrap past
     * Integer.MAX_VALUE.
     */
    public void addRotateFlipCounts(RotateFlipCounts flipCounts) {
        rotateLeftCount += flipCounts.rotateLeftCount;
        rotateRightCount += flipCounts.rotateRightCount;
        flipVerticalCount += flipCounts.flipVerticalCount;
        flipHorizontalCount += flipCounts.flipHorizontalCount;
    }

    public int getRotateLeftCount() {
        return rotateLeftCount;
    }

    public int getRotateRightCount() {
        return rotateRightCount;
    }

    public int getFlipVerticalCount() {
        return flipVerticalCount;
    }

    public int getFlipHorizontalCount() {
        return flipHorizontalCount;
    }

    public int getFiltersNavigationCount() {
        return filtersNavigationCount;
    }

    /**
     * Appends the label rather than the enum, so reapplying a filter adds another entry; e.g.
     * SEPIA twice yields "Timeless", "Timeless".
     */
    public void addFilter(RealTimesFilter filter) {
        String filterLabel = EventLabels.filterLabel(filter);
        filters.add(filterLabel);
        logMessage("add filter = " + filterLabel);
    }

    /**
     * Returns the live list, so callers see later additions and can modify what is reported.
     */
    public List<String> getFilters() {
        return filters;
    }

    public int getAdjustNavigationCount() {
        return adjustNavigationCount;
    }

    /**
     * The counts add up, but adjustColor is overwritten with the merged object's color. The last
     * AdjustCounts merged therefore decides the reported colour, including a null color when its
     * setColor was never called.
     */
    public void addAdjustCounts(AdjustCounts adjustCounts) {
        adjustContrastCount += adjustCounts.contrastCount;
        adjustLightCorrectionCount += adjustCounts.lightCorrectionCount;
        adjustSharpenCount += adjustCounts.sharpenCount;
        adjustMagicWandCount += adjustCounts.magicWandCount;
        adjustColor = adjustCounts.color;
    }

    public int getAdjustContrastCount() {
        return adjustContrastCount;
    }

    public int getAdjustLightCorrectionCount() {
        return adjustLightCorrectionCount;
    }

    public int getAdjustSharpenCount() {
        return adjustSharpenCount;
    }

    public int getAdjustMagicWandCount() {
        return adjustMagicWandCount;
    }

    public String getAdjustColor() {
        return adjustColor;
    }

    public int getStickersNavigationCount() {
        return stickersNavigationCount;
    }

    /**
     * Expects ready-made keys, e.g. built with stickerKey. Entries are copied in order and
     * duplicates are kept, and a null argument makes addAll throw NullPointerException.
     */
    public void addStickers(List<String> addedStickers) {
        stickers.addAll(addedStickers);
    }

    public List<String> getStickers() {
        return stickers;
    }

    public int getTextNavigationCount() {
        return textNavigationCount;
    }

    public void setTextFont(String font) {
        textFont = font;
        logMessage("textFont = " + textFont);
    }

    public String getTextFont() {
        return textFont;
    }

    /**
     * Unlike setTextFont and setVignetteColor, which store the caller's string, this goes through
     * EventLabels.colorLabel, so NONE becomes "N/A".
     */
    public void setTextColor(ColorFilterUtils.ColorFilterOption textColorFilter) {
        this.textColor = EventLabels.colorLabel(textColorFilter);
        logMessage("textColor = " + textColor);
    }

    public String getTextColor() {
        return textColor;
    }

    public int getVignetteNavigationCount() {
        return vignetteNavigationCount;
    }

    /**
     * Stores the raw string; a value that IMPUtil.isNotEmpty rejects makes the reporter leave the
     * vignette colour out.
     */
    public void setVignetteColor(String color) {
        this.vignetteColor = color;
        logMessage("inc vignetteColor = " + vignetteColor);
    }

    public String getVignetteColor() {
        return vignetteColor;
    }

    public int getMarkupNavigationCount() {
        return markupNavigationCount;
    }

    /**
     * The merge order here differs from the declaration order. When adding a markup counter, check
     * that it is merged here and read by a getter.
     */
    public void addMarkupCounts(MarkupCounts markupCounts) {
        markupPenRegularCount += markupCounts.penRegularCount;
        markupPenTransparentCount += markupCounts.penTransparentCount;
        markupPenBlurCount += markupCounts.penBlurCount;
        markupShapeCircleCount += markupCounts.shapeCircleCount;
        markupUndoCount += markupCounts.undoCount;
        markupRedoCount += markupCounts.redoCount;
        markupShapeSquareCount += markupCounts.shapeSquareCount;
    }

    public int getMarkupPenRegularCount() {
        return markupPenRegularCount;
    }

    public int getMarkupPenTransparentCount() {
        return markupPenTransparentCount;
    }

    public int getMarkupPenBlurCount() {
        return markupPenBlurCount;
    }

    public int getMarkupShapeSquareCount() {
        return markupShapeSquareCount;
    }

    public int getMarkupShapeCircleCount() {
        return markupShapeCircleCount;
    }

    public int getMarkupUndoCount() {
        return markupUndoCount;
    }

    public int getMarkupRedoCount() {
        return markupRedoCount;
    }

    public void incrementPhotoSaveCount() {
        photoSaveCount++;
        logMessage("inc photoSaveCount = " + photoSaveCount);
    }

    public int getPhotoSaveCount() {
        return photoSaveCount;
    }

    public void incrementPhotoShareCount() {
        photoShareCount++;
        logMessage("inc photoShareCount = " + photoShareCount);
    }

    public int getPhotoShareCount() {
        return photoShareCount;
    }

    public void incrementCustomActionCount() {
        customActionCount++;
        logMessage("inc customActionCount = " + customActionCount);
    }

    public int getCustomActionCount() {
        return customActionCount;
    }

    /**
     * Builds the same "group:id" key as CollageEditorEvent.addSticker, e.g. group "frames" with id
     * 3 gives "frames:3", in the form addStickers expects.
     */
    public static String stickerKey(Sticker sticker) {
        return sticker.getGroupName() + ":" + sticker.getId();
    }
}
