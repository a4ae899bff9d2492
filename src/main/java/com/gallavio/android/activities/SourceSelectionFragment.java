/*
 * Lists the services that can feed a sync source, picked by the plugin id argument, with an
 * optional magic folder entry at the top. A RefreshableItemsController supplies the filtered
 * services and calls back through the ServiceListView methods; those callbacks hop onto the UI
 * thread before touching the fields. Each list rebuild makes a new adapter on an io thread and
 * sets it on the main thread. Choosing a service opens either its filtered view or its settings
 * screen, depending on shared media types.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bd.com.robi.mydrive.R;

import com.gallavio.android.fragments.ImageTextAdapter;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MenuAction;
import com.gallavio.client.controller.RefreshableItemsController;
import com.gallavio.client.services.ServiceInfo;
import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.ui.view.ServiceListView;
import com.gallavio.util.AppLogger;
import com.gallavio.util.DisposableUtils;
import com.gallavio.util.StringUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class SourceSelectionFragment extends BaseFragment implements ServiceListView {

    /**
     * Only these three keys have icons; createServiceItem unboxes the lookup, so every listed
     * service's key must be present here.
     */
    private static final HashMap<String, Integer> iconIdsByService;

    static {
        iconIdsByService = new HashMap<>();
        iconIdsByService.put("facebook", R.drawable.service_facebook_icon);
        iconIdsByService.put("dropbox", R.drawable.service_dropbox_icon);
        iconIdsByService.put("instagram", R.drawable.service_instagram_icon);
    }

    private RecyclerView recyclerView;

    private Controller appController;
    private RefreshableItemsController controller;

    private BaseSyncSource source;

    /**
     * Decides whether the magic folder row comes first. onCreateView sets it from hasAccount, and
     * clear forces it to true.
     */
    protected boolean showMagicFolder;

    /**
     * Last list handed over by the controller; refreshList reads it on the io thread.
     */
    protected List<ServiceInfo> services;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The rest of setup needs REFRESHABLE_PLUGIN_ID_PARAM in the arguments; without it, the
        // method logs and returns before any controller or source is made.
        super.onCreate(savedInstanceState);
        if (!getArguments().containsKey("REFRESHABLE_PLUGIN_ID_PARAM")) {
            AppLogger.debug(SourceSelectionFragment.class.getSimpleName(), "Source plugin id param not found");
            return;
        }

        AppInitializer appInitializer = AppInitializer.getInstanceForContext(getActivity());

        this.appController = appInitializer.getController();

        this.source = getSource();
        this.controller = new RefreshableItemsController(this, this.source, appInitializer.getController());

        setHasOptionsMenu(false);

    }

    /**
     * The label is the localized magic folder text with each ${APP_NAME} replaced by the localized
     * app name; tapping it calls hideProgress on the controller.
     */
    private MenuAction createMagicFolderItem() {
        String services = appController.getLocalization().lookup("search_suggestion_magic_folder");
        services = StringUtils.replaceAllOccurrences(services, "${APP_NAME}", appController.getLocalization().lookup("app_name"));
        MenuAction item = new MenuAction(services, R.drawable.service_magic_folder_icon);
        item.setAction(() -> controller.hideProgress());
        return item;
    }

    @Override
    public void clear() {
        if (getActivity() != null) {
            // The change is posted to the UI thread and is dropped when the fragment has no
            // activity.
            getActivity().runOnUiThread(() -> {
                showMagicFolder = true;
                refreshList();
            });
        }
    }

    protected BaseSyncSource getSource() {
        int pluginId = getArguments().getInt("REFRESHABLE_PLUGIN_ID_PARAM");
        Controller sourceController = Controller.getInstance();
        return sourceController.getContentStore().getSource(pluginId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(bd.com.robi.mydrive.R.layout.layunscrollablelist, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(bd.com.robi.mydrive.R.id.unscrollablelist_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Uses the controller made in onCreate, so onCreate must have found the plugin id.
        showMagicFolder = this.controller.hasAccount();
        this.services = this.controller.getFilteredItems();

        refreshList();

        return rootView;
    }

    /**
     * Rebuilds the whole list. For example, with showMagicFolder true and two services, the
     * adapter gets three rows, magic folder first. Each call starts its own subscription, and
     * nothing keeps or cancels it.
     */
    protected void refreshList() {

        Observable<ImageTextAdapter> observable = Observable.fromCallable(() -> {

            Vector<MenuAction> items = new Vector<>();
            if (showMagicFolder) {
                items.add(createMagicFolderItem());
            }
            items.addAll(createServiceItems(services));

            return new ImageTextAdapter(getContext(), items);

        });

        // On error the failure is only logged, and the recycler keeps its previous adapter.
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(k -> recyclerView.setAdapter(k),
                        DisposableUtils.LOG_ERROR);
    }

    /**
     * Opens the filtered view of this fragment's source in magic folder mode.
     */
    private void openFilteredView() {

        Intent intent = new Intent(getActivity(), AndroidSourceFilteredView.class);
        intent.putExtra("_sourceId", this.source.getId());
        intent.putExtra("_magicFolder", true);
        startActivity(intent);
    }

    /**
     * When the controller reports nothing to show, the magic folder filtered view opens instead.
     */
    @Override
    public void showEmpty() {
        openFilteredView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        this.controller.unregister();
    }

    private void reloadSources() {
        setServices(this.controller.getFilteredItems());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result that carries the import flag is handled; a false flag leaves the list
        // untouched.
        if (resultCode == Activity.RESULT_OK && data.hasExtra("RESULT_IMPORT_ACTIVATED")) {
            boolean isEnabled = data.getBooleanExtra("RESULT_IMPORT_ACTIVATED", false);
            // For example, flag true and service id "dropbox": the list reloads, and if the
            // controller knows that id, its filtered view opens.
            if (isEnabled) {
                //reload the services list
                reloadSources();

                //and open the service the user activated if specified
                if (data.hasExtra("RESULT_IMPORT_SERVICE")) {
                    String serviceId = data.getStringExtra("RESULT_IMPORT_SERVICE");
                    if (serviceId != null) {
                        ServiceInfo service = controller.getItemById(serviceId);
                        if (service != null) {
                            openServiceFilteredView(service);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list reloads on every resume, so changes made in other screens show up on return.
        reloadSources();
    }

    @Override
    public void addService(ServiceInfo service) {
        // A service counts as available when it shares any media type with the source; otherwise
        // its settings screen opens instead of the filtered view.
        if (isServiceAvailable(service)) {
            openServiceFilteredView(service);
        } else {
            openServiceSettings(service);
        }
    }

    @Override
    public void setServices(List<ServiceInfo> services) {
        if (getActivity() != null) {
            // Both the field write and the rebuild happen on the UI thread, so refreshList never
            // sees a half-set list.
            getActivity().runOnUiThread(() -> {
                SourceSelectionFragment.this.services = services;
                refreshList();
            });
        }

    }

    private MenuAction createServiceItem(ServiceInfo service) {
        MenuAction action = new MenuAction(service.getDisplayName(), iconIdsByService.get(service.getServiceKey()).intValue());
        action.setAction(() -> controller.showItem(service));
        return action;
    }

    private Vector<MenuAction> createServiceItems(List<ServiceInfo> services) {

        Vector<MenuAction> items = new Vector<>();
        for (ServiceInfo service : services) {
            items.add(createServiceItem(service));
        }
        return items;
    }

    private void openServiceFilteredView(ServiceInfo service) {

        Intent intent = new Intent(getActivity(), AndroidSourceFilteredView.class);
        intent.putExtra("_sourceId", this.source.getId());
        intent.putExtra("_service", service.getServiceKey());
        startActivity(intent);
    }

    /**
     * Opens the service settings screen, passing the service key under SERVICE_NAME_PARAM.
     */
    private void openServiceSettings(ServiceInfo service) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("SERVICE_NAME_PARAM", service.getServiceKey());
        AndroidDisplayManager displayManager = new AndroidDisplayManager(getContext(), appController.getLocalization());
        displayManager.showScreenFromFragment(Controller.ScreenID.SERVICE_SETTINGS_SCREEN_ID,
                this, payload);
    }


    private boolean isServiceAvailable(ServiceInfo service) {
        return service.containsAny(source.getMediaTypes());
    }
}
