package com.altarel.realtimes;

import android.app.Application;

import com.altarel.IMP.configuration.AppConfigProvider;
import com.altarel.IMP.ui.application.AppSession;
import com.altarel.realtimes.sdksupport.SdkKeyValidator;
import com.altarel.util.IMPUtil;

import java.lang.reflect.Field;

/**
 * Tests begin behind the stories SDK's key check: this gives the SDK, in the test alone, the state
 * that initialize leaves after a valid key (an instance whose validator found the key valid, the
 * application in the SDK's session, the partner's configuration). No key is made or checked.
 */
public final class ValidSdkKey {

    private static java.io.File dataDirectory;

    private ValidSdkKey() {
    }

    public static void enter(Application app) throws Exception {
        SdkKeyValidator validator = new SdkKeyValidator(app, "no key");
        set(SdkKeyValidator.class, validator, "valid", true);
        Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        Object sdk = unsafe.getType().getMethod("allocateInstance", Class.class).invoke(unsafe.get(null), RealTimesSDK.class);
        set(RealTimesSDK.class, sdk, "keyManager", validator);
        app.registerActivityLifecycleCallbacks((RealTimesSDK) sdk);
        AppSession.getInstance().setApplication(app);
        AppConfigProvider.setPartner(IMPUtil.ParentPartnerId.Gallavio);
        set(RealTimesSDK.class, null, "instance", sdk);
    }

    /** Leaves the SDK, its configuration and the device's data partition as a new app finds them. */
    public static void leave() throws Exception {
        set(RealTimesSDK.class, null, "instance", null);
        set(AppConfigProvider.class, AppConfigProvider.getInstance(), "appConfig", null);
        set(AppConfigProvider.class, AppConfigProvider.getInstance(), "ready", false);
        AppSession.getInstance().setApplication(null);
        if (dataDirectory != null) {
            set(android.os.Environment.class, null, "DIR_ANDROID_DATA", dataDirectory);
            dataDirectory = null;
        }
    }

    /** The device's data partition, which the editors check for free space, is the app's data directory (Robolectric's /data is not on the host). */
    public static void freeStorage(Application app) throws Exception {
        dataDirectory = android.os.Environment.getDataDirectory();
        set(android.os.Environment.class, null, "DIR_ANDROID_DATA", app.getDataDir());
    }

    private static void set(Class<?> owner, Object target, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
