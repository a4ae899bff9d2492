/*
 * Shows one stored item in a zoomable image view inside a previewer, and builds the options,
 * bottom and share menus that act on that item. Fragment arguments name the item id, the source
 * plugin and the label context. Most actions look the item's record up again in the plugin table
 * and pass the work to controller-layer handlers. The image arrives through setResource, and a
 * better version may be loaded in the background once the view exists. A lazily built item
 * controller is observed between attach and detach. It feeds the favorite state and a network
 * progress bar whose visibility also follows the system UI fullscreen flag.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.SubMenuBuilder;

import bd.com.robi.mydrive.R;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.analytics.monitor.AnalyticsExtras;
import com.gallavio.analytics.naming.AnalyticsBundles;
import com.gallavio.analytics.AnalyticsRegistry;
import com.gallavio.analytics.AnalyticsTracker;
import com.gallavio.android.ActivityResultUtils;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.FavoriteActions;
import com.gallavio.android.JITTipsController;
import com.gallavio.android.ShareMenuBuilder;
import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView;
import com.gallavio.android.castdialog.MenuCastHelper;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.AddToLabelHandler;
import com.gallavio.client.controller.BlogShareHandler;
import com.gallavio.client.controller.Cast;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.DeleteDialogController;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.controller.FamilyHubActionHandler;
import com.gallavio.client.controller.LabelActionsHandler;
import com.gallavio.client.controller.PreviewerOption;
import com.gallavio.client.controller.SaveItemsHandler;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.controller.SourceHolderFragmentController;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.LabelsItemInfoFactory;
import com.gallavio.client.source.TableListener;
import com.gallavio.client.source.family.FamilyItemsMetadata;
import com.gallavio.client.source.media.ItemInfoFactory;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.ui.OpenItemStateResolver;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.client.ui.ValueHolder;
import com.gallavio.client.ui.VersionInfo;
import com.gallavio.client.ui.view.ResumableView;
import com.gallavio.folders.ui.model.AddToFolderHandler;
import com.gallavio.folders.ui.model.LegacyAddToFolderHandler;
import com.gallavio.folders.ui.model.RemoveFromFolderHandler;
import com.gallavio.media.model.MetadataType;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.ui.itempreviewer.BasePreviewActivity;
import com.gallavio.util.AppLogger;
import com.gallavio.util.DisposableUtils;
import com.gallavio.util.SerialExecutor;
import com.gallavio.util.StringUtils;

import app.messages.MessageResolver;
import app.db.SourceContext;
import app.di.ServiceFactory;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * The fragment displaying image content.
 */
public class SourceHolderFragment extends BaseFragment implements ResumableView, BasePreviewActivity.PreviewMenuHost {

    private static final String TAG = "SourceHolderFragment";

    /**
     * Menu used for favorite icon updates. It is set only by onCreateOptionsMenu or
     * inflateBottomMenu, and only when the inflated menu contains a favorite item.
     * updateFavoriteIcons, onConfigChanged and relayout read it.
     */
    protected Menu menu;

    /**
     * True if {@link #menu} is the bottom menu, false if it is the options menu.
     */
    protected boolean favoriteMenu;

    /**
     * Records which just-in-time tips have been used; the share and favorite actions mark their
     * tips as shown.
     */
    protected JITTipsController tipsController;

    /**
     * True from scheduleRefresh until the delayed favorite write runs. While it is set, the
     * controller's toggled state is newer than the stored record, so updateFavoriteState trusts
     * the controller.
     */
    private boolean refreshPending;

    /**
     * Built lazily by getItemController and null until first use.
     */
    protected SourceHolderFragmentController previewController;

    /**
     * Set when the share menu has been opened from this fragment.
     */
    protected boolean shareInProgress;
    /**
     * Inflated from its stub on the first info action and reused afterwards.
     */
    protected View infoPanel;

    /**
     * Whether a network operation is running; updateProgressVisibility combines it with
     * controlsVisible.
     */
    private boolean progressActive = false;

    /**
     * The running background load, kept so onDestroyView can cancel it.
     */
    private ResourceLoadTask loadTask;

    /**
     * The resource currently shown: a URI string or a {@link ValueHolder} with a drawable id.
     */
    private Object resource = null;
    /**
     * Supplier of a possibly better version, stored by setResource and run by ResourceLoadTask
     * once the view is created.
     */
    private VersionInfo.VersionSupplier resourceHolder = null;

    /**
     * Page position read from arguments or saved state under "setResourceNumber"; -1 when the key
     * is absent.
     */
    private int resourceNumber = -1;

    /**
     * True while a resource is being loaded in background.
     */
    private boolean loading;

    /**
     * Read from the "setZoomable" key and passed to the image view in onViewCreated.
     */
    private boolean zoomable;

    /**
     * Set on the main thread once the blog check in onCreate emits; it gates the post-to-blog
     * share entry.
     */
    private boolean blogPostEnabled = false;

    /**
     * Cached source loaded by getPlugin. Code that reads this field directly relies on getPlugin
     * having run first.
     */
    private SourceContext refreshablePlugin;

    /**
     * The pending favorite write posted by scheduleRefresh, kept so onStop can remove and repost
     * it.
     */
    private Runnable refreshRunnable;

    /**
     * Created in the constructor with the no-argument Handler, so it posts to the looper of the
     * thread that constructs the fragment.
     */
    private final Handler handler;

    private GallavioSubsamplingScaleImageView imageView;

    private AddToLabelHandler addToLabelHandler;

    private ProgressBar progressBar;

    private ProgressBar networkProgress;
    /**
     * False while the system UI is in fullscreen mode; network progress stays hidden then.
     */
    private boolean controlsVisible;

    /**
     * Progress event subscription, opened in onAttach and disposed in onDetach.
     */
    private Disposable progressSubscription;

    /**
     * Static, so every instance submits its resource loads to this one executor, which wraps the
     * shared AsyncTask thread pool.
     */
    private static SerialExecutor executor = new SerialExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    public SourceHolderFragment() {
        Bundle arguments = getArguments();
        handler = new Handler();

        // setArguments, which runs after construction, reads the same two keys through
        // restoreState.
        if (arguments != null) {
            zoomable = arguments.getBoolean("setZoomable");
            resourceNumber = arguments.getInt("setResourceNumber", -1);
        }

        AppLogger.debug(TAG, () -> "New " + this + " with resourceNumber=" + resourceNumber);
        tipsController = new JITTipsController();
    }

    @Override
    public void onConfigChanged() {
        // Closes any open menu so it does not stay open across the configuration change.
        if (menu != null) {
            menu.close();
        }
    }

