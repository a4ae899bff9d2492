/*
 * Builds the app's services, repositories, view models and controllers on demand through static
 * factory methods, reading shared state from the Controller singleton: its configuration,
 * customization, notifier store, content store and display manager. Most network-facing objects
 * are built along one path. createSapiConnectionFor yields a client for a context, which is cast
 * to ExtraInterceptorClient and wrapped with the SAPI URL in a RetrofitServiceFactory that is then
 * handed to the repository or service. The class keeps no fields, so each call builds new objects,
 * apart from whatever the called getInstance methods hand back. Controller.getInstance must be
 * ready before most of these methods run.
 */
package app.di;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.gallavio.analytics.AnalyticsRegistry;
import com.gallavio.android.controller.picoftheday.PicOfTheDayGoToDateController;
import com.gallavio.android.controller.picoftheday.PicOfTheDayDiscardController;
import com.gallavio.android.source.media.gallery.GallerySource;
import com.gallavio.android.permissions.core.PermissionManager;
import com.gallavio.android.widget.transfer.DownloadItemConverter;
import com.gallavio.battery.BatteryLevelController;
import com.gallavio.battery.BatteryLevelControllerI;
import com.gallavio.blog.sapi.BlogSapiClient;
import com.gallavio.captcha.sapi.CaptchaProviderFactory;
import com.gallavio.client.account.QuotaHandler;
import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.collection.CollectionFactory;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.BackupModeSelectionCustomization;
import com.gallavio.client.controller.BandwidthSaverController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.DeleteItemsHandler;
import com.gallavio.client.controller.RoundRobinNotificationHandler;
import com.gallavio.client.controller.FeaturesHelper;
import com.gallavio.client.controller.OnUpdateListener;
import com.gallavio.client.controller.LoginController;
import com.gallavio.client.controller.Refreshable;
import com.gallavio.client.controller.OnboardingCustomization;
import com.gallavio.client.controller.UnprotectedItemsNotifier;
import com.gallavio.client.controller.PropertiesHandler;
import com.gallavio.client.controller.RefreshTrigger;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.controller.SignupPhoneAutofillCustomization;
import com.gallavio.client.controller.SkipWelcomeScreenCustomization;
import com.gallavio.client.controller.SourceItemsHandler;
import com.gallavio.client.controller.SourceRefreshHelper;
import com.gallavio.client.controller.pictureoftheday.PicOfTheDayManager;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.MediaStoreFileSaver;
import com.gallavio.client.share.intent.impl.ShareTextLauncher;
import com.gallavio.client.source.LabelListCache;
import com.gallavio.client.ui.AlbumCoverProvider;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.client.ui.OpenItemStateResolver;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.SubscriptionScreen;
import com.gallavio.client.ui.startupflow.StartupIntentFactory;
import com.gallavio.configuration.RemoteConfigKey;
import com.gallavio.configuration.RemoteConfigProvider;
import com.gallavio.contentprovider.ContentProviderQuery;
import com.gallavio.dal.BlogRepository;
import com.gallavio.dal.BlogRepositoryImpl;
import com.gallavio.dal.DeviceSettingsRepository;
import com.gallavio.dal.ForcedDownloadSettings;
import com.gallavio.dal.NewHighlightsRepository;
import com.gallavio.dal.PlansRepository;
import com.gallavio.dal.email.UserEmailRepository;
import com.gallavio.dal.email.ConfigurationEmailStore;
import com.gallavio.dal.subscription.CachedSubscriptionRepository;
import com.gallavio.dal.subscription.FastSubscriptionRepositoryWithRefreshFromNetwork;
import com.gallavio.dal.subscription.IUserSubscriptionRepository;
import com.gallavio.dal.subscription.SubscriptionCache;
import com.gallavio.dal.subscription.SubscriptionRepository;
import com.gallavio.dal.userfeature.FeatureRepository;
import com.gallavio.dal.userfeature.UserFeatureRepository;
import com.gallavio.domain.mobileconnect.MobileConnectParams;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.domain.service.ImageLoader;
import com.gallavio.domain.service.PicassoImageLoader;
import com.gallavio.domain.service.ImageUrlProvider;
import com.gallavio.domain.service.ImageUrlSource;
import com.gallavio.domain.service.UploadStatusReader;
import com.gallavio.domain.signup.CaptchaManager;
import com.gallavio.featurehint.RemoteFeatureHintHelper;
import com.gallavio.folder.sapi.FolderApi;
import com.gallavio.folder.sapi.FolderRepository;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.RecordFilter;
import com.gallavio.client.storage.Table;
import com.gallavio.folders.securelinks.SecureLinksFactoryKt;
import com.gallavio.folders.securelinks.SecureLinksStatus;
import com.gallavio.functional.Mapper;
import com.gallavio.functional.ValueSupplier;
import com.gallavio.json.JsonParserImpl;
import com.gallavio.manualbackup.ManualBackupViewModel;
import com.gallavio.manualbackup.gallery.GalleryMediaStoreProvider;
import com.gallavio.manualbackup.gallery.LocalMediaDeleter;
import com.gallavio.manualbackup.gallery.TableCloudItemsProvider;
import com.gallavio.media.loader.ItemsLoader;
import com.gallavio.media.sapi.FavoritePicturesClient;
import com.gallavio.media.sapi.MediaRepository;
import com.gallavio.media.sapi.MediaSapiRepository;
import com.gallavio.mediasharedlinks.sapi.MediaSharedLinksServiceKtKt;
import com.gallavio.mobileconnect.sapi.RetrofitMobileConnectValidator;
import com.gallavio.network.NetworkStatusObserver;
import com.gallavio.picoftheday.CreationDateWriter;
import com.gallavio.picoftheday.ImageImporter;
import com.gallavio.picoftheday.ImportedPicOfTheDaySource;
import com.gallavio.picoftheday.LocalPicOfTheDayGenerator;
import com.gallavio.picoftheday.LocalPictureSource;
import com.gallavio.picoftheday.PicOfTheDayBitmapGenerator;
import com.gallavio.picoftheday.PicOfTheDayBitmapLoader;
import com.gallavio.picoftheday.PicOfTheDayRepository;
import com.gallavio.picoftheday.RemotePicOfTheDaySource;
import com.gallavio.picoftheday.importer.PicOfTheDayImportController;
import com.gallavio.platform.DialogManager;
import com.gallavio.platform.PlatformFeatures;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.platform.network.ConnectivityAdapter;
import com.gallavio.profile.sapi.DefaultEmailService;
import com.gallavio.profile.sapi.DefaultProfileService;
import com.gallavio.profile.sapi.ProfileService;
import com.gallavio.sapi.client.ApiClient;
import com.gallavio.sapi.client.ExtraInterceptorClient;
import com.gallavio.sapi.client.DefaultApiClient;
import com.gallavio.sapi.client.ClientProvider;
import com.gallavio.sapi.client.RetrofitServiceCreator;
import com.gallavio.sapi.client.RetrofitServiceFactory;
import com.gallavio.sapisync.SapiClient;
import com.gallavio.sapisync.sapi.LabelSapiManager;
import com.gallavio.sapisync.sapi.SapiClientFactory;
import com.gallavio.sapisync.sapi.SapiClientProvider;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.sapisync.sapi.SapiService;
import com.gallavio.selectdevicebackup.GalleryBackupPersistence;
import com.gallavio.selectdevicebackup.SelectDeviceBackupViewModel;
import com.gallavio.storage.LocalItemHandler;
import com.gallavio.storage.LocalItemTableUpdater;
import com.gallavio.storage.LocalItemUpdater;
import com.gallavio.storage.LocalTwinDetection;
import com.gallavio.subscription.ConfirmedSubscriptionPlanUpdate;
import com.gallavio.subscription.DefaultSubscriptionPlanUpdate;
import com.gallavio.subscription.SubscriptionUpdateListener;
import com.gallavio.subscription.SubscriptionPlanUpdate;
import com.gallavio.subscription.SubscriptionUpdateProvider;
import com.gallavio.subscription.impl.ChangePlanConfirmer;
import com.gallavio.subscription.impl.PaymentUrlRepository;
import com.gallavio.subscription.model.Plan;
import com.gallavio.subscription.sapi.SubscriptionService;
import com.gallavio.subscription.sapi.SubscriptionServiceImpl;
import com.gallavio.termsandcondition.repository.TermsAndConditionsRepository;
import com.gallavio.transfer.ForcedUploadStore;
import com.gallavio.transfer.TransferControlRepository;
import com.gallavio.transfer.UploadUrlSource;
import com.gallavio.transfer.pending.TransferControlStore;
import com.gallavio.transfer.upload.ContentValidator;
import com.gallavio.transfer.upload.SingleContentValidation;
import com.gallavio.trash.sapi.TrashRepository;
import com.gallavio.trash.sapi.TrashRepositoryKtKt;
import com.gallavio.ui.blog.detailpost.DetailBlogPostViewModel;
import com.gallavio.ui.blog.listpost.BlogListPostViewModel;
import com.gallavio.ui.common.DefaultIntentLauncher;
import com.gallavio.ui.common.IntentLauncher;
import com.gallavio.ui.common.ItemPlayer2;
import com.gallavio.ui.whatsapp.WhatsAppConfigurationPage;
import com.gallavio.upload.sapi.ItemUploader;
import com.gallavio.upload.sapi.UploadClient;
import com.gallavio.uploadall.BackupImporter;
import com.gallavio.uploadall.FirstSyncChecker;
import com.gallavio.uploadall.ConfigurationFirstSyncChecker;
import com.gallavio.uploadall.ImportScheduler;
import com.gallavio.util.StringUtils;
import com.gallavio.whatsapp.backup.BackupEngine;
import com.gallavio.whatsapp.backup.MediaBackupZipper;
import com.gallavio.whatsapp.backup.WhatsAppBackupEngine;
import com.gallavio.whatsapp.restore.BackupRestoreSource;
import com.gallavio.whatsapp.restore.WhatsAppBackupRestorer;
import com.gallavio.whatsapp.restore.WhatsAppMediaRestorer;
import com.gallavio.whatsapp.restore.WhatsAppRestoreCoordinator;

