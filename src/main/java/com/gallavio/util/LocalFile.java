package com.gallavio.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A file or directory of the local file system, addressed by its path, with the stream and
 * directory helpers that the sync and backup code uses.
 */
public class LocalFile extends File {

    /**
     * @param path a file path, or a file URL such as "file:///sdcard/a.jpg" as the items store it
     */
    public LocalFile(String path) {
        super(path.startsWith("file://") ? path.substring("file://".length()) : path);
    }

    /**
     * @return the separator of the parts of a path
     */
    public static char getSeparator() {
        return File.separatorChar;
    }

    /**
     * @return the full path of the file
     */
    public String getFullName() {
        return getAbsolutePath();
    }

    /**
     * @return the size of the file in bytes
     */
    public long getSize() {
        return length();
    }

    /**
     * Creates the file if it does not exist yet.
     */
    public void create() throws IOException {
        createNewFile();
    }

    public InputStream openInputStream() throws IOException {
        return new FileInputStream(this);
    }

    /**
     * Opens the file for writing, replacing its content.
     */
    public OutputStream openOutputStream() throws IOException {
        return openOutputStream(false);
    }

    /**
     * Opens the file for writing.
     *
     * @param append true to write after the current content, false to replace it
     */
    public OutputStream openOutputStream(boolean append) throws IOException {
        return new FileOutputStream(this, append);
    }

    /**
     * Lists the names of the entries of this directory.
     *
     * @param includeDirectories true to list the subdirectories too, false for the files only
     * @return the names, or no element if this is not a readable directory
     */
    public Enumeration<String> list(boolean includeDirectories) {
        Vector<String> names = new Vector<>();
        File[] entries = listFiles();
        if (entries != null) {
            for (File entry : entries) {
                if (includeDirectories || !entry.isDirectory()) {
                    names.addElement(entry.getName());
                }
            }
        }
        return names.elements();
    }

    /**
     * Creates the folders above this file that do not exist yet.
     */
    public void createParentFolders() {
        File parent = getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }

    /**
     * Moves the file to the given path.
     *
     * @return true if the file was moved
     */
    public boolean rename(String newPath) {
        return renameTo(new File(newPath));
    }

    /**
     * Copies the content of the file to the given path, replacing the file there.
     */
    public void copyTo(String path) throws IOException {
        try (InputStream in = openInputStream(); OutputStream out = new FileOutputStream(path)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * Releases the file. Streams are opened and closed by their users, so nothing stays open
     * here between calls.
     */
    public void close() {
    }
}
