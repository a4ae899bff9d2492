/*
 * Lets the user switch a collage between alternative layouts and change which photos fill it.
 * Layouts appear as pages in a ViewPager, and photos appear as checkable tiles in a grid.
 * setCollage builds the state that the pager and grid read: the layout alternatives, the current
 * index, one selection entry per collage item, and the zoom, center and orientation of each filled
 * cell. Selecting or deselecting a tile rebuilds a collage from the sorted selection and copies
 * stored cell edits into every alternative. It then replaces the pager adapter. The dialog is the
 * data source for each page's PhotoCollageView, and each page is tagged with its index into
 * collages. While visible, the dialog forces portrait orientation and may show a one-time coach
 * mark.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import bd.com.robi.mydrive.R;
import com.altarel.IMP.configuration.PreferenceStore;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.view.GridSpacingItemDecoration;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.viewcontroller.ToastHelper;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.popover.CoachMarkPopover;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

/**
 * A modal dialog for choosing and editing a collage layout.
 */
public final class CollageLayoutDialog extends ViewController implements View.OnClickListener,
        PhotoCollageView.CollageDataSource, ViewPager.OnPageChangeListener
{
    // Private constants.
    private static final String HAS_SEEN_COACH_MARK = "collage.edit.layout.cm.done";

    // Comparator used to sort selection entries by their registration order.
    private Comparator<SelectionEntry> selectionOrder = new Comparator<SelectionEntry>() {
        // Sorts ascending by order, so an entry with order 1 comes before one with order 3; equal
        // orders compare as 0.
        @Override
        public int compare(SelectionEntry entry1, SelectionEntry entry2) {
            int order = 0;

            if (entry2.order > entry1.order)
                order = -1;
            else if (entry2.order < entry1.order)
                order = 1;

            return order;
        }
    };

    // Private properties.
    private Handler handler;
    /**
     * Set to true by arrow taps before an animated page change and read through isPageChanging.
     */
    private boolean pageChanging = false;
    /**
     * Index into collages of the layout on screen; kept in step by onPageSelected, setCollage and
     * refreshCollage.
     */
    private int currentIndex;
    /**
     * Counts only selections that actually changed; a photo added and then removed is counted here
     * and in removeCount.
     */
    private int addCount;
    private int removeCount;
    /**
     * Requested orientation captured in onVisible before portrait is forced; onHidden puts it
     * back.
     */
    private int savedOrientation;
    private ViewPager pager;
    private CircleIndicator indicator;
    private ImageButton leftArrow;
    private ImageButton rightArrow;
    private RecyclerView photosGrid;
    private CollagePagerAdapter pagerAdapter;
    private CoachMarkPopover coachMarkPopover;
    private ArrayList<MediaItem> mediaItems = new ArrayList<>(0);
    /**
     * One entry per registered item, keyed by its global persistent ID; selection and edit lookups
     * go through this map.
     */
    private Map<String, SelectionEntry> entriesById = new HashMap<>();
    /**
     * Same entries in registration order; a grid tile's position indexes this list.
     */
    private List<SelectionEntry> entries = new ArrayList<>(0);
    /**
     * Currently selected entries, keyed by ID; tile taps keep its size between 1 and 9.
     */
    private Map<String, SelectionEntry> selectedEntries = new HashMap<>();
    /**
     * Layout alternatives shown as pager pages, where a page's position equals its index here.
     */
    private List<PhotoCollageLayout> collages = new ArrayList<>(0);

    /**
     * Returns the media items list relevant to the layout selection dialog.
     */
    public List<MediaItem> getMediaItems() {
        return mediaItems;
    }

    /**
     * Returns the number of photos that were removed during edits.
     */
    public int getRemoveCount() {
        return removeCount;
    }

    /**
     * Returns the number of photos that were added during edits.
     */
    public int getAddCount() {
        return addCount;
    }

    /**
     * Returns the currently selected items in the order they were registered.
     */
    public List<MediaItem> getSelectedItems() {
        // The HashMap's iteration order is not registration order, so the values are copied and
        // sorted. For example, entries with orders 2, 0 and 1 come out as 0, 1, 2.
        List<SelectionEntry> entries = new ArrayList<>(selectedEntries.values());

        Collections.sort(entries, selectionOrder);

        List<MediaItem> items = new ArrayList<>(entries.size());

        for (SelectionEntry entry : entries)
            items.add(entry.item);

        return items;
    }

    /**
     * Returns the currently selected collage layout.
     */
    public PhotoCollageLayout getCurrentCollage() {
        // Throws IndexOutOfBoundsException if collages is empty or currentIndex is out of range,
        // so setCollage has to run first.
        return collages.get(currentIndex);
    }

    /**
     * Returns whether the view pager is transitioning between collage pages.
     */
    public boolean isPageChanging() {
        return pageChanging;
    }

    @Override
    public float getCornerRadius(PhotoCollageView collageView) {
        // instantiateItem tags every page view with its pager position, so the tag selects this
        // page's layout in collages; the other data source callbacks below look it up the same
        // way.
        int index = (Integer) collageView.getTag();
        PhotoCollageLayout collage = collages.get(index);

        // The corner radius is served from the layout.
        return collage.getCornerRadius();
    }

    @Override
    public float getSpacing(PhotoCollageView collageView) {
        int index = (Integer) collageView.getTag();
        PhotoCollageLayout collage = collages.get(index);

        return collage.getSpacing();
    }

    @Override
    public int getCellCount(PhotoCollageView collageView) {
        int index = (Integer) collageView.getTag();
        PhotoCollageLayout collage = collages.get(index);

        return collage.getCellCount();
    }

    @Override
    public PhotoCollageBorder createBorder(PhotoCollageView collageView) {
        int index = (Integer) collageView.getTag();
        PhotoCollageLayout collage = collages.get(index);

        return collage.getBorder();
    }

    @Override
    public PhotoCollageCell createCell(PhotoCollageView collageView, int cellIndex) {
        // The cell comes straight from the layout, so it carries any zoom and center values that
        // restoreSelectionEdits wrote into it.
        int collageIndex = (Integer) collageView.getTag();
        PhotoCollageLayout collage = collages.get(collageIndex);

        return collage.getCell(cellIndex);
    }

    @Override
    public List<PhotoCollageOverlay> createOverlays(PhotoCollageView collageView) {
        // Layout previews get no overlays; the method returns null rather than an empty list.
        return null;
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {
    }

    @Override
    public void onPageSelected(int i) {
        // Swipes as well as arrow taps reach this method, so currentIndex and the arrows follow
        // both.
        currentIndex = i;

        updateArrowButtons();
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    @Override
    public int getModalTheme() {
        return R.style.Theme_RPC_Dark_Dialog_Phone;
    }

    @Override
    public void onClick(View v) {
        // The back button and the right button both close the dialog, passing different codes, 0
        // and 1; the arrows only page.
        int id = v.getId();

        if (id == R.id.back_button) {
            dismiss(0);
        } else if (id == R.id.right_button) {
            dismiss(1);
        } else if (id == R.id.left_arrow) {
            showPreviousPage();
        } else if (id == R.id.right_arrow) {
            showNextPage();
        }
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout.
        View rootView = inflater.inflate(R.layout.photo_collage_photo_selector_layout, container, false);
        // Builds the header, arrows, pager, indicator and photo grid from the state that
        // setCollage prepared.
        Resources res = getResources();

        // Configure the header.
        rootView.findViewById(R.id.back_button).setOnClickListener(this);

        TextView title = (TextView) rootView.findViewById(R.id.title);

        title.setText(R.string.collage_editor_layouts_title);

        Button rightButton = (Button) rootView.findViewById(R.id.right_button);

        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(this);

        // Configure the arrow buttons.
        leftArrow = (ImageButton) rootView.findViewById(R.id.left_arrow);
        leftArrow.setOnClickListener(this);

        rightArrow = (ImageButton) rootView.findViewById(R.id.right_arrow);
        rightArrow.setOnClickListener(this);

        // Create the pager adapter.
        pagerAdapter = new CollagePagerAdapter();
        pager = (ViewPager) rootView.findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        // Registered so onPageSelected keeps currentIndex and the arrows in step with the pager.
        pager.addOnPageChangeListener(this);

        // Configure the page indicator.
        indicator = (CircleIndicator) rootView.findViewById(R.id.indicator);
        // The indicator is bound after the adapter is set, so it has a page count to draw.
        indicator.setViewPager(pager);

        // Set the current page.
        pager.setCurrentItem(currentIndex, false);

        // Set up the grid decoration.
        int itemCount = isPhone() ? 4 : 5;
        // The grid has 4 columns on phones and 5 otherwise. The same count goes to the decoration
        // and to the GridLayoutManager, so the spacing matches the columns.
        GridSpacingItemDecoration decoration = new GridSpacingItemDecoration(
                res.getDimensionPixelSize(R.dimen.photo_collage_photos_selector_grid_h_spacing),
                res.getDimensionPixelSize(R.dimen.photo_collage_photos_selector_grid_v_spacing),
                itemCount);

        // Adds a bottom edge the height of a dialog button below the grid content.
        decoration.setEdges(0, 0, 0, res.getDimensionPixelSize(R.dimen.rpc_dialog_button_height));

        // Set up the RecyclerView to show the photo grid
        photosGrid = (RecyclerView) rootView.findViewById(R.id.photos_grid);
        photosGrid.setHasFixedSize(true);
        photosGrid.setLayoutManager(new GridLayoutManager(getContext(), itemCount));
        photosGrid.addItemDecoration(decoration);

        // Set up its adapter.
        TileAdapter tileAdapter = new TileAdapter();
        photosGrid.setAdapter(tileAdapter);

        // Initialize the misc. UI elements.
        updateArrowButtons();
        // With a single layout the indicator is made INVISIBLE, so it keeps its space in the
        // layout.
        updateIndicator();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // These steps read the pager's children, so they run before pager is set to null.
        dismissCoachMark();
        cancelImageLoading();

        indicator = null;
        // The listener is detached before the pager reference is dropped, so a late page event
        // won't call back into the torn-down dialog.
        pager.removeOnPageChangeListener(this);
        pager = null;
        pagerAdapter = null;
        leftArrow = null;
        rightArrow = null;
        photosGrid = null;

        super.onDestroyView();
    }

    @Override
    protected void onHidden() {
        // The pending coach mark is stopped and image loads are cancelled, then the orientation
        // saved in onVisible is restored.
        dismissCoachMark();
        cancelImageLoading();

        Activity activity = getActivity();

        activity.setRequestedOrientation(savedOrientation);

        super.onHidden();
    }

    @Override
    protected void onVisible() {
        // Saves the activity's requested orientation before forcing portrait, reloads the pages
        // already built, and then may schedule the coach mark.
        super.onVisible();

        Activity activity = getActivity();

        // Set requested orientation.
        savedOrientation = activity.getRequestedOrientation();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Load the current collage.
        loadVisibleImages();

        // See if the coach mark is already shown.
        if (!PreferenceStore.getBoolean(HAS_SEEN_COACH_MARK, false)) {
            // Allow some time for things to settle down.
            handler = new Handler();
            // Waits 200 ms before showing. If the dialog hides first, dismissCoachMark removes
            // this callback and the seen flag stays unset, so the coach mark is tried again next
            // time.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Cleared first so dismissCoachMark no longer tries to cancel a callback that
                    // has already run.
                    handler = null;

                    // Set the has seen flag.
                    PreferenceStore.putBoolean(HAS_SEEN_COACH_MARK, true);

                    // Show the coach mark.
                    showCoachMark();
                }
            }, 200);
        }
    }

    /**
     * Configures the layouts for the given collage configuration.
     */
    public void setCollage(PhotoCollage collage) {
        // Replaces all selection state, so a later call discards the edits and counts gathered for
        // an earlier collage's entries.
        PhotoCollageLayout layout = collage.getLayout();
        List<MediaItem> mediaItems = collage.getItems();
        int cellCount = layout.getCellCount();

        // Setup the layout variations.
        collages = CollageLayouts.getInstance().getAlternatives(layout);

        // Set the currently selected index.
        currentIndex = indexOfCollage(layout.getName());

        // Create the selection entries; used for detecting the reuse of photo selections between layouts.
        entries = new ArrayList<>(mediaItems.size());
        // The maps and the list are rebuilt empty here, so registerItems numbers this collage's
        // items from 0.
        entriesById = new HashMap<>(mediaItems.size());
        selectedEntries = new HashMap<>(cellCount);

        // Must come before the loop and storeEdits, because both look entries up by ID in
        // entriesById.
        registerItems(collage.getItems());

        // Each cell that holds a photo marks that photo's entry as selected; empty cells are
        // skipped.
        for (int i = 0; i < cellCount; i++) {
            MediaEntity me = layout.getCell(i).item;

            if (me != null) {
                String selectionId = me.getGlobalPersistentID();

                selectedEntries.put(me.getGlobalPersistentID(), entriesById.get(selectionId));
            }
        }

        // Records each filled cell's zoom, center and orientation, so they can be carried over
        // when the layout is rebuilt.
        storeEdits(layout);
    }

    // Loads the visible cells in the pager; other cells are not visible so no need to load them.
     private void loadVisibleImages() {
        // The ViewPager only has views for pages it has instantiated, so only those are reloaded;
        // any other page loads when instantiateItem builds it.
        final int cnt = pager.getChildCount();

        for (int i = 0; i < cnt; i++) {
            View categoryRoot = pager.getChildAt(i);
            PhotoCollageView collageView = (PhotoCollageView) categoryRoot.findViewById(R.id.collage_view);

            if (collageView != null)
                collageView.reloadCollage();
        }
    }

    // Stores the edits made to the collage layout's cells in the selection entries.
    private void storeEdits(PhotoCollageLayout collage) {
        // For example, a cell with zoom 1.5 and center (0.3, 0.7) leaves its entry with scale 1.5,
        // offsets 0.3 and 0.7, the cell's orientation, and selected set to true.
        int count = collage.getCellCount();

        for (int i = 0; i < count; i++) {
            PhotoCollageCell cell = collage.getCell(i);

            if (cell.item != null) {
                String id = cell.item.getGlobalPersistentID();
                SelectionEntry selectionEntry = entriesById.get(id);

                selectionEntry.scale = cell.zoom;
                selectionEntry.offsetX = cell.centerX;
                selectionEntry.offsetY = cell.centerY;
                selectionEntry.orientation = collage.getCell(i).getOrientation();
                selectionEntry.selected = true;
            }
        }
    }

    // Registers the given collection of media items with a selection entry.
    private void registerItems(List<MediaItem> items) {
        // Numbering continues from the current map size. With 3 entries already registered, two
        // new items get orders 3 and 4 and sort after the existing ones.
        int order = entriesById.size();

        for (MediaItem item : items) {
            SelectionEntry entry = new SelectionEntry();

            entry.item = item;
            entry.order = order;

            entriesById.put(item.getGlobalPersistentID(), entry);
            entries.add(entry);

            ++order;
        }
    }

    /**
     * The border and corner radius are read from the current layout before collages is replaced,
     * so the rebuilt collage keeps its styling; the border is passed through a new
     * PhotoCollageBorder object.
     */
    private void refreshCollage() {
        // Store the current settings on the user-selected photos.
        PhotoCollageLayout collage = getCurrentCollage();
        List<MediaItem> selection = getSelectedItems();

        // Create the new collage.
        PhotoCollageLayout newCollage = CollageLayouts.getInstance().createCollage(selection);

        newCollage.setBorder(new PhotoCollageBorder(collage.getBorder()));
        newCollage.setCornerRadius(collage.getCornerRadius());

        // Update the pager.
        collages = CollageLayouts.getInstance().getAlternatives(newCollage);
        // indexOfCollage throws IllegalStateException if the alternatives don't include the new
        // layout's name.
        currentIndex = indexOfCollage(newCollage.getName());
        // Copies the stored cell edits into every alternative before any page is built from them.
        restoreEdits();;

        // Clearing the adapter first makes the pager drop the pages it already built, whose tags
        // index the old collages list.
        pager.setAdapter(null);

        pagerAdapter = new CollagePagerAdapter();
        pager.setAdapter(pagerAdapter);
        // The indicator is bound to the pager again because the adapter was replaced.
        indicator.setViewPager(pager);
        pager.setCurrentItem(currentIndex, false);

        // Update the misc. UI elements.
        updateIndicator();
        updateArrowButtons();
        // Reloads the newly built pages with the rebuilt alternatives.
        loadVisibleImages();
    }

    // Restores anyy edits made to the collages
     private void restoreEdits() {
        // Applies the stored edits to every alternative layout, not just the one on screen.
        for (PhotoCollageLayout collage : collages)
            restoreSelectionEdits(collage);
    }

    // Shows the previous page in the pager.
     private void showPreviousPage() {
        // Smooth scroll to the previous page; at page 0 the arrow is hidden, and ViewPager clamps
        // the target to the valid range.
        setPageChanging(true);

        pager.setCurrentItem(pager.getCurrentItem() - 1, true);
    }

    // Shows the next page in the pager.
    private void showNextPage() {
        setPageChanging(true);

        pager.setCurrentItem(pager.getCurrentItem() + 1, true);
    }

    /**
     * Shows the coach mark anchored to the page indicator.
     */
    private void showCoachMark() {
        // The popover is created once and reused, and it is anchored to the page indicator.
        if (coachMarkPopover == null)
            coachMarkPopover = new CoachMarkPopover();

        coachMarkPopover.setGravity(3);
        coachMarkPopover.setTitleResId(R.string.collage_scenes_coach_mark_title);
        coachMarkPopover.setBodyResId(R.string.collage_scenes_coach_mark_message);
        coachMarkPopover.setButtonResId(R.string.realtimes_coach_mark_popup_dismiss_button_text);
        coachMarkPopover.show(indicator, null);
    }

    // Updates the visibility of the indicator view.
    private void updateIndicator() {
        // More than one layout shows the indicator; with exactly one it is hidden.
        indicator.setVisibility(collages.size() > 1 ? View.VISIBLE : View.INVISIBLE);
    }

    // Updates the visibility of the arrow buttons based on the current index and total number of layouts.
    private void updateArrowButtons() {
        // For example, with 3 layouts, index 0 hides the left arrow and index 2 hides the right
        // arrow; index 1 shows both.
        leftArrow.setVisibility(currentIndex > 0 ?  View.VISIBLE : View.INVISIBLE);
        rightArrow.setVisibility(currentIndex < collages.size() - 1 ? View.VISIBLE : View.INVISIBLE);
    }

    // Cancels image loading in all the initiated PhotoCollageViews.
    private void cancelImageLoading() {
        // Like loadVisibleImages, this only reaches pages the pager has instantiated, and calls
        // cancelAnimations on each collage view.
        final int cnt = pager.getChildCount();

        for (int i = 0; i < cnt; i++) {
            View categoryRoot = pager.getChildAt(i);
            PhotoCollageView collageView = (PhotoCollageView) categoryRoot.findViewById(R.id.collage_view);

            if (collageView != null)
                collageView.cancelAnimations();
        }
    }

    // Synchronizes the selected images between layout variations.
    private void restoreSelectionEdits(PhotoCollageLayout collage) {
        // A stored edit is applied only when the photo is in this layout, has recorded edits
        // (selected is true), and lands in a cell with the orientation it was recorded in. A photo
        // added after setCollage has no recorded edits, so its cell keeps the layout's values.
        for (SelectionEntry entry : selectedEntries.values()) {
            int cell = collage.indexOfItem(entry.item);

            if (cell != -1 && entry.selected && collage.getCell(cell).getOrientation() == entry.orientation) {
                PhotoCollageCell collageCell = collage.getCell(cell);

                collageCell.zoom = entry.scale;
                collageCell.centerX = entry.offsetX;
                collageCell.centerY = entry.offsetY;
            }
        }
    }

    // Indicates whether the pager is in the process of scrolling to another page.
    private void setPageChanging(boolean pageChanging) {
        this.pageChanging = pageChanging;
    }

    // Returns the index of the collage with the given name.
    private int indexOfCollage(String name) {
        // Linear search that returns the first layout whose name matches; it throws
        // IllegalStateException when none matches.
        int index = 0;

        for (PhotoCollageLayout collage : collages) {
            if (collage.getName().equals(name))
                return index;

            ++index;
        }

        throw new IllegalStateException();
    }

    // Returns the selection state of the given item.
    private boolean isSelected(MediaItem item) {
        // Membership is checked by global persistent ID, not by object identity.
        return selectedEntries.get(item.getGlobalPersistentID()) != null;
    }

    /**
     * Does nothing if the item is already selected; otherwise it selects the existing entry for
     * the ID, counts the addition and rebuilds the pager.
     */
    private void addSelection(MediaItem item) {
        if (!isSelected(item)) {
            String id = item.getGlobalPersistentID();
            SelectionEntry entry = entriesById.get(id);

            selectedEntries.put(id, entry);
            ++addCount;
            refreshCollage();
        }
    }

    private void removeSelection(MediaItem item) {
        // remove returns the old value, so only a real removal is counted and triggers a rebuild.
        if (selectedEntries.remove(item.getGlobalPersistentID()) != null) {
            ++removeCount;
            refreshCollage();
        }
    }

    // Dismisses the coach mark, if showing.
    private void dismissCoachMark() {
        // Removes the delayed coach-mark callback if it hasn't run yet, then dismisses any popover
        // that is showing.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        if (coachMarkPopover != null)
            coachMarkPopover.dismiss();

        coachMarkPopover = null;
    }

    /**
     * A RecyclerView tile holder.
     */
    private final class TileHolder extends RecyclerView.ViewHolder {

        /**
         * image and checkmark are set once, when the tile's view is created.
         */
        public ImageView image;
        public ImageButton checkmark;
        /**
         * Written on every bind and read by the tap listener, which is created once per view and
         * must find the item currently bound to it.
         */
        private int position;
        private View overlay;

        public TileHolder(View view, ImageView image, ImageButton checkmark, View overlay) {
            super(view);

            this.image = image;
            this.checkmark = checkmark;
            this.overlay = overlay;
        }
    }


    /**
     * Grid tile data adapter.
     */
    private final class TileAdapter extends RecyclerView.Adapter {

        /**
         * Counts entries in the ID map, while onBindViewHolder indexes the entries list.
         */
        @Override
        public int getItemCount() {
            return entriesById.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The view type is the tile's layout resource, which onCreateViewHolder inflates
            // directly.
            return R.layout.photo_collage_photo_selector_tile_layout;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TileHolder tileHolder = (TileHolder)holder;
            MediaItem item = entries.get(position).item;
            boolean isSelected = isSelected(item);

            // Saves the position for the tap listener set up in onCreateViewHolder.
            tileHolder.position = position;
            tileHolder.image.setImageURL(item.getArtworkURL());
            tileHolder.checkmark.setSelected(isSelected);
            // A selected tile shows its overlay; otherwise the overlay is GONE.
            tileHolder.overlay.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(viewType, parent, false);
            ImageView image = (ImageView) view.findViewById(R.id.image);
            ImageButton checkmark = (ImageButton) view.findViewById(R.id.checkmark);
            View overlay = view.findViewById(R.id.selected_overlay);
            // Taps are handled on the touch view, which gets the holder as its tag below.
            View touch = view.findViewById(R.id.touch);

            touch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The holder is found through the touch view's tag, which the view's own
                    // creation code sets.
                    TileHolder holder = (TileHolder) view.getTag();
                    MediaItem item = entries.get(holder.position).item;

                    // Check whether the tapped photo is already selected.
                    boolean isSelected = isSelected(item);

                    // Deselecting is ignored when only one photo is selected, so at least one
                    // photo always stays selected.
                    if (isSelected && selectedEntries.size() < 2)
                        return;

                    // Adding a photo when 9 are already selected shows a throttled toast and
                    // changes nothing.
                    if (!isSelected && selectedEntries.size() >= 9) {
                        ToastHelper.showThrottled(getActivity(), R.string.collage_editor_selecting_too_many_photos_toast);
                        return;
                    }

                    // The tile's checkmark and overlay are updated before the selection change,
                    // which rebuilds the collage pages.
                    if (isSelected) {
                        holder.checkmark.setSelected(false);
                        holder.overlay.setVisibility(View.GONE);

                        removeSelection(item);
                    } else {
                        holder.checkmark.setSelected(true);
                        holder.overlay.setVisibility(View.VISIBLE);

                        addSelection(item);
                    }
                }
            });

            TileHolder holder = new TileHolder(view, image, checkmark, overlay);

            // The holder is tagged on both views; the tap listener reads it from the touch view.
            view.setTag(holder);
            touch.setTag(holder);

            return holder;
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            TileHolder tileHolder = (TileHolder)holder;

            // Cancels a pending image load so a recycled tile doesn't receive the image of the
            // item it used to show.
            tileHolder.image.cancelImageLoading();

            super.onViewRecycled(holder);
        }
    }


    /**
     * The pager's data adapter.
     */
    private final class CollagePagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page object is the root view added in instantiateItem, so removing it removes
            // the page.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // One page per layout alternative.
            return collages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflate the collage category layout.
            Activity activity = getActivity();
            LayoutInflater inflater = LayoutInflater.from(activity);
            View root = inflater.inflate(R.layout.photo_collage_layout_variant_cell_layout, container, false);
            PhotoCollageView collageView = (PhotoCollageView) root.findViewById(R.id.collage_view);
            // The tag is the page's index into collages, which the data source callbacks use to
            // find their layout.
            collageView.setTag(position);
            collageView.setDataSource(CollageLayoutDialog.this);
            // The data source must be set before reloadCollage, because the view reads cell count,
            // cells, spacing, radius and border from it.
            collageView.reloadCollage();
            container.addView(root);

            return root;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Pages are identified by their root view, which instantiateItem returns as the page
            // object.
            return view == o;
        }
    }


    /**
     * Per-photo record: the item, its registration order, and whether stored cell edits exist
     * (selected). If they do, it also holds the zoom, center offsets and cell orientation captured
     * by storeEdits.
     */
    private static final class SelectionEntry {

        MediaItem item;
        boolean selected;
        float scale;
        float offsetX;
        float offsetY;
        Orientation orientation;
        int order;
    }
}