import watch.folder.WatchFolderSources;
import app.messages.MessageResolver;
import app.network.constraint.ConfigNetworkConstraintProvider;
import app.db.SourceContext;
import app.db.SourceRegistry;
import app.media2.ThumbnailLoader;
import app.media2.ThumbnailLoaderImpl;
import app.msisdn.MsisdnUrlBuilder;
import app.subscription.ActivablePlanExtractor;
import app.subscription.PlanDescriptionFormatter;
import app.subscription.PurchaseUponSignupCheck;
import app.emailvalidation.ConfirmEmailPresenter;
import app.itemlist.ItemListStore;
import app.profile.ProfileServiceImpl;
import app.importer.ImportViewModel;
import app.localmedia.LocalItemPlayer;
import app.navigation.DefaultSignInOptionsHandler;
import app.navigation.OnboardingAssetsDrawables;
import app.navigation.OnboardingViewModel;
import app.photoeditor.AssetLoader;
import app.photoeditor.PackageUpdater;
import app.photoeditor.PhotoEditorPackageRepository;
import app.preload.AssetPreloader;
import app.puzzle.PuzzleCustomization;
import app.sharedlinks.SharedLinkRepository;
import app.sharedlinks.SharedLinkRepositoryFactory;
import app.sharedlinks.mvi.MediaSharedLinksViewModel;
import app.store.Store;
import app.store.StoreHandle;
import app.terms2.TermsAndConditionsRepositoryFactory;
import app.trash.TrashService;
import app.trash.TrashServiceImpl;
import app.tvpanel.ProfileTvPanelStatus;
import app.tvpanel.TvPanelStatusSource;
import app.backup.WhatsAppBackupStore;
import app.backup.ConfigPageProvider;
import app.whatsapp.result.WhatsAppViewModel;
import app.whatsapp.zip.WhatsAppBackupDownloader;
import app.whatsapp.zip.WhatsAppBackupVerifier;
import app.whatsapp.zip.WhatsAppZipHandler;

import io.reactivex.Completable;
import io.reactivex.Single;

import okhttp3.OkHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.Map;

/**
 * Has only static methods and no fields, so it holds no state of its own; every dependency is
 * resolved again on each call.
 */
public class ServiceFactory {

    /**
     * Builds a new label SAPI manager on each call. The handler and the client read the same
     * configuration, and the handler gets a freshly created credentials provider.
     * createCollectionFactory and createAlbumCoverProvider each call this, so they never share a
     * manager.
     */
    private static SapiService createSapiSyncClient() {
        Configuration config = getConfiguration();
        SapiHandler sapiHandler = new SapiHandler(config, config.createCredentialsProvider());
        SapiClient sapiClient = new SapiClient(config);
        return new LabelSapiManager(sapiHandler, sapiClient);
    }

    /**
     * Hands out the controller's core services under the MessageResolver type. Formatters, the
     * bandwidth saver, the profile helper and several view models receive this same object as
     * their dispatcher.
     */
    public static MessageResolver getDispatcher() {
        return Controller.getInstance().getCoreServices();
    }

    /**
     * Creates a client for the configuration's context and casts it to ExtraInterceptorClient; if
     * the client factory returned any other type, the cast throws ClassCastException. The remote
     * and imported picture-of-the-day sources, shared links, the first sync check and
     * SourceItemsHandler all call this, so each builds its own client chain.
     */
    public static MediaRepository createMediaSapi(){
        Configuration configuration = ServiceFactory.getConfiguration();
        ExtraInterceptorClient clientProvider = (ExtraInterceptorClient) ServiceFactory.createSapiConnectionFor(configuration.getContext());
        RetrofitServiceFactory serviceCreator = new RetrofitServiceFactory(configuration.getSapiUrl(),clientProvider);
        return new MediaSapiRepository(serviceCreator);
    }

