/*
 * Runs performChatsBackup of WhatsAppMediaRestorer end to end, with a reflective proxy of
 * ChatBackupStore, real database files in a JUnit temporary folder and a real WhatsAppZipHandler,
 * then opens the written zip with java.util.zip to check its comment, entry names and contents.
 * The proxy reads this test's mutable fields on every call, so a test changes databaseAvailable,
 * databases or backupFile between backups to steer the next run. The asked list records which
 * store methods the code under test called. Each backup is awaited with blockingGet, so every
 * assertion sees a finished result.
 */
package com.gallavio.whatsapp.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.backup.ChatBackupStore;
import app.whatsapp.zip.WhatsAppZipHandler;
import com.gallavio.json.JsonParserImpl;
import com.gallavio.util.LocalFile;
import com.gallavio.whatsapp.restore.WhatsAppMediaRestoreInfo;

import io.reactivex.Single;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The WhatsApp chats backup: the text databases and the list of media backups go into one zip, or the result says why not. */
public class ChatsBackupEngineTest {

    /**
     * Gives each test its own empty folder and deletes it afterwards, so files written by one test
     * never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * What isTextDatabaseAvailable answers; the second test sets it to false to take the
     * no-database path.
     */
    private boolean databaseAvailable = true;
    /**
     * Filled by database(); the first test expects zip entries in the order files are added here.
     */
    private final List<LocalFile> databases = new ArrayList<>();
    /**
     * Must be set before any backup, because the proxy calls getPath on it.
     */
    private File backupFile;
    /**
     * Shared by every proxy that store() makes, so it collects calls from both the restorer's
     * store and the zip handler's.
     */
    private final List<String> asked = new ArrayList<>();

    private ChatBackupStore store() {
        // Every call not named below throws UnsupportedOperationException instead of quietly
        // returning a default.
        return (ChatBackupStore) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ChatBackupStore.class}, (proxy, method, args) -> {
                    asked.add(method.getName());
                    switch (method.getName()) {
                        case "isTextDatabaseAvailable":
                            return Single.just(databaseAvailable);
                        case "getTextDatabaseFiles":
                            // A copy, so a later change to databases does not alter a list already
                            // handed out.
                            return Single.just(new ArrayList<>(databases));
                        case "getBackupFilePath":
                            return backupFile.getPath();
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    private WhatsAppZipHandler zipHandler() {
        return new WhatsAppZipHandler(store(), new JsonParserImpl(Collections.emptyMap()));
    }

    private WhatsAppChatsBackupResult backup(WhatsAppMediaRestoreInfo info) {
        // A new restorer, store and zip handler for every call, so only the test's fields and
        // files carry over between backups.
        return new WhatsAppMediaRestorer(store(), zipHandler()).performChatsBackup(info).blockingGet();
    }

    private LocalFile database(String name, String content) throws IOException {
        File dir = new File(tmp.getRoot(), "WhatsApp/Databases");
        dir.mkdirs();
        LocalFile f = new LocalFile(new File(dir, name).getPath());
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        // Registers the file so getTextDatabaseFiles lists it.
        databases.add(f);
        return f;
    }

    private static String read(ZipFile zip, ZipEntry entry) throws IOException {
        try (InputStream in = zip.getInputStream(entry)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void databasesAndMediaListAreZippedAndTheListReadsBack() throws Exception {
        database("msgstore.db", "chats today");
        database("msgstore-2024-01-01.1.db", "chats yesterday");
        // The backup file itself is not created here; only its folder exists before the backup.
        backupFile = new File(tmp.newFolder("backups"), "chats.wabk");
        WhatsAppMediaRestoreInfo info = new WhatsAppMediaRestoreInfo(Arrays.asList("media-1.zip", "media-2.zip"));

        WhatsAppChatsBackupResult result = backup(info);

        assertEquals(BackupResultState.Completed, result.getOperationResult().getState());
        assertNull(result.getOperationResult().getException());
        // The result points at the same path the store gave through getBackupFilePath.
        assertEquals(backupFile.getPath(), result.getChatsBackupFile().getPath());
        List<String> contents = new ArrayList<>();
        try (ZipFile zip = new ZipFile(backupFile)) {
            assertEquals("WhatsApp Chats Backup", zip.getComment());
            Enumeration<? extends ZipEntry> e = zip.entries();
            while (e.hasMoreElements()) {
                ZipEntry entry = e.nextElement();
                // entries are named by file, not by the device's path to it
                contents.add(entry.getName() + "=" + read(zip, entry));
            }
        }
        // For example, the file at WhatsApp/Databases/msgstore.db becomes the entry
        // "/msgstore.db"; the media list comes last, as JSON holding the names given in info.
        assertEquals(Arrays.asList("/msgstore.db=chats today", "/msgstore-2024-01-01.1.db=chats yesterday",
                "/mediaBackups.json={\"fileNames\":[\"media-1.zip\",\"media-2.zip\"]}"), contents);

        // the restore side finds the media list again in the chats zip
        assertEquals(info, zipHandler().readRestoreInfo(result.getChatsBackupFile()).blockingGet());
    }

    @Test
    public void noMediaListNoDatabaseOrAnUnreadableDatabaseEachGiveTheirResult() throws Exception {
        database("msgstore.db", "chats");
        backupFile = new File(tmp.newFolder("backups"), "chats.wabk");

        // no media backed up: the zip has no media list, and reading it back gives the empty list
        WhatsAppChatsBackupResult plain = backup(WhatsAppMediaRestoreInfo.Companion.empty());
        assertEquals(BackupResultState.Completed, plain.getOperationResult().getState());
        try (ZipFile zip = new ZipFile(backupFile)) {
            // Only the database entry is present.
            assertEquals(1, zip.size());
            assertNull(zip.getEntry("/mediaBackups.json"));
        }
        assertEquals(WhatsAppMediaRestoreInfo.Companion.empty(),
                zipHandler().readRestoreInfo(plain.getChatsBackupFile()).blockingGet());

        // no text database: nothing is listed or written
        assertTrue(backupFile.delete());
        // The database file stays listed, but the availability check now says no.
        databaseAvailable = false;
        // Cleared so the check below sees only calls from this backup.
        asked.clear();
        WhatsAppChatsBackupResult empty = backup(WhatsAppMediaRestoreInfo.Companion.empty());
        assertEquals(BackupResultState.MessagesBackupNotPresent, empty.getOperationResult().getState());
        assertNull(empty.getChatsBackupFile());
        // The files are never asked for once the database is reported missing.
        assertFalse(asked.contains("getTextDatabaseFiles"));
        // The file was deleted just before, so its absence shows that this run wrote no zip.
        assertFalse(backupFile.exists());

        // a listed database that is gone ends in an error result, not an error of the stream
        databaseAvailable = true;
        // The file stays in databases, so the store still lists a path that no longer exists.
        assertTrue(databases.get(0).delete());
        WhatsAppChatsBackupResult error = backup(WhatsAppMediaRestoreInfo.Companion.empty());
        assertEquals(BackupResultState.Error, error.getOperationResult().getState());
        assertNotNull(error.getOperationResult().getException());
        // Opening the missing file fails, and the result carries that exception; blockingGet
        // returned normally instead of throwing.
        assertTrue(error.getOperationResult().getException() instanceof FileNotFoundException);
        assertNull(error.getChatsBackupFile());
    }
}
