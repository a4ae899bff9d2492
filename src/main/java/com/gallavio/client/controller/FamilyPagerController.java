/*
 * Presents the family data source as a pager of three pages, gallery, documents and members, each
 * backed by a widget that the family plugin supplies. Every item request records the requested
 * index as the current page, and back presses go to the grid view of that page. The constructor
 * registers one metadata-change listener for both metadata message types, and that listener wakes
 * the supplied Wakeable. The listener stays registered until unregisterBusListeners is called.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.client.ui.LifecycleScreen;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.util.bus.BusRegistry;

import app.db.SourceContext;

import java.io.IOException;

public class FamilyPagerController extends AbstractThumbnailsGridManager {

    private final FamilyPlugin family;

    /**
     * Stays -1 until the first getItemAt or getItem call, then holds the index of the page
     * requested last.
     */
    private int currentPage = -1;
    private final Wakeable metadataListener;
    private MetadataChangeListener busListener;

    public FamilyPagerController(SourceContext family, Controller controller, Wakeable metadataListener) {
        super(family, controller.getCoreServices());
        // The constructor argument is cast to FamilyPlugin, so any other SourceContext fails here
        // with a ClassCastException.
        this.family = (FamilyPlugin) family;
        this.metadataListener = metadataListener;
        // Listeners are registered here; the screen unregisters them when it is destroyed.
        registerBusListeners();
    }


    @Override
    public final int getSelectedCount() {
        return 3;
    }

    private Object getDocumentsPage(){
        return family.getPrimaryWidget();

    }

    private Object getGalleryPage(){
        return family.getSecondaryWidget();

    }

    private Object getMembersPage(){
        return family.getTertiaryWidget();

    }

    @Override
    public Object getItemAt(int index) {
        // The index is recorded before the switch, so even an index that returns null becomes the
        // current page.
        currentPage = index;
        // Index 0 gives the secondary widget, 1 the primary widget and 2 the tertiary widget; any
        // other index gives null.
        switch (index){
            case 0:
                return getGalleryPage();
            case 1:
                return getDocumentsPage();

            case 2:
                return getMembersPage();
        }
        return null;
    }

    @Override
    public String getItemName(int index) {
        switch (index) {

            // The titles of pages 0 and 1 include the host name, while the members title is a
            // plain lookup.
            case 0: return context.getMessageWithDetail(
                    "sourcepagerview_gallery", host.getName());
            case 1: return context.getMessageWithDetail(
                    "sourcepagerview_docs", host.getName());
            case 2: return context.lookup("family_show_members_title");
        }
        return null;
    }

    @Override
    public SourceContext getDataSource() {
        return family;
    }

    @Override
    public boolean onBackPressed(int i) {
        // Uses the page recorded by the last item request, not the argument; returns false when
        // that page has no grid view.
        ThumbnailsGridView gridView = getGridView(currentPage);
        return gridView != null && gridView.onBackPressed();
    }

    @Override
    public void removeItem(int index) {
        recycleItem(index);
    }

    protected void registerBusListeners() {
        // The instance is kept in a field so that unregisterBusListeners removes the same object
        // from both message types.
        busListener = new MetadataChangeListener(family.getTable(), family);
        busListener.setListener(metadataListener);
        BusRegistry.register(MetadataBusMessage.class, busListener);
        BusRegistry.register(MetadataMultipleOperationsBusMessage.class, busListener);

    }

    public void unregisterBusListeners() {
        BusRegistry.unregister(MetadataBusMessage.class, busListener);
        BusRegistry.unregister(MetadataMultipleOperationsBusMessage.class, busListener);
    }

    @Override
    public LifecycleScreen getItem(int index) {
        currentPage = index;
        return super.getItem(index);
    }

    @Override
    public int getSize() {
        // Counts every row of the family table; an IOException is printed and the size falls back
        // to 0.
        try {
            return family.getTable().queryAll().getCount();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int getPageSize(int index) {
        // Page 0 gives 1024 * 2 = 2048, page 1 gives 256, and any other index gives -1.
        switch (index) {
            case 0:
                return 1024 * 2;
            case 1:
                return 256 ;
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return 0;
    }

    @Override
    public ThumbnailsGridView getCurrentGridView() {
        // Always returns the grid of page 0, whatever the current page is.
        return getGridView(0);
    }
}
