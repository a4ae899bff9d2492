/*
 * Manages the Chromecast route button in a toolbar menu. findCastMenuItem looks up the item and
 * sets its visibility from the given Cast. For an enabled Chromecast it is shown with a route
 * selector and dialog factory, or hidden while discovery starts if no selector exists yet. In
 * every other case it is hidden. removeCastMenuItem drops the item from a menu.
 */
package com.gallavio.android.castdialog;

import android.view.Menu;
import android.view.MenuItem;

import androidx.core.view.MenuItemCompat;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.media.MediaRouteSelector;

import bd.com.robi.mydrive.R;

import com.gallavio.android.cast.chromecast.ChromecastController;
import com.gallavio.client.controller.Cast;
import com.gallavio.util.AppLogger;

public class MenuCastHelper {

    /**
     * Update the state of the Cast button in the menu
     *
     * @param menu the toolbar menu
     * @param cast the current cast implementation
     * @return the cast menu item, or null when the menu has none
     */
    public static MenuItem findCastMenuItem(Menu menu, Cast cast) {
        MenuItem castMenuItem = menu.findItem(R.id.media_route_menu_item_chromecast);

            // updateMenuItem tolerates a null item, so menus without the cast entry pass through
            // unchanged.
            updateMenuItem(cast, castMenuItem);

        return castMenuItem;
    }

    /**
     * update the visibility of the cast menu item
     *
     * @param menuItem the cast menu item, may be null
     */
    private static void updateMenuItem(Cast cast, MenuItem menuItem) {
        // A disabled cast, such as NoOpCast, hides the item without looking at its type.
        if (menuItem != null && cast.isEnabled()) {
            String castType = cast.getType();
            // The type string decides the path; the cast below assumes a "chromecast" type comes
            // from a ChromecastController.
            if (castType.equals("chromecast")) {
                menuItem.setVisible(true);
                ChromecastController chromecastController = (ChromecastController) cast;
                MediaRouteActionProvider mediaRouteActionProvider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(menuItem);
                MediaRouteSelector selector = chromecastController.getRouteSelector();
                // With no selector yet, discovery is started and the button stays hidden until a
                // later call finds one.
                if (selector == null) {
                    if (AppLogger.isLoggable(1)) {
                        AppLogger.info("MenuCastController", "MediaRouteSelector for ChromeCast is null: launch startMediaDiscovery and set menu item visibile to false");
                    }
                    chromecastController.startDiscovery();
                    menuItem.setVisible(false);
                } else {
                    mediaRouteActionProvider.setRouteSelector(selector);
                    if (chromecastController.createControllerDialog() != null) {
                        mediaRouteActionProvider.setDialogFactory(chromecastController.createControllerDialog());
                    }
                }
            } else {
                menuItem.setVisible(false);
            }
        } else if (menuItem != null) {
            menuItem.setVisible(false);
        }
    }

    public static boolean isCastMenuItem(MenuItem item) {
        // Matches only by the Chromecast route item id.
        return item.getItemId() == R.id.media_route_menu_item_chromecast;
    }

    public static void removeCastMenuItem(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            if (isCastMenuItem(menuItem)) {
                menu.removeItem(menuItem.getItemId());
            }
        }
    }
}
