/*
 * Shows a content view in a separate panel window placed next to an anchor view, optionally with
 * an arrow pointing at the anchor. A show method records the anchor, offsets and gravity, measures
 * the inner PopupContentView and computes screen bounds. Absolute mode aligns a gravity point;
 * preferred-position mode tries up to four sides of the anchor. The view is then added to the
 * WindowManager. While showing, anchor layout changes recompute the bounds and update the window.
 * Anchor detachment, the back key or outside touches call dismiss(), which removes the window,
 * unregisters listeners and resets state.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.content.ContextCompat;

import bd.com.robi.mydrive.R;

import java.lang.ref.WeakReference;
import java.util.HashSet;

/**
 * A popup window anchored to a view. The view shown inside it is the one held in contentView. The
 * view tracked through anchorRef supplies the window token, screen position and lifecycle events.
 * Only one show call takes effect until dismiss() runs.
 */
public class AnchoredPopup implements View.OnLayoutChangeListener, View.OnAttachStateChangeListener {

    /**
     * Shared by every instance: showPopup adds a popupView and dismiss removes it, so the set
     * holds the inner views of popups currently in a window.
     */
    private static final HashSet<ViewGroup> activePopups = new HashSet<ViewGroup>(2);

    private Context context;
    private View contentView;
    /**
     * Looked up with findViewWithTag inside contentView to choose the child whose gravity point is
     * aligned; null means the content view itself.
     */
    private Object contentTag;
    /**
     * Weak so the popup does not keep the anchor alive; getAnchorView returns null once it is
     * collected, and dismiss clears the reference.
     */
    private WeakReference<View> anchorRef;
    private boolean backKeyDisabled = false;
    /**
     * Margins kept between the popup and the edges of the window's visible display frame, except
     * on a side where the anchor itself reaches past that margin (see computeVisibleFrame).
     */
    private int paddingTop, paddingRight, paddingBottom, paddingLeft;
    /**
     * Only used in absolute mode: when the popup had to be cut to fit, this amount is taken off
     * the cut dimension.
     */
    private int arrowSize;
    /**
     * In preferred-position mode offsetX applies only to left and right placements and offsetY
     * only to above and below.
     */
    private int offsetX, offsetY;
    private int gravity;
    /**
     * 0 selects computeAbsoluteBounds and 1 selects computeBestBounds; each show method sets it.
     */
    private int positionMode;
    // Positions: 0 = left of the anchor, 1 = above, 2 = right of the anchor, 3 = below.
    private byte[] preferredPositions;
    /**
     * Gap kept from the frame edge on a side where the padding was given back because the anchor
     * reaches into it; 0 dp as set in the constructor.
     */
    private int screenEdgeOffset;
    /**
     * Blocks a second show and makes dismiss a no-op when nothing is in the window.
     */
    private boolean showing;
    private boolean keepOpenOnOutsideTouch = false;
    /**
     * The anchor window's token, reused by updatePopupLayout so each relayout targets the same
     * parent window.
     */
    private IBinder windowToken;
    private PopupContentView popupView;
    private DismissCallback dismissCallback;
    /**
     * Last result of updatePopupBounds, in screen coordinates, used as the window position and
     * size.
     */
    private Rect popupBounds;
    private WindowManager windowManager;
    /**
     * Passed as windowAnimations; stays 0 if never set.
     */
    private int animationStyle;

    public interface DismissCallback {
        void onDismiss();
    }

