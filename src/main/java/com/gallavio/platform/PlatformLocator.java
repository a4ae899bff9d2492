/*
 * Static entry point that hands out platform components. Every method obtains the shared
 * PlatformComponents through getFactory and forwards to one of its getters or creators, passing
 * its arguments through unchanged. The implementation is loaded by reflection on first use and
 * kept in a static field, so no setup call is needed. If the implementation class cannot be
 * loaded, whichever method runs first throws an IllegalStateException. The methods after the alias
 * block return the same components as earlier methods under other names, and they delegate through
 * those methods rather than calling the factory directly.
 */
package com.gallavio.platform;

import com.gallavio.client.controller.Cast;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.controller.LabelOperations;
import com.gallavio.client.controller.ProgressListener;
import com.gallavio.client.controller.UserDataDeleter;
import com.gallavio.client.controller.OnUpdateListener;
import com.gallavio.client.controller.ItemUpdateListener;
import com.gallavio.client.controller.SelectionListener;
import com.gallavio.client.controller.LoginController;
import com.gallavio.client.controller.SpaceSaverController;
import com.gallavio.client.controller.ItemSelectionListener;
import com.gallavio.client.controller.FamilyStateListener;
import com.gallavio.client.controller.Refreshable;
import com.gallavio.client.controller.LabelEventListener;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.http.HttpConnection;
import com.gallavio.profile.sapi.ProfileService;
import com.gallavio.searchsuggestion.SearchSuggestions;
import com.gallavio.util.MediaStore2;
import app.db.SourceContext;

public class PlatformLocator {

    /**
     * Null until the first getFactory call, then holds the one instance that every later call
     * reuses.
     */
    private static PlatformComponents factory;

    /**
     * Four-argument form; the overload that takes autoIncrement forwards to a separate factory
     * method.
     */
    public static Table createTable(String name, String[] columnNames, int[] columnTypes, int keyIndex) {
        return getFactory().createTable(name, columnNames, columnTypes, keyIndex);
    }

    /**
     * Delegates to the factory's getContentValidationScheduler and returns the result typed as a
     * ProgressListener.
     */
    public static ProgressListener createContentValidationScheduler() {
        return getFactory().getContentValidationScheduler();
    }

    public static FileSystem getFileSystem() {
        return getFactory().getFileSystem();
    }

    /**
     * Returns the factory's family item actions, typed as an ItemSelectionListener.
     */
    public static ItemSelectionListener getSyncHelper() {
        return getFactory().getFamilyItemActions();
    }

    /**
     * Returns the factory's device info object.
     */
    public static PlatformInfo getStorage() {
        return getFactory().getDeviceInfo();
    }

    /**
     * Three methods return an HttpConnection, each from a different factory getter: this one from
     * getHttpClient, the next from getSyncHttpClient, and createAuthHttpConnection from
     * getDownloadHttpClient.
     */
    public static HttpConnection getHttpClient() {
        return getFactory().getHttpClient();
    }

    public static HttpConnection getHttpFactory() {
        return getFactory().getSyncHttpClient();
    }

    // The factory implementation is looked up by name at runtime
    private static PlatformComponents createFactory() {
        try {
            // Class.forName plus newInstance needs an accessible no-argument constructor. The cast
            // is inside the try, so an object of the wrong type is caught here as well.
            return (PlatformComponents) Class.forName("com.gallavio.platform.PlatformFactoryImpl").newInstance();
        } catch (Exception e) {
            // Any failure (class absent, constructor not reachable, constructor throwing, wrong
            // type) ends in this IllegalStateException with a fixed message.
            throw new IllegalStateException("Can't find com.gallavio.platform.PlatformFactoryImpl class");
        }
    }

    public static LabelOperations getLabelOperations() {
        return getFactory().getLabelOperations();
    }

    public static MediaStore2 getMediaUtils() {
        return getFactory().getMediaUtils();
    }

    public static ItemUpdateListener getPlatformServices() {
        return getFactory().getMetadataSaver();
    }

    public static UrlHelper getUrlHelper() {
        return getFactory().getUrlHelper();
    }

    public static PlatformFeatures getPlatformFeatures() {
        return getFactory().getFeatures();
    }

    public static HttpConnection createAuthHttpConnection() {
        return getFactory().getDownloadHttpClient();
    }

    @Deprecated
    public static ProfileService getLegacyProfileApi() {
        return getFactory().getLegacyProfileApi();
    }

    public static SelectionListener getRefreshScheduler() {
        return getFactory().getRefreshScheduler();
    }

    public static Cast getCast() {
        return getFactory().getCast();
    }

    public static Controller getController() {
        return getFactory().getController();
    }

    public static DialogManager getDialogManager() {
        return getFactory().getDialogManager();
    }

    public static ContentReader getPushTokenProvider() {
        return getFactory().getPushTokenProvider();
    }