    /**
     * Passes the raw OkHttpClient and the SAPI base URL to the validator, rather than a
     * RetrofitServiceFactory as the other SAPI services get.
     */
    public static RetrofitMobileConnectValidator createMobileConnectService() {
        // Uses the shared client from SapiClientProvider, not the per-context one from
        // createSapiConnectionFor, so no cast to ExtraInterceptorClient is needed.
        OkHttpClient okHttpClient = createSapiConnection().getClient();
        String baseUrl = getConfiguration().getSapiUrl();
        return new RetrofitMobileConnectValidator(okHttpClient, baseUrl);
    }

    /**
     * Reads the state and the redirect URL from customization once, when this is called. The
     * anonymous MobileConnectParams returns those captured strings, so an instance that already
     * exists does not see later customization changes.
     */
    public static MobileConnectParams createUserInfo() {
        Customization customization = Controller.getInstance().getCustomization();

        final String state = customization.getMobileConnectState();
        final String redirectUrl = customization.getMobileConnectRedirectUrl();

        return new MobileConnectParams() {
            @Override
            public String getState() {
                return state;
            }

            @Override
            public String getRedirectUrl() {
                return redirectUrl;
            }
        };
    }

    public static IntentLauncher createUiFactory() {
        return new DefaultIntentLauncher();
    }

    /**
     * The returned ConnectivityAdapter is the PlatformFeatures object that createProfileHelper
     * passes to ProfileHelper.
     */
    public static PlatformFeatures createPlatformFactory() {
        return new ConnectivityAdapter();
    }


    public static NewHighlightsRepository getDalRepository() {
        return NewHighlightsRepository.getInstance();
    }

    /**
     * Returns the client that SapiClientProvider builds from the controller's configuration and
     * customization, with no Context involved. The mobile connect, photo editor, feature hint and
     * captcha factories use this shared client instead of the per-context one.
     */
    private static ApiClient createSapiConnection() {
        return SapiClientProvider.getSapiClient(Controller.getInstance().getConfiguration(),
                Controller.getInstance().getCustomization());
    }


    /**
     * Creates a new credentials provider on every call and casts the SapiClientFactory result to
     * ClientProvider. Most callers then cast it again to ExtraInterceptorClient, so the factory
     * has to return an object of that type for them.
     */
    public static ClientProvider createSapiConnectionFor(Context context) {
        Configuration configuration = getConfiguration();
        Customization customization = Controller.getInstance().getCustomization();
        return (ClientProvider) SapiClientFactory.getSapiClient(configuration.createCredentialsProvider(), configuration, customization, context);
    }

    /**
     * Network-backed checker: its SubscriptionRepository gets a new SAPI service and a new cache
     * each time. createStartupIntentFactory builds this checker even when it goes on to choose the
     * cached one.
     */
    private static ValueSupplier<Single<Boolean>> createSubscriptionChecker() {
        return createRepositorySubscriptionChecker(new SubscriptionRepository(createSubscriptionSapi(), createSubscriptionCache()));
    }

    /**
     * Wraps any subscription repository in the same PurchaseUponSignupCheck, together with the
     * configuration and a FeaturesHelper over the server caps. That FeaturesHelper is built the
     * same way as in createFeaturesHelper.
     */
    private static ValueSupplier<Single<Boolean>> createRepositorySubscriptionChecker(IUserSubscriptionRepository iUserSubscriptionRepository) {
        return new PurchaseUponSignupCheck(iUserSubscriptionRepository, getConfiguration(),
                new FeaturesHelper(ServerCaps.of(getController())));
    }

    /**
     * The bitmap generator is built from the configuration's context, not from a caller's context,
     * so this factory needs no Context parameter.
     */
    public static PicOfTheDayBitmapLoader createPicOfTheDayStore() {
        return new PicOfTheDayBitmapLoader(getController().getUtils(),
                createPicOfTheDayBitmapGenerator(getConfiguration().getContext()));
    }

    /**
     * Combines a StoreHandle over the notifier store, the OkHttp client of the shared SAPI
     * connection and the package URL taken from customization.
     */
    private static PhotoEditorPackageRepository createPhotoEditorPackageRepository() {
        return new PhotoEditorPackageRepository(new StoreHandle(getController().getNotifier()), createSapiConnection().getClient(),
                Controller.getInstance().getCustomization().getPhotoEditorPackageUrl());
    }

    private static RemotePicOfTheDaySource createRemotePicOfTheDaySource() {
        return new RemotePicOfTheDaySource(createMediaSapi());
    }

    /**
     * Reads local pictures through the controller's Android context.
     */
    private static LocalPicOfTheDayGenerator createLocalPicOfTheDayGenerator() {
        LocalPictureSource pictureSource = new LocalPictureSource(getController().getAndroidContext());
        return new LocalPicOfTheDayGenerator(pictureSource);
    }

    /**
     * Each call builds a complete new manager graph: repository, bitmap loader, local generator
     * and remote source, and the remote source brings its own media SAPI client. The go-to-date,
     * import and discard controllers each call this, so each one holds a separate manager.
     */
    public static PicOfTheDayManager createPicOfTheDayManager() {
        return new PicOfTheDayManager(createPicOfTheDayRepository(), getConfiguration().getContext(),
                createPicOfTheDayStore(), createLocalPicOfTheDayGenerator(), createRemotePicOfTheDaySource());
    }

    private static ImportedPicOfTheDaySource createImportedPicOfTheDaySource() {
        return new ImportedPicOfTheDaySource(createMediaSapi());
    }

    /**
     * Backed by a StoreHandle around the controller's notifier, the same Store that getStore
     * returns.
     */
    public static PicOfTheDayRepository createPicOfTheDayRepository() {
        StoreHandle storeHandle = new StoreHandle(getController().getNotifier());
        return new PicOfTheDayRepository(storeHandle);
    }

    /**
     * Unlike the other SAPI clients here, this Retrofit factory is built on getServerUrl rather
     * than getSapiUrl.
     */
    public static FavoritePicturesClient createFavoritePicturesClient() {
        Configuration configuration = getConfiguration();
        ExtraInterceptorClient clientProvider = (ExtraInterceptorClient) createSapiConnectionFor(getConfiguration().getContext());
        return new FavoritePicturesClient(new RetrofitServiceFactory(configuration.getServerUrl(), clientProvider));
    }

    /**
     * Two levels of lambda. The supplier returns a mapper, and each apply call on that mapper
     * creates a new SubscriptionHandler and returns its changePlanAsync Completable. The handler
     * is therefore created when a plan is applied, not when the supplier is obtained.
     */
    public static ValueSupplier<Mapper<Plan, Completable>> getPlanUpdater() {
        return () -> plan -> createSubscriptionHandler().changePlanAsync(plan);
    }

    /**
     * The formatter gets the dispatcher so that plan descriptions are built through the core
     * services.
     */
    public static Mapper<Plan, String> createPlanDescriptionFormatter() {
        return PlanDescriptionFormatter.create(getDispatcher());
    }

    public static PlansRepository createPlansRepository() {
        return new PlansRepository();
    }

