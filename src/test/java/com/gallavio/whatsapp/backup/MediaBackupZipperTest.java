/*
 * Runs performMediaBackup of MediaBackupZipper against a reflective proxy of ChatBackupStore that
 * points at temporary Media and backups folders, then lists the entries of the written zip. Age is
 * controlled by setting a file's last-modified time 400 days back, so one file can be left out
 * while the others are kept. Further cases cover a folder that holds only old files and a backup
 * folder that does not exist. Each test sets mediaDir and backupDir before calling backup(),
 * because the proxy reads them on each call.
 */
package com.gallavio.whatsapp.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.backup.ChatBackupStore;
import app.whatsapp.zip.WhatsAppZipHandler;
import com.gallavio.json.JsonParser;
import com.gallavio.util.LocalFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The WhatsApp media backup: recent files of the media folder are zipped with paths relative to it, old ones left out. */
public class MediaBackupZipperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File mediaDir;
    private File backupDir;

    private ChatBackupStore store() {
        return (ChatBackupStore) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ChatBackupStore.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getMediaFolderPath":
                            return mediaDir.getPath();
                        case "getBackupFileName":
                            // The zip name comes from the first argument, so the call with 1 gives
                            // backups/media-1.zip, the path the first test expects.
                            return new File(backupDir, "media-" + args[0] + ".zip").getPath();
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    /**
     * Creates missing parent folders, so nested paths such as Images/IMG-1.jpg can be written
     * directly.
     */
    private static void write(File f, String content) throws IOException {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content.getBytes("UTF-8"));
        }
    }

    private WhatsAppMediaBackupResult backup() {
        ChatBackupStore store = store();
        // Answers null to every call; the zip handler still needs a parser to be built.
        JsonParser parser = (JsonParser) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {JsonParser.class}, (p, m, a) -> null);
        return new MediaBackupZipper(store, new WhatsAppZipHandler(store, parser))
                .performMediaBackup().blockingGet();
    }

    @Test
    public void zipsRecentMediaRelativeToTheMediaFolder() throws Exception {
        mediaDir = tmp.newFolder("Media");
        backupDir = tmp.newFolder("backups");
        write(new File(mediaDir, "Images/IMG-1.jpg"), "picture");
        write(new File(mediaDir, "Video/VID-1.mp4"), "movie");
        File old = new File(mediaDir, "Images/IMG-old.jpg");
        write(old, "old picture");
        // The L suffix keeps the product a long: 400 days are 34,560,000,000 ms, well past the int
        // limit of about 2.1 billion.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 400L * 24 * 60 * 60 * 1000));

        WhatsAppMediaBackupResult result = backup();

        assertEquals(BackupResultState.Completed, result.getOperationResult().getState());
        // The two recent files fit in one zip.
        assertEquals(1, result.getMediaBackupFiles().size());
        LocalFile zip = result.getMediaBackupFiles().get(0);
        assertEquals(new File(backupDir, "media-1.zip").getPath(), zip.getPath());
        List<String> names = new ArrayList<>();
        try (ZipFile z = new ZipFile(zip)) {
            assertEquals("WhatsApp Media Backup", z.getComment());
            Enumeration<? extends ZipEntry> e = z.entries();
            while (e.hasMoreElements()) {
                names.add(e.nextElement().getName());
            }
        }
        // Sorted because the test does not depend on the order the zip stores its entries in.
        Collections.sort(names);
        // Paths are relative to Media with a leading "/", folders get entries of their own ending
        // in "/", and IMG-old.jpg is absent.
        assertEquals(java.util.Arrays.asList("/Images/", "/Images/IMG-1.jpg", "/Video/", "/Video/VID-1.mp4"), names);
    }

    @Test
    public void nothingRecentGivesNoZip() throws Exception {
        mediaDir = tmp.newFolder("Media");
        backupDir = tmp.newFolder("backups");
        long old = System.currentTimeMillis() - 400L * 24 * 60 * 60 * 1000;
        File f = new File(mediaDir, "IMG-old.jpg");
        write(f, "old");
        assertTrue(f.setLastModified(old));

        WhatsAppMediaBackupResult result = backup();
        assertEquals(BackupResultState.Completed, result.getOperationResult().getState());
        assertTrue(result.getMediaBackupFiles().isEmpty());
        // No zip file, not even an empty one, is left in the backups folder.
        assertEquals(0, backupDir.list().length);
    }

    @Test
    public void unreadableFileEndsInAnErrorResult() throws Exception {
        mediaDir = tmp.newFolder("Media");
        // the backup folder does not exist, so the zip cannot be opened
        backupDir = new File(tmp.getRoot(), "missing/backups");
        write(new File(mediaDir, "IMG-1.jpg"), "picture");

        WhatsAppMediaBackupResult result = backup();
        assertEquals(BackupResultState.Error, result.getOperationResult().getState());
        // The failure ends in an Error result holding the IOException, rather than in an error of
        // the Single.
        assertTrue(result.getOperationResult().getException() instanceof IOException);
        // An empty list, not null.
        assertTrue(result.getMediaBackupFiles().isEmpty());
    }
}
