/*
 * Shows one media segment as a tile: a full-size child image plus bitmap overlays drawn on top of
 * it, with touches reported to a click handler as tile parts. The owner calls setScene, then
 * refresh, which binds the artwork URL and view id and requests layout. onLayout works out where
 * each overlay goes and stores the positions in fields, and drawOverlays reads those fields, so
 * drawing relies on a layout pass made after the scene was set. Touch handling records which part
 * was pressed and fires the handler only on release over that same part. The icon bitmaps and
 * paddings are static and shared by all tiles.
 */
package com.altarel.IMP.ui.view.mediatiles;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.realtimes.Segment;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.viewcontroller.PlaceholderCache;

import bd.com.robi.mydrive.R;

import java.util.Locale;

/**
 * The view is a ViewGroup with a single child, the ImageView added in setUp, and it measures and
 * lays out that child itself.
 */
public final class MediaTileView3 extends ViewGroup implements View.OnTouchListener {
    /**
     * Static so they are decoded once per process and shared by every tile; setUp loads them the
     * first time it finds disabledActionIcon null.
     */
    private static Bitmap selectedActionIcon;
    private static Bitmap disabledActionIcon;
    private static Bitmap editIcon;
    private Segment scene;
    private boolean selected;
    private boolean enabled;
    private boolean duplicate = false;
    private Drawable focusRing;
    private boolean landscape;
    private ImageView imageView;
    private int touchedPart;
    private TileClickHandler onClickHandler;
    /**
     * Pixel offsets from the content's right and top edges. The edit icon reuses them against the
     * right and bottom edges.
     */
    private static int actionPaddingRight;
    private static int actionPaddingTop;
    private TextPaint durationPaint;
    private String durationText;
    /**
     * Overlay and text positions in view pixels, written by onLayout and read by drawOverlays and
     * the context-menu offset getters.
     */
    private int actionIconX, actionIconY, playIconX, playIconY, editIconX, editIconY, durationX, durationY;
    private int editBackgroundLeft, editBackgroundRight, editBackgroundTop, editBackgroundBottom;
    private Rect durationBounds;
    private Paint editBackgroundPaint;
    private boolean showsAnalysisData = false;

    public MediaTileView3(Context context) {
        super(context);
        this.setUp(context);
    }

    /**
     * Used by refresh when no scene is set: it clears the image, turns off touch and focus through
     * setEnabled, and tags the view with the empty-tile id.
     */
    private void showEmptyTile() {
        this.imageView.setImageURL(null);
        this.setEnabled(false);
        this.setId(R.id.empty_tile);
    }

    /**
     * Picks the icon by selection state only. It does not depend on the scene or on enabled.
     */
    private Bitmap getCurrentActionIcon() {
        return this.isSelected() ? selectedActionIcon : disabledActionIcon;
    }

    private Bitmap getCurrentEditIcon() {
        return scene != null ? editIcon : null;
    }

    /**
     * Returns a play icon only for video scenes, so photo and audio tiles get no centre overlay.
     */
    private Bitmap getCurrentPlayIcon() {
        return this.scene != null && this.scene.isVideo() ? PlaceholderCache.getPlayIcon(true) : null;
    }

    /**
     * Invalidates only on a real change, so repeated move events over the same part do not cause
     * redraws.
     */
    private void setTouchedPart(int touchedPart) {
        if (this.touchedPart != touchedPart) {
            this.touchedPart = touchedPart;
            this.invalidate();
        }
    }

