package com.gallavio.android.adapters;

import android.content.Context;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionMenuPresenter;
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
        MenuBuilder menuBuilder = new MenuBuilder(context);
        menuBuilder.setCallback(menuCallback);

        ActionMenuPresenter menuPresenter = new ActionMenuPresenter(context);
        final boolean show_all = true;
        menuPresenter.d(show_all);
        menuPresenter.setWidthLimit(context.getResources().getDisplayMetrics().widthPixels, true);
        menuPresenter.b(Integer.MAX_VALUE);
        SupportMenuInflater menuInflater = new SupportMenuInflater(context);
        for (Integer menuId : menuIds) {
            menuInflater.inflate(menuId, menuBuilder);
        }

        // Added after inflation so the presenter receives the full item set at once.
        menuBuilder.addMenuPresenter(menuPresenter, context);

        menuView.setPresenter(menuPresenter);
        menuPresenter.a(true);
    }
}
