/*
 * Classifies Android Uris by scheme and copies the data behind a content Uri into a local file.
 * isContentUrl turns a URL's spec string into a Uri and defers to isContentUri. copyUriToFile
 * opens the Uri through the given ContentResolver. It then writes the data with a channel transfer
 * on API 24 and above, or with a buffered byte loop below that, and closes the input stream itself
 * afterwards.
 */
package com.altarel.util;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

public class ContentUriUtils {


    public static boolean isContentUrl(URL url){
        if(url == null){
            return false;
        }
        // A null url, or any exception while reading or parsing the spec, is answered with false.
        try {
            return isContentUri(Uri.parse(url.getSpec()));
        }catch (Exception e){

        }
        return false;
    }

    public static boolean isFileUri(Uri uri){
        return uri != null && ContentResolver.SCHEME_FILE.equals(uri.getScheme());
    }

    public static boolean isContentUri(Uri uri){
        return uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme());
    }

    /**
     * A failure to open or copy the content is thrown to the caller. The input stream is closed
     * here whether or not the copy succeeds.
     */
    public static void copyUriToFile(Uri contentUri, ContentResolver contentResolver, File file) throws IOException {
        InputStream inputStream = null;
        try {
            inputStream = contentResolver.openInputStream(contentUri);
            // Both branches write from the start of a new FileOutputStream, so an existing file at
            // that path is overwritten rather than appended to.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                transferStream(file, inputStream, Long.MAX_VALUE);
            } else {
                copyStream(file, inputStream);
            }
        } finally {
            try {
                if (inputStream != null) inputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void transferStream(File file, InputStream inputStream, long length) throws IOException {
        FileOutputStream fileOutputStream = new FileOutputStream(file.getAbsoluteFile());
        ReadableByteChannel inputChannel = Channels.newChannel(inputStream);
        FileChannel outputChannel = fileOutputStream.getChannel();
        try {
            // Long.MAX_VALUE as the count makes transferFrom keep reading the blocking source
            // channel until end of stream, and position 0 writes from the start of the file.
            outputChannel.transferFrom(inputChannel, 0, length);
        } finally {
            outputChannel.close();
            inputChannel.close();
        }
    }

    private static void copyStream(File file, InputStream inputStream) throws IOException {
        FileOutputStream fileOutputStream = new FileOutputStream(file.getAbsolutePath());
        InputStream in = new BufferedInputStream(inputStream);
        try {
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 only at end of stream, and only len bytes are written because the
            // last read is usually partial; for example, 2500 bytes arrive as 1024, 1024 and 452.
            while ((len = in.read(buf)) != -1) {
                fileOutputStream.write(buf, 0, len);
            }
        } finally {
            fileOutputStream.close();
            in.close();
        }
    }
}