    private static PropertiesHandler createPropertiesHandler() {
        return new PropertiesHandler(getController());
    }

    /**
     * The content store is the registry that the factories below query with getSourceById.
     */
    public static SourceRegistry getSourceRegistry() {
        return getController().getContentStore();
    }

    /**
     * Feeds the helper the shared client's OkHttp client, the feature hints URL from
     * customization, a round-robin notification handler over the controller and a StoreHandle over
     * the notifier.
     */
    public static RemoteFeatureHintHelper createFeatureHintHelper() {
        return new RemoteFeatureHintHelper(createSapiConnection().getClient(),
                Controller.getInstance().getCustomization().getFeatureHintsUrl(),
                new RoundRobinNotificationHandler(Controller.getInstance()), new StoreHandle(getController().getNotifier()));
    }

    /**
     * Combines the user feature repository with a FeaturesHelper over the server caps.
     */
    public static SecureLinksStatus createSecureLinksStatus() {
        return SecureLinksFactoryKt.create(getFeatureRepository(), createFeaturesHelper());
    }

    /**
     * The shared links service and the media repository each get their own client: one is built
     * here, and createMediaSapi builds another. One call therefore creates two per-context
     * clients.
     */
    public static SharedLinkRepository createSharedLinkRepository() {
        Configuration configuration = getConfiguration();
        ExtraInterceptorClient clientProvider = (ExtraInterceptorClient) createSapiConnectionFor(configuration.getContext());
        return SharedLinkRepositoryFactory.create(
                MediaSharedLinksServiceKtKt.createMediaSharedLinksService(new RetrofitServiceFactory(configuration.getSapiUrl(), clientProvider)),
                createMediaSapi());
    }

    /**
     * The extractor gets its own new SubscriptionHandler over the configuration.
     */
    public static ValueSupplier<Single<Plan>> createActivablePlanExtractor() {
        return new ActivablePlanExtractor(createSubscriptionHandler());
    }

    // Answers from the cached subscription first and refreshes it from the network
    private static ValueSupplier<Single<Boolean>> createCachedSubscriptionChecker() {
        // The same cache instance goes to both repositories, so the two work on one cache rather
        // than two.
        SubscriptionCache subscriptionCache = createSubscriptionCache();
        SubscriptionRepository networkRepository = new SubscriptionRepository(createSubscriptionSapi(), subscriptionCache);
        CachedSubscriptionRepository cachedRepository = new CachedSubscriptionRepository(subscriptionCache);
        // Uses the same PurchaseUponSignupCheck wrapper as the network-only checker, so the two
        // checkers differ only in the repository they read from.
        return createRepositorySubscriptionChecker(
                new FastSubscriptionRepositoryWithRefreshFromNetwork(cachedRepository, networkRepository));
    }

    /**
     * Takes the application context of the given context before creating the client, so callers
     * may pass an Activity without that Activity being handed to the client. The profile, email
     * and terms factories go through here.
     */
    private static RetrofitServiceFactory createRetrofitServiceFactory(Context context) {
        ExtraInterceptorClient clientProvider = (ExtraInterceptorClient) createSapiConnectionFor(context.getApplicationContext());
        return new RetrofitServiceFactory(Controller.getInstance().getConfiguration().getSapiUrl(), clientProvider);
    }

    /**
     * The notifier doubles as the key-value Store that StoreHandle, the subscription cache and the
     * transfer singletons are built on.
     */
    public static Store getStore() {
        return getController().getNotifier();
    }

    /**
     * Backs the label list cache with the controller's media source manager and the given context.
     */
    public static LabelListCache createLabelListCache(Context context) {
        return new WatchFolderSources(getController().getMediaSourceManager(), context);
    }

    /**
     * Each call returns a distinct cache, but all of them wrap the same notifier store.
     */
    private static SubscriptionCache createSubscriptionCache() {
        return new SubscriptionCache(Controller.getInstance().getNotifier());
    }

    /**
     * The passed context only goes to getInstance; the client is always built from the
     * configuration's context.
     */
    public static ImageLoader createImageLoader(Context context) {
        return PicassoImageLoader.getInstance(context, (ExtraInterceptorClient) createSapiConnectionFor(getConfiguration().getContext()));
    }

    public static SubscriptionService createSubscriptionSapi() {
        Configuration configuration = getConfiguration();
        ExtraInterceptorClient clientProvider = (ExtraInterceptorClient) createSapiConnectionFor(configuration.getContext());
        return new SubscriptionServiceImpl(new RetrofitServiceFactory(configuration.getSapiUrl(), clientProvider));
    }

    /**
     * The image loader gets the application context of the given context, and image URLs come from
     * the configuration-backed provider.
     */
    public static ThumbnailLoader createThumbnailLoader(Context context) {
        return new ThumbnailLoaderImpl(context, getCustomization(), createImageLoader(context.getApplicationContext()),
                createImageUrlSource());
    }

    /**
     * A new handler over the configuration on every call; plan changes, plan extraction and
     * subscription updates never share one.
     */
    private static SubscriptionHandler createSubscriptionHandler() {
        return new SubscriptionHandler(getConfiguration());
    }

    /**
     * Two different types named BlogRepository are involved: the app.blog one is the interactor,
     * and it wraps the dal repository built by createBlogRepository.
     */
    public static app.blog.BlogRepository createBlogInteractor() {
        return new app.blog.BlogRepository(createBlogRepository());
    }

    public static RefreshTrigger getRefreshController() {
        return getController().getRefreshTrigger();
    }

    /**
     * Each customization helper calls this, so each gets its own provider, seeded with the
     * defaults built from that customization.
     */
    public static RemoteConfigProvider createRemoteConfigProvider(Customization customization) {
        return RemoteConfigProvider.Factory.create(createRemoteConfigDefaults(customization));
    }

    /**
     * The trash service combines the Retrofit-backed trash repository with the server caps of the
     * controller.
     */
    public static TrashService createTrashService() {
        Configuration configuration = getConfiguration();
        ExtraInterceptorClient clientProvider = (ExtraInterceptorClient) createSapiConnectionFor(configuration.getContext());
        TrashRepository trashRepository = TrashRepositoryKtKt.createTrashRepository(
                new RetrofitServiceFactory(configuration.getSapiUrl(), clientProvider));
        return new TrashServiceImpl(trashRepository, ServerCaps.of(getController()));
    }

    public static BlogRepository createBlogRepository() {
        Configuration configuration = getConfiguration();
        ExtraInterceptorClient clientProvider = (ExtraInterceptorClient) createSapiConnectionFor(configuration.getContext());
        BlogSapiClient blogClient = new BlogSapiClient(new RetrofitServiceFactory(configuration.getSapiUrl(), clientProvider));
        return new BlogRepositoryImpl(blogClient);
    }

    /**
     * The MSISDN is passed as a lambda, so it is read from the configuration each time the builder
     * asks for it instead of being fixed at creation.
     */
    public static MsisdnUrlBuilder createMsisdnUrlBuilder() {
        return new MsisdnUrlBuilder(getController().getCustomization(),
                () -> getConfiguration().getOauth2Msisdn());
    }

