package com.altarel.IMP.ui.view.mediatiles;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.view.MediaTransferProgressView;
import com.altarel.IMP.ui.viewcontroller.MediaTransferObserver;
import com.altarel.IMP.ui.viewcontroller.sectioning.Section;

import bd.com.robi.mydrive.R;

import java.util.List;

/**
 * Base class for implementing rectangular tiles.
 */
public abstract class MediaTileView2 extends ViewGroup implements MediaTransferObserver.Display, View.OnTouchListener {
    /**
     * Implemented by handlers for individual click actions.
     */
    public interface ClickHandler {
        void onClick(View view, int part);
    }

    /**
     * Implemented by handlers for individual long press actions.
     */
    public interface LongPressHandler {
        void onLongPress(View view, int part);
    }

    /** Whether device is currently in landscape layout. */
    private boolean landscape;

    private MediaTransferObserver transferObserver;

    /** Device. */
    protected Device device;

    /** Device type mask. */
    protected int deviceTypeMask;

    /** Flag indicating whether this view is currently enabled. */
    private boolean enabled;

    /** Current media entity. */
    protected MediaEntity mediaEntity;

    /** Handler that will run when the user clicks the view. */
    private ClickHandler onClickHandler;

    /** Handler that will run when the user long-presses the view. */
    private LongPressHandler onLongPressHandler;

    /** Flag indicating whether the view is touchable. */
    private boolean touchable;

    /** Flag indicating whether the view is currently selected. */
    private boolean selected;

    /** Flag indicating whether cells can be selected. */
    private boolean selectable;

    protected Section section;

    private PointF touchDownPoint;
    private Handler handler;

    /** Identifier of the tile part being touched. */
    private int touchedPart;

    /** Drawable displayed when the view is focused. */
    private Drawable focusRingDrawable;

    /**
     * Constructor.
     * @param context application context
     */
    public MediaTileView2(Context context) {
        super(context);
        initialize(context);
    }

    /**
     * Returns the identifier of the tile part currently being touched
     * @return  => the touched part, or -1 if none
     */
    protected final int getTouchedPart() {
        return touchedPart;
    }

    /**
     * Sets the touched part and notifies about the change
     * @param touchedPart  => the touched part, or -1 if none
     */
    protected final void setTouchedPart(int touchedPart) {
        // Only a real change notifies, so repeated -1 resets do not invalidate again.
        if (this.touchedPart != touchedPart) {
            this.touchedPart = touchedPart;
            onTouchedPartChanged(touchedPart);
        }
    }

    /**
     * Returns the section of the view
     * @return  => the active section
     */
    public final Section getSection() {
        return section;
    }

    /**
     * Sets the section of the view
     * @param section  => the section to bind
     */
    public final void setSection(Section section) {
        this.section = section;
    }

    /**
     * Sets the long press handler
     * @param listener  => the long press handler
     */
    public void setOnLongPressHandler(LongPressHandler listener) {
        onLongPressHandler = listener;
    }

    /**
     * Returns the long press handler
     * @return  => the associated long press handler
     */
    public LongPressHandler getOnLongPressHandler() {
        return onLongPressHandler;
    }

    /**
     * Sets the click press handler
     * @param listener  => the click press handler
     */
    public void setOnClickHandler(ClickHandler listener) {
        onClickHandler = listener;
    }

    /**
     * Returns the click press handler
     * @return  => the associated click handler
     */
    public ClickHandler getOnClickHandler() {
        return onClickHandler;
    }

    /**
     * @param entity Media entity to be displayed in the tile.
     */
    public final void setMediaEntity(final MediaEntity entity) {
        // Clearing the section here means setSection must be called after setMediaEntity, or the
        // section is lost before refresh.
        this.mediaEntity = entity;
        this.section = null;
    }

    /**
     * @return Return current media entity.
     */
    public final MediaEntity getMediaEntity() {
        return this.mediaEntity;
    }

    /**
     * @return Return current device
     */
    public Device getDevice() {
        return device;
    }

    /**
     * @param device New device.
     */
    public void setDevice(Device device) {
        this.device = device;
    }

    /**
     * @return Return current device type mask
     */
    public int getDeviceTypeMask() {
        return deviceTypeMask;
    }

    /**
     * @param deviceTypeMask New device type mask.
     */
    public void setDeviceTypeMask(int deviceTypeMask) {
        this.deviceTypeMask = deviceTypeMask;
    }

