/*
 * Static helpers for view code: formatting byte counts with a localized unit, measuring the
 * display and any navigation bar, hit-testing and translating coordinates between views, choosing
 * an ellipsize mode by locale, guarding UI work on live activities, and clearing a flag on
 * matching media library items. getNavigationBarSize compares getDisplaySize against
 * getRealDisplaySize, and formatSize relies on getSizeDivisor and getSizeUnit choosing the same
 * tier. Shared static state is a cached navigation-bar answer and one location buffer that
 * isPointInView overwrites on each call.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.UpdateOperation;
import com.altarel.IMP.ui.application.AppSession;
import com.altarel.util.RtLogger;
import bd.com.robi.mydrive.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ViewUtils {

    public static boolean hasNavigationBar;

    /**
     * Null until hasNavigationBar(Context) first runs; after that the first answer is returned for
     * the rest of the process, so later window or rotation changes are not measured again.
     */
    private static Boolean hasNavBarCache;

    /**
     * Scratch buffer reused by isPointInView instead of allocating per call; its contents are only
     * meaningful right after getLocationOnScreen fills it.
     */
    private static int[] locationOnScreen = new int[2];

    /**
     * Scales size to KB, MB or GB and appends the localized unit; a limit of exactly 1024^2 forces
     * MB and exactly 1024^3 forces GB. One decimal is shown only when the fraction is at least
     * 0.1: 1,610,612,736 bytes with limit 0 gives 1.5 plus the GB unit, while 1,073,741,900 bytes
     * gives 1 plus the GB unit.
     */
    public static String formatSize(long size, double limit) {
        // A size of 0 lands in the MB tier and prints 0 with the MB unit.
        double divisor = getSizeDivisor(size, limit);
        String unit = getSizeUnit(size, limit);
        double result = size / divisor;
        String format = (result - (long) result < 0.1) ? "%.0f" : "%.1f";
        return String.format(format, result) + unit;
    }

    /**
     * Infers the bar from the gap between the usable and the full physical size, checking width
     * first. For example usable 1080x1794 against real 1080x1920 has no width gap, so the result
     * is 1080x126; with no gap at all the result is (0,0).
     */
    public static Point getNavigationBarSize(Context context) {
        Point screenSize = getDisplaySize(context);
        Point realScreenSize = getRealDisplaySize(context);

        // navBar on the right
        if (screenSize.x < realScreenSize.x) {
            return new Point(
                    realScreenSize.x - screenSize.x,
                    screenSize.y
            );
        }

        // navBar at the bottom
        if (screenSize.y < realScreenSize.y) {
            return new Point(
                    screenSize.x,
                    realScreenSize.y - screenSize.y
            );
        }

        // navBar is not present
        return new Point();
    }

    /**
     * Picks 1024^3 when limit forces GB or size exceeds 1 GiB, else 1024^2 when size is zero,
     * limit forces MB or size exceeds 1 MiB, else 1024. The tests are strict, so exactly 1,048,576
     * bytes stays in KB and prints as 1024. The conditions must stay identical to those in
     * getSizeUnit.
     */
    private static double getSizeDivisor(long size, double limit) {
        return limit == 1024 * 1024 * 1024 || size - 1024 * 1024 * 1024 > 0 ? 1024 * 1024 * 1024
                : size == 0 || limit == 1024 * 1024 || size - 1024 * 1024 > 0 ? 1024 * 1024 : 1024;
    }

    /**
     * Repeats the tier test of getSizeDivisor to pick the GB, MB or KB string from the application
     * session's resources.
     */
    private static String getSizeUnit(long size, double limit) {
        Resources res = AppSession.getInstance().getResources();
        return limit == 1024 * 1024 * 1024 || size - 1024 * 1024 * 1024 > 0 ?
                res.getString(R.string.unit_gb) : (size == 0 || limit == 1024 * 1024 || size - 1024 * 1024 > 0 ?
                res.getString(R.string.unit_mb) : res.getString(R.string.unit_kb));
    }

    public static boolean hasNavigationBar(Context context) {
        if (hasNavBarCache == null) {
            // The display comes from the activity held by AppSession.
            Display display = AppSession.getInstance().getActivity().getWindowManager().getDefaultDisplay();

            DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            display.getRealMetrics(realDisplayMetrics);
            int realHeight = realDisplayMetrics.heightPixels;
            int realWidth = realDisplayMetrics.widthPixels;

            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);
            int displayHeight = displayMetrics.heightPixels;
            int displayWidth = displayMetrics.widthPixels;

            // A positive gap in either dimension counts as a bar, whichever side it is on.
            hasNavBarCache = realWidth - displayWidth > 0 || realHeight - displayHeight > 0;
        }
        return hasNavBarCache;
    }

    /**
     * Where text that is too long for a single line gets ellipsized:
     * in the middle for German, at the end otherwise.
     *
     * @return the ellipsize mode for the current locale
     */
    public static TextUtils.TruncateAt getEllipsizeMode() {
        TextUtils.TruncateAt result = TextUtils.TruncateAt.END;
        Locale localeObj = Locale.getDefault();
        String theLang = localeObj.getLanguage();
        // Only the language code is compared, so every German region, such as de-AT, also gets
        // MIDDLE.
        if ((theLang != null) && theLang.equals("de")) {
            result = TextUtils.TruncateAt.MIDDLE;
        }
        return result;
    }

    /**
     * Full physical size including system decorations such as a navigation bar, unlike
     * getDisplaySize.
     */
    public static Point getRealDisplaySize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point result = new Point();
        display.getRealSize(result);
        return result;
    }

    /**
     * False for null and for the empty string; a whitespace-only string counts as not empty.
     */
    public static boolean isNotEmpty(String string) {
        return string != null && !string.isEmpty();
    }

    // clears flag 0x1000 on every item the query matches
    public static void purgeFlags() {
        // Any failure while building the query or applying the update is logged and swallowed, so
        // callers never see an exception.
        try {
            MediaQuery mediaQuery = new MediaQuery(0);
            MediaPropertyPredicate timPredicate = new MediaPropertyPredicate(65536, MediaItem.mediaType, 0);
            MediaPropertyPredicate desktopPredicateEq = new MediaPropertyPredicate(247, MediaItem.localFileLocation, 8);
            mediaQuery.addPredicate(timPredicate);
            mediaQuery.addPredicate(desktopPredicateEq);
            List<UpdateOperation> operationList = new ArrayList<>(1);
            operationList.add(new UpdateOperation(0x1000, MediaEntity.PROPERTY_FLAGS, UpdateOperation.OperationType.BIT_CLEAR));
            // The list holds the single BIT_CLEAR operation, applied to whatever items the query
            // selects.
            MediaLibrary.getInstance().applyUpdates(mediaQuery, operationList);
        } catch (Exception e) {
            RtLogger.errorWithThrowable("RP-Application", "Purging of the flags failed", e);
        }
    }

    /**
     * Usable size of the default display, which leaves out areas such as a navigation bar; compare
     * getRealDisplaySize.
     */
    public static Point getDisplaySize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point result = new Point();
        display.getSize(result);
        return result;
    }

    /**
     * Uses strict comparisons, so a point exactly on an edge is outside, and a null view yields
     * false. For a view at screen (100,200) sized 50x40, the point (120,230) is inside but
     * (100,230) is not.
     */
    public static boolean isPointInView(View view, float x, float y) {
        if (view == null) {
            return false;
        }
        view.getLocationOnScreen(locationOnScreen);
        return x > locationOnScreen[0] && x < locationOnScreen[0] + view.getWidth()
                && y > locationOnScreen[1] && y < locationOnScreen[1] + view.getHeight();
    }

    /**
     * Moves rect from child coordinates into parent coordinates by adding the difference of their
     * screen positions. With the child at screen (40,300) and the parent at (0,100), rect
     * (0,0,10,10) becomes (40,200,50,210). A new Rect is returned and both views must be non-null.
     */
    public static Rect getRectRelativeTo(Rect rect, View child, View parent) {
        int[] locationInt = new int[2];
        int[] parentLocationInt = new int[2];
        child.getLocationOnScreen(locationInt);
        parent.getLocationOnScreen(parentLocationInt);

        int dx = locationInt[0] - parentLocationInt[0];
        int dy = locationInt[1] - parentLocationInt[1];

        return new Rect(rect.left + dx, rect.top + dy, rect.right + dx, rect.bottom + dy);
    }

    /**
     * Liveness is checked before posting and again when the runnable executes, since the activity
     * can finish or be destroyed in between; if it is already dead nothing is queued.
     */
    public static void runIfActivityAlive(final Activity activity, final Runnable action) {
        if (isActivityAlive(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isActivityAlive(activity)) {
                        action.run();
                    }
                }
            });
        }
    }

    /**
     * Null, finishing and destroyed activities all count as not alive.
     */
    public static boolean isActivityAlive(Activity activity) {
        return activity != null
                && !activity.isDestroyed() && !activity.isFinishing();
    }

}
