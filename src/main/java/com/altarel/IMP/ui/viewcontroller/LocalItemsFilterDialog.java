/*
 * Lets the user pick local media items from a modal list. presentWithItems seeds both the baseline
 * and the working selection, starts a background library query and shows the dialog. When the
 * query returns, one row is inflated per item, each with an add or remove button matching the
 * baseline. Taps on row buttons toggle the item in the working selection. Done sorts the working
 * selection, records whether it stayed within the baseline, clears the item sets and dismisses
 * with 1; back clears them and dismisses with 0. Callers read getSortedSelection and isUnchanged
 * afterwards, and clearState leaves both intact.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.SortDescriptor;
import com.altarel.IMP.ui.view.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import bd.com.robi.mydrive.R;

public class LocalItemsFilterDialog extends ViewController implements View.OnClickListener {
    /**
     * Items returned by the background query, one row each; clearState sets this to null.
     */
    private List<MediaItem> localItems = new ArrayList<MediaItem>();
    /**
     * Selection passed to presentWithItems, kept unmodified as the baseline for the unchanged
     * check.
     */
    private Set<MediaItem> selectedItems = new HashSet<MediaItem>();
    /**
     * Working selection edited by toggleItem; it starts with the same items as selectedItems.
     */
    private Set<MediaItem> currentSelection = new HashSet<MediaItem>();
    /**
     * Result for callers, rebuilt only when Done is pressed.
     */
    private List<MediaItem> sortedSelection = new ArrayList<MediaItem>();
    private boolean unchanged = false;
    private ViewGroup contentFrame;
    private ImageButton backButton;
    private Button doneButton;

    public LocalItemsFilterDialog() {
        setModalWidth(0.65f, 1);
        setModalHeight(0.50f, 2);
    }

    private void populateItemViews() {
        // Rows are appended to contentFrame, so this needs onCreateContentView to have run before
        // the query result arrives.
        for (MediaItem item : localItems) {
            LayoutInflater inflater = LayoutInflater.from(this.getActivity());
            View view = inflater.inflate(R.layout.realtimes_local_item, null);
            view.setTag(item);

            ImageView thumbView = (ImageView)view.findViewById(R.id.image);
            thumbView.setContentMode(2);
            if (item.getArtworkURL() != null) {
                thumbView.setImageURL(item.getArtworkURL());
            }
            thumbView.setPlaceholderImage(PlaceholderCache.getEditTracksIcon());
            int color = PlaceholderCache.getAvatarColor(System.currentTimeMillis());
            thumbView.setPlaceholderBackgroundColor(color);

            TextView textView = (TextView)view.findViewById(R.id.title);
            textView.setText(item.getTitle());

            textView = (TextView)view.findViewById(R.id.artist);
            textView.setText(item.getArtist());

            TextView addButton = (TextView)view.findViewById(R.id.add_item_button);
            // Both row buttons report to onClick, which sends any view other than back or done to
            // toggleItem.
            addButton.setOnClickListener(this);
            TextView removeButton = (TextView)view.findViewById(R.id.remove_item_button);
            removeButton.setOnClickListener(this);

            // Rows start from the baseline set; later toggles change only the buttons and the
            // working set.
            if (selectedItems.contains(item)) {
                updateRowButtons(true, addButton, removeButton);
            }
            else {
                updateRowButtons(false, addButton, removeButton);
            }

            view.setTag(item);
            contentFrame.addView(view);
        }
    }

    /**
     * Exactly one of the two buttons is visible at a time: remove for a selected item, add
     * otherwise.
     */
    private void updateRowButtons(boolean isSelected, View addButton, View removeButton) {
        if (isSelected) {
            removeButton.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.GONE);
        }
        else {
            removeButton.setVisibility(View.GONE);
            addButton.setVisibility(View.VISIBLE);
        }
    }

    private AsyncTask<Void, Void, List<MediaItem>> loadItemsTask() {
        AsyncTask<Void, Void, List<MediaItem>> task = new AsyncTask<Void, Void, List<MediaItem>>() {
            @Override
            protected List<MediaItem> doInBackground(Void... params) {
                // Query media items from the library.
                MediaLibrary ml = MediaLibrary.getInstance();
                // Runs on a worker thread and blocks until the library answers; results are
                // filtered by the two property predicates and ordered by title.
                MediaQuery query = new MediaQuery(0);
                MediaPropertyPredicate predicate = new MediaPropertyPredicate(1, MediaItem.mediaType, 8);
                MediaPropertyPredicate arterPredicate = new MediaPropertyPredicate(247, MediaItem.localFileLocation,
                        8);
                SortDescriptor primarySortDescriptor = new SortDescriptor(MediaEntity.PROPERTY_TITLE, true);
                query.addPredicate(predicate);
                query.addPredicate(arterPredicate);
                query.setPrimarySortDescriptor(primarySortDescriptor);
                return ml.executeBlockingQuery(query);
            }

            @Override
            protected void onPostExecute(List<MediaItem> items) {
                // Replaces, not merges, the list. Once clearState has run (the dialog was closed
                // before the load finished) there are no rows to fill.
                if (localItems == null) {
                    return;
                }
                localItems.clear();
                localItems.addAll(items);
                populateItemViews();
            }
        };
        return task;
    }

    private void updateSortedSelection() {
        // unchanged is true when every item in the working selection was already in the baseline.
        // For example, baseline {A,B} and working {A,C} intersect to {A}, which differs from
        // {A,C}, so unchanged is false.
        Set<MediaItem> checker = new HashSet<MediaItem>(selectedItems);
        checker.retainAll(currentSelection);
        unchanged = checker.equals(currentSelection);

        // Copies the working selection before clearState empties it, so the result outlives the
        // dialog state.
        sortedSelection = new ArrayList<MediaItem>(currentSelection);
        Collections.sort(sortedSelection, new Comparator<MediaItem>() {
            @Override
            public int compare(MediaItem a, MediaItem b) {
                // Case-insensitive title order by lowercasing both sides, so "apple" sorts before
                // "Banana".
                return a.getTitle().toLowerCase().compareTo(b.getTitle().toLowerCase());
            }
        });
    }

    /**
     * Drops all three item sets but keeps sortedSelection and unchanged for the caller.
     */
    private void clearState() {
        if (localItems != null) {
            localItems.clear();
            localItems = null;
        }
        if (selectedItems != null) {
            selectedItems.clear();
            selectedItems = null;
        }
        if (currentSelection != null) {
            currentSelection.clear();
            currentSelection = null;
        }
    }

    public List<MediaItem> getSortedSelection() {
        return sortedSelection;
    }

    public boolean isUnchanged() {
        return unchanged;
    }

    @Override
    public void onClick(View view) {
        if (backButton == view) {
            clearState();
            dismiss(0);
        }
        else if (doneButton == view) {
            // Must run before clearState, since it reads both selection sets that clearState
            // empties.
            updateSortedSelection();
            clearState();
            dismiss(1);
        }
        else {
            toggleItem(view);
        }
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        view = inflater.inflate(R.layout.realtimes_local_items_filter_dialog, container, false);

        backButton = (ImageButton)view.findViewById(R.id.back_button);
        backButton.setOnClickListener(this);

        TextView textView = (TextView)view.findViewById(R.id.title);
        textView.setText(R.string.rt_local_tracks_dialog_title);

        doneButton = (Button)view.findViewById(R.id.right_button);
        doneButton.setVisibility(View.VISIBLE);
        doneButton.setText(R.string.mto_add);
        doneButton.setOnClickListener(this);

        contentFrame = (ViewGroup)view.findViewById(R.id.content_frame);

        return view;
    }

    public void presentWithItems(List<MediaItem> items, PresentationCompletionHandler completionHandler) {
        // A null list starts with nothing selected; otherwise both sets hold the given items, so
        // their rows show the remove button.
        if (items != null) {
            selectedItems = new HashSet<MediaItem>(items);
            currentSelection.addAll(selectedItems);
        }
        else {
            selectedItems = new HashSet<MediaItem>();
        }
        // The query starts before the dialog is shown; its rows are added when it completes.
        loadItemsTask().execute();
        showModal(completionHandler);
    }

    private void toggleItem(View rowView) {
        // The clicked view is a row button; its parent is the row, which carries the item as its
        // tag and holds both buttons.
        ViewGroup viewGroup = (ViewGroup)rowView.getParent();
        TextView addButton = (TextView)viewGroup.findViewById(R.id.add_item_button);
        TextView removeButton = (TextView)viewGroup.findViewById(R.id.remove_item_button);

        MediaItem item = (MediaItem)viewGroup.getTag();
        boolean nowSelected;
        if (currentSelection.contains(item)) {
            currentSelection.remove(item);
            nowSelected = false;
        }
        else {
            currentSelection.add(item);
            nowSelected = true;
        }

        updateRowButtons(nowSelected, addButton, removeButton);
    }
}
