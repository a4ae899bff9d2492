/*
 * Stacks a zoomable image view under a crop selection overlay, sends each touch gesture to one of
 * them, and produces the cropped bitmap. The image view shows a downscaled copy, while the full
 * bitmap is kept for cropping, and scale links the two. A CropStrategy chosen from the aspect
 * ratio holds the selection rectangle. It is built again when the image view reports layout,
 * handed to the overlay for drawing and dragging, and given new bounds on every zoom. Selection
 * edits come back through onSelectionChanged and go on to a weakly held StrategyChangeListener.
 */
package com.altarel.IMP.photoeditor.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import app.curation.BitmapUtils;

import com.altarel.IMP.ui.view.ZoomImageView;

import java.lang.ref.WeakReference;

public class CropImageView extends FrameLayout implements ZoomImageView.OnImageLayoutListener, ZoomImageView.OnImageScaleChangeListener, CropSelectionView.SelectionListener {
    /**
     * Smallest selection side handed to each strategy: 150dp, so 300 px at density 2.
     */
    private int minSelectionSize;

    private ZoomImageView imageView;
    private CropSelectionView selectionView;

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    /**
     * Gesture focus in view coordinates: the lone pointer, or the midpoint of the first two. Zoom,
     * double tap and handle drags all use it.
     */
    private float touchX, touchY;
    /**
     * What scrolls move for the current gesture, chosen on the initial down and cleared on the
     * final up.
     */
    private EventHandler eventHandler = EventHandler.NONE;
    private CropSelectionView.HitEdge hitEdge;

    private float aspectRatio;
    private CropStrategy strategy;

    private boolean ready = false;

    private Bitmap bitmap;
    private Bitmap scaledBitmap;
    /**
     * Full bitmap size divided by the shown copy's size, or 1 when the copy was not shrunk;
     * cropAsync passes it to toViewRect.
     */
    private float scale;

    private WeakReference<StrategyChangeListener> strategyListener;

