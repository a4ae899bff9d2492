/*
 * Draws one media grid tile: artwork images, a title and date strip, an optional artist badge, a
 * transfer progress bar, an offline notice, and foreground overlays for tint, play and selection
 * icons. Binding flows from bindMediaEntity into bindMediaItem and showItemBadge, which set child
 * content and visibility and the imageCount used later by measureContent and layoutContent.
 * layoutContent computes the icon and text coordinates that drawForeground reads, so drawing
 * depends on a prior layout pass. Icon bitmaps and paddings are static, loaded once and shared by
 * every tile, and getTouchedPartAt and onKey map taps and keys to the same part numbers.
 */
package com.altarel.IMP.ui.view.mediatiles;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.ShareEvent;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.view.MediaTransferProgressView;
import com.altarel.IMP.ui.view.OnActionListener;
import com.altarel.IMP.ui.viewcontroller.AvatarHelper;
import com.altarel.IMP.ui.viewcontroller.PlaceholderCache;
import com.altarel.util.DateFormats;
import com.altarel.util.URL;

import bd.com.robi.mydrive.R;

import java.util.Date;

public final class GenericMediaTileView extends MediaTileView2 implements View.OnKeyListener, OnActionListener {
    private static Bitmap disabledActionIcon;
    private static int imageHeightSpec;
    private static int imageWidthSpec;
    private static Bitmap noConnectionIcon;
    private static Bitmap selectActionIcon;
    private int actionIconX;
    private int actionIconY;
    private int centerX;
    private int centerY;
    private Paint tintPaint;
    private Paint textPaint;
    private boolean showsSharingInfo;
    private boolean showsDate;
    private byte imageCount;
    private int expandToMoreCount;
    private String overlayText;
    private String datePrefix;
    private byte dateToShow;
    private boolean shouldShowLocationIcon;
    private OfflineTileView noConnectionView;
    private ShareEvent socialContext;
    private ImageView[] imageViews;
    private MediaTransferProgressView progressView;
    private MediaTileView contentView;
    private ImageView badgeView;
    private TextView titleView;
    private int playIconX;
    private int playIconY;

