/*
 * Lists suggested actions for one source in a RecyclerView. The source is found by the id in the
 * REFRESHABLE_PLUGIN_ID_PARAM argument. An IconTypeSelectionViewController turns it into
 * MenuAction suggestions, and ImageTextAdapter renders them in a vertical linear list.
 */
package com.gallavio.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.BaseFragment;
import com.gallavio.android.controller.IconTypeSelectionViewController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MenuAction;
import com.gallavio.client.controller.TypeSelectionViewController;
import com.gallavio.client.source.BaseSyncSource;

import java.util.List;

public class TypeSelectionFragment extends BaseFragment {
    private TypeSelectionViewController typeSelectionController;

    /**
     * A plain holder with no fields beyond the item view.
     */
    public static class ListItemViewHolder extends RecyclerView.ViewHolder {
        public ListItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    private RecyclerView recyclerView;

    /**
     * Created lazily on first use and kept for later adapters.
     */
    private TypeSelectionViewController getTypeSelectionController() {
        if (typeSelectionController == null) {
            typeSelectionController = new IconTypeSelectionViewController();
        }
        return typeSelectionController;
    }

    /**
     * Protected so subclasses can supply another adapter; called once per onCreateView.
     */
    protected RecyclerView.Adapter createAdapter() {
        List<MenuAction> menuActions = getTypeSelectionController().getSuggestions(getSourcePlugin());
        return new ImageTextAdapter(getContext(), menuActions);
    }

    protected BaseSyncSource getSourcePlugin() {
        // The fragment must have been given arguments; getInt returns 0 when the key is absent.
        int sourceId = getArguments().getInt("REFRESHABLE_PLUGIN_ID_PARAM");

        return Controller.getInstance().getContentStore().getSource(sourceId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layunscrollablelist, container, false);
        recyclerView = view.findViewById(R.id.unscrollablelist_recyclerview);
        // Uses the container's context, so the fragment must be added with a container for this
        // call to work.
        recyclerView.setLayoutManager(new LinearLayoutManager(container.getContext()));

        RecyclerView.Adapter adapter = createAdapter();
        recyclerView.setAdapter(adapter);

        return view;
    }
}
