/*
 * A transparent overlay where the user draws freehand strokes and places circles and squares over
 * a photo, with undo and redo. Strokes are baked into displayBitmap, a copy of the representative
 * bitmap that refreshDisplayBitmap rebuilds, while shapes are drawn live in each onDraw. A touch
 * passes through startGesture, continueGesture and finishGesture: the first builds pendingAction,
 * and the others update the stroke or shape and, on release, push a MarkupAction onto the undo
 * stack. Shape edits work on copies that replaceObject swaps into the same list slot, so undo and
 * redo swap them back. The blur tool paints with a shader built from a blurred high-resolution
 * copy.
 */
package com.altarel.IMP.photoeditor.markup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.curation.BitmapUtils;

import com.altarel.IMP.photoeditor.filters.BlurFilter;
import com.altarel.IMP.photoeditor.markup.MarkupObject.MarkupType;
import com.altarel.IMP.photoeditor.markup.MarkupObject.ObjectPart;
import com.altarel.util.RtLogger;

import java.util.ArrayList;
import java.util.ListIterator;

/**
 * {@code MarkupView}
 */
public class MarkupView extends View {

    private enum MarkupOperation {
        ADD,
        MOVE,
        RESIZE,
        ROTATE
    }

    public interface UndoRedoListener {

        void onStateChanged();
    }

    /**
     * One undoable step: object is the state after the step, and previousObject is the state
     * before it, which is null for ADD.
     */
    private static class MarkupAction {

        public final MarkupOperation operation;
        public final MarkupObject object;
        public final MarkupObject previousObject;

        private MarkupAction(MarkupOperation operation, MarkupObject object, MarkupObject previousObject) {
            this.operation = operation;
            this.object = object;
            this.previousObject = previousObject;
        }
    }

    /**
     * Copy of representativeBitmap with every path drawn into it, shown under the live shapes in
     * onDraw.
     */
    private Bitmap displayBitmap;
    private Bitmap representativeBitmap;
    /**
     * Source for the blur shader, limited to 2048 by scaleToSquare when it is set.
     */
    private Bitmap hiResBitmap;

    private ArrayList<MarkupObject> objects;
    /**
     * clipRect is the on-screen area the image occupies, and imageBounds is the whole
     * representative bitmap, used as the source rectangle when drawing it into clipRect.
     */
    private Rect clipRect;
    private Rect imageBounds;

    private Paint paint;
    private Path currentPath;
    private Drawable resizeIcon;
    private Drawable rotateIcon;

    private ArrayList<MarkupAction> undoStack;
    private ArrayList<MarkupAction> redoStack;
    /**
     * The gesture in progress, created by startGesture and cleared when a shape operation commits.
     */
    private MarkupAction pendingAction;
    private MarkupObject selectedObject;
    private MarkupToolType toolType;
    /**
     * Move and rotate measure from downPoint, giving the total drag, while resize measures from
     * lastPoint, giving the change since the previous event.
     */
    private PointF downPoint;
    private PointF lastPoint;

    private UndoRedoListener undoRedoListener;


    //=====================================================================
    // Lifecycle
    //=====================================================================

    public MarkupView(Context context) {
        super(context);

        initState();
    }

