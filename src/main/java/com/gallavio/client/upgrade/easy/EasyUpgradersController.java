/*
 * Runs one-time data upgrades, one per FeatureUpgrade constant, and records each result in the app
 * configuration. A static map, filled once when the class loads, binds each constant to a single
 * Upgrader instance, and a constant finds its upgrader through that map. upgradeAll walks the
 * constants in declaration order. For each one the configuration does not yet mark as completed,
 * it runs the upgrader and stores the returned boolean as the completed flag.
 */
package com.gallavio.client.upgrade.easy;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.AppLogger;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class EasyUpgradersController {

    public enum FeatureUpgrade implements Serializable {
        @SerializedName("INSTAGRAM")
        INSTAGRAM,

        @SerializedName("INSTAGRAM_FOR_FAMILY")
        INSTAGRAM_FOR_FAMILY,

        @SerializedName("COLLABORATIVE_COLUMN_LABEL")
        COLLABORATIVE_COLUMN_LABEL,

        @SerializedName("COLLABORATIVE_LABEL_UPDATE_FROM_SERVER")
        COLLABORATIVE_LABEL_UPDATE_FROM_SERVER,

        @SerializedName("ORIGIN_FACE")
        ORIGIN_FACE,

        @SerializedName("LABEL_COVER_BOUNDARY")
        LABEL_COVER_BOUNDARY,

        @SerializedName("FAMILY_UPLOADED_COLUMN")
        FAMILY_UPLOADED_COLUMN,

        @SerializedName("FIX_FAMILY_UPLOADED_COLUMN")
        FIX_FAMILY_UPLOADED_COLUMN,

        @SerializedName("UPLOADED_FIELD_VALIDATION")
        UPLOADED_FIELD_VALIDATION,

        @SerializedName("FAMILY_CLIENT_PROPERTIES_COLUMN")
        FAMILY_CLIENT_PROPERTIES_COLUMN,

        @SerializedName("RESET_NEW_HIGHLIGHT_TABLE")
        RESET_NEW_HIGHLIGHT_TABLE,

        @SerializedName("EXTERNAL_SERVICES_AVAILABLE_COLUMN")
        EXTERNAL_SERVICES_AVAILABLE_COLUMN,

        @SerializedName("LABELS_CREATED_COLUMN")
        LABELS_CREATED_COLUMN,

        @SerializedName("REMOVE_ITEMS_WITH_UNDEFINED_MEDIA_TYPE")
        REMOVE_ITEMS_WITH_UNDEFINED_MEDIA_TYPE,

        @SerializedName("MIGRATE_SYSTEM_INFORMATION")
        MIGRATE_SYSTEM_INFORMATION;

        public Upgrader getUpgrader() {
            // Returns the map entry directly, so a constant without a registered upgrader would
            // yield null; each of the fifteen constants currently has one.
            return getUpgraders().get(this);
        }
    }

    /**
     * Declared above the static block, so it already exists when registerUpgraders runs.
     */
    private static Map<FeatureUpgrade, Upgrader> upgraders = new HashMap<>();

    static {
        registerUpgraders();
    }

    protected static Map<FeatureUpgrade, Upgrader> getUpgraders() {
        return upgraders;
    }

    /**
     * Puts on the map all the easy Upgraders that should be used for each possible value on the
     * {@link FeatureUpgrade} enum.
     * This should be called from a static block
     */
    protected static void registerUpgraders() {
        // Clearing first means a repeated call replaces every instance instead of keeping old
        // ones. Insertion order has no effect, since a HashMap keeps none and upgradeAll follows
        // the enum order.
        upgraders.clear();
        upgraders.put(FeatureUpgrade.INSTAGRAM, new InstagramUpgrader());

        upgraders.put(FeatureUpgrade.INSTAGRAM_FOR_FAMILY, new InstagramForFamilyUpgrader());

        upgraders.put(FeatureUpgrade.COLLABORATIVE_COLUMN_LABEL, new AddCollaborativeColumnUpgrader());

        upgraders.put(FeatureUpgrade.COLLABORATIVE_LABEL_UPDATE_FROM_SERVER,
                new TriggerCollaborativeLabelFromServerUpgrader());

        upgraders.put(FeatureUpgrade.ORIGIN_FACE, new OriginFaceUpgrader());

        upgraders.put(FeatureUpgrade.LABEL_COVER_BOUNDARY,
                new AddLabelCoverBoundaryColumnAndForceFaceRefetchUpgrader());

        upgraders.put(FeatureUpgrade.FAMILY_UPLOADED_COLUMN,
                new AddUploadedColumnToFamilyUpgrader());

        upgraders.put(FeatureUpgrade.UPLOADED_FIELD_VALIDATION,
                new UploadedFieldValidator());

        upgraders.put(FeatureUpgrade.FAMILY_CLIENT_PROPERTIES_COLUMN,
                new AddClientPropertiesColumnToFamilyUpgrader());

        upgraders.put(FeatureUpgrade.FIX_FAMILY_UPLOADED_COLUMN,
                new FixAddUploadedColumnToFamilyUpgrader());

        upgraders.put(FeatureUpgrade.RESET_NEW_HIGHLIGHT_TABLE,
                new ResetNewHighlightsTableUpgrader());

        upgraders.put(FeatureUpgrade.EXTERNAL_SERVICES_AVAILABLE_COLUMN,
                new ExternalServicesAvailableUpgrader());

        upgraders.put(FeatureUpgrade.LABELS_CREATED_COLUMN,
                new AddCreatedColumnToLabelsUpgrader());

        upgraders.put(FeatureUpgrade.REMOVE_ITEMS_WITH_UNDEFINED_MEDIA_TYPE,
                new PluginMetadataUpgrade());

        upgraders.put(FeatureUpgrade.MIGRATE_SYSTEM_INFORMATION,
            new SystemInformationUpgrade());
    }

    /**
     * Upgrade all features for which we don't have already performed the upgrade
     */
    public static void upgradeAll() {
        // For example, FIX_FAMILY_UPLOADED_COLUMN runs after FAMILY_UPLOADED_COLUMN and before
        // UPLOADED_FIELD_VALIDATION, even though it is registered later.
        FeatureUpgrade[] values = FeatureUpgrade.values();
        for (FeatureUpgrade featureUpgrade : values) {
            upgradeFeature(featureUpgrade);
        }
    }

    /**
     * This is where the upgrade happens
     */
    private static void upgradeFeature(FeatureUpgrade featureUpgrade) {
        AppLogger.debug("EasyUpgradersController",
                () -> "checking if we need to upgrade for feature " + featureUpgrade);

        //Check if the upgrade was already performed for this feature
        Configuration configuration = Controller.getInstance().getConfiguration();
        if (!configuration.isFeatureUpgradeCompleted(featureUpgrade)) {
            AppLogger.debug("EasyUpgradersController",
                    () -> "performing feature upgrade for feature " + featureUpgrade);
            // Nothing here catches an exception from upgrade(), so one that escapes would end
            // upgradeAll before the later constants run; many upgraders catch their own errors and
            // return false instead.
            boolean upgradeSuccess = featureUpgrade.getUpgrader().upgrade();
            // A false result is stored as the completed flag as well, so whether the upgrade runs
            // again depends on how the configuration treats false.
            configuration.setFeatureUpgradeCompleted(featureUpgrade, upgradeSuccess);
        } else {
            AppLogger.debug("EasyUpgradersController",
                    () -> "no need to perform upgrade for feature " + featureUpgrade);
        }

    }

}
