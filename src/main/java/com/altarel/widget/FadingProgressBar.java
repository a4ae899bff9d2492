/*
 * Wraps an indeterminate spinner and a centered label in a frame that fades its own alpha in and
 * out. The showing flag, not the visibility, records the requested state. Show and hide each
 * return at once when that state already holds, and the hide animation takes the view out of
 * layout only if no show came while it ran.
 */
package com.altarel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * An indeterminate progress spinner with an optional centered label, that fades in when shown and
 * fades out when hidden. It starts hidden.
 */
public class FadingProgressBar extends FrameLayout {
    /**
     * Durations in milliseconds for the alpha animations; a setter takes effect on the next show
     * or hide, not on one already running.
     */
    private long showAnimationDuration = 250L;
    private long hideAnimationDuration = 250L;
    private boolean showing;
    private TextView textView;

    public FadingProgressBar(Context context) {
        this(context, null);
    }

    public FadingProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FadingProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        addView(progressBar, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setVisibility(View.GONE);
        addView(textView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // The view starts gone and fully transparent, so the first show fades in from zero instead
        // of appearing at once.
        setVisibility(View.GONE);
        setAlpha(0f);
    }

    public void setShowAnimationDuration(long duration) {
        showAnimationDuration = duration;
    }

    public void setHideAnimationDuration(long duration) {
        hideAnimationDuration = duration;
    }

    /**
     * Shows the label over the spinner; null or empty text hides the label.
     */
    public void setText(CharSequence text) {
        textView.setText(text);
        textView.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }

    public void show() {
        if (showing) {
            return;
        }
        showing = true;
        // This cancels a fade-out still running, and withEndAction(null) below clears its end
        // action, so a hide cut short cannot set the view GONE after it has been shown again.
        animate().cancel();
        setVisibility(View.VISIBLE);
        animate().alpha(1f).setDuration(showAnimationDuration).withEndAction(null).start();
    }

    /**
     * Fades out and then takes the view out of the layout.
     */
    public void hide() {
        if (!showing) {
            return;
        }
        showing = false;
        animate().cancel();
        animate().alpha(0f).setDuration(hideAnimationDuration).withEndAction(new Runnable() {
            @Override
            public void run() {
                // Checked again because show may have been called after this hide began; without
                // the check the spinner could disappear while showing is true.
                if (!showing) {
                    setVisibility(View.GONE);
                }
            }
        }).start();
    }
}
