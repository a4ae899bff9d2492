/*
 * Hosts a ListView that shows a DataSource's sections as one flat list, with an optional table
 * header view above it, a floating copy of the current section header, and a section index laid
 * out along the right edge. SectionedAdapter maps each flat list position to a section and a row,
 * and with a table header view it inserts a placeholder section 0 whose single row reserves the
 * header's height. onScroll uses the visible children to work out the scroll direction. It slides
 * the table header away or back by animating tableHeaderDeltaY, then picks the section that covers
 * contentTop and positions the sticky header, and onLayout applies these values. TableListView
 * feeds touches into a long-press drag state machine: scheduleDragStart, beginDrag, continueDrag,
 * then completeDrag or cancelDrag, and finally resetDrag. That machine reports to the
 * DragAndDropDelegate and draws the drag bitmap in dispatchDraw.
 */
package com.altarel.IMP.ui.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import bd.com.robi.mydrive.R;
import com.altarel.IMP.ui.application.DeviceClassifier;
import com.altarel.IMP.ui.viewcontroller.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * ListView-based container with table header view support,
 * floating sticky section header views and a section index
 * along the right edge.
 */
public final class TableView extends ViewGroup implements AbsListView.OnScrollListener,
        AbsListView.RecyclerListener {
    /**
     * Represents the scroll position of the visible content.
     */
    public static final class ScrollPosition {
        public int firstVisiblePosition;
        /**
         * Pixel top of the first visible child relative to the list. It is negative when that
         * child is partly scrolled off, and 0 when there are no children.
         */
        public int topOffset;
    }

    /**
     * Both fields keep their default of 0, so restoring this position jumps to the first item with
     * no offset.
     */
    public static final ScrollPosition NO_SCROLL_POSITION = new ScrollPosition();

    /**
     * A struct for passing an index entry.
     */
    public static final class IndexEntry {
        public String title;
        /**
         * buildIndexEntry uses this as a DataSource section index and shifts it by one when a
         * table header view is present.
         */
        public int position;
        /**
         * buildIndexEntry passes this as the row index within that section. A value of -1 or lower
         * selects the section's own start, that is, its header slot.
         */
        public int rowCount;
        public boolean isChapter;
    }

    /**
     * Base interface for providers of data to TableView. Similar
     * to ListAdapter, however, this interface provides support for
     * section headers and section index entries.
     */
    public interface DataSource {
        /**
         * Returns a View to act as the section header.
         *
         * @param section the 0-based index of the section
         * @param recycle a recyclable view
         * @param parent the parent ViewGroup
         * @return a View for the given section header
         */
        View getSectionHeaderView(int section, View recycle, ViewGroup parent);

        /**
         * Gives the data source the opportunity to perform
         * cleanup on the given view, to prepare for reuse.
         * @param view the view to be recycled
         */
        void prepareViewForReuse(View view);

        /**
         * Returns a row view for the given section and row index.
         * 
         * @param section the 0-based section index
         * @param row the 0-based row index
         * @param recycle a recyclable view
         * @param parent the parent ViewGroup
         * @return a View for the row
         */
        View getRowView(int section, int row, View recycle, ViewGroup parent);

        /**
         * Should return the number of view types supported by {@link #getRowView(int, int, View, ViewGroup)}.
         * 
         * @return the number of different view types supported by {@link #getRowView(int, int, View, ViewGroup)}
         */
        int getRowViewTypeCount();

        /**
         * Returns the view type for the row at the given section and row index that
         * will be passed to {@link #getRowView(int, int, View, ViewGroup)} method.
         *
         * @param section the 0-based index of the section
         * @param row the 0-based index of the row with the specified section
         * @return integer between 0 and <code>getRowViewTypeCount()</code> - 1 inclusive.
         */
        int getRowViewType(int section, int row);

        /**
         * Returns whether the specified section has a section header view.
         *
         * @param section the 0-based index of the section
         * @return true if the specified section has a section header view
         */
        boolean hasHeaderForSection(int section);
        /**
         * Should return the number of view types supported by {@link #getSectionHeaderView(int, View, ViewGroup)}.
         * 
         * @return the number of different view types supported by {@link #getSectionHeaderView(int, View, ViewGroup)}
         */
        int getSectionHeaderViewTypeCount();

        /**
         * Returns the view type for the section header at the given section index that
         * will be passed to {@link #getSectionHeaderView(int, View, ViewGroup)} method.
         *
         * @param section the 0-based index of the section
         * @return integer between 0 and <code>getSectionHeaderViewTypeCount()</code> - 1 inclusive.
         */
        int getSectionHeaderViewType(int section);

        /**
         * Returns the number of sections in the table view.
         *
         * @return the number of sections in the table view. Must not be negative.
         */
        int getNumberOfSections();

        /**
         * Returns the number of rows in the given section.
         *
         * @param section the 0-based index of the section
         * @return the number of rows in the given section. Must not be negative.
         */
        int getNumberOfRowsForSection(int section);

        /**
         * Returns null, or a list of section index entries which
         * corresponds to the sections in the view.
         *
         * @return null, or a list of section index entries
         */
        List<IndexEntry> getSectionIndexEntries();
    }

    /**
     * Listener interface which is used to notify clients of drag
     * and drop operations being performed with the table.
     */
    public interface DragAndDropDelegate {
        /**
         * Asks whether a drag operation should start for the touched item.
         * 
         * @param view this table view
         * @param flatPosition the flat index of the item
         * @param touchedView the view over which the user is dragging
         * @param point the raw X/Y coordinate
         * @return true to start, or false to cancel
         */
        boolean shouldStartDrag(TableView view, int flatPosition, View touchedView, PointF point);

        /**
         * Creates a bitmap which will be drawn during the drag, centered
         * on the touch point.
         * 
         * @param view this table view
         * @param flatPosition the flat index of the item
         * @param touchedView the view over which the user is dragging
         * @param point the raw X/Y coordinate
         * @return a bitmap, or null to cancel
         */
        Bitmap createDragImage(TableView view, int flatPosition, View touchedView, PointF point);

        /**
         * Informs us that the user is actively dragging.
         * 
         * @param view this table view
         * @param flatPosition the flat index of the item
         * @param touchedView the view over which the user is dragging
         * @param point the raw X/Y coordinate
         */
        void onDragMoved(TableView view, int flatPosition, View touchedView, PointF point);

        /**
         * Informs us that the user is scrolling with the drag.
         * 
         * @param view this table view
         * @param flatPosition the flat index of the item
         * @param touchedView the view over which the user is dragging
         * @param point the raw X/Y coordinate
         */
        void onDragScrolled(TableView view, int flatPosition, View touchedView, PointF point);

        /**
         * Informs us that the user has dropped the item somewhere.
         * 
         * @param view this table view
         * @param flatPosition the flat index of the item
         * @param touchedView the view over which the user is dragging
         * @param point the raw X/Y coordinate
         */
        void onDragDrop(TableView view, int flatPosition, View touchedView, PointF point);

        /**
         * Informs us that the user has cancelled the drag operation.
         * 
         * @param tableView this table view
         * @param point the raw X/Y coordinate
         */
        void onDragCancelled(TableView tableView, PointF point);
    }
    
    /**
     * Used by onScrollStateChanged so that the index stays visible for two seconds after scrolling
     * stops before it fades out.
     */
    private static final long SECTION_INDEX_FADE_DELAY_MS = 2000L;

    /**
     * DRAG_WILL_COMPLETE marks a drop or cancel that has already been reported to the delegate.
     * resetDrag then returns the state to DRAG_NONE and releases the bitmap.
     */
    private enum DragState {
        DRAG_NONE,
        DRAG_IN_PROGRESS,
        DRAG_WILL_COMPLETE
    }
    
    /**
     * Output of locateDragTarget: the child view under the touch, its flat adapter position, and
     * the raw screen point. A position of -1 means no target.
     */
    private static final class DragInfo {
        View target;
        int position;
        PointF point;

        public void reset() {
            this.target = null;
            this.position = -1;
            this.point = null;
        }

        /**
         * A target counts only when all three fields were set by a successful hit in
         * locateDragTarget.
         */
        public boolean hasDragTarget() {
            return (this.target != null && this.position != -1 && this.point != null);
        }
    }

    /**
     * A single instance is reused for each auto-scroll step. setScrollAmount must be called before
     * each post, because run reads the amount only when it executes on the list's queue.
     */
    private static final class ScrollRunnable implements Runnable {
        private TableListView listView;
        private int scrollAmount;
        public ScrollRunnable(TableListView listView) {
            this.listView = listView;
        }

        public void setScrollAmount(int amount) {
            this.scrollAmount = amount;
        }

        @Override
        public void run() {
            this.listView.smoothScrollBy(this.scrollAmount, 0);
        }
    }

    /**
     * ListView subclass which tracks touch movement and velocity
     * to show or hide the section index, and forwards touch events
     * to the drag and drop handling of the table view.
     */
    private final class TableListView extends ListView {
        /**
         * Velocities are in pixels per second, because computeCurrentVelocity is called with
         * FLICK_FLING_VELOCITY_THRESHOLD (1000) as its units value. The distance values are raw
         * pixels.
         */
        private static final int FLICK_FLING_VELOCITY_MIN_THRESHOLD = 9250;
        private static final int FLICK_MOVE_DISTANCE_MIN_THRESHOLD = 28;
        private static final int FLICK_MOVE_DISTANCE_THRESHOLD = 20;
        private static final int FLICK_FLING_VELOCITY_THRESHOLD = 1000;

        /**
         * Obtained lazily on the first touch event and recycled on ACTION_UP or ACTION_CANCEL, so
         * a new tracker is used for each gesture.
         */
        private VelocityTracker velocityTracker;
        private float previousY;
        private float currentY;
        /**
         * Y position at ACTION_DOWN. At ACTION_UP, the total travel measured from it decides
         * whether a flick shows the section index.
         */
        private float touchDownY;
        private float flingVelocity;
        /**
         * Down position used by onInterceptTouchEvent to cancel a pending drag once the finger
         * moves more than 28 px on either axis.
         */
        private PointF touchStart;
        private int maxFlingVelocity;

        public TableListView(Context context) {
            super(context);
            this.initTouchState(context);
        }

        private void recycleVelocityTracker() {
            if(this.velocityTracker != null) {
                this.velocityTracker.recycle();
                this.velocityTracker = null;
            }
        }

        private void ensureVelocityTracker() {
            if(this.velocityTracker == null) {
                this.velocityTracker = VelocityTracker.obtain();
            }
        }

        private void initTouchState(Context context) {
            // NaN means no gesture is in progress. ACTION_MOVE uses it to seed currentY when no
            // ACTION_DOWN was seen, for example when the list did not intercept the down event.
            this.previousY = Float.NaN;
            this.currentY = Float.NaN;
            this.touchStart = new PointF();
            ViewConfiguration config = ViewConfiguration.get(context);
            this.maxFlingVelocity = config.getScaledMaximumFlingVelocity();
        }

        /**
         * Links the visible row views into a doubly linked list
         * of previous and next rows, for use during drag operations.
         */
        private void linkRowViews() {
            // Every child is cast to MediaTileRow, so while drag and drop is enabled with a
            // delegate, each row view the data source returns must be a MediaTileRow, including
            // the table header placeholder. The first row's previous link and the last row's next
            // link are set to null.
            boolean needsDragLinking = (TableView.this.dragAndDropEnabled && TableView.this.dragAndDropDelegate != null);
            if(needsDragLinking) {
                int count = this.getChildCount();
                if(count == 0) {
                    return;
                }
                MediaTileRow previousView = (MediaTileRow) this.getChildAt(0);
                MediaTileRow currentView;
                previousView.setPreviousRow(null);
                previousView.setNextRow(null);
                for(int i = 1; i < count; i++) {
                    currentView = (MediaTileRow) this.getChildAt(i);
                    previousView.setNextRow(currentView);
                    currentView.setPreviousRow(previousView);
                    currentView.setNextRow(null);
                    previousView = currentView;
                }
            }
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Interception handles only the drag gesture. Without drag support, the decision is
            // left entirely to ListView.
            boolean retVal = true;
            if(TableView.this.dragAndDropEnabled && TableView.this.dragAndDropDelegate != null) {
                TableView.this.lastTouchEvent = ev;
                switch(ev.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        this.touchStart.x = ev.getX();
                        this.touchStart.y = ev.getY();
                        // Starts the long-press timer. beginDrag runs after 400 ms unless a move,
                        // up or cancel event stops it first.
                        TableView.this.scheduleDragStart();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float distanceX = Math.abs(ev.getX() - this.touchStart.x);
                        float distanceY = Math.abs(ev.getY() - this.touchStart.y);
                        // Moving more than 28 px before the timer fires counts as a scroll or
                        // flick, so the pending drag is dropped. If a drag has already started, it
                        // is reported as cancelled.
                        if(distanceX > FLICK_MOVE_DISTANCE_MIN_THRESHOLD || distanceY > FLICK_MOVE_DISTANCE_MIN_THRESHOLD) {
                            if(TableView.this.dragState == DragState.DRAG_IN_PROGRESS) {
                                TableView.this.cancelDrag(TableView.this.lastTouchEvent);
                                TableView.this.resetDrag();
                            }
                            else {
                                TableView.this.cancelDragStart();
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if(TableView.this.dragState == DragState.DRAG_IN_PROGRESS) {
                            TableView.this.cancelDrag(TableView.this.lastTouchEvent);
                            TableView.this.resetDrag();
                        }
                        else {
                            TableView.this.cancelDragStart();
                        }
                        break;
                }
                // beginDrag sets dragPending. If a drag began since the previous event, the state
                // is kept and the method returns true, so the list takes the gesture and later
                // events reach onTouchEvent.
                boolean wasDragPending = TableView.this.dragPending;
                if(!wasDragPending) {
                    TableView.this.dragState = DragState.DRAG_NONE;
                }
                TableView.this.dragPending = false;
                // When no drag is pending, ListView's own interception decides, so normal
                // scrolling still works.
                if(!wasDragPending && !super.onInterceptTouchEvent(ev)) {
                    retVal = false;
                }
            }
            else {
                retVal = super.onInterceptTouchEvent(ev);
            }
            return retVal;
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            boolean needsDragLinking = (TableView.this.dragAndDropEnabled && TableView.this.dragAndDropDelegate != null);
            // Skipped while a drag is in progress so that the row links and the cached screen
            // origin stay fixed for the gesture. The list is laid out at the table's origin, so
            // its screen location serves as the table's origin for drag coordinates.
            if(needsDragLinking && TableView.this.dragState != DragState.DRAG_IN_PROGRESS) {
                this.linkRowViews();
                // Cache our location on screen
                this.getLocationOnScreen(TableView.this.tableLocationOnScreen);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            boolean retVal = false;
            if(!this.isEnabled()) {
                return (isClickable() || isLongClickable());
            }
            TableView.this.lastTouchEvent = ev;
            // Every event goes into the tracker, including ACTION_UP, so the final velocity
            // includes the release point.
            this.ensureVelocityTracker();
            this.velocityTracker.addMovement(ev);
            switch(ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    this.currentY = ev.getY();
                    this.previousY = this.currentY;
                    this.touchDownY = this.currentY;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // With no prior ACTION_DOWN, seeding currentY here makes the first distanceY
                    // zero rather than NaN.
                    if(Float.isNaN(this.currentY)) {
                        this.currentY = ev.getY();
                    }
                    this.previousY = this.currentY;
                    this.currentY = ev.getY();
                    // Example: a finger moving 0.5 px per millisecond gives 500 px/s. That is
                    // below 1000, so any movement at that speed hides the index.
                    this.velocityTracker.computeCurrentVelocity(FLICK_FLING_VELOCITY_THRESHOLD, this.maxFlingVelocity);
                    float absVelocity = Math.abs(this.velocityTracker.getYVelocity());
                    float distanceY = this.currentY - this.previousY; 
                    // Slow movement, or moving against either end of the list, hides the section index
                    if((Math.abs(distanceY) > 0 && absVelocity < FLICK_FLING_VELOCITY_THRESHOLD) ||
                            (this.getFirstVisiblePosition() == 0 && distanceY > 0) ||
                            (this.getLastVisiblePosition() == (TableView.this.sectionAdapter.getCount() - 1) && distanceY < 0)) {
                        // Dragging the list down while it is already at the first item, or up
                        // while it is at the last item, also hides the index.
                        TableView.this.fadeSectionIndex(true, false);
                    }

                    // Each move updates the drag image and target. Returning true keeps ListView
                    // from also scrolling on this event.
                    if(TableView.this.dragState == DragState.DRAG_IN_PROGRESS) {
                        TableView.this.continueDrag(ev);
                        retVal = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if(this.velocityTracker != null) {
                        // The cap passed here is the scaled maximum fling velocity read from
                        // ViewConfiguration, so flingVelocity never exceeds it.
                        this.velocityTracker.computeCurrentVelocity(FLICK_FLING_VELOCITY_THRESHOLD, this.maxFlingVelocity);
                        this.flingVelocity = Math.abs(this.velocityTracker.getYVelocity());
                    }
                    else {
                        this.flingVelocity = 0;
                    }
                    // Example: down at y=600 and up at y=300 gives -300, which is upward travel.
                    // If the release speed is above 9250 px/s and the last item is not already
                    // visible, the index is shown.
                    float totalDistance = this.currentY - this.touchDownY;
                    // A fast flick away from the list ends shows the section index
                    if((Math.abs(totalDistance) > FLICK_MOVE_DISTANCE_THRESHOLD) &&
                            (this.flingVelocity > FLICK_FLING_VELOCITY_MIN_THRESHOLD) &&
                            !(this.getFirstVisiblePosition() == 0 && totalDistance > 0) &&
                            !(this.getLastVisiblePosition() == (TableView.this.sectionAdapter.getCount() - 1) && totalDistance < 0)) {
                        TableView.this.showSectionIndex(true);
                    }
                    // completeDrag moves the state to DRAG_WILL_COMPLETE. The fall-through below
                    // then skips cancelDrag, so the delegate gets exactly one drop and no cancel.
                    if(TableView.this.dragState == DragState.DRAG_IN_PROGRESS) {
                        TableView.this.completeDrag(ev);
                        retVal = true;
                    }
                    // Fall through to reset the state back
                case MotionEvent.ACTION_CANCEL:
                    // Clears per-gesture tracking for both up and cancel, so the next gesture
                    // starts from NaN.
                    recycleVelocityTracker();
                    this.currentY = Float.NaN;
                    this.previousY = Float.NaN;
                    // Only a drag still in progress, which here means an ACTION_CANCEL, is
                    // reported as cancelled.
                    if(TableView.this.dragState == DragState.DRAG_IN_PROGRESS) {
                        TableView.this.cancelDrag(ev);
                        retVal = true;
                    }
                    // Always called, even when no drag started. It also stops a pending long-press
                    // timer.
                    TableView.this.resetDrag();
                    break;

            }
            // When the drag logic has not consumed the event, ListView handles it for normal
            // scrolling, clicks and flings.
            if(!retVal && super.onTouchEvent(ev)) {
                retVal = true;
            }
            return retVal; 
        }
    }

    /**
     * Adapter class which takes a DataSource and combines the
     * available object sections into the types expected by
     * AdapterView.
     */
    private final class SectionedAdapter extends BaseAdapter {
        /**
         * One entry per adapter section, including the placeholder section for the table header
         * view. The array is rebuilt by getCount and cleared with itemCount on each data change.
         */
        private DataSource dataSource;
        private SectionInfo[] sections;
        /**
         * The three counts use -1 for "not computed yet". The two view type counts are cached once
         * and not reset by notifyDataSetChanged, which is why setTableHeaderView replaces the
         * whole adapter.
         */
        private int itemCount = -1;
        private int rowViewTypeCount = -1;
        private int sectionHeaderViewTypeCount = -1;

        public SectionedAdapter(DataSource ds) {
            this.dataSource = ds;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return !this.isHeaderPosition(position);
        }

        /**
         * Adds one row type for the table header placeholder. Header view types are numbered after
         * all row types.
         */
        private int getTotalRowViewTypeCount() {
            if(this.rowViewTypeCount < 0 ) {
                this.rowViewTypeCount = this.dataSource.getRowViewTypeCount();
                if(TableView.this.tableHeaderView != null) {
                    this.rowViewTypeCount += 1;
                }
            }
            return this.rowViewTypeCount;
        }

        private int getSectionHeaderViewTypes() {
            if(this.sectionHeaderViewTypeCount < 0 ) {
                this.sectionHeaderViewTypeCount = this.dataSource.getSectionHeaderViewTypeCount();
            }
            return this.sectionHeaderViewTypeCount;
        }

        /**
         * Example: a data source with 2 row types and 1 header type, plus a table header view,
         * gives row types 0 and 1, placeholder type 2, header type 3, and a total of 4.
         */
        @Override
        public final int getViewTypeCount() {
            return (this.getTotalRowViewTypeCount() + this.getSectionHeaderViewTypes());
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public int getItemViewType(int position) {
            int section = this.getSectionForPosition(position);
            if(this.isHeaderPosition(position)) {
                // Offsets header types past every row type so the two sets of types never collide.
                // The offset is read from the cached field, which must already be filled by
                // getViewTypeCount.
                return this.getHeaderViewType(section) + this.rowViewTypeCount;
            }
            return this.getRowViewTypeFor(section, this.getRowInSection(position));
        }

        @Override
        public boolean isEmpty() {
            return (this.getCount() == 0);
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The flat position serves as the ID. hasStableIds promises stability, so these IDs
            // shift whenever rows are inserted before a position.
            return (long)position;
        }

        @Override
        public void notifyDataSetChanged() {
            // Dropping the cached counts makes the next getCount call ask the data source again
            // and rebuild the section table.
            this.itemCount = -1;
            this.sections = null;
            super.notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetInvalidated() {
            this.itemCount = -1;
            this.sections = null;
            super.notifyDataSetInvalidated();
        }

        @Override
        public int getCount() {
            // Example: with a table header view and a data source whose section 0 has 3 rows and a
            // header, and section 1 has 2 rows and none, the table holds [1 row], [4 rows with
            // header], [2 rows], for 7 items.
            if(this.itemCount < 0) {
                int sectionCount = this.getSectionCount();
                this.itemCount = 0;
                this.sections = new SectionInfo[sectionCount];
                for(int i = 0; i < sectionCount; i++) {
                    int rowCount = this.getSectionRowCount(i);
                    boolean hasHeader = this.sectionHasHeader(i);
                    if(hasHeader) {
                        rowCount += 1;
                    }
                    this.sections[i] = new SectionInfo();
                    this.sections[i].rowCount = rowCount;
                    this.sections[i].hasHeader = hasHeader;
                    this.itemCount += rowCount;
                }
            }
            return this.itemCount;
        }

        /**
         * The count includes the section's header slot when it has one.
         */
        public int getSectionItemCount(int sectionIndex) {
            return this.sections[sectionIndex].rowCount;
        }

        /**
         * Linear scan that sums section sizes until the running total passes the position. With
         * sizes [1, 4, 2], position 3 adds 1, then 4, and stops at a total of 5 with i=2, so it
         * returns section 1. Requires getCount to have built the table.
         */
        public int getSectionForPosition(int position) {
            int sectionCount = this.sections.length;
            int i = 0;
            int rowCount = 0;
            while(rowCount <= position && i <= sectionCount) {
                rowCount += this.sections[i++].rowCount;
            }
            return (i - 1);
        }

        /**
         * Continuing the example, position 3 starts 2 slots into section 1, which begins at 1.
         * Removing the header slot gives row 1 of that section.
         */
        public int getRowInSection(int position) {
            int section = this.getSectionForPosition(position);
            int row = position - this.getSectionStartPosition(section);
            if(this.sections[section].hasHeader) {
                row--;
            }
            return row;
        }

        /**
         * Sum of the sizes of all earlier sections. An index beyond the last section is capped,
         * giving the total item count.
         */
        public int getSectionStartPosition(int sectionIndex) {
            int rowCount = 0;
            int section = 0;
            int sectionCount = this.sections.length;
            while(section < Math.min(sectionCount, sectionIndex)) {
                rowCount += this.sections[section].rowCount;
                section++;
            }
            return rowCount;
        }

        /**
         * Inverse of getRowInSection. For sizes [1, 4, 2] with a header on section 1, section 1
         * row 1 gives 1 + 1 + 1 = 3. A row index of -1 or lower returns the section start, which
         * is the header slot.
         */
        public int getFlatPositionForRow(int sectionIndex, int rowIndex) {
            int count = getSectionStartPosition(sectionIndex);
            if(rowIndex > -1) {
                boolean hasHeader = this.sections[sectionIndex].hasHeader;
                count += rowIndex;
                if(hasHeader) {
                    count++;
                }
            }
            return count;
        }

        /**
         * Only the first slot of a section that has a header is a header position.
         */
        public boolean isHeaderPosition(int position) {
            int section = this.getSectionForPosition(position);
            return (this.sections[section].hasHeader && this.getSectionStartPosition(section) == position);
        }

        private int getSectionCount() {
            int dataSourceSectionCount = this.dataSource.getNumberOfSections();
            if(TableView.this.tableHeaderView != null) {
                // The table header view occupies an extra leading section.
                dataSourceSectionCount += 1;
            }
            return dataSourceSectionCount;
        }

        /**
         * The placeholder section 0 always has exactly one row, and later sections map to data
         * source section minus one.
         */
        private int getSectionRowCount(int section) {
            if(TableView.this.tableHeaderView == null) {
                return this.dataSource.getNumberOfRowsForSection(section);
            }
            else if(section > 0) {
                return this.dataSource.getNumberOfRowsForSection(section - 1);
            }
            return 1;
        }

        /**
         * Only called for sections with a header, so with a table header view the section is at
         * least 1 and the data source index is never -1.
         */
        private int getHeaderViewType(int section) {
            if(TableView.this.tableHeaderView != null) {
                return this.dataSource.getSectionHeaderViewType(section - 1);
            }
            return this.dataSource.getSectionHeaderViewType(section);
        }

        private int getRowViewTypeFor(int section, int row) {
            if(TableView.this.tableHeaderView == null) {
                return this.dataSource.getRowViewType(section, row);
            }
            else if(section > 0) {
                return this.dataSource.getRowViewType(section - 1, row);
            }
            // The placeholder row uses the extra row type added by getTotalRowViewTypeCount, which
            // is the last row type.
            return this.rowViewTypeCount - 1;
        }

        private boolean sectionHasHeader(int section) {
            if(TableView.this.tableHeaderView == null) {
                return this.dataSource.hasHeaderForSection(section);
            }
            else if(section > 0) {
                return this.dataSource.hasHeaderForSection(section - 1);
            }
            return false;
        }

        /**
         * The placeholder is an empty MediaTileRow sized to the measured table header height, so
         * the real header view drawn above the list covers it, and the list's content starts below
         * the header.
         */
        private View createRowView(int section, int row, View recycle, ViewGroup parent) {
            View view;
            if(TableView.this.tableHeaderView == null) {
                view = this.dataSource.getRowView(section, row, recycle, parent);
            }
            else if(section > 0) {
                view = this.dataSource.getRowView(section - 1, row, recycle, parent);
            }
            else if(recycle == null) {
                // Placeholder row reserving the space of the table header view.
                view = new MediaTileRow(parent.getContext());
                view.setPadding(0, 0, 0, 0);
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        TableView.this.tableHeaderHeight, 0);
                view.setLayoutParams(lp);
            }
            else {
                // Reused placeholders get new layout params so they pick up any change in
                // tableHeaderHeight since they were created.
                view = recycle;
                view.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        TableView.this.tableHeaderHeight, 0));
            }
            return view;
        }

        /**
         * Returns null for the placeholder section, which never has a header.
         */
        private View createSectionHeaderView(int section, View recycle, ViewGroup parent) {
            View view = null;
            if(TableView.this.tableHeaderView == null) {
                view = this.dataSource.getSectionHeaderView(section, recycle, parent);
            }
            else if(section > 0) {
                view = this.dataSource.getSectionHeaderView(section - 1, recycle, parent);
            }
            return view;
        }

        /**
         * The view type stored in each view's tag decides reuse. A recycled view is passed on only
         * when its stored type matches the type needed now, otherwise the data source receives
         * null and must create a new view.
         */
        @Override
        public View getView(int position, View recycle, ViewGroup parent) {
            int section = this.getSectionForPosition(position);
            int previousType = -1;
            View view = null;
            if(recycle != null) {
                Object tag = recycle.getTag(R.id.tv_view_type);
                if(tag instanceof Integer) {
                    previousType = ((Integer) tag);
                }
            }
            boolean isHeaderPosition = this.isHeaderPosition(position);
            if(isHeaderPosition) {
                if(this.sectionHasHeader(section)) {
                    int currentType = this.getHeaderViewType(section) + this.rowViewTypeCount;
                    view = this.createSectionHeaderView(section,
                            (currentType == previousType ? recycle : null), parent);
                    if(view != null) {
                        // The in-list copy of the header currently shown by the floating sticky
                        // header is hidden but keeps its space, so it does not show twice.
                        if(position == TableView.this.stickyPosition) {
                            view.setVisibility(View.INVISIBLE);
                        }
                        else {
                            view.setVisibility(View.VISIBLE);
                        }
                        view.setTag(R.id.tv_view_type, currentType);
                    }
                }
            }
            else {
                int row = this.getRowInSection(position);
                int currentType = this.getRowViewTypeFor(section, row);
                view = this.createRowView(section, row,
                        (currentType == previousType ? recycle : null), parent);
                if(view != null) {
                    view.setTag(R.id.tv_view_type, currentType);
                }
            }
            return view;
        }
    }

    /**
     * Info about a section of rows, used to translate sections
     * into the flat positions of the ListView.
     */
    private final class SectionInfo {
        /**
         * Includes the header slot when hasHeader is true.
         */
        public int rowCount;
        public boolean hasHeader;
    }

    private TableListView listView;
    private SectionIndexView sectionIndexView;
    private View tableHeaderView;
    private View stickySectionHeader;
    private DataSource dataSource;
    private SectionedAdapter sectionAdapter;
    private Animator headerAnimator;
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    /**
     * Flat position of the section header that the floating sticky header mirrors, or -1 when none
     * is shown.
     */
    private int stickyPosition;
    /**
     * Flat position of the last item in the sticky section. computeStickyBottom uses it to push
     * the sticky header up as that section scrolls out.
     */
    private int stickyLastPosition;
    private int currentSection;
    private int stickyHeaderHeight;
    /**
     * Zero or negative pixel shift applied to the sticky header in onLayout while the next section
     * pushes it up.
     */
    private int stickyHeaderOffset;
    private int tableHeaderHeight;
    /**
     * Vertical shift of the table header view. It runs from 0 (fully shown) to -tableHeaderHeight
     * (fully hidden), and ObjectAnimator drives it through setTableHeaderDeltaY.
     */
    private int tableHeaderDeltaY;
    /**
     * Y coordinate just below the table header view as currently shifted. onScroll uses it to find
     * the first content row, and it is the top edge of the sticky header.
     */
    private int contentTop;
    private int sectionIndexMarginTop;
    private int sectionIndexMarginBottom;
    /**
     * Most recent event seen by the list. The delayed drag start and the scroll callbacks read
     * positions from it.
     */
    private MotionEvent lastTouchEvent;
    private DragAndDropDelegate dragAndDropDelegate;
    private DragState dragState = DragState.DRAG_NONE;
    private DragInfo dragInfo;
    private Bitmap dragBitmap;
    private PointF dragOffset;
    private PointF dragTouchPoint;
    /**
     * Set by reloadData so the next onScroll tears down the sticky header, and a header for the
     * reloaded data is created on demand.
     */
    private boolean needsIndexRefresh;
    /**
     * True while the running header animation is hiding the header. onScroll uses it to avoid
     * restarting a hide that is already under way.
     */
    private boolean headerHiding;
    private boolean clipToPadding;
    /**
     * Merges repeated scheduleRelayout calls within one frame into a single posted requestLayout.
     */
    private boolean relayoutPending;
    /**
     * Set by beginDrag and cleared by the next onInterceptTouchEvent or cancelDragStart. It tells
     * interception that a drag just began.
     */
    private boolean dragPending;
    private int dragHalfWidth;
    private int dragHalfHeight;
    private int dragBitmapHeight;
    /**
     * Pixels of auto-scroll per bitmap half-height of overshoot. It is set once in the
     * constructor.
     */
    private int autoScrollStep;
    /**
     * Scroll direction tracking: 0 is unknown, 1 moves toward later items, 2 toward earlier ones.
     * The two fields before it hold the previous first visible position and child top, and -1
     * means not yet primed.
     */
    private int lastFirstVisible = -1;
    private int lastTop = -1;
    private int scrollDirection = 0;
    private Handler dragScrollHandler;
    private ScrollRunnable autoScrollRunnable;
    /**
     * Screen x and y of the list, cached in TableListView.onLayout and subtracted from raw touch
     * coordinates to place the drag bitmap.
     */
    private int[] tableLocationOnScreen;
    private boolean dragAndDropEnabled;
    private boolean fastScrollEnabled;

    /**
     * The layout is requested from a posted runnable rather than directly, because onScroll can
     * run during layout.
     */
    private Runnable relayoutRunnable = new Runnable() {
        @Override
        public void run() {
            TableView.this.relayoutPending = false;
            TableView.this.requestLayout();
        }
    };

    private void scheduleRelayout() {
        if(!this.relayoutPending) {
            this.relayoutPending = true;
            this.post(this.relayoutRunnable);
        }
    }

    public TableView(Context context) {
        this(context, null);
    }

    public TableView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The table takes focus itself before its descendants get a chance, and the list's items
        // can also take focus.
        this.setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
        this.setFocusable(true);
        this.setWillNotDraw(false);
        this.listView = new TableListView(context);
        this.listView.setOnScrollListener(this);
        this.listView.setRecyclerListener(this);
        this.listView.setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
        this.listView.setHorizontalScrollBarEnabled(false);
        this.listView.setVerticalScrollBarEnabled(true);
        this.listView.setScrollingCacheEnabled(false);
        this.listView.setFastScrollEnabled(false);
        this.listView.setDividerHeight(0);
        this.listView.setFocusable(true);
        this.listView.setItemsCanFocus(true);
        this.listView.setDivider(null);
        this.listView.setDividerHeight(0);

        this.addView(this.listView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Example: at density 2.0 this gives 75 px per half-height of overshoot. Because it
        // divides by density, denser screens get a smaller step.
        this.autoScrollStep = (int)(150.0f / context.getResources().getDisplayMetrics().density);
        this.tableLocationOnScreen = new int[2];
        this.clipToPadding = true;
        this.stickyPosition = -1;
        this.stickyLastPosition = -1;
        this.currentSection = -1;
        this.sectionIndexView = new SectionIndexView(context);
        this.sectionIndexView.setVisibility(View.GONE);
        this.sectionIndexView.setTableView(this);
        this.addView(this.sectionIndexView,
                new ViewGroup.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        // Most standard list attributes are read from the styleable array and applied to the inner
        // list view. Without attributes, the list keeps the defaults set above.
        if(attrs != null) {
            TypedArray dimensions = context.getTheme().obtainStyledAttributes(
                    attrs, R.styleable.TableView, 0, 0);
            try {
                int paddingSize = dimensions.getDimensionPixelSize(
                        R.styleable.TableView_android_padding, 0);

                this.paddingLeft = dimensions.getDimensionPixelSize(
                        R.styleable.TableView_android_paddingLeft, paddingSize);
                this.paddingTop = dimensions.getDimensionPixelSize(
                        R.styleable.TableView_android_paddingTop, paddingSize);
                this.paddingRight = dimensions.getDimensionPixelSize(
                        R.styleable.TableView_android_paddingRight, paddingSize);
                this.paddingBottom = dimensions.getDimensionPixelSize(
                        R.styleable.TableView_android_paddingBottom, paddingSize);
                // A single android:padding value is the default for each side, and a side-specific
                // attribute overrides it. All four values end up on the list view.
                this.setPadding(this.paddingLeft, this.paddingTop, this.paddingRight, this.paddingBottom);

                this.clipToPadding = dimensions.getBoolean(
                        R.styleable.TableView_android_clipToPadding, true);
                // The group itself always clips, while the list gets the attribute value, so rows
                // can scroll under the padding without drawing outside the table.
                super.setClipToPadding(true);
                this.listView.setClipToPadding(this.clipToPadding);

                // The 0x200 bit of the attribute turns on the vertical bar and the 0x100 bit turns
                // on the horizontal bar. When the attribute is absent, only the vertical bar is
                // enabled.
                int scrollBars = dimensions.getInt(R.styleable.TableView_android_scrollbars, 0x200);
                this.listView.setVerticalScrollBarEnabled((scrollBars & 0x200) != 0);
                this.listView.setHorizontalScrollBarEnabled((scrollBars & 0x100) != 0);

                this.listView.setOverScrollMode(dimensions.getInt(
                        R.styleable.TableView_android_overScrollMode, OVER_SCROLL_ALWAYS));

                this.listView.setFadingEdgeLength(dimensions.getDimensionPixelSize(
                        R.styleable.TableView_android_fadingEdgeLength,
                        this.listView.getVerticalFadingEdgeLength()));

                // Only the exact values 0x1000 and 0x2000 enable a fading edge, one per axis as
                // the branches show. Any other value, including a combined one, leaves both edges
                // off.
                int fadingEdge = dimensions.getInt(R.styleable.TableView_android_requiresFadingEdge, 0);
                if(fadingEdge == 0x1000) {
                    this.listView.setVerticalFadingEdgeEnabled(false);
                    this.listView.setHorizontalFadingEdgeEnabled(true);
                }
                else if(fadingEdge == 0x2000) {
                    this.listView.setVerticalFadingEdgeEnabled(true);
                    this.listView.setHorizontalFadingEdgeEnabled(false);
                }
                else {
                    this.listView.setVerticalFadingEdgeEnabled(false);
                    this.listView.setHorizontalFadingEdgeEnabled(false);
                }

                this.listView.setCacheColorHint(dimensions.getColor(
                        R.styleable.TableView_android_cacheColorHint,
                        this.listView.getCacheColorHint()));

                this.listView.setChoiceMode(dimensions.getInt(
                        R.styleable.TableView_android_choiceMode,
                        this.listView.getChoiceMode()));

                this.listView.setDrawSelectorOnTop(dimensions.getBoolean(
                        R.styleable.TableView_android_drawSelectorOnTop, false));

                this.listView.setFastScrollEnabled(dimensions.getBoolean(
                        R.styleable.TableView_android_fastScrollEnabled,
                        this.listView.isFastScrollEnabled()));

                this.listView.setFastScrollAlwaysVisible(dimensions.getBoolean(
                        R.styleable.TableView_android_fastScrollAlwaysVisible,
                        this.listView.isFastScrollAlwaysVisible()));

                this.listView.setScrollBarStyle(dimensions.getInt(
                        R.styleable.TableView_android_scrollbarStyle,
                        this.listView.getScrollBarStyle()));

                if(dimensions.hasValue(R.styleable.TableView_android_listSelector)) {
                    this.listView.setSelector(
                            dimensions.getDrawable(R.styleable.TableView_android_listSelector));
                }
                this.listView.setScrollingCacheEnabled(dimensions.getBoolean(
                        R.styleable.TableView_android_scrollingCache, false));
                this.listView.setTranscriptMode(dimensions.getInt(
                        R.styleable.TableView_android_transcriptMode, AbsListView.TRANSCRIPT_MODE_DISABLED));

                this.sectionIndexMarginTop = dimensions.getDimensionPixelSize(
                        R.styleable.TableView_tableSectionIndexMarginsTop, 0);
                this.sectionIndexMarginBottom = dimensions.getDimensionPixelSize(
                        R.styleable.TableView_tableSectionIndexMarginsBottom, 0);

                int sectionIndexPaddingSize = dimensions.getDimensionPixelSize(
                        R.styleable.TableView_tableSectionIndexPadding, 0);
                this.sectionIndexView.setPadding(
                        dimensions.getDimensionPixelSize(R.styleable.TableView_tableSectionIndexPaddingLeft,
                                sectionIndexPaddingSize),
                        dimensions.getDimensionPixelSize(R.styleable.TableView_tableSectionIndexPaddingTop,
                                sectionIndexPaddingSize),
                        dimensions.getDimensionPixelSize(R.styleable.TableView_tableSectionIndexPaddingRight,
                                sectionIndexPaddingSize),
                        dimensions.getDimensionPixelSize(R.styleable.TableView_tableSectionIndexPaddingBottom,
                                sectionIndexPaddingSize));
                this.sectionIndexView.setBackgroundResource(
                        dimensions.getResourceId(
                                R.styleable.TableView_tableSectionIndexBackground, 0));
                this.sectionIndexView.setSectionTextColor(
                        dimensions.getColor(
                                R.styleable.TableView_tableSectionIndexSectionFontColor, Color.WHITE));
                this.sectionIndexView.setSectionHighlightColor(
                        dimensions.getColor(
                                R.styleable.TableView_tableSectionIndexSectionHighlightColor, Color.BLUE));
                this.sectionIndexView.setSectionTextSize(
                        dimensions.getDimensionPixelSize(
                                R.styleable.TableView_tableSectionIndexSectionFontSize, 18));
                this.sectionIndexView.setSectionSpacing(
                        dimensions.getDimensionPixelSize(
                                R.styleable.TableView_tableSectionIndexSectionSpacing, 18));
                this.sectionIndexView.setChapterTextColor(
                        dimensions.getColor(
                                R.styleable.TableView_tableSectionIndexChapterFontColor,
                                this.sectionIndexView.getSectionTextColor()));
                this.sectionIndexView.setChapterHighlightColor(
                        dimensions.getColor(
                                R.styleable.TableView_tableSectionIndexChapterHighlightColor,
                                this.sectionIndexView.getSectionHighlightColor()));
                this.sectionIndexView.setChapterTextSize(
                        dimensions.getDimensionPixelSize(
                                R.styleable.TableView_tableSectionIndexChapterFontSize,
                                (int)this.sectionIndexView.getSectionTextSize()));
                this.sectionIndexView.setChapterSpacing(
                        dimensions.getDimensionPixelSize(
                                R.styleable.TableView_tableSectionIndexChapterSpacing,
                                this.sectionIndexView.getSectionSpacing()));
            }
            finally {
                dimensions.recycle();
            }
        }
    }

    /**
     * Overridden to apply to the list view.
     * @see android.view.View#setClipToPadding(boolean)
     */
    @Override
    public void setClipToPadding(boolean clipToPadding) {
        // The null check covers calls made before listView is assigned, such as from the
        // superclass constructor.
        if(this.listView != null) {
            this.listView.setClipToPadding(clipToPadding);
        }
        this.clipToPadding = clipToPadding;
    }

    /**
     * @see android.view.View#setScrollBarStyle(int)
     */
    @Override
    public void setScrollBarStyle(int style) {
        this.listView.setScrollBarStyle(style);
    }

    /**
     * @see android.view.View#getScrollBarStyle()
     */
    @Override
    public int getScrollBarStyle() {
        return this.listView.getScrollBarStyle();
    }

    /**
     * @see android.view.View#showContextMenu()
     */
    @Override
    public boolean showContextMenu() {
        return this.listView.showContextMenu();
    }

    /**
     * @see android.view.View#setOnCreateContextMenuListener(android.view.View.OnCreateContextMenuListener)
     */
    @Override
    public void setOnCreateContextMenuListener(View.OnCreateContextMenuListener listener) {
        this.listView.setOnCreateContextMenuListener(listener);
    }

    /**
     * @see android.view.View#setVerticalScrollBarEnabled(boolean)
     */
    @Override
    public void setVerticalScrollBarEnabled(boolean enabled) {
        this.listView.setVerticalScrollBarEnabled(enabled);
    }

    /**
     * @see android.view.View#isVerticalScrollBarEnabled()
     */
    @Override
    public boolean isVerticalScrollBarEnabled() {
        return this.listView.isVerticalScrollBarEnabled();
    }

    /**
     * @see android.view.View#setHorizontalScrollBarEnabled(boolean)
     */
    @Override
    public void setHorizontalScrollBarEnabled(boolean enabled) {
        this.listView.setHorizontalScrollBarEnabled(enabled);
    }

    /**
     * Returns the desired bar enabled state.
     * @return true if the corresponding scroll bar is enabled
     */
    @Override
    public boolean isHorizontalScrollBarEnabled() {
        return this.listView.isHorizontalScrollBarEnabled();
    }

    public int getFirstVisiblePosition() {
        return this.listView.getFirstVisiblePosition();
    }

    public int getTableHeaderDeltaY() { return this.tableHeaderDeltaY; }

    public int getLastVisiblePosition() {
        return this.listView.getLastVisiblePosition();
    }

    /**
     * Returns a new object on each call. The offset is the first child's top, or 0 when the list
     * has no children.
     */
    public ScrollPosition getScrollPosition() {
        View view;
        ScrollPosition scroll = new ScrollPosition();
        int top;
        int position = this.listView.getFirstVisiblePosition();
        if((view = this.listView.getChildAt(0)) != null) {
            top = view.getTop();
        }
        else {
            top = 0;
        }
        scroll.firstVisiblePosition = position;
        scroll.topOffset = top;
        return scroll;
    }

    public void setScrollPosition(ScrollPosition position) {
        if(position != null) {
            // A null position is ignored. Otherwise the list jumps immediately, with no animation.
            this.scrollToOffset(position.firstVisiblePosition, position.topOffset);
        }
    }

    public void scrollToOffset(int position, int topOffset) {
        this.scrollToPositionFromTop(position, topOffset, 0);
    }

    /**
     * A zero-distance smooth scroll stops any fling or smooth scroll in progress.
     */
    public void stopScroll() {
        this.listView.smoothScrollBy(0, 0);
    }

    /**
     * A positive duration animates the scroll. Zero or less jumps there through
     * setSelectionFromTop.
     */
    public void scrollToPositionFromTop(int position, int topOffset, int duration) {
        if(duration > 0) {
            this.listView.smoothScrollToPositionFromTop(position, topOffset, duration);
        }
        else {
            this.listView.setSelectionFromTop(position, topOffset);
        }
    }

    public final void scrollToTop() {
        this.listView.setSelection(0);
    }

    /**
     * Returns the visible sticky section header, if any, followed
     * by the visible rows of the list.
     */
    public List<View> getVisibleTableViewCells() {
        // The returned list has one extra slot when the sticky header is included. Its views are
        // live children, not copies.
        int childCount = this.listView.getChildCount();
        ArrayList<View> cells = new ArrayList<View>(childCount);
        if(this.stickySectionHeader != null && this.stickySectionHeader.getVisibility() == View.VISIBLE) {
            cells.add(this.stickySectionHeader);
        }
        for(int i = 0; i < childCount; i++) {
            cells.add(this.listView.getChildAt(i));
        }
        return cells;
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        this.paddingLeft = left;
        this.paddingTop = top;
        this.paddingRight = right;
        this.paddingBottom = bottom;

        if(this.listView != null) {
            this.listView.setPadding(left, top, right, bottom);
        }
        super.setPadding(0, 0, 0, 0);
        this.requestLayout();
    }

    @Override
    public int getPaddingLeft() {
        return this.paddingLeft;
    }

    @Override
    public int getPaddingTop() {
        return this.paddingTop;
    }

    @Override
    public int getPaddingRight() {
        return this.paddingRight;
    }

    @Override
    public int getPaddingBottom() {
        return this.paddingBottom;
    }

    public DataSource getDataSource() {
        return this.dataSource;
    }

    public View getTableHeaderView() {
        return this.tableHeaderView;
    }

    /**
     * Delegates to the internal list view.
     * @see android.view.View#canScrollVertically(int)
     */
    @Override
    public boolean canScrollVertically(int direction) {
        return this.listView.canScrollVertically(direction);
    }

    public void setTableHeaderView(View view) {
        // Adding or removing the header changes the adapter's section layout and view types.
        // Resetting the data source builds a new adapter so that ListView sees the new view type
        // count.
        if(this.tableHeaderView != view) {
            if(this.tableHeaderView != null) {
                this.removeView(this.tableHeaderView);
            }
            this.tableHeaderView = view;
            if(this.tableHeaderView != null) {
                this.addView(this.tableHeaderView, new LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                // Brought to the front so the real header draws above the list's placeholder row.
                this.bringChildToFront(this.tableHeaderView);
            }
            DataSource ds = this.getDataSource();
            if(ds != null) {
                this.setDataSource(null);
                this.setDataSource(ds);
                this.reloadData();
            }
        }
    }

    public void setTableHeaderView(int viewResId) {
        LayoutInflater inflater = LayoutInflater.from(this.getContext());
        this.setTableHeaderView(inflater.inflate(viewResId, this, false));
    }

    /**
     * A null data source removes the adapter. The old sticky header is hidden and the header shift
     * is reset before the list gets the new adapter.
     */
    public void setDataSource(DataSource ds) {
        if(ds != null) {
            this.sectionAdapter = new SectionedAdapter(ds);
        }
        else {
            this.sectionAdapter = null;
        }

        this.cancelHeaderAnimation();
        this.hideStickyHeader();
        this.currentSection = -1;
        this.tableHeaderDeltaY = 0;
        this.dataSource = ds;
        this.listView.setAdapter(this.sectionAdapter);
        // Refreshed after setAdapter, which builds the adapter's section table through getCount
        // that the index entries are converted against.
        this.refreshSectionIndex();
        this.requestLayout();
    }

    public void setEmptyView(View view) {
        this.listView.setEmptyView(view);
    }

    public View getEmptyView() {
        return this.listView.getEmptyView();
    }

    public void setEmptyView(int layoutResource) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        this.setEmptyView(inflater.inflate(layoutResource, this.listView, false));
    }


    /**
     * Changes to the index only take effect when the value actually changes. The list's own fast
     * scroller is a separate setting.
     */
    public void setFastScrollingEnabled(boolean enabled) {
        if(this.fastScrollEnabled != enabled) {
            this.fastScrollEnabled = enabled;
            this.refreshSectionIndex();
        }
    }

    public void reloadData() {
        if(this.dataSource == null) {
            return;
        }
        // Stops any fling before the data changes, so scrolling does not continue over rows that
        // have changed.
        this.listView.smoothScrollBy(0, 0);
        this.needsIndexRefresh = true;
        if(this.sectionAdapter != null) {
            this.sectionAdapter.notifyDataSetChanged();
        }
        this.refreshSectionIndex();
        // Moves focus to the first row again only if the table or its list held focus before the
        // reload.
        if(this.isFocused() || this.listView.isFocused()) {
            this.focusFirstRow();
        }
    }

    public DragAndDropDelegate getDragAndDropDelegate() {
        return this.dragAndDropDelegate;
    }

    public void setDragAndDropDelegate(DragAndDropDelegate delegate) {
        this.dragAndDropDelegate = delegate;
    }

    public void setDragAndDropEnabled(boolean enabled) {
        this.dragAndDropEnabled = enabled;
    }

    /**
     * ViewGroup override.
     * @see android.view.ViewGroup#generateLayoutParams(android.util.AttributeSet)
     */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(this.getContext(), attrs);
    }

    /**
     * ViewGroup override.
     * @see android.view.ViewGroup#generateDefaultLayoutParams()
     */
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * ViewGroup override.
     * @see android.view.ViewGroup#checkLayoutParams(android.view.ViewGroup.LayoutParams)
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams lp) {
        return (lp instanceof LayoutParams);
    }

    /**
     * ViewGroup override.
     * @see android.view.ViewGroup#generateLayoutParams(android.view.ViewGroup.LayoutParams)
     */
    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return new LayoutParams(lp);
    }

    /**
     * View override.
     * @see android.view.View#onInitializeAccessibilityEvent(android.view.accessibility.AccessibilityEvent)
     */
    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(TableView.class.getName());
    }

    /**
     * View override.
     * @see android.view.View#onInitializeAccessibilityNodeInfo(android.view.accessibility.AccessibilityNodeInfo)
     */
    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(TableView.class.getName());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The list's measure fixes the content size. The header and index view are then measured
        // against it, with the header at exact width and the index at most that width.
        this.measureChild(this.listView, widthMeasureSpec, heightMeasureSpec);
        int state = View.combineMeasuredStates(0, this.listView.getMeasuredState());
        int contentWidth = Math.max(0, this.listView.getMeasuredWidth());
        int contentHeight = Math.max(0, this.listView.getMeasuredHeight());
        int width = Math.max(contentWidth, this.getSuggestedMinimumWidth());
        int height = Math.max(contentHeight, this.getSuggestedMinimumHeight());
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        if(this.tableHeaderView != null) {
            this.measureChild(this.tableHeaderView, childWidthSpec, childHeightSpec);
            // The header height is cached here because the placeholder row's layout params and the
            // index view's top both depend on it.
            this.tableHeaderHeight = this.tableHeaderView.getMeasuredHeight();
        }
        this.measureStickyHeader();
        // Measure index view
        this.measureChild(this.sectionIndexView,
           MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), childHeightSpec);
        this.setMeasuredDimension(resolveSizeAndState(width, widthMeasureSpec, state),
                resolveSizeAndState(height, heightMeasureSpec, state << MEASURED_HEIGHT_STATE_SHIFT));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The incoming bounds are replaced by the stored padding. The list fills the table from
        // its origin, while the sticky header and index view are inset by the padding.
        left = this.paddingLeft;
        top = this.paddingTop;
        right = this.paddingRight;
        bottom = this.paddingBottom;
        int listWidth = this.listView.getMeasuredWidth();
        int listHeight = this.listView.getMeasuredHeight();
        this.listView.layout(0, 0, listWidth, listHeight);
    
        int yOff = this.getPaddingTop();
        if(this.tableHeaderView != null) {
            this.tableHeaderHeight = this.tableHeaderView.getMeasuredHeight();
            // Example: paddingTop 0, header height 120 and deltaY -40 place the header at -40..80,
            // and contentTop becomes 80.
            this.tableHeaderView.layout(0, yOff + this.tableHeaderDeltaY, listWidth,
                    yOff + this.tableHeaderHeight + this.tableHeaderDeltaY);
            this.contentTop = this.tableHeaderDeltaY + this.tableHeaderHeight + yOff;
        }
        else {
            this.tableHeaderHeight = 0;
            this.contentTop = yOff;
        }

        if(this.stickySectionHeader != null) {
            this.stickyHeaderHeight = this.stickySectionHeader.getMeasuredHeight();
            // The sticky header sits at contentTop, shifted up by a negative stickyHeaderOffset
            // while the next section pushes it.
            this.stickySectionHeader.layout(left, this.contentTop + this.stickyHeaderOffset,
                    listWidth - right, this.contentTop + this.stickyHeaderOffset + this.stickyHeaderHeight);
        }
        
        // The index view starts at the list's right edge and runs from below the table header to
        // the list bottom, less padding and the configured margins.
        int indexViewWidth = this.sectionIndexView.getMeasuredWidth();
        int indexViewTop = yOff + this.tableHeaderHeight + this.sectionIndexMarginTop;
        int indexViewBottom = listHeight - bottom - this.sectionIndexMarginBottom;
        // Layout index view
        this.sectionIndexView.layout(listWidth, indexViewTop,
                (listWidth + indexViewWidth), indexViewBottom);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The drag bitmap is drawn after the children so it stays above every row, at the offset
        // that centres it on the finger.
        if(this.dragState == DragState.DRAG_IN_PROGRESS) {
            canvas.drawBitmap(this.dragBitmap, this.dragOffset.x, this.dragOffset.y, null);
        }
    }

    /**
     * Implements RecyclerListener so that we can offer a datasource
     * a chance to perform cleanup on a view being scrapped.
     */
    @Override
    public void onMovedToScrapHeap(View view) {
        // Gives the data source a chance to clean up each view ListView moves to its scrap heap.
        if(this.dataSource != null) {
            this.dataSource.prepareViewForReuse(view);
        }
    }

    /**
     * View override for saving instance state.
     * Delegates to the list view; the parent class state must be empty.
     * @see android.view.View#onSaveInstanceState()
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // Only the list's state is saved, so the method throws if the group's own superclass state
        // is not empty.
        if(superState != View.BaseSavedState.EMPTY_STATE) {
            throw new IllegalStateException("Handling non empty state of parent class is not implemented");
        }
        return this.listView.onSaveInstanceState();
    }

    /**
     * View override.
     * Delegates the saved state to the list view.
     * @see android.view.View#onRestoreInstanceState(android.os.Parcelable)
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Only the list's state was saved, so the superclass is given the empty state it expects.
        super.onRestoreInstanceState(View.BaseSavedState.EMPTY_STATE);
        this.listView.onRestoreInstanceState(state);
    }

    /**
     * The handler and auto-scroll runnable are created together on the first pending drag. The
     * delayed task clears the handler once it runs, so the next touch down creates a new one.
     */
    protected final void scheduleDragStart() {
        if(this.dragScrollHandler == null) {
            this.dragScrollHandler = new Handler();
            this.autoScrollRunnable = new ScrollRunnable(this.listView);
        }
        this.dragScrollHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    TableView.this.beginDrag(TableView.this.lastTouchEvent);
                }
                finally {
                    TableView.this.dragScrollHandler = null;
                }
            }
        }, 400);
    }

    /**
     * Removes the pending start and anything else queued on the drag handler, and clears
     * dragPending so interception returns to normal.
     */
    protected final void cancelDragStart() {
        if(this.dragScrollHandler != null) {
            this.dragScrollHandler.removeCallbacksAndMessages(null);
            this.dragScrollHandler = null;
            this.autoScrollRunnable = null;
        }
        this.dragPending = false;
    }

    /**
     * Sets up a drag from the last touch. The delegate can refuse it through shouldStartDrag, or
     * by returning a null bitmap, which is reported as a cancellation.
     */
    private void beginDrag(MotionEvent event) {
        this.dragPending = true;
        this.dragTouchPoint = new PointF();
        this.dragInfo = new DragInfo();
        this.dragOffset = new PointF();
        // Runs before the bitmap exists, with half sizes from any earlier drag. The offset is
        // recomputed below once the bitmap size is known.
        this.updateDragPosition(event);
        this.locateDragTarget(this.dragTouchPoint, this.dragInfo);
        if(this.dragInfo.hasDragTarget() && this.dragAndDropDelegate.shouldStartDrag(
                this, this.dragInfo.position, this.dragInfo.target, this.dragInfo.point)) {
            this.dragBitmap = this.dragAndDropDelegate.createDragImage(
                    this, this.dragInfo.position, this.dragInfo.target, this.dragInfo.point);
            if(this.dragBitmap != null) {
                this.dragState = DragState.DRAG_IN_PROGRESS;
                this.dragBitmapHeight = this.dragBitmap.getHeight();
                this.dragHalfWidth = (this.dragBitmap.getWidth() / 2);
                this.dragHalfHeight = (this.dragBitmapHeight / 2);
                // Example: a touch at raw (300, 900), a list at screen (0, 200) and a 200x100
                // bitmap give an offset of (200, 650), which centres the image on the finger.
                this.dragOffset.x = ((this.dragTouchPoint.x -
                        this.tableLocationOnScreen[0]) - this.dragHalfWidth);
                this.dragOffset.y = ((this.dragTouchPoint.y -
                        this.tableLocationOnScreen[1]) - this.dragHalfHeight);
                this.invalidate();
            }
            else {
                this.dragAndDropDelegate.onDragCancelled(this, this.dragInfo.point);
                this.resetDrag();
            }
        }
        else {
            this.resetDrag();
        }
    }

    /**
     * Uses raw screen coordinates, so the cached screen origin converts them into table
     * coordinates for drawing.
     */
    private void updateDragPosition(MotionEvent event) {
        this.dragTouchPoint.x = event.getRawX();
        this.dragTouchPoint.y = event.getRawY();
        this.dragOffset.x = ((this.dragTouchPoint.x -
                this.tableLocationOnScreen[0]) - this.dragHalfWidth);
        this.dragOffset.y = ((this.dragTouchPoint.y -
                this.tableLocationOnScreen[1]) - this.dragHalfHeight);
        this.locateDragTarget(this.dragTouchPoint, this.dragInfo);
    }

    private void continueDrag(MotionEvent event) {
        this.updateDragPosition(event);
        // While the drag image is past the list's top or bottom and the list can still scroll, the
        // list is scrolled instead of reporting onDragMoved.
        if(!this.autoScrollDuringDrag()) {
            this.dragAndDropDelegate.onDragMoved(this, this.dragInfo.position,
                    this.dragInfo.target, this.dragInfo.point);
        }
        this.invalidate();
    }

    /**
     * Only notifies the delegate. resetDrag later releases the bitmap and clears the state.
     */
    private void completeDrag(MotionEvent event) {
        this.dragState = DragState.DRAG_WILL_COMPLETE;
        this.dragAndDropDelegate.onDragDrop(this, this.dragInfo.position,
                this.dragInfo.target, this.dragInfo.point);
    }

    private void cancelDrag(MotionEvent event) {
        this.dragState = DragState.DRAG_WILL_COMPLETE;
        this.dragAndDropDelegate.onDragCancelled(this, this.dragInfo.point);
    }

    /**
     * Calling this with no drag in progress only stops the pending start. Otherwise it recycles
     * the bitmap, so the delegate must not keep using the image it created.
     */
    private void resetDrag() {
        this.cancelDragStart();
        if(this.dragState != DragState.DRAG_NONE) {
            this.dragState = DragState.DRAG_NONE;
            if(this.dragBitmap != null) {
                this.dragBitmap.recycle();
                this.dragBitmap = null;
            }
            if(this.dragInfo != null) {
                this.dragInfo.reset();
                this.dragInfo = null;
            }
            this.dragTouchPoint = null;
            this.dragOffset = null;
            this.invalidate();
        }
    }

    /**
     * The target is the first visible child for which ViewUtils.isPointInView accepts the raw
     * point. Its flat position is the first visible position plus the child index, and with no hit
     * the output is cleared.
     */
    private void locateDragTarget(PointF point, DragInfo out) {
        int childCount = this.listView.getChildCount();
        int pos = -1;
        View target = null;
        for(int i = 0; i < childCount; i++) {
            target = this.listView.getChildAt(i);
            if(ViewUtils.isPointInView(target, point.x, point.y)) {
                pos = (this.getFirstVisiblePosition() + i);
                break;
            }
        }
        if(pos != -1) {
            out.target = target;
            out.position = pos;
            out.point = point;
        }
        else {
            out.reset();
        }
    }

    private boolean autoScrollDuringDrag() {
        float dragTop = this.dragOffset.y;
        float dragBottom = (dragTop + this.dragBitmapHeight);
        int listTop = this.listView.getTop();
        int listBottom = this.listView.getBottom();
        if(dragTop < listTop) {
            if(this.listView.canScrollVertically(-1)) {
                // Scrolling grows with the overshoot. Example: 25 px above the list with a
                // half-height of 50 and a step of 75 gives 37 px, and the sign sets the direction.
                int scrollAmount = (int)(((listTop - dragTop) / (float)this.dragHalfHeight) * this.autoScrollStep);
                autoScrollRunnable.setScrollAmount(-scrollAmount);
                this.listView.post(this.autoScrollRunnable);
                return true;
            }
        }
        else if((dragBottom > listBottom) && this.listView.canScrollVertically(1)) {
            int scrollAmount = (int)(((dragBottom - listBottom) / (float)this.dragHalfHeight) * this.autoScrollStep);
            autoScrollRunnable.setScrollAmount(scrollAmount);
            this.listView.post(this.autoScrollRunnable);
            return true;
        }
        return false;
    }

    /**
     * Does nothing except on devices DeviceClassifier reports as televisions. The work is posted
     * so it runs after the list has laid out the reloaded rows.
     */
    private void focusFirstRow() {
        if(!DeviceClassifier.getInstance().isTelevision()) {
            return;
        }
        this.post(new Runnable() {
            @Override
            public void run() {
                if(TableView.this.listView.getChildCount() == 0) {
                    return;
                }
                int childCount = TableView.this.listView.getChildCount();
                for(int i = 0; i < childCount; i++) {
                    // Gives focus to the first visible child that accepts it, and selects that
                    // child's index in the list.
                    if(TableView.this.listView.getChildAt(i).requestFocus(View.FOCUS_RIGHT)) {
                        TableView.this.listView.setSelection(i);
                        return;
                    }
                }
                // No row took focus; fall back to the list view,
                // then to the table view itself.
                if(!TableView.this.listView.requestFocus()) {
                    TableView.this.requestFocus();
                }
            }
        });
    }

    /**
     * Converts each entry with the help of the next entry, which marks where it ends. Each
     * chapter's row count is then widened to reach the next chapter.
     */
    private void setSectionIndexEntries(List<IndexEntry> entries) {
        int entryCount = entries.size();
        ArrayList<SectionIndexView.SectionIndexItem> sectionItems =
                new ArrayList<SectionIndexView.SectionIndexItem>(entryCount);
        SectionIndexView.SectionIndexItem lastChapter = null;
        SectionIndexView.SectionIndexItem tempItem;
        for(int i = 0; i < entryCount;) {
            SectionIndexView.SectionIndexItem item =
                    this.buildIndexEntry(entries.get(i++), (i < entryCount) ? entries.get(i) : null);
            sectionItems.add(item);
            if(item.isChapter) {
                if(lastChapter != null) {
                    lastChapter.rowCount = (item.position - lastChapter.position);
                }
                lastChapter = item;
            }
        }
        // Example: chapter A at 0, B at 5, chapter C at 10, and last item D at 12 with 8 rows. A
        // gets 10 rows, and C gets 12 + 8 - 10 = 10 rows.
        if(lastChapter != null) {
            tempItem = sectionItems.get(entryCount - 1);
            if(tempItem != lastChapter) {
                lastChapter.rowCount = (tempItem.position +
                        tempItem.rowCount - lastChapter.position);
            }
        }
        this.sectionIndexView.setIndexEntries(sectionItems);
    }

    private SectionIndexView.SectionIndexItem buildIndexEntry(IndexEntry inSection, IndexEntry nextSection) {
        // Translates the entry into flat adapter positions; a table header
        // view shifts all sections by one.
        SectionIndexView.SectionIndexItem item = new SectionIndexView.SectionIndexItem();
        int offset = (this.tableHeaderView != null ? 1 : 0);
        // Requires the adapter's section table to be built already, because getFlatPositionForRow
        // reads it.
        int sectionStartPosition = this.sectionAdapter.getFlatPositionForRow(
                inSection.position + offset, inSection.rowCount);
        int sectionEndPosition;
        if(nextSection != null) {
            sectionEndPosition = this.sectionAdapter.getFlatPositionForRow(
                    nextSection.position + offset, nextSection.rowCount);
        }
        else {
            // The last entry runs to the end of the flat list.
            sectionEndPosition = this.sectionAdapter.getCount();
        }
        item.title = inSection.title;
        item.position = sectionStartPosition;
        // Clamped at zero in case an entry's start lies past the next entry's start.
        item.rowCount = Math.max(sectionEndPosition - sectionStartPosition, 0);
        item.isChapter = inSection.isChapter;
        return item;
    }

    /**
     * Width matches the list's content width inside its horizontal padding, and height is the
     * header's natural height.
     */
    private void measureStickyHeader() {
        if(this.stickySectionHeader != null) {
            int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int horizontalPadding = (this.listView.getPaddingLeft() + this.listView.getPaddingRight());
            int stickyHeaderWidth = Math.max(this.listView.getMeasuredWidth() - horizontalPadding, 0);
            stickyHeaderWidth = MeasureSpec.makeMeasureSpec(stickyHeaderWidth, MeasureSpec.EXACTLY);
            this.measureChild(this.stickySectionHeader, stickyHeaderWidth, spec);
        }
    }

    /**
     * Switches the floating header to a new section. The previous in-list header is shown again
     * and the new one is hidden, so exactly one copy of the header is visible.
     */
    private void updateStickySection(int sectionRow, int section) {
        View sectionView;
        if(this.stickyPosition != -1) {
            if((sectionView = this.findChildForPosition(this.stickyPosition)) != null) {
                sectionView.setVisibility(View.VISIBLE);
            }
        }
        this.stickyPosition = sectionRow;
        // The section's item count includes its header, so the last position is the start plus the
        // count minus one.
        this.stickyLastPosition = (sectionRow + this.sectionAdapter.getSectionItemCount(section) - 1);
        sectionView = this.findChildForPosition(this.stickyPosition);
        if(sectionView != null) {
            sectionView.setVisibility(View.INVISIBLE);
        }
        // The floating header is always created from scratch, with no recycled view, and it
        // replaces the previous one as a child of the table.
        if(this.stickySectionHeader != null) {
            this.removeView(this.stickySectionHeader);
            this.stickySectionHeader = null;
        }
        this.stickySectionHeader =
                this.sectionAdapter.createSectionHeaderView(section, null, this.listView);
        if(this.stickySectionHeader != null) {
            this.stickySectionHeader.setVisibility(View.VISIBLE);
            this.addView(this.stickySectionHeader);
            this.measureStickyHeader();
            // Reordering restores the drawing order: sticky header below the table header, with
            // the index view on top.
            if(this.tableHeaderView != null) {
                this.bringChildToFront(this.tableHeaderView);
            }
            this.bringChildToFront(this.sectionIndexView);
        }
    }

    /**
     * Returns the bottom of the sticky section's last row. If that row is below the visible
     * children it uses the list bottom, so there is no push, and if it is above them it returns 0.
     */
    private int computeStickyBottom(int stickyLastPosition, int firstVisiblePosition, int visibleItemCount) {
        int stickyBottom;
        int lastChildPosition = (stickyLastPosition - firstVisiblePosition);
        if(lastChildPosition < 0) {
            stickyBottom = 0;
        }
        else if(lastChildPosition >= visibleItemCount) {
            stickyBottom = this.listView.getBottom();
        }
        else {
            stickyBottom = this.listView.getChildAt(lastChildPosition).getBottom();
        }
        return stickyBottom; 
    }

    /**
     * Returns null when the position is not currently laid out, including -1.
     */
    private View findChildForPosition(int position) {
        int firstChildIndex = (position - this.listView.getFirstVisiblePosition());
        int childCount = this.listView.getChildCount();
        if(firstChildIndex < 0 || firstChildIndex >= childCount) {
            return null;
        }
        return this.listView.getChildAt(firstChildIndex);
    }

    /**
     * Tracks the scroll direction, hides or restores the table header view,
     * and positions the sticky section header.
     *
     * @see android.widget.AbsListView.OnScrollListener#onScroll(android.widget.AbsListView, int, int, int)
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        boolean sectionHasHeader;
        int firstChildTop;
        int firstVisibleSection = -1;
        int sectionRow = -1;
        int firstChildIndex;
        int y = 0;
        int childCount = this.listView.getChildCount();
        // Row links are rebuilt on every scroll because the list recycles and reorders its
        // children.
        boolean needsDragRelinking = (this.dragAndDropEnabled && this.dragAndDropDelegate != null);
        if(needsDragRelinking && this.listView != null) {
            this.listView.linkRowViews();
        }
        if(this.needsIndexRefresh) {
            this.needsIndexRefresh = false;
            this.hideStickyHeader();
        }
        if(this.sectionAdapter != null && childCount != 0) {
            // Determine the scroll direction from the first visible item and its top.
            firstChildTop = this.listView.getChildAt(0).getTop();
            if(this.lastFirstVisible == -1) {
                // Prime it.
                this.scrollDirection = 0;
                this.lastFirstVisible = firstVisibleItem;
                this.lastTop = firstChildTop;
            }
            else {
                if(this.lastFirstVisible != firstVisibleItem) {
                    this.scrollDirection = (this.lastFirstVisible < firstVisibleItem) ? 1 : 2;
                    this.lastFirstVisible = firstVisibleItem;
                    // The ±10000 sentinel keeps the direction for the next frame with the same
                    // first item. For example, after moving backward lastTop is -10000, so any
                    // real top compares greater and direction stays 2.
                    this.lastTop = (this.scrollDirection == 2) ? -10000 : 10000;
                }
                else if(firstChildTop != this.lastTop) {
                    // The first child moving up (its top shrinking) means scrolling toward later
                    // items.
                    this.scrollDirection = (this.lastTop >= firstChildTop) ? 1 : 2;
                    this.lastTop = firstChildTop;
                }
            }
            if(this.tableHeaderView != null) {
                // While the first item is visible, the header follows the placeholder row's top so
                // it scrolls with the content.
                if((firstVisibleItem == 0) && (this.tableHeaderDeltaY != 0)) {
                    this.cancelHeaderAnimation();
                    this.tableHeaderDeltaY = firstChildTop;
                    this.scheduleRelayout();
                }
                else if((this.scrollDirection == 1) && (this.tableHeaderDeltaY != -this.tableHeaderHeight)) {
                    {
                        // A hide is started only when no animation is running or the running one
                        // is showing the header, so a hide already in progress is not restarted.
                        if(this.headerAnimator == null ||
                                (this.headerAnimator != null && this.headerHiding == false)) {
                            this.animateHeader(true);
                        }
                    }
                }
            }
            // Finds the first child that covers contentTop, or the first child itself if it starts
            // below contentTop. y counts the children skipped, so firstVisibleItem + y is the flat
            // position under the header.
            for(firstChildIndex = 0; firstChildIndex < childCount; firstChildIndex++) {
                View child = this.listView.getChildAt(firstChildIndex);
                int childTop = child.getTop();
                int childBottom = (childTop + child.getHeight());
                if(firstChildIndex == 0 && this.contentTop < childTop) {
                    break;
                }
                else if(this.contentTop >= childTop && this.contentTop < childBottom) {
                    break;
                }
                y++;
            }
            // No child covers contentTop, so there is no section to mirror.
            if(firstChildIndex >= childCount) {
                this.hideStickyHeader();
                return;
            }
            firstVisibleSection = this.sectionAdapter.getSectionForPosition(y + firstVisibleItem);
            this.sectionIndexView.setCurrentPosition(y + firstVisibleItem);
            sectionHasHeader = this.sectionAdapter.sectionHasHeader(firstVisibleSection);
            if(sectionHasHeader) {
                sectionRow = this.sectionAdapter.getSectionStartPosition(firstVisibleSection);
            }
            if(firstVisibleSection != this.currentSection) {
                this.currentSection = firstVisibleSection;
            }
            if(!sectionHasHeader) {
                this.hideStickyHeader();
                return;
            }
            else if(sectionRow != this.stickyPosition) {
                this.updateStickySection(sectionRow, firstVisibleSection);
            }
            // The sticky header is pushed only when its section's last row rises into the header
            // area.
            int stickyBottom = this.computeStickyBottom(
                    this.stickyLastPosition, firstVisibleItem, visibleItemCount);
            // Push the sticky header up when the end of its section reaches it
            int offset = 0;
            if((stickyBottom) < (this.contentTop + this.stickyHeaderHeight)) {
                // Example: contentTop 100, header height 40 and stickyBottom 120 give an offset of
                // -20, so the header is drawn at 80..120.
                offset = (stickyBottom - (this.contentTop + this.stickyHeaderHeight));
            }
            // The layout is requested only when the offset changes, so scrolling inside a section
            // costs no extra layout.
            if(this.stickyHeaderOffset != offset) {
                this.stickyHeaderOffset = offset;
                this.scheduleRelayout();
            }
        }
        else {
            this.currentSection = -1;
            this.hideStickyHeader();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        boolean sectionIndexFadeEnabled = true;
        if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // The index fades out after SECTION_INDEX_FADE_DELAY_MS each time scrolling stops.
            this.fadeSectionIndex(true, sectionIndexFadeEnabled);
        }
        // Flinging toward earlier items animates a hidden or partly hidden header back into view.
        if((this.tableHeaderView != null) && (this.scrollDirection == 2) &&
                (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)) {
            if(this.tableHeaderDeltaY != 0) {
                this.animateHeader(false);
            }
        }
        if(this.dragAndDropEnabled && this.dragAndDropDelegate != null) {
            this.cancelDragStart();
            if(this.dragState == DragState.DRAG_IN_PROGRESS) {
                // Auto-scroll moves rows under a stationary finger, so the target is recomputed
                // from the last event and reported through onDragScrolled.
                if(this.autoScrollDuringDrag()) {
                    this.updateDragPosition(this.lastTouchEvent);
                    this.dragAndDropDelegate.onDragScrolled(this, this.dragInfo.position,
                            this.dragInfo.target, this.dragInfo.point);
                }
            }
        }
        // Direction tracking is primed again from the first onScroll of the next scroll.
        if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            this.scrollDirection = 0;
            this.lastFirstVisible = -1;
            this.lastTop = -1;
        }
    }

    private void cancelHeaderAnimation() {
        if(this.headerAnimator != null) {
            this.headerAnimator.cancel();
            this.headerAnimator = null;
            this.headerHiding = false;
        }
    }

    /**
     * Runs a 120 ms animation from the current shift to fully hidden or fully shown. Any earlier
     * animation is cancelled first.
     */
    private void animateHeader(boolean hide) {
        this.cancelHeaderAnimation();
        int duration = 120;
        if(hide) {
            // ObjectAnimator sets the property through the public setTableHeaderDeltaY by
            // reflection, so that setter's name must stay in step with this property string.
            this.headerAnimator = ObjectAnimator.ofInt(
                    this, "tableHeaderDeltaY", this.tableHeaderDeltaY, -this.tableHeaderHeight);
        }
        else {
            this.headerAnimator = ObjectAnimator.ofInt(
                    this, "tableHeaderDeltaY", this.tableHeaderDeltaY, 0);
        }
        this.headerAnimator.setDuration(duration);
        this.headerAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator a) {}
            @Override
            public void onAnimationRepeat(Animator a) {}
            @Override
            public void onAnimationStart(Animator a) {}
            @Override
            public void onAnimationEnd(Animator a) {
                TableView.this.headerAnimator = null;
            }
        });
        this.headerHiding = hide;
        this.headerAnimator.start();
    }

    /**
     * Public so ObjectAnimator can drive it. A layout is requested only when the value actually
     * changes.
     */
    public void setTableHeaderDeltaY(int deltaY) {
        if(this.tableHeaderDeltaY != deltaY) {
            this.tableHeaderDeltaY = deltaY;
            this.requestLayout();
        }
    }

    /**
     * Returns 0 when there is no data source. Otherwise section and row go unchanged to the
     * adapter's flat position mapping.
     */
    public final int getFlatPosition(int section, int row) {
        int flatPosition = 0;
        if(this.dataSource != null) {
            flatPosition = this.sectionAdapter.getFlatPositionForRow(section, row);
        }
        return flatPosition;
    }

    /**
     * The floating view is only hidden, not removed. The in-list header becomes visible again and
     * the sticky tracking is reset.
     */
    private void hideStickyHeader() {
        if(this.stickySectionHeader != null) {
            this.stickySectionHeader.setVisibility(View.GONE);
        }

        View lastHeaderView;
        if((lastHeaderView = this.findChildForPosition(this.stickyPosition)) != null) {
            lastHeaderView.setVisibility(View.VISIBLE);
        }
        this.stickyPosition = -1;
        this.stickyLastPosition = -1;
        this.stickyHeaderOffset = 0;
    }

    /**
     * An index exists only when fast scrolling is enabled and the data source returns a non-empty
     * list of entries.
     */
    private boolean hasSectionIndex() {
        List<IndexEntry> indexEntries;
        boolean hasIndex = this.fastScrollEnabled;
        if(hasIndex) {
            indexEntries = (this.dataSource != null ? this.dataSource.getSectionIndexEntries() : null);
            hasIndex = (indexEntries != null && !indexEntries.isEmpty());
        }
        return hasIndex;
    }

    /**
     * Without an index, the index view is hidden at once, with no animation, and its entries are
     * cleared.
     */
    private void refreshSectionIndex() {
        if(this.hasSectionIndex()) {
            List<IndexEntry> indexEntries = (this.dataSource != null ? this.dataSource.getSectionIndexEntries() : null);
            this.setSectionIndexEntries(indexEntries);
        }
        else {
            this.fadeSectionIndex(false, false);
            this.sectionIndexView.setIndexEntries(null);
        }
    }

    /**
     * Package-private so touch handling can show the index. It does nothing when hasSectionIndex
     * is false.
     */
    void showSectionIndex(boolean animationEnabled) {
        if(this.hasSectionIndex()) {
            this.sectionIndexView.setVisibilityAnimated(View.VISIBLE, animationEnabled);
        }
    }

    /**
     * Delayed fades wait SECTION_INDEX_FADE_DELAY_MS; otherwise the fade starts at once.
     */
    void fadeSectionIndex(boolean animationEnabled, boolean delayed) {
        this.sectionIndexView.setVisibilityAnimated(View.GONE,
                animationEnabled, (delayed ? SECTION_INDEX_FADE_DELAY_MS : 0L));
    }

    /**
     * Child pressed states are never delayed.
     * @see android.view.ViewGroup#shouldDelayChildPressedState()
     */
    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }
}