    public static PlatformComponents getFactory() {
        // The field is read into a local once, so the value that was checked or just created is
        // the one returned.
        PlatformComponents platformComponents = factory;
        if (platformComponents == null) {
            // Only the first call reaches createFactory; its result is stored so that later calls
            // skip the reflection.
            platformComponents = createFactory();
            factory = platformComponents;
        }
        return platformComponents;
    }

    public static ItemFilter getItemFilter() {
        return getFactory().getItemFilter();
    }

    public static SearchSuggestions getSearchSuggestionProvider() {
        return getFactory().getSearchSuggestions();
    }

    public static String getVersion() {
        // Returns the factory's cache directory path string.
        return getFactory().getCacheDirPath();
    }

    public static SpaceSaverController getSpaceSaverController() {
        return getFactory().getSpaceSaverController();
    }

    public static Table createTable(String name, String[] columnNames, int[] columnTypes, int keyIndex, boolean autoIncrement) {
        return getFactory().createTable(name, columnNames, columnTypes, keyIndex, autoIncrement);
    }

    public static Table createTableIndexed(String name, String[] columnNames, int[] columnTypes, int[] indexFlags, int keyIndex, boolean autoIncrement) {
        // indexFlags is passed between columnTypes and keyIndex, matching the argument order of
        // createIndexedTable.
        return getFactory().createIndexedTable(name, columnNames, columnTypes, indexFlags, keyIndex, autoIncrement);
    }

    public static Playback startPlayback(RecordCursor recordCursor, SourceContext sourceContext) {
        return getFactory().createPlayback(recordCursor, sourceContext);
    }

    public static void register(Object item) {
        // Passes the item to the factory's copyToClipboard.
        getFactory().copyToClipboard(item);
    }

    public static LoginController createLoginController(ScreenContext screenContext, Controller controller, OnUpdateListener onUpdateListener, DialogManager dialogManager) {
        // The form without a Refreshable passes null for it, so the factory receives no
        // refreshable.
        return createLoginController(screenContext, controller, onUpdateListener, null, dialogManager);
    }

    public static LoginController createLoginController(ScreenContext screenContext, Controller controller, OnUpdateListener onUpdateListener, Refreshable refreshable, DialogManager dialogManager) {
        return getFactory().createLoginController(screenContext, controller, onUpdateListener, refreshable, dialogManager);
    }

    public static UserDataDeleter createHelper(Controller controller) {
        return getFactory().createUserDataDeleter(controller);
    }

    public static void saveValue(String path, Long id, LabelEventListener labelEventListener) {
        // Forwards path, id and listener to the factory's countFaces and returns nothing to the
        // caller.
        getFactory().countFaces(path, id, labelEventListener);
    }

    public static void execSql(String sql) {
        // The SQL text goes to execSQL as given; any escaping is the caller's job.
        getFactory().execSQL(sql);
    }

    public static FamilyStateListener getAutoImportScheduler() {
        return getFactory().getAutoImportScheduler();
    }

    /*
     * The same components under the other names their callers use.
     */

    public static DialogManager getScheduler() {
        return getDialogManager();
    }

    /**
     * This method and the three after it all return the same object, the factory's getFeatures
     * result.
     */
    public static PlatformFeatures getResources() {
        return getPlatformFeatures();
    }

    public static PlatformFeatures getNetworkStatus() {
        return getPlatformFeatures();
    }

    public static PlatformFeatures createNetworkStatus() {
        return getPlatformFeatures();
    }

    public static PlatformFeatures getExternalAppLauncher() {
        return getPlatformFeatures();
    }

    public static Table createTableSorted(String name, String[] columnNames, int[] columnTypes, int keyIndex, boolean autoIncrement) {
        // Identical to the five-argument createTable; no sorting argument is passed on.
        return createTable(name, columnNames, columnTypes, keyIndex, autoIncrement);
    }

    public static SelectionListener createRefreshScheduler() {
        return getRefreshScheduler();
    }

    public static MediaStore2 createMediaUtils() {
        return getMediaUtils();
    }

    public static MediaStore2 getMediaProvider() {
        return getMediaUtils();
    }

    public static MediaStore2 getFaceHintTracker() {
        return getMediaUtils();
    }

    public static SpaceSaverController getSpaceSaver() {
        return getSpaceSaverController();
    }

    public static LoginController createSession(ScreenContext screenContext, Controller controller, OnUpdateListener onUpdateListener, DialogManager dialogManager) {
        // This method and createCredentialCheck both use the four-argument login path, so the
        // Refreshable is always null.
        return createLoginController(screenContext, controller, onUpdateListener, dialogManager);
    }

    public static LoginController createCredentialCheck(ScreenContext screenContext, Controller controller, OnUpdateListener onUpdateListener, DialogManager dialogManager) {
        return createLoginController(screenContext, controller, onUpdateListener, dialogManager);
    }
}
