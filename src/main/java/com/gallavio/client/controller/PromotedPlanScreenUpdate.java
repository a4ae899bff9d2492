/*
 * Carries what the promoted plan screen shows: a load status and, once retrieved, the plan, its
 * description, a localized title and a list of features to present. The no-argument constructor
 * leaves every field null and available false. The plan constructor fills everything and marks the
 * status RETRIEVED. VisibleFeature is a feature row whose equality depends only on its title and
 * description.
 */
package com.gallavio.client.controller;

import app.messages.MessageResolver;
import com.gallavio.subscription.model.Plan;
import com.gallavio.util.StringUtils;

import java.util.List;

public class PromotedPlanScreenUpdate {

    private String title;
    private Plan plan;
    private List<VisibleFeature> features;
    private String description;
    private Status status;
    private boolean available;

    public static class VisibleFeature{
        private String title;
        private String description;
        private Icon icon;

        public VisibleFeature(String title, String description, Icon icon, List<String> supportedDevicePlatforms) {
            this.title = title;
            this.description = description;
            this.icon = icon;
            checkList(supportedDevicePlatforms);
        }

        public void checkList(List<String> supportedDevicePlatforms) {
            if (supportedDevicePlatforms != null) {
                supportedDevicePlatforms.size();
            }
        }

        public String getDescription() {
            return description;
        }

        public String getTitle() {
            return title;
        }

        public enum Icon {
            UNLIMITED_STORAGE,
            LIMITED_STORAGE,
            EDIT_PICTURES,
            FACES,
            MONTAGES,
            BACKUP,
            TAGGING,
            TRANSCODING,
            ANTIVIRUS,
            SECURELINK,
            VIEWANDEDIT,
            PDFVIEWER,
            VERSIONING,
            DESKTOP,
            UNDEFINED
        }

        public Icon getIcon() {
            return icon;
        }

        /**
         * Icon is ignored, so two features with the same text but different icons compare equal;
         * super.equals is the Object identity check.
         */
        @Override
        public boolean equals(Object obj) {
            //returns true if objects are the same
            if (super.equals(obj)) {
                return true;
            } else if (!(obj instanceof VisibleFeature)) {
                //returns false if obj different type of VisibleFeature
                return false;
            } else {
                VisibleFeature f = (VisibleFeature) obj;
                if (!StringUtils.equalsNullSafe(getDescription(), f.getDescription())) {
                    //returns false if descriptions aren't equals
                    return false;
                } else if (!StringUtils.equalsNullSafe(getTitle(), f.getTitle())) {
                    //returns false if titles aren't equals
                    return false;
                } else {
                    return true;
                }

            }
        }
    }

    /**
     * Only RETRIEVED is set by this class itself; the other values come through setStatus.
     */
    public enum Status {
        NO_CONNECTION,
        LOADING,
        RETRIEVED,
        ERROR
    }

    public PromotedPlanScreenUpdate() {
        super();
    }

    /**
     * The plan must be non-null and Controller must already hold its core services, because both
     * are dereferenced here. available is stored as given and does not affect the status.
     */
    public PromotedPlanScreenUpdate(Plan plan, List<VisibleFeature> visibleFeatures, boolean available) {
        super();
        setStatus(Status.RETRIEVED);
        setPlan(plan);
        setDescription(plan.getDescription());
        setFeatures(visibleFeatures);
        MessageResolver coreServices = Controller.getInstance().getCoreServices();
        // The title template is looked up by key; ${APP_NAME} is replaced with the app name and
        // then ${PLAN} with the plan's display name, so a template "Get ${PLAN}" with display name
        // "Pro" becomes "Get Pro".
        setTitle(StringUtils.replaceAllOccurrences(StringUtils.replaceAllOccurrences(Controller.getInstance().getCoreServices().lookup("promoted_plan_upgrade_title"), "${APP_NAME}",coreServices.lookup("app_name")), "${PLAN}", plan.getDisplayname()));
        this.available = available;
    }

    public void setPlan(Plan plan) {
        this.plan = plan;
    }

    public Plan getPlan() {
        return plan;
    }

    public Status getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public List<VisibleFeature> getFeatures() {
        return features;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setFeatures(List<VisibleFeature> features) {
        this.features = features;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
