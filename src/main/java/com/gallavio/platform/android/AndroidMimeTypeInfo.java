/*
 * Maps between file extensions and MIME types through the platform MimeTypeMap singleton, and
 * reports which MIME types count as supported.
 */
package com.gallavio.platform.android;

import android.webkit.MimeTypeMap;

import com.gallavio.platform.AbstractUrlHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AndroidMimeTypeInfo extends AbstractUrlHelper {
    /**
     * Only "audio/mpeg" is listed; isSupportedMimeType matches exactly and case-sensitively.
     */
    private static final List<String> SUPPORTED_MIME_TYPES = new ArrayList<String>();
    static {
        SUPPORTED_MIME_TYPES.add("audio/mpeg");
    }

    private MimeTypeMap mimeTypeMap = null;

    public AndroidMimeTypeInfo() {
        mimeTypeMap = MimeTypeMap.getSingleton();
    }

    @Override
    public String getMimeTypeFromExtension(String extension) {
        // Lowercasing with a fixed English locale keeps case folding independent of the device
        // locale, so "JPG" becomes "jpg" everywhere; a null extension throws.
        return mimeTypeMap.getMimeTypeFromExtension(extension.toLowerCase(Locale.ENGLISH));
    }

    @Override
    public boolean isSupportedMimeType(String param) {
        return SUPPORTED_MIME_TYPES.contains(param);
    }

    @Override
    public String getExtensionFromMimeType(String param) {
        return mimeTypeMap.getExtensionFromMimeType(param);
    }
}
