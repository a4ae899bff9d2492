/*
 * Shows and dismisses tooltips from a tooltip library over an activity. Callers either pass a
 * view, message and gravity to showTooltip or showTooltipWithListener, which wrap them in a
 * TooltipRequest, or fill a TooltipRequest themselves and hand it to displayTooltip.
 * displayTooltip drops requests with no message or no anchor, removes the tooltips already on the
 * activity, and then sets up a builder with a 150 ms show delay, the anchor, the close policy and
 * an optional custom font before showing it.
 */
package com.gallavio.android;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Typeface;
import android.view.View;

import com.gallavio.android.controller.TooltipBuilder;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.customization.Customization;
import com.gallavio.platform.font.FontUtils;
import com.gallavio.util.AppLogger;

import it.sephiroth.android.library.tooltip.Tooltip;
import it.sephiroth.android.library.tooltip.Tooltip.Gravity;

public class TooltipManager {

    private final static String TAG = "TooltipManager";

    public static void dismissTooltips(Activity activity) {
        // Any exception from the library is caught and logged at debug level, so dismissing can be
        // called at any time without failing the caller.
        try {
            if (AppLogger.isLoggable(2)) {
                AppLogger.debug(TAG, "removing all baloons from activity " + activity);
            }
            Tooltip.removeAll(activity);
        } catch (Exception e) {
            AppLogger.debug(TAG, "Issue while dismissing baloon: " + e.getMessage());
        }
    }

    public static void showTooltip(Activity activity, View view, String message, Gravity gravity) {
        showTooltipWithListener(activity, view, message, gravity, null);
    }

    /**
     * A null listener leaves the request's default listener in place, so the default listener
     * and duration are passed to the builder.
     */
    public static void showTooltipWithListener(Activity activity, View view, String message, Gravity gravity, Tooltip.ClosePolicy tooltipListener) {
        TooltipRequest tooltipRequest = new TooltipRequest(activity);
        tooltipRequest.setView(view);
        tooltipRequest.setMessage(message);
        tooltipRequest.setGravity(gravity);
        if (tooltipListener != null) {
            tooltipRequest.setListener(tooltipListener);
        }
        displayTooltip(tooltipRequest);
    }

    public static void displayTooltip(TooltipRequest tooltipRequest) {
        String message = tooltipRequest.getMessage();
        View view = tooltipRequest.getView();
        Point pt = tooltipRequest.getPoint();
        Activity activity = tooltipRequest.getActivity();
        Gravity gravity = tooltipRequest.getGravity();

        AppLogger.debug(TAG, "Displaying tooltip with message " + message + " on view " + view);
        if (message == null) {
            AppLogger.info(TAG, "requested to show a tooltip with no message, no need to show it");
            return;
        }
        // A tooltip needs something to point at: a request with neither a view nor a point is
        // logged and skipped.
        if (view == null && pt == null) {
            AppLogger.info(TAG,
                    "requested to show a tooltip pointing to null view with no point, not showing it");
            return;
        }
        AppLogger.debug(TAG, "removing old tooltips before displaying new one");
        // Every tooltip on the activity is removed first, so a new request replaces whatever
        // tooltip was showing.
        Tooltip.removeAll(activity);
        Tooltip.Builder b = TooltipBuilder.buildTooltip();
        b.showDelay(150L);
        b.text(message);
        // If both a view and a point are set, anchor is called twice and the point is applied
        // last.
        if (view != null) {
            b.anchor(view, gravity);
        }
        if (pt != null) {
            b.anchor(pt, gravity);
        }
        // The request starts with a touch-anywhere close policy and a duration of 20000, so this
        // branch runs unless setListener was given null. In that case the builder keeps its own
        // close behaviour.
        if (tooltipRequest.listener != null) {
            b.closePolicy(tooltipRequest.listener, tooltipRequest.duration);
        }
        applyCustomFont(activity, b);
        Tooltip.make(activity, b).show();
    }

    private static void applyCustomFont(Activity activity, Tooltip.Builder builder) {
        Customization customization = Controller.getInstance().getCustomization();
        // The font file is loaded only when the customization turns custom fonts on. Otherwise the
        // builder's default typeface is used.
        if (customization.isCustomFontEnabled()) {
            Typeface typeface = FontUtils.loadTypeface("customFont.ttf", activity);
            builder.typeface(typeface);
        }
    }

    /**
     * Mutable holder for one tooltip's settings, with BOTTOM gravity by default. Point and
     * duration have no setters in this class, so they keep their defaults (null and 20000) unless
     * set directly on the fields.
     */
    public static class TooltipRequest {

        private View view;
        private Point point;
        private String message;
        private Activity activity;
        private Gravity gravity = Gravity.BOTTOM;
        private Tooltip.ClosePolicy listener = Tooltip.ClosePolicy.TOUCH_ANYWHERE_CONSUME;
        private int duration = 20000;

        public TooltipRequest(Activity activity) {
            setActivity(activity);
        }

        public String getMessage() {
            return message;
        }

        public Point getPoint() {
            return point;
        }

        public View getView() {
            return view;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public Gravity getGravity() {
            return gravity;
        }

        public void setView(View view) {
            this.view = view;
        }

        public Activity getActivity() {
            return activity;
        }

        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        public void setGravity(Gravity gravity) {
            this.gravity = gravity;
        }

        public void setListener(Tooltip.ClosePolicy listener) {
            this.listener = listener;
        }
    }

}
