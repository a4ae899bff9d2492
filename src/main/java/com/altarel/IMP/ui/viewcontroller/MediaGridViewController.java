package com.altarel.IMP.ui.viewcontroller;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import bd.com.robi.mydrive.R;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibraryNotification;
import com.altarel.IMP.medialibrary.MediaEntity2;
import com.altarel.IMP.medialibrary.PropertySet;
import com.altarel.IMP.ui.view.MediaSectionHeaderView;
import com.altarel.IMP.ui.view.MediaTileRow;
import com.altarel.IMP.ui.view.TableView;
import com.altarel.IMP.ui.view.mediatiles.GenericMediaTileView;
import com.altarel.IMP.ui.view.mediatiles.MediaTileView2;
import com.altarel.IMP.ui.viewcontroller.sectioning.Section;
import com.altarel.IMP.ui.viewcontroller.sectioning.SectionsGenerator;

import java.util.Date;
import java.util.List;

/**
 * An abstract base class for a view controller which renders a table
 * view that presents media items in a grid of media tile views.
 */
public abstract class MediaGridViewController extends MediaContentViewController implements
        MediaSectionHeaderView.Delegate,
        MediaTileView2.ClickHandler
{
    /**
     * Both view-type constants are 0, which is consistent only because rows and headers each
     * report a single view type.
     */
    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_SECTION_HEADER = 0;

    private Date mScrollToDate;

    /**
     * Creates a new media grid view controller.
     */
    public MediaGridViewController() {
        super();
    }

    protected void bindCellViewToExpandableSection(GenericMediaTileView cellView, Section section, MediaItem mediaItem) {
        // Count shown on the "more" tile: the collapsed section shows getCollapsedSectionSize() -
        // 1 real items plus this tile, so e.g. 20 items with size 8 gives 20 - 8 + 1 = 13 hidden.
        int hidden = section.getCount() - getCollapsedSectionSize() + 1;
        cellView.setMediaEntity(mediaItem);
        cellView.setSection(section);
        cellView.setEnabled(true);
        cellView.setTouchable(true);
        cellView.setExpandToMoreCount(hidden);
    }

    /**
     * Binds the view to the specified media entity.
     */
    protected void bindCellViewToMediaEntity(GenericMediaTileView cellView, MediaEntity mediaEntity) {
        MediaContentQueryDescriptor queryDescriptor = getCurrentQueryResultsDescriptor();

        boolean isMultiSelectModeActive = isSelectionMode();
        boolean isSelectable = isMediaEntitySelectable(mediaEntity);

        // bind the view to the media entity

        cellView.setDevice(queryDescriptor.getDevice());
        cellView.setDeviceTypeMask(queryDescriptor.getDeviceTypeMask());
        cellView.setMediaEntity(mediaEntity);
        cellView.setSection(null);

        // set up the enable state of the view based on the selectability of the media entity

        if (isMultiSelectModeActive && !isSelectable) {
            cellView.setEnabled(false);
        } else {
            cellView.setEnabled(true);
            cellView.setTouchable(true);
        }

        // set up the selection state of the view based on the media entity's selectability

        if (isMultiSelectModeActive && isSelectable) {
            cellView.setSelectable(true);
            cellView.setSelected(isMediaEntitySelected(mediaEntity));
        } else {
            cellView.setSelectable(false);
        }
    }

    /**
     * Binds the specified section header view to its corresponding section.
     */
    protected void bindSectionHeaderView(MediaSectionHeaderView sectionHeaderView, int section) {
        Section info = getCurrentQueryResults().getSection(section);

        sectionHeaderView.setTitle(info.getTitle());
        sectionHeaderView.setSubtitle(info.getSubtitle());
        sectionHeaderView.setTag(section);
    }

    /**
     * Creates a media content query.
     *
     * @return The new media content query.
     */
    @Override
    protected MediaContentQuery createContentQuery() {
        return new MediaContentQuery();
    }

    /**
     * Creates the default media content query descriptor for this view controller.
     *
     * @param key The key that corresponds to the descriptor, if any.
     * @return The media content query descriptor.
     */
    @Override
    protected MediaContentQueryDescriptor getDefaultQueryDescriptorForKey(Object key) {
        MediaContentQueryDescriptor queryDescriptor = new MediaContentQueryDescriptor();

        queryDescriptor.setMediaTypeMask(getMediaTypesToQuery());
        queryDescriptor.setOffset(0);
        // Property flags and media type mask are bit masks passed through unchanged; the same
        // flags are later handed to tiles via setDeviceTypeMask.
        queryDescriptor.setDeviceTypeMask(33803);
        // Default sort is type 0 (release date), descending.
        queryDescriptor.setSortDescriptor(new MediaSortOption(0, false));
        queryDescriptor.setSkipsDuplicates(true);
        queryDescriptor.setExcludesVirtual(true);

        return queryDescriptor;
    }

    /**
     * Gets the default content query descriptor key for this view controller.
     *
     * @return The default query descriptor key.
     */
    @Override
    protected Object getDefaultQueryDescriptorKey() {
        return 0;
    }

    @Override
    public int getModalTheme() {
        return R.style.Theme_RPC_Light_Dialog_Phone;
    }

    @Override
    public int getNumberOfRowsForSection(int section) {
        int itemCount;

        MediaContentQueryResult queryResults = getCurrentQueryResults();
        if (queryResults.hasSections()) {
            Section sectionInfo = queryResults.getSection(section);

            itemCount = sectionInfo.getCount();
            // A collapsed section with more items than the collapsed size shows only that many,
            // the last of which becomes the "more" tile.
            if (itemCount > getCollapsedSectionSize() && !isSectionExpanded(sectionInfo)) {
                itemCount = getCollapsedSectionSize();
            }
        } else {
            itemCount = queryResults.getTotalCount();
        }

        int rowCount = 0;

        if (itemCount > 0) {
            int rows = getNumberOfDisplayedColumns();

            // Ceiling division: 10 items in 4 columns gives 2 full rows plus 1 partial row = 3.
            // Requires at least one displayed column.
            rowCount += itemCount / rows;

            if (rows * (itemCount / rows) < itemCount) {
                ++rowCount;
            }
        }

        return rowCount;
    }

    @Override
    public int getNumberOfSections() {
        return getCurrentQueryResults().getSectionCount();
    }

    /**
     * Gets a media tile row (which is a type of view group) configured
     * to display the individual media tile cells in the row.
     *
     * @param context The activity context into which the view will be displayed.
     * @return The row view.
     */
    protected ViewGroup newRowView(Context context) {
        MediaTileRow rowView = new MediaTileRow(context);

        ViewGroup.LayoutParams layoutParams;
        layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowView.setLayoutParams(layoutParams);
        rowView.setColumnSpacing(getResources().getDimensionPixelSize(R.dimen.mcv_grid_padding_h));
        rowView.setCellAspectRatio(1.0f);

        return rowView;
    }

    @Override
    public View getRowView(int section, int row, View reuseView, ViewGroup parentViewGroup) {
        MediaContentQueryResult queryResults = getCurrentQueryResults();
        int columns = getNumberOfDisplayedColumns();
        boolean hasSections = queryResults.hasSections();
        Section sectionInfo = queryResults.getSection(section);
        List<MediaEntity> entities = queryResults.getSectionEntities(section);
        int entityCount = entities.size();
        int hiddenCount = getCollapsedSectionSize();
        // True when the section is currently collapsed and has more items than fit, despite the
        // name.
        boolean isExpanded = hasSections && sectionInfo != null && entityCount > hiddenCount && !isSectionExpanded(sectionInfo);
        int maxCount = isExpanded ? Math.min(entityCount, hiddenCount) : entityCount;

        ViewGroup rowView;

        // New rows get one cell per column; reused rows are assumed to have been built with the
        // same column count.
        if (reuseView == null) {
            FragmentActivity activity = getActivity();
            rowView = newRowView(activity);
            for (int i = 0; i < columns; ++i) {
                rowView.addView(newCellView(activity));
            }
        } else {
            rowView = (ViewGroup) reuseView;
        }

        int index = row * columns;
        int entityRow;
        for (entityRow = 0; entityRow < columns; ++entityRow, ++index) {
            GenericMediaTileView cellView = (GenericMediaTileView) rowView.getChildAt(entityRow);

            cellView.cancelImageLoading();

            if (index < maxCount) {
                // In a collapsed section the last visible slot becomes the expand tile and must
                // hold a MediaItem, otherwise the cast fails.
                if (isExpanded && index == hiddenCount -1) {
                    MediaItem mediaItem = (MediaItem) entities.get(index);
                    bindCellViewToExpandableSection(cellView, sectionInfo, mediaItem);
                } else {
                    MediaEntity mediaEntity = entities.get(index);
                    bindCellViewToMediaEntity(cellView, mediaEntity);
                }

                cellView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the remaining cells in their column positions
                // on the last partial row.
                cellView.setVisibility(View.INVISIBLE);
            }

            cellView.refresh();
        }

        // the grid view provides vertical padding between rows; the row view does not

        int padding;

        // The last row of the list or of a visible section gets no bottom padding; index has
        // advanced past the row here, so it marks the first slot after it.
        if ((!hasSections && index >= entityCount) ||
            (hasSections && index >= maxCount))
        {
            padding = 0;
        } else {
            Resources resources = getResources();
            padding = resources.getDimensionPixelSize(R.dimen.mcv_grid_padding_v);
        }

        rowView.setPadding(0, 0, 0, padding);

        return rowView;
    }

    /**
     * Gets the section header view.
     *
     * @param section             The zero-based index of the section.
     * @param reuseView           The view to reuse, if any; null otherwise.
     * @param parentViewGroup     The view group to which the view will
     *                            ultimately be added.
     * @return The section header view.
     * <P>
     * This is a convenience wrapper around
     * {@link #newSectionHeaderView(Context, ViewGroup, int)}.
     */
    @Override
    public View getSectionHeaderView(int section, View reuseView, ViewGroup parentViewGroup) {
        MediaSectionHeaderView sectionHeaderView;

        if (reuseView == null) {
            Context context = getActivity();
            sectionHeaderView = newSectionHeaderView(context, parentViewGroup, section);
        } else {
            sectionHeaderView = (MediaSectionHeaderView) reuseView;
        }

        bindSectionHeaderView(sectionHeaderView, section);
        onUpdateSectionHeaderMultiSelectState(sectionHeaderView);

        return sectionHeaderView;
    }

    /**
     * Gets the index entries used by the table view's fast scrollbar.
     *
     * @return The list of index entries.
     */
    @Override
    public List<TableView.IndexEntry> getSectionIndexEntries() {
        // Passes fixed numeric settings to the index builder unchanged.
        return SectionHeaderBuilder.buildSections(
                getCurrentQueryResults(),
                getCurrentQueryResultsDescriptor(),
                60,
                2);
    }

    protected String getSelectedItemsInfoText() {
        int selectedCount = getSelection().size();
        if (selectedCount == 0) {
            return getString(R.string.cv_no_items_selected);
        } else if (selectedCount == 1) {
            return getString(R.string.cv_selected_item, 1);
        } else {
            return getString(R.string.cv_selected_items, selectedCount);
        }
    }

    @Override
    protected int getViewResourceID() {
        return R.layout.media_dialog_layout;
    }

    @Override
    public boolean hasHeaderForSection(int section) {
        MediaContentQueryResult queryResults = getCurrentQueryResults();
        // Headers appear for every section only when results are sectioned and non-empty.
        return queryResults.hasSections() && !queryResults.isEmpty();
    }

    /**
     * Creates a new view used as a media item cell within the grid.
     *
     * @param context The activity context into which the view will be displayed.
     * @return The new cell view.
     */
    protected GenericMediaTileView newCellView(Context context) {
        GenericMediaTileView genericTile = new GenericMediaTileView(context);

        genericTile.setClickable(true);
        genericTile.setOnClickHandler(this);
        genericTile.setShowsDate(false);

        return genericTile;
    }

    /**
     * Creates a new view used as a section header within the list.
     *
     * @param context             The activity context into which the view will be displayed.
     * @param parentViewGroup     The view group to which the view will
     *                            ultimately be added.
     * @param section             The zero-based index of the section.
     * @return The new section header view.
     */
    protected MediaSectionHeaderView newSectionHeaderView(Context context,
                                                          ViewGroup parentViewGroup,
                                                          int section)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        int resource = R.layout.photo_video_dialog_section_header;
        MediaSectionHeaderView sectionHeaderView = (MediaSectionHeaderView) inflater.inflate(resource, parentViewGroup, false);

        sectionHeaderView.setTag(section);
        sectionHeaderView.setDelegate(this);

        return sectionHeaderView;
    }

    /**
     * Called when a media item cell is tapped.
     *
     * @param cellView The cell view which was tapped.
     */

    @Override
    public void onClick(View cellView, int position) {
        GenericMediaTileView genericMediaTileView = (GenericMediaTileView) cellView;
        MediaEntity mediaEntity = genericMediaTileView.getMediaEntity();

        // In a sectioned list an active tile expands its section instead of toggling selection.
        if (getCurrentQueryResults().hasSections() && genericMediaTileView.isSelectionActive()) {
            setSectionExpanded(genericMediaTileView.getSection(), true);
            return;
        }

        if (isMediaEntitySelected(mediaEntity)) {
            deselectMediaEntity(mediaEntity);
        } else {
            selectMediaEntity(mediaEntity);
        }

        reloadData();
    }

    @Override
    protected void onQueryDidEnd(MediaContentQuery query,
                                 MediaContentQueryResult results,
                                 Exception error,
                                 int newState)
    {
        super.onQueryDidEnd(query, results, error, newState);
        // Scroll only after the query reaches state 1 and a target date has been set.
        if (newState == 1 && mScrollToDate != null) {
            scrollToMediaItemWithReleaseDate(mScrollToDate);
        }
    }

    /**
     * Header state 0 means none selected, 1 some, 2 all; an empty section reports 0.
     */
    protected void onUpdateSectionHeaderMultiSelectState(MediaSectionHeaderView sectionHeaderView) {
        boolean isMultiSelectModeActive = isSelectionMode();

        if (isMultiSelectModeActive) {
            MediaContentQueryResult queryResults = getCurrentQueryResults();
            // The header tag holds the section index set in newSectionHeaderView and
            // bindSectionHeaderView; a non-Integer tag would throw here.
            int section = (Integer) sectionHeaderView.getTag();
            int sectionSize = queryResults.getSection(section).getCount();
            int selectedCount = 0;

            // Determine if all, some, or none of the section header's media items are selected.

            for (int i = 0; i < sectionSize; ++i) {
                MediaEntity mediaEntity = queryResults.getEntity(section, i);
                if (isMediaEntitySelected(mediaEntity)) {
                    ++selectedCount;
                }
            }

            int selectedState;

            if (selectedCount == 0) {
                selectedState = 0;
            } else if (selectedCount == sectionSize) {
                selectedState = 2;
            } else {
                selectedState = 1;
            }

            sectionHeaderView.setSelectedState(selectedState);
            sectionHeaderView.setMultiSelectModeActive(true);
        } else {
            sectionHeaderView.setMultiSelectModeActive(false);
        }
    }

    @Override
    protected void onVisible() {
        super.onVisible();

        // enable multi-select mode

        setSelectionMode(true);
    }

    @Override
    protected void onWillQueryWithQueryDescriptor(MediaContentQueryDescriptor descriptor) {
        // request the properties needed for sectioning and for the tiles

        PropertySet properties = new PropertySet();

        // Sort properties are requested first so sectioning has the data the sort keys need.
        properties.addAll(SectionsGenerator.getSortProperties(descriptor.getSortDescriptor()));

        properties.add(MediaItem.mediaType);
        properties.add(MediaEntity.PROPERTY_SHARE_STATE);
        properties.add(MediaItem.localFileOrigin);

        descriptor.setProperties(properties);
    }

    @Override
    public void prepareViewForReuse(View reuseView) {
        cancelImageLoading(reuseView);
    }

    @Override
    public void sectionHeaderDidDetectDeselectAllGesture(MediaSectionHeaderView sectionHeaderView) {
        MediaContentQueryResult queryResults = getCurrentQueryResults();
        int section = (Integer) sectionHeaderView.getTag();
        int sectionSize = queryResults.getSection(section).getCount();

        // Batch selection wraps the loop so the changes are grouped, with one reload after.
        beginBatchSelection();

        // deselect all items in the section

        for (int i = 0; i < sectionSize; ++i) {
            MediaEntity mediaEntity = queryResults.getEntity(section, i);
            deselectMediaEntity(mediaEntity);
        }

        endBatchSelection();

        reloadData();
    }

    @Override
    public void sectionHeaderDidDetectMultiSelectModeEnterGesture(MediaSectionHeaderView sectionHeaderView) {
    }

    @Override
    public void sectionHeaderDidDetectSelectAllGesture(MediaSectionHeaderView sectionHeaderView) {
        MediaContentQueryResult queryResults = getCurrentQueryResults();
        int section = (Integer) sectionHeaderView.getTag();
        int sectionSize = queryResults.getSection(section).getCount();

        beginBatchSelection();

        // select all items in the section

        for (int i = 0; i < sectionSize; ++i) {
            MediaEntity mediaEntity = queryResults.getEntity(section, i);
            // Unselectable entities are skipped, so "select all" can leave the header in the
            // partial state.
            if (isMediaEntitySelectable(mediaEntity)) {
                selectMediaEntity(mediaEntity);
            }
        }

        endBatchSelection();

        reloadData();
    }

    public void setScrollToDate(Date date) {
        mScrollToDate = date;
    }

    @Override
    public int getRowViewTypeCount() {
        return 1;
    }

    @Override
    public int getRowViewType(int section, int row) {
        return VIEW_TYPE_ITEM;
    }

    @Override
    public int getSectionHeaderViewTypeCount() {
        return 1;
    }

    @Override
    public int getSectionHeaderViewType(int section) {
        return VIEW_TYPE_SECTION_HEADER;
    }

    @Override
    public boolean sectionHeaderShouldAllowMultiSelectMode(MediaSectionHeaderView sectionHeaderView) {
        return true;
    }

    @Override
    protected boolean shouldEnableContentOverlay() {
        return false;
    }


    @Override
    protected boolean shouldRequeryForMediaLibraryChange(
            MediaLibraryNotification<MediaEntity2> notification,
            MediaContentQueryDescriptor queryDescriptor)
    {
        // Library change notifications never trigger a requery for this controller.
        return false;
    }

    protected int getMediaTypesToQuery() {
        return 130816;
    }
}
