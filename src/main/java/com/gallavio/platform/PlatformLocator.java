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
import com.gallavio.searchsuggestion.SearchSuggestionProvider;
import com.gallavio.util.MediaStore2;
import app.db.SourceContext;

/**
 * Static facade over one PlatformComponents instance: every method forwards to the factory
 * returned by getFactory(), so the first call of any of them triggers the reflective lookup of the
 * implementation class.
 */
public class PlatformLocator {

    private static PlatformComponents factory;

    public static Table createTable(String str, String[] strArr, int[] iArr, int i) {
        return getFactory().createTable(str, strArr, iArr, i);
    }

    public static ProgressListener getProgressListener() {
        return getFactory().getProgressListener();
    }

    public static PlatformService getPlatformService() {
        return getFactory().getPlatformService();
    }

    public static ItemSelectionListener getItemSelectionListener() {
        return getFactory().getItemSelectionListener();
    }

    public static KeyValueStore getKeyValueStore() {
        return getFactory().getKeyValueStore();
    }

    public static HttpConnection createHttpConnection() {
        return getFactory().createHttpConnection();
    }

    public static HttpConnection createSapiHttpConnection() {
        return getFactory().createSapiHttpConnection();
    }

    // The factory implementation is looked up by name at runtime
    private static PlatformComponents createFactory() {
        try {
            // The class is resolved by its fully qualified name, so renaming or moving
            // PlatformFactoryImpl breaks this only at runtime. It must have an accessible
            // no-argument constructor and implement PlatformComponents.
            return (PlatformComponents) Class.forName("com.gallavio.platform.PlatformFactoryImpl").newInstance();
        } catch (Exception e) {
            // Any failure, including a ClassCastException or an exception thrown by the
            // constructor, is reported with this single message, and the original cause is not
            // attached.
            throw new IllegalStateException("Can't find com.gallavio.platform.PlatformFactoryImpl class");
        }
    }

    public static LabelOperations getLabelOperations() {
        return getFactory().getLabelOperations();
    }

    public static MediaStore2 getMediaStore() {
        return getFactory().getMediaStore();
    }

    public static ItemUpdateListener getItemUpdateListener() {
        return getFactory().getItemUpdateListener();
    }

    public static UrlHelper getUrlHelper() {
        return getFactory().getUrlHelper();
    }

    public static PlatformFeatures getPlatformFeatures() {
        return getFactory().getPlatformFeatures();
    }

    public static HttpConnection createAuthHttpConnection() {
        return getFactory().createAuthHttpConnection();
    }

    @Deprecated
    public static ProfileService getProfileService() {
        return getFactory().getProfileService();
    }

    public static SelectionListener getSelectionListener() {
        return getFactory().getSelectionListener();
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

    public static ContentReader getContentReader() {
        return getFactory().getContentReader();
    }

    /**
     * Lazy creation without synchronization: two threads calling this at the same time may each
     * build a factory, and whichever assignment lands last is the one kept. The local copy makes
     * sure the caller gets back a non-null instance even then.
     */
    public static PlatformComponents getFactory() {
        PlatformComponents platformComponents = factory;
        if (platformComponents == null) {
            platformComponents = createFactory();
            factory = platformComponents;
        }
        return platformComponents;
    }

    public static ItemFilter getItemFilter() {
        return getFactory().getItemFilter();
    }

    public static SearchSuggestionProvider getSearchSuggestionProvider() {
        return getFactory().getSearchSuggestionProvider();
    }

    public static String getPlatformName() {
        return getFactory().getPlatformName();
    }

    public static SpaceSaverController getSpaceSaverController() {
        return getFactory().getSpaceSaverController();
    }

    public static Table createTable(String str, String[] strArr, int[] iArr, int i, boolean z) {
        return getFactory().createTable(str, strArr, iArr, i, z);
    }

    public static Table createTable(String str, String[] strArr, int[] iArr, int[] iArr2, int i, boolean z) {
        return getFactory().createTable(str, strArr, iArr, iArr2, i, z);
    }

    public static Playback createPlayback(RecordCursor recordCursor, SourceContext sourceContext) {
        return getFactory().createPlayback(recordCursor, sourceContext);
    }

    public static void register(Object obj) {
        getFactory().register(obj);
    }

    public static LoginController createLoginController(ScreenContext screenContext, Controller controller, OnUpdateListener onUpdateListener, DialogManager dialogManager) {
        // Delegates to the five-argument overload with a null Refreshable, so the factory has to
        // accept null for that argument.
        return createLoginController(screenContext, controller, onUpdateListener, null, dialogManager);
    }

    public static LoginController createLoginController(ScreenContext screenContext, Controller controller, OnUpdateListener onUpdateListener, Refreshable refreshable, DialogManager dialogManager) {
        return getFactory().createLoginController(screenContext, controller, onUpdateListener, refreshable, dialogManager);
    }

    public static UserDataDeleter createUserDataDeleter(Controller controller) {
        return getFactory().createUserDataDeleter(controller);
    }

    public static void fetchLabel(String str, Long l, LabelEventListener labelEventListener) {
        getFactory().fetchLabel(str, l, labelEventListener);
    }

    /**
     * The method name differs only in case from the factory method execSQL. The SQL string is
     * passed through unchanged.
     */
    public static void execSql(String str) {
        getFactory().execSQL(str);
    }

    public static FamilyStateListener getFamilyStateListener() {
        return getFactory().getFamilyStateListener();
    }
}
