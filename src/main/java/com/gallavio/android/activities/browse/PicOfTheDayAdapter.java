/*
 * Single-card section showing the picture of the day. loadPhotos fetches the picture and its
 * bitmap off the main thread and stores them as an OptionalValue, so the section has one item when
 * a picture is present and none otherwise; it sends no notify itself and only runs the given
 * callback afterwards. Binding chooses a local or remote variant, which differ in click target,
 * token and overflow menu. Each holder's badge subscription is kept in pendingDisposables and
 * disposed on rebind and on detach, and menu selections go through MenuHandler subclasses to the
 * discard, go-to-date, import and share controllers.
 */
package com.gallavio.android.activities.browse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.RecyclerView;

import bd.com.robi.mydrive.R;

import com.gallavio.analytics.AnalyticsRegistry;
import com.gallavio.analytics.constants.Event;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.view.ThumbnailBitmapView;
import com.gallavio.android.controller.picoftheday.PicOfTheDayDiscardController;
import com.gallavio.android.controller.picoftheday.PicOfTheDayGoToDateController;
import com.gallavio.android.controller.picoftheday.PicOfTheDayMenuController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.pictureoftheday.PicOfTheDayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.functional.OptionalValue;
import com.gallavio.picoftheday.PicOfTheDay;
import com.gallavio.picoftheday.importer.PicOfTheDayImportController;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.util.DisposableUtils;

import app.di.ServiceFactory;
import app.media.MediaTypePluginRegistry;
import app.share.ShareIntentBuilder;

import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

public class PicOfTheDayAdapter extends CompositeAdapter.TypedAdapter<PicOfTheDayAdapter.PhotoViewHolder> {

    /**
     * Single entry naming view type 72, the same id getItemViewType returns; CompositeAdapter uses
     * it to route holder creation and binding here.
     */
    private final Map<String, Integer> viewTypeIds;
    /**
     * One composite per holder, so a rebind can cancel the badge query started by that holder's
     * previous bind.
     */
    private final Map<PhotoViewHolder, CompositeDisposable> pendingDisposables;
    private final ScreenContext context;
    private final PicOfTheDayManager picService;
    private final PicOfTheDayDiscardController discardAction;
    private final PicOfTheDayGoToDateController galleryAction;
    private final PicOfTheDayImportController importAction;
    private final PicOfTheDayMenuController thumbnailMenuHelper;
    private final LocalMenuHandler localMenu;
    private final RemoteMenuHandler remoteMenu;
    /**
     * Empty until loadPhotos delivers a result; each later load replaces it.
     */
    private OptionalValue<PhotoOfDay> photos;

    public PicOfTheDayAdapter(ScreenContext context) {
        viewTypeIds = new HashMap<>();
        viewTypeIds.put("picOfTheDay_viewType", 72);
        pendingDisposables = new HashMap<>();
        photos = OptionalValue.empty();
        this.context = context;
        this.picService = ServiceFactory.createPicOfTheDayManager();
        localMenu = new LocalMenuHandler();
        remoteMenu = new RemoteMenuHandler();
        Controller controller = Controller.getInstance();
        controller.getCoreServices();
        controller.getUiState();
        // These casts require the ScreenContext passed in to also be a Screen and an Activity, or
        // construction fails with ClassCastException.
        discardAction = ServiceFactory.createPicOfTheDayScreenController((Screen) context);
        galleryAction = ServiceFactory.createPicOfTheDayController((Activity) context);
        importAction = ServiceFactory.createPicOfTheDayImportController((Activity)context);
        // remoteMenu must already exist because its method reference is captured here; the helper
        // reports selections back through the remote handler.
        thumbnailMenuHelper = new PicOfTheDayMenuController(
                context,
                remoteMenu::onMenuItemSelected,
                importAction,
                controller
        );
    }

