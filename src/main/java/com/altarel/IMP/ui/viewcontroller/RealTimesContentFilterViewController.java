/*
 * Shows a modal grid of scene tiles built from a group's theme, where the user picks which scenes
 * to include, trims, duplicates or removes a scene from a tile menu, and drags tiles to reorder
 * them. showForGroup copies the theme's SceneSelection list into selections, the ordered working
 * list. segments and selectedSegments are rebuilt from that list by syncSegmentsFromSelections,
 * and they feed the TableView data source, which lays out columnCount tiles per row. Tile taps
 * change membership in selectedSegments and push it back into selections. A drag previews the
 * shift through an index linked list and, on drop, reorders segments and then reorders selections
 * to match. Counters track adds, removes, edits and duplicates; some are read through getters and
 * others are sent as increments on the broadcast event.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import bd.com.robi.mydrive.R;
import app.curation.SortingClassifier;

import com.altarel.IMP.configuration.AppConfigProvider;
import com.altarel.IMP.configuration.PreferenceStore;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.eventtracker.StoryEditorBroadcastEvent;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.PhotoSegment;
import com.altarel.IMP.realtimes.SceneSelection;
import com.altarel.IMP.realtimes.Segment;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.realtimes.VideoSegment;
import com.altarel.IMP.ui.application.DeviceClassifier;
import com.altarel.IMP.ui.application.InterruptionToaster;
import com.altarel.IMP.ui.menu.Menu;
import com.altarel.IMP.ui.menu.MenuController;
import com.altarel.IMP.ui.menu.MenuItem;
import com.altarel.IMP.ui.view.MediaTileRow;
import com.altarel.IMP.ui.view.TableView;
import com.altarel.IMP.ui.view.mediatiles.MediaTileView3;
import com.altarel.util.IMPUtil;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Controller class for selecting scenes to include in RealTimes.
 */
public final class RealTimesContentFilterViewController extends ViewController implements TableView.DataSource, TableView.DragAndDropDelegate, View.OnClickListener, MediaTileView3.TileClickHandler {

    /**
     * Set by showForGroup and set to null again in willDismiss.
     */
    private Theme theme;
    /**
     * One entry per selection, in the same order as selections, including null segments. It is
     * rebuilt by syncSegmentsFromSelections, but a drop reorders it directly before selections are
     * reordered to match.
     */
    private List<Segment> segments;
    /**
     * Size of selections at the last sync. The drag code uses it as the bound for valid cell
     * indices, so cells past it are treated as misses.
     */
    private int segmentCount;
    /**
     * Segments currently chosen by the user. Tile selected state and each selection's isSelected
     * flag are derived from membership here, which relies on Segment's equals and hashCode.
     */
    private Set<Segment> selectedSegments = new HashSet<Segment>();
    private boolean photoEdited = false;
    /**
     * Most recent selection first, because selectSegment pushes to the front and deselectSegment
     * removes the entry.
     */
    private Deque<Segment> selectionHistory = new LinkedList<Segment>();
    private boolean hasPlayableMedia;
    /**
     * Recomputed by refreshSelectionInfo through totalDurationMs.
     */
    private long videoDurationMs;
    /**
     * Media items fetched before trimming a video that was not on the device, keyed by global
     * persistent ID.
     */
    private Map<String, MediaItem> downloadedItems = new HashMap<String, MediaItem>();
    private ImageButton backButton;
    private Button doneButton;
    /**
     * Incremented each time the trimmer is opened, whatever the trimmer's result.
     */
    private int editedVideoCount = 0;
    /**
     * These four counters count tile toggles, so selecting and then deselecting the same photo
     * adds one to both the added and removed photo counts.
     */
    private int addedPhotoCount;
    private int addedVideoCount;
    private int removedPhotoCount;
    private int removedVideoCount;
    private int duplicatedCount = 0;
    /**
     * The theme's own list as it was passed in, used for comparison in selectionsChanged.
     * willDismiss also treats a non-null value as the sign that cleanup is still pending.
     */
    private List<SceneSelection> originalSelections;
    /**
     * Working copies of the theme's selections. This is the list the caller reads back through
     * getSelections, and willDismiss leaves it in place.
     */
    private List<SceneSelection> selections;
    private TextView selectionInfoView;
    private TextView durationView;
    /**
     * Tiles per row, set from the screen configuration. Row counts, the start index of each row
     * and the absolute index of a dragged cell all depend on it.
     */
    private int columnCount;
    private StoryEditorBroadcastEvent broadcastEvent;
    /**
     * Static because the static createDragPreview reads it. It is assigned in onCreateContentView,
     * before any drag can begin.
     */
    private static int accentColor;
    private TableView tableView;

    /* !!! drag related members !!!*/
    private static int shadowBorderWidth;
    /**
     * Cell where the current drag began. It is null between drags.
     */
    private CellHit pressDownHit;
    /**
     * Cell under the pointer, refilled by locateCell on every move, scroll and drop.
     */
    private CellHit currentHit;
    /**
     * Display position where the dragged tile is currently drawn. It starts at dragStartIndex and
     * lets updateVisibleCells skip work when the hovered cell has not changed.
     */
    private int renderedIndex;
    /**
     * During a drag, the value at each display position is the index into segments shown there. It
     * starts as the identity order and is discarded by releaseHitCells.
     */
    private IndexedLinkedList rowOrder;
    /**
     * Index into segments of the tile being dragged, taken from the press-down cell.
     */
    private int dragStartIndex;
    /**
     * The tile currently hidden to mark the dragged tile's slot. updateVisibleCells replaces it
     * with the hovered tile.
     */
    private View dragView;
    private boolean showsAnalysis = false;
    /**
     * Built only when the analysis preference is on. bindTile reads it only in that case.
     */
    private Set<MediaItem> duplicateItems;
    private Integer pendingSceneIndex;

    public RealTimesContentFilterViewController(StoryEditorBroadcastEvent broadcastEvent){
        this.broadcastEvent = broadcastEvent;

        // our horizontal width need to be tuned down on tablets
        if(isTablet()) {
            // Tablets get narrower modal widths: 0.9 for key 1 and 0.65 for key 2.
            setModalWidth(0.9f, 1);
            setModalWidth(0.65f, 2);
        }
    }

