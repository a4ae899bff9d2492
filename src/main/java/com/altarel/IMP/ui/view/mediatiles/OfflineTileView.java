package com.altarel.IMP.ui.view.mediatiles;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import bd.com.robi.mydrive.R;

/**
 * @class OfflineTileView
 * Displays an icon, a title, a divider line and a description
 */
public class OfflineTileView extends View {

    private static boolean resourcesLoaded = false;

    private static int horizontalPadding;
    private static int topPadding;
    private static int iconRightPadding;
    private static int dividerHeight;
    private static int dividerPaddingTop;
    private static int dividerPaddingBottom;
    private static int innerPadding;

    private Bitmap icon;
    private String title;
    private String description;
    private TextPaint titlePaint;
    private TextPaint descriptionPaint;
    private Paint iconPaint;
    private Paint dividerPaint;

    /**
     * OfflineTileView() constructor
     *
     * @param context Context
     */
    public OfflineTileView(Context context) {
        super(context);
        init(context);
    }

    /**
     * init() - initialize the offline tile view
     *
     * @param context Context
     */
    private void init(Context context) {
        Resources rsrc = context.getResources();
        DisplayMetrics outMetrics = rsrc.getDisplayMetrics();

        // Loaded once per process into statics shared by all instances.
        if (!resourcesLoaded) {
            loadDimensions(rsrc, outMetrics);
        }

        // The bottom padding reuses horizontal padding, not topPadding.
        setPadding(horizontalPadding, topPadding, horizontalPadding, horizontalPadding);

        iconPaint = new Paint(Paint.DITHER_FLAG);
        iconPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        dividerPaint = new Paint(Paint.DITHER_FLAG);
        dividerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        dividerPaint.setColor(0xffffffff);
        dividerPaint.setStrokeWidth(dividerHeight);

        titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        titlePaint.setColor(0xffffffff);
        titlePaint.setTextSize(rsrc.getDimensionPixelSize(R.dimen.mv_s_offline_title_spec));

        descriptionPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        descriptionPaint.setColor(0xffffffff);
        descriptionPaint.setTextSize(rsrc.getDimensionPixelSize(R.dimen.mv_s_offline_desc_spec));

        title = "";
        description = "";

        setBackgroundColor(0xC8AAAAAA);
    }

    /**
     * getDescription() - getter to return the offline description
     *
     * @param None
     * @return String object
     */
    public String getDescription() {
        return description;
    }

    /**
     * getIcon() - getter to return the offline icon associated with the tile
     * The icon is bound to the view.
     *
     * @param None
     * @return the Bitmap icon
     */
    public Bitmap getIcon() {
        return icon;
    }

    /**
     * getTitle() - getter to return the offline title
     *
     * @param None
     * @return String object
     */
    public String getTitle() {
        return title;
    }

