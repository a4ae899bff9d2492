package com.altarel.IMP.ui.view.mediatiles;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.view.AnimatedGifView;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.view.OnActionListener;
import com.altarel.IMP.ui.viewcontroller.PlaceholderCache;
import com.altarel.util.IMPUtil;
import com.altarel.util.URL;

import bd.com.robi.mydrive.R;

/**
 * Tile for one featured audio track: square artwork with state overlays on the left, title and
 * artist text, and an Add button that slides in from the right edge while the tile is selected.
 */
public final class RealTimesFeaturedTrackView extends MediaTileView2 implements View.OnClickListener, OnActionListener {

    public static enum RealTimesFeaturedTrackViewAudioState {
        AUDIO_PLAYING,
        AUDIO_PAUSED,
        AUDIO_PREPARING,
        AUDIO_DESELECTING,
        AUDIO_NOT_SELECTED
    }

    private static boolean s_bLoadedRes = false;

    private static int s_placeholderColor;

    private static int s_artworkHeight;
    private static int s_artworkMarginTopBottom;
    private static int s_blackOverlayColor;
    private static int s_imagePaddingLeftRight;
    private static int s_spectrumAnimationHeight;
    private static int s_progressBarPadding;

    private static int s_textPaddingTop;
    private static int s_textPaddingLeft;
    private static int s_textPaddingRight;
    private static int s_artistMarginTop;

    private static int s_addButtonWidth;

    private boolean m_bHasTitle;
    private boolean m_bHasArtist;
    private boolean m_bTouchIsPressed;

    private boolean m_buttonAddPendingAnimation;
    private boolean m_buttonAddAnimating;
    private int m_nButtonAddOffset;
    private int m_nCachedAddButtonWidth = 0;

    private Paint m_tintPaint;
    private ImageView m_artworkView;
    private View m_tintView;
    private TextView m_titleView;
    private TextView m_artistView;
    private Button m_addButton;
    private AnimatedGifView m_spectrumView;
    private ProgressBar m_progressBar;

    private RealTimesFeaturedTrackViewAudioState m_audioState = RealTimesFeaturedTrackViewAudioState.AUDIO_NOT_SELECTED;

    /**
     * Initializes the view
     *
     * @param context The view's context of type Context
     */
    public RealTimesFeaturedTrackView(Context context) {
        super(context);

        Resources rsrc = context.getResources();
        DisplayMetrics outMetrics = rsrc.getDisplayMetrics();

        // Dimensions are cached in statics on the first construction and never reloaded, so later
        // configuration changes keep the first values.
        if (!s_bLoadedRes) {
            loadResources(rsrc, outMetrics, context);
            s_bLoadedRes = true;
        }

        m_tintPaint = new Paint(Paint.DITHER_FLAG);

        m_artworkView = new ImageView(context);
        m_artworkView.setContentMode(2);
        addView(m_artworkView);

        m_tintView = new View(context);
        m_tintView.setBackgroundColor(s_blackOverlayColor);
        m_tintView.setVisibility(View.GONE);
        addView(m_tintView);

        m_titleView = new TextView(context);
        m_titleView.setSingleLine(true);
        m_titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, rsrc.getDimensionPixelSize(R.dimen.rpc_text_size_caption));
        m_titleView.setEllipsize(TextUtils.TruncateAt.END);
        m_titleView.setTextColor(rsrc.getColor(R.color.text_body1_on_light));
        addView(m_titleView);

        m_artistView = new TextView(context);
        m_artistView.setSingleLine(true);
        m_artistView.setTextSize(TypedValue.COMPLEX_UNIT_PX, rsrc.getDimensionPixelSize(R.dimen.rpc_text_size_caption));
        m_artistView.setEllipsize(TextUtils.TruncateAt.END);
        m_artistView.setTextColor(rsrc.getColor(R.color.text_disable_on_light));
        addView(m_artistView);

