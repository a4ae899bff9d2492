package com.gallavio.android.activities.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import bd.com.robi.mydrive.R;

import com.gallavio.analytics.AnalyticsRegistry;
import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.analytics.monitor.AnalyticsExtras;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.JITTipsController;
import com.gallavio.android.ViewUtils;
import com.gallavio.android.activities.AndroidPickItemsFromSource;
import com.gallavio.android.activities.SourcePagerFragment;
import com.gallavio.android.controller.FamilyInviteJoinerController;
import com.gallavio.client.controller.AbstractThumbnailsGridManager;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.controller.FamilyHubActionHandler;
import com.gallavio.client.controller.FamilyPagerController;
import com.gallavio.client.controller.Wakeable;
import com.gallavio.client.engine.FamilyInvitesMessage;
import com.gallavio.client.engine.FamilyLeaveOrDeleteMessage;
import com.gallavio.client.source.family.FamilyModelChangeBusMessage;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.util.AppLogger;
import com.gallavio.util.IntroduceYourselfUtil;
import com.gallavio.util.StringUtils;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusSubscriber;
import com.gallavio.util.bus.EventBus;

import app.db.SourceContext;
import app.media.MediaTypePlugin;
import app.media.MediaTypePluginRegistry;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 * Family hub screen inside the source pager. It switches between the family pager and a
 * create-family placeholder, and it reacts to family model, invite and leave/delete bus messages.
 */
public class FamilySourcePagerView extends SourcePagerFragment implements BusSubscriber, Wakeable {
    private boolean pendingRefresh2 = false;
    private FrameLayout createFamilyContainer;
    private View rootView;
    /**
     * This is resolved while the field initializes, before the fragment is attached to an
     * activity. It is used later for the content store and for posting items to the family hub.
     */
    private Controller controller = AppInitializer.getInstanceForContext(this.getAppCompatActivity()).getController();


    public FamilySourcePagerView() {
        // Family members start refreshing on a background thread as soon as the fragment is
        // constructed. This is independent of any view or lifecycle state.
        refreshFamilyInBackground();
    }

    /**
     * Return if the fragment is added, shown and its view is visible
     * @return boolean
     */
    private boolean isFragmentVisible() {
        // Returns true only when the fragment is added, not hidden, and has a view that is
        // VISIBLE. Any of those failing blocks the refresh in onResume.
        return !(!isAdded()
                || isHidden()
                || getView() == null
                || getView().getVisibility() != View.VISIBLE);
    }

    /**
     * Return if the user belongs to a family
     * @return boolean
     */
    private boolean hasFamily() {
        return FamilyHelper.getInstance().hasFamily();
    }