    /**
     * @return Whether the device is in landscape orientation.
     */
    protected final boolean isLandscape() {
        return landscape;
    }

    /**
     * Update the tile according to the currently set media entity, device, section etc
     * Inheriting classes should override bindMediaEntity instead
     */
    public final void refresh() {
        // Order matters: bind first, then point the transfer observer at the entity, so progress
        // updates reach an already bound tile.
        if (this.mediaEntity != null) {
            // With a section set, the entity is cast to MediaItem, so a section must only
            // accompany an item; progress is never shown in this mode.
            if (this.section != null) {
                bindSection(this.section, (MediaItem) this.mediaEntity);
                this.transferObserver.setMediaEntity(null);
            } else {
                bindMediaEntity(this.mediaEntity);

                if (shouldShowProgress(this.mediaEntity)) {
                    this.transferObserver.setMediaEntity(this.mediaEntity != null ? this.mediaEntity : null);
                } else {
                    this.transferObserver.setMediaEntity(null);
                }
            }
        } else {
            // With no entity the tile is cleared, disabled and made untouchable.
            reset();
        }

        requestLayout();
    }

    /**
     * Binds the given media entity to the tile.
     * @param entity  => the media entity to bind
     */
    protected abstract void bindMediaEntity(MediaEntity entity);

    /**
     * Resets the tile of all currently set information
     */
    protected void reset() {
        int count = getChildCount();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);

            // Every child is hidden, not only image views; subclasses must make children visible
            // again when binding.
            child.setVisibility(View.GONE);

