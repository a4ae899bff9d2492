/*
 * Supplies Android-backed implementations of the platform components that the shared client code
 * asks for. Most methods build a new object on each call from the Context and database name held
 * by the globally registered PlatformEnvironmentImpl, so that environment must be initialised
 * before any of them runs. Label, family and metadata actions come back as small adapters that
 * only enqueue background workers. Face counting runs on a shared static executor and reports to
 * its listener from onPostExecute on the main thread. The Cast object is the only thing this class
 * caches per instance.
 */
package com.gallavio.platform;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.AsyncTask;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.ViewUtils;
import com.gallavio.android.castdialog.CastProvider;
import com.gallavio.android.controller.AndroidAuthenticationController;
import com.gallavio.android.controller.CallLogCursorPlayback;
import com.gallavio.android.controller.FirebaseTokenProvider;
import com.gallavio.android.controller.SpaceSaverDeleteStrategy;
import com.gallavio.android.controller.UserDataDeleteController;
import com.gallavio.android.work.family.ImportToMyAccountWorker;
import com.gallavio.android.work.family.PostToFamilyWorker;
import com.gallavio.android.work.family.RemoveFromFamilyWorker;
import com.gallavio.android.work.label.LabelAddItemsWorker;
import com.gallavio.android.work.label.LabelDeleteWorker;
import com.gallavio.android.work.label.LabelRemoveItemsWorker;
import com.gallavio.android.work.label.LabelRemoveShareWorker;
import com.gallavio.android.work.label.LabelRenameWorker;
import com.gallavio.android.work.label.LabelSetCoverWorker;
import com.gallavio.android.work.media.ContentValidationWorker;
import com.gallavio.android.work.media.SaveMetadataWorker;
import com.gallavio.android.work.media.autoimport.AutoImportScheduler;
import com.gallavio.android.work.media.refresh.RefreshScheduler;
import com.gallavio.client.controller.Cast;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemSelectionListener;
import com.gallavio.client.controller.ItemUpdateListener;
import com.gallavio.client.controller.LabelEventListener;
import com.gallavio.client.controller.LabelOperations;
import com.gallavio.client.controller.LoginController;
import com.gallavio.client.controller.OnUpdateListener;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.controller.ProgressListener;
import com.gallavio.client.controller.Refreshable;
import com.gallavio.client.controller.SelectionListener;
import com.gallavio.client.controller.SpaceSaverController;
import com.gallavio.client.controller.FamilyStateListener;
import com.gallavio.client.controller.UserDataDeleter;
import com.gallavio.client.source.Label;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.Table;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.dal.DatabaseHelper;
import com.gallavio.http.HttpConnection;
import com.gallavio.platform.android.AndroidFileSystem;
import com.gallavio.platform.android.AndroidFileSystemInfo;
import com.gallavio.platform.android.AndroidMediaUtils;
import com.gallavio.platform.android.AndroidMimeTypeInfo;
import com.gallavio.platform.android.AndroidPlatformInfo;
import com.gallavio.platform.network.ConnectivityAdapter;
import com.gallavio.platform.network.OkHttp3ConnectionAdapter;
import com.gallavio.platform.database.CursorUtils;
import com.gallavio.platform.sqlite.SQLiteTable;
import com.gallavio.profile.sapi.ProfileService;
import com.gallavio.searchsuggestion.LabelSearchRepository;
import com.gallavio.searchsuggestion.SearchRepository;
import com.gallavio.util.AppLogger;
import com.gallavio.util.ExecutorCache;
import com.gallavio.util.MediaStore2;
import com.gallavio.util.StringUtils;

import app.db.SourceContext;
import app.di.ServiceFactory;

import java.util.List;

/**
 * Android specific implementations of methods of {@link PlatformComponents}.
 */
public class PlatformFactoryImpl implements PlatformComponents {

    /**
     * Shared by every instance of this class for face-count tasks; it wraps the platform AsyncTask
     * thread pool instead of creating its own threads.
     */
    private static final ExecutorCache sExecutor = new ExecutorCache(AsyncTask.THREAD_POOL_EXECUTOR);

    /**
     * Created lazily by getCast and then reused for the life of this factory object.
     */
    private Cast cast;

    /**
     * Every Context lookup goes through the global environment, so it throws IllegalStateException
     * if PlatformEnvironmentImpl.init has not run yet.
     */
    private Context getContext() {
        return getEnvironment().getContext();
    }

    private String getDbName() {
        return getEnvironment().getDbName();
    }

    /**
     * Casts whatever environment the holder has registered to the Android implementation; any
     * other PlatformEnvironment type causes a ClassCastException here, which all the Context and
     * database-name lookups depend on.
     */
    private PlatformEnvironmentImpl getEnvironment() {
        return (PlatformEnvironmentImpl) PlatformEnvironmentHolder.getEnvironment();
    }

    @Override
    public String getCacheDirPath() {
        return ViewUtils.getCacheDirPath(getContext());
    }

    @Override
    public DialogManager getDialogManager() {
        return new AndroidDialogManager();
    }

