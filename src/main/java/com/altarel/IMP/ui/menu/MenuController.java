package com.altarel.IMP.ui.menu;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.altarel.IMP.ui.view.AnchoredPopup;
import com.altarel.IMP.ui.view.PanelLayout;
import com.altarel.util.NotificationCenter;
import com.altarel.util.RtLogger;

import bd.com.robi.mydrive.R;

/**
 * Displays and acts as event receiver and delegate for a given menu.
 *
 * A MenuController displays a menu using an AnchoredPopup that shows a view constructed from the
 * menu's items.
 */
public final class MenuController implements View.OnClickListener, View.OnKeyListener, AnchoredPopup.DismissCallback {
    private Menu menu;
    private MenuCompletionListener callback;
    private AnchoredPopup popover;
    private boolean dismissing;
    private boolean focusMiddleItem;

    /**
     * The completion listener called when a user interacts with the controller to select an action, or dismiss the
     * menu.
     */
    public interface MenuCompletionListener {
        public void menuControllerDidComplete(MenuController controller, MenuItem item, int reason);
    }

    /**
     * Create a controller for a specific menu.
     *
     * @param menu the menu that the controller will display and manage
     */
    public MenuController(Menu menu) {
        if (menu == null) {
            throw new IllegalArgumentException();
        }
        this.menu = menu;
    }

    /**
     * Returns the middle item in the menu if we are configured to focus it initially, otherwise null.
     */
    private MenuItem getMiddleItem() {
        if (!focusMiddleItem)
            return null;

        MenuItem middleItem = null;

        int menuSize = menu.size();
        // Picks index size/2, the upper of the two middle items for even sizes. Example: 4 items
        // gives index 2.
        if (menuSize > 0)
            middleItem = menu.getItem(menuSize / 2);

        return middleItem;
    }

    /**
     * Unbind each item from its view.
     */
    private void unbindItems() {
        int menuSize = menu.size();
        for (int i=0; i < menuSize; i++) {
            menu.getItem(i).unbindView();
        }
    }

    /**
     * Show the menu with a specific x and y offset from the anchor view.
     *
     * @param anchorView the view that the menu is anchored to when accepting user clicks
     * @param offsetX the x offset from the anchor view
     * @param offsetY the y offset from the anchor view
     * @param callback the handler for subsequently clicks on menu items
     */
    public void showAtOffset(View anchorView, int offsetX, int offsetY, MenuCompletionListener callback){
        // Uses top-left gravity and never focuses the middle item.
        showPopover(anchorView, offsetX, offsetY, Gravity.TOP | Gravity.LEFT, false, callback);
    }

    /**
     * Dismiss any popover being currently shown for the menu with the dismissed reason (1). This is safe
     * to call even if the menu is not shown.
     *
     * Calling this method also unbinds all items from their views.
     */
    public final void dismiss() {
        finishWithItem(null, 1);
    }

    /**
     * Determine if the menu is currently being displayed.
     *
     * @return <code>true</code> if the menu is being displayed, <code>false</code> otherwise
     */
    public final boolean isShowing() {
        return popover != null && popover.isShowing();
    }

