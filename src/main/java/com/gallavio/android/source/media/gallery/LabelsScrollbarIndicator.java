/*
 * Fast-scroller section indicator that draws nothing itself and forwards position, visibility and
 * the section title to an external TextView label, with titles shown upper-cased.
 */
package com.gallavio.android.source.media.gallery;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import xyz.danoz.recyclerviewfastscroller.sectionindicator.title.SectionTitleIndicator;

public class LabelsScrollbarIndicator extends SectionTitleIndicator<String> {
    private final TextView label;

    public LabelsScrollbarIndicator(Context context, TextView label) {
        super(context);
        this.label = label;
    }

    public void hide() {
        label.setVisibility(View.GONE);
    }

    public void show() {
        label.setVisibility(View.VISIBLE);
    }

    @Override
    public void setX(float x) {
        // Moves the label rather than this indicator view.
        label.setX(x);
    }

    @Override
    public void setY(float y) {
        label.setY(y);
    }

    @Override
    public void setSection(String section) {
        // toUpperCase uses the default locale; a null section throws NullPointerException.
        label.setText(section.toUpperCase());
    }
}
