package com.gallavio.android.adapters;

import android.content.Context;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionMenuView;

import androidx.appcompat.view.SupportMenuInflater;

/**
 * Builds an action menu by hand and attaches it to an existing ActionMenuView, so menus can be
 * shown outside a toolbar.
 */
public class ActionMenuBuilder {

    public static void inflateMenus(ActionMenuView menuView,
                                    Context context,
                                    MenuBuilder.Callback menuCallback,
                                    Integer... menuIds) {

        // The builder collects the items of every menu id given; an empty id list leaves the view
        // with no items.
        // The view's own menu comes with its presenter already attached; its width limit follows
        // the view's measured width.
        MenuBuilder menuBuilder = (MenuBuilder) menuView.getMenu();
        // Items of an earlier call are dropped, so each call builds the menu anew.
        menuBuilder.clear();
        menuBuilder.setCallback(menuCallback);

        final boolean show_all = true;
        menuView.setOverflowReserved(show_all);
        SupportMenuInflater menuInflater = new SupportMenuInflater(context);
        for (Integer menuId : menuIds) {
            menuInflater.inflate(menuId, menuBuilder);
        }

        // Refreshed after inflation so the presenter receives the full item set at once.
        menuBuilder.onItemsChanged(true);
    }
}