    /**
     * All three table factories open tables in the same database, the one named by the
     * environment; this overload passes autoIncrement through, and the indexed variant below also
     * adds per-column index flags.
     */
    @Override
    public Table createTable(String name, String[] columnNames, int[] columnTypes, int keyIndex, boolean autoIncrement) {
        return new SQLiteTable(getContext(), getDbName(), name, columnNames, columnTypes, keyIndex, autoIncrement);
    }

    @Override
    public Table createIndexedTable(String name, String[] columnNames, int[] columnTypes, int[] indexFlags, int keyIndex,
                                    boolean autoIncrement) {
        return new SQLiteTable(getContext(), getDbName(), name, columnNames, columnTypes,
                indexFlags, keyIndex, autoIncrement);
    }

    /**
     * Overload with no autoIncrement flag; the SQLiteTable constructor picks the default.
     */
    @Override
    public Table createTable(String name, String[] columnNames, int[] columnTypes, int keyIndex) {
        return new SQLiteTable(getContext(), getDbName(), name, columnNames, columnTypes, keyIndex);
    }

    @Override
    public PlatformFeatures getFeatures() {
        return new ConnectivityAdapter();
    }

    /**
     * The clip content is item.toString(), so a null item throws NullPointerException; "simple
     * text" is only the clip's label, not its content.
     */
    @Override
    public void copyToClipboard(Object item) {
        ClipData clip = ClipData.newPlainText("simple text", item.toString());
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Counts faces in the image at path off the main thread, then reports the count with the item
     * id to labelEventListener; a blank or null path returns at once and the listener is never
     * called.
     */
    @Override
    public void countFaces(String path, Long id, final LabelEventListener labelEventListener) {
        if (StringUtils.isBlank(path)) {
            return;
        }
        AsyncTask<Object, Void, Object> faceCountTask = new AsyncTask<Object, Void, Object>() {
            // Starts at -1 and is set in the background step from params[1]; if an exception is
            // thrown before that assignment, the listener receives -1 as the id.
            private Long itemId = -1L;

            @Override
            protected Object doInBackground(Object... params) {
                // The params arrive in the order given to executeOnExecutor below: path first,
                // then id.
                try {
                    String imagePath = (String) params[0];
                    this.itemId = (Long) params[1];
                    return AndroidMediaUtils.countFaces(imagePath);
                }
                catch (Exception ex) {
                    // Failures are logged and turned into a count of 0 rather than propagated, so
                    // onPostExecute still runs and the listener still gets a result.
                    AppLogger.error(PlatformFactoryImpl.class.getSimpleName(), () -> "Exception while counting faces.", ex);
                    return 0;
                }
            }

            @Override
            protected void onPostExecute(Object object) {
                // Runs on the main thread, so labelEventListener is called there rather than on
                // the pool thread.
                int faces = (Integer) object;
                labelEventListener.onLabelStatus(itemId, faces);
            }
        };
        ExecutorCache executorCache = sExecutor;
        if (executorCache != null) {
            // The shared cache is cleared before each submission, so every countFaces call resets
            // it before queuing its own task.
            executorCache.clear();
            faceCountTask.executeOnExecutor(sExecutor, path, id);
        }
    }

    @Override
    public Cast getCast() {
        // Built from the current Context on the first call; later calls return the same object
        // even if the environment's Context changes.
        if (cast == null) {
            cast = CastProvider.getInstance().createCast(getContext());
        }
        return cast;
    }

    /**
     * Only a CursorUtils can be played, because its underlying Android cursor is unwrapped; for
     * any other RecordCursor type, or a null cursor, this returns null, so callers must handle a
     * null Playback.
     */
    @Override
    public Playback createPlayback(RecordCursor cursor, SourceContext sourceContext) {
        CallLogCursorPlayback playback = null;
        if (cursor instanceof CursorUtils) {
            CursorUtils cursorUtils = (CursorUtils) cursor;
            playback = new CallLogCursorPlayback(cursorUtils.getCursor(), sourceContext);
        }
        return playback;
    }

    @Override
    public LoginController createLoginController(ScreenContext screenContext, Controller controller, OnUpdateListener updateListener, Refreshable refreshable, DialogManager dialogManager) {
        // Passes the caller's collaborators through unchanged and adds the environment's Context
        // between the update listener and the refreshable.
        return new AndroidAuthenticationController(screenContext, controller, updateListener, getContext(), refreshable, dialogManager);
    }

    @Override
    public LabelOperations getLabelOperations() {
        // A new adapter is returned on each call, and each operation only enqueues the matching
        // worker with the label and list position; the change is not applied by the time the
        // method returns.
        return new LabelOperations() {
            @Override
            public void removeItemsFromLabel(List<String> paths, Label label, int position) {
                LabelRemoveItemsWorker.enqueue(getContext(), paths, label, position);
            }

            @Override
            public void addItemsToLabel(List<Long> ids, Label label, int position) {
                LabelAddItemsWorker.enqueue(getContext(), ids, label, position);
            }

            @Override
            public void setLabelCover(Long id, Label label, int position) {
                LabelSetCoverWorker.enqueue(getContext(), id, label, position);
            }

            @Override
            public void removeLabelShare(Label label, int position) {
                LabelRemoveShareWorker.enqueue(getContext(), label, position);
            }

            @Override
            public void renameLabel(Label label, int position) {
                LabelRenameWorker.enqueue(getContext(), label, position);
            }

            @Override
            public void deleteLabel(Label label) {
                LabelDeleteWorker.enqueue(getContext(), label);
            }
        };
    }

    @Override
    public SpaceSaverController getSpaceSaverController() {
        // Each call builds a new controller whose delete strategy is bound to the current Context.
        return new SpaceSaverController(new SpaceSaverDeleteStrategy(getContext()));
    }

    @Override
    public UrlHelper getUrlHelper() {
        return new AndroidMimeTypeInfo();
    }

    @Override
    public HttpConnection getHttpClient() {
        // The three HTTP clients are all built from the controller's current configuration and
        // customization; only the sync client also receives the Context.
        return OkHttp3ConnectionAdapter.createSapi(getController().getConfiguration(), getController().getCustomization());
    }

    @Override
    public HttpConnection getDownloadHttpClient() {
        return OkHttp3ConnectionAdapter.createForSapi(getController().getConfiguration(), getController().getCustomization());
    }

    @Override
    public HttpConnection getSyncHttpClient() {
        return OkHttp3ConnectionAdapter.create(getContext(), getController().getConfiguration(), getController().getCustomization());
    }

    @Override
    public Controller getController() {
        // Comes from the AppInitializer singleton, so the HTTP client methods above also depend on
        // that initialisation.
        return AppInitializer.getInstance().getController();
    }

    @Override
    public FileSystem getFileSystem() {
        return new AndroidFileSystem(getContext());
    }

    @Override
    public UserDataDeleter createUserDataDeleter(Controller controller) {
        return new UserDataDeleteController(controller, getContext());
    }

    @Override
    public ContentReader getPushTokenProvider() {
        return new FirebaseTokenProvider();
    }

    @Override
    public MediaStore2 getMediaUtils() {
        return new AndroidMediaUtils(getContext());
    }

    @Override
    public ItemSelectionListener getFamilyItemActions() {
        // Like the label operations, family actions only enqueue workers; position is passed only
        // for postToFamily.
        return new ItemSelectionListener() {
            @Override
            public void importToMyAccount(List<Long> ids) {
                ImportToMyAccountWorker.enqueue(getContext(), ids);
            }

            @Override
            public void postToFamily(List<Long> ids, int position) {
                PostToFamilyWorker.enqueue(getContext(), ids, position);
            }

            @Override
            public void removeFromFamily(List<Long> ids) {
                RemoveFromFamilyWorker.enqueue(getContext(), ids);
            }
        };
    }

    @Override
    public void execSQL(String sql) {
        // Runs the raw statement on the writable database of the environment's DB through the
        // shared helper instance; nothing is returned, and any error from execSQL propagates to
        // the caller.
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getContext(), getDbName());
        databaseHelper.getWritableDatabase().execSQL(sql);
    }