    /**
     * The same captcha path as createCaptchaManagerFor, with the SAPI URL as its base.
     */
    public static CaptchaManager createCaptchaManager() {
        return createCaptchaManagerFor(getConfiguration().getSapiUrl());
    }

    /**
     * The SAPI URL serves both as the Retrofit base URL and as the base of UploadUrlSource, which
     * also reads the controller's app status.
     */
    public static ItemUploader createUploadClient() {
        Configuration configuration = getConfiguration();
        ExtraInterceptorClient clientProvider = (ExtraInterceptorClient) createSapiConnectionFor(configuration.getContext());
        RetrofitServiceFactory serviceFactory = new RetrofitServiceFactory(configuration.getSapiUrl(), clientProvider);
        UploadUrlSource uploadUrlSource = new UploadUrlSource(getController().getAppStatus(), configuration.getSapiUrl());
        return new UploadClient(serviceFactory, uploadUrlSource);
    }

    public static Configuration getConfiguration() {
        return Controller.getInstance().getConfiguration();
    }

    public static ConfigurationEmailStore createUserEmailSource() {
        return new ConfigurationEmailStore(getConfiguration());
    }

    /**
     * Same instance as Controller.getInstance; it is private, so outside code goes through the
     * public getters instead.
     */
    private static Controller getController() {
        return Controller.getInstance();
    }

    public static FeatureRepository getFeatureRepository() {
        return UserFeatureRepository.create();
    }

    public static Customization getCustomization() {
        return Controller.getInstance().getCustomization();
    }

    /**
     * One backup store, downloader, verifier and zip handler are shared by the backup restorer and
     * the media restorer, so both work on the same store instance. The downloader pulls items
     * through the source returned by getMediaSource, converted by DownloadItemConverter and
     * throttled by a new bandwidth saver.
     */
    public static BackupRestoreSource createRestoreEngine() {
        WhatsAppBackupStore backupStore = new WhatsAppBackupStore(PlatformLocator.getFileSystem(), getConfiguration());
        WhatsAppBackupDownloader downloader = new WhatsAppBackupDownloader(getMediaSource(),
                new DownloadItemConverter(Controller.getInstance()), getConfiguration(), createBandwidthSaverController());
        WhatsAppBackupVerifier verifier = new WhatsAppBackupVerifier(backupStore);
        WhatsAppZipHandler zipHandler = new WhatsAppZipHandler(backupStore, JsonParserImpl.getDefault());
        WhatsAppBackupRestorer backupRestorer = new WhatsAppBackupRestorer(downloader, verifier, zipHandler, backupStore);
        WhatsAppMediaRestorer mediaRestorer = new WhatsAppMediaRestorer(downloader, verifier, zipHandler, backupStore);
        return new WhatsAppRestoreCoordinator(backupRestorer, mediaRestorer);
    }

    /**
     * Gathers the controller, configuration, dispatcher, platform features, a profile service for
     * the given context and a features helper into one ProfileHelper.
     */
    public static ProfileHelper createProfileHelper(Context context) {
        return new ProfileHelper(Controller.getInstance(), getConfiguration(), getDispatcher(), createPlatformFactory(),
                createProfileService(context), createFeaturesHelper());
    }

    public static DialogManager getDialogManager() {
        return PlatformLocator.getDialogManager();
    }

    public static ScreenNavigator getDisplayManager() {
        return Controller.getInstance().getDisplayManager();
    }

    public static DeviceSettingsRepository createDeviceSettingsRepository() {
        return new DeviceSettingsRepository();
    }

    public static FeaturesHelper createFeaturesHelper() {
        return new FeaturesHelper(ServerCaps.of(getController()));
    }

    /**
     * Looks up the source registered under id 256 in the content store. The WhatsApp downloader,
     * the delete handler, the local item handlers and the import view model all use this lookup.
     */
    public static SourceContext getMediaSource() {
        return Controller.getInstance().getContentStore().getSourceById(256);
    }

    /**
     * The store and the first zip handler are shared by the media importer and the uploader. The
     * zipper gets its own second WhatsAppZipHandler over the same store. Two classes named
     * WhatsAppMediaRestorer, from different packages, appear here, which is why both are written
     * with full names.
     */
    public static BackupEngine createWhatsAppBackupEngine(Context context) {
        WhatsAppBackupStore backupStore = new WhatsAppBackupStore(PlatformLocator.getFileSystem(), getConfiguration());
        WhatsAppBackupDownloader downloader = new WhatsAppBackupDownloader(getMediaSource(),
                new DownloadItemConverter(Controller.getInstance()), getConfiguration(), createBandwidthSaverController());
        WhatsAppZipHandler zipHandler = new WhatsAppZipHandler(backupStore, JsonParserImpl.getDefault());
        app.whatsapp.zip.WhatsAppMediaRestorer mediaImporter = new app.whatsapp.zip.WhatsAppMediaRestorer(backupStore, zipHandler, downloader,
                Controller.getInstance().getContentStore(),
                new DeleteItemsHandler(getMediaSource(), Controller.getInstance()));
        MediaBackupZipper zipper = new MediaBackupZipper(backupStore,
                new WhatsAppZipHandler(backupStore, JsonParserImpl.getDefault()));
        com.gallavio.whatsapp.backup.WhatsAppMediaRestorer uploader = new com.gallavio.whatsapp.backup.WhatsAppMediaRestorer(backupStore, zipHandler);
        LocalItemHandler handler = new LocalItemHandler(getMediaSource(), context);
        return new WhatsAppBackupEngine(backupStore, uploader, zipper, handler, mediaImporter);
    }

    /**
     * createFolderSapi returns this same repository under its FolderApi interface.
     */
    public static FolderRepository createFolderService() {
        Configuration configuration = getConfiguration();
        ExtraInterceptorClient clientProvider = (ExtraInterceptorClient) createSapiConnectionFor(configuration.getContext());
        return new FolderRepository(new RetrofitServiceFactory(configuration.getSapiUrl(), clientProvider));
    }

    /**
     * Reads upload status from the controller's content store.
     */
    public static UploadStatusReader createUploadStatusReader() {
        return new UploadStatusReader(Controller.getInstance().getContentStore());
    }

    public static ImageUrlSource createImageUrlSource() {
        return new ImageUrlProvider(getConfiguration());
    }

    public static ItemPlayer2 createItemPlayer() {
        return new LocalItemPlayer();
    }

    /**
     * Gets its own label SAPI manager from createSapiSyncClient.
     */
    public static CollectionFactory createCollectionFactory() {
        return new CollectionFactory(createSapiSyncClient());
    }

    /**
     * Likewise builds a separate manager, never the one a collection factory holds.
     */
    public static AlbumCoverProvider createAlbumCoverProvider() {
        return new AlbumCoverProvider(createSapiSyncClient());
    }

