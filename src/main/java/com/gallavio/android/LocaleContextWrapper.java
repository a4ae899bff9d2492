/*
 * Wraps a context in one whose configuration uses the app's chosen locale, and also makes that
 * locale the JVM default. The locale comes from the controller's core services, which must be an
 * AndroidLocalization or the cast fails. The locale is written into the configuration with the
 * API-appropriate call, and a new configuration context is then created from it.
 */
package com.gallavio.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.gallavio.client.controller.Controller;

import java.util.Locale;

public class LocaleContextWrapper extends ContextWrapper
{
    public LocaleContextWrapper(Context base)
    {
        super(base);
    }

    public static ContextWrapper wrapWithLocale(Context context)
    {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        Locale locale = ((AndroidLocalization) Controller.getInstance().getCoreServices()).getLocale();
        Locale.setDefault(locale);

        // Below API 24 the deprecated locale field is assigned; from API 24 on, setLocale is used.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        {
            setLocaleLegacy(configuration, locale);
        }
        else
        {
            setLocaleApi24(configuration, locale);
        }

        context = context.createConfigurationContext(configuration);
        return new LocaleContextWrapper(context);
    }

    @SuppressWarnings("deprecation")
    public static void setLocaleLegacy(Configuration configuration, Locale locale)
    {
        configuration.locale = locale;
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static void setLocaleApi24(Configuration configuration, Locale locale)
    {
        configuration.setLocale(locale);
    }

}
