/*
 * Fragment hosting the contact-source settings view inside an inflated FrameLayout. The settings
 * view is created lazily on the first getSourceView call, with auto-save on, and reused
 * afterwards. Between onResume and onPause the fragment is subscribed to configuration-change bus
 * messages and reloads settings from the current configuration on the UI thread. onResume also
 * reloads immediately, and the chromecast menu item is removed from its options menu.
 */
package com.gallavio.android.source.contact;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import bd.com.robi.mydrive.R;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.BaseFragment;
import com.gallavio.android.activities.settings.SourceSettingsView;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusSubscriber;
import com.gallavio.util.bus.EventBus;

public class ContactView extends BaseFragment implements BusSubscriber  {

    /**
     * Created lazily by getSourceView and read directly in onDestroy.
     */
    protected SourceSettingsView sourceView;

    public ContactView() {
        super();
        // Needed so onPrepareOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
    }

    public SourceSettingsView getSourceView() {
        if (sourceView == null) {
            // The first call needs the fragment attached, since the view is built from
            // getActivity().
            sourceView = new ContactSourceSettingsView(this.getActivity());
            sourceView.setAutoSave(true);
        }
        return sourceView;
    }

    /**
     * The message handler posts its work to the UI thread itself.
     */
    @Override
    public boolean isMainThreadRequired() {
        return false;
    }

    @Override
    public void onBusMessage(BusMessage message) {
        if (message instanceof Configuration.ConfigurationChangeMessage) {
            // Messages can arrive after the fragment is detached; the null check skips the reload
            // then.
            if(getActivity() != null){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reloads from the configuration of the app instance tied to the activity,
                        // passing true to loadSettings.
                        getSourceView()
                                .loadSettings(AppInitializer.getInstanceForContext(ContactView.this.getActivity()).getConfiguration(), true);
                    }
                });
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Use inflated view as a container for setting view
        FrameLayout v = (FrameLayout) inflater.inflate(R.layout.frapimsource, container, false);

        // Add the source settings view as a child
        v.addView(getSourceView());

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onShown on this view disposes its sync-status subscription, as ContactSourceSettingsView
        // overrides it.
        sourceView.onShown();
    }

    @Override
    public void onPause() {
        // Cancel subscription to changes
        EventBus.getInstance().unsubscribe(Configuration.ConfigurationChangeMessage.class, this);
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.media_route_menu_item_chromecast);
        if (item != null) {
            menu.removeItem(R.id.media_route_menu_item_chromecast);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Pairs with the unsubscribe in onPause, so bus messages reach this fragment only while it
        // is resumed.
        EventBus.getInstance().subscribe(Configuration.ConfigurationChangeMessage.class, this);

        // Reloads on resume, since configuration messages sent while paused were not received.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSourceView().loadSettings(AppInitializer.getInstanceForContext(ContactView.this.getActivity()).getConfiguration(), true);
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onCreateView has already created the view, so this returns the same instance.
        sourceView = getSourceView();
    }

    public boolean shouldHideHeader() {
        return false;
    }
}