    protected void setUp(Context context) {
        this.landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        this.enabled = true;
        this.touchedPart = -1;
        new PointF();
        this.setOnTouchListener(this);
        this.focusRing = ContextCompat.getDrawable(context, R.drawable.focus_ring_thick_blue);
        this.setFocusable(true);
        // Stops the child image from taking focus, so focus and the focus ring stay on the tile.
        this.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        this.imageView = new ImageView(context);
        this.imageView.setPlaceholderBackgroundColor(0xffdddddd);
        this.imageView.setBorderWidth(0.0f);
        // -1 is MATCH_PARENT. In practice the bounds come from onLayout, which fills the padded
        // content box.
        this.addView(this.imageView, new ViewGroup.LayoutParams(-1, -1));
        // Checks one static field as the marker that loadIcons has run for all three icons and
        // both paddings.
        if (disabledActionIcon == null) {
            loadIcons(resources, metrics);
        }
        this.durationPaint = new TextPaint(129);
        this.durationPaint.setTextSize((float)resources.getDimensionPixelSize(R.dimen.mv_s_rt_tile_duration_spec));
        this.durationPaint.setColor(Color.WHITE);
        this.durationBounds = new Rect();
        this.editBackgroundPaint = new Paint();
        this.editBackgroundPaint.setColor(ResourcesCompat.getColor(context.getResources(), R.color.black_50_opacity, context.getTheme()));
    }

    public void reset() {
        this.imageView.cancelImageLoading();
    }

    /**
     * Call this after setScene or setEnabled changes so the id and image match the scene.
     * requestLayout is needed because the overlay positions depend on the scene type and on the
     * duration text width.
     */
    public void refresh() {
        if (this.scene != null) {
            this.bindScene((Segment)this.scene);
        }
        else {
            this.showEmptyTile();
        }
        this.requestLayout();
    }

