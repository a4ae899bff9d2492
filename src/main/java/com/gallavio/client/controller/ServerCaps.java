/*
 * Decides whether a server-dependent feature can be used. Each Feature holds a predicate over the
 * server's SystemInformation, mostly a version range, and isEnabled also requires the client
 * customization to enable it. The version predicates throw UnknownSapiVersionException when the
 * server version is unknown. isEnabled passes that exception on and turns any other failure into
 * false.
 */
package com.gallavio.client.controller;

import com.gallavio.client.customization.Customization;
import com.gallavio.systeminformation.model.SystemInformation;
import com.gallavio.util.Version;

import io.reactivex.functions.Predicate;

/**
 * Instances are built only through of(), which pairs the server information with the app's
 * customization.
 */
public class ServerCaps {

    /**
     * Ranges use an inclusive lower bound and an exclusive upper bound.
     */
    public enum Feature {

        PASSWORD_VALIDATION_IN_EDIT_PROFILE(sapiVersionAtLeast(Version.parse("20.0.0"))),
        BLOGPOST(between(
                Version.parse("20.1.1"),
                Version.parse("27.0.0")
        )),
        FAMILY_VIA_A2A_INVITATION(sapiVersionAtLeast(Version.parse("20.1.1"))),
        UPLOADED_FIELD_ON_SERVER(sapiVersionAtLeast(Version.parse("21.5"))),
        CLIENT_PROPERTIES_FIELD_ON_SERVER(sapiVersionAtLeast(Version.parse("22.1"))),
        CALL_LOG_PERMISSION(sapiVersionAtLeast(Version.parse("22.1"))),
        PURCHASE_UPON_SIGNUP(anyOf(
                between(Version.parse("20.0.1.12"), Version.parse("21")),
                sapiVersionAtLeast(Version.parse("22.0.0.3")))),
        GET_VALIDATION_STATUS_API(sapiVersionAtLeast(Version.parse("20.0.0"))),
        WEB_PRIVACY_PAGE(sapiVersionAtLeast(Version.parse("22.0.0"))),
        /**
         * Only servers below 27.0.0 qualify, so any newer server turns this feature off.
         */
        WHATSAPP_BACKUP_RESTORE(sapiVersionBelow(Version.parse("27.0.0"))),
        FOLDERS(sapiVersionAtLeast(Version.parse("23.1"))),
        EMAIL_VALIDATION(sapiVersionAtLeast(Version.parse("23.1"))),
        TERMS_ON_API(sapiVersionAtLeast(Version.parse("24.0.0.1"))),
        FOLDERS_SHARE(sapiVersionAtLeast(Version.parse("24.0.0.2"))),
        SHARED_LINKS(sapiVersionAtLeast(Version.parse("24.1"))),
        FOLDER_PERMISSIONS(sapiVersionAtLeast(Version.parse("24.1"))),
        EMAIL_REQUEST_BEFORE_TERMS_AND_CONDITIONS(anyOf(
                between(Version.parse("24.0.0.15"), Version.parse("25")),
                sapiVersionAtLeast(Version.parse("25.0.0.5")))),
        TWIN_DETECTION(sapiVersionAtLeast(Version.parse("26.0.0.2"))),
        TWIN_DETECTION_V2(sapiVersionAtLeast(Version.parse("26.0.0.5"))),
        POTD_PUSH_FROM_SERVER(sapiVersionAtLeast(Version.parse("26.0.0.11")));


        private final Predicate<SystemInformation> predicate;

        Feature(Predicate<SystemInformation> predicate) {
            this.predicate = predicate;
        }
    }

    /**
     * Tests the components in order and stops at the first true. An exception from an earlier
     * component is not caught here.
     */
    private static Predicate<SystemInformation> anyOf(Predicate... components) {
        return systemInformation -> {
            for (Predicate component: components) {
                if (component.test(systemInformation)) {
                    return true;
                }
            }
            return false;
        };
    }

    /**
     * Half-open range: the begin version passes and the end version fails.
     */
    private static Predicate<SystemInformation> between(Version begin, Version end) {
        return systemInformation -> sapiVersionAtLeast(begin).test(systemInformation)
                && sapiVersionBelow(end).test(systemInformation);
    }

    public static Predicate<SystemInformation> sapiVersionBelow(Version version) {
        return systemInformation -> {
            String sapiVersion = systemInformation.getSapiVersion();
            // The sentinel is checked before parsing, so an unknown version raises
            // UnknownSapiVersionException rather than a parse failure.
            if (sapiVersion.equals("SAPI_VERSION_UNKNOWN")) {
                throw new UnknownSapiVersionException("Unknown sapi version in current configuration");
            }
            return Version.parse(sapiVersion).compareTo(version) < 0;
        };
    }


    public static Predicate<SystemInformation> sapiVersionAtLeast(Version version) {
        return systemInformation -> {
            String sapiVersion = systemInformation.getSapiVersion();
            if (sapiVersion.equals("SAPI_VERSION_UNKNOWN")) {
                throw new UnknownSapiVersionException("Unknown sapi version in current configuration");
            }
            return Version.parse(sapiVersion).compareTo(version) >= 0;
        };
    }

    /**
     * Checks the server's feature list by exact name, independent of the version.
     */
    public static Predicate<SystemInformation> hasFeature(String feature) {
        return systemInformation -> {
            boolean has = systemInformation.getFeatures().contains(feature);
            return has;
        };
    }

    private final Customization customization;
    private final SystemInformation information;

    private ServerCaps(SystemInformation serverInformation, Customization customization) {
        this.information = serverInformation;
        this.customization = customization;
    }

    /**
     * Only the system information comes from the given controller; the customization is taken from
     * Controller.getInstance().
     */
    public static ServerCaps of(Controller controller) {
        SystemInformation systemInformation = controller.getSystemInformation();

        return of(systemInformation);
    }

    public static ServerCaps of(SystemInformation systemInformation) {
        Controller controller = Controller.getInstance();
        return new ServerCaps(systemInformation, controller.getCustomization());
    }

    public boolean isEnabled(Feature feature) throws UnknownSapiVersionException {
        boolean result = false;

        try {
            // If the predicate throws, the customization is not consulted.
            boolean serverEnabled = feature.predicate.test(information);
            boolean clientEnabled = customization.isFeatureEnabled(feature);

            result = serverEnabled && clientEnabled;

        } catch (UnknownSapiVersionException e) {
            // Rethrown so that an unknown version reaches the caller instead of reading as a
            // disabled feature.
            throw e;

        } catch (Exception exception) {
            // any other failure leaves the feature disabled
        }

        return result;
    }

    /**
     * Applies the same sentinel check as the predicates, then parses the version.
     */
    public Version getSapiVersion() throws UnknownSapiVersionException {
        String sapiVersion = information.getSapiVersion();
        if (sapiVersion.equals("SAPI_VERSION_UNKNOWN")) {
                throw new UnknownSapiVersionException("Unknown sapi version in current configuration");
        }

        return Version.parse(sapiVersion);
    }

}
