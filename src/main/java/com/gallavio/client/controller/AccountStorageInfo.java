/*
 * Turns the configuration's storage figures into one localized line for account settings. Every
 * getter goes back to the Controller singleton on each call, so the text follows whatever
 * configuration is current. formatStorageText checks hasStorageInfo first, then fills either the
 * limited template with the used and quota sizes or the unlimited template with the used size
 * only.
 */
package com.gallavio.client.controller;

import app.messages.MessageResolver;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.util.StringUtils;

public class AccountStorageInfo {
    public Configuration getConfiguration() {
        return Controller.getInstance().getConfiguration();
    }

    public MessageResolver getTextProvider() {
        return Controller.getInstance().getCoreServices();
    }

    public long getQuota() {
        return Controller.getInstance().getConfiguration().getOldSpaceQuota();
    }

    public long getSpaceUsed() {
        return getConfiguration().getOldSpaceUsed();
    }

    /**
     * Reads the soft-delete value; its only use here is in hasStorageInfo.
     */
    private long getWarningCount() {
        return getConfiguration().getOldSpaceSoftDelete();
    }

    public String formatStorageText() {
        // Stays empty when hasStorageInfo is false, so callers get an empty string rather than a
        // template.
        String storageText = "";
        if(hasStorageInfo()) {

            if(!isUnlimited())
            {
                storageText = getTextProvider().lookup("placeholder_acct_settings_storage");

                String used = StringUtils.formatSize(getSpaceUsed(),
                        getTextProvider().lookup("accountsettings_unitsKB"),
                        getTextProvider().lookup("accountsettings_unitsMB"),
                        getTextProvider().lookup("accountsettings_unitsGB") );
                String quota =  StringUtils.formatSize(getQuota(),
                        getTextProvider().lookup("accountsettings_unitsKB"),
                        getTextProvider().lookup("accountsettings_unitsMB"),
                        getTextProvider().lookup("accountsettings_unitsGB") );

                // Every ${I} gets the used size and every ${N} the quota, each formatted with the
                // localized KB, MB and GB units.
                storageText = StringUtils.replaceAllOccurrences(storageText, "${I}", used);
                storageText = StringUtils.replaceAllOccurrences(storageText, "${N}", quota);
            } else {
                storageText = getTextProvider().lookup("placeholder_acct_settings_storage_unlimited");

                String used =  StringUtils.formatSize(getSpaceUsed(),
                        getTextProvider().lookup("accountsettings_unitsKB"),
                        getTextProvider().lookup("accountsettings_unitsMB"),
                        getTextProvider().lookup("accountsettings_unitsGB") );
                storageText = StringUtils.replaceAllOccurrences(storageText, "${I}", used);
            }
        }

        return storageText;
    }

    /**
     * -1 marks a value as absent, and one present value is enough: quota -1, soft delete -1 and
     * used 500 gives true.
     */
    public boolean hasStorageInfo() {
        return getQuota() != -1 ||
                getWarningCount() != -1 ||
                getSpaceUsed() != -1;
    }

    public boolean isUnlimited() {
        return getConfiguration().isOldSpaceUnlimited();
    }
}
