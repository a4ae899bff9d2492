package com.altarel.IMP.activity.photocollageeditor;

import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Scroller;

import com.altarel.IMP.activity.photocollageeditor.PhotoCollageCellView.DrawMode;
import com.altarel.IMP.ui.view.OnActionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A view that implements a photo collage.
 * <p>
 * This view holds a background border, a number of cell views and an overlay view.
 * The border, cells and overlays are supplied by a data source; a delegate receives notifications
 * about drag, pan and zoom operations on the cells.
 * <p>
 * Use the {@link #setDataSource(CollageDataSource)} method to supply the collage data source, and the {@link #setDelegate(CollageDelegate)} method to
 * supply the collage delegate.
 * <p>
 * Once the data source and delegate are in place, a {@link #reloadCollage()} request will cause the collage view to reload
 * all of the data related to the collage.
 */
public final class PhotoCollageView extends ViewGroup implements View.OnDragListener, OnActionListener, PhotoCollageCellView.SmartCropListener {

	private BorderPreviewView background;
	private PhotoCollageCellView[] cellViews;
	private PhotoCollageOverlayEditorView overlay;
	private PhotoCollageLayout layout;
	private CollageDataSource dataSource;
	private CollageDelegate delegate;
	private int dragSourceIndex = -1;
	private int dropIndex = -1;
	private int hoverIndex = -1;
	private ArrayList<View> dragTargets;
	private int interactionDepth = 0;
	private ValueAnimator animator;
	private Scroller scroller;
	/**
	 * {@code true} while the cells show their edit button.
	 */
	private boolean inEditPhotoMode = false;

	public interface CollageDelegate {
		/**
		 * Asks the delegate to handle a drop of the dragged cell onto a cell of the collage.
		 * @param collage  the source collage view
		 * @param sourceCellIndex  the index of the source collage cell that started the drag operation
		 * @param targetCellIndex  the index of the collage cell the data was dropped on
		 * @return {@code true} if the drop was accepted, or {@code false} if not
		 */
		public boolean onDragOverCell(PhotoCollageView collage, int sourceCellIndex, int targetCellIndex);

		/**
		 * Tells the delegate that a drag operation has started.
		 * @param collage  the source collage view
		 */
		public void onDragStarted(PhotoCollageView collage);

		/**
		 * Asks the delegate to handle a drop onto a view that is not a cell of the collage.
		 * @param collage  the source collage view
		 * @param sourceCellIndex  the index of the source collage cell that started the drag operation
		 * @param event  the incoming drag event
		 * @param view  the target drag view
		 * @return {@code true} if the drop was accepted, or {@code false} if not
		 */
		public boolean onDragEventOutside(PhotoCollageView collage, int sourceCellIndex, DragEvent event, View view);

		/**
		 * Tells the delegate that a drag operation has ended.
		 * @param collage  the source collage view
		 * @param sourceCellIndex  the index of the source collage cell that started the drag operation
		 * @param result  {@code true} if the drop was accepted, or {@code false} if it was not
		 */
		public void onDragEnded(PhotoCollageView collage, int sourceCellIndex, boolean result);

		/**
		 * Asks the delegate for the views outside the collage that should receive drag events.
		 * @param collage  the source collage view
		 * @return the views that take part in the drag operation, or {@code null} if there are none
		 */
		public List<View> getDragTargets(PhotoCollageView collage);

		/**
		 * Tells the delegate that the first of the cells' smart crop operations has started.
		 */
		public void onInteractionStarted();

		/**
		 * Tells the delegate that the last running smart crop operation has ended.
		 */
		public void onInteractionEnded();
		
		/**
		 * Tells the delegate that the zoom factor
		 * has been changed.
		 * @param collage  the collage view
		 * @param viewIndex  the index of the zoomed cell
		 * @param newZoom  the new zoom factor
		 */
		public void onCellZoomed(PhotoCollageView collage, int viewIndex, float newZoom);
		
		/**
		 * Tells the delegate that the pan position
		 * has been changed.
		 * @param collage  the collage view
		 * @param viewIndex  the index of the panned cell
		 * @param newX  the new horizontal center
		 * @param newY  the new vertical center
		 */
		public void onCellPanned(PhotoCollageView collage, int viewIndex, float newX, float newY);
	}

	/**
	 * The data source that is used in conjunction with a collage delegate to supply data for the collage view.
	 */
	public interface CollageDataSource {
		/**
		 * Asks the data source for a border object to be used for the background border/stroke of the collage.
		 * @param  collage  the collage view requesting the border
		 * @return the border of the collage
		 */
		public PhotoCollageBorder createBorder(PhotoCollageView collage);

		/**
		 * Asks the data source for the amount space that should surround the contents of each cell of the collage.
		 * @param  collage  the collage view requesting the spacing amount
		 * @return the spacing amount
		 */
		public float getSpacing(PhotoCollageView collage);
		
		/**
		 * Asks the data source for the corner radius of the collage cells.
		 * @param  collage  the collage view requesting the corner radius
		 * @return the corner radius
		 */
		public float getCornerRadius(PhotoCollageView collage);

		/**
		 * Asks the data source for the number of cells that make up the collage.
		 * @param  collage  the collage view requesting the number of cells
		 * @return the number of cells that make up the collage
		 */
		public int getCellCount(PhotoCollageView collage);

		/**
		 * Asks the data source for the collage cell object at a specific index in the collage view stack.
		 * @param  collage  the collage view requesting the cell
		 * @param  index  the requested cell index
		 * @return the required cell object
		 */
		public PhotoCollageCell createCell(PhotoCollageView collage, int index);

		/**
		 * Asks the data source for a list of overlay objects to be rendered in the collage.
		 * @param  collage  the collage view requesting the list
		 * @return the list of overlay objects
		 */
		public List<PhotoCollageOverlay> createOverlays(PhotoCollageView collage);

	}

	public PhotoCollageView(Context context) {
		this(context, null);
	}

	public PhotoCollageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PhotoCollageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		background = new BorderPreviewView(context);
		addView(background, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// fixed pool of cell views; only the first cells of a loaded collage are shown
		cellViews = new PhotoCollageCellView[9];
		for (int i = 0; i < cellViews.length; i++) {
			PhotoCollageCellView view = new PhotoCollageCellView(context);
			view.setBackgroundColor(0);
			view.setOnDragListener(this);
			view.setVisibility(View.GONE);
			view.setSmartCropListener(this);
			addView(view);
			view.setShowEditButton(false);
			cellViews[i] = view;
		}

		overlay = new PhotoCollageOverlayEditorView(context);
		addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Set whether we are in edit mode or not.
	 * @param isOn  true if on, false otherwise
	 */
	public void setInEditPhotoMode(boolean isOn) {
		if (inEditPhotoMode != isOn) {
			this.inEditPhotoMode = isOn;

			for (PhotoCollageCellView collageCellView : this.cellViews) {
				collageCellView.setShowEditButton(this.inEditPhotoMode);
			}
		}
	}

	/**
	 * Returns a value indicating whether we are in edit mode.
	 * @return  true if in edit mode, false otherwise
	 */
	public boolean isInEditPhotoMode() {
		return this.inEditPhotoMode;
	}

	/**
	 * Reloads the border of the collage from the data source.
	 */
	public void refreshBorder() {
		if (dataSource != null && layout != null) {
			PhotoCollageBorder oldBorder = layout.getBorder();
			PhotoCollageBorder border = new PhotoCollageBorder(dataSource.createBorder(this));
			layout.setBorder(border);
			background.setBorder(border);
			// A layout pass is requested only when the border width changes. Other border changes
			// are handled by the background view itself.
			if (oldBorder.getWidth() != border.getWidth()) {
				requestLayout();
			}
		}
	}

	/**
	 * Reloads the corner radius of the cells from the data source.
	 */
	public void updateCornerRadii() {
		if (dataSource != null && layout != null) {
			float cornerRadius = dataSource.getCornerRadius(this);
			// The corner radius is stored in the layout. onLayout reads it back to set
			// each cell's radius.
			layout.setCornerRadius(cornerRadius);
			for (PhotoCollageCellView collageCellView : cellViews) {
				// Radii are in collage units and are scaled by the collage width. For example,
				// 0.02 on a 500 px collage gives 10 px, rounded up.
				collageCellView.setCornerRadius(CollageRenderUtils.ceilScaled(cornerRadius, getScaleFactor()));
			}
		}
	}

	/**
	 * Sets the data source for the collage view.
	 * @param dataSource  the collage data source
	 */
	public void setDataSource(CollageDataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * Sets the delegate for the collage view.
	 * @param delegate  the collage delegate
	 */
	public void setDelegate(CollageDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Gets the collage data source.
	 * @return  the collage data source
	 */
	public CollageDataSource getDataSource() {
		return dataSource;
	}

	/**
	 * Gets the collage delegate.
	 * @return  the collage delegate
	 */
	public CollageDelegate getDelegate() {
		return delegate;
	}

	/**
	 * Reloads all of the data for the collage.
	 */
	public void reloadCollage() {

		// Every pooled view is reset before reloading, so cells left over from a larger collage do
		// not stay visible or keep loading images.
		for (int i = 0; i < cellViews.length; i++) {
			cellViews[i].setVisibility(View.GONE);
			cellViews[i].cancelImageRequest();
			cellViews[i].setCornerRadius(0);
			cellViews[i].setCell(null);
		}

		layout = null;
		background.setBorder(null);
		overlay.setLayout(null);

		int count = dataSource != null ? dataSource.getCellCount(this) : 0;
		// With no data source or no cells, the layout stays null. The getters then return null or
		// -1, and onMeasure sizes the view to its padding only.
		if (count == 0) {
			// forces UI to reflect emptiness when asked to load an empty collage 
			requestLayout();
			return;
		}

		float spacing = dataSource.getSpacing(this);
		PhotoCollageBorder border = new PhotoCollageBorder(dataSource.createBorder(this));
		float cornerRadius = dataSource.getCornerRadius(this); 

		ArrayList<PhotoCollageCell> cells = new ArrayList<PhotoCollageCell>(count);
		for (int i = 0; i < count; i++) {
			cells.add(dataSource.createCell(this, i));
		}

		layout = new PhotoCollageLayout(cells, spacing);
		layout.setBorder(border);
		layout.setCornerRadius(cornerRadius);
		background.setBorder(border);

		List<PhotoCollageOverlay> overlays = dataSource.createOverlays(this);
		if (overlays != null) {
			OverlayList list = new OverlayList(overlays);
			overlay.setLayout(list);
		}

		for (int i = 0; i < count; i++) {
			PhotoCollageCellView view = cellViews[i];

			// The tag stores the cell index. It is read back for hit testing and drops.
			view.setTag(Integer.valueOf(i));
			view.setCell(layout.getCell(i));
			// The corner radius is scaled by the current collage width, which can be 0 before the
			// first layout. onLayout sets it again with the measured width.
			view.setCornerRadius(CollageRenderUtils.ceilScaled(cornerRadius, getScaleFactor()));
			view.setDrawMode(DrawMode.NORMAL);
			view.setVisibility(View.VISIBLE);
		}

		requestLayout();
	}

	/**
	 * Requests smart crop for all of the cells.
	 */
	/**
	 * Lets go of the collage: the cells stop loading and hide, and the border and overlays are
	 * dropped until the next reloadCollage.
	 */
	public void unloadCollage() {
		for (int i = 0; i < cellViews.length; i++) {
			cellViews[i].setVisibility(View.GONE);
			cellViews[i].cancelImageRequest();
			cellViews[i].setCell(null);
		}

		layout = null;
		background.setBorder(null);
		overlay.setLayout(null);
		requestLayout();
	}

	public void refreshCells() {
		for (PhotoCollageCellView collageCellView : cellViews) {
			collageCellView.requestSmartCrop();
		}
	}

	/**
	 * Toggles edit mode.
	 */
	public void toggleEditMode() {
		this.inEditPhotoMode = !this.inEditPhotoMode;

		for (PhotoCollageCellView collageCellView : this.cellViews) {
			collageCellView.setShowEditButton(this.inEditPhotoMode);
		}
	}

	/**
	 * Reloads data for one of the collage cells.
	 * @param index  the index of the collage cell to reload
	 */
	public void refreshCell(int index) {
		if (dataSource != null) {
			PhotoCollageCell source = dataSource.createCell(this, index);
			// This assumes a collage is loaded. With no layout, this line fails.
			PhotoCollageCell target = layout.getCell(index);
			// The layout's own cell object is updated in place, so the view and the layout keep
			// sharing the same instance.
			target.copyFrom(source);
			getCellView(index).setCell(target);
		}
	}

	/**
	 * Resets the zoom and pan of the specified cell if it is zoomed,
	 * and informs the delegate.
	 * @param index  the index of the collage cell to reset
	 * @return  true, if the cell was reset.
	 */
	public boolean resetCell(int index) {
		View cView = getCellView(index);
		// A zoom within 0.001 of 1 counts as not zoomed. This avoids resetting and notifying the
		// delegate because of float drift.
		if ((cView != null) && (Math.abs(getCellView(index).getZoomFactor() - 1.0f) > 0.001)) {
			PhotoCollageCellView cellView = (PhotoCollageCellView)cView;
			cellView.resetZoom(true);
			PhotoCollageCell src = layout.getCell(index);
			PhotoCollageCell cell = cellView.getCell();
			// The view's cell and the layout's cell are kept in step by copying zoom and center
			// back after each view change. The delegate is then notified with the layout's values.
			src.zoom =cell.zoom;
			src.centerX = cell.centerX;
			src.centerY = cell.centerY;
			//notify delegate
			if (delegate != null) {
				delegate.onCellZoomed(this, index, src.zoom);
				delegate.onCellPanned(this, index, src.centerX, src.centerY);
			}
			return true;
		}
		return false;
	}

	/**
	 * Cancels any running animations.
	 */
	public void cancelAnimations() {
		if (animator != null) {
			animator.cancel();
			animator = null;
		}

		if (scroller != null) {
			scroller.forceFinished(true);
			scroller = null;
		}
	}

	/**
	 * Computes the index of the collage cell at the specified screen coordinates.
	 * @param x  the screen x-coordinate
	 * @param y  the screen y-coordinate
	 * @return  the index of the collage cell that contains the coordinates, or {@code -1} if one does not exist at the coordinates
	 */
	public int cellIndexAt(int x, int y) {
		if (layout != null) {
			int[] loc = new int[2];
			// Each cell's hit area is widened by half the border width, rounded up, on its left
			// and top edges. With a 5 px border the area grows by 3 px, so touches on the border
			// between cells still hit a cell.
			float dx = layout.getBorder().getWidth() / 2.0f;
			int bw = (int)Math.ceil(dx);

			for (int i = 0; i < cellViews.length; i++) {
				View cell = cellViews[i];
				if (cell.getVisibility() != View.VISIBLE) {
					continue;
				}
				cell.getLocationOnScreen(loc);
				int l = loc[0] - bw;
				int t = loc[1] - bw;
				int r = l + cell.getWidth() + bw;
				int b = t + cell.getHeight() + bw;

				if (x >= l && x < r && y >= t && y < b) {
					// The tag holds the cell index set in reloadCollage. Only the visible pooled
					// views are checked, so hidden views do not match.
					return (int)cell.getTag();
				}
			}
		}
		return -1;
	}

	public int indexOfCell(PhotoCollageCellView cellView) {
		if (layout != null) {
			// The tag is set only for cells shown by reloadCollage. The index is trusted whenever
			// a layout exists.
			return (int)cellView.getTag();
		}
		return -1;
	}

	/** 
	 * returns the {@link PhotoCollageCellView} at a
	 * particular index. If no collage is loaded, then null is
	 * returned.
	 * @param index  the index of the collage cell
	 * @return  the cell view, or {@code null}
	 */
	public PhotoCollageCellView getCellView(int index) {
		if (layout != null) {
			// There is no range check. The index must lie within the loaded cell count, and it can
			// never exceed the pool of 9.
			return cellViews[index];
		}

		return null;
	}

	/**
	 * Pans the contents of the specified collage cell.
	 * @param index  the index of the collage cell to pan

	 * @param dx  the horizontal displacement
	 * @param dy  the vertical displacement
	 * @return  {@code true} if the contents of the cell could be panned, or {@code false} if they could not be
	 */
	public boolean panCell(int index, float dx, float dy) {
		PhotoCollageCellView cellView = getCellView(index);
		boolean res = false;
		if (cellView != null) {
			// The layout and the delegate are updated even when panTo returns false. This covers a
			// pan that was clamped at the edge.
			res = cellView.panTo(cellView.getPanPositionX() + dx, cellView.getPanPositionY() + dy);
			PhotoCollageCell src = layout.getCell(index);
			PhotoCollageCell cell = cellView.getCell();
			src.centerX = cell.centerX;
			src.centerY = cell.centerY;

			if (delegate != null) {
				delegate.onCellPanned(this, index, src.centerX, src.centerY);
			}
		}
		return res;
	}

	/**
	 * Zooms the contents of the specified collage cell.
	 * @param index  the index of the collage cell to zoom
	 * @param scaleFactor  the multiplication factor to apply to the existing zoom level
	 * @param x  the x-coordinate used for preserving the display position of the collage cell contents at the zoom boundry
	 * @param y  the y-coordinate used for preserving the display position of the collage cell contents at the zoom boundary
	 * @return  {@code true} if the contents of the cell could be zoomed, or {@code false} if they could not
	 */
	public boolean zoomCell(int index, float scaleFactor, float x, float y) {
		PhotoCollageCellView cellView = getCellView(index);
		if (cellView != null) {
			cellView.setZoom(cellView.getZoomFactor() * scaleFactor, x, y, false);
			PhotoCollageCell src = layout.getCell(index);
			PhotoCollageCell cell = cellView.getCell();
			src.zoom = cell.zoom;
			src.centerX = cell.centerX;
			src.centerY = cell.centerY;
			
			if (delegate != null) {
				delegate.onCellZoomed(this, index, src.zoom);
				delegate.onCellPanned(this, index, src.centerX, src.centerY);
			}
			
			return true;
		}
		return false;
	}

	/**
	 * Initiates dragging of the specified collage cell.
	 * @param index  the index of the collage cell to drag
	 * @param startingEvent  the motion event that may have initiated the drag process
	 */
	public void beginCellDrag(int index, MotionEvent startingEvent) {
		if (delegate == null) {
			return;
		}
		delegate.onDragStarted(this);
		List<View> targets = delegate.getDragTargets(this);
		// The list is copied so that the same views get their drag listener cleared at drag end,
		// even if the delegate's list changes in between.
		dragTargets = targets != null ? new ArrayList<View>(targets) : new ArrayList<View>(0);

		for (View v : dragTargets) {
			v.setOnDragListener(this);
		}

		PhotoCollageCellView cell = getCellView(index);
		int tx = 0;
		int ty = 0;

		if (startingEvent != null) {
			int[] loc = new int[2];
			cell.getLocationOnScreen(loc);
			int cx = loc[0] + (cell.getWidth() / 2);
			int cy = loc[1] + (cell.getHeight() / 2);
			// The touch offset from the cell's center lets the drag shadow stay where the finger
			// grabbed the cell.
			tx = (int)startingEvent.getRawX() - cx;
			ty = (int)startingEvent.getRawY() - cy;
		}

		ClipData cd = ClipData.newPlainText("", "");
		View.DragShadowBuilder sb = new CollageDragShadowBuilder(this, layout, index, tx, ty);

		// The source and drop indices are set before startDrag because drag events can arrive
		// during that call. A dragSourceIndex other than -1 marks that a drag from this view is in
		// progress.
		dragSourceIndex = index;
		dropIndex = index;

		// The source cell is drawn empty while its content travels as the drag shadow.
		// ACTION_DRAG_ENDED restores it to normal.
		cell.setDrawMode(DrawMode.EMPTY);
		startDrag(cd, sb, null, 0);

		performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	}

	private float getScaleFactor() {
		// Without a layout the factor is 1. Otherwise, collage coordinates are scaled by the
		// collage width in pixels.
		float scaleFactor = 1;
		if (layout != null) {
			scaleFactor = getCollageWidth();
		}
		return scaleFactor;
	}

	/**
	 * Returns the width of the collage frame.
	 * @return the width of the collage frame
	 */
	public int getCollageWidth() {
		return Math.max(getWidth() - getPaddingLeft() - getPaddingRight(), 0);
	}

	/**
	 * Returns the height of the collage frame.
	 * @return the height of the collage frame
	 */
	public int getCollageHeight() {
		return Math.max(getHeight() - getPaddingTop() - getPaddingBottom(), 0);
	}

	public int getCellCount() {
		// This is the size of the pool, not the number of cells loaded.
		return cellViews.length;
	}

	@Override
	public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
		super.onInitializeAccessibilityEvent(event);
		event.setClassName(PhotoCollageView.class.getName());
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);
		info.setClassName(PhotoCollageView.class.getName());
	}

	@Override
	protected void onDetachedFromWindow() {
		// Animations are stopped so that the fling listener does not keep panning a view that has
		// been detached.
		cancelAnimations();
		super.onDetachedFromWindow();
	}

	@Override
	public void onCropStarted() {
		// The counter nests overlapping smart crops from several cells. The delegate hears only
		// the first start and the last end, so every onCropStarted needs a matching
		// onCropComplete. The delegate must be set before any crop begins.
		if (++interactionDepth == 1) {
			delegate.onInteractionStarted();
		}
	}

	@Override
	public void onCropComplete() {
		if (--interactionDepth == 0) {
			delegate.onInteractionEnded();
		}
	}

	@Override
	public void cancelImageLoading() {
		// Pending image loads for every pooled cell are cancelled, including hidden ones.
		for (PhotoCollageCellView collageCellView : cellViews) {
			collageCellView.cancelImageRequest();
		}
	}

	public int cellIndexAt(MotionEvent event) {
		return cellIndexAt((int)event.getRawX(), (int)event.getRawY());
	}

	private int dragIndexAt(DragEvent event, View target) {
		int[] loc = new int[2];
		target.getLocationOnScreen(loc);

		int dx = (int)event.getX() + loc[0];
		int dy = (int)event.getY() + loc[1];

		return cellIndexAt(dx, dy);
	}

	public boolean flingCell(final int index, float vx, float vy) {
		final PhotoCollageCellView cellView = getCellView(index);

		if (cellView != null) {

			final int maxX = (int)cellView.getMaxPanPositionX();
			final int maxY = (int)cellView.getMaxPanPositionY();

			// The scroller works in inverted coordinates, measured as distance from the maximum
			// pan position. The update listener converts each step back with maxX - currX before
			// panning. Both conversions must stay in step.
			int currX = (int)(maxX - cellView.getPanPositionX());
			int currY = (int)(maxY - cellView.getPanPositionY());

			cancelAnimations();
			scroller = new Scroller(getContext(), null, true);
			// Only half of the fling velocity is passed on, which damps the fling.
			int velocityX = (int)(vx / 2);
			int velocityY = (int)(vy / 2);
			scroller.fling(currX, currY, velocityX, velocityY, 0, maxX, 0, maxY);

			animator = ValueAnimator.ofFloat(0, 1);
			// The animator serves only as a frame clock. The update listener cancels it as soon as
			// the scroller finishes, so this duration is only a ceiling.
			animator.setDuration(5000); // upper bound for the fling animation
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					// Each frame copies the pan result into the layout's cell and informs the
					// delegate, so layout data stays in sync during the fling.
					if (!scroller.isFinished()) {
						scroller.computeScrollOffset();
						float dx = maxX - scroller.getCurrX();
						float dy = maxY - scroller.getCurrY();

						cellView.panTo(dx, dy);

						PhotoCollageCell source = layout.getCell(index);
						PhotoCollageCell target = cellView.getCell();
						source.centerX = target.centerX;
						source.centerY = target.centerY;

						if (delegate != null) {
							delegate.onCellPanned(PhotoCollageView.this, index, source.centerX, source.centerY);
						}
					}
					else {
						// This clears the shared fields. A second fling cancels the earlier
						// animator before replacing them, so only one listener uses them.
						animator.cancel();
						animator = null;
						scroller = null;
					}
				}
			});
			animator.start();

			return true;
		}

		return false;
	}

	@Override
	public boolean shouldDelayChildPressedState() {
		return false;
	}

	@Override
	public boolean onDrag(View view, DragEvent event) {
		switch (event.getAction()) {
		case DragEvent.ACTION_DRAG_ENDED:
			// The hover highlight is cleared first, in case the drag ended without an EXITED
			// event.
			if (hoverIndex != -1) {
				getCellView(hoverIndex).setDrawMode(DrawMode.NORMAL);
				hoverIndex = -1;
			}

			// The end is handled only for drags that this view started. Every listening view
			// receives ACTION_DRAG_ENDED, but the -1 reset makes the cleanup run once.
			if (dragSourceIndex != -1) {
				boolean result = event.getResult();
				for (View v : dragTargets) {
					v.setOnDragListener(null);
				}

				delegate.onDragEnded(this, dragSourceIndex, result);
				getCellView(dropIndex).setDrawMode(DrawMode.NORMAL);
				dragTargets = null;
				dropIndex = -1;
				dragSourceIndex = -1;
			}
			return true;
		case DragEvent.ACTION_DRAG_STARTED:
			return true;
		case DragEvent.ACTION_DRAG_ENTERED:
			int index2 = dragIndexAt(event, view);
			// The cell that started the drag is never highlighted as a drop target.
			if (index2 != dropIndex) {
				hoverIndex = index2;

				if (hoverIndex != -1) {
					getCellView(hoverIndex).setDrawMode(DrawMode.DROP_TARGET);
				}
			}
			return true;
		case DragEvent.ACTION_DRAG_LOCATION:
			return true;
		case DragEvent.ACTION_DRAG_EXITED:
			if (hoverIndex != -1) {
				getCellView(hoverIndex).setDrawMode(DrawMode.NORMAL);
			}
			return true;
		case DragEvent.ACTION_DROP:
			// Drops on cells go to onDragOverCell. Drops on outside targets registered in
			// beginCellDrag go to onDragEventOutside.
			if (view instanceof PhotoCollageCellView) {
				PhotoCollageCellView cellView = (PhotoCollageCellView)view;
				int index = indexOfCell(cellView);
				return delegate.onDragOverCell(this, dragSourceIndex, index);
			}
			else {
				return delegate.onDragEventOutside(this, dragSourceIndex, event, view);
			}
		default:
			break;
		}

		return false;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (layout != null) {
			int left = getPaddingLeft();
			int top = getPaddingTop();
			int cr = left + background.getMeasuredWidth();
			int cb = top + background.getMeasuredHeight();
			background.layout(left, top, cr, cb);

			cr = left + overlay.getMeasuredWidth();
			cb = top + overlay.getMeasuredHeight();
			overlay.layout(left, top, cr, cb);

			float cornerRadius = layout.getCornerRadius();
			float scaleFactor = getScaleFactor();
			RectF rect = new RectF();

			for (int i = 0; i < cellViews.length; i++) {
				PhotoCollageCellView cellView = cellViews[i];

				if (cellView.getVisibility() == View.VISIBLE) {
					int w = cellView.getMeasuredWidth();
					int h = cellView.getMeasuredHeight();

					layout.computeCellRect(i, rect);
					CollageRenderUtils.scaleRect(rect, scaleFactor);
					// Cell positions are offset by the padding so that they line up with the
					// background and overlay, which are laid out at the padding origin.
					int cl = (int)rect.left + left;
					int ct = (int)rect.top + top;
					int cr2 = cl + w;
					int cb2 = ct + h;
					cellView.layout(cl, ct, cr2, cb2);
					float cr1 = CollageRenderUtils.ceilScaled(cornerRadius, scaleFactor);
					cellView.setCornerRadius(cr1);
				}
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int collageWidth = 0;
		int collageHeight = 0;
		int childState = 0;

		if (layout != null) {
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);

			int widthSize;
			if (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST) {
				widthSize = Math.max(MeasureSpec.getSize(widthMeasureSpec), getSuggestedMinimumWidth());
			}
			else {
				widthSize = getSuggestedMinimumWidth();
			}

			int heightSize;
			if (heightMode == MeasureSpec.EXACTLY || heightMode == MeasureSpec.AT_MOST) {
				heightSize = Math.max(MeasureSpec.getSize(heightMeasureSpec), getSuggestedMinimumHeight());
			}
			else {
				heightSize = getSuggestedMinimumHeight();
			}

			float contentWidth = Math.max(widthSize - getPaddingLeft() - getPaddingRight(), 0);
			float contentHeight = Math.max(heightSize - getPaddingTop() - getPaddingBottom(), 0);
			// the collage height is derived from its width
			float boundWidth = contentWidth;
			// The layout's spacing value is used here as the height-to-width ratio, so a spacing
			// of 0.75 on a width of 800 gives a bound height of 600.
			float boundHeight = contentWidth * layout.getSpacing();

			float scale3 = 0;
			// A zero width or height leaves its scale at 0, so the minimum is 0 and the collage
			// measures 0 by 0 instead of dividing by zero.
			if (boundWidth > 0) {
				scale3 = (float)contentWidth / boundWidth;
			}

			float scale4 = 0;
			if (boundHeight > 0) {
				scale4 = (float)contentHeight / boundHeight;
			}
			// The smaller scale keeps the collage inside both bounds. With an 800 by 500 content
			// area and a ratio of 0.75, scale4 is 500 / 600, about 0.83, so the collage measures
			// 666 by 500.
			float scale = Math.min(scale3, scale4);

			int finalWidth = (int)(boundWidth * scale);
			int finalHeight = (int)(boundHeight * scale);

			int childWidthSpec = MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY);
			int childHeightSpec = MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY);

			measureChild(background, childWidthSpec, childHeightSpec);
			childState = combineMeasuredStates(childState, background.getMeasuredState());

			childWidthSpec = MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY);
			childHeightSpec = MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY);
			measureChild(overlay, childWidthSpec, childHeightSpec);
			childState = combineMeasuredStates(childState, overlay.getMeasuredState());

			RectF rect = new RectF();

			for (int i = 0; i < cellViews.length; i++) {
				View view = cellViews[i];

				if (view.getVisibility() == View.VISIBLE) {
					layout.computeCellRect(i, rect);
					// Cell rects are scaled by the final width only, so the same factor applies on
					// both axes. This must match the factor used in onLayout, which is the collage
					// width after padding.
					CollageRenderUtils.scaleRect(rect, finalWidth);
					childWidthSpec = MeasureSpec.makeMeasureSpec((int)rect.width(), MeasureSpec.EXACTLY);
					childHeightSpec = MeasureSpec.makeMeasureSpec((int)rect.height(), MeasureSpec.EXACTLY);
					measureChild(view, childWidthSpec, childHeightSpec);
					childState = combineMeasuredStates(childState, view.getMeasuredState());
				}
			}

			collageWidth = finalWidth;
			collageHeight = finalHeight;
		}

		int collageWidth2 = collageWidth;
		int collageHeight2 = collageHeight;

		int totalWidth = collageWidth2 + getPaddingLeft() + getPaddingRight();
		totalWidth = Math.max(totalWidth, getSuggestedMinimumWidth());

		int totalHeight = collageHeight2 + getPaddingTop() + getPaddingBottom();
		totalHeight = Math.max(totalHeight, getSuggestedMinimumHeight());

		int measuredWidth = resolveSizeAndState(totalWidth, widthMeasureSpec, childState);
		// The child state is shifted so that height-too-small bits from the children land in the
		// height half of the measured state.
		int measuredHeight = resolveSizeAndState(totalHeight, heightMeasureSpec, childState << MEASURED_HEIGHT_STATE_SHIFT);

		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	@Override
	protected boolean checkLayoutParams(LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}
}
