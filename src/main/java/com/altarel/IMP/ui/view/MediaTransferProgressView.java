/*
 * Shows the transfer state of one media item as a horizontal progress bar with text drawn over it.
 * A status label and a percent label sit at the left, an info label at the right, and an optional
 * cancel cross at the far right. A MediaTransferObserver feeds the view through the Display
 * methods (progress, visibility, colour and the three texts), and the view registers itself with
 * the observer only while it is attached to a window. onDraw fits the texts into the width by
 * shrinking the gaps, then dropping the info text, then ellipsizing the status text.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.content.res.ResourcesCompat;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.viewcontroller.MediaTransferObserver;

import bd.com.robi.mydrive.R;

import java.util.List;

public final class MediaTransferProgressView extends ProgressBar implements MediaTransferObserver.Display {
    private MediaTransferObserver observer;
    private String statusText;
    private String infoText;
    private String percentText;
    private int transferDisplayOptions;
    private boolean showCancelIcon;
    /**
     * The x position of the percent text is set on the first draw that shows it and is never reset
     * in this class, so the percent text keeps its place as the status text changes.
     */
    private float percentTextX = 0.0F;
    private int textPadding;
    private TextPaint textPaint;
    private ColorDrawable progressDrawable;

    public MediaTransferProgressView(Context context) {
        this(context, null);
    }

    public MediaTransferProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public MediaTransferProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        Resources resources = context.getResources();

        this.textPadding = resources.getDimensionPixelSize(R.dimen.mv_p_text_padding_h);
        this.textPaint = new TextPaint(129);
        this.textPaint.setColor(-1);
        this.textPaint.setTextSize((float)resources.getDimensionPixelSize(R.dimen.mv_p_text_spec));
        this.textPaint.setStrokeWidth(TypedValue.applyDimension(1, 1.0F, context.getResources().getDisplayMetrics()));
        this.progressDrawable = new ColorDrawable();
        // The fill is a colour clipped from the left along the horizontal axis, so progress maps
        // to the visible width and setTransferProgressBarColor recolours only the fill.
        this.setProgressDrawable(new ClipDrawable(this.progressDrawable, 3, 1));
        this.setBackgroundColor(ResourcesCompat.getColor(this.getResources(), R.color.transfer_progress_background, context.getTheme()));
        // Progress runs from 0 to 1000, one tenth of a percent per step.
        this.setMax(1000);
    }

    public boolean getShowCancelIcon() {
        return this.showCancelIcon;
    }

    public MediaEntity getMediaEntity() {
        return this.observer != null ? this.observer.getMediaEntity() : null;
    }

    @Override
    public int getTransferDisplayOptions() {
        return this.transferDisplayOptions;
    }

    /**
     * Paired with onDetachedFromWindow, so the observer holds this display only while the view is
     * attached.
     */
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.observer != null) {
            this.observer.setDisplay(this);
        }
    }

    protected void onDetachedFromWindow() {
        if (this.observer != null) {
            // Unhooked before super so the observer stops pushing updates to a detached view.
            this.observer.setDisplay(null);
        }
        super.onDetachedFromWindow();
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float textHeight = this.textPaint.getTextSize();
        float itemHeight = (float)this.getHeight();
        float itemWidth = (float)this.getWidth();
        float availableWidth = itemWidth - this.textPadding * 2;
        // Centres a line of textSize height vertically, then raises the baseline by 4 pixels.
        float baseline = itemHeight - (itemHeight - textHeight) / 2.0F - 4.0F;
        String statusText = this.statusText;
        float statusTextWidth = statusText != null ? this.textPaint.measureText(statusText) : 0.0F;
        float percentTextWidth = this.percentText != null ? this.textPaint.measureText(this.percentText) : 0.0F;
        float statusPadding = 0.0F;
        if (statusTextWidth > 0.0F && percentTextWidth > 0.0F) {
            // There is a gap of half the text padding between status and percent only when both
            // are shown.
            statusPadding = (float)(this.textPadding / 2);
        }

        float iconLeft = 0.0F;
        float iconTop = 0.0F;
        float iconRight = 0.0F;
        float iconBottom = 0.0F;
        float iconSize = 0.0F;
        // The cross is a square inset by textPadding from the top, bottom and right edges; its
        // side is the height minus two paddings.
        if (this.showCancelIcon) {
            iconTop = (float)this.textPadding;
            iconRight = itemWidth - iconTop;
            iconLeft = iconRight - (itemHeight - this.textPadding * 2);
            iconSize = iconRight - iconLeft;
            iconBottom = itemHeight - iconTop;
        }

        float infoTextWidth = this.infoText != null ? this.textPaint.measureText(this.infoText) : 0.0F;
        float infoPadding = 0.0F;
        // A wider gap of 2.5 paddings separates the info text from the cross, and only when both
        // exist.
        if (infoTextWidth > 0.0F && iconSize > 0.0F) {
            infoPadding = 2.5F * (float)this.textPadding;
        }

        float overflow = Math.max(statusTextWidth + statusPadding + percentTextWidth + iconSize + infoPadding + infoTextWidth - availableWidth, 0.0F);
        // a slight overflow is absorbed by shrinking the paddings
        if (overflow > 0.0F && overflow < (statusPadding + infoPadding) / 2.0F) {
            // With textPadding 12, the gaps are 6 and 30, summing to 36. An overflow of 9 gives a
            // scale of 27/36 = 0.75, so the status gap becomes floor(4.5) = 4 and the info gap
            // becomes floor(22.5) = 22, which is then floored at textPadding.
            float scale = (statusPadding + infoPadding - overflow) / (statusPadding + infoPadding);
            statusPadding = (float)Math.floor((double)(statusPadding * scale));
            infoPadding = Math.max((float)Math.floor((double)(infoPadding * scale)), (float)this.textPadding);
        }

        float leftPartWidth = statusTextWidth + statusPadding + percentTextWidth + iconSize;
        // If the texts still do not fit, the info text is dropped entirely before the status text
        // is shortened.
        if (leftPartWidth + infoPadding + infoTextWidth - availableWidth > 0.0F) {
            infoPadding = 0.0F;
            infoTextWidth = 0.0F;
        }

        overflow = leftPartWidth + infoPadding + infoTextWidth - availableWidth;
        if (overflow > 0.0F) {
            // The status text is cut in the middle by the remaining overflow, with its target
            // width floored at zero.
            statusText = (String) TextUtils.ellipsize(statusText, this.textPaint, Math.max(statusTextWidth - overflow, 0.0F), TextUtils.TruncateAt.MIDDLE);
            statusTextWidth = this.textPaint.measureText(statusText);
        }

        if (statusTextWidth > 0.0F) {
            canvas.drawText(statusText, (float)this.textPadding, baseline, this.textPaint);
        }

        if (percentTextWidth > 0.0F) {
            if (this.percentTextX == 0.0F) {
                this.percentTextX = (float)this.textPadding + statusTextWidth + statusPadding;
            }
            canvas.drawText(this.percentText, this.percentTextX, baseline, this.textPaint);
        }

        // the cancel icon is drawn as two crossing lines
        if (iconSize > 0.0F) {
            canvas.drawLine(iconLeft, iconTop, iconRight, iconBottom, this.textPaint);
            canvas.drawLine(iconRight, iconTop, iconLeft, iconBottom, this.textPaint);
        }

        if (infoTextWidth > 0.0F) {
            // The info text ends just left of the cross and its gap, or at the right padding when
            // there is no cross.
            float infoTextX = itemWidth - (float)this.textPadding - iconSize - infoPadding - infoTextWidth;
            canvas.drawText(this.infoText, infoTextX, baseline, this.textPaint);
        }

    }

    /**
     * Creates the observer on the first non-null entity and drops it once the entity is set to
     * null, after passing that null on. With no observer and a null entity nothing happens. A new
     * observer gets this display at once only if the view is already attached; otherwise
     * onAttachedToWindow does it.
     */
    public void setMediaEntity(MediaEntity mediaEntity) {
        if (mediaEntity != null || this.observer != null) {
            if (this.observer == null) {
                this.observer = new MediaTransferObserver();
                if (this.isAttachedToWindow()) {
                    this.observer.setDisplay(this);
                }
            }
            this.observer.setMediaEntity(mediaEntity);
            if (mediaEntity == null) {
                this.observer = null;
            }

        }
    }

    @Override
    public void setOverallProgress(float progress, boolean animated) {
        // Keeps 11 pixels of fill visible: a width of 110 gives a floor of 0.1, so progress 0 maps
        // to 100 of 1000 and progress 1 maps to 1000. At a width of 11 or less, no floor is
        // applied.
        float itemWidth = (float)this.getWidth();
        // keeps a minimal visible fill of 11 pixels
        if (itemWidth > 11.0F) {
            float fillPercentage = 11.0F / itemWidth;
            progress = progress * (1.0F - fillPercentage) + fillPercentage;
        }
        this.setProgress((int)Math.ceil((double)(progress * 1000.0F)));
    }

    @Override
    public void setProgressBarVisibility(boolean hidden, boolean animated) {
        // The flag means hidden, so true sets GONE and false sets VISIBLE.
        if (hidden) {
            this.setVisibility(View.GONE);
        } else {
            this.setVisibility(View.VISIBLE);
        }
    }

    public void setShouldShowCancelIcon(boolean showCancelIcon) {
        if (this.showCancelIcon != showCancelIcon) {
            this.showCancelIcon = showCancelIcon;
            this.invalidate();
        }
    }

    public void setTransferDisplayOptions(int transferDisplayOptions) {
        if (transferDisplayOptions != this.transferDisplayOptions) {
            this.transferDisplayOptions = transferDisplayOptions;
            this.invalidate();
        }
    }

    @Override
    public void setTransferInfoText(String text) {
        // Strings are compared by reference, so an equal but distinct string still triggers a
        // redraw.
        if (text != this.infoText) {
            this.infoText = text;
            this.invalidate();
        }
    }

    @Override
    public void setTransferPercentText(String text) {
        if (text != this.percentText) {
            this.percentText = text;
            this.invalidate();
        }
    }

    @Override
    public void setTransferProgressBarColor(int color) {
        // Changes only the fill colour, not the background colour set in the constructor.
        this.progressDrawable.setColor(color);
    }

    @Override
    public void setTransferStatusText(String text) {
        if (text != this.statusText) {
            this.statusText = text;
            this.invalidate();
        }
    }

    @Override
    public List<Transfer> filterTransfers(List<Transfer> transfersToFilter) {
        return transfersToFilter;
    }
}
