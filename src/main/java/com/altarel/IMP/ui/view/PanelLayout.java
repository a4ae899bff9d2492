/*
 * Stacks slot-tagged children vertically: a primary panel, then a content header, a content panel
 * and a footer, with a sticky header starting below the primary panel and a bottom overlay
 * anchored at the top-left padding corner. After inflation, assignChildViews sorts children into
 * fields by their panelSlot, optionally adds a drop-shadow view, and fixes drawing order.
 * onMeasure runs measureStackedChildren once, then again at one exact width when the stacked
 * panels disagree in width or when a width unit snaps the width to whole units. onLayout reads
 * those measurements and lifts the content panel and shadow by the obscured part of the content
 * header.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import bd.com.robi.mydrive.R;

public final class PanelLayout extends ViewGroup {
    
    @Override
    public boolean shouldDelayChildPressedState() {
        // not a scrolling container, so the children's pressed state is not delayed
        return false;
    }
    
    /**
     * Margin params plus a panelSlot; assignChildViews maps slot values 0 to 5 to the six panel
     * fields and ignores any other value, so such a child is never measured or laid out here.
     */
    public static class PanelLayoutParams extends ViewGroup.MarginLayoutParams {
        
        /**
         * Default 2 makes a child without layout_panel the content panel; when several children
         * share a slot, the last one in child order wins.
         */
        public int panelSlot = 2;
        
        /**
         * Conversion path used by ViewGroup when checkLayoutParams rejects a child's params; only
         * width and height carry over, margins start at zero and the slot stays 2.
         */
        public PanelLayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
        
        public PanelLayoutParams(int width, int height) {
            super(width, height);
        }
        
        public PanelLayoutParams(Context context, AttributeSet attributes) {
            super(context, attributes);
            
            // Reads layout_panel from the child's XML attributes, keeping the current slot when
            // the attribute is absent.
            TypedArray a = context.obtainStyledAttributes(attributes, R.styleable.PanelLayout);
            panelSlot = a.getInt(R.styleable.PanelLayout_layout_panel, panelSlot);
            a.recycle();
        }
    }
    
    // for programmatically generated view hierarchies
    public PanelLayout(Context context) {
        this(context, null);
    }
    
    public PanelLayout(Context context, AttributeSet attributeSet) {
        // A defStyle of 0 applies no default style attribute.
        this(context, attributeSet, 0);
    }
    
    public PanelLayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        
        // Without attributes nothing is read, so widthUnit stays 0 (snapping off), the unit bounds
        // stay 1 and 100, and no shadow resource is set.
        if (attributeSet != null) {
            TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.PanelLayout);
            try {
                // Field initializers have already run at this point, so each field's own value is
                // the fallback when its attribute is missing.
                widthUnit = a.getDimensionPixelSize(R.styleable.PanelLayout_widthUnit, widthUnit);
                minWidthUnits = a.getInt(R.styleable.PanelLayout_minWidthUnits, minWidthUnits);
                maxWidthUnits = a.getInt(R.styleable.PanelLayout_maxWidthUnits, maxWidthUnits);
                // 0 means no shadow; assignChildViews creates the shadow view only for a nonzero
                // id.
                dropShadowResId = a.getResourceId(R.styleable.PanelLayout_dropShadow, 0);
                // Shadow display defaults to on exactly when a dropShadow resource was given.
                setShowsDropShadow(a.getBoolean(R.styleable.PanelLayout_showsDropShadow, (dropShadowResId == 0) ? false : true));
            } finally {
                a.recycle();
            }
        }
    }
    
    /**
     * Filled by assignChildViews from panelSlot; each stays null when no child claims its slot.
     */
    private View primaryPanel;
    private View contentHeader;
    private View contentPanel;
    private View footerPanel;
    private View stickyHeader;
    private View bottomOverlay;
    /**
     * Created in code from dropShadowResId rather than inflated; assignChildViews does not clear
     * it.
     */
    private View dropShadowView;
    
    private boolean showsDropShadow;
    private int dropShadowResId;
    
    /**
     * Fraction of the content header's height, margins included, treated as scrolled away; no
     * range check is made, so callers keep it in 0..1.
     */
    private float contentHeaderObscureFactor;
    
    private int minWidthUnits = 1;
    private int maxWidthUnits = 100;
    /**
     * Pixel size of one width unit; at 0 or 1 onMeasure skips unit snapping.
     */
    private int widthUnit;
    
    /**
     * A missing header, or one that is INVISIBLE or GONE, counts as fully obscured (1.0); an
     * INVISIBLE header is still laid out, so the content panel is lifted over its whole height.
     */
    public float getContentHeaderObscureFactor() {
        if (contentHeader != null && contentHeader.getVisibility() == View.VISIBLE) {
            return contentHeaderObscureFactor;
        } else {
            return 1.0f;
        }
    }
    
    /**
     * Exact float comparison skips redundant layout passes when the same value is set repeatedly,
     * e.g. during scrolling.
     */
    public void setContentHeaderObscureFactor(float contentHeaderObscureFactor) {
        if (contentHeaderObscureFactor != this.contentHeaderObscureFactor) {
            this.contentHeaderObscureFactor = contentHeaderObscureFactor;
            
            requestLayout();
        }
    }
    
    /**
     * Only toggles whether the existing shadow view is measured and laid out; it never creates or
     * removes that view.
     */
    public void setShowsDropShadow(boolean showsDropShadow) {
        if (this.showsDropShadow != showsDropShadow) {
            this.showsDropShadow = showsDropShadow;
            
            requestLayout();
        }
    }
    
    /**
     * Children added without params fill the width, wrap their height and land in slot 2.
     */
    @Override
    protected PanelLayoutParams generateDefaultLayoutParams() {
        return new PanelLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }
    
    @Override
    public PanelLayoutParams generateLayoutParams(AttributeSet attributeSet) {
        return new PanelLayoutParams(getContext(), attributeSet);
    }
    
    @Override
    protected PanelLayoutParams generateLayoutParams(ViewGroup.LayoutParams layoutParams) {
        return new PanelLayoutParams(layoutParams);
    }
    
    /**
     * Returning false makes ViewGroup convert foreign params, which keeps every PanelLayoutParams
     * cast in this class valid.
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof PanelLayoutParams;
    }

    
    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // First pass measures with the parent's spec so the natural panel widths are known.
        measureStackedChildren(widthMeasureSpec, heightMeasureSpec);
        
        // Inner width this layout took on in the first pass; clamped so large padding cannot make
        // it negative.
        int maxChildWidth = Math.max(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), 0);
        
        boolean needToRestretchChildren = false;
        
        // Any non-GONE stacked panel that is not exactly the inner width forces a second pass so
        // the panels line up; sticky header and overlay are skipped because they already get an
        // exact width.
        if (primaryPanel != null && primaryPanel.getVisibility() != View.GONE && primaryPanel.getMeasuredWidth() != maxChildWidth) {
            needToRestretchChildren = true;
        }
        
        if (contentHeader != null && contentHeader.getVisibility() != View.GONE && contentHeader.getMeasuredWidth() != maxChildWidth) {
            needToRestretchChildren = true;
        }
        
        if (contentPanel != null && contentPanel.getVisibility() != View.GONE && contentPanel.getMeasuredWidth() != maxChildWidth) {
            needToRestretchChildren = true;
        }
        
        if (footerPanel != null && footerPanel.getVisibility() != View.GONE && footerPanel.getMeasuredWidth() != maxChildWidth) {
            needToRestretchChildren = true;
        }
        
        int stretchedChildWidth = 0;
        
        if (needToRestretchChildren) {
            stretchedChildWidth = maxChildWidth;
        }
        
        // Unit snapping. Example: unit 100, padding 5+5, first-pass width 260, so inner width 250;
        // rounding up gives 300, within 1..100 units. Under EXACTLY or AT_MOST 260 the clamp below
        // gives 250; under UNSPECIFIED the result is 300.
        if (widthUnit > 1) {
            final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
            final int widthSpecWidth = MeasureSpec.getSize(widthMeasureSpec);
            
            // Float division then ceil rounds up to the next whole unit, e.g. 250 / 100 becomes 3
            // units.
            int maxPossibleChildWidth = (int)(Math.ceil(maxChildWidth / (float)widthUnit) * widthUnit);
            int rawMaxAllowedChildWidth = maxWidthUnits * widthUnit;
            int rawMinAllowedChildWidth = minWidthUnits * widthUnit;
            
            // Bounds to the min and max unit counts; when minWidthUnits exceeds maxWidthUnits the
            // minimum wins.
            int maxAllowedChildWidth = Math.max(Math.min(maxPossibleChildWidth, rawMaxAllowedChildWidth), rawMinAllowedChildWidth);
            
            // Snapping always runs the second pass, even when the snapped width equals the first.
            needToRestretchChildren = true;
            
            if (widthSpecMode == MeasureSpec.AT_MOST || widthSpecMode == MeasureSpec.EXACTLY) {
                // The snapped width may round past the space offered, so it is clamped back to the
                // spec size less horizontal padding; under UNSPECIFIED only the unit bounds apply.
                stretchedChildWidth = Math.min(Math.min(maxAllowedChildWidth, widthSpecWidth - getPaddingLeft() - getPaddingRight()), rawMaxAllowedChildWidth);
            } else {
                stretchedChildWidth = maxAllowedChildWidth;
            }
        }
        
        if (needToRestretchChildren) {
            // An EXACTLY spec of the chosen inner width plus padding makes the layout's own width
            // resolve to it and bounds the children's widths; the height spec is passed through
            // unchanged.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(stretchedChildWidth + getPaddingLeft() + getPaddingRight(), MeasureSpec.EXACTLY);
            measureStackedChildren(widthMeasureSpec, heightMeasureSpec);
        }
    }
    
    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        boolean hasPrimaryPanel = (primaryPanel != null && primaryPanel.getVisibility() != View.GONE);
        boolean hasContentHeader = (contentHeader != null && contentHeader.getVisibility() != View.GONE);
        
        float obscureFactor = getContentHeaderObscureFactor();
        
        int usableLeft = getPaddingLeft();
        // workingTop is the running top edge for the next stacked child.
        int workingTop = getPaddingTop();
        
        // The sticky header starts right below the primary panel, or at the top padding without
        // one, regardless of the content header or obscure factor.
        int stickyHeaderTop = workingTop;
        
        if (hasPrimaryPanel) {
            final PanelLayoutParams primaryPanelLayoutParams = (PanelLayoutParams)primaryPanel.getLayoutParams();
            
            int measuredWidth = primaryPanel.getMeasuredWidth();
            int measuredHeight = primaryPanel.getMeasuredHeight();
            
            primaryPanel.layout(
                usableLeft + primaryPanelLayoutParams.leftMargin,
                workingTop + primaryPanelLayoutParams.topMargin,
                usableLeft + measuredWidth + primaryPanelLayoutParams.leftMargin,
                workingTop + measuredHeight + primaryPanelLayoutParams.topMargin
            );
            
            // Advancing by both margins keeps each margin a gap between neighbouring panels.
            int delta = measuredHeight + primaryPanelLayoutParams.topMargin + primaryPanelLayoutParams.bottomMargin;
            
            workingTop += delta;
            stickyHeaderTop = workingTop;
        }
        
        int contentHeaderHeight = 0;
        
        if (hasContentHeader) {
            final PanelLayoutParams contentHeaderLayoutParams = (PanelLayoutParams)contentHeader.getLayoutParams();
            
            int measuredWidth = contentHeader.getMeasuredWidth();
            int measuredHeight = contentHeader.getMeasuredHeight();
            
            contentHeader.layout(
                usableLeft + contentHeaderLayoutParams.leftMargin,
                workingTop + contentHeaderLayoutParams.topMargin,
                usableLeft + measuredWidth + contentHeaderLayoutParams.leftMargin,
                workingTop + measuredHeight + contentHeaderLayoutParams.topMargin
            );
            
            int delta = measuredHeight + contentHeaderLayoutParams.topMargin + contentHeaderLayoutParams.bottomMargin;
            
            workingTop += delta;
            // Header height includes its margins, so the obscured amount covers them as well.
            contentHeaderHeight = delta;
        }
        
        
        // Example: header 80px with margins and factor 0.25 gives 20px; the shadow and content
        // panel move up 20px. The header itself never moves.
        int obscuredContentHeaderPortionHeight = (int)Math.floor(contentHeaderHeight * obscureFactor);
        
        
        if (dropShadowView != null && showsDropShadow) {
            final PanelLayoutParams contentShadowLayoutParams = (PanelLayoutParams)dropShadowView.getLayoutParams();
            
            int measuredWidth = dropShadowView.getMeasuredWidth();
            int measuredHeight = dropShadowView.getMeasuredHeight();
            
            
            View shadowAnchorView = null;
            
            // The shadow hangs from the header when it is not GONE, otherwise from the primary
            // panel.
            if (hasContentHeader) {
                shadowAnchorView = contentHeader;
            } else if (hasPrimaryPanel) {
                shadowAnchorView = primaryPanel;
            }
            
            
            int shadowLeft = 0;
            int shadowTop = 0;
            
            if (shadowAnchorView != null) {
                shadowLeft = shadowAnchorView.getLeft();
                shadowTop = shadowAnchorView.getBottom();
                
            } else {
                // With no anchor the shadow is placed at this view's own bottom-right corner.
                shadowLeft = getWidth();
                shadowTop = getHeight();
            }
            
            // Its top is the anchor's bottom edge, without the shadow's top margin, lifted by the
            // obscured amount so it stays under the content panel's top edge.
            dropShadowView.layout(
                shadowLeft + contentShadowLayoutParams.leftMargin,
                shadowTop - obscuredContentHeaderPortionHeight,
                shadowLeft + measuredWidth + contentShadowLayoutParams.leftMargin,
                shadowTop + measuredHeight - obscuredContentHeaderPortionHeight
            );
        }
        
        if (contentPanel != null && contentPanel.getVisibility() != View.GONE) {
            final PanelLayoutParams contentPanelLayoutParams = (PanelLayoutParams)contentPanel.getLayoutParams();
            
            int measuredWidth = contentPanel.getMeasuredWidth();
            int measuredHeight = contentPanel.getMeasuredHeight();
            
            // Lifting the content panel lets it overlap the obscured part of the header;
            // bringChildrenToFront orders content after the header, so content draws over it.
            contentPanel.layout(
                usableLeft + contentPanelLayoutParams.leftMargin,
                workingTop + contentPanelLayoutParams.topMargin - obscuredContentHeaderPortionHeight,
                usableLeft + measuredWidth + contentPanelLayoutParams.leftMargin,
                workingTop + measuredHeight + contentPanelLayoutParams.topMargin - obscuredContentHeaderPortionHeight
            );
            
            int delta = measuredHeight + contentPanelLayoutParams.topMargin + contentPanelLayoutParams.bottomMargin;
            
            // Subtracting the lift keeps the footer directly under the content panel's shifted
            // bottom.
            workingTop += delta - obscuredContentHeaderPortionHeight;
        }
        
        if (footerPanel != null && footerPanel.getVisibility() != View.GONE) {
            final PanelLayoutParams footerPanelLayoutParams = (PanelLayoutParams)footerPanel.getLayoutParams();
            
            int measuredWidth = footerPanel.getMeasuredWidth();
            int measuredHeight = footerPanel.getMeasuredHeight();
            
            footerPanel.layout(
                usableLeft + footerPanelLayoutParams.leftMargin,
                workingTop + footerPanelLayoutParams.topMargin,
                usableLeft + measuredWidth + footerPanelLayoutParams.leftMargin,
                workingTop + measuredHeight + footerPanelLayoutParams.topMargin
            );
        }
        
        if (stickyHeader != null && stickyHeader.getVisibility() != View.GONE) {
            final PanelLayoutParams stickyHeaderLayoutParams = (PanelLayoutParams)stickyHeader.getLayoutParams();
            
            int measuredWidth = stickyHeader.getMeasuredWidth();
            int measuredHeight = stickyHeader.getMeasuredHeight();
            
            // Positioned only from stickyHeaderTop; measureStackedChildren sized it to run from
            // there to the bottom of the stack.
            stickyHeader.layout(
                usableLeft + stickyHeaderLayoutParams.leftMargin,
                stickyHeaderTop + stickyHeaderLayoutParams.topMargin,
                usableLeft + measuredWidth + stickyHeaderLayoutParams.leftMargin,
                stickyHeaderTop + measuredHeight + stickyHeaderLayoutParams.topMargin
            );
        }
        
        if (bottomOverlay != null && bottomOverlay.getVisibility() != View.GONE) {
            final PanelLayoutParams bottomOverlayLayoutParams = (PanelLayoutParams)bottomOverlay.getLayoutParams();
            
            int measuredWidth = bottomOverlay.getMeasuredWidth();
            int measuredHeight = bottomOverlay.getMeasuredHeight();
            
            // Uses padding only, ignoring all other panels, so it covers the whole stack from the
            // top-left.
            bottomOverlay.layout(
                getPaddingLeft() + bottomOverlayLayoutParams.leftMargin,
                getPaddingTop() + bottomOverlayLayoutParams.topMargin,
                getPaddingLeft() + measuredWidth + bottomOverlayLayoutParams.leftMargin,
                getPaddingTop() + measuredHeight + bottomOverlayLayoutParams.topMargin
            );
        }
    }
    
    /**
     * Measures children in order primary, header, footer, content; each of the first three
     * receives the height already used above it, and content comes last so it can subtract the
     * footer too.
     */
    private void measureStackedChildren(int widthMeasureSpec, int heightMeasureSpec) {
        // Share of the header that is still shown, the complement of the obscure factor.
        float contentHeaderHiddenFactor = 1.0f - getContentHeaderObscureFactor();
        
        
        int measuredChildrenWidth = 0;
        int measuredChildrenHeight = 0;
        int measuredChildrenState = 0;
        // stretchWidth tracks the widest stacked child including margins and becomes the content
        // width; measuredChildrenWidth tracks only primary and header without margins and sizes
        // the shadow.
        int stretchWidth = 0;
        
        
        int primaryPanelHeight = 0;
        int contentHeaderHeight = 0;
        int footerPanelHeight = 0;
        
        if (primaryPanel != null && primaryPanel.getVisibility() != View.GONE) {
            measureChildWithMargins(primaryPanel, widthMeasureSpec, 0, heightMeasureSpec, 0);
            
            // Merging states lets MEASURED_STATE_TOO_SMALL from any child reach this layout's
            // measured size.
            measuredChildrenState = combineMeasuredStates(measuredChildrenState, primaryPanel.getMeasuredState());
            
            primaryPanelHeight = measuredHeightWithMargins(primaryPanel);
            int primaryPanelWidth = primaryPanel.getMeasuredWidth();
            
            measuredChildrenHeight += primaryPanelHeight;
            measuredChildrenWidth = Math.max(measuredChildrenWidth, primaryPanelWidth);
            stretchWidth = Math.max(stretchWidth, measuredWidthWithMargins(primaryPanel));
        }
        
        if (contentHeader != null && contentHeader.getVisibility() != View.GONE) {
            measureChildWithMargins(contentHeader, widthMeasureSpec, 0, heightMeasureSpec, measuredChildrenHeight);
            
            measuredChildrenState = combineMeasuredStates(measuredChildrenState, contentHeader.getMeasuredState());
            
            contentHeaderHeight = measuredHeightWithMargins(contentHeader);
            int contentHeaderWidth = contentHeader.getMeasuredWidth();
            
            measuredChildrenHeight += contentHeaderHeight;
            measuredChildrenWidth = Math.max(measuredChildrenWidth, contentHeaderWidth);
            stretchWidth = Math.max(stretchWidth, measuredWidthWithMargins(contentHeader));
        }
        
        if (footerPanel != null && footerPanel.getVisibility() != View.GONE) {
            measureChildWithMargins(footerPanel, widthMeasureSpec, 0, heightMeasureSpec, measuredChildrenHeight);
            
            measuredChildrenState = combineMeasuredStates(measuredChildrenState, footerPanel.getMeasuredState());
            
            footerPanelHeight = measuredHeightWithMargins(footerPanel);
            
            measuredChildrenHeight += footerPanelHeight;
            stretchWidth = Math.max(stretchWidth, measuredWidthWithMargins(footerPanel));
        }
        
        if (contentPanel != null && contentPanel.getVisibility() != View.GONE) {
            // Example: header 80px, obscure 0.25, shown part ceil(80 * 0.75) = 60; with primary
            // 100 and footer 40 the content panel is measured with 200px already used, so it can
            // grow as the header is obscured.
            int hiddenHeaderHeight = (int)Math.ceil(contentHeaderHeight * contentHeaderHiddenFactor);
            int remainingHeight = hiddenHeaderHeight + primaryPanelHeight + footerPanelHeight;
            
            
            measureChildWithMargins(contentPanel, widthMeasureSpec, 0, heightMeasureSpec, remainingHeight);
            
            measuredChildrenState = combineMeasuredStates(measuredChildrenState, contentPanel.getMeasuredState());
            
            stretchWidth = Math.max(stretchWidth, measuredWidthWithMargins(contentPanel));
            // The full content height is added, so the total is not reduced by the obscured part
            // of the header.
            measuredChildrenHeight += measuredHeightWithMargins(contentPanel);
        }
        
        if (stickyHeader != null && stickyHeader.getVisibility() != View.GONE) {
            // Exact width of the widest panel and exact height of everything below the primary
            // panel, never below 0.
            measureChildWithMargins(
                stickyHeader,
                MeasureSpec.makeMeasureSpec(stretchWidth, MeasureSpec.EXACTLY),
                0,
                MeasureSpec.makeMeasureSpec(Math.max(measuredChildrenHeight - primaryPanelHeight, 0), MeasureSpec.EXACTLY),
                0
            );
            
            measuredChildrenState = combineMeasuredStates(measuredChildrenState, stickyHeader.getMeasuredState());
        }
        
        // Exactly as tall as the whole stack.
        if (bottomOverlay != null && bottomOverlay.getVisibility() != View.GONE) {
            measureChildWithMargins(
                bottomOverlay,
                MeasureSpec.makeMeasureSpec(stretchWidth, MeasureSpec.EXACTLY),
                0,
                MeasureSpec.makeMeasureSpec(measuredChildrenHeight, MeasureSpec.EXACTLY),
                0
            );
            
            measuredChildrenState = combineMeasuredStates(measuredChildrenState, bottomOverlay.getMeasuredState());
        }
        
        // A height of UNSPECIFIED lets the plain shadow view take its background's minimum height;
        // its state is not merged into the layout's.
        if (dropShadowView != null && showsDropShadow) {
            int wms = MeasureSpec.makeMeasureSpec(measuredChildrenWidth, MeasureSpec.EXACTLY);
            int hms = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            
            measureChildWithMargins(dropShadowView, wms, 0, hms, 0);
        }
        
        int measuredLayoutWidth = stretchWidth + getPaddingLeft() + getPaddingRight();
        // Padding is added back around the stacked content.
        int measuredLayoutHeight = measuredChildrenHeight + getPaddingTop() + getPaddingBottom();
        
        // The height state is shifted so resolveSizeAndState reports it in the height bits.
        setMeasuredDimension(
            resolveSizeAndState(Math.max(measuredLayoutWidth, getSuggestedMinimumWidth()), widthMeasureSpec, measuredChildrenState),
            resolveSizeAndState(Math.max(measuredLayoutHeight, getSuggestedMinimumHeight()), heightMeasureSpec, measuredChildrenState << MEASURED_HEIGHT_STATE_SHIFT)
        );
    }
    
    /**
     * The cast relies on checkLayoutParams having converted every child's params.
     */
    private int measuredWidthWithMargins(View view) {
        final PanelLayoutParams layoutParams = (PanelLayoutParams)view.getLayoutParams();
        return view.getMeasuredWidth() + layoutParams.leftMargin + layoutParams.rightMargin;
    }
    
    private int measuredHeightWithMargins(View view) {
        final PanelLayoutParams layoutParams = (PanelLayoutParams)view.getLayoutParams();
        return view.getMeasuredHeight() + layoutParams.topMargin + layoutParams.bottomMargin;
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        assignChildViews();
    }
    
    private View createDropShadowView() {
        View v = new View(getContext());
        // A plain View showing the shadow resource as its background.
        v.setBackgroundResource(dropShadowResId);
        
        return v;
    }
    
    /**
     * Each bringToFront moves a child to the end of the child list, so the call order sets drawing
     * order from back to front: header, content, primary, shadow, sticky header, overlay.
     */
    private void bringChildrenToFront() {
        if (contentHeader != null) {
            contentHeader.bringToFront();
        }
        
        if (contentPanel != null) {
            contentPanel.bringToFront();
        }
        
        if (primaryPanel != null) {
            primaryPanel.bringToFront();
        }
        
        if (dropShadowView != null) {
            dropShadowView.bringToFront();
        }
        
        if (stickyHeader != null) {
            stickyHeader.bringToFront();
        }
        
        if (bottomOverlay != null) {
            bottomOverlay.bringToFront();
        }
    }
    
    private void assignChildViews() {
        int childCount = getChildCount();
        
        // Fields are reset so a slot without a child ends up null.
        primaryPanel = null;
        contentHeader = null;
        contentPanel = null;
        footerPanel = null;
        stickyHeader = null;
        bottomOverlay = null;
        
        for (int i = 0; i < childCount; i++) {
            View childView = getChildAt(i);
            
            final PanelLayoutParams layoutParams = (PanelLayoutParams)childView.getLayoutParams();
            
            // Slot values outside 0 to 5 fall through, leaving the child unassigned.
            switch (layoutParams.panelSlot) {
                case 0:
                    primaryPanel = childView;
                    break;
                
                case 1:
                    contentHeader = childView;
                    break;
                
                case 2:
                    contentPanel = childView;
                    break;
                
                case 3:
                    footerPanel = childView;
                    break;
                
                case 4:
                    stickyHeader = childView;
                    break;
                
                case 5:
                    bottomOverlay = childView;
                    break;
            }
        }
        
        // Added after the slot loop, so its default slot 2 never makes it the content panel.
        if (dropShadowResId != 0) {
            dropShadowView = createDropShadowView();
            addView(dropShadowView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
        
        // Runs after the shadow is added so it too takes its place in the drawing order.
        bringChildrenToFront();
    }
    
    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        super.onInitializeAccessibilityEvent(accessibilityEvent);
        // Accessibility services see this class's name instead of the generic ViewGroup's.
        accessibilityEvent.setClassName(PanelLayout.class.getName());
    }
    
    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo accessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(accessibilityNodeInfo);
        // The node info reports the same class name as the events.
        accessibilityNodeInfo.setClassName(PanelLayout.class.getName());
    }
}