        // create add button
        m_addButton = new Button(context);
        m_addButton.setBackgroundResource(R.drawable.btn_rt_add_featured_item);
        m_addButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, rsrc.getDimensionPixelSize(R.dimen.rpc_text_size_button));
        m_addButton.setTextColor(rsrc.getColor(R.color.text_button_on_dark));
        m_addButton.setText(R.string.rt_btn_add_featured_track);
        m_addButton.setGravity(Gravity.CENTER);
        m_addButton.setOnClickListener(this);
        m_addButton.setMaxLines(1);
        m_addButton.setVisibility(View.GONE);
        addView(m_addButton);

        m_spectrumView = new AnimatedGifView(context);
        m_spectrumView.setMovieGifResource(R.drawable.audio_bars_2);
        m_spectrumView.setVisibility(View.GONE);
        addView(m_spectrumView);

        m_progressBar = new ProgressBar(context);
        m_progressBar.setPadding(s_progressBarPadding, s_progressBarPadding, s_progressBarPadding, s_progressBarPadding);
        m_progressBar.setVisibility(View.GONE);
        addView(m_progressBar);
    }

    /**
     * override
     * Draws the touch tint over the view
     *
     * @param canvas The main canvas of type Canvas
     * @param left   left of type int
     * @param top    top of type int
     * @param right  right of type int
     * @param bottom bottom of type int
     */
    @Override
    protected void drawForeground(Canvas canvas, int left, int top, int right, int bottom) {
        // draw touch tint, if any
        int color = getCurrentTintColor();
        if (color != 0) {
            m_tintPaint.setColor(color);
            m_tintPaint.setStyle(Paint.Style.FILL);

            Rect tintRect = getCurrentTintRect();
            canvas.drawRect(tintRect, m_tintPaint);

            // Clearing the flag after one tinted draw means the press tint shows for a single
            // frame per ACTION_DOWN.
            m_bTouchIsPressed = false;
        }
    }

    /**
     * override
     * Bind the MediaEntity to the view
     *
     * @param mediaObj the object to be bound to the view
     */
    @Override
    protected void bindMediaEntity(MediaEntity mediaObj) {
        MediaItem item = (MediaItem) mediaObj;

        // set artwork
        URL artworkURL = item.getArtworkURL();
        m_artworkView.setPlaceholderBackgroundColor(s_placeholderColor);
        m_artworkView.setPlaceholderImage(R.drawable.icn_note);
        if (artworkURL != null) {
            m_artworkView.setImageURL(artworkURL);
        }
        m_artworkView.setBadge(0);

        // set title
        m_bHasTitle = false;
        m_titleView.setText(null);
        if (IMPUtil.isNotEmpty(item.getTitle())) {
            m_titleView.setText(item.getTitle());
            m_bHasTitle = true;
        }

        // set artist (optional)
        String artistName = item.getArtist();
        m_bHasArtist = false;
        m_artistView.setText(null);
        if (IMPUtil.isNotEmpty(artistName)) {
            m_artistView.setText(artistName);
            m_bHasArtist = true;
        }

        // set anchor id
        setId(R.id.audio_tile);
    }

    /**
     * The measured height always equals the artwork's measured height; the width is taken from the
     * spec size whatever its mode.
     */
    @Override
    protected void measureContent(int widthMeasureSpec, int heightMeasureSpec) {
        int wDontCare = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int wSpec = MeasureSpec.getSize(widthMeasureSpec);
        int hSpec = MeasureSpec.getSize(heightMeasureSpec);

        // the artwork view is square
        int artworkDim = s_artworkHeight + (2 * s_artworkMarginTopBottom);
        // An exact height overrides the default square size, which is artwork height plus top and
        // bottom margins, for example 100 + 2*8 = 116.
        if (hMode == MeasureSpec.EXACTLY) {
            artworkDim = hSpec;
        }
        int yDontCare = MeasureSpec.makeMeasureSpec(artworkDim, MeasureSpec.EXACTLY);
        m_artworkView.measure(yDontCare, yDontCare);

        // The text fields have a width that is the total width minus the width of the artwork view
        int xSpacerSize = m_artworkView.getMeasuredWidth() + s_imagePaddingLeftRight + (s_imagePaddingLeftRight);

        // The spectrum view is limited by the artwork height and a custom width & height that is smaller than full width.
        if (m_spectrumView.getVisibility() == View.VISIBLE) {
            int dim = MeasureSpec.makeMeasureSpec(Math.min(s_artworkHeight, s_spectrumAnimationHeight), MeasureSpec.EXACTLY);
            m_spectrumView.measure(dim, dim);
        }

        if (m_progressBar.getVisibility() == View.VISIBLE) {
            // Math.min with 0 makes this spec size 0 for any non-negative artwork height.
            int dim = MeasureSpec.makeMeasureSpec(Math.min(s_artworkHeight, 0), MeasureSpec.EXACTLY);
            m_progressBar.measure(dim, dim);
        }

        // measure the add button
        int addButtonWidth = getAddButtonWidth();
        int addMeasuredWidthSpec = MeasureSpec.makeMeasureSpec(addButtonWidth, MeasureSpec.EXACTLY);
        m_addButton.measure(addMeasuredWidthSpec, yDontCare);
        int buttonWidth = 0;

        // if add button is visible, then reduce the available width for text
        int availWidth = (wSpec - xSpacerSize) - s_textPaddingRight;
        if (m_addButton.getVisibility() == View.VISIBLE) {
            buttonWidth = m_addButton.getMeasuredWidth();
            availWidth -= buttonWidth;
        }

        // Clamped so a narrow tile never produces a negative EXACTLY spec for the text views.
        availWidth = Math.max(availWidth, 0);

        int xDontCare = MeasureSpec.makeMeasureSpec(availWidth, MeasureSpec.EXACTLY);

        // measure the text
        if (m_bHasTitle) {
            m_titleView.measure(xDontCare, wDontCare);
        }
        if (m_bHasArtist) {
            m_artistView.measure(xDontCare, wDontCare);
        }

        // calculate view's dimensions
        hSpec = m_artworkView.getMeasuredHeight();

        // set view's measured dimensions
        setMeasuredDimension(wSpec, hSpec);
    }

    @Override
    protected void layoutContent(int left, int top, int width, int height) {

        int artworkTop = s_artworkMarginTopBottom;
        int artworkLeft = s_imagePaddingLeftRight;
        // The artwork is square with side height minus both margins.
        int artworkHeight = Math.max(height - (2 * artworkTop), 0);

        int addButtonMeasuredWidth = m_addButton.getMeasuredWidth();
        int textLeft = s_textPaddingLeft;
        int textTop = s_textPaddingTop;
        int titleMeasuredHeight = m_titleView.getMeasuredHeight();

        // if add button is visible, then reduce the available width for text for right alignment
        int textRight = Math.max(width - s_textPaddingRight, 0);
        // Text ends short of the button's full width even while the button is only partly slid in.
        if (m_addButton.getVisibility() == View.VISIBLE) {
            textRight -= addButtonMeasuredWidth;
        }

        // layout artwork
        m_artworkView.layout(left + artworkLeft, top + artworkTop, left + artworkLeft + artworkHeight, top + artworkTop + artworkHeight);

        // layout tint over artwork
        if (m_tintView.getVisibility() == View.VISIBLE) {
            m_tintView.layout(left + artworkLeft, top + artworkTop, left + artworkLeft + artworkHeight, top + artworkTop + artworkHeight);
        }

        // layout spectrum over tint
        if (m_spectrumView.getVisibility() == View.VISIBLE) {
            m_spectrumView.layout(left + artworkLeft, top + artworkTop, left + artworkLeft + artworkHeight, top + artworkTop + artworkHeight);
        }

        // layout the progress bar over the tint
        if (m_progressBar.getVisibility() == View.VISIBLE) {
            m_progressBar.layout(left + artworkLeft, top + artworkTop, left + artworkLeft + artworkHeight, top + artworkTop + artworkHeight);
        }

        // layout title
        m_titleView.layout(left + artworkHeight + (2 * artworkTop) + textLeft, top + textTop, textRight, top + textTop + titleMeasuredHeight);

        // layout artist
        if (m_bHasArtist) {
            int vSpace = s_artistMarginTop;
            int artistMeasuredHeight = m_artistView.getMeasuredHeight();
            int textTopArtist = textTop + titleMeasuredHeight + vSpace;

            m_artistView.layout(left + artworkHeight + (2 * artworkTop) + textLeft, top + textTopArtist, textRight, top + textTopArtist + artistMeasuredHeight);
        }

        // layout add button
        if (isSelected()) {
            // A pending slide-in set by setAudioState starts here, the first layout after the
            // state change, unless a slide is already running.
            if (m_buttonAddPendingAnimation && !m_buttonAddAnimating) {
                animateAddButtonIn(getButtonAddOffset(), addButtonMeasuredWidth);
                m_buttonAddPendingAnimation = false;
            }
            // Once no animation is running, the button is pinned fully shown; this also covers
            // selection with no pending animation.
            if (!m_buttonAddAnimating) {
                setButtonAddOffset(addButtonMeasuredWidth);
                m_addButton.setVisibility(View.VISIBLE);
            }
            m_addButton.layout(width - getButtonAddOffset(),
                    top,
                    width - getButtonAddOffset() + addButtonMeasuredWidth,
                    height);

        } else {
            // Deselected: slide out from the current offset to 0; the button stays laid out only
            // while the slide runs.
            if (m_buttonAddPendingAnimation && !m_buttonAddAnimating) {
                animateAddButtonOut(getButtonAddOffset(), 0);
                m_buttonAddPendingAnimation = false;
            }

            if (m_buttonAddAnimating) {
                m_addButton.layout(width - getButtonAddOffset(),
                        top,
                        width - getButtonAddOffset() + addButtonMeasuredWidth,
                        height);
            }
        }
    }

    /**
     * Implements View.OnClickListener.onClick(View)
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked. Must not be null.
     */
    @Override
    public void onClick(View v) {
        if (v == m_addButton) {
            dispatchClick(0);
        }
    }

    /**
     * Overrides onTouch(View, MotionEvent)
     * Called when a touch event is dispatched to a view
     *
     * @param v     The view the touch event has been dispatched to. Must not be null.
     * @param event The MotionEvent object containing full information about the event. Must not be null.
     * @return Return True if the listener has consumed the event, False otherwise
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_DOWN sets the pressed flag; drawForeground clears it.
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            m_bTouchIsPressed = true;
        }

        return super.onTouch(v, event);
    }

    /**
     * Implements OnActionListener.cancelImageLoading()
     */
    @Override
    public void cancelImageLoading() {
        // Do nothing for this view
    }

    /**
     * Display the premium badge overlay.
     *
     * @param showPremiumBadge True to show.
     */
    public void setShowPremiumBadge(boolean showPremiumBadge) {
        // the premium badge is not shown on this view
    }

    /**
     * Returns the current audio state
     *
     * @return Value of type RealTimesFeaturedTrackViewAudioState
     */
    public RealTimesFeaturedTrackViewAudioState getAudioState() {
        return m_audioState;
    }

    /**
     * Used when animating the size of the Add button
     *
     * @return Value of type int
     */
    public int getButtonAddOffset() {
        return m_nButtonAddOffset;
    }

    /**
     * Overrides MediaTileView2.getTouchedPartAt(float, float)
     * Returns the "logical" hit area that the touched point resides.
     *
     * @param x X touch coordinate of type float
     * @param y Y touch coordinate of type float
     * @return Value of type int
     */
    @Override
    protected int getTouchedPartAt(float x, float y) {
        // Every touch point maps to the same part, 3, so the tile is hit as one area.
        return 3;
    }

    /**
     * Set the audio state before measuring the view
     *
     * @param audioState The desired State as type RealTimesFeaturedTrackViewAudioState
     */
    public void setAudioState(RealTimesFeaturedTrackViewAudioState audioState) {
        boolean wasAudioActive = isAudioActive();
        m_audioState = audioState;

        switch (m_audioState) {
            case AUDIO_PLAYING:
                m_tintView.setVisibility(View.VISIBLE);
                m_progressBar.setVisibility(View.GONE);
                m_spectrumView.setVisibility(View.VISIBLE);
                break;

            case AUDIO_PAUSED:
                m_tintView.setVisibility(View.VISIBLE);
                m_progressBar.setVisibility(View.GONE);
                m_spectrumView.setVisibility(View.GONE);
                break;

            case AUDIO_PREPARING:
                m_tintView.setVisibility(View.VISIBLE);
                m_progressBar.setVisibility(View.VISIBLE);
                m_spectrumView.setVisibility(View.GONE);
                // The slide-in is requested only when entering PREPARING from an inactive state,
                // so moving between playing, paused and preparing does not replay it.
                if (!wasAudioActive) {
                    m_buttonAddPendingAnimation = true;
                }
                break;

            case AUDIO_DESELECTING:
                m_tintView.setVisibility(View.GONE);
                m_progressBar.setVisibility(View.GONE);
                m_spectrumView.setVisibility(View.GONE);
                m_buttonAddPendingAnimation = true;
                break;

            case AUDIO_NOT_SELECTED:
                m_tintView.setVisibility(View.GONE);
                m_progressBar.setVisibility(View.GONE);
                m_spectrumView.setVisibility(View.GONE);
                // NOT_SELECTED hides the button at once and drops any pending slide, with no
                // animation.
                m_addButton.setVisibility(View.GONE);
                m_buttonAddPendingAnimation = false;
                break;
        }
    }

    /**
     * Used when animating the size of the Add button
     *
     * @param value The new value of type int
     */
    public void setButtonAddOffset(int value) {
        this.m_nButtonAddOffset = value;
    }

    /**
     * loadResources() - load resource dimensions for this view
     *
     * @param rsrc       resources
     * @param outMetrics DisplayMetrics
     * @param context    Context
     */
    public static void loadResources(Resources rsrc, DisplayMetrics outMetrics, Context context) {
        s_placeholderColor = PlaceholderCache.getScrimColor();
        s_artworkHeight = rsrc.getDimensionPixelSize(R.dimen.featured_item_artwork_height);
        s_artworkMarginTopBottom = rsrc.getDimensionPixelSize(R.dimen.featured_item_artwork_margin_top_bottom);
        s_blackOverlayColor = ResourcesCompat.getColor(context.getResources(), R.color.black_60_opacity, context.getTheme());

        s_imagePaddingLeftRight = rsrc.getDimensionPixelSize(R.dimen.featured_item_image_padding_left_right);
        s_spectrumAnimationHeight = rsrc.getDimensionPixelSize(R.dimen.featured_item_artwork_spectrum_animation_height);
        s_progressBarPadding = rsrc.getDimensionPixelSize(R.dimen.featured_item_artwork_progressbar_padding);

        s_textPaddingTop = rsrc.getDimensionPixelSize(R.dimen.featured_item_text_padding_top);
        s_textPaddingLeft = rsrc.getDimensionPixelSize(R.dimen.featured_item_text_padding_left);
        s_textPaddingRight = rsrc.getDimensionPixelSize(R.dimen.featured_item_text_padding_right);
        s_artistMarginTop = rsrc.getDimensionPixelSize(R.dimen.featured_item_artist_margin_top);

        s_addButtonWidth = rsrc.getDimensionPixelSize(R.dimen.featured_item_button_add_width);
    }

    /**
     * getCurrentTintColor() - Get the tint overlay color when pressed
     *
     * @return int - a black color with low alpha while pressed, 0 otherwise
     */
    private int getCurrentTintColor() {
        int color = 0;

        if (m_bTouchIsPressed) {
            // Black with low alpha, so the press tint only darkens.
            color = 0x10000000; // deal in alpha only
        }

        return color;
    }

    /**
     * getCurrentTintRect() - Get the tint rectangle of the touch area
     *
     * @return Rect - a rect for the touch area
     */
    private Rect getCurrentTintRect() {

        return new Rect(0, 0, getWidth(), getHeight());
    }

    /**
     * isAudioActive() - Get the current status of the audio state
     *
     * @return Boolean - True if the AudioState is Paused, Playing, or Preparing
     */
    private boolean isAudioActive() {
        return (m_audioState == RealTimesFeaturedTrackViewAudioState.AUDIO_PAUSED ||
                m_audioState == RealTimesFeaturedTrackViewAudioState.AUDIO_PLAYING ||
                m_audioState == RealTimesFeaturedTrackViewAudioState.AUDIO_PREPARING);
    }

    /**
     * getAddButtonWidth() - Gets the required width of the "Add" button.
     * Used for in-code layout.
     *
     * @return Integer - "Add Button" Width
     */
    private int getAddButtonWidth() {
        // 0 marks the width as not yet computed; the result is kept for the life of this view.
        if (m_nCachedAddButtonWidth == 0) {

            // the paint is used by the button to measure its text
            Paint paint = m_addButton.getPaint();
            // Syncs the button's paint to its text size before measuring.
            paint.setTextSize(m_addButton.getTextSize());

            // measure text in uppercase
            String buttonTitle = getContext().getResources().getString(R.string.rt_btn_add_featured_track).toUpperCase();

            // get metrics for line of text
            Rect textBounds = new Rect();
            paint.getTextBounds(buttonTitle, 0, buttonTitle.length(), textBounds);

            // calculate text width
            int textWidth = (int) Math.ceil(paint.measureText(buttonTitle));
            // Takes the larger of the advance width and the ink bounds so glyphs overhanging their
            // advance are not clipped.
            textWidth = Math.max(textWidth, textBounds.width());

            // extra space around the text
            int buttonHeight = Math.max(m_addButton.getPaddingLeft() + m_addButton.getPaddingRight(), textBounds.height() * 2);

            // add 1/5 width and check for button minimum width
            buttonHeight += ((textWidth * 6) / 5);
            buttonHeight = Math.max(buttonHeight, s_addButtonWidth);

            m_nCachedAddButtonWidth = buttonHeight;
        }

        return m_nCachedAddButtonWidth;
    }

    /**
     * Slides the Add button in by animating its offset
     *
     * @param from Start offset of type int
     * @param to   End offset of type int
     */
    private void animateAddButtonIn(int from, int to) {
        m_addButton.clearAnimation();

        // The property name resolves through reflection to setButtonAddOffset; renaming that
        // setter breaks the animation.
        ObjectAnimator animation = ObjectAnimator.ofInt(this, "buttonAddOffset", from, to);
        animation.setDuration(330);

        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
                m_buttonAddAnimating = false;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                m_buttonAddAnimating = false;
                RealTimesFeaturedTrackView.this.requestLayout();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
                // The button becomes visible only when the slide starts, so it is never shown at a
                // stale offset first.
                m_addButton.setVisibility(View.VISIBLE);
                m_buttonAddAnimating = true;
            }
        });

        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Each animated offset needs a new layout, because layoutContent positions the
                // button from that offset.
                RealTimesFeaturedTrackView.this.requestLayout();
            }
        });

        animation.start();
    }

    /**
     * Slides the Add button out by animating its offset, then hides it
     *
     * @param from Start offset of type int
     * @param to   End offset of type int
     */
    private void animateAddButtonOut(int from, int to) {
        m_addButton.clearAnimation();

        ObjectAnimator animation = ObjectAnimator.ofInt(this, "buttonAddOffset", from, to);
        animation.setDuration(330);

        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
                m_buttonAddAnimating = false;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                m_buttonAddAnimating = false;
                // Hidden only on a normal end; a cancelled slide-out leaves the button visible.
                m_addButton.setVisibility(View.GONE);
                RealTimesFeaturedTrackView.this.requestLayout();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
                m_buttonAddAnimating = true;
            }
        });

        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                RealTimesFeaturedTrackView.this.requestLayout();
            }
        });

        animation.start();
    }
}
