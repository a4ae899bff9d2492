/*
 * Measures and paints a tile either as a square tile, with a description, a title and a bottom row
 * of info text, subtitle and icons, or as an elongated row. In the elongated row, the two
 * saved-event appearances use a variant with a tinted description, a circled info badge and a
 * share icon. The constructor fixes the layout mode, paddings, text sizes and share icon, then
 * applies setAppearance and setColorScheme to the paints. onMeasure sizes content through the
 * measure helpers, onLayout wraps the description, and onDraw passes the padded content rectangle
 * to one of three draw methods. Spacing lives in static fields that loadDimensions fills once for
 * all instances.
 */
package com.altarel.IMP.ui.view.mediatiles;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.altarel.IMP.ui.view.WrappedTextLayout;
import com.altarel.IMP.ui.viewcontroller.PlaceholderCache;

import bd.com.robi.mydrive.R;

/**
 * Every instance holds its own paints, text layout and strings, while the pixel spacing it reads
 * is static; layoutMode is fixed at construction and decides which sizes, colours and draw path
 * apply, and appearance refines styling within that mode.
 */
public final class MediaTileView extends View {

    /**
     * Passed to the constructor; the constructor and onDraw treat every value other than
     * LAYOUT_MODE_SQUARE as the elongated mode.
     */
    private static final int LAYOUT_MODE_SQUARE = 0;
    private static final int LAYOUT_MODE_ELONGATED = 1;

    /**
     * Accepted by setAppearance, which throws IllegalArgumentException for any other value. The
     * two *_EVENT_SAVED values pick the real-time draw and measure paths in elongated mode and
     * make onLayout reserve width; in square mode all values go through drawSquareTile but change
     * its background, paddings and subtitle placement.
     */
    private static final int APPEARANCE_S_ALBUM = 0;
    private static final int APPEARANCE_S_ALBUM_SELECTION = 1;
    private static final int APPEARANCE_S_EVENT = 2;
    private static final int APPEARANCE_S_EVENT_SAVED = 3;
    private static final int APPEARANCE_E_ALBUM = 4;
    private static final int APPEARANCE_E_EVENT_SAVED = 5;
    private static final int APPEARANCE_E_EVENT = 6;

    /**
     * setColorScheme treats every value other than COLOR_SCHEME_DARK as the light default.
     */
    private static final int COLOR_SCHEME_LIGHT = 0;
    private static final int COLOR_SCHEME_DARK = 1;

    /**
     * Pixel dimensions shared by all instances; loadDimensions fills them from the Resources and
     * DisplayMetrics of the first view constructed, and they are not reloaded afterwards, so every
     * later tile uses those values.
     */
    private static int mv_s_padding_left;
    private static int mv_s_padding_right;
    private static int mv_s_padding_top;
    private static int mv_s_title_subtitle_gap;
    private static int mv_s_item_album_padding_bottom;
    private static int mv_s_event_rt_padding_bottom;
    private static int mv_e_padding;
    /**
     * Fixed 6dp; only measureSquareWidth adds it to the bottom-row width, and no draw method uses
     * it.
     */
    private static int mv_s_info_padding;

    /**
     * Fixed 6dp gap between info text and subtitle in the square bottom row; drawing applies it
     * only when both texts are present.
     */
    private static int mv_s_info_gap;

    /**
     * Fixed 2dp; in square mode it widens the reserved icon column and shifts the location and
     * share icons right by this amount.
     */
    private static int mv_s_icon_gap;

    /**
     * Horizontal and vertical padding around subtitle text: the saved pair serves drawRealTimeTile
     * and APPEARANCE_E_EVENT_SAVED in square mode, the event-like pair every other square
     * appearance; onLayout also reserves three of the horizontal value.
     */
    private static int mv_s_rt_saved_padding_h;
    private static int mv_s_rt_saved_padding_v;
    private static int mv_s_rt_saved_event_like_padding_h;
    private static int mv_s_rt_saved_event_like_padding_v;
    private static int mv_s_rt_saved_border_width;

    /**
     * Stored as floats but read with getDimensionPixelSize, so they hold whole pixel counts.
     */
    private static float mv_s_desc_spec;
    private static float mv_s_rt_desc_spec;
    private static float mv_s_subtitle_spec;
    private static float mv_s_rt_saved_subtitle_spec;

    /**
     * Insets inside the real-time elongated tile; the same values are subtracted when drawing and
     * added when measuring, and onLayout takes left plus right off the description width.
     */
    private static int mv_e_rt_padding_left;
    private static int mv_e_rt_padding_top;
    private static int mv_e_rt_padding_right;
    private static int mv_e_rt_padding_bottom;
    /**
     * Fixed 2dp kept between the elongated title and the action area on its right.
     */
    private static int mv_e_action_gap;

    private static int mv_e_loc_icon_subtitle_gap;
    private static int mv_e_loc_icon_group_subtitle_gap;
    private static int mv_e_loc_icon_infotext_gap;
    private static int mv_e_subtitle_info_gap;
    /**
     * Fixed 4dp gap between the content bottom and the lowest elongated row.
     */
    private static int mv_e_bottom_inset;

    private static float mv_e_info_spec;
    private static float mv_e_rt_info_spec;

    /**
     * Set only at the end of loadDimensions, so constructors skip reloading once any instance has
     * filled the static fields.
     */
    private static boolean initialized;

    // Members

    private int layoutMode;

    /**
     * Width the elongated title leaves free on its right; set by callers, and reset to 0 by
     * onMeasure in square mode when the width is not exact.
     */
    private int actionAreaWidth;

    private String title;
    private String infoText;
    private String subtitle;
    /**
     * Extra vertical shift for the elongated title baseline; the square and real-time paths ignore
     * it.
     */
    private int titleOffsetY;
    /**
     * Current APPEARANCE_* value; -1 only while the constructor forces the first setAppearance.
     */
    private int appearance;
    private int colorScheme;
    /**
     * Colour applied to the description only in drawRealTimeTile, which runs only in elongated
     * mode.
     */
    private int tintColor;
    /**
     * Defaults to true; in square mode the share icon also needs a saved-event appearance.
     */
    private boolean shouldShowShareIcon;
    /**
     * When true, draw methods skip the bottom row (square info, subtitle and icons; real-time
     * subtitle, badge and share icon; elongated info row), but the measure helpers never read it,
     * so measured size still counts that row.
     */
    private boolean bottomRowHidden;

    /**
     * Top y of the share icon at the most recent draw, written by drawRealTimeTile and
     * drawSquareTile.
     */
    private int iconY;

    /**
     * Paint for all bitmaps, with dithering and explicit SRC_OVER blending.
     */
    private Paint bitmapPaint;
    /**
     * Also draws a lone title in the subtitle slot for APPEARANCE_S_ALBUM square tiles.
     */
    private TextPaint titlePaint;

    /**
     * onLayout calls computeLayout with the available width, and the measure helpers read back its
     * width, height and line height from the latest layout.
     */
    private WrappedTextLayout descriptionLayout;
    /**
     * Both paints are restyled by setAppearance and recoloured by setColorScheme; draw methods
     * change their colours temporarily and restore them.
     */
    private TextPaint infoPaint;
    private TextPaint subtitlePaint;

    /**
     * Optional bitmaps supplied by callers; null means no icon, and measurement then counts either
     * zero or a placeholder height from PlaceholderCache.
     */
    private Bitmap locationIcon;
    private Bitmap infoLocationIcon;

    /**
     * Decoded once per instance: the light drawable for square tiles and the dark one for
     * elongated tiles.
     */
    private Bitmap shareIcon;

    /**
     * Square layout without XML attributes.
     */
    public MediaTileView(Context context) {
        this(context, LAYOUT_MODE_SQUARE);
    }