    /**
     * Casts the shared SAPI client to DefaultApiClient, and any other ApiClient type makes the
     * cast throw. Unlike the other services, it uses RetrofitServiceCreator with the caller's base
     * URL, so a captcha can be served from a URL other than the SAPI one.
     */
    public static CaptchaManager createCaptchaManagerFor(String baseUrl) {
        DefaultApiClient clientProvider = (DefaultApiClient) createSapiConnection();
        RetrofitServiceCreator serviceCreator = new RetrofitServiceCreator(baseUrl, clientProvider);
        CaptchaProviderFactory captchaService = new CaptchaProviderFactory(serviceCreator);
        return new CaptchaManager(getController(), captchaService);
    }

    /**
     * Pairs the customization with a new remote config provider whose defaults come from that
     * customization.
     */
    public static OnboardingCustomization createOnboardingCustomization(Customization customization) {
        return new OnboardingCustomization(customization, createRemoteConfigProvider(customization));
    }

    /**
     * Built from configuration, customization and dispatcher. Both WhatsApp downloaders get a new
     * instance from here.
     */
    public static BandwidthSaverController createBandwidthSaverController() {
        return new BandwidthSaverController(getConfiguration(), getCustomization(), getDispatcher());
    }

    /**
     * The same pairing as the onboarding customization, with its own new provider.
     */
    public static SkipWelcomeScreenCustomization createSkipWelcomeScreenCustomization(Customization customization) {
        return new SkipWelcomeScreenCustomization(customization, createRemoteConfigProvider(customization));
    }

    /**
     * The image loader uses the application context, while the content resolver comes from the
     * context as given.
     */
    private static PicOfTheDayBitmapGenerator createPicOfTheDayBitmapGenerator(Context context) {
        return new PicOfTheDayBitmapGenerator(createImageUrlSource(), createImageLoader(context.getApplicationContext()),
                context.getContentResolver(), new PicOfTheDayBitmapGenerator.ContentUtilsWrapper());
    }

    /**
     * Wraps a newly built PicOfTheDayManager.
     */
    public static PicOfTheDayGoToDateController createPicOfTheDayController(Context context) {
        return new PicOfTheDayGoToDateController(createPicOfTheDayManager());
    }

    public static PicOfTheDayImportController createPicOfTheDayImportController(Context context) {
        // The lambda runs once per imported picture, so the gallery source and handler are looked
        // up and built again at each import.
        ImageImporter importer = (file, creationDate) -> {
            // Casts the source registered under id 2048 to GallerySource; if that source is of
            // another type, the import throws ClassCastException.
            GallerySource gallerySource = (GallerySource) getController().getContentStore().getSourceById(2048);
            // The date writer is only created when a creation date is supplied; otherwise null is
            // passed to the import.
            CreationDateWriter dateWriter = creationDate != null ? new CreationDateWriter(creationDate) : null;
            LocalItemHandler handler = new LocalItemHandler(gallerySource, getConfiguration().getContext());
            // Android 10 and later import a copy saved through the media store
            if (Build.VERSION.SDK_INT >= 29) {
                // Inserts a copy of the file under the "picture" name through MediaStoreFileSaver,
                // then imports the resulting URI. blockingGet keeps the calling thread waiting
                // until the import finishes.
                LocalItemHandler.ImportResult result = handler.importUri(new MediaStoreFileSaver("picture", context).insertFile(file, file.getName()),
                        LocalItemHandler.OperationType.Manual, dateWriter)
                        .blockingGet();
                // A detected twin is turned into LocalPictureAlreadyImported so the caller can
                // tell a duplicate from a success; any other result returns normally.
                if (result instanceof LocalItemHandler.ImportResult.ImportTwinDetected) {
                    throw new ImageImporter.LocalPictureAlreadyImported();
                }
            } else {
                // Below API 29 the file itself is imported, with the same blocking wait and
                // duplicate check.
                LocalItemHandler.ImportResult result = handler.importFile(file, LocalItemHandler.OperationType.Manual, dateWriter)
                        .blockingGet();
                if (result instanceof LocalItemHandler.ImportResult.ImportTwinDetected) {
                    throw new ImageImporter.LocalPictureAlreadyImported();
                }
            }
        };
        // The controller gets the display manager, core services, content store, a new manager,
        // the imported source and the importer lambda above.
        return new PicOfTheDayImportController(Controller.getInstance().getDisplayManager(),
                Controller.getInstance().getCoreServices(), Controller.getInstance().getContentStore(),
                createPicOfTheDayManager(), createImportedPicOfTheDaySource(), importer);
    }

    /**
     * Built on the Retrofit factory of the given context's application context.
     */
    public static ProfileService createProfileService(Context context) {
        return new DefaultProfileService(createRetrofitServiceFactory(context));
    }

    /**
     * The share launcher works with the given context, while the repository uses the
     * configuration's context.
     */
    public static MediaSharedLinksViewModel createMediaSharedLinksViewModel(Context context) {
        return new MediaSharedLinksViewModel(createSharedLinkRepository(), new ShareTextLauncher(context, getController()));
    }

    /**
     * Uses app.profile.ProfileServiceImpl rather than the DefaultProfileService from
     * createProfileService. The factory picks the concrete repository in createRepository from
     * server caps, store, configuration and properties.
     */
    public static TermsAndConditionsRepository createTermsAndConditionsRepository(Context context) {
        return new TermsAndConditionsRepositoryFactory(ServerCaps.of(getController()),
                new ProfileServiceImpl(createRetrofitServiceFactory(context)), getStore(), getConfiguration(),
                createPropertiesHandler()).createRepository();
    }

    /**
     * Combines a profile service with customization and the notifier store.
     */
    public static TvPanelStatusSource createTvPanelStatusSource(Context context) {
        return new ProfileTvPanelStatus(createProfileService(context), Controller.getInstance().getCustomization(),
                Controller.getInstance().getNotifier());
    }

    public static DefaultEmailService createEmailService(Context context) {
        return new DefaultEmailService(createRetrofitServiceFactory(context));
    }

    /**
     * Three separate WhatsAppBackupStore instances end up here: one in the engine, one in the
     * restore coordinator and one in the view model. All three are built over the same file system
     * and configuration.
     */
    public static WhatsAppViewModel createWhatsAppViewModel(Context context) {
        return new WhatsAppViewModel(createWhatsAppBackupEngine(context), createRestoreEngine(),
                new WhatsAppBackupStore(PlatformLocator.getFileSystem(), getConfiguration()));
    }

    /**
     * Also gets the notifier store, besides its own remote config provider.
     */
    public static PuzzleCustomization createPuzzleCustomization(Customization customization) {
        return new PuzzleCustomization(customization, createRemoteConfigProvider(customization), getStore());
    }

    public static DetailBlogPostViewModel createDetailBlogPostViewModel() {
        return new DetailBlogPostViewModel(createBlogInteractor());
    }

    /**
     * The email service and the configuration email store are built on every call and handed to
     * getInstance.
     */
    public static UserEmailRepository createUserEmailRepository(Context context) {
        return UserEmailRepository.getInstance(createEmailService(context), createUserEmailSource());
    }

