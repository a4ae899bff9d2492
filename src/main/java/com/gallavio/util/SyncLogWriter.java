package com.gallavio.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

/**
 * Writes the log into a file. When the file grows past the maximum size it is moved aside
 * (one older file is kept, with the ".old" suffix) and a new one is started.
 */
public class SyncLogWriter implements LogWriter {

    private final String directory;
    private final String fileName;

    private boolean enabled = true;
    private long maxSize = Long.MAX_VALUE;

    private OutputStream out;

    public SyncLogWriter(String directory, String fileName) {
        this.directory = directory;
        this.fileName = fileName;
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            close();
        }
    }

    /**
     * @param maxSize the size in bytes past which the log file is moved aside
     */
    public synchronized void setMaxSize(long maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public synchronized void write(String levelName, String message) throws IOException {
        if (!enabled) {
            return;
        }
        File file = getFile();
        if (file.length() > maxSize) {
            close();
            File old = new File(file.getPath() + ".old");
            old.delete();
            file.renameTo(old);
        }
        if (out == null) {
            out = new FileOutputStream(file, true);
        }
        String line = new Date().toString() + " [" + levelName + "] " + message + "\n";
        out.write(line.getBytes("UTF-8"));
        out.flush();
    }

    /**
     * @return the path of the log file, with a count of 0 to tell that the content is a path
     */
    @Override
    public synchronized LogContent getLogContent() throws IOException {
        if (!enabled) {
            throw new IOException("Log file disabled");
        }
        return new LogContent(0, getFile().getAbsolutePath());
    }

    @Override
    public void setLevel(int level) {
        // the level is applied by AppLogger before writing
    }

    /**
     * Empties the log file.
     */
    @Override
    public synchronized void reset() {
        close();
        getFile().delete();
    }

    /**
     * Closes the log file; the next write opens it again.
     */
    public synchronized void close() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                // nothing left to write
            }
            out = null;
        }
    }

    private File getFile() {
        return new File(directory, fileName);
    }
}
