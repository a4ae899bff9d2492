/*
 * Builds the configuration list in code and fills it when the entries provider emits its pages, so
 * the screen opens empty and gets its adapter afterwards on the main thread. The provider is built
 * from this activity and three services from ServiceFactory. The activity is also a
 * StringPairConsumer, and its store method takes a url and a title and opens them in a web view
 * screen. The subscription is kept with the screen's lifecycle subscriptions.
 */
package com.gallavio.android.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.callbacks.StringPairConsumer;
import app.di.ServiceFactory;

import com.gallavio.android.activities.browse.ConfigurationPageAdapter;
import com.gallavio.client.controller.ConfigurationPageEntriesProvider;
import com.gallavio.client.controller.Controller;
import com.gallavio.ui.webview.BaseWebView;
import com.gallavio.util.DisposableUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * The configuration page: settings, contacts, SMS, call log and app list backups, WhatsApp,
 * help, privacy, about ... as the account's features allow. Each entry opens its page.
 */
public class AndroidConfigurationScreen extends ScreenBasicFragmentActivity implements StringPairConsumer {

    private RecyclerView entriesList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The RecyclerView is the whole content view; it needs a layout manager before it can lay
        // out any row, so it gets one before it is shown.
        entriesList = new RecyclerView(this);
        entriesList.setLayoutManager(new LinearLayoutManager(this));
        setContentView(entriesList);

        setTitle(Controller.getInstance().getCoreServices().lookup("menu_configuration"));
        showUpButton();

        ConfigurationPageEntriesProvider entriesProvider = new ConfigurationPageEntriesProvider(this,
                ServiceFactory.createWhatsAppPageLauncher(this),
                ServiceFactory.createFeaturesHelper(),
                ServiceFactory.getFeatureRepository());
        // Each emission replaces the adapter with a new one built from the entries. setAdapter
        // touches views, so results are observed on the main thread. An error is only logged, and
        // the list keeps whatever adapter it had, which is none before the first emission.
        getLifecycleSubscriptions().add(entriesProvider.getConfigurationPages()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(entries -> entriesList.setAdapter(new ConfigurationPageAdapter(entries)),
                        DisposableUtils.LOG_ERROR));
    }

    /**
     * Opens a page of the web, such as the privacy page, with its title.
     */
    @Override
    public void store(String url, String title) {
        // The title and url go on the builder before build, which turns them into the intent that
        // this activity then starts.
        BaseWebView.Builder builder = BaseWebView.getBuilder();
        builder.withTitle(title);
        builder.withUrl(url);
        Intent webViewIntent = builder.build(getApplicationContext());
        startActivity(webViewIntent);
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.CONFIGURATION_SCREEN_ID;
    }
}