    public MediaTileView(Context context, int layoutMode) {
        this(context, null, layoutMode);
    }

    /**
     * Order matters: static dimensions must be loaded before setPadding reads them, and
     * descriptionLayout and all paints must exist before setAppearance and setColorScheme modify
     * them.
     */
    public MediaTileView(Context context, AttributeSet attrs, int layoutMode) {
        super(context, attrs, 0);

        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();

        // init members

        this.layoutMode = layoutMode;

        shouldShowShareIcon = true;

        // init static spacing constants

        if (!initialized) {
            // Only the first instance loads; later ones reuse the static values.
            loadDimensions(res, dm);
        }

        // init layout dependent dimensions

        if (this.layoutMode == LAYOUT_MODE_SQUARE) {
            // Square tiles get no vertical view padding; drawSquareTile places rows with
            // mv_s_padding_top and the appearance-dependent bottom padding instead.
            setPadding(mv_s_padding_left, 0, mv_s_padding_right, 0);
        } else {  // LAYOUT_MODE_ELONGATED
            // Elongated tiles use one equal padding on all four sides.
            int e_padding = mv_e_padding;

            setPadding(e_padding, e_padding, e_padding, e_padding);
        }

        // create objects

        descriptionLayout = new WrappedTextLayout();
        // Two lines as a start; setAppearance below reduces this to one for the default album
        // appearance.
        descriptionLayout.setMaxLines(2);

        if (this.layoutMode == LAYOUT_MODE_SQUARE) {
            descriptionLayout.setTextSize(mv_s_desc_spec);
        } else {  // LAYOUT_MODE_ELONGATED
            // The elongated description size is set only here, since setAppearance changes
            // description size only in square mode.
            descriptionLayout.setTextSize((float) res.getDimensionPixelSize(R.dimen.mv_e_desc_spec));
        }

        bitmapPaint = new Paint(Paint.DITHER_FLAG);
        bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

        if (this.layoutMode == LAYOUT_MODE_SQUARE) {
            titlePaint.setTextSize(res.getDimensionPixelSize(R.dimen.mv_s_title_spec));
        } else {  // LAYOUT_MODE_ELONGATED
            titlePaint.setTextSize(res.getDimensionPixelSize(R.dimen.mv_e_title_spec));
        }

        infoPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

        if (this.layoutMode == LAYOUT_MODE_SQUARE) {
            infoPaint.setTextSize(res.getDimensionPixelSize(R.dimen.mv_s_info_spec));
        } else {  // LAYOUT_MODE_ELONGATED
            // setAppearance later swaps this with mv_e_rt_info_spec for the saved-event
            // appearances.
            infoPaint.setTextSize(mv_e_info_spec);
        }

        subtitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

        if (this.layoutMode == LAYOUT_MODE_SQUARE) {
            subtitlePaint.setTextSize(mv_s_subtitle_spec);
        } else {  // LAYOUT_MODE_ELONGATED
            subtitlePaint.setTextSize(res.getDimensionPixelSize(R.dimen.mv_e_subtitle_spec));
        }

        if (layoutMode == LAYOUT_MODE_SQUARE) {
            shareIcon = BitmapFactory.decodeResource(res, R.drawable.icn_share_small_light);
        } else {  // LAYOUT_MODE_ELONGATED
            shareIcon = BitmapFactory.decodeResource(res, R.drawable.icn_share_small_dark);
        }

        // init configurable properties

        appearance = -1;  // force transition to default value
        // Because appearance was set to -1, the equality check in setAppearance passes and
        // APPEARANCE_S_ALBUM styling is applied: one description line and, in square mode, the
        // tile background drawable.
        setAppearance(MediaTileView.APPEARANCE_S_ALBUM);

        colorScheme = -1;  // force transition to default value
        // Applies the light colours that setColorScheme picks by layout mode.
        setColorScheme(MediaTileView.COLOR_SCHEME_LIGHT);

        // Setters replace null with an empty string, so draw and measure code can call length() on
        // these without checks.
        title = "";
        infoText = "";
        subtitle = "";
    }

    public int getActionAreaWidth() {
        return actionAreaWidth;
    }

    public int getAppearance() {
        return appearance;
    }

    public int getColorScheme() {
        return colorScheme;
    }

    /**
     * Delegates to the layout, which owns the description text.
     */
    public String getDescription() {
        return descriptionLayout.getText();
    }

