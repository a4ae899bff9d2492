package com.gallavio.platform;

import com.gallavio.client.controller.Cast;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelEventListener;
import com.gallavio.client.controller.LabelOperations;
import com.gallavio.client.controller.ItemSelectionListener;
import com.gallavio.client.controller.ItemUpdateListener;
import com.gallavio.client.controller.FamilyStateListener;
import com.gallavio.client.controller.LoginController;
import com.gallavio.client.controller.OnUpdateListener;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.controller.ProgressListener;
import com.gallavio.client.controller.Refreshable;
import com.gallavio.client.controller.SelectionListener;
import com.gallavio.client.controller.SpaceSaverController;
import com.gallavio.client.controller.UserDataDeleter;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.Table;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.http.HttpConnection;
import com.gallavio.searchsuggestion.SearchSuggestions;
import com.gallavio.util.MediaStore2;

import app.db.SourceContext;

/**
 * Container for platform-provided components.
 */
public interface PlatformComponents {

    /**
     * Single access point for platform services. Callers reach HTTP, storage, UI and controller
     * helpers through it instead of building them.
     */
    String getPlatformId();

    FamilyStateListener getSessionStore();

    Controller getController();

    HttpConnection getHttpClient();
    HttpConnection getSyncHttpClient();
    HttpConnection getDownloadHttpClient();

    /**
     * The trailing boolean's role is not evident from this interface.
     */
    Table queryTableCached(String sql, String[] stringParams, int[] colsWidth, int limit, boolean b);
    Table queryTable(String sql, String[] stringParams, int[] colsWidth, int limit);

    /**
     * sortOrder holds sort indexes, given in addition to the SQL and its parameters.
     */
    Table queryTableWithSort(String sql, String[] stringParams, int[] colsWidth, int[] sortOrder, int limit, boolean b);

    void register(Object object);

    void scheduleTask(String s, Long value, LabelEventListener listener);

    void execSQL(String sql);

    PlatformFeatures getFeatures();

    ItemFilter getItemFilter();

    KeyValueStore getStorageInfo();

    PlatformInfo getDeviceInfo();

    FileSystem getFileSystem();

    ItemSelectionListener getSyncEngine();

    SelectionListener getNotifications();

    /**
     * Get a UI dialog manager
     */
    DialogManager getDialogManager();

    /**
     * Get URL-relative utils
     */
    UrlHelper getUrlHelper();

    ContentReader getTextReader();

    ItemUpdateListener getSettings();

    /**
     * Kept for legacy profile calls; new code should not depend on it.
     */
    @Deprecated
    com.gallavio.profile.sapi.ProfileService getLegacyProfileApi();

    SearchSuggestions getSearchSuggestions();

    Cast getCast();

    ProgressListener getBackgroundTasks();

    LabelOperations getAnalytics();

    MediaStore2 getClock();

    SpaceSaverController getNavigation();

    /**
     * Creates a new Playback over the given cursor each call, rather than returning a shared
     * instance.
     */
    Playback createPlayback(RecordCursor recordCursor, SourceContext activity);

    UserDataDeleter createSyncManager(Controller controller);

    /**
     * Builds a presenter bound to the given screen, controller, listeners and dialog manager.
     */
    LoginController createScreenPresenter(ScreenContext screen, Controller controller, OnUpdateListener onUpdateListener, Refreshable refreshable, DialogManager dialogManager);
}
