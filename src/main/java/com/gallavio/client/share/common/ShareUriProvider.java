/*
 * Turns a file into a shareable URI through MediaStore2. A file with an extension is first copied
 * to a temp file in the provider's temp directory, so the shared name ends in a lower-case
 * extension.
 */
package com.gallavio.client.share.common;

import android.net.Uri;

import com.gallavio.util.AppLogger;
import com.gallavio.util.FileUtils;
import com.gallavio.util.MediaStore2;
import com.gallavio.util.StringUtils;

import java.io.File;
import java.io.IOException;

public class ShareUriProvider {

    private static final String TAG = "ShareUriProvider";

    private MediaStore2 provider;

    public ShareUriProvider(MediaStore2 provider) {
        this.provider = provider;
    }

    public Uri toShareUri(final File prepaired) {
        String fileName = StringUtils.removeExtension(prepaired.getName());
        String extension = StringUtils.getFileExtension(prepaired.getName());
        File target = hasExtension(extension) ? 
                      createTempCopy(prepaired, fileName, extension) :
                      prepaired;
        return provider.toUri(target);
    }

    private boolean hasExtension(String extension) {
        return !StringUtils.isBlank(extension);
    }

    private File createTempCopy(File prepaired, String name, String extension) {
        File result = prepaired;
        try {
            File cache = provider.getTempFile();
            // File.createTempFile rejects prefixes shorter than three characters, so a name like
            // "ab" becomes "ab___".
            String prefix = name.length() < 3 ? name + "___" : name;
            result = File.createTempFile(prefix, ("." + extension.toLowerCase()), cache);
            FileUtils.copyFile(prepaired, result);
        } catch (IOException e) {
            AppLogger.error(TAG, "Error while creating temporary file.", e);
        } 
        return result;
    }
}