    public String getInfoText() {
        return infoText;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getTintColor() {
        return tintColor;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Draws inside the content rectangle, the view minus padding, clamped so width and height are
     * never negative. Square mode always uses drawSquareTile; elongated mode uses drawRealTimeTile
     * for the two saved-event appearances and drawElongatedTile otherwise.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int left = 0;
        int top = 0;
        int width = 0;
        int height = 0;
        switch (layoutMode) {
            case LAYOUT_MODE_SQUARE:
                left = getPaddingLeft();
                top = getPaddingTop();
                width = Math.max(getWidth() - getPaddingLeft() - getPaddingRight(), 0);
                height = Math.max(getHeight() - getPaddingTop() - getPaddingBottom(), 0);

                drawSquareTile(canvas, left, top, width, height);
                break;

            default:
                left = getPaddingLeft();
                top = getPaddingTop();
                width = Math.max(getWidth() - getPaddingLeft() - getPaddingRight(), 0);
                height = Math.max(getHeight() - getPaddingTop() - getPaddingBottom(), 0);

                switch (appearance) {
                    case APPEARANCE_S_EVENT_SAVED:
                    case APPEARANCE_E_EVENT_SAVED:
                        drawRealTimeTile(canvas, left, top, width, height);
                        break;

                    default:
                        drawElongatedTile(canvas, left, top, width, height);
                        break;
                }

                break;
        }
    }

    /**
     * Computes the width available to the description and wraps it. Saved-event appearances
     * subtract the real-time side insets and, in square mode with a subtitle, the subtitle width
     * plus three horizontal paddings. Example: width 300, subtitle 80, padding_h 4, rt left and
     * right 8 each gives 300 - (80 + 12 + 16) = 192. Height passed on is the full bounds height,
     * not reduced by padding.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = Math.max(right - left - getPaddingLeft() - getPaddingRight(), 0);
        int height = bottom - top;

        switch (appearance) {
            case APPEARANCE_S_EVENT_SAVED:
            case APPEARANCE_E_EVENT_SAVED:
                int i = mv_s_rt_saved_padding_h * 3;
                int subtitleWidth = (int) Math.ceil(subtitlePaint.measureText(subtitle));
                int savedWidth = 0;

                // in square mode, reserve room for the subtitle

                if (layoutMode == LAYOUT_MODE_SQUARE && subtitle.length() > 0) {
                    savedWidth = subtitleWidth + i;
                }

                // account for padding

                savedWidth = savedWidth + mv_e_rt_padding_left + mv_e_rt_padding_right;

                // never go negative
                width = Math.max(width - savedWidth, 0);
                break;
        }


        // Must run before drawing: every draw method draws descriptionLayout as wrapped here, and
        // the measure helpers read its size on the next measure pass.
        descriptionLayout.computeLayout(width, height);

        // Redraws with the new wrapping even when the bounds are unchanged.
        invalidate();
    }

    /**
     * Each axis takes the exact size when given; otherwise content size plus padding, raised to
     * the suggested minimum and capped by an AT_MOST limit. Example: content width 120 with 16 px
     * padding each side gives 152; AT_MOST 140 yields 140, while UNSPECIFIED keeps 152.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width = 0, height = 0;

        // figure out width

        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else {  // widthMode is either UNSPECIFIED or AT_MOST
            int contentWidth;

            // Square mode uses one content measure for every appearance.
            if (layoutMode == LAYOUT_MODE_SQUARE) {
                contentWidth = measureSquareWidth();

                // Square tiles have no action area, so a non-exact measure clears any earlier
                // value; an exact width leaves it untouched.
                actionAreaWidth = 0;
            } else {  // LAYOUT_MODE_ELONGATED
                switch (appearance) {
                    case APPEARANCE_S_EVENT_SAVED:
                    case APPEARANCE_E_EVENT_SAVED:
                        // Description width from the last layout pass plus the real-time insets.
                        contentWidth = measureElongatedRealTimesWidth();
                        break;

                    default:
                        contentWidth = measureElongatedWidth();
                        break;
                }
            }

            // account for padding

            contentWidth = contentWidth + getPaddingLeft() + getPaddingRight();

            // use the content as width....subject to minimum

            width = Math.max(contentWidth, getSuggestedMinimumWidth());

            // enforce constraint

            if (widthMode == MeasureSpec.AT_MOST) {
                width = Math.min(width, widthSize);
            }
        }

        // figure out height

        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else {  // heightMode is either UNSPECIFIED or AT_MOST
            int contentHeight;

            if (layoutMode == LAYOUT_MODE_SQUARE) {
                contentHeight = measureSquareHeight();
            } else {  // LAYOUT_MODE_ELONGATED
                switch (appearance) {
                    case APPEARANCE_S_EVENT_SAVED:
                    case APPEARANCE_E_EVENT_SAVED:
                        contentHeight = measureElongatedRealTimesHeight();
                        break;

                    default:
                        contentHeight = measureElongatedHeight();
                        break;
                }
            }

            // account for padding

            contentHeight = contentHeight + getPaddingTop() + getPaddingBottom();

            // use the content as height....subject to minimum

            height = Math.max(contentHeight, getSuggestedMinimumHeight());

            // enforce constraint

            if (heightMode == MeasureSpec.AT_MOST) {
                height = Math.min(height, heightSize);
            }
        }

        // set our dimension based on what we computed

        setMeasuredDimension(width, height);
    }

    /**
     * Only affects elongated title ellipsizing at draw time, so invalidate is enough.
     */
    public void setActionAreaWidth(int actionAreaWidth) {
        if (this.actionAreaWidth != actionAreaWidth) {
            this.actionAreaWidth = actionAreaWidth;

            invalidate();
        }
    }

    /**
     * Restyles paints and background for the new appearance and does nothing when the value is
     * unchanged, which is why the constructor first sets -1. Each case picks the description line
     * count and, mostly in square mode only, description size, info and subtitle alpha, subtitle
     * typeface and size. In elongated mode several cases set only the info size and background, so
     * alpha and typeface stay as an earlier appearance left them.
     */
    public void setAppearance(int appearance) {
        if (this.appearance != appearance) {
            this.appearance = appearance;

            switch (appearance) {
                // Album appearances use a single description line; square mode shows the tile
                // background from PlaceholderCache and a regular-weight subtitle with lower alpha
                // than the info text.
                case APPEARANCE_S_ALBUM:
                case APPEARANCE_S_ALBUM_SELECTION:
                    descriptionLayout.setMaxLines(1);

                    if (layoutMode == LAYOUT_MODE_SQUARE) {
                        setBackgroundDrawable(PlaceholderCache.getTileBackgroundDrawable());

                        descriptionLayout.setTextSize(mv_s_desc_spec);

                        infoPaint.setAlpha(255);

                        subtitlePaint.setAlpha(140);
                        subtitlePaint.setTypeface(Typeface.DEFAULT);
                        subtitlePaint.setTextSize(mv_s_subtitle_spec);
                    } else {  // LAYOUT_MODE_ELONGATED
                        infoPaint.setTextSize(mv_e_info_spec);

                        setBackgroundResource(0);
                    }
                    break;

                // Square event tiles get the event info background from PlaceholderCache and a
                // bold, fully opaque subtitle over dimmer info text.
                case APPEARANCE_S_EVENT:
                    descriptionLayout.setMaxLines(2);

                    if (layoutMode == LAYOUT_MODE_SQUARE) {
                        setBackgroundDrawable(PlaceholderCache.getEventInfoDrawable());

                        descriptionLayout.setTextSize(mv_s_desc_spec);

                        infoPaint.setAlpha(179);

                        subtitlePaint.setAlpha(255);
                        subtitlePaint.setTypeface(Typeface.DEFAULT_BOLD);
                        subtitlePaint.setTextSize(mv_s_subtitle_spec);
                    } else {  // LAYOUT_MODE_ELONGATED
                        infoPaint.setTextSize(mv_e_info_spec);

                        setBackgroundResource(0);
                    }
                    break;

                // Square mode uses the real-time description size; in both modes the dimmer info,
                // bold subtitle and cleared background apply, and elongated mode switches info
                // text to the real-time info size that drawRealTimeTile draws with.
                case APPEARANCE_S_EVENT_SAVED:
                    descriptionLayout.setMaxLines(2);

                    if (layoutMode == LAYOUT_MODE_SQUARE) {
                        descriptionLayout.setTextSize(mv_s_rt_desc_spec);

                        subtitlePaint.setTextSize(mv_s_subtitle_spec);
                    }

                    infoPaint.setAlpha(179);

                    subtitlePaint.setAlpha(255);
                    subtitlePaint.setTypeface(Typeface.DEFAULT_BOLD);

                    setBackgroundResource(0);

                    if (layoutMode == LAYOUT_MODE_ELONGATED) {
                        infoPaint.setTextSize(mv_e_rt_info_spec);
                    }
                    break;

                // Styled like APPEARANCE_S_EVENT in square mode but with no background drawable.
                case APPEARANCE_E_ALBUM:
                    descriptionLayout.setMaxLines(2);

                    if (layoutMode == LAYOUT_MODE_SQUARE) {
                        descriptionLayout.setTextSize(mv_s_desc_spec);

                        infoPaint.setAlpha(179);

                        subtitlePaint.setAlpha(255);
                        subtitlePaint.setTypeface(Typeface.DEFAULT_BOLD);
                        subtitlePaint.setTextSize(mv_s_subtitle_spec);
                    } else {  // LAYOUT_MODE_ELONGATED
                        infoPaint.setTextSize(mv_e_info_spec);
                    }

                    setBackgroundResource(0);
                    break;

                // The subtitle gets the saved subtitle size and regular weight in both modes, the
                // size used for its boxed subtitle in both draw paths.
                case APPEARANCE_E_EVENT_SAVED:
                    descriptionLayout.setMaxLines(2);

                    if (layoutMode == LAYOUT_MODE_SQUARE) {
                        descriptionLayout.setTextSize(mv_s_rt_desc_spec);
                    }

                    infoPaint.setAlpha(179);

                    subtitlePaint.setAlpha(255);
                    subtitlePaint.setTypeface(Typeface.DEFAULT);
                    subtitlePaint.setTextSize(mv_s_rt_saved_subtitle_spec);

                    setBackgroundResource(0);

                    if (layoutMode == LAYOUT_MODE_ELONGATED) {
                        infoPaint.setTextSize(mv_e_rt_info_spec);
                    }
                    break;

                // In square mode shares the saved subtitle size with APPEARANCE_E_EVENT_SAVED, so
                // both boxed subtitles match.
                case APPEARANCE_E_EVENT:
                    descriptionLayout.setMaxLines(2);

                    if (layoutMode == LAYOUT_MODE_SQUARE) {
                        descriptionLayout.setTextSize(mv_s_desc_spec);

                        infoPaint.setAlpha(179);

                        subtitlePaint.setAlpha(255);
                        subtitlePaint.setTypeface(Typeface.DEFAULT);
                        subtitlePaint.setTextSize(mv_s_rt_saved_subtitle_spec);
                    } else {  // LAYOUT_MODE_ELONGATED
                        infoPaint.setTextSize(mv_e_info_spec);
                    }

                    setBackgroundResource(0);
                    break;

                default:
                    throw new IllegalArgumentException();
            }

            invalidate();
        }
    }

    /**
     * Changes only what is drawn, not the measured size, so invalidate is enough.
     */
    public void setBottomRowHidden(boolean bottomRowHidden) {
        if (bottomRowHidden != this.bottomRowHidden) {
            this.bottomRowHidden = bottomRowHidden;

            invalidate();
        }
    }

    /**
     * Sets the four text colours for the scheme; square tiles get the same colours in both
     * schemes, and only elongated tiles differ, with a separate subtitle colour in the light
     * scheme.
     */
    public void setColorScheme(int colorScheme) {
        if (colorScheme != this.colorScheme) {
            this.colorScheme = colorScheme;

            if (colorScheme != COLOR_SCHEME_DARK) {
                // this is the default

                if (layoutMode == LAYOUT_MODE_SQUARE) {
                    descriptionLayout.setColor(0xFFFFFFFF);
                    titlePaint.setColor(0xFFFFFFFF);
                    infoPaint.setColor(0xFFFFFFFF);
                    subtitlePaint.setColor(0xFFFFFFFF);
                } else {  // LAYOUT_MODE_ELONGATED
                    descriptionLayout.setColor(0xff000000);
                    titlePaint.setColor(0xFF000000);
                    infoPaint.setColor(0xFF000000);
                    subtitlePaint.setColor(0xFF929292);
                }
            } else {
                if (layoutMode == LAYOUT_MODE_SQUARE) {
                    descriptionLayout.setColor(0xFFFFFFFF);
                    titlePaint.setColor(0xFFFFFFFF);
                    infoPaint.setColor(0xFFFFFFFF);
                    subtitlePaint.setColor(0xFFFFFFFF);
                } else {  // LAYOUT_MODE_ELONGATED
                    descriptionLayout.setColor(0xFF00A1FF);
                    titlePaint.setColor(0xFF00A1FF);
                    infoPaint.setColor(0xFF00A1FF);
                    subtitlePaint.setColor(0xFF00A1FF);
                }
            }
        }
    }

    /**
     * Always requests layout without comparing, since new text may wrap to a different width or
     * height.
     */
    public void setDescription(String description) {
        descriptionLayout.setText(description);

        requestLayout();
    }

    /**
     * Compared by reference; any different bitmap or null triggers a new measure because icon
     * sizes feed the measure helpers.
     */
    public void setInfoLocationIcon(Bitmap locationIcon) {
        if (locationIcon != this.infoLocationIcon) {
            this.infoLocationIcon = locationIcon;

            requestLayout();
        }
    }

    /**
     * Compared by reference, so an equal string in a new object still requests layout; null is
     * stored as empty.
     */
    public void setInfoText(String infoText) {
        if (infoText != this.infoText) {
            this.infoText = infoText != null ? infoText : "";

            requestLayout();
        }
    }

    public void setLocationIcon(Bitmap locationIcon) {
        if (locationIcon != this.locationIcon) {
            this.locationIcon = locationIcon;

            requestLayout();
        }
    }

    /**
     * requestLayout leads to onLayout, whose invalidate redraws the tile with or without the icon.
     */
    public void setShouldShowShareIcon(boolean shouldShowShareIcon) {
        if (shouldShowShareIcon != this.shouldShowShareIcon) {
            this.shouldShowShareIcon = shouldShowShareIcon;

            requestLayout();
        }
    }

    /**
     * Same reference check and null handling as setInfoText; subtitle width feeds both measuring
     * and the onLayout reserve.
     */
    public void setSubtitle(String subtitle) {
        if (subtitle != this.subtitle) {
            this.subtitle = subtitle != null ? subtitle : "";

            requestLayout();
        }
    }

    /**
     * tintColor is drawn only by drawRealTimeTile, which runs only in elongated mode, so square
     * tiles skip the redraw.
     */
    public void setTintColor(int tintColor) {
        if (this.tintColor != tintColor) {
            this.tintColor = tintColor;

            if (layoutMode == LAYOUT_MODE_ELONGATED) {
                invalidate();
            }
        }
    }

    /**
     * Same reference check and null handling as setInfoText.
     */
    public void setTitle(String title) {
        if (title != this.title) {
            this.title = title != null ? title : "";

            requestLayout();
        }
    }

    /**
     * Only the elongated title baseline uses this, and it is not part of the measured height, so
     * only a redraw is requested.
     */
    public void setTitleOffsetY(int titleOffsetY) {
        if (this.titleOffsetY != titleOffsetY) {
            this.titleOffsetY = titleOffsetY;

            invalidate();
        }
    }

    /**
     * Fills every static spacing field and then sets initialized. Resource dimensions come back as
     * rounded whole pixels; the fixed dp values go through applyDimension and a truncating cast,
     * e.g. 6dp at density 1.5 is 9 px, and 2dp at density 1.33 is 2.66 truncated to 2 px.
     */
    private void loadDimensions(Resources res, DisplayMetrics dm) {
        // small tile

        mv_s_padding_left = res.getDimensionPixelSize(R.dimen.mv_s_padding_left);
        mv_s_padding_right = res.getDimensionPixelSize(R.dimen.mv_s_padding_right);
        mv_s_info_padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, dm);
        mv_s_padding_top = res.getDimensionPixelSize(R.dimen.mv_s_padding_top);
        mv_s_title_subtitle_gap = res.getDimensionPixelSize(R.dimen.mv_s_title_subtitle_gap);
        mv_s_info_gap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, dm);

