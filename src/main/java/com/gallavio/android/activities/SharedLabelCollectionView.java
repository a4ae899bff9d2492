/*
 * Shows the items of one shared label as a grid and adds a multi-select action that removes the
 * selected items from that label through a RemoveFromLabelHandler bound to the label's sync
 * source. After each load, a background task counts the items whose URL differs from the current
 * user id. The inner SelectionAdapter keeps a running count of selected items of that kind.
 * updateMenu reads that count to decide whether the remove action is shown, and gives the action a
 * title naming the source.
 */
package com.gallavio.android.activities;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import bd.com.robi.mydrive.R;

import com.gallavio.client.collection.CollectionSource;
import com.gallavio.client.collection.ItemClickListener;
import com.gallavio.client.collection.LabelCollection;
import com.gallavio.client.collection.LoadCollectionResult;
import com.gallavio.client.collection.SelectionHelper;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelCollectionViewController;
import com.gallavio.client.controller.RemoveFromLabelHandler;
import com.gallavio.client.controller.ListPresenter;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.util.AppLogger;

import app.db.SourceRegistry;

import app.messages.MessageResolver;

import androidx.appcompat.view.ActionMode;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Vector;

/**
 * Collection view of a shared label, allowing selected items to be removed from the label.
 */
public class SharedLabelCollectionView extends CollectionFragmentBase {
    private static final String TAG_LOG = "AndroidSharedLabelCollectionView";

    /**
     * Running count of selected items whose URL differs from userName, kept by SelectionAdapter
     * and read by updateMenu.
     */
    private int selectedCount = 0;
    /**
     * Number of items whose URL differs from userName, set on the main thread after each load; it
     * stays 0 until the first count completes.
     */
    private int itemCount = 0;
    private Labels labels = new Labels();
    private SourceRegistry sourceRegistry = Controller.getInstance().getSourceRegistry();
    private MessageResolver stringBundle = Controller.getInstance().getMessageResolver();
    /**
     * Resolved once when the fragment is constructed, then compared against item URLs in counting
     * and selection.
     */
    private String userName = new ProfileHelper(Controller.getInstance()).getProfile().getUserId();
    /**
     * Cached remove-action title; it is only stored after a successful build.
     */
    private String removeFromLabelTitle;


  public static CollectionFragmentBase newInstance() {
      return new SharedLabelCollectionView();
  }

  // Counts the items that do not belong to the current user
  private Integer countOtherUsersItems() {
    // Scans every item; for example, 5 items of which 2 have a URL equal to userName give 3.
    int count = 0;
    LabelCollection collection = getLabelCollection();
    for (int i = 0; i < collection.getItemsCount(); i++) {
        String itemUrl = collection.getItemUrl(i);
        // Items whose URL equals the current user name are not counted; an item with no URL is counted.
        if (!userName.equals(itemUrl)) {
            count++;
        }
    }
    return count;
  }

  private Label getLabel() {
      LabelCollection col = getLabelCollection();
      // The label is looked up by the collection's guid, so it reflects whatever Labels currently
      // returns for that guid.
      return labels.getLabelByGuid(col.getLabelGuid());
  }
  private LabelCollection getLabelCollection() {
      return (LabelCollection)getCollection();
  }

  private String getRemoveFromLabelTitle(){
      if (removeFromLabelTitle != null) {
          return removeFromLabelTitle;
      }
      try {
          Label label = getLabel();
          BaseSyncSource source = labels.getSourcePluginForLabel(sourceRegistry, label);
          removeFromLabelTitle = stringBundle.getFallbackMessage("multiselect_btnRemoveFromLabel", source.getName());
      } catch (Exception e) {
          AppLogger.error(TAG_LOG, () -> "Cannot get the title for removeFromAlbum menu item", e);
          return stringBundle.lookup("multiselect_btnRemoveFromLabel");
      }
      return removeFromLabelTitle;
  }
  @Override
  protected void showLayoutItem() {
      Label label = getLabel();
      // The layout menu item is visible only for labels whose type is exactly "gallery".
      boolean showItem = label.getLabelType().equals("gallery");
      layoutItem.setVisible(showItem);
  }

  @Override
  public void refresh() {
      super.refresh();
  }

  @Override
  protected void createSelectionHelper() {
      // Uses the inner adapter so that selectedCount moves in step with every selection change.
      selection = new SelectionAdapter(getCollection(), this);
  }