    /**
     * Adds the store and an unprotected items notifier to the usual customization and remote
     * config pairing.
     */
    public static BackupModeSelectionCustomization createBackupModeSelectionCustomization(Customization customization) {
        return new BackupModeSelectionCustomization(customization, getStore(), createRemoteConfigProvider(customization),
                new UnprotectedItemsNotifier(getController()));
    }

    /**
     * The importer gets a first sync checker that talks to its own media SAPI client.
     */
    public static ImportScheduler createBackupImporter() {
        return new BackupImporter(createFirstSyncChecker(), getController());
    }

    /**
     * The source registered under id 2048 feeds both the cloud items provider and the local
     * deleter, so listing and deleting refer to the same source.
     */
    public static ManualBackupViewModel createManualBackupViewModel(Context context) {
        SourceContext gallerySource = getSourceRegistry().getSourceById(2048);
        return new ManualBackupViewModel(new GalleryMediaStoreProvider(new ContentProviderQuery(context),
                new TableCloudItemsProvider(gallerySource)),
                new LocalMediaDeleter(new LocalItemHandler(gallerySource, context)),
                AnalyticsRegistry.monitor);
    }

    public static BlogListPostViewModel createBlogListPostViewModel() {
        return new BlogListPostViewModel(createBlogInteractor(), getConfiguration());
    }

    /**
     * Uses the default intent launcher and the dispatcher to open the WhatsApp page for the given
     * context.
     */
    public static ConfigPageProvider createWhatsAppPageLauncher(Context context) {
        return new WhatsAppConfigurationPage(context, createUiFactory(), getDispatcher());
    }

    /**
     * The email repository is built from the screen's own context; dialogs and external app
     * launches go through PlatformLocator.
     */
    public static ConfirmEmailPresenter createConfirmEmailPresenter(Screen screen) {
        return new ConfirmEmailPresenter(screen, createUserEmailRepository(screen.getContext()),
                Controller.getInstance().getDisplayManager(), Controller.getInstance().getCoreServices(),
                PlatformLocator.getDialogManager(), PlatformLocator.getExternalAppLauncher());
    }

    /**
     * The minimum battery level comes from customization and is passed to the singleton getter
     * together with the configuration's context.
     */
    public static BatteryLevelControllerI createBatteryLevelController() {
        return BatteryLevelController.getInstance(getConfiguration().getContext(), getCustomization().getMinBatteryLevel());
    }

    private static AssetLoader createAssetLoader(Context context) {
        return new AssetPreloader(context);
    }

    /**
     * Pairs the photo editor package repository with an asset preloader for the given context.
     */
    public static PackageUpdater createPackageUpdater(Context context) {
        return new PackageUpdater(createPhotoEditorPackageRepository(), createAssetLoader(context));
    }

    /**
     * Delegates to PlatformLocator, adding the controller and the dialog manager to the caller's
     * arguments.
     */
    public static LoginController createLoginController(Screen screen, OnUpdateListener loginCallback,
            Refreshable loginOptions) {
        return PlatformLocator.createLoginController(screen, Controller.getInstance(), loginCallback, loginOptions,
                getDialogManager());
    }

    public static SignupPhoneAutofillCustomization createSignupPhoneAutofillCustomization(Customization customization) {
        return new SignupPhoneAutofillCustomization(customization, createRemoteConfigProvider(customization));
    }

    /**
     * Each getPlanUpdate call builds a new listener, and the listener choice depends on the
     * payment type.
     */
    public static SubscriptionUpdateProvider createSubscriptionUpdateProvider(SubscriptionScreen screen) {
        return new SubscriptionUpdateProvider() {
            @Override
            public SubscriptionUpdateListener getPlanUpdate(String paymentType) {
                // Blank payment types are rewritten to "default", so, for example, "" takes the
                // default branch just like an unknown value such as "card".
                if (StringUtils.isBlank(paymentType)) {
                    paymentType = "default";
                }
                // Payment types with their own update flow; anything else uses the default one
                switch (paymentType) {
                    case "aoc":
                        // Calls createSubscriptionSapi twice, so the payment URL repository and
                        // the plan confirmer each hold their own subscription service.
                        return new SubscriptionPlanUpdate(screen.getScreen(),
                                new PaymentUrlRepository(ServiceFactory.createSubscriptionSapi()),
                                new ChangePlanConfirmer(ServiceFactory.createSubscriptionSapi()),
                                ServiceFactory.getDisplayManager(), ServiceFactory.getDispatcher(),
                                AnalyticsRegistry.monitor);
                    case "mife":
                        // The "mife" type uses the confirmed update over a new subscription
                        // handler and needs no navigation or analytics.
                        return new ConfirmedSubscriptionPlanUpdate(screen, ServiceFactory.createSubscriptionHandler());
                    default:
                        // The default branch matches the no-argument getPlanUpdate exactly,
                        // including the literal true as the third argument.
                        return new DefaultSubscriptionPlanUpdate(screen, ServiceFactory.createSubscriptionHandler(), true,
                                ServiceFactory.getController(), ServiceFactory.getDisplayManager(),
                                ServiceFactory.getDispatcher(), ServiceFactory.getConfiguration(),
                                AnalyticsRegistry.monitor);
                }
            }

            @Override
            public SubscriptionUpdateListener getPlanUpdate() {
                // Identical to the default branch of the payment-type overload.
                return new DefaultSubscriptionPlanUpdate(screen, ServiceFactory.createSubscriptionHandler(), true,
                        ServiceFactory.getController(), ServiceFactory.getDisplayManager(),
                        ServiceFactory.getDispatcher(), ServiceFactory.getConfiguration(),
                        AnalyticsRegistry.monitor);
            }
        };
    }

    /**
     * A new quota handler over the configuration on every call.
     */
    public static QuotaHandler createQuotaHandler() {
        return new QuotaHandler(getConfiguration());
    }

    /**
     * Single.fromCallable defers the quota refresh until subscription. Each subscription creates a
     * new QuotaHandler and refreshes again; building the view model triggers none.
     */
    public static SelectDeviceBackupViewModel createSelectDeviceBackupViewModel(Customization customization) {
        return new SelectDeviceBackupViewModel(createGalleryBackupPersistence(customization), AnalyticsRegistry.monitor,
                getDispatcher(), Single.fromCallable(() -> createQuotaHandler().refreshQuota()));
    }

    public static StartupIntentFactory createStartupIntentFactory(boolean fastSubscriptionCheck, Context context) {
        // The network checker is built before the flag is looked at, so it exists even when the
        // cached checker is chosen.
        ValueSupplier<Single<Boolean>> subscriptionChecker = createSubscriptionChecker();
        // true selects the cache-first checker and false selects the network-only one; both go
        // through the same PurchaseUponSignupCheck.
        ValueSupplier<Single<Boolean>> checker = fastSubscriptionCheck ? createCachedSubscriptionChecker() : subscriptionChecker;
        // All three customization helpers are created from the same getCustomization result, and
        // each gets its own remote config provider.
        return new StartupIntentFactory(getConfiguration(), getCustomization(),
                createOnboardingCustomization(getCustomization()),
                createSkipWelcomeScreenCustomization(getCustomization()),
                createBackupModeSelectionCustomization(getCustomization()), getDisplayManager(), checker,
                createTermsAndConditionsRepository(context));
    }

