/*
 * Combines two lists of app entries into one sorted array of display items for selection. The
 * first list decides which apps appear, and an app is marked selected when the second list also
 * contains it. Both sources are zipped, so output is produced only once each has emitted, and it
 * is sorted with unselected apps first.
 */
package com.gallavio.android.controller;

import com.gallavio.util.smsbackup.AppEntry;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppListMerger {

    private Single<ArrayList<AppEntry>> primarySource;
    private Single<ArrayList<AppEntry>> secondarySource;

    /**
     * Shared stateless comparator, kept in a single static instance.
     */
    private static class AppItemComparator implements Comparator<AppItem> {
        private static AppItemComparator instance = new AppItemComparator();

        @Override
        public int compare(AppItem o1, AppItem o2) {
            // Example: o1 unselected, o2 selected gives -1, so o1 sorts first; equal flags give 0
            // and fall through to the name.
            int select = (o1.selected == o2.selected) ? 0 : (o1.selected) ? 1 : -1;
            // Unselected entries come before selected ones, then order using alphabetical order
            select = (select != 0) ? select : o1.getApplicationName().compareTo(o2.getApplicationName());
            return select;
        }
    }

    public static class AppItem {
        private final String applicationName;
        private final String packageName;
        private final boolean selected;

        public AppItem(String applicationName,  String packageName, boolean selected) {
            this.applicationName = applicationName;
            this.packageName = packageName;
            this.selected = selected;
        }

        public String getPackageName() {
            return packageName;
        }

        public boolean isSelected() {
            return selected;
        }

        public String getApplicationName() {
            return applicationName;
        }
    }

    public AppListMerger(Single<ArrayList<AppEntry>> primarySource, Single<ArrayList<AppEntry>> secondarySource) {
        this.primarySource = primarySource;
        this.secondarySource = secondarySource;
    }

    /**
     * Entries present only in the secondary list are dropped. The contains check relies on
     * AppEntry equality and scans the secondary list once for each primary entry.
     */
    private AppItem[] buildSortedEntries(List<AppEntry> primaryItems, List<AppEntry> secondaryItems) {
        List<AppItem> appItems = new ArrayList<>();
        for (AppEntry entry : primaryItems) {
            boolean selected = secondaryItems.contains(entry);
            appItems.add(new AppItem(entry.getApplicationName(), entry.getPackageName(), selected));
        }
        Collections.sort(appItems, AppItemComparator.instance);
        return appItems.toArray(new AppItem[appItems.size()]);
    }

    public Single<AppItem[]> observeAppItems() {
        // If either source fails, the zipped Single fails and no array is emitted.
        return primarySource.zipWith(secondarySource, this::buildSortedEntries)
                .subscribeOn(Schedulers.io());
    }
}
