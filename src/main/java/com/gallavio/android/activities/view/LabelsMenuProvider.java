/*
 * Builds menus for a label. getMenuTypes picks menu resources from the label origin, the shareable
 * flag and the label type. They are inflated in that order, then titles are set from message keys
 * using the type, and the members, add-to and remove-share items are shown or hidden by origin and
 * sharing state. populateMenu fills an activity menu and removes the play montage item.
 * createPopupMenu fills an ActionMenuView menu and routes selections to the LabelActions
 * controller. Origin, sharing and callback use the label given to the constructor; populateMenu
 * takes only the type from its argument.
 */
package com.gallavio.android.activities.view;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.widget.ActionMenuView;

import bd.com.robi.mydrive.R;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelActions;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.util.AppLogger;

import app.messages.MessageResolver;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class LabelsMenuProvider {

    /**
     * Each constant wraps one menu resource; several can be inflated into the same menu.
     */
    private enum LabelMenu {
        COMMON_MENU(R.menu.menu_editable_label_view),

        SHAREABLE_MENU(R.menu.menu_editable_shareable_label_view),

        CHANGE_COVER_MENU(R.menu.menu_albums_editable_label_view),

        MONTAGE_PLAY_MENU(R.menu.menu_play_montage_label_view),

        JOINED_MENU(R.menu.menu_joined_label);

        private int menuId;

        LabelMenu(int menuId) {
            this.menuId = menuId;
        }

        public int getMenuId() {
            return menuId;
        }

    }

    private Context context;

    private final Label label;

    private LabelActions controller;

    private boolean shareable;

    /**
     * MENU_ITEM_IDS and MENU_TITLE_KEYS are parallel: entry i of one matches entry i of the other,
     * so both must keep the same length and order.
     */
    private static final int[] MENU_ITEM_IDS = new int [] {
            R.id.menu_label_rename,
            R.id.menu_label_delete,
            R.id.menu_label_remove_share
    };

    private static final String[] MENU_TITLE_KEYS = new String []{
            "label_view_menu_rename",
            "label_view_menu_delete",
            "label_menu_remove_share",
    };

    public LabelsMenuProvider(Context context, Label label, LabelActions controller, boolean shareable) {
        this.context = context;
        this.label = label;
        this.controller = controller;
        this.shareable = shareable;
    }

    /**
     * A null label leaves the menu untouched.
     */
    public void populateMenu(Menu menu, Label label) {
        if (label == null)
            return;

        List<LabelMenu> menuItems = getMenuTypes(label.getLabelType());
        inflateMenus(menuItems, menu, getActivityMenuInflater());

        applyTitles(menu, label.getLabelType());
        // Removed after inflation, so in this path play montage never shows, even for gallery
        // labels that inflated MONTAGE_PLAY_MENU.
        menu.removeItem(R.id.menu_label_play_montage);
    }

    private void applyTitles(Menu menu, String type) {
        final MessageResolver messageResolver = Controller.getInstance().getCoreServices();
        for (int i = 0; i < MENU_ITEM_IDS.length; i++) {
            // Items whose resources were not inflated are absent and skipped.
            MenuItem item = menu.findItem(MENU_ITEM_IDS[i]);
            if (item != null) {
                // The type is the only argument passed into each resolved title.
                item.setTitle(messageResolver.resolveWithFallback(MENU_TITLE_KEYS[i], new String[]{type}));
            }
        }

        // These run after titles are set and only touch items present in the menu.
        updateMembersItem(menu);
        updateAddToItem(menu);
        updateRemoveShareItem(menu);
    }

    private void updateAddToItem(Menu menu){
        // Labels of any other origin keep the add-to item as inflated; shared ones show it only
        // when collaborative.
        if(!label.getOrigin().equals(Labels.Origin.SHARED.toString()))
            return;
        //Shared label --> Add To option is for all members (if insertion from shared folder is allowed)

        boolean isWriteable = label.isCollaborative();

        MenuItem addToItem = menu.findItem(R.id.menu_label_addto);
        if(addToItem != null) addToItem.setVisible(isWriteable);
    }

    private void updateMembersItem(Menu menu){
        // DEFAULT origin: visible only if the label has been shared; SHARED: always visible; any
        // other origin: hidden.
        boolean visible = label.getOrigin().equals(Labels.Origin.DEFAULT.toString()) ?
                label.haveBeenShared() : label.getOrigin().equals(Labels.Origin.SHARED.toString()) ? true : false;
        MenuItem menuMembersItem = menu.findItem(R.id.menu_label_view_members);
        if (menuMembersItem != null)
            menuMembersItem.setVisible(visible);
    }

    private void updateRemoveShareItem(Menu menu){
        // Shown only for labels that have been shared, whatever their origin.
        boolean visible = label.haveBeenShared();
        MenuItem menuMembersItem = menu.findItem(R.id.menu_label_remove_share);
        if (menuMembersItem != null)
            menuMembersItem.setVisible(visible);
    }

    /**
     * Defines the context menu items to display on the label
     */
    private List<LabelMenu> getMenuTypes(String type) {
        try {
            List<LabelMenu> menuItems = new ArrayList<LabelMenu>();
            // Shared labels get only the joined menu, plus montage for "gallery"; the shareable
            // flag and type menus are skipped.
            if (label != null && Labels.Origin.from(label.getOrigin()) == Labels.Origin.SHARED) {
                menuItems.add(LabelMenu.JOINED_MENU);
                if ("gallery".equals(type)) {
                    menuItems.add(LabelMenu.MONTAGE_PLAY_MENU);
                }
                return menuItems;
            }
            if (shareable) {
                menuItems.add(LabelMenu.SHAREABLE_MENU);
            }

            // A type matching no case adds nothing, leaving just the shareable menu or an empty
            // list. A null type throws inside the switch and ends in the catch below.
            switch (type) {
                case "gallery": {
                    menuItems.add(LabelMenu.MONTAGE_PLAY_MENU);
                    menuItems.add(LabelMenu.CHANGE_COVER_MENU);
                    menuItems.add(LabelMenu.COMMON_MENU);
                    break;
                }
                case "music":
                case "docs":
                    menuItems.add(LabelMenu.COMMON_MENU);
                    break;
            }

            return menuItems;
        } catch (Exception ex) {
            // The error is logged only when level 0 is loggable. Null is returned, and
            // inflateMenus treats null as nothing to inflate.
            if (AppLogger.isLoggable(0)) {
                AppLogger.error("LabelsMenuProvider", () -> "Error getting the menu of the label", ex);
            }
        }
        return null;
    }

    /**
     * Creates the popup menu for the label.
     * @param screenId the label type used to choose and title the menu items
     * @return the popup menu
     */
    public ActionMenuView createPopupMenu(ActionMenuView poputMenu, String screenId, int popupLeftMarginPx) {
        // The menu is built by hand so a custom inflater and callback can be used outside an
        // activity menu. The view owns its menu and presenter; a recycled view's menu is emptied.
        androidx.appcompat.view.menu.MenuBuilder menu = (androidx.appcompat.view.menu.MenuBuilder) poputMenu.getMenu();
        // Cleared first so repeated calls do not stack items from an earlier build.
        menu.clear();
        // Null when no controller was given; then no callback here handles selected items.
        menu.setCallback(createMenuCallback(label));
        poputMenu.setOverflowReserved(true);
        // The popup width is set to the full screen width. The view's presenter keeps its own width
        // and item limits (not public in appcompat 1.1.0):
        // poputMenu.setWidthLimit(context.getResources().getDisplayMetrics().widthPixels, true);
        // poputMenu.setItemLimit(popupLeftMarginPx);

        MenuInflater menuInflater = createMenuInflater();
        List<LabelMenu> menuItems = getMenuTypes(screenId);
        inflateMenus(menuItems, menu, menuInflater);

        // Titles use screenId as the type, as getMenuTypes does.
        applyTitles(menu, screenId);

        return poputMenu;
    }

    private androidx.appcompat.view.menu.MenuBuilder.Callback createMenuCallback(Label label) {
        if (controller == null) {
            return null;
        }

        return new androidx.appcompat.view.menu.MenuBuilder.Callback() {

            @Override
            public void onMenuModeChange(androidx.appcompat.view.menu.MenuBuilder menu) {
                // Nothing to do
            }

            @Override
            public boolean onMenuItemSelected(androidx.appcompat.view.menu.MenuBuilder menu, MenuItem item) {

                // Each handled id returns true; any other id returns false so the selection is
                // reported as not handled.
                switch(item.getItemId()) {
                    case R.id.menu_label_addto :
                        controller.addToLabel(label);
                        break;
                    case R.id.menu_label_play_montage :
                        controller.playMontage(label);
                        break;
                    case R.id.menu_label_get_link :
                        controller.getLink(label);
                        break;
                    case R.id.menu_label_setcover:
                        controller.setCover(label);
                        break;
                    case R.id.menu_label_rename:
                        controller.openLabel(label);
                        break;
                    case R.id.menu_label_view_members:
                        // The members screen gets the label id under EXTRA_LABEL_ID and is opened
                        // through the global UI state, not through the LabelActions controller.
                        Map<String, Object> extras = new Hashtable<String, Object>();
                        extras.put("EXTRA_LABEL_ID", label.getId());
                        Controller.getInstance().getUiState().showScreen(Controller.ScreenID.LABEL_MEMBERS_SCREEN_ID, extras);
                        break;
                    case R.id.menu_label_remove_share:
                        controller.removeShare(label);
                        break;
                    case R.id.menu_label_delete:
                        controller.deleteLabel(label);
                        break;
                    default:
                        return false;
                }

                return true;
            }
        };
    }


    private void inflateMenus(List<LabelMenu> menuItems, Menu menu, MenuInflater inflater) {
        if (menuItems == null) {
            return;
        }

        for (LabelMenu menuItem : menuItems) {
            // Each resource's items are added to the same menu, in list order.
            inflater.inflate(menuItem.getMenuId(), menu);
        }
    }

    private MenuInflater getActivityMenuInflater() {
        // The context must be an Activity, or this cast throws ClassCastException.
        return ((Activity) context).getMenuInflater();
    }

    private MenuInflater createMenuInflater() {
        // Inflates into the appcompat MenuBuilder built by hand in createPopupMenu.
        return new androidx.appcompat.view.SupportMenuInflater(context);
    }
}