    /**
     * onDraw() - draws the content inside the view's padding
     *
     * @param Canvas object
     * @return None
     */
    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);

        int left = getPaddingLeft();
        int top = getPaddingTop();
        // The names are swapped: 'height' holds the content width and 'width' the content height,
        // and drawContent takes them positionally as width, height.
        int height = Math.max(getWidth() - getPaddingLeft() - getPaddingRight(), 0);
        int width = Math.max(getHeight() - getPaddingTop() - getPaddingBottom(), 0);

        drawContent(c, left, top, height, width);
    }

    /**
     * onLayout() - attempts to invalidate this view
     *
     * @param boolean, left, top, right, bottom
     * @return None
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // invalidate this view
        invalidate();
    }

    /**
     * onMeasure() - measure the width and height
     *
     * @param int, int - the assigned width and height
     * @return None
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpec = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpec = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // width
        if (widthSpec != MeasureSpec.EXACTLY) {
            float minWidth = 0;

            if (icon != null) {
                minWidth += icon.getWidth() + iconRightPadding;
            }

            // The title sits beside the icon, so their widths add; the description is on its own
            // line, so only the wider of the two rows counts.
            if (title.length() > 0) {
                minWidth += titlePaint.measureText(title);
            }

            if (description.length() > 0) {
                minWidth = Math.max(minWidth, descriptionPaint.measureText(description));
            }

            minWidth += 0 + getPaddingLeft();
            minWidth += 0 + getPaddingRight();
            minWidth += 2 * innerPadding;
            minWidth = Math.max((int) minWidth, getSuggestedMinimumWidth());

            width = (widthSpec == MeasureSpec.AT_MOST) ? Math.min((int) minWidth, width) : (int) minWidth;
        }

        // height
        if (heightSpec != MeasureSpec.EXACTLY) {
            float minHeight = 0;

            if (icon != null) {
                minHeight += icon.getHeight();
            }

            if (title.length() > 0) {
                // Title and icon share a row, so the taller one counts; the description is added
                // below with the height of all its lines wrapped at the content width.
                minHeight = Math.max(minHeight, titlePaint.getTextSize());
            }

            if (description.length() > 0) {
                int descWidth = Math.max(width - getPaddingLeft() - getPaddingRight() - 2 * innerPadding, 0);
                minHeight += new StaticLayout(description, descriptionPaint, descWidth,
                        Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false).getHeight();
            }

            minHeight += 0 + getPaddingTop();
            minHeight += 0 + getPaddingBottom();
            minHeight += dividerPaddingTop;
            minHeight += dividerHeight;
            minHeight += dividerPaddingBottom;
            minHeight = Math.max((int) minHeight, getSuggestedMinimumHeight());

            height = (heightSpec == MeasureSpec.AT_MOST) ? Math.min((int) minHeight, height) : (int) minHeight;
        }

        setMeasuredDimension(width, height);
    }

    /**
     * setDescription() - setter to set the general description of the tile
     *
     * @param description String shown in the view
     * @return None
     */
    public void setDescription(String description) {
        // Reference comparison: an equal but different string still triggers a relayout; null is
        // stored as "".
        if (description != this.description) {
            this.description = (description != null) ? description : "";
            requestLayout();
        }
    }

    /**
     * setIcon() - setter to set the icon of the view
     *
     * @param icon Icon bound to the view
     * @return None
     */
    public void setIcon(Bitmap icon) {
        if (icon != this.icon) {
            this.icon = icon;
            requestLayout();
        }
    }

    /**
     * setTitle() - setter to set the title of the view
     *
     * @param title String shown in the view
     * @return None
     */
    public void setTitle(String title) {
        if (title != this.title) {
            this.title = (title != null) ? title : "";
            requestLayout();
        }
    }

    /**
     * loadDimensions() - loads the dimensions to all the views in the class
     *
     * @param Resources object, Display Metrics object
     * @return None
     */
    private void loadDimensions(Resources rsrc, DisplayMetrics outMetrics) {
        resourcesLoaded = true;

        horizontalPadding = rsrc.getDimensionPixelSize(R.dimen.mv_s_offline_padding);
        topPadding = rsrc.getDimensionPixelSize(R.dimen.mv_s_offline_padding_top);
        innerPadding = rsrc.getDimensionPixelSize(R.dimen.mv_s_offline_inner_padding);
        iconRightPadding = rsrc.getDimensionPixelSize(R.dimen.mv_s_offline_icon_right_padding);
        dividerHeight = rsrc.getDimensionPixelSize(R.dimen.mv_s_offline_div_height);
        dividerPaddingTop = rsrc.getDimensionPixelSize(R.dimen.mv_s_offline_div_padding_top);
        dividerPaddingBottom = rsrc.getDimensionPixelSize(R.dimen.mv_s_offline_div_padding_bottom);
    }

    /**
     * drawContent() - draws the icon, title, and description
     *
     * @param Canvas and int 1-4 of rect coordinates
     * @return None
     */
    private void drawContent(Canvas c, int left, int top, int width, int height) {
        float iconWidth = 0;
        float iconHeight = 0;
        Bitmap icon = this.icon;
        if (icon != null) {
            c.drawBitmap(icon, left + innerPadding, top, iconPaint);
            iconWidth = icon.getWidth() + iconRightPadding;
            iconHeight = icon.getHeight();
        }

        float titleHeight = 0;
        String title = this.title;
        if (title.length() > 0) {
            int titleWidth = Math.max(width - (int) iconWidth - 2 * innerPadding, 0);
            // Shortened in the middle to fit beside the icon; width is clamped to 0 when the icon
            // leaves no room.
            CharSequence ellipsizedTitle = TextUtils.ellipsize(title, titlePaint, titleWidth, TextUtils.TruncateAt.MIDDLE);
            int length = ellipsizedTitle.length();

            float textHeight = titlePaint.getTextSize();
            float textY = textHeight;
            // Places the baseline at (iconHeight + textHeight)/2, e.g. icon 40, text 20 gives
            // baseline 30.
            if (iconHeight > textHeight) {
                float offset = iconHeight - textHeight;
                textY = iconHeight - offset / 2; // center text vertically if icon is higher
            }

            c.drawText(ellipsizedTitle, 0, length, left + iconWidth + innerPadding, top + textY, titlePaint);

            titleHeight = (float) Math.ceil(textHeight);
        }

        // The divider goes below whichever is taller, icon or title.
        top += Math.max(iconHeight, titleHeight);
        top += dividerPaddingTop;

        c.drawLine(left, top, left + width, top, dividerPaint);
        top += dividerPaddingBottom;

        // A new layout is built on every draw so the description wraps to the current width.
        StaticLayout layout = new StaticLayout(description, descriptionPaint, Math.max(width - 2 * innerPadding, 0),
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

        c.save();
        c.translate(left + innerPadding, top);
        layout.draw(c);
        c.restore();
    }
}
