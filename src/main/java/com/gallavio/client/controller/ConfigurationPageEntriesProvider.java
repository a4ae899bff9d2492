/*
 * Builds the list of entries for the configuration page and rebuilds it each time the feature
 * repository emits. Each entry is built as a Maybe or Single that completes empty when its
 * condition fails. The entries are then concatenated in a fixed order and collected into one list.
 * Backup entries depend on the phone-backup feature being active, while help, privacy and WhatsApp
 * entries depend on customization values and server capabilities read from the Controller
 * singleton. Each entry carries a localized label and a click listener that either opens a screen
 * through the navigator or starts the help or privacy flow.
 */
package com.gallavio.client.controller;

import android.view.View;

import app.backup.ConfigPageProvider;
import app.callbacks.StringPairConsumer;
import app.messages.MessageResolver;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.dal.userfeature.FeatureRepository;
import com.gallavio.dal.userfeature.UserFeature;
import com.gallavio.features.model.Feature;
import com.gallavio.util.DisposableUtils;
import com.gallavio.util.StringUtils;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.functions.Predicate;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ConfigurationPageEntriesProvider {

    /**
     * Taken from the Controller singleton at construction; every listener made by
     * createScreenEntry opens its screen through this navigator.
     */
    private ScreenNavigator navigator;
    private ConfigPageProvider backupHandler;
    /**
     * Receives the privacy URL and title when the privacy entry is clicked.
     */
    private final StringPairConsumer authService;
    /**
     * Checked for the WhatsApp backup and web privacy capabilities; an entry is left out when its
     * capability check fails.
     */
    private final FeaturesHelper serverCaps;
    private final FeatureRepository featureRepository;

    public ConfigurationPageEntriesProvider(StringPairConsumer service,
                                            ConfigPageProvider backup,
                                            FeaturesHelper capsService,
                                            FeatureRepository featureRepository) {
        this.authService = service;
        this.navigator = Controller.getInstance().getUiState();
        this.backupHandler = backup;
        this.serverCaps = capsService;
        this.featureRepository = featureRepository;
    }

    /**
     * The settings entry has no condition, so it is always part of the list.
     */
    private Maybe<ConfigurationPageEntry> buildSettingsEntry() {
        ConfigurationPageEntry entry = createScreenEntry(
                ConfigurationPageEntry.Icon.settings,
                "menu_settings",
                Controller.ScreenID.SETTINGS_SCREEN_ID
        );
        return Maybe.just(entry);
    }


    private Maybe<ConfigurationPageEntry> buildHelpEntry() {

        // The help URL is read on subscription; when the filter rejects the result the Maybe
        // completes empty and no help entry is added.
        return Maybe.fromCallable(() -> StringUtils.isNotBlank(Controller.getInstance().getCustomization().getHelpUrl()))
                .filter(DisposableUtils.IDENTITY_PREDICATE)
                .map(e -> createEntry(ConfigurationPageEntry.Icon.help, "menu_help", view -> openWebHelp()));
    }

    private Maybe<Boolean> isFeatureActive(Feature feature) {
        // Emits true or completes empty, never false, because fromCallable treats a null result as
        // completion; a null or inactive feature therefore yields no entry.
        return Maybe.fromCallable(() -> (feature != null && feature.getStatus() == Feature.Status.ACTIVE) ? true : null);
    }

    private Maybe<Boolean> isBackupEnabledForFeature(Feature feature) {
        // The predicate ignores its value, so the result is true only when the feature is active
        // and backups are allowed by the customization.
        return isFeatureActive(feature)
                .filter((Predicate<Boolean>) booleanBooleanPair -> isBackupAllowed());
    }

    /**
     * @return true if the backups (contacts, sms, etc) can be displayed
     */
    protected boolean isBackupAllowed() {
        // Protected, so a subclass can change whether the contacts, SMS, call log and app list
        // backups are offered.
        return Controller.getInstance().getCustomization().isBackupEnabled();
    }

    private Maybe<ConfigurationPageEntry> buildCallLogEntry(Feature feature) {
        // Empty unless isBackupEnabledForFeature emits, so a missing phone-backup feature hides
        // this entry.
        return isBackupEnabledForFeature(feature).map(p -> {
            ConfigurationPageEntry entry = createScreenEntry(
                    ConfigurationPageEntry.Icon.call_log,
                    "menu_calllog", Controller.ScreenID.CALL_LOG_BACKUP_SCREEN);
            return entry;
        });
    }

    private Maybe<ConfigurationPageEntry> buildAppListEntry(Feature feature) {
        return isBackupEnabledForFeature(feature).map(p -> {
            ConfigurationPageEntry entry = createScreenEntry(
                    ConfigurationPageEntry.Icon.app_list,
                    "menu_applist",
                    Controller.ScreenID.APP_LIST_BACKUP_SCREEN);
            return entry;
                });
    }

    private Maybe<Boolean> isWhatsAppBackupEnabled(Feature feature) {
        // Unlike the other backup entries, this skips isBackupAllowed and instead requires the
        // server WhatsApp backup capability.
        return isFeatureActive(feature).filter((Predicate<Boolean>) b ->
                serverCaps.checkFeature(ServerCaps.Feature.WHATSAPP_BACKUP_RESTORE)
        );
    }

    private Maybe<ConfigurationPageEntry> buildWhatsAppEntry(Feature feature) {
        // The entry object comes from the backup page provider rather than from createScreenEntry.
        return isWhatsAppBackupEnabled(feature).map(p -> backupHandler.getPageEntry());
    }


    private Maybe<ConfigurationPageEntry> buildSmsEntry(Feature feature) {
        return isBackupEnabledForFeature(feature).map(p -> {
            ConfigurationPageEntry entry = createScreenEntry(
                    ConfigurationPageEntry.Icon.sms,
                    "menu_sms", Controller.ScreenID.SMS_BACKUP_SCREEN);
            return entry;
        });
    }

    private Maybe<ConfigurationPageEntry> buildPrivacyEntry() {
        // Present only when isPrivacyPageEnabled emits; the click stores the privacy URL through
        // openPrivacyPage.
        return (isPrivacyPageEnabled()).map(p-> createEntry(ConfigurationPageEntry.Icon.privacy, "menu_privacy", view -> openPrivacyPage())) ;
    }

    /**
     * A Single rather than a Maybe, so the contacts entry is always present and always first.
     */
    private Single<ConfigurationPageEntry> buildContactsEntry() {
        ConfigurationPageEntry entry = createScreenEntry(
                ConfigurationPageEntry.Icon.contacts,
                "type__contacts", Controller.ScreenID.CONTACTS_SCREEN_ID);
        return Single.just(entry);
    }


    private Maybe<ConfigurationPageEntry> buildAboutEntry() {
        ConfigurationPageEntry entry = createScreenEntry(ConfigurationPageEntry.Icon.about, "menu_about", Controller.ScreenID.ABOUT_SCREEN_ID);
        return Maybe.just(entry);
    }

    /**
     * Every emission of features produces a fresh list, in this order: contacts, SMS, call log,
     * app list, WhatsApp, settings, help, privacy, about. For example, with no phone-backup
     * feature and no help or privacy URL, the list is contacts, settings, about.
     */
    public Observable<List<ConfigurationPageEntry>> getConfigurationPages() {
        return featureRepository.observeFeatures().flatMap(features -> {
            Feature backupFeature = null;
            ArrayList<Observable<ConfigurationPageEntry>> pages = new ArrayList<>();
            Observable<ConfigurationPageEntry> items;
            for (Feature nextFeature : features) {
                // The first feature whose name matches the phone-backup name is used; if none
                // matches, backupFeature stays null and the four backup builders complete empty.
                if (nextFeature.getName().equals(UserFeature.PHONEBACKUP.getFeatureName())) {
                    backupFeature = nextFeature;
                    break;
                }
            }
            pages.add(buildContactsEntry().toObservable());
            pages.add(buildSmsEntry(backupFeature).toObservable());
            pages.add(buildCallLogEntry(backupFeature).toObservable());
            pages.add(buildAppListEntry(backupFeature).toObservable());
            pages.add(buildWhatsAppEntry(backupFeature).toObservable());
            pages.add(buildSettingsEntry().toObservable());
            pages.add(buildHelpEntry().toObservable());
            pages.add(buildPrivacyEntry().toObservable());
            pages.add(buildAboutEntry().toObservable());

            // concat subscribes to the sources one after another, so the list keeps the order in
            // which they were added, whatever the source types are.
            items = Observable.concat(pages);
            // toList waits for all concatenated sources to complete and then emits a single list
            // for this emission of features.
            return items.toList().toObservable();
        });
    }


    private void openPrivacyPage() {
        // No blank check is made here; the entry only exists when isPrivacyPageEnabled saw a
        // non-blank URL.
        String privacyUrl = Controller.getInstance().getCustomization().getPrivacyPageUrl();
        String title = Controller.getInstance().getCoreServices().lookup("privacy_page_title");

        authService.store(privacyUrl, title);
    }


    private void openWebHelp() {
        Customization customization = Controller.getInstance().getCustomization();
        MessageResolver strings = Controller.getInstance().getCoreServices();
        // This local navigator shadows the field and is fetched again from the Controller at click
        // time.
        ScreenNavigator navigator = Controller.getInstance().getUiState();

        // Show the webview with the help page
        String helpUrl = customization.getHelpUrl();
        // The URL is checked again at click time, because the entry was built earlier and the
        // customization may have changed since.
        if (StringUtils.isNotBlank(helpUrl)) {

            // The URL, the callback URL and the localized title are handed to the web view screen
            // as its parameters.
            Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("PARAM_URL", customization.getHelpUrl());
            params.put("PARAM_CALLBACK", customization.getHelpCallbackUrl());
            params.put("PARAM_TITLE", strings.lookup("helpscreen_title"));
            navigator.showScreen(Controller.ScreenID.WEB_VIEW_SCREEN_ID, params);
        }
    }

    /**
     * The checks run in order: the show-privacy flag, then a non-blank URL, then the server
     * capability. The capability is only asked for when the first two pass, and a false result
     * leaves the Maybe empty.
     */
    private Maybe<Boolean> isPrivacyPageEnabled() {
        return Maybe.fromCallable(() -> {
            Customization customization = Controller.getInstance().getCustomization();
            String privacyUrl = customization.getPrivacyPageUrl();
            boolean showPrivacy = customization.showPrivacyPage();
            if (!showPrivacy) {
                return false;
            }

            // the url is known
            if (StringUtils.isBlank(privacyUrl)) {
                return false;
            }
            // check if server allows it
            return serverCaps.checkFeature(ServerCaps.Feature.WEB_PRIVACY_PAGE);
        }).filter(DisposableUtils.IDENTITY_PREDICATE);
    }


    /**
     * The label is a message key resolved when the entry is built, so the text is fixed until the
     * next emission of features.
     */
    private ConfigurationPageEntry createEntry(ConfigurationPageEntry.Icon icon, String label, View.OnClickListener action) {
        return new ConfigurationPageEntry(
                icon,
                getLocalizedString(label),
                action
        );
    }

    private ConfigurationPageEntry createScreenEntry(ConfigurationPageEntry.Icon icon, String label, Controller.ScreenID screenID) {
        // The screen ID is captured by the listener, and the screen is opened only when the view
        // is clicked.
        return createEntry(icon, label, view -> navigator.openScreen(screenID));
    }

    private String getLocalizedString(String label) {
        MessageResolver strings = Controller.getInstance().getCoreServices();
        return strings.lookup(label);
    }
}