    @Override
    public int getItemCount() {
        // At most one card.
        return photos.isPresent() ? 1 : 0;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Disposes each tracked composite but keeps the map entries; a later bind disposes the
        // same composite again, which has no effect once it is disposed.
        for (io.reactivex.disposables.Disposable disposables: pendingDisposables.values()) {
            DisposableUtils.disposeQuietly(disposables);
        }
    }

    private Context createMenuContext() {
        // Themes the inflated menu with the white toolbar style; requires the ScreenContext to be
        // an Android Context.
        return new androidx.appcompat.view.ContextThemeWrapper((Context) context, R.style.album_white_toolbar);
    }

    @Override
    public void onBindViewHolder(@NonNull PhotoViewHolder holder, int position) {
        // Cancels the badge query from this holder's previous bind so a late result cannot change
        // the reused view.
        CompositeDisposable previousDisposables = pendingDisposables.get(holder);
        if (previousDisposables != null) {
            previousDisposables.dispose();
        }
        CompositeDisposable disposables = new CompositeDisposable();
        pendingDisposables.put(holder, disposables);

        this.photos.ifPresent(photo -> {
            // Local pictures open the preview screen directly and get the local menu.
            if(photo.picOfTheDay.isLocal()){
                holder.thumbnailView.setBitmapWithFlag(photo.bitmap,false,null);
                holder.thumbnailView.setOnClickListener(() -> Controller.getInstance().getUiState()
                        .showScreen(Controller.ScreenID.POTD_PREVIEW_SCREEN_ID));
                this.localMenu.inflateMenu(holder.getMenuView());
            } else {
                // Remote pictures pass a token built from the provider's guid along with the
                // bitmap, and open their preview through openScreen with this context.
                ThumbnailView.ThumbnailToken token = new ThumbnailView.ThumbnailToken(photo.picOfTheDay.getProvider().getGuid());
                holder.getThumbnailView().setBitmapWithFlag(photo.bitmap,false,token);
                holder.getThumbnailView().setOnClickListener(() -> {
                    Controller.getInstance().getUiState().openScreen(Controller.ScreenID.PIC_OF_THE_DAY_PREVIEW_SCREEN_ID,null, 134, context);
                });
                this.remoteMenu.inflateMenu(holder.getMenuView());
            }
            // Rechecks the stored picture's new flag on an IO thread and shows or hides the badge
            // on the main thread; errors are only logged.
            disposables.add(picService.getStoredPicOfTheDay()
                    .map(PicOfTheDay::isNew)
                    .toObservable()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(holder::setBadgeVisible, DisposableUtils.LOG_ERROR));
        });
    }

    @Override
    public CompositeAdapter.ViewTypeSet getViewTypes() {
        // New wrapper on each call, around the same map.
        return new CompositeAdapter.ViewTypeSet(viewTypeIds);
    }

    @NonNull
    @Override
    public PhotoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Takes the eighth thumbnail of the "picture" row; it is cast to ThumbnailBitmapView
        // below, so the factory must return that type.
        ThumbnailView thumbnailView = MediaTypePluginRegistry.createThumbnailFactory(this.context)
                .getThumbnailRow("picture").getEighthThumbnail();
        Context context = parent.getContext();
        View view = (View) thumbnailView.getThumbnailView();

        View root = LayoutInflater.from(context).inflate(R.layout.layout_pic_of_the_day_card, parent, false);
        LinearLayout linear = root.findViewById(R.id.pic_of_the_day_cover);
        // The layout's cover container is emptied and refilled with a full-size frame holding the
        // thumbnail view.
        linear.removeAllViews();
        FrameLayout frame = new FrameLayout(context);
        frame.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        frame.addView(view);
        linear.addView(frame);

        ActionMenuView menuView = root.findViewById(R.id.pic_of_the_day_menu);
        FrameLayout badgeContainer = root.findViewById(R.id.pic_of_the_day_badge_new);