    /**
     * Return if the pager has any pages
     * @return boolean
     */
    private boolean hasPages() {
        // Returns true when the pager controller reports at least one page. With zero pages the
        // empty/placeholder branch is taken instead.
        if (pagerController.getSize() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Return the empty view pager
     * @return ViewGroup
     */
    private ViewGroup getEmptyViewPager() {
        return rootView.findViewById(R.id.family_empty_view_pager);
    }

    /**
     * Create instance
     * @return FamilySourcePagerView
     */
    public static FamilySourcePagerView newInstance() {
        FamilySourcePagerView bf = new FamilySourcePagerView();
        Bundle args = new Bundle();
        // The refreshable plugin id is passed through the arguments bundle, so it survives
        // fragment re-creation, unlike constructor state.
        args.putInt("REFRESHABLE_PLUGIN_ID_PARAM", 1024);
        bf.setArguments(args);
        return bf;
    }

    /**
     * Hide multiselect items
     * @param menu {@link Menu}
     */
    private void hideMultiselectItems(Menu menu) {
        MenuItem selectItem = menu.findItem(R.id.menuid_enter_multiselect);
        MenuItem pinItem = menu.findItem(R.id.menuid_pin_to_family);
        if (pinItem != null) {
            pinItem.setVisible(false);
        }
        if (selectItem != null) {
            selectItem.setVisible(false);
        }
    }

    /**
     * return the selectable sources
     * @return Vector<Integer>
     */
    private Vector<Integer> getSelectableSourceIds() {
        Vector<Integer> res = new Vector<Integer>();
        Enumeration<SourceContext> sources = controller.getContentStore().getSources();
        while (sources.hasMoreElements()) {
            SourceContext source = sources.nextElement();
            // Only dirty sources are offered in the pin-to-family submenu.
            if (source.isDirty()) {
                res.addElement(source.getId());
            }
        }
        return res;
    }

    /**
     * show multiselect items and fill the pin to family submenu
     * @param menu {@link Menu}
     */
    private void showFamilyMenu(Menu menu) {
        showMultiselectItems(menu);
        MenuItem pinItem = menu.findItem(R.id.menuid_pin_to_family);
        if (pinItem != null) {
            populateSubMenu(pinItem);
        }
    }

    /**
     * checkPendingFamilyInvite
     */
    private void checkPendingFamilyInvite() {
        // check for a scheduled invite to join a family
        String token = FamilyHelper.getInstance().getPendingInviteToken();
        // Nothing happens when no invite token is pending (null or empty).
        if (StringUtils.isNotBlank(token)) {
            IntroduceYourselfUtil introduce = IntroduceYourselfUtil.create();

            // check if introduction is necessary
            if (introduce.isIntroductionNeeded()) {
                // The global pending token is removed before the introduction starts, so later
                // checks do not pop the invite again. The token captured by the lambda is still
                // accepted once the introduction completes.
                Controller.getGlobalProperties().remove(Controller.GlobalProperty.PENDING_FAMILY_INVITE_TOKEN);
                Runnable run = () -> acceptFamilyInvite(token);
                // launch introduction and set to accept invite after introduction is complete
                introduce.show((ScreenContext) getActivity(), 133, run, IntroduceYourselfUtil.joinFamilyParams());
            } else {
                showInviteDialog(token);
            }
        }
    }

    /**
     * show multiselect items
     * @param menu {@link Menu}
     */
    private void showMultiselectItems(Menu menu) {
        MenuItem selectItem = menu.findItem(R.id.menuid_enter_multiselect);
        MenuItem pinItem = menu.findItem(R.id.menuid_pin_to_family);
        if (pinItem != null) {
            pinItem.setVisible(true);
        }
        if (selectItem != null) {
            selectItem.setVisible(true);
        }
    }

    /**
     * show family pager
     */
    private void showFamilyPager() {
        showTabs();
        viewPager.setVisibility(View.VISIBLE);
        getEmptyViewPager().setVisibility(View.GONE);
    }

    /**
     * Accept the family invite.
     */
    private void acceptFamilyInvite(String token) {
        FamilyInviteJoinerController ctrl = FamilyInviteJoinerController.create(this.getView(), (ScreenContext)this.getActivity());
        ctrl.acceptInvite(token);
    }

    /**
     * Hide the create family placeholder
     */
    private void hideCreatePlaceholder() {
        if (createFamilyContainer != null) {
            createFamilyContainer.setVisibility(View.GONE);
        }
        showFamilyPager();
    }

    /**
     * Starts the item picker for the given source if it is available,
     * otherwise shows the no connection toast
     * @param sourceId source id
     */
    private void openItemPicker(int sourceId) {
        // Network availability is checked before opening the picker. Without a connection only a
        // toast is shown and no activity is started.
        if (isSourceAvailable()) {
            startItemPicker(sourceId);
        } else {
            showNoConnectionToast();
        }
    }

    /**
     * Return if empty view is shown
     * @return boolean
     */
    private boolean isEmptyViewShown() {
        return getEmptyViewPager().getVisibility() == View.VISIBLE;
    }

    /**
     * Start item picker
     * @param sourceId source id
     */
    private void startItemPicker(int sourceId) {
        Intent intent = new Intent(getActivity(), AndroidPickItemsFromSource.class);
        intent.putExtra("AndroidPickItemsFromSource_refreshableId", sourceId);
        // Request code 2 must match the check in onActivityResult, or the picked items are never
        // posted.
        startActivityForResult(intent, 2);
    }

    /**
     * Return if source is available
     * @return boolean
     */
    private boolean isSourceAvailable() {
        return PlatformLocator.getResources().isNetworkAvailable();
    }

    /**
     * show invites sent message
     */
    private void showInvitesSentMessage() {
        String message = Controller.getInstance().getLocalization().lookup("family_invites_sent_successful");
        Controller.getInstance().getDisplayManager().showMessage((ScreenContext) FamilySourcePagerView.this.getActivity(), message);
    }

    /**
     * Hides tabs and view pager. Then shows empty
     * view pager.
     */
    private void showEmptyPager() {
        hideTabs();
        viewPager.setVisibility(View.GONE);
        getEmptyViewPager().setVisibility(View.VISIBLE);
    }

    /**
     * Show create family placeholder
     */
    private void showCreatePlaceholder() {
        if (createFamilyContainer != null) {
            createFamilyContainer.setVisibility(View.VISIBLE);
        }
        showEmptyPager();
    }

    /**
     * show No Connection Toast
     */
    private void showNoConnectionToast() {
        // The toast runs through runOnUiThread, so it is silently skipped when the fragment has
        // no activity.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(
                        FamilySourcePagerView.this.getAppCompatActivity(),
                        R.string.no_connection_toast,
                        Toast.LENGTH_SHORT
                ).show();
            }
        });
    }

    private void refreshFamilyInBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                FamilyHelper.getInstance().updateFamilyMembers();
            }
        }).start();
    }

    /**
     * Refreshes the current page view and the column count, then
     * shows the {@link JITTipsController} tips if the user has a family
     */
    private void refreshWithTips() {
        // Page visibility is updated before the column count and tips. Tips are shown only when
        // the user has a family.
        this.showPagerOrPlaceholder();
        setColumnCount(pagerController.getItemCount());
        if (!FamilyHelper.getInstance().hasFamily()) {
            return;
        }

        new JITTipsController().showTips(
                getAppCompatActivity(),
                JITTipsController.TipTag.FAMILY_FRAGMENT,
                JITTipsController.Tip.FAMILY_FRAGMENT_POST_TO_FAMILY
        );
    }

    /**
     * Shows either the family pager or the create family placeholder
     * and refreshes the grid views
     */
    protected void showPagerOrPlaceholder() {
        // Order matters. Existing pages always show the pager. With no pages but a family, the
        // placeholder is hidden. Otherwise the create-family placeholder is shown.
        if (hasPages()) {
            showFamilyPager();
        } else if (hasFamily()) {
            hideCreatePlaceholder();
        } else {
            showCreatePlaceholder();
        }
        // Pending invites are checked on every view refresh, so an invite is handled whenever the
        // page becomes current.
        checkPendingFamilyInvite();

        Activity activity = getActivity();
        if (activity != null) {
            // The menu is invalidated so onPrepareOptionsMenu recomputes item visibility for the
            // new family state.
            activity.invalidateOptionsMenu();
        }
        pagerController.refreshGridViews();
    }



    @Override
    protected AbstractThumbnailsGridManager createPresenter(SourceContext sourceContext, Controller controller) {
        return new FamilyPagerController(
                sourceContext,
                controller,
                this
        );
    }


    /**
     * Posts the picked items to the family hub and tracks them.
     * @param requestCode request code
     * @param resultCode  result code
     * @param data        {@link Intent} intent
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2) {
                // The result data is assumed to carry the item id array. A missing extra here
                // fails when the ids are converted.
                Bundle extras = data.getExtras();
                long[] selectedItemsIds = extras.getLongArray("AndroidPickItemsFromSource_itemIds");
                // The result defaults to source id 2048 when the picker did not return a
                // refreshable id.
                int id = data.getIntExtra("AndroidPickItemsFromSource_refreshableId", 2048);
                SourceContext sourceContext = controller.getContentStore().getSource(id);
                Vector<Long> itemIds = ViewUtils.toLongVector(selectedItemsIds);
                new FamilyHubActionHandler(controller).postItemsToFamilyHub(itemIds, sourceContext, (ScreenContext)getAppCompatActivity());
                trackSharedItems(sourceContext, itemIds);
            }
        }
    }


    /**
     * Called to Initialize the Create Options Menu
     * @see MenuInflater#inflate(int, Menu)
     *
     * @param menu     {@link Menu}
     * @param inflater {@link MenuInflater}
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_family, menu);
    }

    /**
     * Called to have the fragment instantiate its UI view this is optional
     *
     * @param inflater           {@link LayoutInflater}
     * @param container          {@link ViewGroup}
     * @param savedInstanceState {@link Bundle}
     * @return View
     */
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        rootView =  super.onCreateView(inflater, container, savedInstanceState);
        setupCreatePlaceholder(rootView);

        // A refresh requested before the view existed is applied once the view is created, then
        // the flag is cleared.
        if (pendingRefresh2) {
            showPagerOrPlaceholder();
            pendingRefresh2 = false;
        }
        return rootView;
    }

    /**
     * paging is disabled for this view
     *
     * @return false
     */
    @Override
    protected boolean isPagingEnabled() {
        return false;
    }

    /**
     * stop listening to bus events
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // The FamilyModelChangeBusMessage subscription is made in setupCreatePlaceholder, so it
        // lives until destroy. The other subscriptions are tied to pause/resume.
        EventBus.getInstance().unsubscribe(FamilyModelChangeBusMessage.class, this);
        EventBus.getInstance().unsubscribe(FamilyInvitesMessage.class, this);
        // The pager controller, made in onCreate, stops listening to the family's items.
        ((FamilyPagerController) pagerController).unregisterBusListeners();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // The page is refreshed whenever the fragment becomes unhidden, since bus messages are
            // ignored while hidden.
            showPagerOrPlaceholder();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (AppLogger.isLoggable(2)) {
            AppLogger.debug("FamilySourcePagerView", " Selected menu item " + item.getTitle());
        }
        switch (item.getItemId()) {
            case R.id.menuid_pin_to_family:
                // Pin acts only when pages exist. The value passed as the source id comes from
                // getPageSize of the current pager item.
                if (hasPages()) {
                    openItemPicker(((FamilyPagerController)pagerController).getPageSize(viewPager.getCurrentItem()));
                }
                return true;
            case R.id.menuid_pick_source_files:
                // 256 and 2048 match the source ids used by getMenuIdForSource and the
                // onActivityResult default.
                openItemPicker(256);
                return true;
            case R.id.menuid_pick_source_gallery:
                openItemPicker(2048);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * stop listening to events
     */
    @Override
    public void onPause() {
        super.onPause();
        // A fresh joiner controller is created here only to deactivate it. Invite and leave/delete
        // listening stops while paused.
        FamilyInviteJoinerController ctrl = FamilyInviteJoinerController.create(this.getView(), (ScreenContext) this.getActivity());
        ctrl.setActive(false);

        // stop listening for invite changes
        EventBus.getInstance().unsubscribe(FamilyInvitesMessage.class, this);
        //stop listening for family leave or delete messages
        EventBus.getInstance().unsubscribe(FamilyLeaveOrDeleteMessage.class, this);
    }

    /**
     * Call to prepare the Menu after initialization
     * @param menu {@link Menu}
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // With a family and pages, only the multiselect items are shown. With a family and no
        // pages, the pin submenu is also filled. Without a family, both are hidden.
        if (hasFamily()) {
            if (hasPages()) {
                showMultiselectItems(menu);
            } else {
                showFamilyMenu(menu);
            }
        } else {
            hideMultiselectItems(menu);
        }

        // hide certain menu items we don't want to show here
        MenuItem castItem = menu.findItem(R.id.media_route_menu_item_chromecast);
        if (castItem != null) {
            castItem.setVisible(false);
        }
        if (menu.findItem(R.id.menuid_viewconnection) != null) {
            menu.removeItem(R.id.menuid_viewconnection);
        }
    }

    /**
     * if family is existing show tips
     */
    @Override
    public void onResume() {
        super.onResume();

        // listen for family invite messages from accepting or declining invites
        EventBus.getInstance().subscribe(FamilyInvitesMessage.class, this);
        //listen for family leave or delete messages
        EventBus.getInstance().subscribe(FamilyLeaveOrDeleteMessage.class, this);

        if (FamilyHelper.getInstance().hasFamily()) {
            new JITTipsController().showTips(
                    getAppCompatActivity(),
                    JITTipsController.TipTag.FAMILY_FRAGMENT,
                    JITTipsController.Tip.FAMILY_FRAGMENT_POST_TO_FAMILY
            );
        }
        if (isFragmentVisible()) {
            showPagerOrPlaceholder();
        }
    }

    /**
     * Called to wake up the screen after showing it.
     */
    @Override
    public void wake() {
        // The page is refreshed only when the state disagrees: pages exist while the empty view is
        // shown, or no pages exist while it is hidden. The refresh is posted to the view's queue,
        // which requires getView() to be non-null.
        if (hasPages() == isEmptyViewShown()) {
            FamilySourcePagerView self = FamilySourcePagerView.this;
            self.getView().post(() -> {
                self.showPagerOrPlaceholder();
            });
        }
    }

    public void populateSubMenu(MenuItem pinItem) {
        SubMenu menu = pinItem.getSubMenu();
        // The submenu is cleared first, so repeated menu preparation does not duplicate entries.
        menu.clear();
        Controller ctrl = Controller.getInstance();

        for (int sourceId : getSelectableSourceIds()) {
            SourceContext ctx = ctrl.getContentStore().getSource(sourceId);
            // The group id is the source id, and the item id selects files (256) or gallery for
            // the click handler; the title is the source's displayed type.
            menu.add(ctx.getId(), getMenuIdForSource(ctx), 0, ctrl.getCoreServices().getFallbackMessage("type", ctx.getName()));
        }
    }

    /**
     *  shows the invite dialog
     *  @param invite {@link String} String
     */
    private void showInviteDialog(String invite) {
        FamilyInviteJoinerController ctrl = FamilyInviteJoinerController.create(this.getView(), (ScreenContext)this.getActivity());
        ctrl.showInvite(invite);
    }

    private static int getMenuIdForSource(SourceContext ctx) {
        return (ctx.getId() == 256 ? R.id.menuid_pick_source_files : R.id.menuid_pick_source_gallery);
    }

    /**
     * Runs the given runnable on the UI thread if the activity is available
     */
    public void runOnUiThread(Runnable runnable) {
        // When the fragment is detached, the runnable is dropped rather than queued.
        if (getAppCompatActivity() != null) {
            getAppCompatActivity().runOnUiThread(runnable);
        }
    }

    /**
     * trackSharedItems
     * @param sourceContext {@link SourceContext} source of the items
     * @param ids {@link List} item ids
     */
    private void trackSharedItems(SourceContext sourceContext, List<Long> ids) {
         // only track one of each type in the list
        List<String> trackedTypes = new ArrayList<String>();
        for (Long id : ids) {
            // map the media type from the item in the selection to the analytics name for the type
            StorageRecord record = MediaMetadataUtils.findItem(id, sourceContext.getTable());
            // Assumes every id resolves to a record. Items whose media type has no plugin or
            // description are skipped.
            MediaTypePlugin plugin = MediaTypePluginRegistry.findPlugin(record.getValueAsString(record.findField("media_type")));
            if(plugin != null && plugin.getDescription() != null) {
                String type = plugin.getDescription();
                // Each media type is recorded once, so analytics fire one FAMILYHUB event per
                // distinct type, not per item.
                if (!trackedTypes.contains(type)) {
                    trackedTypes.add(type);
                }
            }
        }
        // fire one analytics event for each media type in the selection
        for (String type : trackedTypes) {
            AnalyticsExtras extras = new AnalyticsExtras();
            extras.setValue(ExtraKey.ACTION, ExtraValue.FAMILY_POST);
            extras.setString(ExtraKey.ITEM, type);   // track the media type of the item
            AnalyticsRegistry.monitor.logEventWithExtras(Event.FAMILYHUB, extras);
        }
    }
    @Override
    public void onBusMessage(BusMessage message) {
        if (message instanceof FamilyModelChangeBusMessage) {
            if (AppLogger.isLoggable(2)) {
                AppLogger.debug("FamilySourcePagerView",
                        "FamilyModelChange message received from AndroidFamilyView. Updating view.");
            }

            // While hidden, model changes are ignored. onHiddenChanged refreshes the page when it
            // is shown again.
            if (this.isHidden()) {
                return;
            }
            FamilyModelChangeBusMessage changeMessage = (FamilyModelChangeBusMessage) message;
            // same number of members in both models: only refresh the view, otherwise refresh with tips
            if (changeMessage.getOldModel().getMembers().size() == changeMessage.getNewModel().getMembers().size()) {
                runOnUiThread(this::showPagerOrPlaceholder);
            } else {
                FamilySourcePagerView self = FamilySourcePagerView.this;
                self.runOnUiThread(
                        () -> self.refreshWithTips()
                );
            }
        } else if (message instanceof FamilyInvitesMessage) {
            // The invites-sent message is shown only when the reported count is zero.
            if (((FamilyInvitesMessage)message).getCount() == 0) {
                FamilySourcePagerView self = FamilySourcePagerView.this;
                self.runOnUiThread(
                        () -> self.showInvitesSentMessage()
                );
            }
        } else if (message instanceof FamilyLeaveOrDeleteMessage) {
            runOnUiThread(this::showPagerOrPlaceholder);
        }
    }

    @Override
    public boolean isMainThreadRequired() {
        return false;
    }

    /**
     * setup create placeholder
     * @param rootView {@link View} root view
     */
    private void setupCreatePlaceholder(View rootView) {
        ViewGroup root = rootView.findViewById(R.id.family_empty_view_pager);
        // The placeholder is inflated into the empty view pager, and its create-family container
        // is kept for toggling visibility.
        createFamilyContainer = View.inflate(getAppCompatActivity(),
                R.layout.vwfamilyviewplaceholder, root)
                .findViewById(R.id.familyviewplaceholder_create_family_container);
        // Subscribing here means each new view adds a subscription. The only matching unsubscribe
        // is in onDestroy.
        EventBus.getInstance().subscribe(FamilyModelChangeBusMessage.class, this);
    }
}