    public AnchoredPopup(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        popupView = new PopupContentView(context);
        popupView.setBackgroundResource(R.drawable.popover_white);

        // Defaults are a 24 dp margin on every side of the visible frame, a 48 dp arrow size and
        // no edge offset.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        paddingTop = paddingRight = paddingBottom = paddingLeft =
                (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, metrics);
        arrowSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, metrics);
        screenEdgeOffset = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0,
                metrics);
        popupBounds = new Rect();
    }

    public static HashSet<ViewGroup> getActivePopups() {
        return activePopups;
    }

    public Context getContext() {
        return context;
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Registered on the anchor only while showing, so each layout change of the anchor moves and
     * resizes the window to follow it.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                               int oldTop, int oldRight, int oldBottom) {
        if (v == getAnchorView()) {
            updatePopupLayout();
        }
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        // No-op, present to comply with OnAttachStateChangeListener.
    }

    /**
     * The panel window is attached to the anchor window's token, so the popup is dismissed when
     * the anchor leaves its window.
     */
    @Override
    public void onViewDetachedFromWindow(View v) {
        if (v == getAnchorView()) {
            dismiss();
        }
    }

    public void setAnimationStyle(int value) {
        this.animationStyle = value;
    }

    /**
     * When true, a touch down inside the popup window but outside popupView's bounds is consumed
     * without dismissing; ACTION_OUTSIDE still dismisses.
     */
    public void setKeepOpenOnOutsideTouch(boolean on) {
        keepOpenOnOutsideTouch = on;
    }

    public void setPopupBackgroundResource(int resId) {
        popupView.setBackgroundResource(resId);
    }

    /**
     * Values are in pixels, unlike the dp defaults from the constructor, and take effect at the
     * next bounds computation.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    /**
     * Null when no anchor has been set, after dismiss, or after the anchor was collected.
     */
    public View getAnchorView() {
        return anchorRef != null ? anchorRef.get() : null;
    }

    public void setArrowDrawableResource(int resId) {
        popupView.setArrowBackground(resId);
    }

    /**
     * Bounds must already be computed. The listeners registered here are removed again in dismiss,
     * and a second show cannot run in between because showing is set here.
     */
    private void showPopup(View anchorView, Rect bounds) {
        IBinder token = anchorView.getWindowToken();
        WindowManager.LayoutParams layoutParams = createLayoutParams(token, bounds);

        showing = true;
        windowToken = token;
        popupView.setFitsSystemWindows(false);
        activePopups.add(popupView);
        windowManager.addView(popupView, layoutParams);
        anchorView.addOnLayoutChangeListener(this);
        anchorView.addOnAttachStateChangeListener(this);
    }

    /**
     * Keeps the current tag.
     */
    public void setContentView(View contentView) {
        setContentViewAndTag(contentView, contentTag);
    }

    /**
     * The anchor is read before anything is cleared so its listeners can be removed. The finally
     * block resets state even if removeViewImmediate throws, so a later show is not blocked by a
     * stale showing flag. The callback runs with showing already false and the anchor reference
     * still set.
     */
    public void dismiss() {
        if (showing) {
            View anchorView = getAnchorView();
            try {
                activePopups.remove(popupView);
                windowManager.removeViewImmediate(popupView);
            } finally {
                showing = false;
                windowToken = null;
                preferredPositions = null;
                // Detaches the content from popupView so the same content view can later be added
                // to another parent.
                popupView.setContentView(null);

                if (anchorView != null) {
                    anchorView.removeOnLayoutChangeListener(AnchoredPopup.this);
                    anchorView.removeOnAttachStateChangeListener(AnchoredPopup.this);
                }
                if (dismissCallback != null) {
                    dismissCallback.onDismiss();
                }
                anchorRef = null;
            }
        }
    }

    private void setAnchorRef(View anchorView) {
        anchorRef = new WeakReference<View>(anchorView);
    }

    /**
     * When set, back key events are consumed by popupView without dismissing.
     */
    public void setBackKeyDisabled(boolean disabled) {
        backKeyDisabled = disabled;
    }

    /**
     * Tags and views are compared by identity, not equals(). Changing the content view while
     * hidden only stores it; it is attached at the next show. The layout is refreshed only while
     * showing, so a tag change while hidden is only stored too.
     */
    public void setContentViewAndTag(View contentView, Object contentTag) {
        boolean needsLayout = false;
        if (this.contentTag != contentTag) {
            this.contentTag = contentTag;
            needsLayout = true;
        }
        if (this.contentView != contentView) {
            this.contentView = contentView;
            if (showing) {
                popupView.setContentView(contentView);
                needsLayout = true;
            }
        }
        if (needsLayout && showing) {
            updatePopupLayout();
        }
    }

    public void setDismissCallback(DismissCallback callback) {
        this.dismissCallback = callback;
    }

    /**
     * Absolute mode (positionMode 0). The point of the content picked by gravity, and by contentTag
     * if set, is placed at the matching point of the anchor, shifted by offsetX and offsetY. No
     * arrow is drawn. Nothing happens if a popup is already showing or no content view has been
     * set.
     */
    public void showAtLocation(View anchorView, int offsetX, int offsetY, int gravity,
                               Object contentTag) {
        if (anchorView == null) {
            throw new IllegalArgumentException();
        }

        // A call while showing is ignored rather than moving the popup; dismiss first to
        // reposition.
        if (!isShowing() && this.contentView != null) {
            setAnchorRef(anchorView);
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.gravity = gravity;
            this.contentTag = contentTag;
            this.positionMode = 0;
            // -1 hides the arrow, because onDraw draws nothing for this direction.
            popupView.setArrowDirection(-1);
            popupView.setContentView(this.contentView);
            // Bounds are computed before showPopup because createLayoutParams takes the window
            // position and size from them.
            updatePopupBounds();
            showPopup(anchorView, popupBounds);
        }
    }

    /**
     * Preferred-position mode (positionMode 1). It tries the given side first, then the opposite
     * side, then the two sides on the other axis. The arrow is chosen during bounds computation,
     * and the stored contentTag is left as it was.
     */
    public void showWithPreferredPositions(View anchorView, int position,
                                           int offsetX, int offsetY, int gravity) {
        if (anchorView == null) {
            throw new IllegalArgumentException();
        }

        if (!isShowing() && this.contentView != null) {
            setAnchorRef(anchorView);
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.gravity = gravity;
            this.positionMode = 1;
            // Example: position 3 (below) gives [3, 1, 0, 2], meaning below, above, left, right;
            // position 2 (right) gives [2, 0, 1, 3].
            preferredPositions = new byte[4];
            preferredPositions[0] = (byte)position;
            preferredPositions[1] = (byte)getOppositePosition(position);
            preferredPositions[2] = (byte)getSideIndex(position);
            preferredPositions[3] = (byte)getOppositePosition(preferredPositions[2]);
            popupView.setArrowDirection(-1);
            popupView.setContentView(this.contentView);
            updatePopupBounds();
            showPopup(anchorView, popupBounds);
        }
    }

    /**
     * Builds parameters for a panel window attached to the anchor window's token; with START|TOP
     * gravity, x and y are the top-left corner taken from bounds.
     */
    @SuppressWarnings({ "deprecation" })
    private WindowManager.LayoutParams createLayoutParams(IBinder token, Rect bounds) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        layoutParams.x = bounds.left;
        layoutParams.y = bounds.top;
        layoutParams.width = bounds.width();
        layoutParams.height = bounds.height();
        // The pixel format follows the background's opacity, so a translucent background gets a
        // translucent window surface.
        layoutParams.format = popupView.getBackground().getOpacity();
        layoutParams.flags = adjustWindowFlags(layoutParams.flags);
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        layoutParams.token = token;
        layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED;
        // The title only labels the window; the hash code tells popups apart.
        layoutParams.setTitle("Popup:" + Integer.toHexString(hashCode()));
        layoutParams.windowAnimations = animationStyle;
        layoutParams.packageName = context.getPackageName();
        return layoutParams;
    }

    /**
     * Needs popupView to be in the window for updateViewLayout; its callers run only while
     * showing.
     */
    private void updatePopupLayout() {
        updatePopupBounds();
        windowManager.updateViewLayout(popupView, createLayoutParams(windowToken, popupBounds));
    }

    private void updatePopupBounds() {
        Rect bounds;
        if (positionMode == 0) {
            bounds = computeAbsoluteBounds();
        } else {
            bounds = computeBestBounds();
        }

        // Guards against a negative width or height: an inverted rect is collapsed to zero size
        // before it becomes the window size.
        if (bounds.left > bounds.right) {
            bounds.right = bounds.left;
        }
        if (bounds.top > bounds.bottom) {
            bounds.bottom = bounds.top;
        }

        popupBounds = bounds;
    }

    /**
     * Clears the listed flags, then sets outside-touch watching so onTouchEvent gets
     * ACTION_OUTSIDE, plus no layout limits and layout in screen so the window can be placed
     * anywhere in screen coordinates. FLAG_NOT_FOCUSABLE stays cleared, so the window can take
     * focus and receive the back key.
     */
    private int adjustWindowFlags(int flags) {
        flags &= ~(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                WindowManager.LayoutParams.FLAG_SPLIT_TOUCH);
        flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        return flags;
    }

    /**
     * Measures popupView without limits, moves it so its gravity point lands on the anchor's
     * gravity point plus the offsets, then clamps it into the visible frame.
     */
    private Rect computeAbsoluteBounds() {
        View anchorView = getAnchorView();

        Rect bounds = new Rect();
        int[] arrowOffset = new int[1];
        measurePopup(bounds);
        // Layout at the origin must happen before computeAnchorPoint, which sums getLeft and
        // getTop up the chain to popupView.
        popupView.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);

        Point anchor = new Point();
        computeAnchorPoint(contentTag, gravity, anchor);
        Rect anchorRect = new Rect();
        getAnchorScreenRect(anchorView, anchorRect);
        Rect visibleFrame = new Rect();
        computeVisibleFrame(anchorView, anchorRect, visibleFrame);

        // Example: with CENTER_HORIZONTAL, an anchor at left 100 and width 200, offsetX 10 and a
        // content point at x 50, the popup's left becomes 100 + 100 + 10 - 50 = 160.
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.CENTER_HORIZONTAL: {
                bounds.offsetTo(anchorRect.left + anchorRect.width() / 2 + offsetX - anchor.x,
                        bounds.top);
                break;
            }
            case Gravity.RIGHT: {
                bounds.offsetTo(anchorRect.right + offsetX - anchor.x, bounds.top);
                break;
            }
            default: {
                bounds.offsetTo(anchorRect.left + offsetX - anchor.x, bounds.top);
                break;
            }
        }
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.CENTER_VERTICAL: {
                bounds.offsetTo(bounds.left,
                        anchorRect.top + anchorRect.height() / 2 + offsetY - anchor.y);
                break;
            }
            case Gravity.BOTTOM: {
                bounds.offsetTo(bounds.left, anchorRect.bottom + offsetY - anchor.y);
                break;
            }
            default: {
                bounds.offsetTo(bounds.left, anchorRect.top + offsetY - anchor.y);
                break;
            }
        }

        // Bit 1 means the height was cut and bit 2 that the width was cut.
        int boundsAdjustment = clampToBounds(bounds, visibleFrame, arrowOffset);

        // Only one dimension loses arrowSize, with the height taking precedence when both were
        // cut.
        if ((boundsAdjustment & 1) != 0) {
            bounds.bottom -= arrowSize;
        } else if ((boundsAdjustment & 2) != 0) {
            bounds.right -= arrowSize;
        }

        // After a cut the view is remeasured at the exact clamped size, so its content is laid out
        // to fit the window.
        if (boundsAdjustment != 0) {
            popupView.measure(MeasureSpec.makeMeasureSpec(bounds.width(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(bounds.height(), MeasureSpec.EXACTLY));
        }

        return bounds;
    }

    /**
     * Tries each entry of preferredPositions in order. A candidate that fits the visible frame
     * without truncation is returned at once with its arrow. Otherwise the candidate with the
     * largest area after clamping is kept and remeasured. If every clamped area is 0, bestPosition
     * stays -1 and an empty rect is returned with no arrow.
     */
    private Rect computeBestBounds() {
        View anchorView = getAnchorView();

        Rect absoluteBounds = new Rect();
        int[] arrowOffset = new int[1];
        measurePopup(absoluteBounds);
        popupView.layout(absoluteBounds.left, absoluteBounds.top,
                absoluteBounds.right, absoluteBounds.bottom);

        Point anchor = new Point();
        computeAnchorPoint(contentTag, gravity, anchor);
        Rect anchorRect = new Rect();
        getAnchorScreenRect(anchorView, anchorRect);
        Rect visibleFrame = new Rect();
        computeVisibleFrame(anchorView, anchorRect, visibleFrame);

        int bestBoundsAdjustment = 0;
        int bestArrowOffset = 0;
        Rect bestBounds = new Rect();
        byte bestPosition = -1;

        int maxAdjustedArea = 0;
        for (int i = 0; i < preferredPositions.length; i++) {
            // Each candidate starts from the unconstrained size at the origin, so the offset below
            // sets its top-left corner.
            Rect candidateBounds = new Rect(absoluteBounds);
            byte position = preferredPositions[i];

            int anchorOffset;
            int boundsX;
            int boundsY;
            // Main axis: left and right place the popup beside the anchor with offsetX, above and
            // below with offsetY; the zero cross-axis value is replaced by the gravity switch
            // below.
            if (position == 0) {
                boundsX = anchorRect.left - candidateBounds.width() + offsetX;
                boundsY = 0;
            } else if (position == 2) {
                boundsX = anchorRect.right + offsetX;
                boundsY = 0;
            } else if (position == 3) {
                boundsX = 0;
                boundsY = anchorRect.bottom + offsetY;
            } else {
                boundsX = 0;
                boundsY = anchorRect.top - candidateBounds.height() + offsetY;
            }

            // anchorOffset is where the arrow should touch along the popup edge facing the anchor.
            // For position 3 with CENTER_HORIZONTAL, an anchor at left 200 and width 100, and a
            // popup 400 wide: boundsX = 200 + (100 - 400) / 2 = 50 and anchorOffset = 200, so the
            // arrow sits at x 250, the anchor's centre.
            if (position != 3 && position != 1) {
                switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
                case Gravity.CENTER_VERTICAL:
                    anchorOffset = candidateBounds.height() / 2;
                    boundsY = anchorRect.top +
                            (anchorRect.height() - candidateBounds.height()) / 2;
                    break;
                case Gravity.BOTTOM:
                    anchorOffset = candidateBounds.height();
                    boundsY = anchorRect.bottom - candidateBounds.height();
                    break;
                default:
                    anchorOffset = 0;
                    boundsY = anchorRect.top;
                    break;
                }
            } else {
                switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
                case Gravity.CENTER_HORIZONTAL:
                    anchorOffset = candidateBounds.width() / 2;
                    boundsX = anchorRect.left +
                            (anchorRect.width() - candidateBounds.width()) / 2;
                    break;
                case Gravity.RIGHT:
                    anchorOffset = candidateBounds.width();
                    boundsX = anchorRect.right - candidateBounds.width();
                    break;
                default:
                    anchorOffset = 0;
                    boundsX = anchorRect.left;
                    break;
                }
            }

            candidateBounds.offset(boundsX, boundsY);

            arrowOffset[0] = anchorOffset;
            // Clamping shifts the candidate and corrects arrowOffset by the same amount, so the
            // arrow still points at the anchor; moving the candidate 10 px right lowers an offset
            // of 200 to 190.
            int boundsAdjustment = clampToBounds(candidateBounds, visibleFrame, arrowOffset);
            if (boundsAdjustment == 0) {
                popupView.setArrowDirection(position);
                popupView.setArrowOffset(arrowOffset[0]);
                return candidateBounds;
            }
            int candidateAdjustedArea = candidateBounds.width() * candidateBounds.height();
            // Ties keep the earlier position, since only a strictly larger area replaces the best.
            if (candidateAdjustedArea > maxAdjustedArea) {
                maxAdjustedArea = candidateAdjustedArea;
                bestPosition = position;
                bestArrowOffset = arrowOffset[0];
                bestBounds.set(candidateBounds);
                bestBoundsAdjustment = boundsAdjustment;
            }
        }

        // The truncated axis is measured EXACTLY at the clamped size, and the other axis AT_MOST
        // the space on the chosen side. For a popup above the anchor, that height limit runs from
        // the frame top to the candidate's bottom. The bounds then take the measured size, keeping
        // the top-left corner.
        if (bestBoundsAdjustment != 0) {
            int widthMeasureSpec, heightMeasureSpec;
            if ((bestBoundsAdjustment & 2) != 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(bestBounds.width(),
                        MeasureSpec.EXACTLY);
            } else {
                int boundsWidth;
                switch (bestPosition) {
                    case 0:
                        boundsWidth = bestBounds.right - visibleFrame.left;
                        break;
                    case 2:
                        boundsWidth = visibleFrame.right - bestBounds.left;
                        break;
                    default:
                        boundsWidth = visibleFrame.right - visibleFrame.left;
                        break;
                }
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(boundsWidth,
                        MeasureSpec.AT_MOST);
            }

            if ((bestBoundsAdjustment & 1) != 0) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(bestBounds.height(),
                        MeasureSpec.EXACTLY);
            } else {
                int boundsHeight;
                switch (bestPosition) {
                    case 0:
                    case 2:
                        boundsHeight = visibleFrame.bottom - visibleFrame.top;
                        break;
                    case 3:
                        boundsHeight = visibleFrame.bottom - bestBounds.top;
                        break;
                    default:
                        boundsHeight = bestBounds.bottom - visibleFrame.top;
                        break;
                }
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(boundsHeight,
                        MeasureSpec.AT_MOST);
            }

            popupView.measure(widthMeasureSpec, heightMeasureSpec);
            bestBounds.right = bestBounds.left + popupView.getMeasuredWidth();
            bestBounds.bottom = bestBounds.top + popupView.getMeasuredHeight();
        }

        popupView.setArrowDirection(bestPosition);
        popupView.setArrowOffset(bestArrowOffset);
        return bestBounds;
    }

    /**
     * Moves bounds into visibleFrame, vertically then horizontally, mirroring each shift in
     * arrowOffset[0]. It shifts up if past the bottom, then down if past the top, so an oversized
     * rect ends top-aligned with its bottom cut. Returns bit 1 for a cut height, bit 2 for a cut
     * width, 0 if it fits. With a frame of 100..900, a 1000 px tall rect at 0..1000 ends at
     * 100..900 with bit 1 set.
     */
    private int clampToBounds(Rect bounds, Rect visibleFrame, int[] arrowOffset) {
        int boundsAdjustment = 0;
        if (bounds.bottom > visibleFrame.bottom) {
            int bottomAdjust = bounds.bottom - visibleFrame.bottom;
            bounds.offset(0, -bottomAdjust);
            arrowOffset[0] += bottomAdjust;
        }
        if (bounds.top < visibleFrame.top) {
            int topAdjust = visibleFrame.top - bounds.top;
            bounds.offset(0, topAdjust);
            arrowOffset[0] -= topAdjust;
        }
        if (bounds.bottom > visibleFrame.bottom) {
            bounds.bottom = visibleFrame.bottom;
            boundsAdjustment |= 1;
        }
        if (bounds.right > visibleFrame.right) {
            int rightAdjust = bounds.right - visibleFrame.right;
            bounds.offset(-rightAdjust, 0);
            arrowOffset[0] += rightAdjust;
        }
        if (bounds.left < visibleFrame.left) {
            int leftAdjust = visibleFrame.left - bounds.left;
            bounds.offset(leftAdjust, 0);
            arrowOffset[0] -= leftAdjust;
        }
        if (bounds.right > visibleFrame.right) {
            bounds.right = visibleFrame.right;
            boundsAdjustment |= 2;
        }
        return boundsAdjustment;
    }

    /**
     * Measures with no limits and stores the natural size as a rect at the origin.
     */
    private void measurePopup(Rect bounds) {
        popupView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int w = popupView.getMeasuredWidth();
        int h = popupView.getMeasuredHeight();
        bounds.top = bounds.left = 0;
        bounds.right = bounds.left + w;
        bounds.bottom = bounds.top + h;
    }

    /**
     * Maps each side to its opposite (0 with 2, 1 with 3); any other value gives 3.
     */
    private int getOppositePosition(int position) {
        switch (position) {
        case 0:
            return 2;
        case 2:
            return 0;
        case 3:
            return 1;
        case 1:
            return 3;
        }
        return 3;
    }

    /**
     * Above or below yields 0 (left) and any other side yields 1 (above), giving the first side to
     * try on the other axis.
     */
    private int getSideIndex(int position) {
        return (position == 1 || position == 3)
                ? 0 : 1;
    }

    /**
     * Returns the gravity point of the contentTag child, or of the content view when the tag is
     * null, in popupView coordinates. The content must be a descendant of popupView, or the loop
     * reaches a null parent.
     */
    private void computeAnchorPoint(Object contentTag, int gravity, Point point) {
        View anchorView = contentTag != null ?
                this.contentView.findViewWithTag(contentTag) : this.contentView;
        // Gravity picks a corner, an edge middle or the centre of the target view; RIGHT|BOTTOM on
        // an 80 by 40 view gives (80, 40) before the parent offsets are added.
        int anchorX = 0;
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
        case Gravity.CENTER_HORIZONTAL:
            anchorX = anchorView.getWidth() / 2;
            break;
        case Gravity.RIGHT:
            anchorX = anchorView.getWidth();
            break;
        }
        int anchorY = 0;
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
        case Gravity.CENTER_VERTICAL:
            anchorY = anchorView.getHeight() / 2;
            break;
        case Gravity.BOTTOM:
            anchorY = anchorView.getHeight();
            break;
        }
        // Adding each ancestor's left and top converts the point to popupView coordinates, which
        // relies on the layout done just before.
        View currentView = anchorView;
        while (currentView != popupView) {
            anchorX += currentView.getLeft();
            anchorY += currentView.getTop();
            currentView = (View)currentView.getParent();
        }
        point.x = anchorX;
        point.y = anchorY;
    }

    /**
     * getGlobalVisibleRect gives the anchor's visible part relative to the root view, and adding
     * the root's screen location turns it into screen coordinates.
     */
    private void getAnchorScreenRect(View anchorView, Rect screenRect) {
        anchorView.getGlobalVisibleRect(screenRect);

        View rootView = anchorView.getRootView();
        int[] rootViewLocation = new int[2];
        rootView.getLocationOnScreen(rootViewLocation);
        screenRect.offset(rootViewLocation[0], rootViewLocation[1]);
    }

    /**
     * Starts from the window's visible display frame and insets it by the padding. Where the
     * anchor lies closer to the screen edge than that inset, the padding is removed and
     * screenEdgeOffset used, so the popup can still reach alongside the anchor. With frame top 0,
     * paddingTop 24 and anchor top 10, top becomes 24, then 24 - 24 + 0 = 0. An inverted frame
     * collapses to zero size.
     */
    private void computeVisibleFrame(View anchorView, Rect anchorRect, Rect visibleFrame) {
        anchorView.getWindowVisibleDisplayFrame(visibleFrame);
        visibleFrame.top += paddingTop;
        visibleFrame.left += paddingLeft;
        visibleFrame.bottom -= paddingBottom;
        visibleFrame.right -= paddingRight;
        if (visibleFrame.top > anchorRect.top) {
            visibleFrame.top = visibleFrame.top - paddingTop + screenEdgeOffset;
        }
        if (visibleFrame.left > anchorRect.left) {
            visibleFrame.left = visibleFrame.left - paddingLeft + screenEdgeOffset;
        }
        if (visibleFrame.right < anchorRect.right) {
            visibleFrame.right = visibleFrame.right + paddingRight - screenEdgeOffset;
        }
        if (visibleFrame.bottom < anchorRect.bottom) {
            visibleFrame.bottom = visibleFrame.bottom + paddingBottom - screenEdgeOffset;
        }
        if (visibleFrame.bottom < visibleFrame.top) {
            visibleFrame.bottom = visibleFrame.top;
        }
        if (visibleFrame.right < visibleFrame.left) {
            visibleFrame.right = visibleFrame.left;
        }
    }

    /**
     * The window's root view. It holds one content child inside its padding and draws the arrow in
     * the padding facing the anchor. It also turns back key presses and outside touches into
     * dismiss().
     */
    private class PopupContentView extends ViewGroup {

        /**
         * -1 draws no arrow; 0 to 3 give the popup's side of the anchor, and the arrow is drawn on
         * the popup's opposite edge.
         */
        private int arrowDirection;
        /**
         * Extra gap between the arrow and the padded ends of the edge, 2 dp.
         */
        private int arrowMargin;
        /**
         * The arrow centre along its edge, in this view's pixels from the left or top.
         */
        private int arrowOffset;
        private Drawable arrowDrawable;
        private View contentView;

        public PopupContentView(Context context) {
            super(context);
            setBackgroundResource(R.drawable.popover_white);
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            arrowMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics);
        }

        /**
         * Replaces the single child; null leaves the view empty.
         */
        public void setContentView(View view) {
            if (contentView != view) {
                View oldView = contentView;
                if (oldView != null) {
                    removeView(oldView);
                }
                contentView = view;
                if (view != null) {
                    addView(view);
                }
            }
        }

        public void setArrowDirection(int direction) {
            if (arrowDirection != direction) {
                arrowDirection = direction;
                invalidate();
            }
        }

        public void setArrowOffset(int offset) {
            if (arrowOffset != offset) {
                arrowOffset = offset;
                invalidate();
            }
        }

        /**
         * With no drawable, setWillNotDraw(true) lets the framework skip onDraw.
         */
        public void setArrowBackground(int resid) {
            arrowDrawable = ContextCompat.getDrawable(getContext(), resid);
            setWillNotDraw(arrowDrawable == null);
            invalidate();
        }

        /**
         * A disabled back key is consumed. Otherwise the down press starts dispatcher tracking,
         * and the matching up dismisses if it was tracked and not canceled. Without a dispatcher
         * state, and for every other key, the event goes to the default handling.
         */
        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (backKeyDisabled) {
                    return true;
                }

                if (getKeyDispatcherState() == null) {
                    return super.dispatchKeyEvent(event);
                }
                else if (event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getRepeatCount() == 0) {
                    KeyEvent.DispatcherState state = getKeyDispatcherState();
                    if (state != null) {
                        state.startTracking(event, this);
                    }
                    return true;
                }
                else if (event.getAction() == KeyEvent.ACTION_UP) {
                    KeyEvent.DispatcherState state = getKeyDispatcherState();
                    if (state != null && state.isTracking(event) && !event.isCanceled()) {
                        dismiss();
                        return true;
                    }
                    return super.dispatchKeyEvent(event);
                }
                else {
                    return super.dispatchKeyEvent(event);
                }
            }
            else {
                return super.dispatchKeyEvent(event);
            }
        }

        /**
         * addView uses this when the content has no layout params, so onMeasure can always read
         * params.width and params.height.
         */
        @Override
        protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
            return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }

        /**
         * Places the arrow centre in the padding on the edge facing the anchor, clamped so it
         * stays at least arrowMargin plus half the drawable from each padded end. With height 200,
         * padding 24, margin 2 and a drawable 20 tall, arrowY is limited to 36..164, so an offset
         * of 190 draws at 164. Direction 3 draws the drawable unrotated; 0, 1 and 2 rotate it 90,
         * 180 and 270 degrees about its centre.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            if (arrowDrawable != null && arrowDirection != -1) {
                int w = arrowDrawable.getIntrinsicWidth();
                int h = arrowDrawable.getIntrinsicHeight();
                int hw = w / 2, hh = h / 2;

                int arrowX, arrowY;
                if (arrowDirection != 1 && arrowDirection != 3) {
                    int minY = getPaddingTop() + arrowMargin + hh;
                    int maxY = getPaddingBottom() + arrowMargin + hh;
                    arrowX = arrowDirection == 2
                            ? (getPaddingLeft() - hw)
                            : (getWidth() - getPaddingRight() + hw);
                    arrowY = Math.min(arrowOffset, getHeight() - maxY);
                    arrowY = Math.max(arrowY, minY);
                }
                else {
                    int minX = getPaddingLeft() + arrowMargin + hw;
                    int maxX = getPaddingRight() + arrowMargin + hw;
                    arrowX = Math.min(arrowOffset, getWidth() - maxX);
                    arrowX = Math.max(arrowX, minX);
                    arrowY = arrowDirection == 3
                            ? (getPaddingTop() - hh)
                            : (getHeight() - getPaddingBottom() + hh);
                }

                // Saving and restoring keeps the rotation from affecting later drawing.
                canvas.save();
                switch (arrowDirection) {
                    case 0: {
                        int x = arrowX - hw;
                        int y = arrowY - hh;
                        canvas.rotate(90, arrowX, arrowY);
                        arrowDrawable.setBounds(x, y, x + w, y + h);
                        arrowDrawable.draw(canvas);
                        break;
                    }
                    case 1: {
                        int x = arrowX - hw;
                        int y = arrowY - hh;
                        canvas.rotate(180, arrowX, arrowY);
                        arrowDrawable.setBounds(x, y, x + w, y + h);
                        arrowDrawable.draw(canvas);
                        break;
                    }
                    case 2: {
                        int x = arrowX - hw;
                        int y = arrowY - hh;
                        canvas.rotate(270, arrowX, arrowY);
                        arrowDrawable.setBounds(x, y, x + w, y + h);
                        arrowDrawable.draw(canvas);
                        break;
                    }
                    case 3: {
                        int x = arrowX - hw;
                        int y = arrowY - hh;
                        arrowDrawable.setBounds(x, y, x + w, y + h);
                        arrowDrawable.draw(canvas);
                        break;
                    }
                }
                canvas.restore();
            }
        }

        /**
         * Accessibility events and node info report the class name of FixedAspectRatioLayout for
         * this container.
         */
        @Override
        public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
            super.onInitializeAccessibilityEvent(event);
            event.setClassName(FixedAspectRatioLayout.class.getName());
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            info.setClassName(FixedAspectRatioLayout.class.getName());
        }

        /**
         * Places the child at the top-left padding corner at its measured size, without stretching
         * it.
         */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            if (contentView != null) {
                int contentLeft = getPaddingLeft();
                int contentTop = getPaddingTop();
                int contentRight = contentLeft + contentView.getMeasuredWidth();
                int contentBottom = contentTop + contentView.getMeasuredHeight();
                contentView.layout(contentLeft, contentTop, contentRight, contentBottom);
            }
        }

        /**
         * Measures the child within the given specs less the padding, then sizes this view as
         * child plus padding, resolved against the specs. The height state is shifted by 16 bits,
         * the position resolveSizeAndState expects for height.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int maxWidth = 0, maxHeight = 0, childState = 0;

            if (contentView != null) {
                LayoutParams params = contentView.getLayoutParams();
                int widthPadding = getPaddingLeft() + getPaddingRight();
                int heightPadding = getPaddingTop() + getPaddingBottom();
                int childWidthMeasureSpec = getChildMeasureSpec(widthMeasureSpec,
                        widthPadding, params.width);
                int childHeightMeasureSpec = getChildMeasureSpec(heightMeasureSpec,
                        heightPadding, params.height);
                contentView.measure(childWidthMeasureSpec, childHeightMeasureSpec);

                childState = combineMeasuredStates(childState, contentView.getMeasuredState());
                maxWidth = contentView.getMeasuredWidth() + widthPadding;
                maxHeight = contentView.getMeasuredHeight() + heightPadding;
            }

            setMeasuredDimension(
                resolveSizeAndState(maxWidth, widthMeasureSpec, childState),
                resolveSizeAndState(maxHeight, heightMeasureSpec, childState << 16));
        }

        /**
         * A down outside this view's bounds is consumed, and dismisses unless
         * keepOpenOnOutsideTouch is set. ACTION_OUTSIDE, delivered because of
         * FLAG_WATCH_OUTSIDE_TOUCH, always dismisses. Other events get the default handling.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int x = (int)event.getX();
            int y = (int)event.getY();

            if ((event.getAction() == MotionEvent.ACTION_DOWN)
                    && ((x < 0) || (x >= getWidth()) || (y < 0) || (y >= getHeight()))) {
                if (!keepOpenOnOutsideTouch) {
                    dismiss();
                }
                return true;
            }
            else if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                dismiss();
                return true;
            }

            return super.onTouchEvent(event);
        }

        /**
         * Forwards to the content view so accessibility announcements come from the content rather
         * than from the container.
         */
        @Override
        public void sendAccessibilityEvent(int eventType) {
            if (contentView != null) {
                contentView.sendAccessibilityEvent(eventType);
            } else {
                super.sendAccessibilityEvent(eventType);
            }
        }

        /**
         * Pressed state in the content shows immediately, since this container does not scroll.
         */
        @Override
        public boolean shouldDelayChildPressedState() {
            return false;
        }
    }
}