            if (child instanceof com.altarel.IMP.ui.view.ImageView) {
                ImageView imageView = (ImageView) child;

                imageView.setBorderWidth(0);
                imageView.setMaskType(0);
                imageView.setPlaceholderImage(null);
                // Image views also lose their border, mask, placeholder and address so a recycled
                // tile shows nothing stale.
                imageView.setImageURL(null);
            }
        }

        // Detaching the entity stops further progress updates for the old item.
        this.transferObserver.setMediaEntity(null);

        setTouchable(false);
        setEnabled(false);
    }

    /**
     * Binds the media item using the specified section information
     * @param section  => the section to bind
     * @param mediaItem  => the media item to bind
     */
    protected void bindSection(Section section, MediaItem mediaItem) {
    }

    /**
     * Reacts to the view's enabled state being changed.
     */
    protected void onEnabledChanged(final boolean enabled) {
        invalidate();
    }

    /**
     * Returns if a certain entity should show its progress if it's an MediaItem
     * @param entity  => the media entity to check
     * @return  => whether progress should be shown
     */
    protected boolean shouldShowProgress(MediaEntity entity) {
        return false;
    }

    /**
     * Sets a new enabled state.
     * @param enabled New enabled state.
     */
    public final void setEnabled(boolean enabled) {
        if (enabled != this.enabled) {
            this.enabled = enabled;

            // Focusable only when both enabled and touchable; setTouchable applies the same rule,
            // so either setter keeps it consistent.
            setFocusable(enabled && this.touchable);

            onEnabledChanged(enabled);
        }
    }

    /**
     * @return Return enabled state.
     */
    @Override
    public final boolean isEnabled() {
        return this.enabled;
    }

    /**
     * @return Returns whether this is a local item.
     */
    public boolean isLocal() {
        // Local means a media item whose own device type mask is zero; a non-item entity is never
        // local.
        return this.mediaEntity instanceof MediaItem && this.mediaEntity.getDeviceTypeMask() == 0;
    }

    /**
     * Returns if the view is selected
     * @return  => whether the view is selected
     */
    public final boolean isSelected() {
        return this.selected;
    }

    /**
     * Returns if the view has active selection enabled
     * @return  => whether the selection is enabled
     */
    public final boolean isSelectionEnabled() {
        return this.selectable && this.enabled;
    }

    /**
     * Sets a new selection enabled state.
     * @param selectable New selection enabled state.
     */
    public final void setSelectable(boolean selectable) {
        if (selectable != this.selectable) {
            this.selectable = selectable;
            this.onSelectableChanged(selectable);
        }
    }

    /**
     * Reacts to the view's selectable state being changed.
     * @param selectable  => whether the tile is selectable
     */
    protected void onSelectableChanged(boolean selectable) {
        invalidate();
    }

    /**
     * Reacts to the view's selected state being changed.
     * @param selected  => whether the tile is selected
     */
    protected void onSelectedChanged(boolean selected) {
        invalidate();
    }

    /**
     * Sets a new selected state.
     * @param selected New selected state.
     */
    public final void setSelected(boolean selected) {
        if (selected != this.selected) {
            this.selected = selected;
            onSelectedChanged(selected);
        }
    }

    /**
     * Sets the Transfer display options
     * @param options  => new Transfer display options flag
     */
    public void setTransferDisplayOptions(int options) {
        MediaTransferProgressView transferView = getProgressView();

        if (transferView != null) {
            transferView.setTransferDisplayOptions(options);
        }
    }

    /**
     * Returns the MediaTransferProgressView that is a part of the tile view
     * @return  => the tile view's progress view
     */
    protected MediaTransferProgressView getProgressView() {
        // Without a progress view every transfer display call here is ignored and the options read
        // as 0.
        return null;
    }

    /**
     * Returns the current Transfer display options
     * @return  => the Transfer display options
     */
    @Override
    public int getTransferDisplayOptions() {
        MediaTransferProgressView transferView = getProgressView();

        if (transferView != null) {
            return transferView.getTransferDisplayOptions();
        }

        return 0;
    }

    /**
     * Sets the transfer info text.
     * @param text Text to set.
     */
    @Override
    public void setTransferInfoText(String text) {
        MediaTransferProgressView transferView = getProgressView();
        if ( transferView != null)
            transferView.setTransferInfoText(text);
    }

    /**
     * Sets the transfer percent text.
     * @param text Transfer percent text.
     */
    @Override
    public void setTransferPercentText(String text) {
        MediaTransferProgressView transferView = getProgressView();
        if ( transferView != null)
            transferView.setTransferPercentText(text);
    }

    /**
     * Sets the transfer status text.
     * @param text Transfer status text.
     */
    @Override
    public void setTransferStatusText(String text) {
        MediaTransferProgressView transferView = getProgressView();
        if ( transferView != null)
            transferView.setTransferStatusText(text);
    }

    /**
     * Sets the transfer progress bar color.
     * @param color Transfer progress bar color.
     */
    @Override
    public void setTransferProgressBarColor(int color) {
        MediaTransferProgressView transferView = getProgressView();
        if ( transferView != null)
            transferView.setTransferProgressBarColor(color);
    }

    /**
     * Sets the overall progress for the transfers
     * @param progress  => the progress value
     * @param animated  => whether the setting should be animated
     */
    @Override
    public void setOverallProgress(float progress, boolean animated) {
        MediaTransferProgressView transferView = getProgressView();

        if (transferView != null) {
            transferView.setOverallProgress(progress, animated);
        }
    }

    /**
     * Sets the progressbar visibility
     * @param visible  => whether the progressbar should be visible
     * @param animated  => whether the setting should be animated
     */
    @Override
    public void setProgressBarVisibility(boolean visible, boolean animated) {
        // Visible maps to not hidden before reaching onTransferStateChanged.
        onTransferStateChanged(!visible, animated);
    }

    /**
     * Sets up the transfer state and progress bar status
     * @param hidden  => whether the progressbar is hidden
     * @param animated  => whether the setting should be animated
     */
    protected void onTransferStateChanged(boolean hidden, boolean animated) {
    }

    /**
     * Returns if the tileview should show the cancel transfer icon while transfer is in progress
     * @param shouldShowCancelIcon  => whether to show the cancel icon
     */
    public void setShouldShowCancelIcon(boolean shouldShowCancelIcon) {
        MediaTransferProgressView transferView = getProgressView();

        if (transferView != null) {
            transferView.setShouldShowCancelIcon(shouldShowCancelIcon);
        }
    }

    /**
     * Sets whether this tile is holding the hero MediaItem
     * @param hero  => whether this is the hero tile
     */
    public void setHero(boolean hero) {
    }

    /**
     * Recycles the tile; does nothing by default.
     */
    public void recycle() {
    }

    /**
     * Sets up the transfer observer on attach
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The observer reports to this tile only while attached, so a detached tile receives no
        // transfer updates.
        this.transferObserver.setDisplay(this);
    }

    /**
     * Removes the transfer observer from the tileview
     */
    @Override
    protected void onDetachedFromWindow() {
        // Detaching the display before the base class runs stops updates from arriving during
        // teardown.
        this.transferObserver.setDisplay(null);

        super.onDetachedFromWindow();
    }

    /**
     * Records layout/orientation changes.
     * @param configuration New device configuration.
     */
    @Override
    protected void onConfigurationChanged(final Configuration configuration) {
        boolean landscape = (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE);

        // Relayout only on an actual orientation flip; other configuration changes leave the
        // layout as is.
        if (landscape != this.landscape) {
            this.landscape = landscape;
            requestLayout();
        }

        super.onConfigurationChanged(configuration);
    }

    /**
     * [ViewGroup override] Generate an empty set of layout params.
     * @return Empty layout params.
     */
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * [ViewGroup override] Measures the view and all of its content
     *
     * @param widthMeasureSpec Horizontal space requirements as imposed by the parent.
     * @param heightMeasureSpec Vertical space requirements as imposed by the parent.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = 0;
        int heightSize = 0;

        // With no entity the tile measures as 0 by 0 and the content hooks are skipped.
        if (this.mediaEntity != null) {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);

            widthSize = MeasureSpec.getSize(widthMeasureSpec);
            heightSize = MeasureSpec.getSize(heightMeasureSpec);

            // let the view measure its content
            measureContent(widthMeasureSpec, heightMeasureSpec);

            // measureContent must call setMeasuredDimension with the content size; those values
            // are read back here as the content width and height.
            int contentWidth = getMeasuredWidth();
            int contentHeight = getMeasuredHeight();

            // measure this view's desired sizes
            if (widthMode != MeasureSpec.EXACTLY) {
                // For example 10 padding on each side around 100 content gives 120, then at least
                // the suggested minimum, then capped by an AT_MOST limit.
                widthSize = getPaddingLeft() + contentWidth + getPaddingRight();
                widthSize = Math.max(widthSize, getSuggestedMinimumWidth());

                if (widthMode == MeasureSpec.AT_MOST) {
                    // constrain the view dimensions by what's actually available
                    widthSize = Math.min(widthSize, MeasureSpec.getSize(widthMeasureSpec));
                }
            }

            if (heightMode != MeasureSpec.EXACTLY) {
                heightSize = getPaddingTop() + contentHeight + getPaddingBottom();
                heightSize = Math.max(heightSize, getSuggestedMinimumHeight());

                if (heightMode == MeasureSpec.AT_MOST) {
                    // constrain the view dimensions by what's actually available
                    heightSize = Math.min(heightSize, MeasureSpec.getSize(heightMeasureSpec));
                }
            }
        }

        setMeasuredDimension(widthSize, heightSize);
    }

    /**
     * Measures the content and saves the layout information for the next steps.
     * @param widthMeasureSpec Container's width spec.
     * @param heightMeasureSpec Container's height spec.
     */
    protected abstract void measureContent(int widthMeasureSpec, int heightMeasureSpec);

    /**
     * [ViewGroup override] Assigns a size and positions to all sub-views.
     *
     * @param changed This is a new size or position for this view.
     * @param left Left position, relative to parent.
     * @param top Top position, relative to parent.
     * @param right Right position, relative to parent.
     * @param bottom Bottom position, relative to parent.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (this.mediaEntity != null) {
            int paddingLeft = getPaddingLeft();
            int paddingTop = getPaddingTop();

            // position children
            layoutContent(
                    paddingLeft, paddingTop,
                    Math.max(getWidth() - paddingLeft - getPaddingRight(), 0),
                    Math.max(getHeight() - paddingTop - getPaddingBottom(), 0)
            );
        }
    }

    /**
     * Lays out the content sub-views.
     * @param x Container's X position.
     * @param y Container's Y position.
     * @param width Container's width.
     * @param height Container's height.
     */
    protected abstract void layoutContent(int x, int y, int width, int height);

    /**
     * Draws the tile content inside the padding area.
     * @param canvas Canvas to draw on.
     */
    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (this.mediaEntity != null) {
            int left = getPaddingLeft();
            int top = getPaddingTop();

            drawContent(
                    canvas,
                    left,
                    top,
                    Math.max(getWidth() - left - getPaddingRight(), 0),
                    Math.max(getHeight() - top - getPaddingBottom(), 0)
            );
        }
    }

    /**
     * Draws content beneath the child views, inside the padding area.
     * @param canvas Canvas being drawn to.
     * @param x Container's X position.
     * @param y Container's Y position.
     * @param width Container's width.
     * @param height Container's height.
     */
    protected void drawContent(Canvas canvas, int x, int y, int width, int height) {
    }

    /**
     * [ViewGroup override] Draws the children, then the foreground content and the focus ring on top.
     * @param canvas Canvas being drawn to.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw first, so the foreground and focus ring appear on top of them.
        super.dispatchDraw(canvas);

        if (this.mediaEntity != null) {
            int width = getWidth();
            int height = getHeight();
            int left = getPaddingLeft();
            int top = getPaddingTop();
            int right = width - getPaddingRight();
            int bottom = height - getPaddingBottom();

            drawForeground(canvas, left, top, Math.max(right - left, 0), Math.max(bottom - top, 0));
            // The ring covers the whole view including padding, unlike the foreground, which is
            // inset.
            drawFocusRing(canvas, 0, 0, width, height);
        }
    }

    /**
     * Draws the focus ring for the tile
     */
    protected void drawFocusRing(Canvas canvas, int left, int top, int right, int bottom) {
        if (this.focusRingDrawable != null && isFocused()) {
            this.focusRingDrawable.setBounds(left, top, right, bottom);
            // The enabled-focused state is forced so the drawable shows its focused look whatever
            // the view's own state is.
            this.focusRingDrawable.setState(ENABLED_FOCUSED_STATE_SET);
            this.focusRingDrawable.draw(canvas);
        }
    }

    /**
     * Draws any extra content on top of the child views.
     * @param canvas Canvas to draw on.
     * @param x Container's X position.
     * @param y Container's Y position.
     * @param width Container's width.
     * @param height Container's height.
     */
    protected void drawForeground(Canvas canvas, int x, int y, int width, int height) {
    }

    /**
     * Reacts to the view's touchable state being changed.
     * @param touchable New touchable state.
     */
    protected void onTouchableChanged(boolean touchable) {
    }

    protected void onTouchedPartChanged(int clickedPart) {
        invalidate();
    }

    /**
     * Sets up the view for proper interaction handling
     * @param touchable  => whether the view is touchable
     */
    public final void setTouchable(final boolean touchable) {
        if (touchable != this.touchable) {
            this.touchable = touchable;

            // Mirrors the rule in setEnabled: focus requires both enabled and touchable.
            setFocusable(touchable && this.enabled);

            onTouchableChanged(touchable);
        }
    }

    /**
     * Notifies the long press handler about the touched part after a delay.
     */
    protected final void scheduleLongPress() {
        // A second touch-down while a long press is pending reuses the same handler and queues
        // another runnable, so both fire unless cancelled.
        if (this.handler == null) {
            this.handler = new Handler();
        }

        // Fires 500 ms after touch-down unless cancelLongPress removes it first.
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // The part is read when the delay expires, not when it was scheduled, so a
                    // move off the part or a cancel before then suppresses the long press.
                    if (touchedPart != -1 && onLongPressHandler != null) {
                        onLongPressHandler.onLongPress(MediaTileView2.this, touchedPart);
                    }
                } finally {
                    // Clearing the reference lets the next touch-down create a fresh handler;
                    // cancelLongPress then finds nothing left to remove.
                    handler = null;

                    // Runs even if the long-press handler throws, so the tile never stays
                    // highlighted on a part.
                    setTouchedPart(-1);
                }
            }
        }, 500);
    }

    /**
     * Cancels a pending long press notification.
     */
    @Override
    public void cancelLongPress() {
        super.cancelLongPress();
        if (this.handler != null) {
            // Removes every pending callback on this handler, not only the long-press runnable,
            // since the handler is private to that purpose.
            this.handler.removeCallbacksAndMessages(null);
            this.handler = null;
        }
    }

    /**
     * [View override] Interpret a single tap as a click indication.
     * @param v View being touched.
     * @param event Motion event details.
     * @return True indicates the event is handled by this view, false if it should continue.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Disabled, untouchable and local tiles return false and leave the event to other
        // listeners.
        if (!this.enabled || !this.touchable || isLocal()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // A move compares against this point, so it must be set before any part lookup or
                // long-press scheduling on the same gesture.
                this.touchDownPoint.set(event.getX(), event.getY());
                setTouchedPart(getTouchedPartAt(this.touchDownPoint.x, this.touchDownPoint.y));

                scheduleLongPress();
            }
            break;
            case MotionEvent.ACTION_UP: {
                try {
                    cancelLongPress();

                    // If the long press already fired, its runnable reset the touched part to -1,
                    // so a release after a long press never also produces a click.
                    if (this.touchedPart != -1 && this.onClickHandler != null) {
                        onClickHandler.onClick(MediaTileView2.this, this.touchedPart);
                    }
                } finally {
                    setTouchedPart(-1);
                }
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                float dx = Math.abs(event.getX() - this.touchDownPoint.x);
                float dy = Math.abs(event.getY() - this.touchDownPoint.y);

                // Drift beyond 28 pixels on either axis from the touch-down point cancels the long
                // press; for example dx 30 and dy 0 cancels, while 20 and 20 does not.
                if (dx > 28 || dy > 28) {
                    cancelLongPress();
                }

                // Leaving the pressed part drops the touched part to -1, so a later release
                // produces no click even if the finger returns to it.
                if (getTouchedPartAt(event.getX(), event.getY()) != this.touchedPart) {
                    setTouchedPart(-1);
                }
            }
            break;
            // Cancel and outside events clear the part and any pending long press without
            // notifying a handler.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE: {
                setTouchedPart(-1);

                cancelLongPress();
            }
            break;
        }

        // The gesture is consumed whenever the tile accepts input, even for actions not handled
        // above, so the parent never receives half of it.
        return true;
    }

    /**
     * Dispatches a click action for part 0.
     * @return true if the tile accepts input, false otherwise
     */
    public boolean performClick() {
        // Uses the same acceptance rule as onTouch; returns true even when no click handler is
        // set.
        if (!this.enabled || !this.touchable || isLocal()) {
            return false;
        }

        dispatchClick(0);
        return true;
    }

    /**
     * Dispatches a long-click action for part 0.
     * @return true if the tile accepts input, false otherwise
     */
    public boolean performLongClick() {
        // Uses the same acceptance rule as onTouch; returns true even when no long-press handler
        // is set.
        if (!this.enabled || !this.touchable || isLocal()) {
            return false;
        }

        dispatchLongPress(0);
        return true;
    }

    /**
     * Returns the tile part at the coordinates specified
     * @param x  => the x position
     * @param y  => the y position
     * @return  => the tile part identifier
     */
    protected int getTouchedPartAt(float x, float y) {
        return -1;
    }

    /**
     * This method should be used by subclasses for dispatching click actions to a currently bound cell.
     * @param part Part of the content to click.
     * @return True if a click handler was notified, false otherwise.
     */
    protected boolean dispatchClick(int part) {
        if (this.onClickHandler != null) {
            this.onClickHandler.onClick(MediaTileView2.this, part);

            return true;
        }

        return false;
    }

    /**
     * This method should be used by subclasses for dispatching long-press actions to a currently bound cell.
     * @param part Part of the content to long-press.
     * @return True if a long-press handler was notified, false otherwise.
     */
    protected boolean dispatchLongPress(int part) {
        if (this.onLongPressHandler != null) {
            this.onLongPressHandler.onLongPress(MediaTileView2.this, part);

            return true;
        }

        return false;
    }

    /**
     * Returns the given list of transfers unchanged.
     * @param transfers the transfers to filter
     * @return the same transfers
     */
    @Override
    public List<Transfer> filterTransfers(List<Transfer> transfers)
    {
        // Every transfer is passed through; subclasses may narrow the list.
        return transfers;
    }

    /**
     * Performs the necessary initialization when constructing the view
     * @param context  => the application context
     */
    protected void initialize(Context context) {
        // Orientation is captured at construction; later changes arrive through
        // onConfigurationChanged.
        this.landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        this.transferObserver = new MediaTransferObserver();
        this.enabled = true;
        this.touchable = true;
        // -1 means no part is touched; the default getTouchedPartAt also returns -1, so taps do
        // nothing until a subclass maps parts.
        this.touchedPart = -1;
        this.touchDownPoint = new PointF();

        setOnTouchListener(this);

        this.focusRingDrawable = ContextCompat.getDrawable(context, R.drawable.focus_ring_thick_blue);

        // support keyboard nav
        setFocusable(true);
        // Descendants cannot take focus, so keyboard navigation moves tile by tile and the focus
        // ring is drawn on the tile.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }
}
