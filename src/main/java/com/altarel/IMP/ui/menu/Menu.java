package com.altarel.IMP.ui.menu;

import bd.com.robi.mydrive.R;

import java.util.ArrayList;

/**
 * Menu model.
 *
 * A Menu contains a list of MenuItem objects and some meta-information
 * about the menu (like whether the presentation of the menu is dark or not).
 */
public final class Menu {
    /**
     * Items keep a back-reference to this menu through setMenu, so an item belongs to at most one
     * menu.
     */
    private ArrayList<MenuItem> items;
    private boolean dark;
    /**
     * Never set in this class, so changes are always sent straight to the controller and
     * pendingChangeFlags stays unused.
     */
    private boolean batchingChanges;
    private MenuController controller;
    private int pendingChangeFlags;

    /**
     * Create a menu with an appearance indicating it should be displayed on a light(ish) background.
     */
    public static Menu createLight() {
        return new Menu(false);
    }

    /**
     * Create a menu with an appearance indicating it should be displayed on a dark background.
     */
    public static Menu createDark() {
        return new Menu(true);
    }

    /**
     * Get the resource ID for the background to be used depending on the menu's appearance.
     *
     * @return the resource ID if the background is dark, else the resource ID if the background is light
     */
    int getPopoverBackground() {

        return dark ? R.drawable.popover_black : R.drawable.popover_white;
    }

    public int size() {
        return items.size();
    }

    /**
     * Get the resource ID for the layout that is used to display the items for the menu depending on its appearance.
     *
     * @return the resource ID if the background is dark, else the resource ID if the background is light
     */
    int getLayoutResource() {
        return dark ? R.layout.menu_view_on_dark : R.layout.menu_view_on_light;
    }

    /**
     * Convenience interface that determines in a consistent way whether the menu is considered to be dark.
     */
    final boolean isDark() {
        return dark;
    }

    /**
     * Convenience method to add a titled menu item directly to the menu rather than creating one externally and
     * then adding it.
     *
     * @param title the text appearing as the menu item's title
     * @param itemId application-defined ID of the menu item that can be retrieved later via calling <code>getItemId</code>
     * @param tag application-defined data to attach to the menu item and that can be retrieved via calling <code>getTag()</code>
     * @return the created menu item, for further customization via its API
     */
    public MenuItem addTitledItem(CharSequence title, int itemId, Object tag) {
        MenuItem item = MenuItem.withTitle(title);
        item.setItemId(itemId);
        item.setTag(tag);
        addItem(item);
        return item;
    }

    /**
     * Called from MenuItem objects to notify their host Menu of state changes so it can take appropriate
     * action. This must only be called from MenuItem objects whose <code>getMenu</code> result points to this menu.
     *
     * @param item the changed item, which is guaranteed to be part of this menu
     */
    void notifyItemChanged(MenuItem item){
        // 2: an item changed
        dispatchChange(2, item);
    }

    /**
     * Convenience method to add a menu item with an already-localized title directly to the menu rather than creating
     * one externally and then adding it.
     *
     * @param titleRes the resource ID of the localized string appearing as the menu item's title
     * @param itemId application-defined ID of the menu item that can be retrieved later via calling <code>getItemId</code>
     * @return the created menu item, for further customization via its API
     */
    public MenuItem addItemWithTitleResource(int titleRes, int itemId) {
        MenuItem item = MenuItem.withTitleResource(titleRes);
        item.setItemId(itemId);
        addItem(item);
        return item;
    }

    /**
     * Add a menu item to the end of the menu. A change notification is dispatched.
     *
     * @param item the item to add to the menu
     */
    public void addItem(MenuItem item) {
        insertItem(item, items.size());
    }

    /**
     * Insert a menu item into the menu at a specified index. A change notification is dispatched.
     *
     * @param item the item to insert into the menu
     * @param index the index at which the item will be inserted; must be within the bounds of the menu
     */
    public void insertItem(MenuItem item, int index) {
        // Null items are rejected with NullPointerException instead of being stored.
        if (item == null)
            throw new NullPointerException();

        // An item already attached to any menu, including this one, is rejected; it must be
        // detached first.
        if (item.getMenu() != null)
            throw new IllegalArgumentException();

        // An out-of-range index throws from the list before the item is attached, leaving both
        // menu and item unchanged.
        items.add(index, item);
        item.setMenu(this);
        // 1: the structure changed
        dispatchChange(1, null);
    }

    /**
     * Get the item at a given index in the menu.
     *
     * @param index the index to query; must be within the bounds of the menu
     * @return the menu item at the given index
     */
    public MenuItem getItem(int index) {
        return items.get(index);
    }

    /**
     * Set the controller that receives change notifications of this menu.
     *
     * @param controller the controller, or null
     */
    public void setController(MenuController controller) {
        this.controller = controller;
    }

    //
    // Private
    //

    private Menu(boolean dark) {
        this.dark = dark;
        items = new ArrayList<MenuItem>();
    }

    /**
     * Generate a change notification of the given type. While changes are batched, the type is only recorded;
     * otherwise it is forwarded to the controller.
     *
     * @param changeType 1 for a structure change, 2 for a changed item
     * @param changedItem the menu item that generated the change, or null
     */
    void dispatchChange(int changeType, MenuItem changedItem){
        if (batchingChanges) {
            // Types are OR-ed as bit flags, so 1 and 2 together are recorded as 3.
            pendingChangeFlags |= changeType;
        } else {
            // Read into a local once, so a controller that detaches during the call still
            // completes it.
            MenuController controller = this.controller;

            if (controller != null) {
                controller.onMenuChanged(this, changeType, changedItem);
            }
        }
    }
}