    /**
     * Fills the static icons, paddings and badge measure specs shared by every tile; initViews
     * calls it only while disabledActionIcon is still null, so the first tile created loads them
     * for all later tiles.
     */
    public static void loadResources(Resources resources, DisplayMetrics displayMetrics) {
        selectActionIcon = BitmapFactory.decodeResource(resources, R.drawable.icn_select_select);
        disabledActionIcon = BitmapFactory.decodeResource(resources, R.drawable.icn_select_disabled);
        noConnectionIcon = BitmapFactory.decodeResource(resources, R.drawable.icn_noconnection);
        // One density-independent pixel, used in layoutContent to inset the badge when the first
        // image has a border.
        borderPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0F, displayMetrics);
        actionPaddingRight = resources.getDimensionPixelSize(R.dimen.mv_s_action_padding_right);
        actionPaddingTop = resources.getDimensionPixelSize(R.dimen.mv_s_action_padding_top);
        // The sharer image size feeds both an exact width spec and an exact height spec, so the
        // badge is always measured as a square of that size.
        int i = (int) ((float) resources.getDimensionPixelSize(R.dimen.mv_s_sharer_image_size));
        imageWidthSpec = MeasureSpec.makeMeasureSpec(i, MeasureSpec.EXACTLY);
        imageHeightSpec = MeasureSpec.makeMeasureSpec(i, MeasureSpec.EXACTLY);
    }

    private void initViews(Context context) {
        Resources res = context.getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        // Unit 1 is density-independent pixels, rounded up; at a display density of 2.0 this gives
        // 12 pixels of left padding for the artist title.
        int titlePaddingLeft = (int) Math.ceil((double) TypedValue.applyDimension(1, 6.0f, metrics));
        this.showsDate = true;
        // Mode 0 selects the release date in both date lookups.
        this.dateToShow = (byte) 0;
        this.datePrefix = "";
        if (disabledActionIcon == null) {
            loadResources(res, metrics);
        }
        this.tintPaint = new Paint(4);
        this.textPaint = new TextPaint(129);
        this.textPaint.setColor(-1);
        this.textPaint.setTextSize((float) res.getDimensionPixelSize(R.dimen.mv_s_desc_spec));
        this.imageViews = new ImageView[3];
        // The three image views are created and added in reverse index order, 2 then 1 then 0, and
        // start hidden (visibility 8 is GONE) until a bind shows them.
        for (int i = 2; i >= 0; i += -1) {
            this.imageViews[i] = new ImageView(context);
            this.imageViews[i].setContentMode(2);
            this.imageViews[i].setVisibility(8);
            addView(this.imageViews[i]);
        }
        // Only the first image view gets these request flags; it is the one bindMediaItem loads
        // artwork into.
        this.imageViews[0].getImageRequestOptions().setFlags(9);
        this.contentView = new MediaTileView(context);
        setBackgroundColor(0);
        addView(this.contentView);
        this.progressView = new MediaTransferProgressView(context);
        // The cancel icon starts enabled; onSelectableChanged later turns it off while the tile is
        // selectable.
        this.progressView.setShouldShowCancelIcon(true);
        this.progressView.setVisibility(8);
        addView(this.progressView);
        this.titleView = new TextView(context);
        this.titleView.setTextSize(0, (float) res.getDimensionPixelSize(R.dimen.mv_s_sharer_spec));
        this.titleView.setTextColor(-1);
        this.titleView.setSingleLine(true);
        this.titleView.setEllipsize(TextUtils.TruncateAt.END);
        this.titleView.setPadding(titlePaddingLeft, 0, 0, 0);
        this.titleView.setVisibility(8);
        addView(this.titleView);
        this.badgeView = new ImageView(context);
        this.badgeView.setBadgeLocation(0);
        this.badgeView.setVisibility(8);
        addView(this.badgeView);
        this.noConnectionView = new OfflineTileView(context);
        this.noConnectionView.setIcon(noConnectionIcon);
        this.noConnectionView.setTitle(res.getString(R.string.cv_co_noconnection_title));
        this.noConnectionView.setDescription(res.getString(R.string.cv_co_noconnection_description));
        this.noConnectionView.setVisibility(8);
        addView(this.noConnectionView);
        // The tile listens to its own key events so hardware keys reach onKey.
        setOnKeyListener(this);
    }

    @Override
    protected boolean shouldShowProgress(MediaEntity entity) {
        // Only MediaItem entities have a transfer progress display; other entity types report
        // false.
        return entity instanceof MediaItem;
    }

    /**
     * Used only for RealTimes videos; unlike getDateForMode, mode 1 falls back to the release date
     * instead of the library insertion date. Any mode outside 0 to 3 yields null.
     */
    private Date getDateForPlainMode(MediaEntity entity) {
        switch (this.dateToShow) {
            case 0:
            case 1:
                return entity.getReleaseDate();
            case 2:
                return entity.getLastModificationDate();
            case 3:
                return entity.getShareDate();
            default:
                return null;
        }
    }

    /**
     * Maps dateToShow to the entity date: 0 release, 1 library insertion, 2 last modification, 3
     * share date; other values give null.
     */
    private Date getDateForMode(MediaEntity entity) {
        switch (this.dateToShow) {
            case 0:
                return entity.getReleaseDate();
            case 1:
                return entity.getLibraryInsertionDate();
            case 2:
                return entity.getLastModificationDate();
            case 3:
                return entity.getShareDate();
            default:
                return null;
        }
    }

    /**
     * Prefixes the month-day-year text with datePrefix; a null date gives an empty string, so the
     * subtitle is blanked rather than showing only the prefix.
     */
    private String formatEntityDate(MediaEntity entity) {
        Date entityDate = getDateForMode(entity);
        if (entityDate != null) {
            return this.datePrefix + DateFormats.getInstance().getMonthDayYear().format(entityDate);
        }
        return "";
    }

    private String formatItemDate(MediaItem item) {
        Date itemDate = getDateForPlainMode(item);
        if (itemDate != null) {
            return this.datePrefix + DateFormats.getInstance().getMonthDayYear().format(itemDate);
        }
        return "";
    }

    /**
     * The badge and artist title appear only for a MediaItem that has an artist artwork URL; every
     * other case, including a non-item entity, hides both.
     */
    private void showItemBadge(MediaEntity entity) {
        boolean showsBadge = false;
        if (entity instanceof MediaItem) {
            MediaItem item = (MediaItem) entity;
            URL artistArtwork = item.getArtistArtworkURL();
            if (artistArtwork != null) {
                this.titleView.setText(item.getArtist());
                this.badgeView.setImageURL(artistArtwork);
                this.badgeView.setPlaceholderImage(AvatarHelper.getPlaceholder());
                showsBadge = true;
            } else {
                showsBadge = false;
            }
        }
        if (showsBadge) {
            this.titleView.setVisibility(0);
            this.badgeView.setVisibility(0);
            return;
        }
        this.titleView.setVisibility(8);
        this.badgeView.setVisibility(8);
    }

    @Override
    protected void reset() {
        // Clears the bound state so a recycled tile shows nothing from its previous entity;
        // imageCount 0 makes measureContent and layoutContent skip all image views until the next
        // bind.
        super.reset();
        this.imageCount = (byte) 0;
        this.contentView.setAppearance(0);
        this.contentView.setDescription(null);
        this.contentView.setTitle(null);
        this.contentView.setSubtitle(null);
        this.contentView.setInfoText(null);
        this.contentView.setLocationIcon(null);
        this.contentView.setInfoLocationIcon(null);
        this.badgeView.setImage(null);
        this.badgeView.setPlaceholderImage(null);
        this.titleView.setText(null);
        setBadge(null);
        // The id stays empty_tile unless bindMediaItem later sets one for a photo, RealTimes video
        // or video.
        setId(R.id.empty_tile);
    }

    /**
     * Returns -1 outside the tile, 1 for the action-icon area, 2 for the progress cancel area, and
     * 0 for anywhere else; the action area is tested first, so it wins where the two overlap.
     */
    @Override
    protected int getTouchedPartAt(float x, float y) {
        int width = getWidth();
        int height = getHeight();
        if (x < 0.0f || x >= ((float) width)) {
            return -1;
        }
        if (y < 0.0f || y >= ((float) height)) {
            return -1;
        }
        Bitmap actionIcon = getCurrentActionIcon();
        if (actionIcon != null) {
            boolean inActionArea;
            // The hit square is twice the larger icon side, anchored at the top-right corner; a 24
            // by 20 icon gives a 48 pixel square covering x from width-48 to width and y from 0 to
            // 48.
            int areaSize = Math.max(actionIcon.getWidth(), actionIcon.getHeight()) * 2;
            if (((float) (width - areaSize)) <= x && ((float) width) > x && 0.0f <= y && ((float) areaSize) > y) {
                inActionArea = true;
            } else {
                inActionArea = false;
            }
            if (inActionArea) {
                return 1;
            }
        }
        // The cancel area counts only while the progress view is visible and showing its cancel
        // icon.
        if (this.progressView.getVisibility() != 0 || !this.progressView.getShowCancelIcon()) {
            return 0;
        }
        // The cancel area extends the progress bar by its own height: with height 10, right 100,
        // top 50 and bottom 60, taps with x in 80 to 110 and y in 40 to 70 return 2.
        int progressSize = this.progressView.getHeight();
        int left = this.progressView.getRight() - (2 * progressSize);
        int right = this.progressView.getRight() + progressSize;
        int top = this.progressView.getTop() - progressSize;
        int bottom = this.progressView.getBottom() + progressSize;
        boolean inCancelArea = left <= x && right > x && top <= y && bottom > y;
        if (inCancelArea) {
            return 2;
        }
        return 0;
    }

    @Override
    protected void onTransferStateChanged(boolean transferInProgress, boolean queuable) {
        setProgressVisible(transferInProgress);
    }

    @Override
    protected void onSelectableChanged(boolean selectable) {
        // The cancel icon is shown only when the tile is not selectable, which also disables the
        // cancel hit area in getTouchedPartAt.
        this.progressView.setShouldShowCancelIcon(!selectable);
        invalidate();
    }

    @Override
    protected void onTouchedPartChanged(int newTouchedPart) {
        invalidate();
    }

    /**
     * No icon when the tile is disabled, has no entity, has a section, or selection is off;
     * otherwise the select icon when selected and the disabled icon when not.
     */
    private Bitmap getCurrentActionIcon() {
        return (!isEnabled() || this.mediaEntity == null || this.section != null) ? null : !isSelectionEnabled() ? null : isSelected() ? selectActionIcon : disabledActionIcon;
    }

    private Bitmap getCurrentPlayIcon() {
        // Only video entities get a play icon, and the entity is cast to MediaItem to read its
        // flags; when bit 0x100 is set the RealTimes overlay icon replaces the plain play icon.
        return (this.mediaEntity == null || this.section != null) ? null : !this.mediaEntity.isVideo() ? null : (((MediaItem) this.mediaEntity).getFlags() & 0x100) != 0 ? PlaceholderCache.getOverlayRealtimesIcon(false) : PlaceholderCache.getPlayIcon(false);
    }

    /**
     * Checks run in order: a disabled tile always gets its own tint; a selection-enabled tile
     * without a section gets none; otherwise the color depends on whether the touched part is 0
     * and whether a section is set. A result of 0 means drawForeground skips the tint.
     */
    private int getCurrentTintColor() {
        if (!isEnabled()) {
            return 1627389951;
        }
        if (isSelectionEnabled() && this.section == null) {
            return 0;
        }
        if (getTouchedPart() == 0) {
            return this.section != null ? Integer.MIN_VALUE : 1073741824;
        } else {
            return this.section != null ? -1879048192 : 0;
        }
    }

    private Rect getCurrentTintRect() {
        return new Rect(0, 0, getWidth(), getHeight());
    }

    /**
     * Paints in a fixed order, tint first, then the play icon, the action icon and the overlay
     * text, so later items sit on top; coordinates come from the last layoutContent pass.
     */
    @Override
    protected void drawForeground(Canvas canvas, int width, int height, int widthSpec, int heightSpec) {
        int tintColor = getCurrentTintColor();
        if (tintColor != 0) {
            this.tintPaint.setColor(tintColor);
            this.tintPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(getCurrentTintRect(), this.tintPaint);
        }
        Bitmap icon = getCurrentPlayIcon();
        if (icon != null) {
            canvas.drawBitmap(icon, (float) this.playIconX, (float) this.playIconY, null);
        }
        icon = getCurrentActionIcon();
        if (icon != null) {
            canvas.drawBitmap(icon, (float) this.actionIconX, (float) this.actionIconY, null);
        }
        // Overlay text is drawn centered horizontally at the point computed in layoutContent, and
        // only when a section is set.
        if (this.section != null && this.overlayText != null) {
            this.textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(this.overlayText, (float) this.centerX, (float) this.centerY, this.textPaint);
        }
    }

    @Override
    protected void measureContent(int widthSpec, int heightSpec) {
        int i = 0;
        // Spec with mode 0 and size 0 is UNSPECIFIED, letting the content strip and progress view
        // take their natural height.
        int internalHeightSpec = MeasureSpec.makeMeasureSpec(0, 0);
        int widthMode = MeasureSpec.getMode(widthSpec);
        int widthSize = MeasureSpec.getSize(widthSpec);
        // Only the first imageCount image views are measured; the others keep their old
        // measurements and are not laid out.
        for (int i2 = 0; i2 < this.imageCount; i2++) {
            this.imageViews[i2].measure(widthSpec, heightSpec);
        }
        this.noConnectionView.measure(widthSpec, heightSpec);
        // Integer.MIN_VALUE is the AT_MOST mode, capping the artist title at half the tile width.
        this.titleView.measure(MeasureSpec.makeMeasureSpec((int) (((float) widthSize) * 0.5f), Integer.MIN_VALUE), internalHeightSpec);
        this.badgeView.measure(imageWidthSpec, imageHeightSpec);
        // 1073741824 is the EXACTLY mode; only then is the content strip forced to the tile width,
        // otherwise it gets a spec of 0 and measures itself.
        if (widthMode == 1073741824) {
            i = widthSpec;
        }
        this.contentView.measure(i, internalHeightSpec);
        this.progressView.measure(internalHeightSpec, internalHeightSpec);
        // The tile takes the larger of the first image and the content strip in each dimension.
        setMeasuredDimension(Math.max(this.imageViews[0].getMeasuredWidth(), this.contentView.getMeasuredWidth()) + 0, Math.max(this.imageViews[0].getMeasuredHeight(), this.contentView.getMeasuredHeight()) + 0);
    }

    // Insets each stacked image by 3% of the tile size per step.
    private void layoutImageStack(int x, int y, int width, int height) {
        // With a 200 by 200 tile and three images, the step is 6 pixels: image 0 spans x+0 to
        // x+188 and y+12 to y+200, image 2 spans x+12 to x+200 and y+0 to y+188, so higher indices
        // shift right and up.
        float offsetX = ((float) width) * 0.01f * 3.0f;
        float offsetY = ((float) height) * 0.01f * 3.0f;
        for (int i = 0; i < this.imageCount; i++) {
            int left = ((int) Math.ceil((double) (((float) i) * offsetX))) + x;
            int right = (x + width) - ((int) Math.ceil((double) (((float) ((this.imageCount - 1) - i)) * offsetX)));
            int top = ((int) Math.ceil((double) (((float) ((this.imageCount - 1) - i)) * offsetY))) + y;
            int bottom = (y + height) - ((int) Math.ceil((double) (((float) i) * offsetY)));
            this.imageViews[i].layout(left, top, right, bottom);
        }
    }

    /**
     * Reads the measured sizes from measureContent and fills playIconX/Y, actionIconX/Y and
     * centerX/Y for drawForeground, then requests a redraw.
     */
    @Override
    protected void layoutContent(int x, int y, int width, int height) {
        int contentHeight = this.contentView.getMeasuredHeight();
        ImageView firstImage = this.imageCount > 0 ? this.imageViews[0] : null;
        isLandscape();
        // A single image fills the whole tile; any other count, including zero, goes through
        // layoutImageStack.
        if (this.imageCount == 1) {
            this.imageViews[0].layout(x, y, x + width, y + height);
        } else {
            layoutImageStack(x, y, width, height);
        }
        Bitmap icon = getCurrentPlayIcon();
        if (icon != null) {
            // RealTimes videos center the play icon in the whole tile; other videos center it on
            // the first image's bounds.
            boolean drawnInContext = this.mediaEntity != null && this.mediaEntity.isRealTimesVideo();
            if (drawnInContext) {
                this.playIconX = (width / 2 + x) - (icon.getWidth() / 2);
                this.playIconY = (height / 2 + y) - (icon.getHeight() / 2);
            } else {
                this.playIconX = firstImage.getLeft() + ((firstImage.getWidth() - icon.getWidth()) / 2);
                this.playIconY = firstImage.getTop() + ((firstImage.getHeight() - icon.getHeight()) / 2);
            }
        }
        boolean showsImageStack = this.imageCount > 1;
        int contentWidth;
        if (showsImageStack) {
            // With a stack, the content strip and action icon align to the width of image 2 rather
            // than the full tile.
            contentWidth = this.imageViews[2].getWidth();
        } else {
            contentWidth = width;
        }
        icon = getCurrentActionIcon();
        if (icon != null) {
            int iconWidth = icon.getWidth();
            // In a stack, image 2 is pushed up, so this offset moves the action icon down to its
            // top edge: height 200 with image 2 at 188 gives 12 pixels.
            int bottomOffsetY = showsImageStack ? height - this.imageViews[2].getHeight() : 0;
            this.actionIconX = ((x + contentWidth) - iconWidth) - actionPaddingRight;
            this.actionIconY = actionPaddingTop + y + bottomOffsetY;
        }
        if (this.section != null) {
            // Center is relative to the tile's own size, not offset by x or y.
            this.centerX = width / 2;
            this.centerY = height / 2;
        }
        int bottom = height + y;
        // The content strip is pinned to the bottom edge, spanning its measured height upward from
        // bottom.
        this.contentView.layout(x, bottom - contentHeight, contentWidth + x, bottom);
        if (this.badgeView.getVisibility() == 0) {
            // The badge sits at the top-left of the first image, inset by borderPadding only when
            // that image draws a border, or at the content origin when there is no image.
            int borderOffset = (firstImage != null && firstImage.getBorderWidth() > 0.0f) ? borderPadding : 0;
            int left = firstImage != null ? firstImage.getLeft() + borderOffset : x;
            int top = firstImage != null ? firstImage.getTop() + borderOffset : y;
            int titleWidth = this.titleView.getMeasuredWidth();
            int titleHeight = this.titleView.getMeasuredHeight();
            int badgeWidth = this.badgeView.getMeasuredWidth();
            int badgeHeight = this.badgeView.getMeasuredHeight();
            // The title is vertically centered on the badge: a 40 pixel badge and 20 pixel title
            // give a 10 pixel offset.
            int titleOffsetY = (badgeHeight - titleHeight) / 2;
            this.badgeView.layout(left, top, left + badgeWidth, top + badgeHeight);
            this.titleView.layout(left + badgeWidth, top + titleOffsetY, (left + badgeWidth) + titleWidth, (top + titleOffsetY) + titleHeight);
        }
        if (this.noConnectionView.getVisibility() == 0) {
            this.noConnectionView.layout(x, y, width + x, bottom);
        }
        invalidate();
    }

    /**
     * Always shows just the first image view with the item's artwork and sets imageCount to 1, so
     * layoutContent takes the single-image path for every bound item.
     */
    private void bindMediaItem(MediaItem mediaItem) {
        boolean isCustomAction = mediaItem.isCustomAction();
        setBackgroundColor(0);
        for (int i = 1; i < this.imageViews.length; i++) {
            this.imageViews[i].setVisibility(8);
        }
        this.imageViews[0].setVisibility(0);
        this.imageViews[0].setPlaceholderBackgroundColor(-2236963);
        this.imageViews[0].setImageURL(mediaItem.getArtworkURL());
        this.imageViews[0].setBorderWidth(0.0f);
        this.imageCount = (byte) 1;
        this.contentView.setAppearance(0);
        // Custom-action items hide the content strip and clear its texts and icons, so only the
        // artwork shows.
        if (isCustomAction) {
            this.contentView.setVisibility(8);
            this.contentView.setSubtitle(null);
            this.contentView.setInfoText(null);
            this.contentView.setLocationIcon(null);
            this.contentView.setInfoLocationIcon(null);
        } else {
            mediaItem.getTitle();
            this.contentView.setDescription(null);
            this.contentView.setTitle(mediaItem.getTitle());
            this.contentView.setVisibility(0);
            String description = "";
            // RealTimes videos always get a date from the plain-mode lookup, ignoring showsDate;
            // other items get one only when showsDate is true, else an empty subtitle.
            if (mediaItem.isRealTimesVideo()) {
                description = formatItemDate(mediaItem);
            } else if (this.showsDate) {
                description = formatEntityDate(mediaItem);
            }
            this.contentView.setSubtitle(description);
            this.contentView.setInfoText("");
            // deviceTypeMask is passed through unchanged to pick the overlay bitmap for this item.
            this.contentView.setLocationIcon(this.shouldShowLocationIcon ? PlaceholderCache.getOverlayBitmap(mediaItem, 0, this.deviceTypeMask) : null);
            this.contentView.setInfoLocationIcon(null);
        }
        this.noConnectionView.setVisibility(isLocal() ? 0 : 8);
        // The id is chosen by type in this order, so an item reporting both RealTimes and plain
        // video gets story_video_tile; other types keep the id set in reset.
        if (mediaItem.isPhoto()) {
            setId(R.id.photo_tile);
        } else if (mediaItem.isRealTimesVideo()) {
            setId(R.id.story_video_tile);
        } else if (mediaItem.isVideo()) {
            setId(R.id.video_tile);
        }
    }

    @Override
    protected void bindMediaEntity(MediaEntity mediaEntity) {
        // overlayText is cleared on every bind so a previous entity's overlay never carries over.
        this.overlayText = null;
        if (mediaEntity instanceof MediaItem) {
            bindMediaItem((MediaItem) mediaEntity);
        }
        if (this.showsSharingInfo) {
            showItemBadge(mediaEntity);
            return;
        }
        // With sharing info off, the badge, artist title and badge bitmap are all cleared
        // regardless of entity type.
        this.badgeView.setVisibility(8);
        this.titleView.setVisibility(8);
        setBadge(null);
    }

    public void setDateToShow(int dateToShow) {
        // The value is narrowed to a byte, so values outside -128 to 127 wrap: 257 becomes 1 and
        // selects the library insertion date.
        this.dateToShow = (byte) dateToShow;
    }

    public int getDateToShow() {
        return this.dateToShow;
    }

    public void setDatePrefix(String datePrefix) {
        this.datePrefix = datePrefix;
    }

    public String getDatePrefix() {
        return this.datePrefix;
    }

    public void setSocialContext(ShareEvent socialContext) {
        this.socialContext = socialContext;
    }

    public ShareEvent getSocialContext() {
        return this.socialContext;
    }

    @Override
    protected MediaTransferProgressView getProgressView() {
        return this.progressView;
    }

    public void setExpandToMoreCount(int expandToMoreCount) {
        this.expandToMoreCount = expandToMoreCount;
    }

    public int getExpandToMoreCount() {
        return this.expandToMoreCount;
    }

    public void setShowsSharingInfo(boolean showsSharingInfo) {
        this.showsSharingInfo = showsSharingInfo;
    }

    public void setShouldShowLocationIcon(boolean shouldShowLocationIcon) {
        this.shouldShowLocationIcon = shouldShowLocationIcon;
    }

    public void setBadge(Bitmap badge) {
        this.badgeView.setBadge(badge);
    }

    public Bitmap getBadge() {
        return this.badgeView.getBadge();
    }

    public void setShowsDate(boolean showsDate) {
        this.showsDate = showsDate;
    }

    /**
     * Reports true whenever a section is set, the same condition that hides the action and play
     * icons and enables the overlay text.
     */
    public boolean isSelectionActive() {
        return this.section != null;
    }

    /**
     * Cancels pending loads on the three artwork image views only; null entries are skipped.
     */
    @Override
    public void cancelImageLoading() {
        for (ImageView imageView : this.imageViews) {
            if (imageView != null) {
                imageView.cancelImageLoading();
            }
        }
    }

    public void setProgressVisible(boolean visible) {
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the first key-down acts (action 0 is ACTION_DOWN); releases and auto-repeats return
        // false so the event propagates.
        if (event.getAction() != 0 || event.getRepeatCount() != 0) {
            return false;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                // Confirm and play keys act like a tap on part 0, the tile body in
                // getTouchedPartAt.
                return dispatchClick(0);
            case KeyEvent.KEYCODE_MENU:
                // Menu maps to part 1, the action-icon part, but is refused with no entity or a
                // custom-action entity.
                if (this.mediaEntity == null || this.mediaEntity.isCustomAction()) {
                    return false;
                }
                return dispatchClick(1);
            default:
                return false;
        }
    }

    /**
     * Builds all child views immediately, so every setter that touches badgeView, contentView or
     * progressView is usable once construction returns.
     */
    public GenericMediaTileView(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * These three start at 0 and receive their real values from loadResources, so layout before
     * the first tile exists would use zero padding.
     */
    private static int borderPadding = 0;
    private static int actionPaddingRight = 0;
    private static int actionPaddingTop = 0;
}