    @Override
    public void onClick(View view) {
        if (view.getTag() instanceof MenuItem)
            activateItem((MenuItem)view.getTag());
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            // Only key release is handled, so the press and the release together activate the item
            // just once.
            if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                    && v.getTag() instanceof MenuItem) {
                activateItem((MenuItem)v.getTag());
                return true;
            }
        }

        return false;
    }

    /**
     * Show the menu at the origin of the anchor view.
     *
     * @param anchorView the view that the menu is anchored to when accepting user clicks
     * @param callback the handler for subsequently clicks on menu items
     */
    public void show(View anchorView, MenuCompletionListener callback) {
        // Redirect to the underlying method with a zero offset
        showAtOffset(anchorView, 0, 0, callback);
    }

    /**
     * Show the menu with a specific x and y offset from the anchor view.
     *
     * @param anchorView the view that the menu is anchored to when accepting user clicks
     * @param offsetX the x offset from the anchor view
     * @param offsetY the y offset from the anchor view
     * @param gravity the gravity, ala PopupWindow.showAtLocation
     * @param callback the handler for subsequently clicks on menu items
     */
    public void showAt(View anchorView, int offsetX, int offsetY, int gravity, MenuCompletionListener callback) {
        showPopover(anchorView, offsetX, offsetY, gravity, true, callback);
    }

    /**
     * Show the menu with a specific x and y offset from the anchor view.
     *
     * @param anchorView the view that the menu is anchored to when accepting user clicks
     * @param offsetX the x offset from the anchor view
     * @param offsetY the y offset from the anchor view
     * @param gravity the gravity, ala PopupWindow.showAtLocation
     * @param alwaysLeaveVisible whether the middle item should be focused initially
     * @param callback the handler for subsequently clicks on menu items
     */
    private void showPopover(View anchorView, int offsetX, int offsetY, int gravity, boolean alwaysLeaveVisible, MenuCompletionListener callback) {
        if (anchorView == null) {
            throw new IllegalArgumentException();
        }

        // A second show while the menu is visible is ignored, keeping the first callback.
        if (this.isShowing()) {
            return;
        }

        NotificationCenter.getInstance().postNotification("menucontroller.will.show", anchorView, this);

        // Reset so finishWithItem works again after a previous dismissal.
        dismissing = false;
        focusMiddleItem = alwaysLeaveVisible;
        this.callback = callback;
        // Attached before the layout is built, so changes from here on reach this controller.
        menu.setController(this);

        // Construct the menu layout
        Context context = anchorView.getContext();
        PanelLayout menuLayout = buildLayout(this.menu, context);

        // Get padding
        Resources resources = anchorView.getResources();
        int padH = resources.getDimensionPixelSize(R.dimen.rpc_menu_screen_h_margin);
        int padV = resources.getDimensionPixelOffset(R.dimen.rpc_menu_screen_v_margin);

        // Popover
        popover = new AnchoredPopup(context);
        popover.setAnimationStyle(R.anim.animation_menu_open_close);

        // Get the background based on whether the menu is displayed on a dark background
        popover.setPopupBackgroundResource(this.menu.getPopoverBackground());
        popover.setPadding(padH, padV, padH, padV);

        // Set our callback interface
        popover.setDismissCallback(this);

        // Pass the menu to the popup
        popover.setContentView(menuLayout);

        // Use the popup's showAtLocation method to show the popup.
        popover.showAtLocation(anchorView, offsetX, offsetY, gravity, getMiddleItem());
    }

    /**
     * Finalize dismissing/completing the menu's presentation on the screen and inform the callback of what
     * happened (i.e. an item was clicked or the menu was canceled). Reset any state relating to
     * its presentation on the screen.
     *
     * @param item the item that was selected by the user, or <code>null</code> if the menu was canceled
     * @param reason the result of showing the menu (0 for a clicked item, 1 for a dismissed menu)
     */
    private void finishWithItem(MenuItem item, int reason) {
        // Guards against re-entry: popover.dismiss() below calls onDismiss, which would finish a
        // second time.
        if (popover == null || dismissing) {
            return;
        }
        dismissing = true;

        // Notify the callback
        if (callback != null) {
            try {
                // The listener runs before views are unbound and the popup is closed, so it still
                // sees the bound items.
                callback.menuControllerDidComplete(this, item, reason);
            } catch (Exception e) {
                // Listener exceptions are logged and do not stop the cleanup.
                RtLogger.errorWithThrowable("RP-Application", e.getMessage(), e);
            }
        }

        // Discard the callback
        callback = null;

        // Unbind the items from their views.
        unbindItems();
        menu.setController(null);

        // Maintain a reference to the anchor view before clearing the popup.
        View anchorView = popover.getAnchorView();
        // The callback is removed before dismissing so the popup does not call back into this
        // controller.
        popover.setDismissCallback(null);
        popover.dismiss();
        popover = null;
        NotificationCenter.getInstance().postNotification("menucontroller.did.hide", anchorView, this);
    }

    /**
     * Called by a menu when it has an update that the controller should apply. If the menu is displayed and the
     * change was not an item change, then the menu's view is rebuilt.
     *
     * @param changeType 1 for a structure change, 2 for a changed item
     * @param item the changed item, if changeType is 2
     */
    void onMenuChanged(Menu menu, int changeType, MenuItem item) {
        // Item changes are reflected by the bound item views, so only other changes rebuild the layout.
        if (this.isShowing() && changeType != 2) {
            PanelLayout menuLayout = buildLayout(this.menu, popover.getContext());
            popover.setContentView(menuLayout);
        }
    }

    //
    // AnchoredPopup.DismissCallback
    //

    @Override
    public void onDismiss() {
        this.dismiss();
    }

    //
    // Private
    //

    /**
     * Click and key events from the item views forward here. Finishes with the item as long as
     * it isn't disabled.
     */
    private void activateItem(MenuItem item) {
        if (!item.isEnabled()) {
            return;
        }

        // If this item is checkable then toggle its checked state
        if (item.isCheckable()) {
            // Checked state is toggled before finishing, so the listener sees the new value.
            item.setChecked(!item.isChecked());
        }

        // Finish with the item.
        finishWithItem(item, 0);
    }

    private PanelLayout buildLayout(Menu menu, Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate the layout for the menu.
        PanelLayout menuLayout = (PanelLayout)inflater.inflate(menu.getLayoutResource(), null);

        // Get the container for the items
        LinearLayout container = (LinearLayout)menuLayout.findViewById(R.id.menu_items_container);

        // Now for each item need to build a corresponding view and wire it up.
        int menuSize = menu.size();
        for (int i = 0; i < menuSize; i++) {
            MenuItem item = menu.getItem(i);
            // Layout depends on whether the menu is dark, so it must be read after the item is
            // attached.
            View view = inflater.inflate(item.getLayoutResource(), container, false);
            item.bindView(view);

            view.setOnClickListener(this);
            view.setOnKeyListener(this);
            // The tag is how click and key handlers find the item again.
            view.setTag(item);

            container.addView(view);
        }

        return menuLayout;
    }
}