        // The view type argument is ignored because this section declares only one.
        return new PhotoViewHolder(root, (ThumbnailBitmapView) thumbnailView, menuView, badgeContainer);
    }

    @Override
    public final int getItemViewType(int index) {
        // Every index reports 72, so CompositeAdapter's supportsViewType check against viewTypeIds
        // passes when binding.
        return 72;
    }

    public void loadPhotos(Runnable onUpdatedPhotos) {
        // Discarded pictures are filtered out and the rest paired with the stored bitmap; errors
        // complete the chain, and every path with no picture ends as an empty OptionalValue, so a
        // failed load also clears a card shown before. The result is stored on the main thread
        // before the callback runs.
        picService.generatePicOfTheDay().filter((io.reactivex.functions.Predicate<PicOfTheDay>) pic-> !pic.getDiscarded())
                .flatMap((Function<PicOfTheDay, Maybe<PhotoOfDay>>) pic -> picService.getStoredBitmap().map(bitmap-> new PhotoOfDay(pic, bitmap)))
                .onErrorComplete()
                .map(OptionalValue::of)
                .defaultIfEmpty(OptionalValue.empty())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(m-> {
                    this.photos = m;
                    onUpdatedPhotos.run();
                });
    }

    /**
     * Pairs the picture's metadata with its bitmap so binding needs no further lookup.
     */
    private static class PhotoOfDay {
        private final PicOfTheDay picOfTheDay;
        private final Bitmap bitmap;

        public PhotoOfDay(PicOfTheDay picOfTheDay, Bitmap bitmap){
            this.picOfTheDay = picOfTheDay;
            this.bitmap = bitmap;
        }
    }

    static class PhotoViewHolder extends RecyclerView.ViewHolder {
        private final ThumbnailBitmapView thumbnailView;
        private final ActionMenuView menuView;
        private final View badgeView;

        PhotoViewHolder(@NonNull View itemView, ThumbnailBitmapView view, ActionMenuView menuView, View badgeView) {
            super(itemView);
            this.thumbnailView = view;
            this.menuView = menuView;
            this.badgeView = badgeView;
        }

        ActionMenuView getMenuView() {
            return menuView;
        }

        ThumbnailBitmapView getThumbnailView() {
            return thumbnailView;
        }

        void setBadgeVisible(boolean visible) {
            // GONE also removes the badge's space from the layout.
            badgeView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Overflow menu for a local picture: discard, jump to its date in the gallery, import, or
     * export and share.
     */
    private class LocalMenuHandler extends MenuHandler {

        @Override
        protected int getMenuResourceId() {
            return R.menu.menu_local_pic_of_the_day_cardview;
        }

        @Override
        protected boolean onMenuItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menuid_pic_of_the_day_discard: {
                    discardAction.discard();
                    return true;
                }
                case R.id.menuid_pic_of_the_day_go_to_date: {
                    // On success opens the main screen positioned on the returned item id; on
                    // failure shows a toast that the gallery is still loading.
                    galleryAction.goToDate(
                            id -> {
                                AndroidMainScreen.ScreenBuilder builder = AndroidMainScreen.createBuilder();
                                builder.navigateToItem(id);
                                Intent intent = builder.build(context.getActivity2());
                                ServiceFactory.createUiFactory().start(context.getActivity2(), intent);
                            },
                            error -> {
                                Toast.makeText(context.getActivity2(), R.string.error_still_loading_gallery, Toast.LENGTH_LONG)
                                        .show();
                            });
                    return true;
                }
                case R.id.menuid_pic_of_the_day_import: {
                    importAction.importTodaysPicture();
                    return true;
                }
                case R.id.menuid_pic_of_the_day_share: {
                    // Exports the picture through the platform media utilities, then builds a
                    // share intent for the returned Uri; errors are only logged.
                    picService.exportPicOfTheDay(PlatformLocator.getMediaUtils())
                            .subscribe((Consumer<Uri>) uri -> {
                                ShareIntentBuilder shareBuilder = ShareIntentBuilder.create(context.getActivity2(), Controller.getInstance());
                                shareBuilder.withUri(uri);
                                shareBuilder.build();
                            }, DisposableUtils.LOG_ERROR);
                    return true;
                }
            }

            // False tells the menu the item was not handled here.
            return false;
        }
    }

    /**
     * Overflow menu for a remote picture; it logs analytics events for discard, saving to the
     * gallery and sharing, and hands link and posting items to the menu helper.
     */
    private class RemoteMenuHandler extends MenuHandler {
        
        @Override
        protected int getMenuResourceId() {
            return R.menu.menu_pic_of_the_day_cardview;
        }

        @Override
        protected boolean onMenuItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menuid_pic_of_the_day_discard: {
                    AnalyticsRegistry.monitor.logEvent(Event.PIC_OF_THE_DAY_DISCARD);
                    discardAction.discard();
                    return true;
                }
                case R.id.menuid_pic_of_the_day_go_to_date: {
                    galleryAction.goToDate(
                            id -> {
                                AndroidMainScreen.ScreenBuilder builder = AndroidMainScreen.createBuilder();
                                builder.navigateToItem(id);
                                Intent intent = builder.build(context.getActivity2());
                                ServiceFactory.createUiFactory().start(context.getActivity2(), intent);
                            },
                            error -> {
                                Toast.makeText(context.getActivity2(), R.string.error_still_loading_gallery, Toast.LENGTH_LONG)
                                        .show();
                            });
                    return true;
                }
                case R.id.menuid_pic_of_the_day_import: {
                    AnalyticsRegistry.monitor.logEvent(Event.PIC_OF_THE_DAY_SAVE_TO_GALLERY);
                    importAction.importTodaysPicture();
                    return true;
                }
                case R.id.menuid_get_link: {
                    thumbnailMenuHelper.shareWithPicker();
                    return true;
                }
                case R.id.menuid_post_to_blog: {
                    thumbnailMenuHelper.sendToApp();
                    return true;
                }
                case R.id.menuid_post_to_family: {
                    thumbnailMenuHelper.onPostToBlog();
                    return true;
                }
                case R.id.menuid_share_via: {
                    AnalyticsRegistry.monitor.logEvent(Event.PIC_OF_THE_DAY_SHARE);
                    thumbnailMenuHelper.shareAsPicture();
                    return true;
                }
                case R.id.menuid_pic_of_the_day_share: {
                    // The share item goes to the helper's populateMenu instead of acting at once.
                    thumbnailMenuHelper.populateMenu(item);
                    return true;
                }
            }
            return false;
        }
    }

    private abstract class MenuHandler {

        private void clearMenu(ActionMenuView view) {
            Menu menu = view.getMenu();
            menu.clear();
        }

        public void inflateMenu(ActionMenuView menuView) {
            // Clearing first keeps a rebind of the same holder from adding the items twice.
            clearMenu(menuView);

            Menu moreMenu = menuView.getMenu();
            // The themed context makes the inflated items follow the card's toolbar style.
            androidx.appcompat.view.SupportMenuInflater inflater = new androidx.appcompat.view.SupportMenuInflater(createMenuContext());
            inflater.inflate(getMenuResourceId(), moreMenu);

            MenuBuilder builder = menuView.peekMenu();
            // Without a MenuBuilder there is nothing to attach the callback to, and selections go
            // unhandled.
            if(builder == null){
                return;
            }
            // Routes selections in this menu to the subclass; mode changes need no action.
            builder.setCallback(new MenuBuilder.Callback() {
                @Override
                public void onMenuModeChange(MenuBuilder menu) {
                    return;
                }

                @Override
                public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                    return MenuHandler.this.onMenuItemSelected(item);
                }
            });
        }

        protected abstract int getMenuResourceId();

        /**
         * Returns true when the item was handled.
         */
        protected abstract boolean onMenuItemSelected(MenuItem item);
    }
}