    @Override
    public void showShareTooltip() {
        AppCompatActivity activity = getAppCompatActivity();
        if (activity == null) {
            return;
        }
        // The action bar is shown first so that the share icon the tooltip anchors to can be found
        // on screen.
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
        // The tooltip is anchored to the share icon
        View target = activity.findViewById(R.id.menuid_fragment_share);
        if (target == null) {
            return;
        }
        // The tooltip needs the fragment's context, which exists only while the fragment is added.
        if (isAdded()) {
            final Context fragmentContext = getContext();

            // Id 4 is the id hideShareTooltip passes to Tooltip.remove, so both must change
            // together.
            Tooltip.Builder builder = new Tooltip.Builder(4);
            builder.anchor(target, Tooltip.Gravity.TOP);
            // The tooltip closes on a touch anywhere without consuming that touch; the second
            // argument is a duration of 6000 ms.
            builder.closePolicy(Tooltip.ClosePolicy.TOUCH_ANYWHERE_NO_CONSUME, 6000L);
            builder.withArrow(true);
            builder.text(Controller.getInstance().getCoreServices().lookup("faces_detected_invite_to_share"));
            builder.withOverlay(true);
            builder.fitToScreen(false);
            builder.withStyleId(R.style.tool_tip_balloon_layout);

            Tooltip.make(fragmentContext, builder).show();
        }
    }

