package com.altarel.IMP.ui.application;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * Provides device type: phone, tablet or TV.
 */

public class DeviceClassifier {

    /**
     * Lazily created with no synchronization, and the device type is decided once and cached for
     * the process lifetime.
     */
    private static DeviceClassifier instance;

    private static final byte PHONE = 0;
    private static final byte TABLET = 1;
    private static final byte TV = 2;

    private byte deviceType;

    public static DeviceClassifier getInstance() {
        if (instance == null) {
            instance = new DeviceClassifier();
        }

        return instance;
    }

    private DeviceClassifier() {
        Context context = AppSession.getInstance().getApplicationContext();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        deviceType = PHONE; // default, if our other methods fail

        // Check hardware to see if we're on an Amazon box.
        final boolean isAmazonBox = Build.MANUFACTURER.equals("Amazon") && Build.MODEL.startsWith("AFT");

        // Check with pm exactly for google TV.
        if (context.getPackageManager().hasSystemFeature("com.google.android.tv") || isAmazonBox) {
            deviceType = TV;
        }

        // Make a guesstimate regarding Tablet - based on the smaller side of
        // the device screen in density-independent pixels.
        if (deviceType == PHONE) {
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;
            // Smallest screen side in density-independent pixels, truncated. Example: 1200 px at
            // density 2.0 is 600 dp, so tablet.
            int deviceWidth = (int) (((screenWidth < screenHeight) ? screenWidth
                    : screenHeight) / metrics.density);

            final int TABLET_DEVICE_WIDTH_MIN = 450;

            // 450 dp and above counts as tablet; anything narrower stays a phone.
            if (deviceWidth >= TABLET_DEVICE_WIDTH_MIN) {
                deviceType = TABLET;
            }
        }
    }

    public boolean isPhone() {
        return deviceType == PHONE;
    }

    public boolean isTablet() {
        return deviceType == TABLET;
    }

    public boolean isTelevision() {
        return deviceType == TV;
    }
}
