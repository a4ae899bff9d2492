/*
 * Image view that keeps a flag for every ThumbnailState and exposes the flags that are true as
 * extra drawable states, so a state-list drawable can change with them. Writes go through
 * setState, which runs on the activity's UI thread, changes the map only when the value differs,
 * animates ONGOING, and calls refreshDrawableState. That refresh calls onCreateDrawableState,
 * which reads the same map to build the state array.
 */
package com.gallavio.android.widget.statelayer;

import android.app.Activity;
import android.graphics.Matrix;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Image view whose drawable state reflects the active thumbnail states.
 */
public abstract class StateLayer extends AppCompatImageView
    implements StateLayerControl {

    /**
     * Created lazily by getStatesToValue, holding one entry per enum constant.
     */
    private Map<ThumbnailState, Boolean> stateValues = null;

    /**
     * Used only for runOnUiThread, so view changes may be requested from any thread.
     */
    private final Activity activity;

    public StateLayer(Activity activity) {
        super(activity);
        this.activity = activity;
        setScaleType(ImageView.ScaleType.FIT_START);
    }

    /**
     * Fills the map with each constant's default on first use, so get never returns null for any
     * ThumbnailState.
     */
    private Map<ThumbnailState, Boolean> getStatesToValue() {
        if(stateValues == null) {
            stateValues = new HashMap<>();
            for(ThumbnailState state : ThumbnailState.values()) {
                stateValues.put(state, state.getDefaultValue());
            }
        }
        return stateValues;
    }

    /**
     * Replaces the FIT_START scaling set in the constructor with an identity matrix, so the
     * drawable is drawn at its own size from the top-left corner.
     */
    public void resetMatrix() {
        this.setScaleType(ImageView.ScaleType.MATRIX);
        Matrix matrix = new Matrix();
        matrix.reset();
        matrix.setScale(1f, 1f);
        matrix.setTranslate(0, 0);
        this.setImageMatrix(matrix);
    }

    @Override
    public int[] onCreateDrawableState(final int extraSpace) {
        final Vector<Integer> states = new Vector<Integer>();
        for (final ThumbnailState item : getStatesToValue().keySet()) {
            if(getStatesToValue().get(item)) {
                states.add(item.getAttributeId());
            }
        }
        // Reserves one extra slot per true flag; for example, TO_UPLOAD and ONGOING true gives
        // extraSpace + 2, and mergeDrawableStates writes those two ids into the reserved slots.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + states.size());

        final int[] extra = new int[states.size()];
        int index = 0;
        for(Integer integer : states) {
            extra[index] = integer;
            index++;
        }

        mergeDrawableStates(drawableState, extra);
        return drawableState;
    }

    @Override
    public void setVisibility(final int visibility) {
        // runOnUiThread runs at once on the UI thread and posts otherwise, so a call from a worker
        // thread takes effect later.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                StateLayer.super.setVisibility(visibility);
            }
        });
    }

    public boolean getState(ThumbnailState state) {
        return getStatesToValue().get(state);
    }

    public void setState(final ThumbnailState state, final boolean value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unboxes the stored Boolean; setting a value equal to the stored one does
                // nothing, so repeated calls do not restart the animation.
                if(getStatesToValue().get(state) != value) {
                    getStatesToValue().put(state, value);
                    if(state.equals(ThumbnailState.ONGOING)) {
                        // Stops any running fade first, so that turning ONGOING on never stacks a
                        // second animation.
                        clearAnimation();
                        if(value) {
                            // Pulses from invisible to opaque over one second and back, repeating
                            // until ONGOING is set false.
                            final Animation a = new AlphaAnimation(0.0F, 1.0F);
                            a.setInterpolator(new AccelerateDecelerateInterpolator());
                            a.setDuration(1000);
                            a.setRepeatCount(Animation.INFINITE);
                            a.setRepeatMode(Animation.REVERSE);
                            startAnimation(a);
                        } else {
                            setAlpha(1.0F);
                        }
                    }

                    refreshDrawableState();
                }
            }
        });
    }
}