    /**
     * Computes total duration of the video.
     *
     * @return the total duration of the current selections in milliseconds.
     */
    private long totalDurationMs() {
        // Starts from a fixed 6500 ms base and adds each selected selection that has segment
        // media, less 1000 ms each. Example: two such scenes of 3000 ms give 6500 + 2000 + 2000 =
        // 10500 ms. With none selected the result is 6500, but refreshSelectionInfo hides the
        // duration then.
        long totalDuration = 6500L;

        for (SceneSelection selection : selections) {
            if (selection.isSelected() && selection.hasSegmentMedia()) {
                totalDuration += selection.getSegment().getDuration() - 1000L;
            }
        }

        return totalDuration;
    }


    /**
     * True only under an English locale when at least one of the first six segments is a video. It
     * decides whether the pencil tip is shown.
     */
    private boolean hasLeadingVideo() {
        if (!IMPUtil.isEnglishLocale() || segments == null)
            return false;

        // only the first six segments are considered
        int offset = 1;
        for (Segment segment : segments) {
            // offset is compared and then incremented, so the sixth segment is checked at offset 6
            // and the seventh returns false before it is examined.
            if (offset++ > 6) {
                return false;
            } else {
                if (segment.isVideo())
                    return true;
            }
        }

        return false;
    }

    /**
     * Runs after every drop or cancel. It resets both hit records and drops the row order, so the
     * next drag starts from fresh state in createDragImage.
     */
    private void releaseHitCells() {
        if (currentHit != null) {
            currentHit.reset();
            currentHit = null;
        }
        if (pressDownHit != null) {

            pressDownHit.reset();
            pressDownHit = null;
        }

        if (rowOrder != null) {
            rowOrder.clear();
            rowOrder = null;
        }
    }