    public static OpenItemStateResolver createOpenItemStateResolver(SourceContext source) {
        // A single battery controller is passed both to ForcedUploadStore and to the resolver
        // itself, so the two read one battery state object.
        BatteryLevelControllerI batteryController = createBatteryLevelController();
        return new OpenItemStateResolver(getController(), source, getController().getMediaStorage(),
                getController().getDownloadManager(), NetworkStatusObserver.getInstance(),
                ConfigNetworkConstraintProvider.getInstance(), TransferControlRepository.Companion.obtain(getStore()),
                TransferControlStore.getInstance(), ForcedUploadStore.getInstance(getStore(), batteryController),
                ForcedDownloadSettings.getInstance(), batteryController);
    }

    /**
     * Combines the configuration with a new media SAPI repository.
     */
    public static FirstSyncChecker createFirstSyncChecker() {
        return new ConfigurationFirstSyncChecker(getConfiguration(), createMediaSapi());
    }

    /**
     * Builds a new map on every call. Each of the six remote config keys gets the matching
     * customization flag as its default value.
     */
    private static Map<String, Object> createRemoteConfigDefaults(Customization customization) {
        Map<String, Object> defaults = new HashMap<>();
        defaults.put(RemoteConfigKey.UseOnboardingFeatureOrientedAndroid.getKey(),
                customization.isOnboardingFeatureOrientedEnabled());
        defaults.put(RemoteConfigKey.SignupPhoneAutofillEnabled.getKey(), customization.isSignupPhoneAutofillEnabled());
        defaults.put(RemoteConfigKey.SkipWelcomeScreen.getKey(), customization.isSkipWelcomeScreenEnabled());
        defaults.put(RemoteConfigKey.BackupModeSelectionEnabled.getKey(), customization.isBackupModeSelectionEnabled());
        defaults.put(RemoteConfigKey.BackupModeSelectionCardEnabled.getKey(),
                customization.isBackupModeSelectionCardEnabled());
        defaults.put(RemoteConfigKey.PuzzleAvailableInTheApp.getKey(), customization.isPuzzleAvailableInTheApp());
        return defaults;
    }

    /**
     * Combines the source registered under id 2048 with a backup mode customization and a backup
     * importer, all built anew here.
     */
    public static GalleryBackupPersistence createGalleryBackupPersistence(Customization customization) {
        SourceContext gallerySource = getSourceRegistry().getSourceById(2048);
        return new GalleryBackupPersistence(createBackupModeSelectionCustomization(customization), gallerySource,
                createBackupImporter());
    }

    public static ItemListStore createItemListStore(ItemsLoader itemsLoader) {
        return new ItemListStore(itemsLoader);
    }

    /**
     * The discard controller gets its own manager and the display manager for navigation.
     */
    public static PicOfTheDayDiscardController createPicOfTheDayScreenController(Screen screen) {
        return new PicOfTheDayDiscardController(screen, createPicOfTheDayManager(),
                Controller.getInstance().getDisplayManager());
    }

    /**
     * Sign-in options are handled with customization and the dispatcher; analytics go to
     * AnalyticsRegistry.monitor.
     */
    public static OnboardingViewModel createOnboardingViewModel(Activity activity, OnboardingAssetsDrawables drawables) {
        return new OnboardingViewModel(drawables, new DefaultSignInOptionsHandler(getCustomization(), getDispatcher()),
                getDispatcher(), AnalyticsRegistry.monitor);
    }

    /**
     * Imports run against the source returned by getMediaSource.
     */
    public static ImportViewModel createLocalItemsManager(Context context) {
        return new ImportViewModel(new LocalItemHandler(getMediaSource(), context));
    }

    /**
     * The same source goes to both the twin detection and the table updater, and twin checks use
     * the given context's content resolver and permission checker.
     */
    public static LocalItemUpdater createLocalItemUpdater(Context context, SourceContext source) {
        return new LocalItemTableUpdater(new LocalTwinDetection(context.getContentResolver(),
                PermissionManager.PermissionChecker.create(context), source), source, 100);
    }

    /**
     * Looks the source up by the given id on every call, then validates through a
     * SourceItemsHandler built for that source.
     */
    public static ContentValidator createContentValidator(int sourceId) {
        SourceContext source = getSourceRegistry().getSourceById(sourceId);
        return new SingleContentValidation(createSourceItemsHandler(source));
    }

    /**
     * Same call as the inline ServerCaps.of uses elsewhere, exposed for callers outside this
     * class.
     */
    public static ServerCaps createServerCapsPolicy() {
        return ServerCaps.of(getController());
    }

    /**
     * Returns a new folder repository under its FolderApi interface.
     */
    public static FolderApi createFolderSapi() {
        return createFolderService();
    }

    /**
     * Asks the validation status API about each item still validating (upload status 4); the
     * result is true while any of them is still waiting, as ContentValidationTask reports.
     */
    public static Callable<Boolean> createValidationStatusCheck(SourceContext source) {
        // Built once, outside the lambda, so every run of the returned Callable reuses this
        // handler and its media SAPI client.
        SourceItemsHandler itemsHandler = createSourceItemsHandler(source);
        // The table is queried afresh on each call, so items that left the validating state are no
        // longer listed.
        return () -> {
            Table table = source.getTable();
            RecordFilter filter = table.newFilter();
            filter.addCondition(table.getColumnIndex("upload_content_status"), false, 0, Long.valueOf(4L));
            List<Long> guids = new ArrayList<>();
            table.open();
            RecordCursor cursor = table.query(filter);
            try {
                // Collects the guids first and only then calls the API, so the cursor is closed
                // before any network validation starts.
                while (cursor.hasMoreElements()) {
                    StorageRecord item = cursor.nextElement();
                    String guid = item.getString(item.getColumnIndex("guid"));
                    // Rows with a blank guid are skipped; a guid that is not numeric makes
                    // Long.valueOf throw NumberFormatException, which aborts the call.
                    if (StringUtils.isNotBlank(guid)) {
                        guids.add(Long.valueOf(guid));
                    }
                }
            } finally {
                // Closing in finally releases the cursor even when parsing a guid throws.
                cursor.close();
            }
            // Starts at false, so a run that finds no validating items returns false.
            boolean waiting = false;
            for (Long guid : guids) {
                // |= is used instead of a short-circuit, so every item is validated even after one
                // reports waiting. For results false, true, false, all three calls are made and
                // the answer is true.
                waiting |= itemsHandler.validateItem(guid);
            }
            return waiting;
        };
    }

    public static SourceItemsHandler createSourceItemsHandler(SourceContext source) {
        return new SourceItemsHandler(source, createMediaSapi(), getController().getMediaStorage(),
                getController().getContentStore());
    }

}