    public CropImageView(Context context) {
        super(context);
        initViews(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        minSelectionSize = (int) (150 * getResources().getDisplayMetrics().density);

        imageView = new ZoomImageView(context);
        addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Added after the image view, so it draws on top; it stays hidden until the image is laid
        // out.
        selectionView = new CropSelectionView(context);
        addView(selectionView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        selectionView.setVisibility(View.INVISIBLE);
        selectionView.setListener(this);

        imageView.setOnImageLayoutListener(this);

        gestureDetector = new GestureDetector(getContext(), new GestureListener(), null, true);
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());

        strategy = getSelectionStrategy();

        // track the touch focus (midpoint of the first two pointers) and feed both detectors
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int pointerCount = event.getPointerCount();
                float x = event.getX();
                float y = event.getY();
                float divisor = 1;
                float x2 = 0, y2 = 0;
                if (pointerCount > 1) {
                    x2 = event.getX(1);
                    y2 = event.getY(1);
                    divisor = 2;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        updateEventHandler(x, y);
                        break;
                    case MotionEvent.ACTION_UP:
                        eventHandler = EventHandler.NONE;
                        break;
                }
                // Example: pointers at (100,200) and (300,400) give (200,300). With one pointer,
                // x2 and y2 stay 0 and the divisor of 1 leaves the pointer itself.
                touchX = (x + x2) / divisor;
                touchY = (y + y2) / divisor;

                scaleDetector.onTouchEvent(event);
                gestureDetector.onTouchEvent(event);

                return true;
            }
        });
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
        updateStrategy();
    }

    private CropStrategy getSelectionStrategy() {
        return strategy;
    }

    /**
     * Keeps the full bitmap and shows a copy shrunk so that neither side exceeds the image view.
     * Example: a 4000x3000 bitmap in a 1000x800 view gives sx 4 and sy 3.75, so scale is 4 and the
     * shown copy is 1000x750. A bitmap smaller than the view is scaled by a factor of 1.
     */
    public void setImageBitmap(Bitmap bitmap) {
        if (bitmap.isRecycled()) {
            throw new RuntimeException("CropImageView - bitmap recycled");
        }
        this.bitmap = bitmap;

        float w = imageView.getWidth();
        float h = imageView.getHeight();
        if (w == 0 || h == 0) {
            // not laid out yet; fall back to a default size
            w = 1024 * 2;
            h = 1024 * 2;
        }

        float sx = bitmap.getWidth() / w;
        float sy = bitmap.getHeight() / h;
        Math.min(h / bitmap.getHeight(), sx);

        Bitmap oldBitmap = scaledBitmap;
        float scale = Math.max(sx, sy);
        if (scale > 1) {
            scaledBitmap = BitmapUtils.scaleByFactor(bitmap, 1f / scale);
            this.scale = scale;
        } else {
            scaledBitmap = BitmapUtils.scaleByFactor(bitmap, 1);
            this.scale = 1f;
        }
        imageView.setImageBitmap(scaledBitmap);

        // The new copy is shown before the old one is recycled, so the image view never holds a
        // recycled bitmap. The identity check skips recycling when scaling returned the same
        // object.
        if (oldBitmap != scaledBitmap) {
            // recycle old bitmap
            if (oldBitmap != null && !oldBitmap.isRecycled()) {
                oldBitmap.recycle();
            }
        }
    }

    public void setStrategyChangeListener(StrategyChangeListener strategyChangeListener) {
        this.strategyListener = new WeakReference<StrategyChangeListener>(strategyChangeListener);
    }

    /**
     * Rebuilds the strategy from aspectRatio: zero or less gives free cropping, anything else a
     * fixed ratio. Only the fixed-ratio path releases the previous strategy and calls
     * onStrategyChanged. Once the image is laid out, the strategy is initialized with the visible
     * image rect and the content bounds, and the overlay takes it over. A strategy that is then
     * ready reports a first selection change.
     */
    private void updateStrategy() {
        if (aspectRatio <= 0) {
            strategy = new FreeCropSelection(minSelectionSize);
        } else {
            if (strategy != null) {
                strategy.release();
            }
            strategy = new AspectCropSelection(minSelectionSize, aspectRatio);
            StrategyChangeListener listener = strategyListener.get();
            if (listener != null) {
                listener.onStrategyChanged();
            }
        }

        if (ready) {
            // Registered only here, so onScaleChanged cannot reach a strategy before it has been
            // initialized.
            imageView.setOnImageScaleChangeListener(this);
            strategy.initialize(imageView.getVisibleImageRect(), imageView.getContentBounds(), bitmap);
            selectionView.setStrategy(strategy);

            if (strategy.isReady()) {
                onSelectionChanged();
            }
        }
    }

    /**
     * An overlay handle beats the image. Handles reach half a corner size past the selection, so a
     * touch just outside it still grabs a handle.
     */
    private void updateEventHandler(float px, float py) {
        hitEdge = selectionView.hitTest(px, py);
        if (hitEdge != CropSelectionView.HitEdge.NONE) {
            eventHandler = EventHandler.OVERLAY;
        } else if (imageView.containsPoint(px, py)) {
            eventHandler = EventHandler.IMAGE;
        } else {
            eventHandler = EventHandler.NONE;
        }
    }

    public boolean isSelectionReady() {
        return strategy != null && strategy.isReady();
    }

    @Override
    public void onSelectionChanged() {
        StrategyChangeListener listener = strategyListener.get();
        if (listener != null) {
            listener.onSelectionChanged();
        }
    }

    public static interface StrategyChangeListener {
        public void onSelectionChanged();

        public void onStrategyChanged();
    }

    public static interface BitmapCallback {
        public void onCropped(Bitmap bitmap, Exception exception);
    }

    private enum EventHandler {
        IMAGE, OVERLAY, NONE
    }

    /**
     * The selection is read and converted on the calling thread. Only cropToRect runs on the new
     * thread, and any exception it throws reaches the callback as the second argument. A missing
     * bitmap is reported the same way, through the background thread.
     */
    public void cropAsync(final BitmapCallback callback) {
        final Runnable run;
        if (bitmap == null) {
            run = new Runnable() {
                @Override
                public void run() {
                    callback.onCropped(null, new RuntimeException("Missing bitmap"));
                }
            };
        } else {
            RectF r = strategy.getCropRect();
            imageView.adjustRect(r);
            final Rect rect = imageView.toViewRect(r, scale);

            run = new Runnable() {
                @Override
                public void run() {
                    Bitmap croppedBitmap = null;
                    try {
                        croppedBitmap = BitmapUtils.cropToRect(bitmap, rect);
                        callback.onCropped(croppedBitmap, null);
                    } catch (Exception e) {
                        callback.onCropped(null, e);
                    }
                }
            };
        }

        // start() runs the Runnable on a new background thread, so the callback fires on that
        // thread, possibly after cropAsync returns.
        new Thread(run).start();
    }

    /**
     * The overlay becomes visible and updateStrategy runs with ready set. A strategy made earlier
     * by setAspectRatio is therefore replaced by a fresh one that gets the image geometry.
     */
    @Override
    public void onImageLaidOut() {
        ready = true;
        selectionView.setVisibility(View.VISIBLE);
        updateStrategy();
    }

    @Override
    public void onScaleChanged(float scaleX, float scaleY) {
        strategy.setImageBounds(imageView.getContentBounds());
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            imageView.toggleZoom(touchX, touchY);
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (eventHandler == EventHandler.IMAGE) {
                imageView.translateBy(distanceX, distanceY);
            } else if (eventHandler == EventHandler.OVERLAY) {
                boolean completedMove = selectionView.moveEdge(hitEdge, touchX, touchY, distanceX, distanceY);
                if (!completedMove && hitEdge == CropSelectionView.HitEdge.CENTER) {
                    imageView.translateBy(-distanceX, -distanceY);
                }
            }
            return true;
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Zoom is centered on the tracked focus rather than on the detector's own focus.
            imageView.zoomBy(detector.getScaleFactor(), touchX, touchY);
            return true;
        }
    }
}
