package com.gallavio.android.controller.picoftheday;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import bd.com.robi.mydrive.R;

import app.db.SourceContext;
import app.di.ServiceFactory;
import app.messages.MessageResolver;
import app.share.ShareIntentBuilder;

import com.gallavio.android.ShareMenuBuilder;
import com.gallavio.client.controller.BlogShareHandler;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.controller.FamilyHubActionHandler;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.picoftheday.FeatureUsageObserver;
import com.gallavio.picoftheday.importer.PicOfTheDayImportController;
import com.gallavio.util.DisposableUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Collections;
import java.util.Vector;

/**
 * Manages the logic regarding the menu in the 'Pic of the day' clickable element.
 * <p>
 * The handlers are used to manage options like share, post to blog and post to family.
 */
public class PicOfTheDayMenuController {

    /**
     * Starts hidden; becomes visible only after the blog source reports it is not disabled.
     */
    private boolean postToBlogVisible = false;
    private final ScreenContext activity;
    private final Controller appController;
    private final PicOfTheDayImportController picOfTheDay;
    private final MenuItem.OnMenuItemClickListener menuClickListener;
    private final FamilyHubActionHandler itemDispatcher;

    /**
     * Instantiates a new PicOfTheDayMenuController
     *
     * @param activity           instance of the activity, used for navigation and view binding
     * @param menuClickListener  menu click listener to which item listeners are bound
     * @param picOfTheDay the instance of the PicOfTheDayImportController that provides the pic of the day item
     * @param appController      instance of the app controller to access global preferences
     */
    public PicOfTheDayMenuController(ScreenContext activity,
                                     MenuItem.OnMenuItemClickListener menuClickListener,
                                     PicOfTheDayImportController picOfTheDay,
                                     Controller appController) {
        this.activity = activity;
        this.menuClickListener = menuClickListener;
        this.appController = appController;
        this.picOfTheDay = picOfTheDay;
        this.itemDispatcher = new FamilyHubActionHandler(appController);
    }

    private void updateItemVisibility(final MenuItem item) {
        item.setVisible(postToBlogVisible);
    }

    /**
     * Updates the menu item visibility: blog might be disabled.
     *
     * @param item the item whose visibility depends on the current state
     */
    private void refreshBlogVisibility(final MenuItem item) {
        // Asynchronous: the item may appear after the menu is shown. The emitted value decides
        // visibility on the main thread.
        ServiceFactory.createBlogInteractor().hasBlog().map(hasBlog -> !hasBlog).toObservable()
                .distinctUntilChanged()
                .startWith(true)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(disabled -> {
                    postToBlogVisible = !disabled;
                    updateItemVisibility(item);
                }, DisposableUtils.LOG_ERROR);
    }

    private SourceContext getGallerySource() {
        return appController.getContentStore().getSource(2048);
    }

    /**
     * Clears and then repopulates the menu with the available items.
     * <p>
     * According to the current state, some of them are hidden.
     *
     * @param menu the menu to repopulate
     */
    public void populateMenu(MenuItem menu) {
        // Items are cleared first so repeated calls do not add duplicates.
        menu.getSubMenu().clear();
        addPostToBlogItem(menu.getSubMenu());
        addPostToFamilyItem(menu.getSubMenu());
        ShareMenuBuilder.addShareMenuItems(menu, (Context) activity);
        // Listeners are bound last so every item added above, including share items, gets the
        // click listener.
        bindClickListeners(menu);
    }


    /**
     * Shares the pic of the day as an image.
     */
    public void shareAsPicture() {
        // Each action runs only with a connection (else a toast says there is none), and does
        // nothing if no item id is available.
        if (appController.getUiState().checkConnectedOrToast()) {
            picOfTheDay.importTodaysPicture(itemId -> {
                if (itemId != null) {
                    FeatureUsageObserver.Companion.getObservable().emit(2);
                    ShareIntentBuilder builder = ShareIntentBuilder.create((Context) activity, appController);
                    builder.withContentId(itemId, getGallerySource());
                    builder.build();
                }
            });
        }
    }

    protected String getPostToFamilyLabel() {
        return Controller.getInstance().getCoreServices().lookup("family_btnPostToFamilyHub");
    }

    /**
     * Shares the pic of the day.
     */
    public void sendToApp() {
        if (appController.getUiState().checkConnectedOrToast()) {
            picOfTheDay.importTodaysPicture(itemId -> {
                if (itemId != null) {
                    ScreenNavigator screenNavigator = appController.getUiState();
                    MessageResolver resolver = appController.getCoreServices();
                    SourceContext sourceQuery = appController.getContentStore().findSource(2048);
                    BlogShareHandler shareHandler = new BlogShareHandler(screenNavigator, resolver);
                    shareHandler.shareItems(Collections.singleton(itemId), sourceQuery, (Activity) activity);
                }
            });
        }
    }

    /**
     * If family is available, adds the "Post to family hub" item.
     *
     * @param menu the menu to add family items to
     */
    private void addPostToFamilyItem(SubMenu menu) {
        if (FamilyHelper.getInstance().hasFamily()) {
            menu.add(Menu.NONE, R.id.menuid_post_to_family, 0, getPostToFamilyLabel());
        }
    }

    private void postToBlog(Long itemId) {
        runOnMainThread(() -> {
            Vector<Long> idList = new Vector<>();
            idList.add(itemId);
            // This uses the family hub dispatch even though the method is named postToBlog.
            itemDispatcher.postItemsToFamilyHub(idList, getGallerySource(), activity);
        });
    }

    private void bindClickListeners(MenuItem menu) {
        for (int i = 0; i < menu.getSubMenu().size(); i++) {
            MenuItem item = menu.getSubMenu().getItem(i);
            item.setOnMenuItemClickListener(menuClickListener);
        }
    }

    /**
     * Shares pic of the day as an image with an app picker.
     */
    public void shareWithPicker() {
        if (appController.getUiState().checkConnectedOrToast()) {
            picOfTheDay.importTodaysPicture(itemId -> {
                if (itemId != null) {
                    FeatureUsageObserver.Companion.getObservable().emit(3);
                    ShareIntentBuilder builder = ShareIntentBuilder.create(activity.getActivity2(), appController);
                    builder.withMediaIds(Collections.singletonList(itemId), getGallerySource());
                    builder.build();
                }
            });
        }
    }

    private void addPostToBlogItem(SubMenu menu) {
        MenuItem item = menu.add(Menu.NONE, R.id.menuid_post_to_blog, 0, getPostToBlogLabel());
        updateItemVisibility(item);
        // The blog state is queried only when the server supports blog posting; otherwise the item
        // stays hidden.
        if (ServiceFactory.createFeaturesHelper().checkFeature(ServerCaps.Feature.BLOGPOST)) {
            refreshBlogVisibility(item);
        }
    }

    public void onPostToBlog() {
        if (appController.getUiState().checkConnectedOrToast()) {
            picOfTheDay.importTodaysPicture(itemId -> {
                if (itemId != null) {
                    postToBlog(itemId);
                }
            });
        }
    }

    protected String getPostToBlogLabel() {
        return Controller.getInstance().getCoreServices().lookup("blogpost_post_to_blog");
    }

    private void runOnMainThread(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
