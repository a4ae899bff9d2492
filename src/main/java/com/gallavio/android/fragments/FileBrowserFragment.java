package com.gallavio.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import bd.com.robi.mydrive.R;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.BaseFragment;
import com.gallavio.android.controller.AndroidFileBrowserViewController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.view.MessageView;

import java.io.File;

/**
 * Generic file browser; subclasses swap the controller through createController.
 */
public class FileBrowserFragment extends BaseFragment implements MessageView {

    private AndroidFileBrowserViewController controller;
    private ListView listView;
    private ListAdapter adapter;
    private TextView pathView;
    private TextView emptyView;

    public File getCurrentFile() {
        if (controller != null) {
            return controller.getCurrentFolder();
        }
        return null;
    }

    public AndroidFileBrowserViewController getController() {
        return controller;
    }

    /**
     * Factory method for creating a controller specific for the current browser
     */
    protected AndroidFileBrowserViewController createController(Controller controller) {
        return new AndroidFileBrowserViewController(this, controller);
    }

    @Override
    public void showMessage(String text) {
        if (emptyView != null) {
            emptyView.setText(text); // this will be shown when nothing is in the list view
        }
    }

    /**
     * Back key has been pressed
     */
    public boolean onBackPressed() {
        if (controller != null) {
            return controller.onBackPressed();
        } else {
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instance and its controller survive configuration changes, so onCreate and the
        // controller are not rebuilt on rotation.
        setRetainInstance(true);

        // Initialize Controller
        AppInitializer appInitializer =
                AppInitializer.getInstanceForContext(getAppCompatActivity());
        Controller c = appInitializer.getController();

        controller = createController(c);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.frafilebrowser, container, false);

        // The "empty view" shows a message when no files are displayed. It is useful
        // for errors or for messages that say why no files are displayed.
        pathView = (TextView)view.findViewById(R.id.frafilebrowser_path);
        emptyView = (TextView)view.findViewById(R.id.frafilebrowser_emptyview);

        // Setup the list and connect to the controller as listener
        listView = (ListView)view.findViewById(R.id.frafilebrowser_list);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(controller);
        // The adapter may be null here if setAdapter has not been called yet; setAdapter applies
        // it later once the list exists.
        listView.setAdapter(adapter);

        // init runs after the list and listener are in place so the controller can fill them.
        controller.init();

        return view;
    }

    @Override
    public void showError(String text) {
        if (pathView != null) {
            pathView.setText(text); // the path view is used to show errors
        }
    }

    /**
     * The adapter last set, or null while none is.
     */
    public ListAdapter getAdapter() {
        return adapter;
    }

    /**
     * Set an adapter for the internal list that contains the list of files to show.
     */
    public void setAdapter(ListAdapter adapter) {
        // Stored so an adapter set before the view exists is applied in onCreateView.
        this.adapter = adapter;
        if (listView != null) {
            listView.setAdapter(adapter);
        }
    }
}
