package com.gallavio.util;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

/** Utilities for files. */
public class FileUtils {

  /**
   * Copy file.
   */
  public static void copyFile(final File from, final File to) throws IOException {
    // Both streams close even when a read or write fails; the target is overwritten.
    try (InputStream in = new FileInputStream(from)) {
      try (OutputStream out = new FileOutputStream(to)) {
        byte[] buffer = new byte[1024];
        int length;
        // Stops at end of stream; read blocks until at least one byte is available, so 0 is not
        // expected here.
        while ((length = in.read(buffer)) > 0) {
          out.write(buffer, 0, length);
        }
      }
    }
  }

  /**
   * Attempt to extract file creation time (from EXIF info), necessary for some files (e.g. images).
   * Uses EXIF interface APIs. Falls back to {@link File#lastModified} if cannot get EXIF value.
   *
   * @param file file to extract creation time from
   * @return creation time in milliseconds
   */
  public static long getCreationTime(final File file) {
    long creation = file.lastModified();

    try {

      ExifInterface exif = new ExifInterface(file.getPath());

      // EXIF "2020:01:02 03:04:05" becomes "20200102T030405" before parsing.
      if (exif.getAttribute("DateTimeOriginal") != null) {
        Calendar cal =
          Iso8601Parser.parse(
            StringUtils.replaceAllOccurrences(
              StringUtils.replaceAllOccurrences(
                StringUtils.replaceAllOccurrences(exif.getAttribute("DateTimeOriginal"), ":", ""), "'", ""),
              " ",
              "T"));

        cal.set(Calendar.MILLISECOND, 0);
        creation = cal.getTime().getTime();
      }
    } catch (Exception | StackOverflowError e) {
      AppLogger.debug(
        "FileUtils", () -> "Unable to extract EXIF creation date info from local file "
          + file.getPath());
    }

    // Values under 5000 ms, such as an epoch-zero EXIF date, are treated as invalid.
    if (creation < 5000) {
      creation = file.lastModified();
    }

    return creation;
  }
}