    public MarkupView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initState();
    }

    public MarkupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initState();
    }


    //=====================================================================
    // Properties
    //=====================================================================

    public void setClipRect(Rect rect) {
        clipRect = rect;

        refreshDisplayBitmap();
    }

    public void setHiResBitmap(Bitmap bitmap) {
        hiResBitmap = BitmapUtils.scaleToSquare(bitmap, 2048);
    }

    public void setRepresentativeBitmap(Bitmap bitmap) {
        representativeBitmap = bitmap;

        imageBounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        refreshDisplayBitmap();
    }

    public void setResizeIcon(Drawable resizeIcon) {
        this.resizeIcon = resizeIcon;
    }

    public void setRotateIcon(Drawable rotateIcon) {
        this.rotateIcon = rotateIcon;
    }

    public void setToolType(MarkupToolType toolType) {
        this.toolType = toolType;
    }

    public void setUndoRedoStateChangeHandler(UndoRedoListener handler) {
        undoRedoListener = handler;
    }


    //=====================================================================
    // Public
    //=====================================================================

    public void addPathObject(Path path) {
        // Clearing currentPath stops onDraw from drawing the live stroke, since
        // refreshDisplayBitmap now bakes the path into displayBitmap; the blur tool is then
        // restarted so its shader includes the new stroke.
        final MarkupObject object = new PathObject(path, paint);
        objects.add(object);
        currentPath = null;

        recordAction(new MarkupAction(MarkupOperation.ADD, object, null));
        redoStack.clear();

        refreshDisplayBitmap();

        if (isBlurTool()) {
            restartBlurTool();
        }
    }

    /**
     * A new Paint is made on each call, so objects already created keep the paint they were given.
     * Pen tools drop the selection, and BLUR also sets its shader on the new paint; other tool
     * types keep the current selection.
     */
    public void configureTool(MarkupToolType toolType, int color, float width) {
        setToolType(toolType);

        paint = new Paint();
        paint.setStrokeWidth(width);
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);

        switch (toolType) {
            case SOLID:
            case TRANSPARENT:
                selectObject(null);

                break;

            case BLUR:
                selectObject(null);

                updateBlurShader();

                break;
        }
    }

    public boolean canRedo() {
        return !redoStack.isEmpty();
    }

    public boolean canUndo() {
        return !undoStack.isEmpty();
    }

    /**
     * ADD appends the object at the end of the list, so it is drawn after anything added since;
     * transforms swap the earlier object back out for the result. Either way the redone object
     * ends up selected, and the action goes back to the undo stack without clearing redo history.
     */
    public void redo() {
        if (canRedo()) {
            currentPath = null;

            final MarkupAction action = redoStack.remove(redoStack.size() - 1);

            RtLogger.debug("PhotoEditor", "~~~~~~~~~~ UNDO   " + action.operation + " object=" + action.object.type);

            switch (action.operation) {
                default:
                    break;

                case ADD:
                    objects.add(action.object);
                    break;

                case MOVE:
                case RESIZE:
                case ROTATE:
                    replaceObject(action.previousObject, action.object);
                    selectObject(action.previousObject);
                    break;
            }

            selectObject(action.object);

            undoStack.add(action);

            refreshDisplayBitmap();

            notifyUndoRedoChanged();

            if (isBlurTool()) {
                restartBlurTool();
            }
        }
    }

    /**
     * scale maps the clip width onto the target: with clipRect left 100, top 50, width 500 and a
     * 2000-wide bitmap, scale is 4 and the translation is (-400, -200), so screen point (100, 50)
     * lands at (0, 0). Paths are drawn before shapes so that shapes sit on top.
     */
    public Bitmap renderAll(Bitmap bitmap) {
        final Canvas canvas = new Canvas(bitmap);
        final float scale = (float) bitmap.getWidth() / (float) clipRect.width();

        canvas.translate(-clipRect.left * scale, -clipRect.top * scale);
        canvas.scale(scale, scale);

        for (MarkupObject object : objects) {
            if (object.type == MarkupType.PATH) {
                object.draw(canvas);
            }
        }

        for (MarkupObject object : objects) {
            if (object.type == MarkupType.SHAPE) {
                // do not render any selection indicators

                object.selected = false;
                object.draw(canvas);
            }
        }

        return bitmap;
    }

    /**
     * Same mapping as renderAll but with paths only; refreshDisplayBitmap and updateBlurShader use
     * it to bake strokes into a bitmap.
     */
    public Bitmap renderPaths(Bitmap bitmap) {
        final Canvas canvas = new Canvas(bitmap);
        final float scale = (float) bitmap.getWidth() / (float) clipRect.width();

        canvas.translate(-clipRect.left * scale, -clipRect.top * scale);
        canvas.scale(scale, scale);

        for (MarkupObject object : objects) {
            if (object.type == MarkupType.PATH) {
                object.draw(canvas);
            }
        }

        return bitmap;
    }

    /**
     * Moves the action to the redo stack. ADD removes its object and clears the selection;
     * transforms put the earlier object back into the same slot and select it. The blur shader is
     * rebuilt so it reflects only the remaining strokes.
     */
    public void undo() {
        if (canUndo()) {
            currentPath = null;

            final MarkupAction action = undoStack.remove(undoStack.size() - 1);

            RtLogger.debug("PhotoEditor", "~~~~~~~~~~ UNDO   " + action.operation + " object=" + action.object.type);

            final MarkupObject object = action.object;

            redoStack.add(action);

            switch (action.operation) {
                default:
                    break;

                case ADD:
                    objects.remove(object);
                    selectObject(null);
                    break;

                case MOVE:
                case RESIZE:
                case ROTATE:
                    replaceObject(action.object, action.previousObject);
                    selectObject(action.previousObject);
                    break;
            }

            refreshDisplayBitmap();

            notifyUndoRedoChanged();

            if (isBlurTool()) {
                restartBlurTool();
            }
        }
    }


    //=====================================================================
    // Inherited Methods
    //=====================================================================

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The image, the live stroke and the shapes are all limited to the clip area.
        if (clipRect != null) {
            canvas.clipRect(clipRect);
        }

        if ((displayBitmap != null) && !displayBitmap.isRecycled()) {
            // Draws the whole representative bitmap, with strokes baked in, stretched into
            // clipRect.
            canvas.drawBitmap(displayBitmap, imageBounds, clipRect, null);
        }

        if (currentPath != null) {
            canvas.drawPath(currentPath, paint);
        }

        for (MarkupObject object : objects) {
            if (object.type == MarkupType.SHAPE) {
                object.draw(canvas);
            }
        }
    }

    public boolean onTouchEvent(MotionEvent ev) {
        final float x = ev.getX();
        final float y = ev.getY();

        switch (ev.getAction()) {
            // Any action other than down, up or cancel is handled as a move.
            default:
            case MotionEvent.ACTION_MOVE:
                continueGesture(x, y);

                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                finishGesture(x, y);

                break;

            case MotionEvent.ACTION_DOWN:
                // Returning startGesture's result, which is always true, keeps the following move
                // and up events coming to this view.
                return startGesture(x, y);
        }

        // Updated after each move or finish so that resizeObject sees only the change since the
        // previous event.
        lastPoint = new PointF(x, y);

        return true;
    }


    //=====================================================================
    // Private
    //=====================================================================

    private CircleObject addCircle(float x, float y, float radius) {
        // The new circle starts with radius 5 and is selected, so the rest of the drag resizes it
        // through the ADD action.
        CircleObject circle = new CircleObject(paint, x, y, radius, resizeIcon);

        objects.add(circle);

        if (selectedObject != null) {
            selectedObject.selected = false;
        }

        selectObject(circle);

        invalidate();

        return circle;
    }

    private RectangleObject addSquare(float x, float y, float size) {
        RectangleObject square = new RectangleObject(paint, x, y, size, 0.0f, resizeIcon, rotateIcon);

        objects.add(square);

        if (selectedObject != null) {
            selectedObject.selected = false;
        }

        selectObject(square);

        invalidate();

        return square;
    }

    private Bitmap fitToClip(Bitmap bitmap) {
        // The scratch bitmap covers the view from the origin to the clip's right and bottom edges,
        // so shader coordinates match view coordinates.
        final Bitmap scratch = Bitmap.createBitmap(clipRect.width() + clipRect.left, clipRect.height() + clipRect.top, Bitmap.Config.ARGB_8888);
        final Canvas c = new Canvas(scratch);

        // Example: a 2048-wide bitmap and a 500-wide clip at (20, 30) give a scale of about 0.244,
        // and drawing at left/scale and top/scale puts the image's corner at (20, 30) after
        // scaling.
        final float scale = (float) clipRect.width() / bitmap.getWidth();

        c.scale(scale, scale);
        c.drawBitmap(bitmap, clipRect.left / scale, clipRect.top / scale, null);

        return scratch;
    }

    private MarkupObject findObjectAt(float x, float y) {
        // Searches from the end of the list, which is drawn last, so the topmost item under the
        // touch wins.
        final ListIterator<MarkupObject> li = objects.listIterator(objects.size());
        while (li.hasPrevious()) {
            final MarkupObject object = li.previous();
            if (object.hitTest(x, y) != ObjectPart.NONE) {
                return object;
            }
        }

        return null;
    }

    /**
     * A path gets its last point and is committed as a new object. A newly added shape finishes
     * like a resize, so its final size is recorded under the ADD action. Listeners are told about
     * undo/redo changes on every release.
     */
    private void finishGesture(float x, float y) {
        if (pendingAction != null) {
            final MarkupType type = pendingAction.object.type;

            if (type == MarkupType.PATH) {
                currentPath.lineTo(x, y);

                addPathObject(currentPath);
            }
            else if (type.isShape()) {
                if (pendingAction.operation == MarkupOperation.MOVE) {
                    moveObject(x, y, true);
                }
                else if (pendingAction.operation == MarkupOperation.ROTATE) {
                    rotateObject(x, y, true);
                }
                else if (pendingAction.operation == MarkupOperation.RESIZE) {
                    resizeObject(x, y, true);
                }
                else if (pendingAction.operation == MarkupOperation.ADD) {
                    resizeObject(x, y, true);
                }
            }
        }

        notifyUndoRedoChanged();
    }

    private void continueGesture(float x, float y) {
        if (pendingAction != null) {
            final MarkupType type = pendingAction.object.type;

            if (type == MarkupType.PATH) {
                currentPath.lineTo(x, y);

                invalidate();
            }
            else if (type.isShape()) {
                if (pendingAction.operation == MarkupOperation.MOVE) {
                    moveObject(x, y, false);
                }
                else if (pendingAction.operation == MarkupOperation.RESIZE) {
                    resizeObject(x, y, false);
                }
                else if (pendingAction.operation == MarkupOperation.ROTATE) {
                    rotateObject(x, y, false);
                }
                else if (pendingAction.operation == MarkupOperation.ADD) {
                    resizeObject(x, y, false);
                }
            }
        }
    }

    /**
     * The lists are created before configureTool, because selecting nothing walks the objects
     * list.
     */
    private void initState() {
        objects = new ArrayList<MarkupObject>();
        redoStack = new ArrayList<MarkupAction>();
        undoStack = new ArrayList<MarkupAction>();

        setBackgroundColor(Color.TRANSPARENT);

        configureTool(MarkupToolType.SOLID, Color.WHITE, 3.0f);
    }

    private boolean isBlurTool() {
        return (toolType == MarkupToolType.BLUR);
    }

    private void moveObject(float x, float y, boolean commit) {
        if ((this.selectedObject != null) && this.selectedObject.type.isShape()) {
            // The delta is applied to the state at touch-down, so each move event replaces the
            // copy rather than adding to it.
            final MarkupObject currentObject = pendingAction.previousObject;  // use initial state of object
            final float dX = x - downPoint.x;
            final float dY = y - downPoint.y;

            // Drags under 5 pixels on both axes count as a tap: a drag of (3, 4) restores the
            // original object on release, records no action, and leaves the shape selected.
            if (Math.max(Math.abs(dX), Math.abs(dY)) >= 5.0f) {
                final MarkupObject object = currentObject.move(dX, dY);
                object.selected = true;

                replaceObject(selectedObject, object);

                invalidate();

                if (commit) {
                    recordAction(new MarkupAction(pendingAction.operation, object, pendingAction.previousObject));

                    pendingAction = null;
                }
            }
            else if (commit) {
                if (selectedObject != null) {
                    replaceObject(selectedObject, currentObject);
                    selectObject(currentObject);
                }

                pendingAction = null;

                invalidate();
            }
        }
    }

    private void notifyUndoRedoChanged() {
        if (undoRedoListener != null) {
            undoRedoListener.onStateChanged();
        }
    }

    // NOTE: MUST REFRESH /AFTER/ ALL PATHS ARE ADDED
    private void refreshDisplayBitmap() {
        if ((representativeBitmap != null) && (clipRect != null)) {
            if ((displayBitmap != null) && !displayBitmap.isRecycled()) {
                // The previous display copy is recycled before it is replaced, since a new copy is
                // made each time.
                displayBitmap.recycle();
            }

            displayBitmap = BitmapUtils.cropRegion(representativeBitmap, 0, 0, representativeBitmap.getWidth(), representativeBitmap.getHeight());

            renderPaths(displayBitmap);

            invalidate();
        }
    }

    /**
     * Any new action invalidates redo history.
     */
    private void recordAction(MarkupAction action) {
        redoStack.clear();
        undoStack.add(action);

        RtLogger.debug("PhotoEditor", "~~~~~~~~~~ ACTION " + action.operation + " object=" + action.object.type);
    }

    /**
     * Keeps the list position so that drawing order and hit-test order don't change, and carries
     * the selection over to the replacement.
     */
    private void replaceObject(MarkupObject oldListener, MarkupObject newListener) {
        int position = objects.indexOf(oldListener);

        objects.set(position, newListener);

        if ((oldListener != null) && oldListener.selected) {
            selectObject(newListener);
        }
    }

    private void resizeObject(float x, float y, boolean commit) {
        if ((this.selectedObject != null) && this.selectedObject.type.isShape()) {
            // Dragging down 10 pixels since the last event calls resize(10) on the current object,
            // so the steps add up over the drag.
            final float amount = y - lastPoint.y;
            final MarkupObject object = selectedObject.resize(amount);

            replaceObject(selectedObject, object);
            selectObject(object);

            if (commit) {
                recordAction(new MarkupAction(pendingAction.operation, object, pendingAction.previousObject));

                pendingAction = null;
            }

            invalidate();
        }
    }

    private void restartBlurTool() {
        if (toolType == MarkupToolType.BLUR) {
            // Reconfiguring rebuilds the paint and blur shader from the current strokes while
            // keeping the color and width.
            configureTool(MarkupToolType.BLUR, paint.getColor(), paint.getStrokeWidth());
        }
    }

    private void rotateObject(float x, float y, boolean commit) {
        if ((this.selectedObject != null) && this.selectedObject.type.isShape()) {
            MarkupObject initialObject = pendingAction.previousObject;

            // Uses the total vertical drag divided by 5 against the initial state: 50 pixels down
            // gives rotate(10).
            float amount = y - downPoint.y;

            final MarkupObject rotatedObject = initialObject.rotate(amount / 5.0f);

            replaceObject(this.selectedObject, rotatedObject);
            selectObject(rotatedObject);

            invalidate();

            if (commit) {
                recordAction(new MarkupAction(pendingAction.operation, rotatedObject, pendingAction.previousObject));

                pendingAction = null;
            }
        }
    }

    private boolean startGesture(float x, float y) {
        lastPoint = downPoint = new PointF(x, y);
        // A fresh Path is made on every touch-down; for shape tools it stays empty and onDraw
        // draws nothing visible from it.
        currentPath = new Path();

        if (toolType.isPen()) {
            currentPath.moveTo(x, y);

            // For pen tools the pending ADD wraps currentPath, so the strokes added by
            // continueGesture belong to that object.
            pendingAction = new MarkupAction(MarkupOperation.ADD, new PathObject(currentPath, paint), null);
        }
        else {
            if (selectedObject != null) {
                // The handles of the selected shape are tested before other objects, so a handle
                // wins over anything beneath it. RESIZE and ROTATE keep the original as
                // previousObject and a move(0, 0) copy as the working object.
                final MarkupObject.ObjectPart part = selectedObject.hitTest(x, y);

                if (part == ObjectPart.RESIZE) {
                    pendingAction = new MarkupAction(MarkupOperation.RESIZE, selectedObject.move(0.0f, 0.0f), selectedObject);

                    return true;
                }
                else if (part == ObjectPart.ROTATE) {
                    pendingAction = new MarkupAction(MarkupOperation.ROTATE, selectedObject.move(0.0f, 0.0f), selectedObject);

                    return true;
                }
            }

            MarkupObject object = findObjectAt(x, y);

            if (object == null) {
                // An empty spot creates a new 5-pixel shape, a square for SQUARE and otherwise a
                // circle, which the rest of the drag resizes.
                ShapeObject shapeObject = (toolType == MarkupToolType.SQUARE) ? addSquare(x, y, 5.0f) : addCircle(x, y, 5.0f);

                pendingAction = new MarkupAction(MarkupOperation.ADD, shapeObject, null);
            }
            else {
                selectObject(object);

                if (selectedObject.type.isShape()) {
                    pendingAction = new MarkupAction(MarkupOperation.MOVE, selectedObject.move(0.0f, 0.0f), selectedObject);
                }
            }
        }

        return true;
    }

    private void selectObject(MarkupObject object) {
        for (MarkupObject obj : objects) {
            // Marks only the given object; passing null clears every mark.
            obj.selected = (obj == object);
        }

        // Only shape objects become selectedObject, so paths are never moved, resized or rotated.
        selectedObject = (object instanceof ShapeObject) ? object : null;
    }

    private void updateBlurShader() {
        // The blur source is a copy of the high-resolution image with the current strokes drawn
        // in, so blurring over a stroke also softens it. It needs hiResBitmap and clipRect to be
        // set.
        Bitmap scratch = BitmapUtils.cropRegion(hiResBitmap, 0, 0, hiResBitmap.getWidth(), hiResBitmap.getHeight());

        renderPaths(scratch);

        final BlurFilter effect = new BlurFilter(25);

        Bitmap scratch2 = effect.process(scratch, getContext());

        scratch.recycle();

        scratch = fitToClip(scratch2);

        scratch2.recycle();

        // REPEAT tiling is chosen for the areas outside the scratch bitmap, and it is the
        // fitToClip alignment that makes strokes sample the blur at the pixels under them.
        BitmapShader blurShader = new BitmapShader(scratch, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        paint.setShader(blurShader);
    }

}