    /**
     * Overlays are drawn after super.dispatchDraw so they sit on top of the child image. The focus
     * ring spans the full view bounds and ignores padding.
     */
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        final int width = this.getWidth();
        final int height = this.getHeight();
        final int paddingLeft = this.getPaddingLeft();
        final int paddingTop = this.getPaddingTop();
        final int contentWidth = Math.max(this.getWidth() - paddingLeft - this.getPaddingRight(), 0);
        final int contentHeight = Math.max(this.getHeight() - paddingTop - this.getPaddingBottom(), 0);
        if (this.scene != null) {
            this.drawOverlays(canvas, paddingLeft, paddingTop, contentWidth, contentHeight);
        }
        this.drawFocusRing(canvas, 0, 0, width, height);
    }

    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new ViewGroup.LayoutParams(-2, -2);
    }

    /**
     * The context menu is anchored on the edit icon's centre while a scene is set, and on the tile
     * centre otherwise. For example, editIconX 250 and an icon 40 wide give 270.
     */
    public int getContextMenuAlignOffsetX() {
        final Bitmap bitmap = this.getCurrentEditIcon();
        if (bitmap != null) {
            return this.editIconX + bitmap.getWidth() / 2;
        }
        return this.getWidth() / 2;
    }

    public int getContextMenuAlignOffsetY() {
        final Bitmap bitmap = this.getCurrentEditIcon();
        if (bitmap != null) {
            return this.editIconY + bitmap.getHeight() / 2;
        }
        return this.getHeight() / 2;
    }

    public TileClickHandler getOnClickHandler() {
        return this.onClickHandler;
    }

    public Segment getScene() {
        return this.scene;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isSelected() {
        return this.selected;
    }

    /**
     * The landscape flag is updated, and layout requested, only when the orientation really
     * changes.
     */
    protected void onConfigurationChanged(Configuration configuration) {
        boolean landscape = false;
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscape = true;
        }
        if (landscape != this.landscape) {
            this.landscape = landscape;
            this.requestLayout();
        }
        super.onConfigurationChanged(configuration);
    }

    /**
     * Positions come from the padded content box. Example: with no padding, a content width of
     * 300, actionPaddingRight 10 and an icon 40 wide, actionIconX is 300 - 10 - 40 = 250.
     */
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int paddingLeft = this.getPaddingLeft();
        final int paddingTop = this.getPaddingTop();
        final int contentWidth = Math.max(this.getWidth() - paddingLeft - this.getPaddingRight(), 0);
        final int contentHeight = Math.max(this.getHeight() - paddingTop - this.getPaddingBottom(), 0);
        this.imageView.layout(paddingLeft, paddingTop, paddingLeft + contentWidth, paddingTop + contentHeight);
        final Bitmap currentActionIcon;
        if ((currentActionIcon = this.getCurrentActionIcon()) != null) {
            this.actionIconX = paddingLeft + contentWidth - MediaTileView3.actionPaddingRight - currentActionIcon.getWidth();
            this.actionIconY = paddingTop + MediaTileView3.actionPaddingTop;
        }
        final Bitmap currentPlayIcon = this.getCurrentPlayIcon();
        if (currentPlayIcon != null) {
            // Centres the play icon. Example: content 300 by 200 and a 60 by 60 icon give (120,
            // 70).
            this.playIconX = paddingLeft + contentWidth / 2 - currentPlayIcon.getWidth() / 2;
            this.playIconY = paddingTop + contentHeight / 2 - currentPlayIcon.getHeight() / 2;
        }
        final Bitmap currentEditIcon = this.getCurrentEditIcon();
        if (currentEditIcon != null) {
            this.editIconX = paddingLeft + contentWidth - MediaTileView3.actionPaddingRight - currentEditIcon.getWidth();
            this.editIconY = paddingTop + contentHeight - MediaTileView3.actionPaddingTop - currentEditIcon.getHeight();
            // Only videos get the duration pill, so the text is measured here and the result kept
            // in durationBounds for drawing.
            if (this.scene.isVideo()) {
                this.durationPaint.getTextBounds(this.durationText, 0, this.durationText.length(), this.durationBounds);
                // Places the text so its right bound ends at the edit icon's left edge.
                this.durationX = this.editIconX - this.durationBounds.right;
                // exactCenterY is the text's vertical centre relative to the baseline, negative
                // for glyphs above it. Subtracting it moves the baseline so the text centre lines
                // up with the edit icon's centre.
                this.durationY = paddingTop + contentHeight - MediaTileView3.actionPaddingTop - currentEditIcon.getHeight() / 2 - (int)this.durationBounds.exactCenterY();
                // The dark background starts a quarter icon width left of the text, runs to the
                // icon's right edge, and is exactly one icon tall.
                this.editBackgroundLeft = this.durationX - currentEditIcon.getWidth() / 4;
                this.editBackgroundTop = this.editIconY;
                this.editBackgroundRight = this.editIconX + currentEditIcon.getWidth();
                this.editBackgroundBottom = this.editBackgroundTop + currentEditIcon.getHeight();
            }
        }
    }

    /**
     * The tile takes the child's measured size, resolved against its own specs. Padding is not
     * added.
     */
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        this.measureChild(this.imageView, widthMeasureSpec, heightMeasureSpec);
        final int measuredWidth = this.imageView.getMeasuredWidth();
        final int measuredHeight = this.imageView.getMeasuredHeight();
        final int measuredState = this.imageView.getMeasuredState();
        // getMeasuredState packs the height state shifted down by 16 bits, so it is shifted back
        // up before being passed for the height.
        this.setMeasuredDimension(resolveSizeAndState(measuredWidth, widthMeasureSpec, measuredState), resolveSizeAndState(measuredHeight, heightMeasureSpec, measuredState << 16));
    }

    /**
     * Action codes: 0 down, 1 up, 2 move, 3 cancel, 4 outside. Returning true while enabled
     * consumes the whole gesture, so later events keep arriving here.
     */
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (!this.enabled) {
            return false;
        }
        switch (motionEvent.getAction()) {
            case 0: {
                final PointF pointF = new PointF(motionEvent.getX(), motionEvent.getY());
                // The pressed part is fixed on down. It is later compared with the part under the
                // finger on move and used on up.
                this.setTouchedPart(this.hitTestPart(pointF.x, pointF.y));
                break;
            } case 1: {
                // The finally block clears the pressed part even if the handler throws, so the
                // next gesture starts from -1.
                try {
                    if (this.touchedPart != -1 && this.onClickHandler != null) {
                        this.onClickHandler.onClick(this, this.touchedPart);
                    }
                }
                finally {
                    this.setTouchedPart(-1);
                }
                break;
            } case 3:
            case 4: {
                this.setTouchedPart(-1);
                break;
            } case 2: {
                // Sliding onto another part cancels the press, so the later up event fires
                // nothing. Otherwise control falls through to the default case.
                if (this.hitTestPart(motionEvent.getX(), motionEvent.getY()) != this.touchedPart) {
                    this.setTouchedPart(-1);
                    break;
                }
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Clicks that do not come from touch are reported as part 0, the whole tile. It returns true
     * when enabled even if no handler is set.
     */
    public boolean performClick() {
        if (this.enabled) {
            this.notifyClick(0);
            return true;
        }
        return false;
    }

    /**
     * Enabled also controls focusability, so a disabled tile can neither be touched nor focused.
     */
    public void setEnabled(boolean enabled) {
        if (enabled != this.enabled) {
            this.enabled = enabled;
            this.setFocusable(enabled);
            this.invalidate();
        }
    }

    public void setIsDuplicate(boolean d) {
        this.duplicate = d;
    }

    public void setOnClickHandler(TileClickHandler onClickHandler) {
        this.onClickHandler = onClickHandler;
    }

    /**
     * Formats the duration text right away, which needs a non-null scene. Positions are not
     * updated until refresh or another layout pass.
     */
    public void setScene(Segment scene) {
        this.scene = scene;
        this.durationText = this.formatDuration(scene.getDuration());
    }

    public void setSelected(boolean selected) {
        if (selected != this.selected) {
            this.selected = selected;
            this.invalidate();
        }
    }

    public void setShowsAnalysisData(boolean showAnalysisData) {
        this.showsAnalysisData = showAnalysisData;
    }

    private void drawFocusRing(Canvas canvas, int left, int top, int right, int bottom) {
        if (this.focusRing != null && this.isFocused()) {
            this.focusRing.setBounds(left, top, right, bottom);
            this.focusRing.setState(ViewGroup.ENABLED_FOCUSED_STATE_SET);
            this.focusRing.draw(canvas);
        }
    }

    /**
     * Called only when a scene is set, and it uses the positions from the last onLayout.
     */
    protected void drawOverlays(Canvas canvas, int left, int top, int width, int height) {
        Bitmap actionIcon = this.getCurrentActionIcon();
        if (actionIcon != null) {
            canvas.drawBitmap(actionIcon, (float)actionIconX, (float)actionIconY, (Paint)null);
        }
        Bitmap playIcon = this.getCurrentPlayIcon();
        if (playIcon != null) {
            canvas.drawBitmap(playIcon, (float)playIconX, (float)playIconY, (Paint)null);
        }
        Bitmap currentEditIcon = this.getCurrentEditIcon();
        // For videos the background and duration text are drawn before the edit icon, so the icon
        // sits on top of the pill.
        if (currentEditIcon != null) {
            if (this.scene.isVideo()) {
                final RectF editBackgroundBounds = new RectF((float)this.editBackgroundLeft, (float)this.editBackgroundTop, (float)this.editBackgroundRight, (float)this.editBackgroundBottom);
                canvas.drawRoundRect(editBackgroundBounds, 5, 5, this.editBackgroundPaint);
                canvas.drawText(this.durationText, (float)this.durationX, (float)this.durationY, (Paint)this.durationPaint);
            }
            canvas.drawBitmap(currentEditIcon, (float)this.editIconX, (float)this.editIconY, (Paint)null);
        }
        // Debug-style text block. Five 40-pixel lines end 10 pixels above the content bottom, and
        // the duplicate line's slot stays empty when the tile is not marked duplicate.
        if (this.showsAnalysisData) {
            Paint p = new Paint();
            p.setColor(0xffffffff);
            p.setTextSize(40.0f);
            if (this.scene.isPhoto()) {
                MediaItem mi = this.scene.getMediaItem();
                String s;
                String ss;
                s = "Face detected: ";
                // Reports whether that single bit is set in the media item's flags.
                ss = Boolean.toString((mi.getFlags() & 0x20000) != 0);
                s += ss;
                // height + top is the
                // content's bottom edge. The analysis lines are stacked upward from it in 40-pixel
                // steps.
                canvas.drawText(s, left, height + top - 170, p);

                if (duplicate) {
                    canvas.drawText("Duplicate! ", left, height + top - 130, p);
                }
                String s2;
                s2 = mi.getFileName();
                canvas.drawText(s2, left, height + top - 90, p);

                String s3;
                s3 = "Sharpness: ";
                // Formatted with the default locale, so the decimal separator follows the device.
                // The duration text, by contrast, always uses US formatting.
                ss = String.format("%.3f", mi.getSharpness());
                s3 = s3 + ss;
                canvas.drawText(s3, left, height + top - 50, p);

                String s4;
                s4 = "Score: ";
                ss = String.format("%.3f", mi.getVivacity());
                s4 = s4 + ss;
                canvas.drawText(s4, left, height + top - 10, p);
            }
        }
    }

    /**
     * Overwrites the shared bitmaps and paddings for every tile. Tiles already laid out keep their
     * old positions until they lay out again.
     */
    public static void loadIcons( Resources resources, DisplayMetrics metrics)
    {
        selectedActionIcon = BitmapFactory.decodeResource( resources, R.drawable.icn_select_select);
        disabledActionIcon = BitmapFactory.decodeResource( resources, R.drawable.icn_select_disabled);
        editIcon  = BitmapFactory.decodeResource( resources, R.drawable.icn_edit_small_light);

        actionPaddingRight = resources.getDimensionPixelSize( R.dimen.mv_s_action_padding_right);
        actionPaddingTop = resources.getDimensionPixelSize( R.dimen.mv_s_action_padding_top);
    }

    /**
     * Takes milliseconds and truncates to whole seconds. Minutes are not wrapped into hours:
     * 125000 gives 2:05, and 3725000 gives 62:05.
     */
    private String formatDuration(long duration) {
        long sec = duration / 1000L;
        long min = sec / 60L;
        sec %= 60L;
        return String.format(Locale.US, "%d:%02d", Long.valueOf(min), Long.valueOf(sec));
    }

    /**
     * Media type 1 gets the photo id and 2 the audio id. Any other value, video included, gets the
     * video id.
     */
    private void bindScene(Segment scene) {
        this.imageView.setImageURL(scene.getArtworkUrl());
        if (scene.getMediaType() == 1) {
            this.setId(R.id.photo_tile);
        } else if(scene.getMediaType() == 2) {
            this.setId(R.id.audio_tile);
        } else {
            this.setId(R.id.video_tile);
        }
    }

    /**
     * Returns false when no handler is set, so the click is dropped.
     */
    protected boolean notifyClick(int part) {
        if (this.onClickHandler != null) {
            this.onClickHandler.onClick(this, part);
            return true;
        }
        return false;
    }

    // Part 1 is the bottom-right fifth of the tile, part 0 everything else.
    private int hitTestPart(final float x, final float y) {
        // Compares with multiplication instead of division. Example: a 500 by 500 tile touched at
        // (450, 460) gives 2250 > 2000 and 2300 > 2000, so the result is part 1.
        if (5.0f * y > 4 * this.getHeight() && 5.0f * x > 4 * this.getWidth()) {
            return 1;
        }
        return 0;
    }

    public void recycleImage() {
    }

    /**
     * The part argument is the hitTestPart value, 0 or 1, or 0 from performClick.
     */
    public interface TileClickHandler
    {
        void onClick(final View view, final int part);
    }
}