        mv_s_item_album_padding_bottom = res.getDimensionPixelSize(R.dimen.mv_s_item_album_padding_bottom);
        mv_s_event_rt_padding_bottom = res.getDimensionPixelSize(R.dimen.mv_s_event_rt_padding_bottom);

        // small, real-time mode

        mv_s_icon_gap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm);

        mv_s_rt_saved_padding_h = res.getDimensionPixelSize(R.dimen.mv_s_rt_saved_padding_h);
        mv_s_rt_saved_padding_v = res.getDimensionPixelSize(R.dimen.mv_s_rt_saved_padding_v);
        mv_s_rt_saved_event_like_padding_h = res.getDimensionPixelSize(R.dimen.mv_s_rt_saved_event_like_padding_h);
        mv_s_rt_saved_event_like_padding_v = res.getDimensionPixelSize(R.dimen.mv_s_rt_saved_event_like_padding_v);
        mv_s_rt_saved_border_width = res.getDimensionPixelSize(R.dimen.mv_s_rt_saved_border_width);

        // Text sizes read as whole pixels and widened to float.
        mv_s_desc_spec = res.getDimensionPixelSize(R.dimen.mv_s_desc_spec);
        mv_s_rt_desc_spec = res.getDimensionPixelSize(R.dimen.mv_s_rt_desc_spec);
        mv_s_subtitle_spec = res.getDimensionPixelSize(R.dimen.mv_s_subtitle_spec);
        mv_s_rt_saved_subtitle_spec = res.getDimensionPixelSize(R.dimen.mv_s_rt_saved_subtitle_spec);

        // elongated tile

        mv_e_padding = res.getDimensionPixelSize(R.dimen.mv_e_padding);
        mv_e_rt_padding_left = res.getDimensionPixelSize(R.dimen.mv_e_rt_padding_left);
        mv_e_rt_padding_top = res.getDimensionPixelSize(R.dimen.mv_e_rt_padding_top);
        mv_e_rt_padding_right = res.getDimensionPixelSize(R.dimen.mv_e_rt_padding_right);
        mv_e_rt_padding_bottom = res.getDimensionPixelSize(R.dimen.mv_e_rt_padding_bottom);
        mv_e_action_gap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm);

        mv_e_loc_icon_subtitle_gap = res.getDimensionPixelSize(R.dimen.mv_e_loc_icon_subtitle_gap);
        mv_e_loc_icon_group_subtitle_gap = res.getDimensionPixelSize(R.dimen.mv_e_loc_icon_group_subtitle_gap);
        mv_e_loc_icon_infotext_gap = res.getDimensionPixelSize(R.dimen.mv_e_loc_icon_infotext_gap);
        mv_e_subtitle_info_gap = res.getDimensionPixelSize(R.dimen.mv_e_subtitle_info_gap);
        mv_e_bottom_inset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, dm);
        mv_e_info_spec = res.getDimensionPixelSize(R.dimen.mv_e_info_spec);
        mv_e_rt_info_spec = res.getDimensionPixelSize(R.dimen.mv_e_rt_info_spec);

        // Set last, so a view skips loading only once all fields are filled.
        initialized = true;
    }

    /**
     * Paints the saved-event elongated tile: the description at the top-left inside the real-time
     * insets, then a bottom row laid out from the right, an info badge circle with the share icon
     * to its left, plus a boxed subtitle on the left for APPEARANCE_E_EVENT_SAVED.
     */
    private void drawRealTimeTile(Canvas canvas, int left, int top, int width, int height) {
        boolean hasInfoText = (infoText.length() > 0);
        // Only APPEARANCE_E_EVENT_SAVED shows the subtitle here; APPEARANCE_S_EVENT_SAVED leaves
        // it out even when one is set.
        boolean hasSubtitle = (appearance == APPEARANCE_E_EVENT_SAVED && subtitle.length() > 0);

        int leftInset = mv_e_rt_padding_left;
        int topInset = mv_e_rt_padding_top;
        int rightInset = mv_e_rt_padding_right;
        int bottomInset = mv_e_rt_padding_bottom;

        int x = left + leftInset;
        int y = top + topInset;
        // h and v are the inner width and height left after the real-time insets.
        int h = width - (leftInset + rightInset);
        int v = height - (topInset + bottomInset);

        // draw description layout in the tint color

        int c = descriptionLayout.getColor();

        // Drawn in tintColor with the scheme colour restored afterwards, so the colour set by
        // setColorScheme survives for other appearances.
        descriptionLayout.setColor(tintColor);

        descriptionLayout.draw(canvas, x, y);

        descriptionLayout.setColor(c);

        // draw bottom row

        if (!bottomRowHidden) {
            int shareIconWidth = shareIcon.getWidth();
            int shareIconHeight = shareIcon.getHeight();

            int subtitleBackgroundPaddingH = mv_s_rt_saved_padding_h;
            int subtitleBackgroundPaddingV = mv_s_rt_saved_padding_v;

            Rect bounds = new Rect();

            subtitlePaint.getTextBounds(subtitle, 0, subtitle.length(), bounds);

            // Bounds are measured even without a subtitle, but zero is used then so the subtitle
            // does not affect centering.
            float subtitleWidth = hasSubtitle ? bounds.width() : 0;
            float subtitleHeight = hasSubtitle ? bounds.height() : 0;

            float infoWidth = infoPaint.measureText(infoText);
            // Text size stands in for the info text height.
            float infoHeight = infoPaint.getTextSize();   // approximate

            float infoRadius = 0.0f;

            if (hasInfoText) {
                // The badge radius covers the larger of half the text width and half the text
                // size, plus 0.3 of the text size as margin. Example: width 20, size 12 gives
                // max(10, 6) + 3.6 = 13.6.
                infoRadius = Math.max(infoWidth / 2.0f, infoHeight / 2.0f);
                infoRadius += 0.3f * infoHeight;
            }

            float subtitleCentering = subtitleHeight / 2.0f;
            int shareIconCentering = shareIconHeight / 2;

            // The tallest of subtitle, share icon and badge sets the row: centerY sits that
            // half-height above the inner bottom, so the tallest element touches the bottom inset.
            // Example: inner bottom 200, badge radius 13.6 and a 24 px icon give centering 13.6
            // and centerY 186.4.
            float centering = Math.max(subtitleCentering, Math.max(shareIconCentering, infoRadius));

            // vertical center of the bottom row
            float centerY = y + v - centering;

            if (hasSubtitle) {
                // draw subtitle background

                Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

                int originalColor = subtitlePaint.getColor();

                // The subtitle is temporarily drawn in a fixed colour over the filled box, and its
                // scheme colour restored afterwards.
                subtitlePaint.setColor(0xFFFFFFFF);

                float textBasedX = x + subtitleBackgroundPaddingH;
                // The baseline sits half the text height below centerY, which centres the text
                // bounds on the row.
                float textBasedY = centerY + subtitleCentering;

                backgroundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                backgroundPaint.setColor(0xFF808080);
                backgroundPaint.setStyle(Paint.Style.FILL);

                // The box spans the text bounds plus the saved paddings on every side, starting at
                // the inner left edge.
                canvas.drawRect(textBasedX - subtitleBackgroundPaddingH,
                        textBasedY - subtitleHeight - subtitleBackgroundPaddingV,
                        subtitleWidth + textBasedX + subtitleBackgroundPaddingH,
                        textBasedY + subtitleBackgroundPaddingV, backgroundPaint);

                canvas.drawText(subtitle, 0, subtitle.length(), textBasedX, textBasedY, subtitlePaint);

                subtitlePaint.setColor(originalColor);
            }

            // Elements are placed right to left, and right moves left past each one drawn.
            float right = x + h;  // measure backwards

            // draw info

            if (hasInfoText) {
                int originalColor = infoPaint.getColor();

                // The badge touches the right inner edge, so its centre is one radius in from it.
                float infoX = right - infoRadius;

                infoPaint.setColor(0xFF808080);
                canvas.drawCircle(infoX, centerY, infoRadius, infoPaint);

                infoPaint.setColor(0xFFFFFFFF);

                float textBasedX = infoX - infoWidth / 2.0f;
                // Baseline is half the text size below centre, raised by half the font descent, to
                // roughly centre the glyphs in the circle.
                float textBasedY = infoHeight / 2.0f + centerY - infoPaint.getFontMetrics().descent / 2.0f;

                canvas.drawText(infoText, textBasedX, textBasedY, infoPaint);

                infoPaint.setColor(originalColor);

                // The share icon is then placed relative to the badge's left edge.
                right = infoX - infoRadius;
            }

            // record the share icon position

            iconY = (int) centerY - shareIconCentering;

            // The icon's left edge is two icon widths left of right, which leaves one icon width
            // of space beside the badge or inner edge. Example: right 300 with a 24 px icon draws
            // it from 252 to 276.
            canvas.drawBitmap(shareIcon, (int) (right - shareIconWidth * 2), iconY, bitmapPaint);
        }
    }

    /**
     * Paints the square tile for every appearance: the description from the top padding, a title
     * line above the bottom row, then the bottom row with left-aligned info text, a subtitle
     * placed per appearance and optional icons at the right.
     */
    private void drawSquareTile(Canvas canvas, int left, int top, int width, int height) {
        // Album appearances use their own bottom padding and all others share the event padding,
        // the same choice measureSquareHeight makes.
        int bottomPadding = ((appearance == APPEARANCE_S_ALBUM || appearance == APPEARANCE_S_ALBUM_SELECTION) ?
                mv_s_item_album_padding_bottom : mv_s_event_rt_padding_bottom);

        boolean hasDescription = (descriptionLayout.getText().length() > 0);
        boolean hasTitle = (title.length() > 0);
        boolean hasInfoText = (infoText.length() > 0);
        boolean hasSubtitle = (subtitle.length() > 0);
        boolean hasLocationIcon = (locationIcon != null);

        // if there is only a title, it goes at the bottom, where the subtitle usually goes
        boolean titleOnly = hasTitle && !hasSubtitle;

        boolean hasShareIcon;

        // For APPEARANCE_S_ALBUM the title line is used only when a subtitle also exists; a lone
        // title moves into the subtitle slot. Example: title set, subtitle empty gives hasTitle
        // false, hasSubtitle true, and the title drawn with titlePaint at the bottom.
        if (appearance == APPEARANCE_S_ALBUM) {
            hasShareIcon = false;

            // if both title and subtitle exist, the title goes at the top, subtitle goes at the bottom

            hasTitle = hasTitle && hasSubtitle;

            hasSubtitle = hasSubtitle || titleOnly;
        } else {  // every other appearance
            // Only the two saved-event appearances can show the share icon, and only when
            // shouldShowShareIcon is set.
            hasShareIcon = shouldShowShareIcon &&
                    (appearance == APPEARANCE_S_EVENT_SAVED || appearance == APPEARANCE_E_EVENT_SAVED);
        }

        // draw description and title

        TextPaint subtitlePaint;
        // These locals shadow the fields so the album title-only case can reuse the subtitle
        // drawing code with titlePaint and the title text.
        String subtitle;

        if (appearance == APPEARANCE_S_ALBUM) {
            subtitlePaint = this.subtitlePaint;
            subtitle = this.subtitle;

            if (titleOnly) {
                subtitlePaint = this.titlePaint;
                subtitle = title;
            }
        } else {
            subtitlePaint = this.subtitlePaint;
            subtitle = this.subtitle;
        }

        // The title baseline sits this size plus mv_s_title_subtitle_gap above the bottom-row
        // baseline, so it clears the larger bottom-row text. Example: height 200, bottom padding
        // 10, size 14, gap 4 puts the baseline at top + 172.
        float titleSubtitleSize = Math.max(subtitlePaint.getTextSize(), infoPaint.getTextSize());

        if (hasDescription) {
            // Square tiles have no top view padding, so the description starts at
            // mv_s_padding_top.
            descriptionLayout.draw(canvas, left, top + mv_s_padding_top);
        }

        if (hasTitle) {
            // The title may use the full content width; no room is reserved for icons on its line.
            CharSequence title = TextUtils.ellipsize(this.title, titlePaint, width, TextUtils.TruncateAt.END);

            canvas.drawText(title,
                    0,
                    title.length(),
                    left,
                    top + height - bottomPadding - titleSubtitleSize - mv_s_title_subtitle_gap,
                    titlePaint);
        }

        // draw info text and subtitle

        if (!bottomRowHidden) {
            int locationIconWidth = (hasLocationIcon ? locationIcon.getWidth() : 0);
            int locationIconHeight = (hasLocationIcon ? locationIcon.getHeight() : 0);
            int shareIconWidth = (hasShareIcon ? shareIcon.getWidth() : 0);
            int shareIconHeight = (hasShareIcon ? shareIcon.getHeight() : 0);

            // Space kept free at the right for the icon column; zero when neither icon is shown.
            int iconWidth = (hasLocationIcon || hasShareIcon ? locationIconWidth + mv_s_icon_gap : 0);

            // The gap between info text and subtitle counts only when both are present.
            float infoTextInsetX = (hasInfoText && hasSubtitle ? mv_s_info_gap : 0);

            // Each text is first ellipsized against the same budget on its own; the block below
            // splits the budget only if both together still overflow.
            float maxInfoTextWidth = width - iconWidth - infoTextInsetX;
            float maxSubtitleWidth = width - iconWidth - infoTextInsetX;

            maxInfoTextWidth = Math.max(maxInfoTextWidth, 0);
            maxSubtitleWidth = Math.max(maxSubtitleWidth, 0);

            CharSequence infoText = TextUtils.ellipsize(this.infoText,
                    infoPaint,
                    maxInfoTextWidth,
                    TextUtils.TruncateAt.END);

            CharSequence subtitleText = TextUtils.ellipsize(subtitle,
                    subtitlePaint,
                    maxSubtitleWidth,
                    TextUtils.TruncateAt.END);

            float infoTextWidth = infoPaint.measureText(infoText, 0, infoText.length());
            float subtitleWidth = subtitlePaint.measureText(subtitleText, 0, subtitleText.length());

            float spaceNeeded = 0.0f;

            spaceNeeded += infoTextInsetX;
            spaceNeeded += iconWidth;

            if (hasInfoText) {
                spaceNeeded += infoTextWidth;
            }

            if (hasSubtitle) {
                spaceNeeded += subtitleWidth;
            }

            // When both texts are present and together exceed the width, a short subtitle keeps
            // its width and the info text gets what remains minus mv_s_info_gap; otherwise each
            // gets half. Example: budget 200, gap 6: a 60 px subtitle (under 100) leaves info 134;
            // a 150 px subtitle makes both 100.
            if (spaceNeeded > width && hasInfoText && hasSubtitle) {
                // figure out how much space each has

                boolean hasMoreSpaceForSubtitle = (subtitleWidth < maxSubtitleWidth * 0.5);

                float allowedInfoTextWidth;
                float allowedSubtitleWidth;

                if (hasMoreSpaceForSubtitle) {
                    allowedInfoTextWidth = maxInfoTextWidth - subtitleWidth - mv_s_info_gap;
                    // -1 marks that the subtitle keeps its first ellipsized text; checked below
                    // with > -1.
                    allowedSubtitleWidth = -1;
                } else {
                    allowedInfoTextWidth = maxInfoTextWidth / 2.0f;
                    allowedSubtitleWidth = maxSubtitleWidth / 2.0f;
                }

                infoText = TextUtils.ellipsize(this.infoText,
                        infoPaint,
                        allowedInfoTextWidth,
                        TextUtils.TruncateAt.END);

                infoTextWidth = infoPaint.measureText(infoText, 0, infoText.length());

                if (allowedSubtitleWidth > -1) {
                    subtitleText = TextUtils.ellipsize(subtitle,
                            subtitlePaint,
                            allowedSubtitleWidth,
                            TextUtils.TruncateAt.END);

                    subtitleWidth = subtitlePaint.measureText(subtitleText, 0, subtitleText.length());
                }
            }

            // Start of the subtitle for album appearances, just past the info text and gap.
            float offsetX;  // relative to left

            if (hasInfoText) {
                // Info text is left aligned, its baseline bottomPadding above the content bottom.
                canvas.drawText(infoText, 0, infoText.length(), left, top + height - bottomPadding, infoPaint);

                offsetX = infoTextWidth + infoTextInsetX;
            } else {
                offsetX = 0.0f;
            }

            if (hasSubtitle) {
                int paddingH, paddingV;

                // first get some baseline values

                if (appearance == APPEARANCE_E_EVENT_SAVED) {
                    // Box paddings: the saved pair for APPEARANCE_E_EVENT_SAVED, the event-like
                    // pair for every other appearance; only the two boxed appearances use them for
                    // placement.
                    paddingH = mv_s_rt_saved_padding_h;
                    paddingV = mv_s_rt_saved_padding_v;
                } else {
                    paddingH = mv_s_rt_saved_event_like_padding_h;
                    paddingV = mv_s_rt_saved_event_like_padding_v;
                }

                Rect bounds = new Rect();

                // Box height comes from the full, untruncated subtitle measured with the field
                // paint.
                this.subtitlePaint.getTextBounds(subtitle, 0, subtitle.length(), bounds);

                float textHeight = bounds.height();

                // figure out the position of the subtitle

                float textBasedX, textBasedY;  // baseline-based, relative to left and top

                // Positions are relative to the content rectangle. Event and E_ALBUM subtitles end
                // flush with the right edge, boxed event subtitles are moved in by the box
                // paddings so the box fits, and album appearances follow the info text at offsetX.
                switch (appearance) {
                    case APPEARANCE_S_EVENT:
                    case APPEARANCE_S_EVENT_SAVED:
                    case APPEARANCE_E_ALBUM:
                        textBasedX = width - subtitleWidth;
                        textBasedY = height - bottomPadding;
                        break;

                    case APPEARANCE_E_EVENT_SAVED:
                    case APPEARANCE_E_EVENT:
                        textBasedX = width - paddingH - subtitleWidth;
                        textBasedY = height - bottomPadding - paddingV;
                        break;

                    default:
                        textBasedX = offsetX;
                        textBasedY = height - bottomPadding;
                        break;
                }

                // Boxed subtitles get a translucent fill, then a translucent stroked border over
                // the same rectangle, from paddingH left of the text to the content's right edge
                // and paddingV above and below the text bounds.
                if (appearance == APPEARANCE_E_EVENT_SAVED || appearance == APPEARANCE_E_EVENT) {
                    // draw subtitle background and border

                    Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

                    backgroundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                    backgroundPaint.setColor(0xff000000);
                    backgroundPaint.setAlpha(64);
                    backgroundPaint.setStyle(Paint.Style.FILL);

                    canvas.drawRect(left + textBasedX - paddingH,
                            top + textBasedY - textHeight - paddingV,
                            left + width,
                            top + textBasedY + paddingV,
                            backgroundPaint);

                    backgroundPaint.setColor(0xFFFFFFFF);
                    backgroundPaint.setAlpha(127);
                    backgroundPaint.setStyle(Paint.Style.STROKE);
                    backgroundPaint.setStrokeWidth(mv_s_rt_saved_border_width);

                    canvas.drawRect(left + textBasedX - paddingH,
                            top + textBasedY - textHeight - paddingV,
                            left + width,
                            top + textBasedY + paddingV,
                            backgroundPaint);
                }

                // render the subtitle

                canvas.drawText(subtitleText,
                        0,
                        subtitleText.length(),
                        left + textBasedX,
                        top + textBasedY,
                        subtitlePaint);
            }

            // Bottom-aligned to the content; its x is one icon width in from the right edge, then
            // moved right by mv_s_icon_gap into the right padding.
            if (hasLocationIcon) {
                canvas.drawBitmap(locationIcon,
                        left + width - locationIconWidth + mv_s_icon_gap,
                        top + height - locationIconHeight,
                        bitmapPaint);
            }

            if (hasShareIcon) {
                // With a subtitle the share icon goes to the top-right, level with the
                // description's top; without one it rests on the bottom padding line.
                if (hasSubtitle) {
                    iconY = top + mv_s_padding_top;
                } else {
                    iconY = top + height - bottomPadding - shareIconHeight;
                }

                // Same right alignment as the location icon, so both icons share one column.
                int x = left + width - shareIconWidth + mv_s_icon_gap;
                int y = iconY;

                canvas.drawBitmap(shareIcon, x, y, bitmapPaint);
            }
        }
    }

    /**
     * Paints the non-saved elongated tile: a title at the top ellipsized before the action area,
     * and from the bottom upward an info row then a subtitle row, each with its icon in a shared
     * left column as wide as the wider icon.
     */
    private void drawElongatedTile(Canvas canvas, int left, int top, int width, int height) {
        Rect bounds = new Rect();

        float infoLocationIconWidth = (infoLocationIcon != null ? infoLocationIcon.getWidth() : 0.0f);
        float infoLocationIconHeight = (infoLocationIcon != null ? infoLocationIcon.getHeight() : 0.0f);
        float locationIconWidth = (locationIcon != null ? locationIcon.getWidth() : 0.0f);
        float locationIconHeight = (locationIcon != null ? locationIcon.getHeight() : 0.0f);

        // both icons share one column
        float iconColumnWidth = Math.max(locationIconWidth, infoLocationIconWidth);

        boolean hasSubtitle = (subtitle.length() > 0);
        boolean hasInfoText = (infoText.length() > 0);

        float titleHeight = titlePaint.getTextSize();

        // The bounds of a single lowercase letter give the text heights used to centre text
        // against icons.
        subtitlePaint.getTextBounds("a", 0, 1, bounds);
        float subtitleHeight = bounds.height();

        infoPaint.getTextBounds("a", 0, 1, bounds);
        float infoTextHeight = bounds.height();

        // draw title, leaving room for the action area

        float maxTitleWidth = Math.max(width - actionAreaWidth - mv_e_action_gap, 0);

        // The title keeps actionAreaWidth plus mv_e_action_gap free at its right, never going
        // below zero width.
        CharSequence title = TextUtils.ellipsize(this.title, titlePaint, maxTitleWidth, TextUtils.TruncateAt.END);

        float x = left;

        // Baseline is the title text size below the top, plus titleOffsetY.
        canvas.drawText(title, 0, title.length(), x, top + titleOffsetY + titleHeight, titlePaint);

        // vertical space taken by the info row above the bottom inset
        float infoRowSpace;

        if (hasInfoText) {
            // Row height is the taller of icon and text; the shorter one is inset by half the
            // difference to centre it.
            float rowHeight = Math.max(infoLocationIconHeight, infoTextHeight);
            float iconInset = (rowHeight - infoLocationIconHeight) / 2.0f;
            float textInset = (rowHeight - infoTextHeight) / 2.0f;

            if (!bottomRowHidden) {
                // The info row is the lowest row, mv_e_bottom_inset above the content bottom.
                float rowBottom = top + height - mv_e_bottom_inset;

                if (infoLocationIcon != null) {
                    canvas.drawBitmap(infoLocationIcon,
                            x + (iconColumnWidth - infoLocationIconWidth) / 2.0f,
                            rowBottom - infoLocationIconHeight + iconInset,
                            bitmapPaint);
                }

                // Info text starts after the shared icon column and mv_e_loc_icon_infotext_gap
                // even when there is no info icon.
                canvas.drawText(infoText,
                        x + iconColumnWidth + mv_e_loc_icon_infotext_gap,
                        rowBottom - textInset,
                        infoPaint);
            }

            // infoRowSpace lifts the subtitle row above the info row; it is reserved even when the
            // bottom row is hidden.
            infoRowSpace = rowHeight + mv_e_subtitle_info_gap;
        } else if (!bottomRowHidden) {
            // Without info text and with the bottom row shown, the subtitle takes the lowest slot.
            infoRowSpace = 0.0f;
        } else {
            // Without info text and with the bottom row hidden, the subtitle stays one row plus
            // gap higher. Example: icon 14, subtitle height 9, gap 4 lifts it by 18.
            infoRowSpace = Math.max(locationIconHeight, subtitleHeight) + mv_e_subtitle_info_gap;
        }

        // The subtitle row is drawn whether or not the bottom row is hidden.
        if (hasSubtitle) {
            float rowHeight = Math.max(locationIconHeight, subtitleHeight);
            float iconInset = (rowHeight - locationIconHeight) / 2.0f;
            float textInset = (rowHeight - subtitleHeight) / 2.0f;

            // APPEARANCE_S_ALBUM uses the plain icon-to-subtitle gap and every other appearance
            // the group gap, matching measureElongatedWidth.
            float locationIconGap = (appearance != APPEARANCE_S_ALBUM ?
                    mv_e_loc_icon_group_subtitle_gap : mv_e_loc_icon_subtitle_gap);

            float rowBottom = top + height - mv_e_bottom_inset - infoRowSpace;

            if (locationIcon != null) {
                canvas.drawBitmap(locationIcon,
                        x + (iconColumnWidth - locationIconWidth) / 2.0f,
                        rowBottom - locationIconHeight + iconInset,
                        bitmapPaint);
            }

            // Unlike the title, the subtitle may run to the right edge; only the icon column and
            // gap are taken off.
            float maxSubtitleWidth = Math.max(width - iconColumnWidth - locationIconGap, 0.0f);

            CharSequence subtitleText = TextUtils.ellipsize(subtitle,
                    subtitlePaint,
                    maxSubtitleWidth,
                    TextUtils.TruncateAt.END);

            canvas.drawText(subtitleText,
                    0,
                    subtitleText.length(),
                    x + iconColumnWidth + locationIconGap,
                    rowBottom - textInset,
                    subtitlePaint);
        }
    }

    /**
     * Content height for the elongated tile: title text size, plus the subtitle row and the info
     * row when each has text, plus the gap when both exist. A missing info icon counts as the
     * PlaceholderCache overlay height. Example: title 16, subtitle 12 with a 14 px icon, info 12
     * with overlay 10, gap 4 gives 16 + 14 + 12 + 4 = 46.
     */
    private int measureElongatedHeight() {
        float locationIconHeight = locationIcon != null ? locationIcon.getHeight() : 0;
        float infoLocationIconHeight = (infoLocationIcon != null ? infoLocationIcon.getHeight() :
                PlaceholderCache.getOverlayHeight(layoutMode));
        float infoTextHeight = infoText.length() > 0 ? infoPaint.getTextSize() : 0;
        float subtitleHeight = subtitle.length() > 0 ? subtitlePaint.getTextSize() : 0;

        int height = 0;

        height += (int) Math.ceil(titlePaint.getTextSize());

        if (subtitleHeight > 0) {
            height += (int) Math.ceil(Math.max(subtitleHeight, locationIconHeight));
        }

        if (infoTextHeight > 0) {
            height += (int) Math.ceil(Math.max(infoTextHeight, infoLocationIconHeight));
        }

        if (subtitleHeight > 0 && infoTextHeight > 0) {
            height += mv_e_subtitle_info_gap;
        }

        return height;
    }

    /**
     * Real-time content height: the insets, the description height from the last layout pass, and
     * the info text size when present; the badge and share icon are not counted separately.
     */
    private int measureElongatedRealTimesHeight() {
        float infoTextHeight = infoText.length() > 0 ? infoPaint.getTextSize() : 0;

        int height = 0;

        height += mv_e_rt_padding_top;

        height += (int) Math.ceil(descriptionLayout.getHeight());

        if (infoTextHeight > 0) {
            height += (int) Math.ceil(infoTextHeight);
        }

        height += mv_e_rt_padding_bottom;

        return height;
    }

    /**
     * Content height for square tiles, summed from top padding, description lines, title, title
     * gap and the bottom row.
     */
    private int measureSquareHeight() {
        // Height is reserved by appearance, not by content: a title line for all but
        // APPEARANCE_S_EVENT and no description for the album appearances, even when the texts are
        // empty.
        boolean hasTitle = (appearance != APPEARANCE_S_EVENT);
        boolean hasDescription = ((appearance != APPEARANCE_S_ALBUM) && (appearance != APPEARANCE_S_ALBUM_SELECTION));

        float bottomPadding = ((appearance == APPEARANCE_S_ALBUM || appearance == APPEARANCE_S_ALBUM_SELECTION) ?
                mv_s_item_album_padding_bottom : mv_s_event_rt_padding_bottom);

        // Info text counts only when present; the subtitle size is always counted, even for an
        // empty subtitle.
        float infoTextBottomPadding = infoText.length() > 0 ? (infoPaint.getTextSize() + bottomPadding) : 0;
        float subtitleBottomPadding = subtitlePaint.getTextSize() + bottomPadding;
        // A missing location icon counts as the PlaceholderCache overlay height.
        float locationIconHeight = locationIcon != null ? locationIcon.getHeight() : PlaceholderCache.getOverlayHeight(layoutMode);

        int height = 0;

        height += mv_s_padding_top;

        if (hasDescription) {
            height += descriptionLayout.getLineHeight();

            // Every appearance that passes hasDescription is also in this list, so two line
            // heights are counted whenever a description is reserved.
            if (appearance == APPEARANCE_S_EVENT || appearance == APPEARANCE_S_EVENT_SAVED ||
                    appearance == APPEARANCE_E_ALBUM || appearance == APPEARANCE_E_EVENT || appearance == APPEARANCE_E_EVENT_SAVED) {
                // these appearances support *two* description lines

                height += descriptionLayout.getLineHeight();
            }
        }

        if (hasTitle) {
            height += (int) Math.ceil(titlePaint.getTextSize());
        }

        height += mv_s_title_subtitle_gap;

        // Bottom row height is the tallest of subtitle size plus padding, info size plus padding
        // and icon height; the compound += truncates the float back to int. Example: subtitle 12,
        // info 14, padding 8, icon 18 gives max(20, 22, 18) = 22.
        height += Math.max((int) Math.ceil(Math.max(subtitleBottomPadding, infoTextBottomPadding)), locationIconHeight);

        return height;
    }

    /**
     * Widest of the title, location icon plus gap plus subtitle, and info icon plus gap plus info
     * text; gaps count even for empty texts, and the result is truncated to int.
     */
    private int measureElongatedWidth() {
        float locationIconWidth = locationIcon != null ? locationIcon.getWidth() : 0;
        float infoLocationIconWidth = infoLocationIcon != null ? infoLocationIcon.getWidth() : 0;
        float subtitleWidth = subtitle.length() > 0 ? subtitlePaint.measureText(subtitle) : 0;
        float infoTextWidth = infoText.length() > 0 ? infoPaint.measureText(infoText) : 0;

        float largestTextWidth;
        float locationIconAndTextWidth;
        float infoLocationIconAndTextWidth;
        float locationIconWidthGap;

        largestTextWidth = titlePaint.measureText(title);

        if (appearance == APPEARANCE_S_ALBUM) {
            locationIconWidthGap = mv_e_loc_icon_subtitle_gap;
        } else {
            locationIconWidthGap = mv_e_loc_icon_group_subtitle_gap;
        }

        locationIconAndTextWidth = locationIconWidth + locationIconWidthGap + subtitleWidth;

        largestTextWidth = Math.max(largestTextWidth, locationIconAndTextWidth);

        infoLocationIconAndTextWidth = infoLocationIconWidth + mv_e_loc_icon_infotext_gap + infoTextWidth;

        largestTextWidth = Math.max(largestTextWidth, infoLocationIconAndTextWidth);

        return (int) (0 + largestTextWidth);
    }

    /**
     * Description width from the last computeLayout plus the real-time side insets, truncated to
     * int.
     */
    private int measureElongatedRealTimesWidth() {
        float width = descriptionLayout.getWidth();

        return (int) (mv_e_rt_padding_left + 0 + width) + mv_e_rt_padding_right;
    }

    /**
     * Widest of description, title and the bottom row, where the bottom row adds subtitle, info
     * text, location icon and all three fixed spacings even when parts are empty. Example:
     * subtitle 50, info 40, icon 16 and spacings 6 + 6 + 2 give 120.
     */
    private int measureSquareWidth() {
        float descriptionWidth = descriptionLayout.getWidth();
        float titleWidth = title.length() > 0 ? titlePaint.measureText(title) : 0;
        float infoTextWidth = infoText.length() > 0 ? infoPaint.measureText(infoText) : 0;
        float subtitleWidth = subtitle.length() > 0 ? subtitlePaint.measureText(subtitle) : 0;
        float locationIconWidth = locationIcon != null ? locationIcon.getWidth() : 0;

        float bottomRowWidth = subtitleWidth + mv_s_info_gap + infoTextWidth + mv_s_info_padding +
                locationIconWidth + mv_s_icon_gap;

        float largestWidth = 0;

        largestWidth = Math.max(largestWidth, descriptionWidth);
        largestWidth = Math.max(largestWidth, titleWidth);
        largestWidth = Math.max(largestWidth, bottomRowWidth);

        return (int) (0 + largestWidth);
    }
}
