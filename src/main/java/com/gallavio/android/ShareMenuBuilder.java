/*
 * Adds the share-via and get-link entries, with localized titles, to the share item's submenu; the
 * item must already have a submenu.
 */
package com.gallavio.android;

import android.content.Context;
import android.view.MenuItem;

import bd.com.robi.mydrive.R;

import com.gallavio.client.controller.Controller;

public class ShareMenuBuilder {

    public static void addShareMenuItems(MenuItem shareItem, Context context) {
        // Titles are resolved on each call through the controller's core services.
        shareItem.getSubMenu().add(
                0,
                R.id.menuid_share_via,
                0,
                Controller.getInstance().getCoreServices().lookup("share_via"));
        shareItem.getSubMenu().add(
                0,
                R.id.menuid_get_link,
                0,
                Controller.getInstance().getCoreServices().lookup("share_get_link"));
    }

}
