/*
 * Declares the platform services the shared client code obtains from one object: HTTP clients,
 * table creation and raw SQL, dialogs, URL helpers, file system, device and network information,
 * and playback, login and data-deletion controllers. Methods named get expose a component. Methods
 * named create build a new object from the arguments passed in, such as a cursor or a controller.
 */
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

    String getCacheDirPath();

    FamilyStateListener getAutoImportScheduler();

    Controller getController();

    /**
     * Three separate HTTP connections are exposed, one each for general, sync and download
     * requests.
     */
    HttpConnection getHttpClient();
    HttpConnection getSyncHttpClient();
    HttpConnection getDownloadHttpClient();

    /**
     * The trailing boolean makes the key column auto-increment.
     */
    Table createTable(String name, String[] columnNames, int[] columnTypes, int keyIndex, boolean autoIncrement);
    /**
     * This overload takes no auto-increment flag; the value it uses is left to the implementation.
     */
    Table createTable(String name, String[] columnNames, int[] columnTypes, int keyIndex);

    /**
     * indexFlags marks the columns that get an index, given in addition to the columns.
     */
    Table createIndexedTable(String name, String[] columnNames, int[] columnTypes, int[] indexFlags, int keyIndex, boolean autoIncrement);

    void copyToClipboard(Object object);

    /**
     * Returns nothing; results come back through the listener.
     */
    void countFaces(String path, Long id, LabelEventListener listener);

    /**
     * Takes only a SQL string with no bind arguments, so any values must already be written into
     * the statement.
     */
    void execSQL(String sql);

    PlatformFeatures getFeatures();

    ItemFilter getItemFilter();

    /**
     * Returns a KeyValueStore, which here carries device and storage queries rather than generic
     * key-value access.
     */
    KeyValueStore getFileSystemInfo();

    PlatformInfo getDeviceInfo();

    FileSystem getFileSystem();

    ItemSelectionListener getFamilyItemActions();

    SelectionListener getRefreshScheduler();

    /**
     * Get a UI dialog manager
     */
    DialogManager getDialogManager();

    /**
     * Get URL-relative utils
     */
    UrlHelper getUrlHelper();

    ContentReader getPushTokenProvider();

    ItemUpdateListener getMetadataSaver();

    /**
     * Marked deprecated, so each use draws a compiler warning.
     */
    @Deprecated
    com.gallavio.profile.sapi.ProfileService getLegacyProfileApi();

    SearchSuggestions getSearchSuggestions();

    Cast getCast();

    ProgressListener getContentValidationScheduler();

    LabelOperations getLabelOperations();

    MediaStore2 getMediaUtils();

    SpaceSaverController getSpaceSaverController();

    /**
     * Builds playback over the records of the given cursor, tied to the SourceContext passed as
     * activity.
     */
    Playback createPlayback(RecordCursor recordCursor, SourceContext activity);

    UserDataDeleter createUserDataDeleter(Controller controller);

    /**
     * The dialog manager is passed in, so the login controller uses exactly the one given, whether
     * or not it is the one getDialogManager returns.
     */
    LoginController createLoginController(ScreenContext screen, Controller controller, OnUpdateListener onUpdateListener, Refreshable refreshable, DialogManager dialogManager);
}
