/*
 * Stand-in for the target tooltip library (package it.sephiroth.android.library.tooltip), which is
 * not served here. It does the small real work: a tooltip is a text bubble laid over the
 * activity's window (added to its decor view) next to an anchor view or point, above or below it,
 * with an optional arrow to the anchor and an optional ring around it, kept on screen when asked.
 * It appears after the show delay, goes away after its duration, on a touch when its close policy
 * says so (letting the touch through or not), or when removed by id or all at once. The style id
 * is applied as the text appearance. Only the members that the app calls are here.
 */
package it.sephiroth.android.library.tooltip;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class Tooltip {

    private static final String TAG = "Tooltip";

    /** The tooltips shown or waiting to be shown, per activity. */
    private static final Map<Activity, List<TooltipViewImpl>> tooltips = new WeakHashMap<>();

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Tooltip() {
    }

    public static TooltipView make(Context context, Builder builder) {
        return new TooltipViewImpl(context, builder);
    }

    /** Removes the activity's tooltip with the given id; true when there was one. */
    public static boolean remove(Context context, int tooltipId) {
        Activity activity = findActivity(context);
        if (activity == null) {
            return false;
        }
        boolean removed = false;
        for (TooltipViewImpl tooltip : tooltipsOf(activity)) {
            if (tooltip.builder.id == tooltipId) {
                tooltip.remove();
                removed = true;
            }
        }
        return removed;
    }

    /** Removes every tooltip of the activity. */
    public static void removeAll(Context context) {
        Activity activity = findActivity(context);
        if (activity == null) {
            return;
        }
        for (TooltipViewImpl tooltip : tooltipsOf(activity)) {
            tooltip.remove();
        }
    }

    private static List<TooltipViewImpl> tooltipsOf(Activity activity) {
        List<TooltipViewImpl> list = tooltips.get(activity);
        return list == null ? new ArrayList<TooltipViewImpl>() : new ArrayList<>(list);
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Only TOP and BOTTOM exist in this stub, so the bubble is placed only above or below its
     * anchor; the library's Gravity also has LEFT, RIGHT and CENTER.
     */
    public enum Gravity {
        TOP, BOTTOM
    }

    /** When a touch closes the tooltip, and whether that touch still reaches the views below. */
    public static final class ClosePolicy {
        public static final ClosePolicy TOUCH_ANYWHERE_CONSUME = new ClosePolicy(true);
        public static final ClosePolicy TOUCH_ANYWHERE_NO_CONSUME = new ClosePolicy(false);

        /**
         * Only whether the touch is consumed is kept, and any touch down anywhere closes the
         * tooltip. The library's close policies can instead treat touches inside and outside the
         * bubble differently, or not close on touch at all.
         */
        final boolean consume;

        private ClosePolicy(boolean consume) {
            this.consume = consume;
        }
    }

    public interface TooltipView {
        void show();
    }

    public static final class Builder {
        final int id;
        CharSequence text;
        View anchorView;
        Point anchorPoint;
        Gravity gravity = Gravity.BOTTOM;
        ClosePolicy closePolicy;
        long showDuration;
        long showDelay;
        boolean arrow = true;
        boolean overlay = true;
        boolean fitToScreen;
        Typeface typeface;
        int styleId;

        public Builder() {
            this(0);
        }

        public Builder(int id) {
            this.id = id;
        }

        public Builder anchor(View view, Gravity gravity) {
            this.anchorView = view;
            this.anchorPoint = null;
            this.gravity = gravity;
            return this;
        }

        /** Anchors to a point in screen coordinates. */
        public Builder anchor(Point point, Gravity gravity) {
            this.anchorPoint = new Point(point);
            this.anchorView = null;
            this.gravity = gravity;
            return this;
        }

        /** How a touch closes the tooltip, and after how many milliseconds it closes (0: never). */
        public Builder closePolicy(ClosePolicy policy, long milliseconds) {
            this.closePolicy = policy;
            this.showDuration = milliseconds;
            return this;
        }

        public Builder showDelay(long milliseconds) {
            this.showDelay = milliseconds;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder withArrow(boolean show) {
            this.arrow = show;
            return this;
        }

        public Builder withOverlay(boolean show) {
            this.overlay = show;
            return this;
        }

        public Builder fitToScreen(boolean fit) {
            this.fitToScreen = fit;
            return this;
        }

        public Builder typeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    private static final class TooltipViewImpl implements TooltipView {
        final Builder builder;
        private final Activity activity;
        private TooltipLayout layout;
        private boolean removed;

        private final Runnable showRunnable = new Runnable() {
            @Override
            public void run() {
                attach();
            }
        };

        private final Runnable hideRunnable = new Runnable() {
            @Override
            public void run() {
                remove();
            }
        };

        TooltipViewImpl(Context context, Builder builder) {
            this.builder = builder;
            this.activity = findActivity(context);
        }

        @Override
        public void show() {
            if (activity == null) {
                Log.w(TAG, "no activity to show the tooltip in");
                return;
            }
            if (builder.anchorView == null && builder.anchorPoint == null) {
                Log.w(TAG, "tooltip has no anchor, not shown");
                return;
            }
            // A tooltip replaces a shown one with the same id.
            for (TooltipViewImpl other : tooltipsOf(activity)) {
                if (other != this && other.builder.id == builder.id) {
                    other.remove();
                }
            }
            List<TooltipViewImpl> list = tooltips.get(activity);
            if (list == null) {
                list = new ArrayList<>();
                tooltips.put(activity, list);
            }
            list.add(this);
            mainHandler.postDelayed(showRunnable, Math.max(0L, builder.showDelay));
        }

        private void attach() {
            if (removed || activity.isFinishing() || activity.getWindow() == null) {
                remove();
                return;
            }
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            layout = new TooltipLayout(activity, this);
            decor.addView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (builder.showDuration > 0) {
                mainHandler.postDelayed(hideRunnable, builder.showDuration);
            }
        }

        void remove() {
            removed = true;
            mainHandler.removeCallbacks(showRunnable);
            mainHandler.removeCallbacks(hideRunnable);
            if (layout != null && layout.getParent() instanceof ViewGroup) {
                ((ViewGroup) layout.getParent()).removeView(layout);
            }
            layout = null;
            List<TooltipViewImpl> list = tooltips.get(activity);
            if (list != null) {
                list.remove(this);
                if (list.isEmpty()) {
                    tooltips.remove(activity);
                }
            }
        }
    }

    /** Covers the window: holds the bubble, draws the arrow and ring, and takes the close touch. */
    private static final class TooltipLayout extends FrameLayout {
        private final TooltipViewImpl tooltip;
        private final TextView bubble;
        private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path arrowPath = new Path();
        private final Rect anchorRect = new Rect();
        private final int arrowSize;
        private final int margin;

        TooltipLayout(Context context, TooltipViewImpl tooltip) {
            super(context);
            this.tooltip = tooltip;
            Builder builder = tooltip.builder;
            float density = getResources().getDisplayMetrics().density;
            arrowSize = Math.round(8 * density);
            margin = Math.round(8 * density);
            setWillNotDraw(false);

            int bubbleColor = Color.argb(235, 33, 33, 33);
            bubblePaint.setColor(bubbleColor);
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setStrokeWidth(3 * density);
            ringPaint.setColor(Color.argb(160, 255, 255, 255));

            bubble = new TextView(context);
            bubble.setTextColor(Color.WHITE);
            if (builder.styleId != 0) {
                TextViewCompat.setTextAppearance(bubble, builder.styleId);
            }
            if (builder.typeface != null) {
                bubble.setTypeface(builder.typeface);
            }
            bubble.setText(builder.text);
            int padding = Math.round(12 * density);
            bubble.setPadding(padding, padding / 2, padding, padding / 2);
            GradientDrawable background = new GradientDrawable();
            background.setColor(bubbleColor);
            background.setCornerRadius(6 * density);
            bubble.setBackground(background);
            bubble.setMaxWidth(Math.round(getResources().getDisplayMetrics().widthPixels * 0.8f));
            addView(bubble, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            findAnchor();
            int width = right - left;
            int height = bottom - top;
            int bubbleWidth = bubble.getMeasuredWidth();
            int bubbleHeight = bubble.getMeasuredHeight();
            int gap = tooltip.builder.arrow ? arrowSize : 0;
            float x = anchorRect.centerX() - bubbleWidth / 2f;
            float y = tooltip.builder.gravity == Gravity.TOP
                    ? anchorRect.top - gap - bubbleHeight
                    : anchorRect.bottom + gap;
            if (tooltip.builder.fitToScreen) {
                x = Math.max(margin, Math.min(x, width - margin - bubbleWidth));
                y = Math.max(margin, Math.min(y, height - margin - bubbleHeight));
            }
            bubble.setX(x);
            bubble.setY(y);

            arrowPath.reset();
            if (tooltip.builder.arrow) {
                float tipX = Math.max(x + arrowSize, Math.min(anchorRect.centerX(), x + bubbleWidth - arrowSize));
                if (tooltip.builder.gravity == Gravity.TOP) {
                    float baseY = y + bubbleHeight;
                    arrowPath.moveTo(tipX - arrowSize, baseY);
                    arrowPath.lineTo(tipX + arrowSize, baseY);
                    arrowPath.lineTo(tipX, baseY + arrowSize);
                } else {
                    arrowPath.moveTo(tipX - arrowSize, y);
                    arrowPath.lineTo(tipX + arrowSize, y);
                    arrowPath.lineTo(tipX, y - arrowSize);
                }
                arrowPath.close();
            }
            invalidate();
        }

        /** The anchor's bounds in this layout's coordinates. */
        private void findAnchor() {
            int[] own = new int[2];
            getLocationOnScreen(own);
            Builder builder = tooltip.builder;
            if (builder.anchorView != null) {
                int[] location = new int[2];
                builder.anchorView.getLocationOnScreen(location);
                anchorRect.set(location[0] - own[0], location[1] - own[1],
                        location[0] - own[0] + builder.anchorView.getWidth(),
                        location[1] - own[1] + builder.anchorView.getHeight());
            } else if (builder.anchorPoint != null) {
                int px = builder.anchorPoint.x - own[0];
                int py = builder.anchorPoint.y - own[1];
                anchorRect.set(px, py, px, py);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The overlay here is a fixed ring drawn only around view anchors, and nothing for
            // point anchors. The library instead adds a separate animated overlay view at the
            // anchor.
            if (tooltip.builder.overlay && tooltip.builder.anchorView != null) {
                float radius = Math.max(anchorRect.width(), anchorRect.height()) / 2f + margin;
                canvas.drawCircle(anchorRect.exactCenterX(), anchorRect.exactCenterY(), radius, ringPaint);
            }
            if (!arrowPath.isEmpty()) {
                canvas.drawPath(arrowPath, bubblePaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            ClosePolicy policy = tooltip.builder.closePolicy;
            if (policy == null) {
                return false;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        tooltip.remove();
                    }
                });
            }
            return policy.consume;
        }
    }
}