  @Override
  protected ListPresenter createPresenter() {
      return LabelCollectionViewController.create();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
          case R.id.menuid_layout: {
            // Opens the layout dialog preset with the current column count and consumes the event.
            getSettings().showLayoutDialog(getColumnCount());
            return true;
          }
      }
      return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
      super.onPrepareOptionsMenu(menu);
      showLayoutItem();
  }

  private List<String> getSelectedItemKeys(List<Integer> indexes) {
      // Converts each selected index to its item key id as a decimal string, in the order the
      // indexes are given.
      List<String> ids = new Vector<String>();
      for (Integer i : indexes) {
          ids.add(String.valueOf(getLabelCollection().getItemKey(i.intValue()).getId()));
      }
      return ids;
  }

  @Override
  protected void inflateMenu(MenuInflater inflater, Menu menu) {
      super.inflateMenu(inflater, menu);
      inflater.inflate(R.menu.menu_shared_label_collection_multiselect, menu);
  }

  @Override
  protected void updateMenu(Menu menu, int selectedCount) {
      super.updateMenu(menu, selectedCount);

      // Visible only when something is selected and the running count is zero or less; for
      // example, 3 selected with selectedCount 0 shows it, and 3 selected with selectedCount 2
      // hides it.
      boolean morethanOneSelected = selectedCount > 0 && this.selectedCount <=0 ;
      MenuItem item = menu.findItem(R.id.menuid_multiselect_sharedlabel_removefromlabel);
      if (item != null) {
          item.setVisible(morethanOneSelected);
          // The title is set on every update, but after the first successful build it comes from
          // the cache.
          item.setTitle(getRemoveFromLabelTitle());
      }


  }

    @Override
    protected boolean onActionItemClicked(ActionMode mode, MenuItem item, SelectionHelper helper) {
        switch (item.getItemId()) {
            case R.id.menuid_multiselect_sharedlabel_removefromlabel: {
                // When offline, a toast is shown and the action mode is closed, and false is
                // returned without starting any removal.
                if (!PlatformLocator.getNetworkStatus().isConnected()) {
                    Object screenContext = getPayload();
                    Controller.getInstance().getUiState().showMessage((ScreenContext) screenContext, stringBundle.lookup("no_connection_toast"));
                    mode.finish();
                    return false;
                }
                List<Integer> indexes = helper.getSelectedIndexes();
                // With an empty selection there is no break, so control falls out of the switch
                // and reaches the superclass handler.
                if (indexes.size() > 0) {

                    Label label = getLabel();
                    List<String> keys  = getSelectedItemKeys(indexes);
                    BaseSyncSource source = labels.getSourcePluginForLabel(sourceRegistry, label);

                    RemoveFromLabelHandler rm = new RemoveFromLabelHandler(source);
                    rm.removeFromJoinedLabel(keys, label , (ScreenContext) getPayload());
                    // The action mode closes as soon as the removal has been handed to the
                    // handler, without waiting for its outcome.
                    mode.finish();
                    return true;

                }
            }
        }
        return super.onActionItemClicked(mode, item, helper);
    }

    @Override
    public void onLoadFinished(LoadCollectionResult result) {
        super.onLoadFinished(result);
        // The count runs on the computation scheduler and is assigned on the main thread. On error
        // it is only logged, so itemCount keeps its previous value.
        Observable.fromCallable(() -> countOtherUsersItems())
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(c2 -> {this.itemCount = c2;}, e -> AppLogger.error(TAG_LOG, "error on load completed", e));
    }

    private class SelectionAdapter extends MultiSelectAdapter {
        SelectionAdapter(CollectionSource collectionSource, ItemClickListener itemClickListener) {
            super(collectionSource, itemClickListener);
        }

        @Override
        public void clearSelection() {
            // Reset before the superclass clears, matching a state in which nothing is selected.
            selectedCount = 0;
            super.clearSelection();
        }

        @Override
        public void selectAll() {
            // Takes the load-time count instead of counting; if that count has not finished yet,
            // this sets 0.
            selectedCount = itemCount;
            super.selectAll();
        }

        @Override
        protected void setItemSelected(int position, ThumbnailView view, boolean selected) {
            // Update counter
            String url = getLabelCollection().getItemUrl(position);
            // Only items whose URL differs from userName move the counter, so each select must be
            // matched by a deselect to keep it accurate.
            if (!userName.equals(url)) {
                if (selected) {
                        selectedCount++;
                } else {
                    selectedCount--;
                }
            }
            super.setItemSelected(position, view, selected);
        }

    }
}
