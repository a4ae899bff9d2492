package com.gallavio.android.controller;

import bd.com.robi.mydrive.R;

import it.sephiroth.android.library.tooltip.Tooltip;

/**
 * Builds the tooltips of the application with their common look: the balloon style of the
 * application, with an arrow, an overlay and kept within the screen. Callers add the text, the
 * anchor and the close policy.
 */
public class TooltipBuilder {

    private TooltipBuilder() {
    }

    public static Tooltip.Builder buildTooltip() {
        return new Tooltip.Builder()
                .withArrow(true)
                .withOverlay(true)
                .fitToScreen(true)
                .withStyleId(R.style.tool_tip_balloon_layout);
    }
}
