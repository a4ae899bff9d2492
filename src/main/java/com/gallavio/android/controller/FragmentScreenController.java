/*
 * Selection controller that also acts as page provider for a single page keyed 1000, which shows
 * the current source's name and upload screen.
 */
package com.gallavio.android.controller;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.gallavio.android.activities.PageFactory;
import com.gallavio.android.activities.PageProvider;
import com.gallavio.client.controller.BaseSelectionController;
import com.gallavio.android.source.SQLSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.ui.LifecycleScreen;
import com.gallavio.client.ui.PlanScreen;
import com.gallavio.transfer.upload.PendingUploadRepository;

import app.db.SourceContext;

public class FragmentScreenController extends BaseSelectionController implements PageProvider {
    public FragmentScreenController(PlanScreen view, Controller controller, BaseSyncSource source, PendingUploadRepository repository) {
        super(view, controller, source, repository);
    }

    @Override
    public String getPageTitle(int pageKey) {
        // Only key 1000 has a title, which is the source's name. Any other key, or a null source,
        // gives null.
        if (pageKey == 1000) {
            SourceContext source = getSource();
            if (source != null) {
                return source.getName();
            }
        }
        return null;
    }

    @Override
    public Fragment getPageFragment(int pageKey) {
        // For key 1000 the source must be an SQLSourcePlugin, or the cast fails. Other keys return
        // null.
        if(pageKey == 1000) {
            return (Fragment) ((SQLSourcePlugin) getSource()).createUploadScreen();
        }
        return null;
    }

    /**
     * Builds the view as page 1000 with this controller as its provider. The inherited screen must
     * be a FragmentActivity for the cast to succeed.
     */
    @Override
    protected LifecycleScreen createView() {
        return (LifecycleScreen) PageFactory.createPage(
                1000,
                this,
                (FragmentActivity) screen
        );
    }

}
