/*
 * Lists installed packages as label and package-name entries, optionally dropping system apps, and
 * loads a single app icon. Both list methods share one package-manager query that is flattened
 * into a stream of ApplicationInfo, mapped to entries and gathered into one list emitted by a
 * Single. The icon lookup is a separate Maybe run on the IO scheduler.
 */
package com.gallavio.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.gallavio.util.smsbackup.AppEntry;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.Maybe;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class AppInfoLoader {


    /**
     * Keeps only entries whose system flag is clear. No scheduler is applied here, so the package
     * query runs on the subscribing thread unless the caller adds one.
     */
    public static Single<ArrayList<AppEntry>> getUserInstalledApps(Context context) {
        PackageManager pm = context.getPackageManager();
        return installedApplications(context)
                .filter(AppInfoLoader::isNonSystemApp)
                .map(app -> toAppEntry(app, pm))
                .collect(ArrayList::new, ArrayList::add);
    }

    private static Observable<ApplicationInfo> installedApplications(Context context) {
        PackageManager pm = context.getPackageManager();
        // The query is deferred until subscription, then each ApplicationInfo is emitted in turn.
        return Observable.fromCallable(() -> pm.getInstalledApplications(PackageManager.GET_META_DATA))
                .flatMap(Observable::fromIterable);
    }

    public static Single<ArrayList<AppEntry>> getAllInstalledApps(Context context) {
        PackageManager pm = context.getPackageManager();
        return installedApplications(context)
                .map(app -> toAppEntry(app, pm))
                .collect(ArrayList::new, ArrayList::add);
    }

    public static Maybe<Drawable> getAppIcon(Context context,
                                           String packageName) {
        // A lookup failure, such as an unknown package name, reaches the subscriber as an error
        // rather than as an empty result.
        return Maybe.fromCallable(
                () -> context.getPackageManager()
                        .getApplicationIcon(packageName)
        ).subscribeOn(Schedulers.io());
    }

    private static boolean isNonSystemApp(ApplicationInfo applicationInfo) {
        return (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
    }

    private static AppEntry toAppEntry(ApplicationInfo applicationInfo, PackageManager pm) {
        String label = pm.getApplicationLabel(applicationInfo).toString();
        String packageName = applicationInfo.packageName;
        return new AppEntry(packageName, label);
    }
}