    /**
     * Determines whether selections have been changed by the
     * user.
     *
     * @return True if the user has changed the selections.
     */
    private boolean selectionsChanged() {
        // A removal or a duplicate changes the count, which counts as a change without comparing
        // entries.
        if (originalSelections.size() != selections.size()) {
            return true;
        }

        for (int index = 0; index < originalSelections.size(); index++) {
            SceneSelection originalSelection = originalSelections.get(index);
            SceneSelection currentSelection = selections.get(index);

            // Only pairs that are selected in both lists are compared by equals; a pair where
            // either side is unselected is skipped.
            if (originalSelection.isSelected() && currentSelection.isSelected()) {
                if (!originalSelection.equals(currentSelection)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Stops counting as soon as a second selected entry is found.
     */
    private boolean hasMultipleSelected() {
        int selectionCount = 0;
        for (SceneSelection selection : selections)
            if (selection.isSelected() && ++selectionCount > 1)
                return true;
        return selectionCount > 1;
    }


    @SuppressWarnings("unchecked")
    private void cancelImageLoading() {
        // Before the view exists there are no cells to reset.
        if(this.tableView == null)return;

        for(View v : this.tableView.getVisibleTableViewCells())
            cancelImageLoading(v);
    }

    /**
     * Resets every MediaTileView3 child of a tile row. Other kinds of views are ignored.
     */
    private void cancelImageLoading(View view) {
        if (view instanceof MediaTileRow) {
            ViewGroup row = (MediaTileRow) view;
            for (int i = 0; i < row.getChildCount(); i++) {
                View child = row.getChildAt(i);
                if (child instanceof MediaTileView3) {
                    ((MediaTileView3) child).reset();
                }
            }
        }
    }

    /**
     * Configure parameters of list view for current screen configuration.
     *
     * @param config the configuration of the current screen.
     */
    private void computeListViewLayoutParametersFromScreenConfiguration(Configuration config) {
        // TV gets 5 columns, any landscape screen gets 4, and portrait gets 2 on phones and 3
        // otherwise.
        boolean isLandscape = (config.orientation == Configuration.ORIENTATION_LANDSCAPE);

        if (isTv()) {
            columnCount = 5;
        } else if (isLandscape) {
            columnCount = 4;
        } else {
            columnCount = DeviceClassifier.getInstance().isPhone() ? 2 : 3;
        }
    }

    /* Synchronize the segment list state with the selections */
    private void syncSegmentsFromSelections() {
        // Both collections are cleared first so the rebuild reflects selections exactly, including
        // after a removal, a duplicate or a reorder.
        selectedSegments.clear();
        segments.clear();

        for (int index = 0, size = selections.size(); index < size; index++) {
            SceneSelection selection = selections.get(index);
            Segment segment = selection.getSegment();
            // A null segment still takes a slot in segments so grid positions keep matching
            // selection indices, but it is never added to the selected set.
            if (segment != null && selection.isSelected())
                selectedSegments.add(segment);

            segments.add(segment);
        }

        // Follows selections rather than the number of selected entries, because every selection
        // gets a tile.
        segmentCount = selections.size();
    }

    private void showNoItemsSelectedAlert() {
        Resources resources = getResources();
        // Informational only: the completion handler does nothing, and the controller stays open.
        AlertDialogController.showTwoButtonAlert(resources.getString(R.string.rt_content_selector_no_items_selected_alert_title),
                resources.getString(R.string.rt_content_selector_no_items_selected_alert_message),
                resources.getString(R.string.dialog_button_ok), new PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int resultCode) {}
        });
    }

    @Override
    public void onClick(View view) {
        // Back dismisses with result 0. Done dismisses with result 1 only when some selected
        // selection has a media item; otherwise the alert is shown instead.
        if (backButton == view) {
            dismiss(0);
        } else if (doneButton == view) {
            if (!hasPlayableMedia) {
                showNoItemsSelectedAlert();
            } else {
                dismiss(1);
            }
        }
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.realtimes_content_filter_dialog, parent, false);

        Resources resources = getResources();
        // columnCount must be set before the table view is given this object as data source,
        // because row counts and row building depend on it.
        computeListViewLayoutParametersFromScreenConfiguration(resources.getConfiguration());

        Context context = getContext();
        // The statics read by createDragPreview are filled here, before any drag can be started.
        accentColor = ResourcesCompat.getColor(context.getResources(), R.color.accent_on_light, context.getTheme());
        shadowBorderWidth = resources.getDimensionPixelSize(R.dimen.shadow_bitmap_border);

        tableView = (TableView) contentView.findViewById(R.id.list_view);
        tableView.setDataSource(this);      // TableView.DataSource implementation
        tableView.setDragAndDropDelegate(this); // TableView.DragAndDropDelegate implementation
        // The controller serves as both data source and drag delegate, so the grid and the drag
        // logic share the same segments list.
        tableView.setDragAndDropEnabled(true);

        selectionInfoView = (TextView) contentView.findViewById(R.id.selection_info);
        durationView = (TextView) contentView.findViewById(R.id.video_duration);

        backButton = (ImageButton) contentView.findViewById(R.id.back_button);
        backButton.setOnClickListener(this);

        TextView titleView = (TextView) contentView.findViewById(R.id.title);
        titleView.setText(R.string.select_scenes);

        doneButton = (Button) contentView.findViewById(R.id.right_button);
        doneButton.setText(R.string.done);
        doneButton.setVisibility(View.VISIBLE);
        doneButton.setOnClickListener(this);

        // Iterates selections, so showForGroup must already have set them when the content view is
        // created.
        updateHasPlayableMedia();

        // Duplicate analysis runs once, here, over the segments present at creation, so later
        // duplicates or removals are not reclassified.
        showsAnalysis = PreferenceStore.getBoolean("setting_show_analysis_on_tiles", false);
        if (showsAnalysis)
            findDuplicateItems();

        return contentView;
    }

    @Override
    protected void onVisible() {
        super.onVisible();

        refreshSelectionInfo();
        reloadData();

        // The Handler is bound to the current thread's looper, so the tip is shown on that thread
        // 200 ms after the view becomes visible.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showFirstUseTips();
            }
        }, 200);
    }

    @Override
    protected void willDismiss(int resultCode) {
        // The null check turns a second call into a no-op. selections is left intact so the caller
        // can still read getSelections after dismissal.
        if (originalSelections != null) {
            originalSelections = null;
            theme = null;
            selectedSegments.clear();
            segments.clear();
            segments = null;
        }
    }

    private static final String PREF_KEY_FIRSTENTRY = "RealTimesContentFilterViewController.firstEntry";
    private static final String PREF_KEY_TAPPENCILTIP = "RealTimesContentFilterViewController.tapPencilPref";

    /**
     * Shows at most one tip per call. The first-entry tip is shown on the first visit; on later
     * visits the pencil tip is shown once if hasLeadingVideo holds. Each preference is written
     * before its toast so the tip is not repeated.
     */
    private void showFirstUseTips() {
        boolean hasShownFirstEntryTip = PreferenceStore.getBoolean(PREF_KEY_FIRSTENTRY, false);
        if (!hasShownFirstEntryTip) {
            PreferenceStore.putBoolean(PREF_KEY_FIRSTENTRY, true);
            InterruptionToaster.getInstance().showToastResource(R.string.rt_content_selector_first_time_tip);
            return;
        }

        boolean hasShownTapPencilTip = PreferenceStore.getBoolean(PREF_KEY_TAPPENCILTIP, false);
        if (!hasShownTapPencilTip
            && hasLeadingVideo()) {
            PreferenceStore.putBoolean(PREF_KEY_TAPPENCILTIP, true);
            InterruptionToaster.getInstance().showToastResource(R.string.rt_content_selector_tap_pencil_tip);
            return;
        }
    }

    public int getRemovedPhotoCount() {
        return removedPhotoCount;
    }

    public int getRemovedVideoCount() {
        return removedVideoCount;
    }

    public int getDuplicatedCount() {
        return duplicatedCount;
    }

    public StoryEditorBroadcastEvent getBroadcastEvent() {
        return broadcastEvent;
    }

    public Integer getPendingSceneIndex() {
        return pendingSceneIndex;
    }

    /* TableView DataSource and TileClickHandler delegate methods */

    @Override
    public void prepareViewForReuse(View view) {

        // recycle tile bitmap if needed
        cancelImageLoading(view);

        // views of type media tile row are reusable -- connections need to be cleared
        if (view instanceof MediaTileRow) {
            MediaTileRow row = (MediaTileRow) view;
            row.setPreviousRow(null);
            row.setNextRow(null);
        }
    }

    @Override
    public int getNumberOfSections() {
        return 1;
    }

    @Override
    public List<TableView.IndexEntry> getSectionIndexEntries() {
        return null;
    }

    @Override
    public int getNumberOfRowsForSection(int sectionIndex) {
        // Ceiling division of segments by columns. Example: 7 segments in 3 columns give 7 / 3 =
        // 2, and 2 * 3 = 6 < 7, so 3 rows.
        int numberOfSegments = segments.size();
        int lineCount = numberOfSegments / columnCount;

        if ((lineCount * columnCount) < numberOfSegments) {
            lineCount++;
        }

        return lineCount;
    }

    @Override
    public int getRowViewTypeCount() {
        return 1;
    }

    @Override
    public int getRowViewType(int sectionIndex, int rowIndex) {
        return 0;
    }

    @Override
    public View getRowView(int sectionIndex, int rowIndex, View reusableView, ViewGroup parent) {
        Resources resources = getResources();
        // Absolute index of the first segment in this row, advanced once per column below.
        int index = rowIndex * columnCount;
        int size = segments.size();

        MediaTileRow row;
        // A reused row keeps the tiles it was built with. New rows are filled with columnCount
        // tiles that have this controller as click handler.
        if (reusableView != null) {
            row = (MediaTileRow) reusableView;
        } else {
            FragmentActivity activity = getActivity();
            row = new MediaTileRow(activity);
            row.setColumnSpacing(resources.getDimensionPixelSize(R.dimen.mcv_grid_padding_h));
            row.setCellAspectRatio(1.0f);
            row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            for (int n = 0; n < columnCount; n++) {
                row.addView(createMediaTile(activity));
            }
        }

        // Tiles past the last segment are made invisible rather than removed, so every row keeps
        // the same child count. Cell index arithmetic depends on that count.
        for (int i = 0; i < columnCount; i++, index++) {
            MediaTileView3 tile = (MediaTileView3) row.getChildAt(i);

            tile.reset();
            if (index < size) {
                bindTile(tile, segments.get(index));
                tile.setVisibility(View.VISIBLE);
            } else {
                tile.setVisibility(View.INVISIBLE);
            }

            tile.refresh();
        }

        // After the loop, index is one past this row's last column, so index >= size marks the
        // final row. Example: with 7 segments in 3 columns, row 2 ends at 9 >= 7 and gets end
        // padding, while row 1 ends at 6 < 7 and gets normal vertical padding.
        int bottomPadding;
        if (index >= size) {
            bottomPadding = resources.getDimensionPixelSize(R.dimen.mcv_grid_padding_end);
        } else {
            bottomPadding = resources.getDimensionPixelSize(R.dimen.mcv_grid_padding_v);
        }

        row.setPadding(0, 0, 0, bottomPadding);

        return row;
    }

    public int getAddedPhotoCount() {
        return addedPhotoCount;
    }

    public int getAddedVideoCount() {
        return addedVideoCount;
    }

    public int getEditedVideoCount() {
        return editedVideoCount;
    }

    @Override
    public boolean hasHeaderForSection(int sectionIndex) {
        return false;
    }

    @Override
    public int getSectionHeaderViewTypeCount() {
        return 0;
    }

    @Override
    public int getSectionHeaderViewType(int sectionIndex) {
        return 0;
    }

    @Override
    public View getSectionHeaderView(int sectionIndex, View reusableView, ViewGroup parent) {
        return null;
    }

    @Override
    public void onClick(View fromView, int action) {
        // Action 0 toggles the tile's segment in or out of the selection and redraws the grid;
        // action 1 opens the tile's context menu.
        MediaTileView3 view = (MediaTileView3) fromView;
        Segment hitSegment = view.getScene();

        switch (action) {
            case 0:
                if (selectedSegments.contains(hitSegment)) {
                    deselectSegment(hitSegment);
                } else {
                    selectSegment(hitSegment);
                }
                reloadData();
                break;

            case 1:
                showTileMenu(view, hitSegment);
                break;
        }
    }

    private void deselectSegment(Segment segment) {
        // Removes the segment from both the history and the selected set, then updates the
        // counters and derived state.
        selectionHistory.remove(segment);
        selectedSegments.remove(segment);

        if (segment.isPhoto()) {
            removedPhotoCount++;
        } else {
            removedVideoCount++;
        }

        onSelectionChanged(selectedSegments);
    }

    private void selectSegment(Segment segment) {
        // Pushed to the front so the history stays ordered from most recently selected.
        selectionHistory.addFirst(segment);
        selectedSegments.add(segment);


        if (segment.isPhoto()) {
            addedPhotoCount++;
        } else {
            addedVideoCount++;
        }

        onSelectionChanged(selectedSegments);
    }

    /**
     * Order matters: syncSelectionStates writes isSelected into selections first, because both the
     * duration in refreshSelectionInfo and updateHasPlayableMedia read those flags.
     */
    protected void onSelectionChanged(Set<Segment> selection) {
        syncSelectionStates();
        refreshSelectionInfo();
        updateHasPlayableMedia();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The data source is detached while columnCount changes, then reattached with the saved
        // scroll position and reloaded, so row counts and layouts are recomputed for the new
        // column count.
        TableView.ScrollPosition scrollPosition = null;

        if (tableView != null) {
            scrollPosition = tableView.getScrollPosition();
            tableView.setDataSource(null);
        }

        computeListViewLayoutParametersFromScreenConfiguration(newConfig);

        if (tableView != null) {
            tableView.setDataSource(this);
            tableView.setScrollPosition(scrollPosition);
            reloadData();
        }
    }

    public void showForGroup(RealTimesGroup group, int flags, PresentationCompletionHandler completionHandler) {
        // A second call while the modal is already shown is ignored, so the working lists are not
        // rebuilt under a visible grid.
        if (isShownModally()) {
            return;
        }

        this.theme = group.getTheme();

        // Create our initial segment list and selections
        segments = new LinkedList<Segment>();

        // A new SceneSelection is built from each entry of the theme's list, so adding, removing
        // or reordering entries in selections leaves originalSelections in its original order.
        originalSelections = theme.getSceneSelectionList();
        selections = new ArrayList<SceneSelection>();
        for (SceneSelection selection : originalSelections) {
            selections.add(new SceneSelection(selection));
        }

        // Must run before the modal is shown, because the data source reads segments and
        // segmentCount.
        syncSegmentsFromSelections();

        showModal(completionHandler);
    }

    public List<SceneSelection> getSelections() {
        return selections;
    }

    /**
     * Derives each selection's flag from membership of its segment in selectedSegments.
     */
    private void syncSelectionStates() {
        for (SceneSelection selection : selections) {
            selection.setSelected(selectedSegments.contains(selection.getSegment()));
        }
    }

    /**
     * Videos go to the trimmer, downloading first if needed. Photos only set the photoEdited flag.
     */
    private void editSegment(Segment segment) {

        if (segment.isVideo()) {
            editVideoSegment((VideoSegment)segment);
        } else if (segment.isPhoto()) {
            markPhotoEdited((PhotoSegment)segment);
        }
    }

    private void markPhotoEdited(PhotoSegment segment) {
        if (photoEdited)
            return;

        photoEdited = true;
    }

    /**
     * Finds the first selection whose segment equals the given one. If none matches, the loop ends
     * at size and nothing is removed, yet the grid is still rebuilt and the broadcast counter is
     * still incremented.
     */
    private void removeSegment(Segment segment) {
        // Locate and remove the selection

        int segmentIndex = 0;
        for (segmentIndex=0; segmentIndex < selections.size(); segmentIndex++){
            if (selections.get(segmentIndex).getSegment().equals(segment)){
                break;
            }
        }

        if (segmentIndex < selections.size()){
            selections.remove(segmentIndex);
        }

        // segments and the counts are rebuilt from selections before the grid reloads, so the
        // removed tile is gone on redraw.
        syncSegmentsFromSelections();
        refreshSelectionInfo();
        reloadData();

        if (segment.isPhoto()) {
            broadcastEvent.incrementRemovedPhotosCount();
        } else {
            broadcastEvent.incrementRemovedVideosCount();
        }
    }

    /**
     * The copy is inserted directly after the original selection, so it appears as the next tile
     * in the grid.
     */
    private void duplicateSegment(Segment segment) {
        // Locate the segment we are duplicating to place the new marker
        int originalSegmentIndex = 0;
        for (originalSegmentIndex=0; originalSegmentIndex < selections.size(); originalSegmentIndex++){
            if (selections.get(originalSegmentIndex).getSegment().equals(segment)){
                break;
            }
        }

        // The menu offers duplication only for segments with media. copySegment returns null for a
        // segment that is neither photo nor video.
        Segment duplicatedSegment = copySegment(segment);
        selections.add(originalSegmentIndex + 1, new SceneSelection(duplicatedSegment, false));

        syncSegmentsFromSelections();
        refreshSelectionInfo();
        reloadData();

        // duplicatedCount is exposed through getDuplicatedCount, and the broadcast event also gets
        // a per-type increment.
        duplicatedCount++;
        if (segment.isPhoto()) {
            broadcastEvent.incrementDuplicatedPhotoCount();
        } else {
            broadcastEvent.incrementDuplicatedVideoCount();
        }

    }

    /**
     * Uses the copy constructor of the concrete type, chosen by isPhoto and isVideo.
     */
    private Segment copySegment(Segment segment) {

        if (segment.isPhoto())
            return new PhotoSegment((PhotoSegment)segment);
        else if (segment.isVideo())
            return new VideoSegment((VideoSegment)segment);

        return null;
    }

    private void editVideoSegment(final VideoSegment segment) {
        // Nothing happens when the segment has no media item.
        final MediaItem mediaItem = segment.getMediaItem();

        if (mediaItem != null) {
            if (mediaItem.isOnLocalDevice()) {
                // Launch the dialog
                showVideoEditor(segment);
            } else {
                // A media item that is not on the device is first fetched through a download
                // modal, using the device found by flag 1.
                MediaItemDownloadViewController downloadViewController = new MediaItemDownloadViewController();
                downloadViewController.setItem(mediaItem);
                downloadViewController.setDevice(DeviceManager.getInstance().findDeviceByFlags(1));
                downloadViewController.setTitleResId(R.string.ss_download_dialog_title);

                downloadViewController.showModal(new PresentationCompletionHandler() {
                    @Override
                    public void viewControllerDidFinishPresentation(ViewController downloadViewController, int resultCode) {
                        // On result 1, the first completed item is recorded, attached to the
                        // matching selected selections, and then the trimmer opens on the original
                        // segment.
                        if (resultCode == 1) {
                            MediaItemDownloadViewController dlvc = (MediaItemDownloadViewController)downloadViewController;
                            MediaItem item = (MediaItem) dlvc.getCompletedItems().get(0);
                            downloadedItems.put(item.getGlobalPersistentID(), item);

                            onMediaItemDownloaded(item);
                            showVideoEditor(segment);
                        }
                    }
                });
            }
        }
    }

    /**
     * The trimmer works on the given segment, and on result 1 its start time, source duration and
     * duration are copied back onto the original and the segment is marked user-created. The grid
     * and info are then resynced so the new duration shows.
     */
    private void showVideoEditor(final VideoSegment segment) {

        SceneTrimmerDialog trimmerDialog = new SceneTrimmerDialog();
        trimmerDialog.setSegment(segment);
        trimmerDialog.showModal(new PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int resultCode) {
                if (resultCode == 1) {
                    SceneTrimmerDialog trimmer = (SceneTrimmerDialog)viewController;

                    VideoSegment editedSegment = trimmer.getSegment();
                    segment.setSourceStartTime(editedSegment.getSourceStartTime());
                    segment.setSourceDuration(editedSegment.getSourceDuration());
                    segment.setDuration(editedSegment.getDuration());
                    segment.setUserCreated(true);

                    syncSegmentsFromSelections();
                    refreshSelectionInfo();
                    reloadData();
                }
            }
        });
        // Counted when the editor is opened, even if the user cancels.
        editedVideoCount++;
    }


    // To be notified when a media item is successfully downloaded
    protected void onMediaItemDownloaded(MediaItem mediaItem) {
        // Every selected selection whose media item has the same global persistent ID gets the
        // downloaded item, so duplicates of the same media are updated together; unselected ones
        // are not.
        if (mediaItem == null) return;

        // Find the corresponding selected item and update the media item
        for (SceneSelection selection : selections) {
            if (selection.isSelected()) {
                MediaEntity mediaEntity = selection.getSegment().getMediaItem();
                if (mediaItem.getGlobalPersistentID().equals(mediaEntity.getGlobalPersistentID())) {
                    selection.getSegment().setMediaItem(mediaItem);
                }
            }
        }
    }


    /**
     * Truncates to whole seconds and splits them into minutes and remaining seconds. Example:
     * 125000 ms gives s = 125, ms = 5, min = 2, so the text is 2, the minute unit, a space, 5 and
     * the second unit. Under one minute the minute part is omitted.
     */
    private String formatDuration(long duration) {
        long s = duration / 1000;
        long ms = s % 60;
        long min = s / 60;

        StringBuilder sb = new StringBuilder();
        if (0 != min) {
            sb.append(min);
            sb.append(getString(R.string.unit_min));
            sb.append(" ");
        }
        sb.append(ms);
        sb.append(getString(R.string.unit_sec));
        return sb.toString();
    }

    /**
     * True as soon as one selected selection has a segment with a media item. It gates the Done
     * button in onClick.
     */
    private void updateHasPlayableMedia() {
        for (SceneSelection selection : selections) {
            if (selection.getSegment().getMediaItem() != null && selection.isSelected()) {
                hasPlayableMedia = true;
                return;
            }
        }
        hasPlayableMedia = false;
    }

    private void showTileMenu(MediaTileView3 tile, Segment segment) {

        // Item ids 0, 1 and 2 match the switch in the completion listener below: edit, duplicate
        // and remove.
        Menu menu = Menu.createLight();

        if (segment.hasMedia() && AppConfigProvider.getAppConfig().isEditingSupported(segment.getMediaItem())) {
            menu.addItemWithTitleResource(segment.isVideo() ? R.string.ss_set_scene_start_end_time : R.string.ss_edit_photo, 0);
        }

            if (segment.hasMedia()) {
                menu.addItemWithTitleResource(segment.isVideo() ? R.string.ss_duplicate_video_scene : R.string.ss_duplicate_photo, 1);
            }

            // Remove is offered for segments without media, or when more than one selection is
            // selected.
            if (!segment.hasMedia() || hasMultipleSelected()) {
                menu.addItemWithTitleResource(R.string.ss_remove_from_story, 2);
            }

        MenuController controller = new MenuController(menu);
        // Subtracting half the tile's width and height from the tile's menu align offsets
        // positions the menu around that point with centered gravity.
        controller.showAt(tile, tile.getContextMenuAlignOffsetX() - tile.getWidth() / 2, tile.getContextMenuAlignOffsetY() - tile.getHeight() / 2, Gravity.CENTER, new MenuController.MenuCompletionListener() {
            @Override
            public void menuControllerDidComplete(MenuController controller, MenuItem item, int reason) {
                // A null item means the menu closed without a choice, so nothing runs.
                if (item != null) {
                    int itemId = item.getItemId();
                    switch (itemId) {
                        case 0:
                            editSegment(segment);
                            break;
                        case 1:
                            duplicateSegment(segment);
                            break;
                        case 2:
                            removeSegment(segment);
                            break;
                    }
                }
            }
        });
    }

    /*
     * Synchronize the selection order with the row order
     */
    private void reorderSelections() {
        // Maps each segment to its position in the reordered segments list. Every selection's
        // segment must be a key in this map, since a missing key would be unboxed from null.
        Map<Segment, Integer> destinationIndices = new HashMap<Segment, Integer>();
        int destinationIndex = 0;
        for (Segment segment : segments) {
            destinationIndices.put(segment, destinationIndex++);
        }

        int selectionIndex = 0;
        // Cycle sort in place: each swap puts the selection at index into its destination, and the
        // index advances only once its entry is in place. Example: with segments [C, A, B] and
        // selections [A, B, C], index 0 holds A, which belongs at 1, giving [B, A, C]; B belongs
        // at 2, giving [C, A, B]; then every entry is in place.
        while (selectionIndex < selections.size()) {
            int originalIndex = destinationIndices.get(selections.get(selectionIndex).getSegment());
            if (originalIndex != selectionIndex) {
                swapSelections(originalIndex, selectionIndex);
            } else {
                selectionIndex++;
            }
        }
    }

    private void swapSelections(int first, int second) {
        SceneSelection originalFirst = selections.get(first);
        selections.set(first, selections.get(second));
        selections.set(second, originalFirst);
    }

    /*
     * A hit on a particular cell
     */
    public static class CellHit {
        /**
         * The result of locateCell: either all fields are filled, or all are cleared to null and
         * -1.
         */
        public MediaTileRow row;
        public View cellView;
        public int rowIndex;
        public int columnIndex;
        public int cellIndex;

        public void reset() {
            row = null;
            cellView = null;
            rowIndex = columnIndex = cellIndex = -1;
        }

        public boolean isHit() {
            // Valid only when every field is set, so a partly filled hit counts as a miss.
            return !(row == null || cellView == null || rowIndex == -1 || columnIndex == -1 || cellIndex == -1);
        }
    }

    /**
     * Doubly linked list of ints, addressed by position from the head. Lookups by position walk
     * from the head and throw IndexOutOfBoundsException past the end. During a drag each value is
     * an index into segments.
     */
    private static class IndexedLinkedList {
        private Node head;
        private Node tail;

        /**
         * Appends at the tail. The first node becomes both head and tail.
         */
        public void append2(int value){
            Node newNode = new Node(value);

            // if list is empty
            if (isEmpty()) {
                head = newNode;
            }
            // otherwise, append new node after tail
            else {
                tail.next = newNode;
                newNode.prev = tail;
            }

            // tail points to new node
            tail = newNode;
        }


        /**
         * Walks from the head. A position past the end throws instead of returning null.
         */
        private Node nodeAt(int index){
            Node current = head;
            int currentIndex = 0;

            while(current != null){
                if(currentIndex == index){
                    return current;
                }
                currentIndex++;
                current = current.next;
            }

            throw new IndexOutOfBoundsException("getNodeAt: " + index);
        }

        /**
         * Inserts so the new node takes position index and the old node there moves one position
         * later.
         */
        public void insertBefore(int index, int value)
        {
            // get node at index
            Node key = nodeAt(index);

            // if key is null, key is the head
            if (key == null) {
                key = head;
            }

            // create new node
            Node newNode = new Node(value);

            // use "smart" assignment to patch in newNode
            // not necessary to worry about head as it is 'smart'
            if (key.prev != null) {
                // Splices the new node between the key and its predecessor when there is one.
                key.prev.next = newNode;
                newNode.prev = key.prev;
            }

            newNode.next = key;
            key.prev = newNode;

            // if key is head then newNode is the new head
            if (key == head) {
                head = newNode;
            }
        }

        /**
         * Inserts so the new node takes position index + 1, right after the node at index.
         */
        public void insertAfter(int index, int value)
        {
            // get node at index
            Node key = nodeAt(index);

            // if key is null, key is the tail
            if (key == null) {
                key = tail;
            }

            // create new node
            Node newNode = new Node(value);

            // use "smart" assignment to patch in newNode
            // not necessary to worry about tail as it is 'smart'
            if (key.next != null) {
                // Splices the new node between the key and its successor when there is one.
                key.next.prev = newNode;
                newNode.next = key.next;
            }

            key.next = newNode;
            newNode.prev = key;

            // if key is tail then newNode is the new tail
            if (key == tail) {
                tail = newNode;
            }
        }

        /**
         * Same walk as nodeAt, but returns the stored int.
         */
        public int valueAt(int index){
            Node current = head;
            int currentIndex = 0;

            while(current != null){
                if(currentIndex == index){
                    return current.value;
                }
                currentIndex++;
                current = current.next;
            }

            throw new IndexOutOfBoundsException("getKeyAt: " + index);
        }

        /*
         * Remove a value from the linked list
         */
        public void removeValue(int value) {
            // Removes the first node from the head that holds the value.
            if (isEmpty())
                return;

            Node removeTarget = head;

            while (removeTarget != null && removeTarget.value != value)
                removeTarget = removeTarget.next;

            unlink(removeTarget);
        }

        /**
         * Relinks the neighbours around the node and moves head or tail as needed. The node's own
         * prev and next links are left unchanged.
         */
        private void unlink(Node node) {
            // head unlink
            if (node == head)
                head = node.next;
            else
                node.prev.next = node.next;

            // tail unlink
            if (node == tail)
                tail = node.prev;
            else
                node.next.prev = node.prev;
        }

        private boolean isEmpty() {
            return (head == null);
        }

        public void clear() {
            // next is saved before each unlink so the walk can continue past the removed node.
            Node current = head;
            while (current != null) {
                Node next = current.next;
                unlink(current);
                current = next;
            }

            // The list is empty afterwards, with both ends cleared.
            head = tail = null;
        }

        private static class Node {
            Node prev;
            Node next;
            int value;

            public Node(int value) {
                this.value = value;
            }

        }

        @Override
        public String toString() {
            // Example output: [ 0, 1, 2 ].
            StringBuilder buf = new StringBuilder();

            buf.append("[ ");

            Node current = head;
            while (current != null) {
                buf.append(current.value);
                current = current.next;

                if (current != null) {
                    buf.append(", ");
                }
            }

            buf.append(" ]");

            return buf.toString();
        }

    }

    /* TableView Drag and Drop Delegate related methods */

    @Override
    public Bitmap createDragImage(TableView tableView, int fromGroupIndex, View fromView, PointF location) {

        // get the cell view and index
        pressDownHit = new CellHit();
        // Both hit records are created fresh for each drag. A press that misses every cell returns
        // null, and no drag image or row order is built.
        currentHit = new CellHit();
        locateCell((MediaTileRow)fromView, fromGroupIndex, location, pressDownHit);

        // if we did not hit on a cell then do not create the drag overlay
        if (!pressDownHit.isHit()) {
            return null;
        }

        // build the initial row arrangement
        rowOrder = new IndexedLinkedList();
        // The row order starts as the identity 0 to segmentCount - 1, with the dragged tile drawn
        // at its own position.
        dragStartIndex = pressDownHit.cellIndex;
        for (int i = 0; i < segmentCount; i++) {
            rowOrder.append2(i);
        }
        renderedIndex = dragStartIndex;

        // remember the starting drag view for tracking purposes and hide it during the drag
        dragView = pressDownHit.cellView;
        // The original tile is hidden so the floating image appears lifted out of an empty slot.
        dragView.setVisibility(View.INVISIBLE);

        return createDragPreview(pressDownHit.cellView);
    }

    public static Bitmap createDragPreview(View view) {
        // Draws the view into a bitmap of its size, then draws that bitmap onto a larger
        // accent-filled bitmap with a border of shadowBorderWidth on every side. Example: a 200 by
        // 200 tile with a border of 4 gives 208 by 208. The intermediate bitmap is recycled once
        // it has been drawn onto the larger one.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Lays the view out at its current bounds before drawing it into the canvas.
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        view.draw(canvas);

        Paint borderPaint = new Paint(Paint.DITHER_FLAG);
        borderPaint.setColor(accentColor);
        borderPaint.setAlpha(255);
        borderPaint.setStyle(Paint.Style.FILL);

        Paint imagePaint = new Paint(Paint.DITHER_FLAG);
        imagePaint.setAlpha(255);

        int width = bitmap.getWidth() + (shadowBorderWidth * 2);
        int height = bitmap.getHeight() + (shadowBorderWidth * 2);

        // Covers the whole enlarged bitmap, so the fill shows only as the border around the drawn
        // tile.
        Rect srcRect = new Rect(0, 0, width, height);
        int bitmapWidth = srcRect.width();
        int bitmapHeight = srcRect.height();

        Bitmap shadowBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas shadowCanvas = new Canvas(shadowBitmap);

        shadowCanvas.drawRect(srcRect, borderPaint);
        shadowCanvas.drawBitmap(bitmap, 0 + shadowBorderWidth, 0 + shadowBorderWidth, imagePaint);

        bitmap.recycle();

        return shadowBitmap;
    }

    @Override
    public boolean shouldStartDrag(TableView tableView, int fromGroupIndex, View fromView, PointF location) {
        // Only tile rows can start a drag.
        return (fromView instanceof MediaTileRow);
    }

    @Override
    public void onDragMoved(TableView tableView, int toGroupIndex, View toView, PointF location) {

        // Moves outside a tile row, or moves over a cell that misses, leave the preview as it was.
        if (toView != null && toView instanceof MediaTileRow) {
            locateCell((MediaTileRow) toView, toGroupIndex, location, currentHit);

            // if the current position is valid then rearrange the display accordingly
            if (currentHit.isHit()) {
                updateVisibleCells();
            }
        }
    }

    @Override
    public void onDragScrolled(TableView tableView, int toGroupIndex, View toView, PointF location) {

        // Handled the same way as a move, so auto-scrolling during a drag keeps the preview in
        // step with the pointer.
        if (toView != null && toView instanceof MediaTileRow) {
            locateCell((MediaTileRow) toView, toGroupIndex, location, currentHit);

            // if the current position is valid then rearrange the display accordingly
            if (currentHit.isHit()) {
                updateVisibleCells();
            }
        }
    }

    @Override
    public void onDragDrop(TableView tableView, int toGroupIndex, View toView, PointF location) {

        // A null toView casts to a null row, which locateCell treats as a miss, so only the redraw
        // and cleanup below run.
        locateCell((MediaTileRow)toView, toGroupIndex, location, currentHit);

        if (dragView != null)
            dragView.setVisibility(View.VISIBLE);

        // The order is committed only when both the press-down cell and the drop cell are valid.
        // segments is changed first, then selections is reordered to match it.
        if (currentHit.isHit() && pressDownHit.isHit()) {
            // cache the pressdown cell and the current cell location
            int fromAbsoluteIndex = pressDownHit.rowIndex * columnCount + pressDownHit.columnIndex;
            int toAbsoluteIndex = currentHit.rowIndex * columnCount + currentHit.columnIndex;

            Segment priorValue = (Segment)segments.get(fromAbsoluteIndex);

            // Remove then insert. Example: with [A, B, C, D], moving index 0 to 2 removes A to
            // give [B, C, D], then inserts it at 2 to give [B, C, A, D].
            segments.remove(fromAbsoluteIndex);
            if (toAbsoluteIndex >= segmentCount) {
                segments.add(priorValue);
            } else {
                segments.add(toAbsoluteIndex, priorValue);
            }

            // Dropping a tile back where it started is not counted as a rearrangement.
            if (fromAbsoluteIndex != toAbsoluteIndex)
                broadcastEvent.incrementScenesRearrangedCount();

            reorderSelections();
        }

        // The full reload redraws from segments, replacing the tiles rebound during the drag
        // preview, and then the drag state is cleared.
        reloadData();
        releaseHitCells();
    }

    @Override
    public void onDragCancelled(TableView tableView, PointF location) {

        // segments is untouched on cancel, so the reload restores the order from before the drag.
        if (dragView != null)
            dragView.setVisibility(View.VISIBLE);

        reloadData();
        releaseHitCells();
    }

    /* helpers for Drag and Drop operations */

    private void locateCell(MediaTileRow row, int groupIndex, PointF location, CellHit cell) {

        // Reset first, so any miss leaves the record reporting no hit.
        cell.reset();

        // the row may be null if the user dragged onto padding
        if (row == null) {
            // A null row means no cell is hit.
            return;
        }

        for (int index = 0, count = row.getChildCount(); index < count; index++) {
            View childView = row.getChildAt(index);
            // Absolute index from the row index and the row's child count. Cells past the last
            // segment are invisible tiles and are ignored.
            int cellIndex = groupIndex * count + index;

            if (ViewUtils.isPointInView(childView, location.x, location.y) && cellIndex < segmentCount) {
                cell.row = row;
                cell.cellView = childView;
                cell.rowIndex = groupIndex;
                cell.columnIndex = index;
                cell.cellIndex = cellIndex;
                break;
            }
        }
    }

    /**
     * Do a targetted refresh of the visible rows where the rows and cells are the ones that will
     * change depending on the progress of the drag.  This relies on the fact that the cells remain
     * in the same state during the refresh operation which is valid on a UI event.
     */
    private void updateVisibleCells() {
        // Nothing to redraw while the pointer stays over the cell already showing the dragged
        // tile.
        if (renderedIndex == currentHit.cellIndex) {
            return;
        }

        // make the drag view visible while doing the animation rearrangement
        dragView.setVisibility(View.VISIBLE);

        // cache the old index and the drag index
        int oldIndex = renderedIndex;
        int cellIndex = currentHit.cellIndex;

        // rearrange the row order
        rowOrder.removeValue(dragStartIndex);

        // After the removal, positions past the old one shift down by one, so inserting after
        // cellIndex - 1 lands at cellIndex. Example: [0, 1, 2, 3] dragging 0 from 0 to 2 becomes
        // [1, 2, 3], then [1, 2, 0, 3]. Dragging 3 from 3 to 1 becomes [0, 1, 2], then [0, 3, 1,
        // 2].
        if (cellIndex > oldIndex) {
            rowOrder.insertAfter(cellIndex - 1, dragStartIndex);
        } else {
            rowOrder.insertBefore(cellIndex, dragStartIndex);
        }

        boolean dragProcessed = false;
        MediaTileRow row = currentHit.row;
        // The forward pass rebinds tiles from the position after the hovered cell to the end of
        // the following linked rows.
        int data = currentHit.cellIndex + 1;
        while (row != null) {

            cancelImageLoading(row);

            // Make sure we run the correct iteration to update the remaining cells until the end of the row/all rows
            int column = 0;
            // Only the hovered row binds the dragged segment at the hovered column and starts the
            // forward pass after it; later rows start at column 0.
            if (!dragProcessed) {
                MediaTileView3 tile = (MediaTileView3) row.getChildAt(currentHit.columnIndex);
                tile.reset();
                bindTile(tile, segments.get(dragStartIndex));
                tile.refresh();

                // The hovered tile now represents the dragged slot and is hidden at the end.
                dragView = tile;
                column = currentHit.columnIndex + 1;
                dragProcessed = true;
            }

            int rowCount = row.getChildCount();
            // Stops at segmentCount, so invisible tiles past the last segment are left alone.
            for (; column < rowCount && data < segmentCount; column++, data++) {

                MediaTileView3 tile = (MediaTileView3) row.getChildAt(column);
                tile.reset();
                bindTile(tile, segments.get(rowOrder.valueAt(data)));
                tile.refresh();
            }

            // Bump up to the next row
            row = row.getNextRow();
            // Follows the row links, which prepareViewForReuse clears on recycled rows, so the
            // pass stops at the last linked row.
            if (null == row) {
                break;
            }

        }

        // The backward pass rebinds tiles from the cell before the hovered one back through the
        // previous rows to position 0.
        row = currentHit.row;
        int column = currentHit.columnIndex - 1;
        data = currentHit.cellIndex - 1;
        while (row != null) {
            cancelImageLoading(row);

            for (; column >= 0 && data >= 0; column--, data--) {
                MediaTileView3 tile = (MediaTileView3) row.getChildAt(column);
                tile.reset();
                bindTile(tile, segments.get(rowOrder.valueAt(data)));
                tile.refresh();
            }

            // Go to the previous row
            row = row.getPreviousRow();

            if (null == row) {
                break;
            }

            // Each earlier row is walked from its last column.
            column = row.getChildCount() - 1;
        }

        // cover the original drag cell now that the rest are shifted over
        dragView.setVisibility(View.INVISIBLE);

        // Records the new position so the next call can skip unchanged hovers and compare
        // directions.
        renderedIndex = cellIndex;
    }

    private void refreshSelectionInfo() {
        selectionsChanged();

        // Shows the selected count against the total number of tiles, and shows the duration only
        // when something is selected. INVISIBLE keeps the duration view's layout space.
        int selectedCount = selectedSegments.size();
        videoDurationMs = totalDurationMs();

        selectionInfoView.setText(getString(R.string.select_info, selectedCount, segments.size()));
        if (selectedCount > 0) {
            durationView.setText(getString(R.string.video_duration_info, formatDuration(videoDurationMs)));
            durationView.setVisibility(View.VISIBLE);
        } else {
            durationView.setVisibility(View.INVISIBLE);
        }

    }

    private MediaTileView3 createMediaTile(Context context) {
        MediaTileView3 view = new MediaTileView3(context);
        // With this controller as click handler, tile events reach onClick with an action code.
        view.setClickable(true);
        view.setOnClickHandler(this);
        return view;
    }

    private void bindTile(MediaTileView3 view, Segment segment) {
        view.setScene(segment);
        view.setEnabled(true);
        // Selected state comes from membership in selectedSegments, so bindings made after a
        // toggle show the new state.
        view.setSelected(selectedSegments.contains(segment));
        // Analysis data is added only for photos, and only when the analysis preference is on,
        // since only then was duplicateItems built.
        if (showsAnalysis && segment.isPhoto()) {
            view.setIsDuplicate(duplicateItems.contains(segment.getMediaItem()));
            view.setShowsAnalysisData(true);
        }
    }

    private void findDuplicateItems() {

        // Gathers the media items of photo segments and partitions them with the classifier. Every
        // item yielded by secondaryAndTertiaryIterator is marked as a duplicate.
        SortingClassifier classifier = new SortingClassifier();
        List<MediaItem> items = new ArrayList<MediaItem>();
        for (Segment segment : segments) {
            if (segment.isPhoto()) {
                items.add(segment.getMediaItem());
            }
        }

        duplicateItems = new HashSet<MediaItem>();

        Iterator<MediaItem> iterator = classifier.partition(items).secondaryAndTertiaryIterator();
        while (iterator.hasNext()) {
            duplicateItems.add(iterator.next());
        }
    }

    private void reloadData() {
        // Does nothing before the view is created. Otherwise visible tiles are reset before the
        // table rebinds them.
        if (this.tableView != null) {
            cancelImageLoading();
            tableView.reloadData();
        }
    }
}
