package app.core.services;

import android.content.Context;

import com.gallavio.client.controller.Controller;
import com.gallavio.contacts.sync.ContactSourcePlugin;
import com.gallavio.contacts.work.ContactsSyncScheduler;
import com.gallavio.contacts.work.SyncScheduler;
import com.gallavio.functional.ValueSupplier;
import com.gallavio.sync.SyncSource;

import client.core.services.SyncSourceContext;
import client.core.services.SyncSourceInfo;
import data.local.services.DataService;
import shared.core.contacts.AccountProvider;
import shared.core.contacts.ActivityTracker;
import shared.core.contacts.CollageCell;
import shared.core.contacts.ContactItem;
import shared.core.contacts.NetworkInterceptor;
import shared.core.contacts.SyncStatusCheck;

/**
 * Holds what the contacts sync code needs from the app. The app hands it over once, through init,
 * while it starts.
 */
public class AppServices {

    private static final AppServices INSTANCE = new AppServices();

    private static ValueSupplier<?> appInitializerSupplier;

    private Context context;
    private AccountProvider accountProvider;
    private SyncStatusCheck permissionChecker;
    private CollageCell notificationFactory;
    private SyncSourceInfo syncSourceInfo;
    private SyncSourceContext syncSourceContext;
    private NetworkInterceptor networkInterceptor;
    private ActivityTracker activityTracker;
    private ContactItem permissionNotifier;
    private String accountType;
    private String accountNameTemplate;
    private String workPhoneLabel;

    private AppServices() {
    }

    public static AppServices getInstance() {
        return INSTANCE;
    }

    /**
     * The supplier gives the app's initializer; getting it starts the app when it is not started
     * yet.
     */
    public static void setAppInitializerSupplier(ValueSupplier<?> supplier) {
        appInitializerSupplier = supplier;
    }

    /**
     * Starts the app, and with it these services, when code runs in a process where the app has
     * not been started, as a worker may. Does nothing before a supplier is set.
     */
    public static void initialize() {
        ValueSupplier<?> supplier = appInitializerSupplier;
        if (supplier != null) {
            supplier.get();
        }
    }

    /**
     * The local data of the app: its key/value store.
     */
    public static DataService getDataService() {
        return () -> Controller.getInstance().getNotifier();
    }

    public void init(Context context,
                     AccountProvider accountProvider,
                     SyncStatusCheck permissionChecker,
                     CollageCell notificationFactory,
                     SyncSourceInfo syncSourceInfo,
                     SyncSourceContext syncSourceContext,
                     NetworkInterceptor networkInterceptor,
                     ActivityTracker activityTracker,
                     ContactItem permissionNotifier,
                     String accountType,
                     String accountNameTemplate,
                     String workPhoneLabel) {
        this.context = context.getApplicationContext();
        this.accountProvider = accountProvider;
        this.permissionChecker = permissionChecker;
        this.notificationFactory = notificationFactory;
        this.syncSourceInfo = syncSourceInfo;
        this.syncSourceContext = syncSourceContext;
        this.networkInterceptor = networkInterceptor;
        this.activityTracker = activityTracker;
        this.permissionNotifier = permissionNotifier;
        this.accountType = accountType;
        this.accountNameTemplate = accountNameTemplate;
        this.workPhoneLabel = workPhoneLabel;
    }

    /**
     * Contacts sync is started with the app when the app offers it and the contacts permission
     * is granted.
     */
    public boolean shouldStart(Context context) {
        return syncSourceInfo.isEnabled() && permissionChecker.isGranted(context);
    }

    public SyncScheduler getScheduler() {
        return ContactsSyncScheduler.create(context);
    }

    /**
     * The contacts sync source. It is created on first use, and again on later calls while it
     * could not be created (as without the contacts permission).
     */
    public SyncSource getSyncSource() {
        ContactSourcePlugin plugin = ContactSourcePlugin.getInstance();
        if (plugin.getActiveSource() == null) {
            plugin.initialize(context);
        }
        return plugin.getActiveSource();
    }

    public AccountProvider getAccountProvider() {
        return accountProvider;
    }

    public SyncStatusCheck getPermissionChecker() {
        return permissionChecker;
    }

    public ContactItem getPermissionNotifier() {
        return permissionNotifier;
    }

    public NetworkInterceptor getNetworkInterceptor() {
        return networkInterceptor;
    }

    public ActivityTracker getActivityTracker() {
        return activityTracker;
    }

    public CollageCell notificationFactories() {
        return notificationFactory;
    }

    public SyncSourceInfo getSyncSourceInfo() {
        return syncSourceInfo;
    }

    public SyncSourceContext getSyncSourceContext() {
        return syncSourceContext;
    }

    public String getAccountType() {
        return accountType;
    }

    /**
     * The account name with a ${USERNAME} placeholder for the user name.
     */
    public String getAccountNameTemplate() {
        return accountNameTemplate;
    }
}