    @Override
    public ItemFilter getItemFilter() {
        return new AcceptAllItemFilter();
    }

    @Override
    public FamilyStateListener getAutoImportScheduler() {
        // A new scheduler bound to the current Context is created on each call and exposed only
        // through the FamilyStateListener interface.
        return AutoImportScheduler.create(getContext());
    }

    @Override
    public SelectionListener getRefreshScheduler() {
        return RefreshScheduler.create(getContext());
    }

    @Override
    public ItemUpdateListener getMetadataSaver() {
        // Each update enqueues one save worker carrying the item id, the field names and the
        // position; nothing is saved by the time onItemsUpdated returns.
        return new ItemUpdateListener() {
            @Override
            public void onItemsUpdated(Long id, String[] fields, int position) {
                SaveMetadataWorker.enqueue(getContext(), id, fields, position);
            }
        };
    }

    @Override
    public SearchRepository getSearchSuggestions() {
        // Suggestions read from the same shared DatabaseHelper instance that execSQL writes
        // through.
        DatabaseHelper helper = DatabaseHelper.getInstance(getContext(), getDbName());
        return new LabelSearchRepository(helper);
    }

    @Override
    public KeyValueStore getFileSystemInfo() {
        return new AndroidFileSystemInfo(getContext());
    }

    @Override
    public PlatformInfo getDeviceInfo() {
        return new AndroidPlatformInfo(getContext());
    }

    @Override
    public ProgressListener getContentValidationScheduler() {
        // The method reference adapts ContentValidationWorker.scheduleValidation to
        // ProgressListener, so its parameters must match that interface's single abstract method.
        return ContentValidationWorker::scheduleValidation;
    }

    @Override
    public ProfileService getLegacyProfileApi() {
        // Built through ServiceFactory from the current Context on every call.
        return ServiceFactory.createProfileService(getContext());
    }
}