    @Override
    public void hideShareTooltip() {
        final AppCompatActivity host = getAppCompatActivity();
        if (host == null) return;

        final AppCompatActivity activity = host;
        // Posted to the UI thread, so callers on any thread can hide the tooltip.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppLogger.debug(TAG, () -> "hiding tooltip on item " + getItemIdArgument());
                // 4 is the id the tooltip was built with
                Tooltip.remove(activity, 4);
            }
        });
    }

    @Override
    public boolean needsRelayout() {
        // While this is true after a share, the host calls relayout after a layout change so the
        // share menu opens again.
        return shareInProgress;
    }

    protected TextView findNameView(View rootview) {
        return (TextView) rootview.findViewById(R.id.openitem_lblname);
    }

    public void addToAlbum() {
        // checkBackedUp shows its own toast and returns true for items flagged too large, and the
        // action stops there.
        if (checkBackedUp(R.string.item_not_backed_up_toast)) {
            return;
        }
        boolean validData = checkConnection();
        if (!validData) {
            return;
        }

        Vector<Long> ids = new Vector<Long>(1);

        ids.add(getItemIdArgument());

        addToLabelHandler = new AddToLabelHandler(getPlugin(), Controller.getInstance());
        // If the item was opened from a label, that label's id is passed on; otherwise -1 is
        // passed.
        long labelId = belongsToLabel() ? getLabelId() : -1;
        addToLabelHandler.addItemsToAlbum(ids, this, labelId);
    }

    protected void removeFromAlbum() {
        Vector<Long> itemsId = new Vector<>();
        itemsId.add(getItemIdArgument());

        // The completion callback is empty; deleteItem logs its analytics separately.
        new DeleteDialogController(
                itemsId, getPlugin(), (ScreenContext) getActivity(), getController()).promptDeletion(() -> {

        });
    }

    protected void showPlaceholder() {
        // This acts only when no resource is set. onPostExecute calls it after a null load, so an
        // earlier version keeps showing if there was one.
        if (imageView != null && resource == null && getActivity() != null) {
            imageView.setBackground(getActivity().getResources().getDrawable(R.drawable.image_placeholder));
            onPlaceholderShown(true);
        }
    }

    /**
     * Hook for subclasses; it does nothing here.
     */
    protected void onPlaceholderShown(boolean shown) {

    }

    /**
     * Only the zoom is reset; the image itself stays loaded.
     */
    public void recycleImage() {
        if (imageView != null) {
            imageView.resetZoom();
        }
    }

    public void releaseResources() {}

    public Cast getCast() {
        return PlatformLocator.getCast();
    }

    protected Long getItemIdArgument() {
        // A missing "item_id" key reads as 0.
        return getArguments().getLong("item_id");
    }

    protected Label getLabel() {
        // getLabelId defaults to 0 when the argument is missing, and the lookup may return null.
        return getController().getLabels().getLabelById(getLabelId());
    }

    protected long getLabelId() {
        return getArguments().getLong("labelId", 0L);
    }

    /**
     * Does nothing when the menu lacks the item, so the same code serves menus inflated from
     * different resources.
     */
    protected void showMenuItem(Menu menu, int itemId) {
        MenuItem item = menu.findItem(itemId);
        if (item != null) {
            item.setVisible(true);
        }
    }

    /**
     * Like showMenuItem, this ignores ids that are absent from the given menu.
     */
    protected void hideMenuItem(Menu menu, int itemId) {
        MenuItem item = menu.findItem(itemId);
        if (item != null) {
            item.setVisible(false);
        }
    }

    protected MessageResolver getStringProvider() {
        return getController().getCoreServices();
    }

    protected Controller getController() {
        return Controller.getInstance();
    }

    protected String getBlogPostText() {
        return Controller.getInstance().getCoreServices().lookup("blogpost_post_to_blog");
    }

    protected SourceContext getPlugin() {
        // The source is resolved once from the "refreshable_plugin_id" argument and cached; a
        // missing argument reads as 0.
        if (refreshablePlugin == null) {
            int pluginId = getArguments().getInt("refreshable_plugin_id");
            refreshablePlugin = getController().getContentStore().getSource(pluginId);
        }
        return refreshablePlugin;
    }

    protected String getFamilyHubText() {
        return Controller.getInstance().getCoreServices().lookup("family_btnPostToFamilyHub");
    }

    public void updateFavoriteIcons(boolean found) {
        if (menu != null && isAdded()) {
            // favoriteMenu tells FavoriteActions whether to use the bottom-menu ids or the
            // options-menu ids.
            MenuItem favoriteItem = FavoriteActions.getFavoriteMenuItem(menu, favoriteMenu);
            MenuItem unfavoriteItem = FavoriteActions.getNonFavoriteMenuItem(menu, favoriteMenu);
            FavoriteActions.setFavoriteMenuVisibility(
                    getAppCompatActivity(),
                    found,
                    favoriteItem,
                    unfavoriteItem);
        }
    }

    public SourceHolderFragmentController getItemController() {
        // The controller is built on first call with the current activity, so the first call
        // should come after attach. onAttach is the first caller in the lifecycle.
        if (previewController == null) {
            previewController = new SourceHolderFragmentController(
                    getActivity(), this, getPlugin(), getItemIdArgument());
        }
        return previewController;
    }

    public boolean checkBackedUp(int message) {
        // isNotBackedUp is true only when the record exists and is flagged too large.
        final boolean notBackedUp = isNotBackedUp();
        if (notBackedUp) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
        return notBackedUp;
    }

    /**
     * Get the height of the android status bar at the top of the screen, if it exists.
     *
     * @return Status bar height value
     */
    public int getStatusBarHeight() {
        int result = 0;
        // The dimension is looked up by name in the platform resources. getIdentifier returns 0
        // when it is missing, which leaves the result at 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    protected boolean checkConnection() {
        // Check for a valid Internet connection
        return getController().getUiState().checkConnection(
                (ScreenContext) getActivity(),
                getController().getCoreServices().lookup("no_connection_toast"));
    }

    protected void trackInfoPanel(boolean shown) {
        if (shown) {
            String eventName = getStringProvider().lookup("monitor_tag_activity_androidinfopage");
            AnalyticsExtras extras = new AnalyticsExtras();
            // Reads refreshablePlugin directly. onViewCreated has already filled it through
            // getPlugin before the info action can run.
            extras.setValue(ExtraKey.ITEM, AnalyticsBundles.Companion.toNameExtraValue(refreshablePlugin.getName()));

            getAnalyticsMonitor().logNamedScreen(getAppCompatActivity(), eventName, extras);
        } else {
            // Hiding the panel logs a plain activity event without extras.
            getAnalyticsMonitor().logActivity((Activity) getAppCompatActivity(), (AnalyticsExtras) null);
        }
    }

    public boolean isFamilyItem() {
        // Plugin id 1024 is the source treated as family here; updateFavoriteState checks the same
        // value.
        return getPlugin().getId() == 1024;
    }

    public boolean isImageReady() {
        // True only when the image view exists and is zoomed past fit.
        return imageView != null && imageView.isZoomedBeyondFit();
    }

    protected void setProgressVisible(boolean show) {
        if (progressBar != null) {
            if (show) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the bar's layout space.
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    public boolean isNotBackedUp() {
        // The record is looked up again on each call, and a missing record counts as backed up.
        final StorageRecord item = MediaMetadataUtils.findItem(getItemIdArgument(), getPlugin().getTable());
        return (item != null) && MediaMetadataUtils.isTooLarge(item);
    }

    public boolean isMediaItem() {
        final StorageRecord item = MediaMetadataUtils.findItem(getItemIdArgument(), getPlugin().getTable());
        boolean isMediaItem = false;
        if (item != null) {
            String itemType = MediaMetadataUtils.getRawMediaType(item);
            // Only picture and video types count; an unknown type or a missing record gives false.
            if (MetadataType.PICTURE.getName().equals(itemType)) {
                isMediaItem = true;
            } else if (MetadataType.VIDEO.getName().equals(itemType)) {
                isMediaItem = true;
            }
        }
        return isMediaItem;
    }

    protected boolean isInFamilyHub() {
        Configuration configuration = Controller.getInstance().getConfiguration();
        // Check whether the current user owns the item
        FamilyItemsMetadata metadata = new FamilyItemsMetadata();
        String ownerId = configuration.getUserId();
        // Ownership is checked against the configured user id through the family items metadata.
        return metadata.isOwnedBy(getItemIdArgument(), ownerId);
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isOwnItem() {
        final StorageRecord item = MediaMetadataUtils.findItem(getItemIdArgument(), getPlugin().getTable());
        return MediaMetadataUtils.isOwnedByCurrentUser(item);
    }

    protected boolean isFaceLabel() {
        boolean faceLabel = false;
        final boolean itemBelongToLabel = belongsToLabel();
        if (itemBelongToLabel) {
            final Label label = getLabel();
            // False when the item is not in a label, when the label id is not found, or when the
            // label is not a face label.
            faceLabel = (label != null) && label.isFace();
        }

        return faceLabel;
    }

    /**
     * Faces were found on the item: the share tip is shown.
     */
    @Override
    public void onResume4() {
        showShareTooltip();
    }

    /**
     * Face detection starts on the item: any share tip is hidden.
     */
    @Override
    public void onPause2() {
        hideShareTooltip();
    }

    /**
     * Called by the hosting screen after a layout change while needsRelayout() holds.
     */
    public void relayout() {
        if (menu != null) {
            // Re-triggers the share action so the share submenu is rebuilt and shown again.
            menu.performIdentifierAction(R.id.menuid_fragment_share, 0);
        }
    }

    @Override
    public void setArguments(Bundle args) {
        // Arguments and saved state use the same keys, so one reader restores both.
        super.setArguments(args);
        restoreState(args);
    }

    private void restoreState(Bundle savedInstanceState) {
        // A null bundle leaves the current values unchanged.
        if (savedInstanceState != null) {
            zoomable = savedInstanceState.getBoolean("setZoomable");
            resourceNumber = savedInstanceState.getInt("setResourceNumber", -1);
        }
    }

    protected boolean usesSystemUi() {
        return true;
    }

    @Override
    public String toString() {
        // Reads the argument directly, so it works before getPlugin runs and when arguments are
        // absent.
        return "sourceholderfragment: item id " + (getArguments() != null ? String.valueOf(getArguments().getLong("item_id")) : "-1");
    }

    public void refreshItem() {
        // Refreshing here means running face detection again through the item controller.
        getItemController().startFaceDetection();
    }

    public void setAsCover() {
        final boolean itemBelongToLabel = belongsToLabel();
        // Only items opened from a label can become that label's cover.
        if (itemBelongToLabel) {
            LabelActionsHandler labelActionsHandler =
                    new LabelActionsHandler(getController(), getPlugin(), (ScreenContext) getPayload());
            labelActionsHandler.saveLabelForSource(getItemIdArgument(), getLabel());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK for request code 123 is handled. The extra that is present chooses
        // between adding to an existing label and creating a new one, and every result still
        // reaches super.
        if (requestCode == 123 && resultCode == Activity.RESULT_OK) {
            if (data.hasExtra("RESULT_LABEL_SELECTED")) {
                ActivityResultUtils.handleAddItemsToLabel(data, (ScreenContext) getActivity(), getController());
            } else if (data.hasExtra("RESULT_CREATE_NEW_LABEL")) {
                ActivityResultUtils.handleCreateLabelWithItems(data, (ScreenContext) getActivity(), getController());
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // startObserving pairs with stopObserving in onDetach, and subscribeToProgress pairs with
        // disposeSubscription there.
        getItemController().startObserving();
        if (usesSystemUi()) {
            subscribeToProgress();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoreState(savedInstanceState);
        AppLogger.debug(TAG, () -> "(Re)created " + this + " with resourceNumber=" + resourceNumber);
        setHasOptionsMenu(true);
        // Blog posting stays off when the server feature is off or its version is unknown.
        // Otherwise blogPostEnabled turns on once hasBlog emits, and errors are only logged.
        if (isServerFeatureEnabled(ServerCaps.Feature.BLOGPOST)) {
            new app.blog.BlogRepository(ServiceFactory.createBlogRepository())
                    .hasBlog()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(blogInfo -> {
                        blogPostEnabled = true;
                    }, DisposableUtils.LOG_ERROR);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Non-family items get the regular menu, and face labels add their own entries on top.
        if (!isFamilyItem()) {
            inflater.inflate(R.menu.menu_singleitem_not_family, menu);
        }
        if (isFaceLabel()) {
            inflater.inflate(R.menu.menu_singleitem_face, menu);
        }
        MenuItem castItem = MenuCastHelper.findCastMenuItem(menu, getCast());
        if (castItem != null) {
            // Cast is hidden for items the user does not own; for own items it follows platform
            // cast support.
            if (!isOwnItem()) {
                castItem.setVisible(false);
            } else {
                castItem.setVisible(PlatformLocator.getResources().isCastSupported());
            }
        }
        // The options menu becomes the favorite menu only if it actually holds the favorites item;
        // inflateBottomMenu may claim the field instead.
        if (menu.findItem(R.id.menuid_favorites) != null) {
            this.menu = menu;
            this.favoriteMenu = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLogger.trace(TAG, () -> "onCreateView() " + this);
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onDestroyView() {
        AppLogger.trace(TAG, () -> "onDestroyView() " + this);
        super.onDestroyView();
        // releaseResources is empty here but can be overridden. The load task is then cancelled so
        // its result goes to onCancelled and not to a dead view, and listeners that reference the
        // activity are cleared.
        releaseResources();
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (imageView != null) {
            imageView.setSingleTapListener(null);
        }
        if (usesSystemUi()) {
            // networkProgress is set up only when usesSystemUi holds, so the same check guards it
            // here.
            networkProgress.setOnSystemUiVisibilityChangeListener(null);
        }
    }

    @Override
    public void onDetach() {
        getItemController().stopObserving();
        if (usesSystemUi()) {
            disposeSubscription();
        }
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cleared for every action and set again only by share, so needsRelayout reflects only the
        // latest selection.
        shareInProgress = false;
        Long itemId = getItemIdArgument();
        switch (item.getItemId()) {
            case R.id.menuid_delete:
                deleteItem();
                break;
            case R.id.menuid_favorites:
            case R.id.menuid_fragment_mark_favorite:
            case R.id.menuid_fragment_mark_non_favorite:
            case R.id.menuid_non_favorites:
                toggleFavorite();
                break;
            case R.id.menuid_fragment_add_to_album:
                addToAlbum();
                // Several actions return false, which reports the event as not consumed even
                // though the action ran.
                return false;
            case R.id.menuid_fragment_add_to_folders:
                addItemToFolder();
                return false;
            case R.id.menuid_fragment_info:
                // The stub is inflated once; the details are refilled on each use before the panel
                // is toggled.
                if (infoPanel == null) {
                    infoPanel = ((ViewStub) getView().findViewById(R.id.stub_infopanel)).inflate();
                }
                showItemDetails(infoPanel);
                toggleInfoPanel(infoPanel);
                break;
            case R.id.menuid_fragment_move_to_folder:
                moveToFolder();
                return false;
            case R.id.menuid_fragment_remove_from_folder:
                removeFromFolder();
                return false;
            case R.id.menuid_fragment_share:
            case R.id.menuid_share:
                // The share submenu is rebuilt on every opening, so its blog and family entries
                // follow the current state.
                buildSubMenu(item);
                shareInProgress = true;
                tipsController.markTipsShown(JITTipsController.Tip.SOURCEHOLDER_FRAGMENT_SHARE);
                break;
            case R.id.menuid_get_link:
                if (!checkBackedUp(R.string.item_not_backed_up_toast)) {
                    getItemController().addToLabel();
                }
                break;
            case R.id.menuid_post_to_blog:
                if (itemId != null && !checkBackedUp(R.string.item_not_backed_up_toast)) {
                    ScreenNavigator navigator = Controller.getInstance().getUiState();
                    // Blog sharing receives refreshablePlugin, which getPlugin has already cached
                    // by this point.
                    new BlogShareHandler(navigator, getStringProvider())
                            .shareItems(Collections.singleton(itemId), refreshablePlugin, getActivity());
                }
                break;
            case R.id.menuid_post_to_family:
                // Posting to the family hub needs a backed-up item and a connection; analytics are
                // tracked only after the post has been handed off.
                if (itemId != null && !checkBackedUp(R.string.item_not_backed_up_toast) && checkConnection()) {
                    FamilyHubActionHandler familyHandler = new FamilyHubActionHandler(getController());
                    Vector<Long> ids = new Vector<>();
                    ids.add(itemId);
                    familyHandler.postItemsToFamilyHub(ids, getPlugin(), (ScreenContext) getActivity());
                    trackFamilyPost();
                }
                break;
            case R.id.menuid_savetogallery:
                saveToGallery(false);
                return false;
            case R.id.menuid_setAsCover:
                setAsCover();
                return false;
            case R.id.menuid_share_via: {
                AnalyticsExtras itemAnalytics = createAnalyticsExtras();
                getAnalyticsMonitor().logEventWithExtras(Event.SHARE, itemAnalytics);
                getItemController().addToLabelFromView((ScreenContext) getPayload());
                break;
            }
            case R.id.menuid_singleitem_importToMyAccount:
                if (itemId != null && checkConnection()) {
                    Vector<Long> ids = new Vector<>();
                    ids.add(itemId);
                    new FamilyHubActionHandler(getController()).importItemsToMyAccount(ids, (ScreenContext) getActivity());
                }
                break;
            case R.id.menuid_singleitem_removeFromFamilyHub:
                if (itemId != null && checkConnection()) {
                    new FamilyHubActionHandler(getController()).removeFromFamilyHub(itemId, (ScreenContext) getActivity());
                    trackFamilyRemove();
                }
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Favorite state is synced before the rest of the menu is updated; updateOptionsMenu syncs
        // it again for non-family items.
        updateFavoriteState();
        updateOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        AppLogger.trace(TAG, () -> "onSaveInstanceState() " + this);
        outState.putBoolean("setZoomable", zoomable);
        // Integer and String resources are saved under "resource"; other types are skipped.
        if (resource instanceof Integer) {
            outState.putInt("resource", (Integer) resource);
        } else if (resource instanceof String) {
            outState.putString("resource", (String) resource);
        }
        outState.putInt("setResourceNumber", resourceNumber);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        // Run a pending favorite refresh right away
        if (refreshPending) {
            // Removing the callback first keeps the write from running twice. Posting it instead
            // of running it defers the write to the next pass of the handler's looper.
            handler.removeCallbacks(refreshRunnable);
            handler.post(refreshRunnable);
        }
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AppLogger.trace(TAG, () -> "onViewCreated() " + this);
        imageView = (GallavioSubsamplingScaleImageView) view.findViewById(R.id.openitem_image);
        GallavioSubsamplingScaleImageView.SingleTapListener tapListener;
        // The host activity need not implement the tap listener; a failed cast is logged and taps
        // stay unwired.
        try {
            tapListener = (GallavioSubsamplingScaleImageView.SingleTapListener) getActivity();
        } catch (ClassCastException ex) {
            AppLogger.error(TAG, () -> "unable to cast activity to singletaplistener");
            tapListener = null;
        }
        if (tapListener != null) {
            imageView.setSingleTapListener(tapListener);
        }
        if (savedInstanceState != null) {
            // Only a String resource from saved state is restored here.
            resource = savedInstanceState.getString("resource");
        }
        // getPlugin runs here, before the next line reads refreshablePlugin, which depends on it
        // being cached.
        StorageRecord item = MediaMetadataUtils.findItem(getItemIdArgument(), getPlugin().getTable());
        TableListener tableListener = refreshablePlugin.getContentResolver();
        // The source's table listener, if one is registered, is told about the current record.
        if (tableListener != null) {
            tableListener.onTupleChanged(item, refreshablePlugin.getTable());
        }
        imageView.setZoomable(zoomable);
        progressBar = (ProgressBar) view.findViewById(R.id.openitem_progress);
        if (usesSystemUi()) {
            setupNetworkProgress(view);
        }
        // Controls count as visible when the fullscreen flag is clear; setupNetworkProgress keeps
        // this value up to date.
        controlsVisible = (view.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;
        // A supplier given earlier through setResource is loaded now that the view exists, and
        // showResource displays the current resource in the meantime.
        if (resourceHolder != null) {
            loadTask = new ResourceLoadTask(this, resourceHolder);
            loadTask.executeOnExecutor(executor);
        }
        showResource();
    }

    private void updateOptionsMenu(Menu menu) {

        // The menu is left untouched when the record is missing.
        if (!hasItem()) {
            return;
        }
        // Save to gallery needs a particular management
        if (isOnDevice() && !isDownloading()) {
            // Shown only when the record is uploadable and pending remote, and the item is not
            // already queued in the download manager.
            showMenuItem(menu, R.id.menuid_savetogallery);
        } else {
            hideMenuItem(menu, R.id.menuid_savetogallery);
        }

        // Family items switch between remove-from-hub and import depending on ownership; other
        // items sync their favorite icons.
        if (isFamilyItem()) {
            if (isInFamilyHub()) {
                showMenuItem(menu, R.id.menuid_singleitem_removeFromFamilyHub);
                hideMenuItem(menu, R.id.menuid_singleitem_importToMyAccount);
            } else {
                showMenuItem(menu, R.id.menuid_singleitem_importToMyAccount);
                hideMenuItem(menu, R.id.menuid_singleitem_removeFromFamilyHub);
            }
        } else {
            updateFavoriteState();
        }

        if (isOwnItem()) {
            showMenuItem(menu, R.id.menuid_fragment_add_to_album);
            showMenuItem(menu, R.id.menuid_delete);
        } else {
            hideMenuItem(menu, R.id.menuid_fragment_add_to_album);
            hideMenuItem(menu, R.id.menuid_delete);
        }

        // Add/Remove/Move folder items (if folders are enabled!)
        boolean foldersEnabled = isServerFeatureEnabled(ServerCaps.Feature.FOLDERS);
        // When the previewer asks for folder options, remove and move are shown; otherwise
        // add-to-folders appears for own items only. Every case also requires the server folders
        // feature.
        if (getPreviewerOption().getShowFolderOptions()) {
            MenuItem item = menu.findItem(R.id.menuid_fragment_remove_from_folder);
            if (item != null) {
                item.setVisible(foldersEnabled && getPreviewerOption().showRemoveFromFolderOption());
            }
            item = menu.findItem(R.id.menuid_fragment_move_to_folder);
            if (item != null) {
                item.setVisible(foldersEnabled);
            }
        } else {
            MenuItem item = menu.findItem(R.id.menuid_fragment_add_to_folders);
            if (item != null) {
                item.setVisible(foldersEnabled && isOwnItem());
            }
        }
    }

    /**
     * A server whose SAPI version is unknown leaves the feature off.
     */
    private static boolean isServerFeatureEnabled(ServerCaps.Feature feature) {
        try {
            // A new policy is created for each query.
            return ServiceFactory.createServerCapsPolicy().isEnabled(feature);
        } catch (com.gallavio.client.controller.UnknownSapiVersionException e) {
            return false;
        }
    }

    private PreviewerOption getPreviewerOption() {
        // A default option object is built on each call when the argument is absent.
        if (getArguments().containsKey("PreviewerOption")) {
            return (PreviewerOption) getArguments().getSerializable("PreviewerOption");
        } else {
            return new PreviewerOption();
        }
    }

    private boolean hasItem() {
        SourceContext plugin = getPlugin();
        Long itemId = getItemIdArgument();
        StorageRecord item = MediaMetadataUtils.findItem(itemId, plugin.getTable());
        return item != null;
    }

    private boolean isOnDevice() {
        // True when the record is uploadable and pending remote.
        return MediaMetadataUtils.isUploadablePendingRemote(
                MediaMetadataUtils.findItem(getItemIdArgument(), getPlugin().getTable()));
    }

    private boolean isDownloading() {
        // The download manager is checked by item id and plugin id together.
        return Controller.getInstance().getDownloadManager()
                .hasEntry(getItemIdArgument().longValue(), getPlugin().getId());
    }

    private void saveToGallery(boolean shouldTogglePin) {
        // The pin is not toggled and refresh is off. On success the options menu is invalidated,
        // so the save entry's visibility is computed again.
        runWithCallbacks(
                this::invalidateMenu,
                null,
                shouldTogglePin,
                false);
    }

    private boolean belongsToLabel() {
        return getArguments().getBoolean("itemBelongToLabel", false);
    }

    private void deleteItem() {
        // The DELETE event is logged as soon as the prompt is requested.
        removeFromAlbum();

        AnalyticsExtras itemAnalytics = createAnalyticsExtras();
        getAnalyticsMonitor().logEventWithExtras(Event.DELETE, itemAnalytics);
    }

    private void trackFamilyPost() {
        final AnalyticsExtras extras = createActionAnalytics(ExtraValue.FAMILY_POST);
        // Only posting adds the face-hint flag; removal does not.
        addFaceHint(extras);
        AnalyticsTracker.track(Event.FAMILYHUB, extras);
    }

    private void trackFamilyRemove() {
        final AnalyticsExtras extras = createActionAnalytics(ExtraValue.FAMILY_REMOVE);
        AnalyticsTracker.track(Event.FAMILYHUB, extras);
    }

    private void trackSaveToDevice() {
        AnalyticsTracker.track(Event.SAVE_TO_DEVICE, createAnalyticsExtras());
    }

    protected void runWithCallbacks(
            Runnable onSuccess, Runnable onFailure, boolean shouldTogglePin, boolean refresh) {

        // Without a connection, nothing is tracked or saved.
        boolean validData = checkConnection();
        if (!validData) {
            return;
        }

        trackSaveToDevice();

        // Call save item handler
        Vector<Long> ids = new Vector<Long>(1);
        // Only 1 item can be selected and saved
        ids.addElement(getItemIdArgument());

        SaveItemsHandler handler = new SaveItemsHandler(getPlugin(), Controller.getInstance());
        // The second argument is true when the plugin is not running.
        handler.saveItems(ids, !getPlugin().isRunning(), (ScreenContext) getActivity(), onSuccess, onFailure, shouldTogglePin, refresh);
    }

    /**
     * Refreshes the options menu after an item has been saved to the device.
     */
    protected void invalidateMenu() {
        // getActivity is null once detached, and then nothing happens.
        Activity activity = getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    private void toggleFavorite() {
        // The new state shows immediately, while scheduleRefresh writes it to the store later.
        getItemController().toggleEnabled();
        updateFavoriteIcons(getItemController().isEnabled());

        long itemId = getItemIdArgument();
        scheduleRefresh(itemId);

        tipsController.markTipsShown(JITTipsController.Tip.SOURCEHOLDER_FRAGMENT_FAVORITE);
    }

    private void updateFavoriteState() {
        // Family items have no favorite state here.
        if (getPlugin().getId() == 1024) {
            return;
        }

        if (!refreshPending) {
            StorageRecord item = MediaMetadataUtils.findItem(getItemIdArgument(), getPlugin().getTable());
            if (item == null) {
                return;
            }

            boolean found = MediaMetadataUtils.isFavorite(item);
            // Brings the controller in line with the stored flag before the icons are updated.
            if (found != getItemController().isEnabled()) {
                getItemController().toggleEnabled();
            }

            updateFavoriteIcons(found);
        } else {
            // A write is still pending, so the record may hold the old value and the controller
            // state is shown instead.
            updateFavoriteIcons(getItemController().isEnabled());
        }
    }

    private void scheduleRefresh(long itemId) {
        // Only one write is scheduled at a time, and the runnable reads isEnabled when it runs.
        // For example, two taps within 3000 ms toggle the state twice, and the original value is
        // written once.
        if (!refreshPending) {
            refreshPending = true;

            refreshRunnable = () -> {
                FavoriteActions.setFavorite(itemId, getPlugin(), getItemController().isEnabled());
                refreshPending = false;
            };

            handler.postDelayed(refreshRunnable, 3000L);
        }
    }

    private void removeFromFolder() {
        List<Long> ids = new ArrayList<Long>();
        // The record's GUID must parse as a decimal long, or Long.parseLong throws.
        ids.add(Long.parseLong(MediaMetadataUtils.getGuid(getStorageItem())));


        Long folderId = getPreviewerOption().getParentFolderId();
        // With no parent folder id in the PreviewerOption, nothing is removed and an error is
        // logged.
        if (folderId != null) {
            RemoveFromFolderHandler handler = new RemoveFromFolderHandler(
                    ServiceFactory.createFolderService(),
                    PlatformLocator.getRefreshScheduler(),
                    getStringProvider(),
                    getController().getUiState());
            handler.handleRemoveFromFolder(ids, folderId).subscribe(
                    () -> {
                        Activity activity = getActivity();
                        if (activity != null) {
                            // The activity may be gone by the time the request completes; on
                            // success the previewer closes with REMOVED_FROM_FOLDER.
                            finishWithRemoved(activity);
                        }
                    },
                    DisposableUtils.LOG_ERROR);
        } else {
            AppLogger.error(TAG, () -> "Parent folder id not set!");
        }
    }

    private void finishWithRemoved(Activity activity) {
        // Tells the caller that the item left its folder, then closes the previewer.
        activity.setResult(Activity.RESULT_OK, new Intent().putExtra("REMOVED_FROM_FOLDER", "REMOVED_FROM_FOLDER"));
        activity.finish();
    }

    private void moveToFolder() {
        List<Long> ids = new ArrayList<Long>();
        ids.add(Long.parseLong(MediaMetadataUtils.getGuid(getStorageItem())));

        // Captured before the asynchronous move starts, and the completion uses this reference.
        Activity activity = getActivity();
        AddToFolderHandler handler = new AddToFolderHandler(
                ServiceFactory.createFolderService(),
                PlatformLocator.getRefreshScheduler(),
                getStringProvider(),
                getController().getUiState());
        // On completion the previewer closes with the same REMOVED_FROM_FOLDER result as a
        // removal.
        handler.handleMoveToFolder(activity, ids, refreshablePlugin).subscribe(
                () -> {
                    finishWithRemoved(activity);
                },
                DisposableUtils.LOG_ERROR);

    }

    private void showProgress() {
        progressActive = true;
        updateProgressVisibility();
    }

    private void hideProgress() {
        progressActive = false;
        updateProgressVisibility();
    }

    private void updateProgressVisibility() {
        // For example, a download that starts while the screen is fullscreen keeps the bar
        // invisible. When the controls return, the system UI listener calls this again and the bar
        // appears.
        boolean shouldBeVisible = controlsVisible && progressActive;
        // networkProgress must exist, which setupNetworkProgress ensures when usesSystemUi holds.
        networkProgress.setVisibility(shouldBeVisible ? View.VISIBLE : View.INVISIBLE);
    }

    private StorageRecord getStorageItem() {
        // Returns the controller's record, not the fresh table lookup used elsewhere.
        return getItemController().getSourceItem();
    }

    protected void addItemToFolder() {
        List<Long> ids = new ArrayList<Long>();
        // Adding uses the record's "id" field, while move and remove parse the GUID.
        ids.add(getStorageItem().getLong(getStorageItem().getFieldIndex("id")));

        AddToFolderHandler retriever = new AddToFolderHandler(
                ServiceFactory.createFolderService(),
                PlatformLocator.getRefreshScheduler(),
                getStringProvider(),
                getController().getUiState());
        LegacyAddToFolderHandler legacyHandler = new LegacyAddToFolderHandler(
                retriever, getController().getUiState(), getStringProvider());
        // The result is ignored and errors are logged.
        legacyHandler.handleLuidAddToFolderWithProgress(getActivity(), ids, refreshablePlugin).subscribe(
                DisposableUtils.EMPTY_ACTION,
                DisposableUtils.LOG_ERROR);
    }

    private void addCloudExtra(AnalyticsExtras extras, StorageRecord item) {
        // A missing record adds no cloud extra.
        if (item == null) {
            return;
        }

        final String origin = MediaMetadataUtils.getOrigin(item);
        // The record's origin is normalized into the analytics source name.
        final String analyticsName = AnalyticsBundles.Companion.normalizeSource(origin);

        extras.setString(ExtraKey.CLOUD, analyticsName);
    }

    private void addItemAnalytics(AnalyticsExtras extras) {
        extras.setValue(ExtraKey.ITEM, AnalyticsBundles.Companion.toNameExtraValue(refreshablePlugin.getName()));
    }

    private void addFaceHint(AnalyticsExtras extras) {
        final Vector<Long> ids = new Vector(Collections.singletonList(getItemIdArgument()));
        // The flag is added only when the tracker holds this item's id.
        boolean faceHintDisplayed = PlatformLocator.getFaceHintTracker().containsAny(ids);

        if (faceHintDisplayed) {
            extras.setString(ExtraKey.FACE_DETECTED_HINT_DISPLAYED, "true");
        }
    }

    private AnalyticsExtras createActionAnalytics(ExtraValue action) {
        AnalyticsExtras extras = new AnalyticsExtras();
        extras.setValue(ExtraKey.ACTION, action);
        addItemAnalytics(extras);

        return extras;
    }

    private AnalyticsExtras createAnalyticsExtras() {
        AnalyticsExtras extras = new AnalyticsExtras();
        addItemAnalytics(extras);

        StorageRecord item = getStorageItem();
        addCloudExtra(extras, item);

        return extras;
    }

    /**
     * Collects the information items to show for the current item.
     */
    private List<ItemInfoFactory.ItemInfo> getItemDetails() {
        // The record may be null, and then the list gets none of the factory's entries.
        StorageRecord record = MediaMetadataUtils.findItem(getItemIdArgument(), getPlugin().getTable());
        ItemInfoFactory factory = getPlugin().createAdapter(record);
        LabelsItemInfoFactory labelInfo = LabelsItemInfoFactory.create();
        List<ItemInfoFactory.ItemInfo> info = new ArrayList<>();

        if (record != null) {
            info = factory.create(record, labelInfo.getGeolocalizedNames(record), Controller.getInstance().getCoreServices());
            // For items opened from a label, a shared-by row is added when the record owner maps
            // to a non-blank user name.
            if (belongsToLabel()) {
                String owner = record.getString(record.getFieldIndex("owner"));
                String sharedBy = labelInfo.getUserName(getLabelId(), owner);
                if (!StringUtils.isBlank(sharedBy)) {
                    info.add(
                            new ItemInfoFactory.ItemInfo(null,
                                    getStringProvider().lookup("shared_by_info"),
                                    sharedBy));
                }
            }
        }

        // The open-state row is added for non-family items whose isOriginOmhOrEmpty check holds,
        // and only when the resolver returns text for that state.
        if (!isFamilyItem() && !isNotCached(record)) {
            OpenItemStateResolver openItemStateResolver = ServiceFactory.createOpenItemStateResolver(getPlugin());
            String text = openItemStateResolver.getInfoBarText(openItemStateResolver.getOpenItemState(record));
            if (text != null) {
                info.add(
                        new ItemInfoFactory.ItemInfo(null,
                                getStringProvider().lookup("open_item_info"),
                                text));
            }
        }

        return info;
    }

    /**
     * Show the item details for every detail in the current item.
     * The name detail goes to the name label, the others are added as label/value rows.
     *
     * @param rootview The view containing the details.
     */
    protected void showItemDetails(View rootview) {
        TextView lblName = findNameView(rootview);

        final ViewGroup infoLayout = (ViewGroup) rootview.findViewById(R.id.openitem_layitemdetails);
        // Cleared so that opening the panel again does not duplicate rows.
        infoLayout.removeAllViews();

        // View that contains the information
        View vwOpenItemDetail;
        List<ItemInfoFactory.ItemInfo> details = getItemDetails();
        for (ItemInfoFactory.ItemInfo detail : details) {
            // Skip empty values
            if (StringUtils.isBlank(detail.value)) {
                continue;
            }

            // Entries without a key become plain rows. Keyed entries are routed: the name goes to
            // the title, exported and upload status get special rows, and the rest become plain
            // rows.
            if (detail.key == null) {
                vwOpenItemDetail = createDetailRow(detail.label, detail.value);
            } else {
                if (detail.key.equals("name")) {
                    // The name gets no row of its own.
                    vwOpenItemDetail = null;

                    if (lblName != null) {
                        lblName.setText(detail.value);
                    }
                } else if (detail.key.equals("exported")) {
                    vwOpenItemDetail = createExportedRow(detail.label, detail.value);
                } else if (detail.key.equals("upload_content_status")) {
                    vwOpenItemDetail = createCopyrightedRow(detail.label, detail.value);
                } else {
                    vwOpenItemDetail = createDetailRow(detail.label, detail.value);
                }
            }

            // Add new element to the layout
            if (vwOpenItemDetail != null) {
                infoLayout.addView(vwOpenItemDetail);
            }
        }

        // add a hidden trigger to reveal all the record items;
        infoLayout.setOnClickListener(new MultiTapListener(() -> {
            AppLogger.info(TAG, () -> "****** Item info ******");
            StorageRecord item = getStorageItem();
            // Every raw field is appended after the normal rows, and each trigger appends another
            // full set.
            for (int i = 0; i < item.getFieldCount(); ++i) {
                final String key = item.getDescriptor().getFieldName(i);
                final Object value = item.getValue(i);
                infoLayout.addView(createDetailRow(key, String.valueOf(value)));

                AppLogger.info(TAG, () -> String.format("%s = %s", key, value));
            }
        }));
    }

    protected void toggleInfoPanel(View panel) {
        // A shown panel is hidden. A hidden panel is shown and takes focus so that its key
        // listener receives the back key.
        if (panel.getVisibility() == View.VISIBLE) {
            trackInfoPanel(false);
            panel.setVisibility(View.GONE);
        } else {
            trackInfoPanel(true);
            panel.setVisibility(View.VISIBLE);
            panel.setClickable(true);
            panel.setFocusableInTouchMode(true);
            panel.requestFocus();
            // Back key closes the panel
            panel.setOnKeyListener((v, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    toggleInfoPanel(v);
                    return true;
                }
                return false;
            });
            // Clicking the panel closes it as well.
            panel.setOnClickListener(this::toggleInfoPanel);
        }
    }

    private View createDetailRow(String key, String value) {
        LayoutInflater factory =
                (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; the caller adds the row.
        View vwOpenItemDetail = factory.inflate(R.layout.vwopenitemdetail, null);

        TextView label = (TextView) vwOpenItemDetail.findViewById(R.id.openitemdetail_lblLabel);
        TextView value_txt = (TextView) vwOpenItemDetail.findViewById(R.id.openitemdetail_lblValue);

        label.setText(key);
        label.setTextColor(getResources().getColor(R.color.common_info_text_key_color));
        value_txt.setText(value);
        value_txt.setTextColor(getResources().getColor(R.color.common_info_text_value_color));
        return vwOpenItemDetail;
    }

    private View createExportedRow(String key, String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        // A value made only of commas, such as ",,", splits to an empty array because String.split
        // drops trailing empty strings, so no row is made. Otherwise the row shows a fixed
        // localized text and not the sources themselves.
        String sources[] = value.split(",");
        if (sources.length == 0) {
            return null;
        }

        String strSources = getStringProvider().lookup("open_item_info_exported");
        return createDetailRow(key, strSources);
    }

    private View createCopyrightedRow(String key, String value) {
        AppInitializer inizializer = AppInitializer.getInstanceForContext(getActivity());
        String strCopyright = inizializer.getLocalization().lookup("open_item_copyrighted_value");
        if (value.equals(strCopyright)) {
            return createCopyrightView(key, value, getActivity());
        } else {
            return null;
        }
    }

    /**
     * Static, and needs only a context, so callers outside this fragment can build the same row.
     */
    public static View createCopyrightView(String key, String value, Context context) {
        LayoutInflater factory = LayoutInflater.from(context);
        View vwOpenItemDetail = factory.inflate(R.layout.vwopenitemcopyrighted, null);

        TextView label = (TextView) vwOpenItemDetail.findViewById(R.id.openitemcopyrighted_lbllabel);
        TextView value_txt = (TextView) vwOpenItemDetail.findViewById(R.id.openitemcopyrighted_lblvalue);

        label.setText(key);
        value_txt.setText(value);
        return vwOpenItemDetail;
    }

    public void setResource(VersionInfo resource) {
        AppLogger.trace(TAG, () ->"setResource " + resource + "(was: " + this.resource + ")");
        // The supplier is stored even when no redraw is needed, so a later onViewCreated can still
        // load it.
        resourceHolder = resource.getSupplier();

        // VersionInfo.matches decides whether the current resource is already the same version or
        // a better one.
        if (!resource.matches(this.resource)) {
            setResourceInternal(resource.getSuggestedVersion());
        } else {
            AppLogger.debug(TAG, "It is the same resource or a neater version, no need to redraw");
        }
    }

    protected void setResourceInternal(Object resource) {
        AppLogger.trace(TAG, () -> "setResourceInternal: " + resource);

        // A null leaves the current resource and the view unchanged.
        if (resource == null) {
            return;
        }

        this.resource = resource;

        // Before onViewCreated, the image view may be found through the activity instead.
        if (imageView == null && getActivity() != null) {
            imageView = (GallavioSubsamplingScaleImageView) getActivity().findViewById(R.id.openitem_image);
        }
        if (imageView != null) {
            showResource();
        }

    }

    protected void showResource() {
        // A ValueHolder carries a drawable resource id and a String is a URI; other types are
        // ignored. imageView must be non-null, and both callers ensure that.
        if (resource instanceof ValueHolder) {
            imageView.setImage(ImageSource.resource((int) ((ValueHolder) resource).getValue()));
        } else if (resource instanceof String && resource != null) {
            imageView.setImage(ImageSource.uri((String) resource));
        }
    }

    /**
     * Background task that loads the resource off the UI thread.
     */
    private static class ResourceLoadTask extends AsyncTask<Void, Void, Object> {
        /**
         * Weak, so a pending load does not keep a destroyed fragment reachable.
         */
        private WeakReference<SourceHolderFragment> fragmentRef;
        /**
         * Strong reference to the supplier, which runs on an executor thread.
         */
        private VersionInfo.VersionSupplier resourceRef;

        private ResourceLoadTask(SourceHolderFragment fragment, VersionInfo.VersionSupplier versionInfo) {
            this.fragmentRef = new WeakReference<SourceHolderFragment>(fragment);
            this.resourceRef = versionInfo;
        }

        @Override
        protected Object doInBackground(Void... voids) {
            // Runs off the UI thread and may return null.
            return resourceRef.get();
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            // The task holds the fragment only weakly; if it was collected, the result is dropped.
            if (fragmentRef.get() != null) {
                // loading is cleared and the spinner hidden whichever way the load ended.
                fragmentRef.get().loading = false;

                fragmentRef.get().setProgressVisible(false);
                fragmentRef.get().setResourceInternal(o);
                // A null result keeps any earlier resource; the placeholder appears only if none
                // was ever set.
                if (o == null) {
                    fragmentRef.get().showPlaceholder();
                }
            }
        }

        @Override
        protected void onCancelled(Object o) {
            super.onCancelled(o);

            if (fragmentRef.get() != null) {
                // Cancellation only clears loading; the progress bar is left as it was.
                fragmentRef.get().loading = false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (fragmentRef.get() != null) {
                // Runs on the UI thread before the load starts.
                fragmentRef.get().loading = true;

                fragmentRef.get().setProgressVisible(true);
            }
        }
    }

    /**
     * Calls back after more than ten taps.
     */
    private static class MultiTapListener implements View.OnClickListener {
        MultiTapCallback callback;

        /**
         * Taps since the last trigger.
         */
        int clickCount = 0;

        MultiTapListener(MultiTapCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onClick(View v) {
            // The check uses the value before the increment. Taps 1 to 10 see 0 to 9, the eleventh
            // tap sees 10 and fires, and counting starts again.
            if (clickCount++ >= 10) {
                clickCount = 0;
                callback.complete();
            }
        }

        interface MultiTapCallback {
            void complete();
        }
    }

    protected void subscribeToProgress() {
        // START shows an indeterminate bar, UPDATE shows a determinate percentage, and END hides
        // the bar. Each of these also depends on controlsVisible.
        progressSubscription =
                getItemController()
                        .observeOperations()
                        .observeOn(AndroidSchedulers.mainThread()) // handle events on the UI thread
                        .subscribe(event -> {
                            switch (event.getType()) {
                                case START:
                                    networkProgress.setIndeterminate(true);
                                    showProgress();
                                    break;
                                case UPDATE:
                                    networkProgress.setIndeterminate(false);
                                    showProgress();
                                    networkProgress.setProgress(event.getProgress().getPercent());
                                    break;
                                case END:
                                    hideProgress();
                                    break;
                                default:
                                    break;
                            }
                        }, DisposableUtils.LOG_ERROR);
    }

    private void disposeSubscription() {
        // A second call finds the field null and does nothing.
        if (progressSubscription != null && !progressSubscription.isDisposed()) {
            progressSubscription.dispose();
            progressSubscription = null;
        }
    }

    private void setupNetworkProgress(View root) {
        // setup the network operations progress bar
        networkProgress = (ProgressBar) root.findViewById(R.id.openitem_network_progress);
        // Tracks fullscreen changes so that progress hides together with the controls.
        networkProgress.setOnSystemUiVisibilityChangeListener(visibility -> {
            controlsVisible = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;
            updateProgressVisibility();
        });

        // place it below the status bar
        final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) networkProgress.getLayoutParams();
        // Keeps the bar below the status bar; the margin is 0 when there is none.
        layoutParams.topMargin = getStatusBarHeight();
        networkProgress.setLayoutParams(layoutParams);
    }

    protected int getLayoutId() {
       return R.layout.view_page_open_item;
    }

    public boolean isNotCached(StorageRecord item) {
        // The item counts as not cached whenever isOriginOmhOrEmpty is false for it.
        return !MediaMetadataUtils.isOriginOmhOrEmpty(item);
    }

    /**
     * Called by the hosting screen when a menu of this fragment opens.
     */
    public void prepareMenu(Menu menu) {
        // Only submenus are checked. When the parent's first item is share, the share menu has
        // opened again, so shareInProgress is cleared and no further relayout reopens it.
        if (menu instanceof SubMenuBuilder) {
            SubMenuBuilder subMenuBuilder = (SubMenuBuilder) menu;
            Menu itemMenu = subMenuBuilder.getParentMenu();
            if (itemMenu.size() > 0) {
                int menuItemId = itemMenu.getItem(0).getItemId();
                if (R.id.menuid_fragment_share == menuItemId) {
                    shareInProgress = false;
                }
            }
        }
    }

    private void setupSubMenu(MenuItem item) {
        for (int i = 0; i < item.getSubMenu().size(); i++) {
            final MenuItem subItem = item.getSubMenu().getItem(i);
            // Submenu clicks are routed to onOptionsItemSelected, which handles the blog and
            // family ids added here.
            subItem.setOnMenuItemClickListener(this::onOptionsItemSelected);
        }
    }

    private void buildSubMenu(MenuItem item) {
        // Cleared first so that repeated openings do not stack entries; blog comes first, then
        // family, then share targets.
        item.getSubMenu().clear();
        addBlogMenuItem(item.getSubMenu());
        addFamilyMenuItem(item.getSubMenu());

        ShareMenuBuilder.addShareMenuItems(item, getContext());

        // set the click listener to the actual menu item
        setupSubMenu(item);
    }

    private void addBlogMenuItem(SubMenu subMenu) {
        // The blog entry needs the onCreate check to have succeeded and the item to be a picture
        // or video.
        if (blogPostEnabled && isMediaItem()) {
            SubMenu blogMenu = subMenu;
            blogMenu.add(0, R.id.menuid_post_to_blog, 0, getBlogPostText());
        }
    }

    private void addFamilyMenuItem(SubMenu subMenu) {
        FamilyHelper familyHelper = FamilyHelper.getInstance();
        // The family entry is added only when the user has a family.
        if (familyHelper.hasFamily()) {
            SubMenu familyMenu = subMenu;
            familyMenu.add(0, R.id.menuid_post_to_family, 0, getFamilyHubText());
        }
    }

    public void refreshOptionsMenu(Menu menu) {
        // Lets the host refresh a menu that it owns with the same visibility rules.
        updateOptionsMenu(menu);
    }

    public void inflateBottomMenu(Menu menu, MenuInflater inflater) {
        // The non-family menu is inflated first, then the favorite claim is made, and the family
        // menu comes last.
        if (!isFamilyItem()) {
            inflater.inflate(R.menu.menu_sourceholderfragment_bottom_notfamily, menu);
        }

        // Marks this menu as the favorite menu using the bottom-menu ids, replacing any earlier
        // claim by the options menu.
        if (menu.findItem(R.id.menuid_fragment_mark_favorite) != null) {
            this.menu = menu;
            this.favoriteMenu = true;
        }

        if (isFamilyItem()) {
            inflater.inflate(R.menu.menu_sourceholderfragment_family_bottom, menu);
        }
    }

}
