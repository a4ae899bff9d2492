/*
 * Draws a section header for a media list: a one-line title, an optional one-line subtitle below
 * it, and an image button at the right end that drives a multi-select cycle. initViews builds the
 * three children once. onMeasure sizes the button first and gives the text views the width that is
 * left, and onLayout centres the text block vertically beside the button. Taps on the button move
 * multiSelectModeActive and selectedState through their states and report each gesture to a
 * Delegate, which can veto entering multi-select mode. Callers can also set both fields directly,
 * and each path refreshes the icon from the pair.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import bd.com.robi.mydrive.R;

public class MediaSectionHeaderView extends ViewGroup implements View.OnClickListener {
    /**
     * Receives the button's gestures; sectionHeaderShouldAllowMultiSelectMode is asked only on a
     * tap that would enter multi-select mode, and a false answer rolls the header back to
     * inactive.
     */
    public interface Delegate {
        void sectionHeaderDidDetectDeselectAllGesture(MediaSectionHeaderView view);

        void sectionHeaderDidDetectMultiSelectModeEnterGesture(MediaSectionHeaderView view);

        void sectionHeaderDidDetectSelectAllGesture(MediaSectionHeaderView view);

        boolean sectionHeaderShouldAllowMultiSelectMode(MediaSectionHeaderView view);
    }

    protected Delegate delegate;
    protected ImageButton multiSelectButton;
    protected boolean multiSelectModeActive;
    /**
     * Used with the values 0, 1 and 2: while the mode is active, a tap moves 0 or 1 to 2 and any
     * other value to 0, and only 2 gives the "all" icon.
     */
    protected int selectedState;
    protected TextView subtitleView;
    protected TextView titleView;

    public MediaSectionHeaderView(Context context) {
        super(context);
        initViews(context);
    }

    public MediaSectionHeaderView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews(context);
    }

    /**
     * Children get WRAP_CONTENT (-2) for both width and height unless given other params.
     */
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new ViewGroup.LayoutParams(-2, -2);
    }

    public Delegate getDelegate() {
        return this.delegate;
    }

    public int getSelectedState() {
        return this.selectedState;
    }

    /**
     * Returns the text last set through setSubtitle, which stores an empty string in place of
     * null.
     */
    public String getSubtitle() {
        return (String) this.subtitleView.getText();
    }

    public String getTitle() {
        return (String) this.titleView.getText();
    }

    /**
     * Called from both constructors, so it must leave the view complete. It resets the mode to
     * inactive with state 2 and adds the title, subtitle and button in that order. The subtitle
     * starts GONE so it takes no space until setSubtitle gives it text.
     */
    protected void initViews(Context context) {
        Resources resources = context.getResources();
        int dimensionPixelSize = resources.getDimensionPixelSize(R.dimen.mshv_padding_left);
        int dimensionPixelSize2 = resources.getDimensionPixelSize(R.dimen.mshv_padding_right);
        int dimensionPixelSize3 = resources.getDimensionPixelSize(R.dimen.mshv_padding_v);
        this.multiSelectModeActive = false;
        this.selectedState = 2;
        setPadding(dimensionPixelSize, dimensionPixelSize3, dimensionPixelSize2, dimensionPixelSize3);
        setBackgroundResource(R.color.theme_light_background);
        setAlpha(0.9f);
        setFocusable(false);
        this.titleView = new TextView(context);
        this.titleView.setTextSize(0, (float) resources.getDimensionPixelSize(R.dimen.rpc_text_size_subheading));
        this.titleView.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.text_subheading_on_light, context.getTheme()));
        this.titleView.setSingleLine(true);
        this.titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        addView(this.titleView);
        this.subtitleView = new TextView(context);
        this.subtitleView.setTextSize(0, (float) resources.getDimensionPixelSize(R.dimen.rpc_text_size_caption));
        this.subtitleView.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.text_disable_on_light, context.getTheme()));
        this.subtitleView.setSingleLine(true);
        this.subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        this.subtitleView.setVisibility(8);
        addView(this.subtitleView);
        this.multiSelectButton = new ImageButton(context);
        this.multiSelectButton.setBackgroundResource(0);
        // Only left padding is set on the button, which forms the gap between the text and the
        // icon.
        this.multiSelectButton.setPadding(resources.getDimensionPixelSize(R.dimen.mshv_title_share_gap), 0, 0, 0);
        this.multiSelectButton.setImageResource(R.drawable.btn_action_multiselect_off);
        this.multiSelectButton.setOnClickListener(this);
        addView(this.multiSelectButton);
    }

    /**
     * Works out the next mode and state first, then lets the delegate react. Inactive with state
     * 2, a tap gives active with state 2; if the delegate allows it, it gets the enter call and
     * then select-all, otherwise the header goes back to inactive. Active with state 2, a tap
     * gives state 0 and a deselect-all call; active with 0 or 1, a tap gives state 2 and a
     * select-all call.
     */
    public void onClick(View view) {
        if (view == this.multiSelectButton) {
            // The values from before the tap are kept so the delegate checks can tell entering the
            // mode apart from cycling within it.
            boolean wasActive = this.multiSelectModeActive;
            int state = this.selectedState;
            if (!wasActive) {
                this.multiSelectModeActive = true;
                this.selectedState = 2;
            } else if (state == 0 || state == 1) {
                this.selectedState = 2;
            } else {
                this.selectedState = 0;
            }
            Delegate currentDelegate = this.delegate;
            if (currentDelegate != null) {
                // On entering the mode, select-all follows the enter call, which matches the state
                // 2 set above.
                if (!wasActive && this.multiSelectModeActive) {
                    if (currentDelegate.sectionHeaderShouldAllowMultiSelectMode(this)) {
                        this.delegate.sectionHeaderDidDetectMultiSelectModeEnterGesture(this);
                        this.delegate.sectionHeaderDidDetectSelectAllGesture(this);
                    } else {
                        this.multiSelectModeActive = false;
                        this.selectedState = 2;
                    }
                }
                // compares the previous state with the new one and keeps the new one
                if (wasActive && this.multiSelectModeActive && state != (state = this.selectedState)) {
                    // From here on, state holds the new value, so 2 means everything was just
                    // selected and 0 means everything was just cleared.
                    if (state == 2) {
                        this.delegate.sectionHeaderDidDetectSelectAllGesture(this);
                    } else if (state == 0) {
                        this.delegate.sectionHeaderDidDetectDeselectAllGesture(this);
                    }
                }
            }
            // Runs whether or not a delegate is set, so the icon matches the final mode and state
            // after every tap.
            updateMultiSelectIcon();
        }
    }

    /**
     * Title and subtitle form one block centred vertically in the padded area, and both end where
     * the button begins. The button is right-aligned and spans the full padded height. With a
     * content height of 40, a title of 20 and a subtitle of 12, the title top is paddingTop + 4
     * and the subtitle sits directly under it. A GONE subtitle or button counts as zero size.
     */
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int contentWidth = Math.max((getMeasuredWidth() - getPaddingLeft()) - getPaddingRight(), 0);
        int contentHeight = Math.max((getMeasuredHeight() - getPaddingTop()) - getPaddingBottom(), 0);
        int titleHeight = this.titleView.getMeasuredHeight();
        int subtitleHeight = this.subtitleView.getVisibility() != 8 ? this.subtitleView.getMeasuredHeight() : 0;
        int buttonWidth = this.multiSelectButton.getVisibility() != 8 ? this.multiSelectButton.getMeasuredWidth() : 0;
        int titleTop = paddingTop + ((contentHeight - (titleHeight + subtitleHeight)) / 2);
        this.titleView.layout(paddingLeft, titleTop, (paddingLeft + contentWidth) - buttonWidth, titleTop + titleHeight);
        if (this.subtitleView.getVisibility() != 8) {
            this.subtitleView.layout(paddingLeft, titleHeight + titleTop, (paddingLeft + contentWidth) - buttonWidth, titleTop + titleHeight + subtitleHeight);
        }
        if (this.multiSelectButton.getVisibility() != 8) {
            this.multiSelectButton.layout((paddingLeft + contentWidth) - buttonWidth, paddingTop, paddingLeft + contentWidth, paddingTop + contentHeight);
        }
    }

    /**
     * The button is measured with the 0 spec, which is UNSPECIFIED. The text views then get
     * AT_MOST the parent width minus the button width, so long text is ellipsized instead of
     * pushing the button out.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int makeMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
        int mode = View.MeasureSpec.getMode(widthMeasureSpec);
        int mode2 = View.MeasureSpec.getMode(heightMeasureSpec);
        int size = View.MeasureSpec.getSize(widthMeasureSpec);
        int size2 = View.MeasureSpec.getSize(heightMeasureSpec);
        int measuredWidth = 0;
        int measuredHeight = 0;
        if (this.multiSelectButton.getVisibility() != 8) {
            this.multiSelectButton.measure(makeMeasureSpec, makeMeasureSpec);
            measuredWidth = this.multiSelectButton.getMeasuredWidth();
            measuredHeight = this.multiSelectButton.getMeasuredHeight();
        }
        int makeMeasureSpec2 = View.MeasureSpec.makeMeasureSpec(size - measuredWidth, Integer.MIN_VALUE);
        this.titleView.measure(makeMeasureSpec2, makeMeasureSpec);
        int subtitleHeight = 0;
        int subtitleWidth = 0;
        if (this.subtitleView.getVisibility() != 8) {
            this.subtitleView.measure(makeMeasureSpec2, makeMeasureSpec);
            subtitleWidth = this.subtitleView.getMeasuredWidth();
            subtitleHeight = this.subtitleView.getMeasuredHeight();
        }
        // 1073741824 is MeasureSpec.EXACTLY and Integer.MIN_VALUE is AT_MOST. For an exact spec
        // the given size is kept. Otherwise the wanted width is the wider text line plus the
        // button plus padding, capped at the limit under AT_MOST.
        if (mode != 1073741824) {
            int max = Math.max(0 + Math.max(this.titleView.getMeasuredWidth(), subtitleWidth) + measuredWidth + getPaddingLeft() + getPaddingRight(), getSuggestedMinimumWidth());
            size = mode == Integer.MIN_VALUE ? Math.min(max, size) : max;
        }
        if (mode2 != 1073741824) {
            // The wanted height is the larger of the stacked text lines and the button, plus
            // vertical padding.
            int max2 = Math.max(0 + Math.max(this.titleView.getMeasuredHeight() + subtitleHeight, measuredHeight) + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight());
            size2 = mode2 == Integer.MIN_VALUE ? Math.min(max2, size2) : max2;
        }
        setMeasuredDimension(size, size2);
    }

    /**
     * Consumes every touch, so touches on the header are handled here and are not passed on to the
     * parent's touch handling.
     */
    public boolean onTouchEvent(MotionEvent motionEvent) {
        return true;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Sets the mode without calling the delegate and without changing selectedState.
     */
    public void setMultiSelectModeActive(boolean active) {
        if (this.multiSelectModeActive != active) {
            this.multiSelectModeActive = active;
            updateMultiSelectIcon();
        }
    }

    /**
     * The icon is refreshed only while the mode is active, because the inactive icon does not
     * depend on the state.
     */
    public void setSelectedState(int state) {
        if (this.selectedState != state) {
            this.selectedState = state;
            if (this.multiSelectModeActive) {
                updateMultiSelectIcon();
            }
        }
    }

    /**
     * Uses GONE rather than a hidden state, so onMeasure and onLayout give the freed width to the
     * text.
     */
    public void setShowsMultiSelectButton(boolean show) {
        if (show) {
            this.multiSelectButton.setVisibility(0);
        } else {
            this.multiSelectButton.setVisibility(8);
        }
    }

    /**
     * Null becomes an empty string, and the subtitle is shown only when its text is non-empty. A
     * new layout is requested because the height of the text block changes.
     */
    public void setSubtitle(String str) {
        if (str == null) {
            str = "";
        }
        this.subtitleView.setText(str);
        if (this.subtitleView.getText().length() > 0) {
            this.subtitleView.setVisibility(0);
        } else {
            this.subtitleView.setVisibility(8);
        }
        requestLayout();
    }

    public void setSubtitleColor(int color) {
        this.subtitleView.setTextColor(color);
    }

    public void setTitle(String str) {
        TextView textView = this.titleView;
        if (str == null) {
            str = "";
        }
        textView.setText(str);
        requestLayout();
    }

    public void setTitleColor(int color) {
        this.titleView.setTextColor(color);
    }

    /**
     * Gives the off icon whenever the mode is inactive. When it is active, only state 2 gets the
     * "all" icon, and 0, 1 or any other value get the off icon.
     */
    private void updateMultiSelectIcon() {
        int iconResource;
        if (!this.multiSelectModeActive) {
            iconResource = R.drawable.btn_action_multiselect_off;
        } else {
            int state = this.selectedState;
            iconResource = state != 1 ? state != 2 ? R.drawable.btn_action_multiselect_off : R.drawable.btn_action_multiselect_all : R.drawable.btn_action_multiselect_off;
        }
        this.multiSelectButton.setImageResource(iconResource);
    }
}
