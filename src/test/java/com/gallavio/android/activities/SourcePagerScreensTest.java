/*
 * Opens source screens the way a user does, from the main screen's side menu, and checks their
 * lists. Docs shows two document records written straight into source 256's table. Music's search
 * field leads to the search screen, where the query "Song" lists two of three scanned audio files.
 * openFromSideMenu settles the drawer twice, after opening it and after the item is chosen, before
 * the started intent can be read.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import bd.com.robi.mydrive.R;

import com.google.android.material.navigation.NavigationView;

import com.gallavio.android.media2.DeviceMediaStore;
import com.gallavio.android.source.SQLSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.source.scanner.MediaScannerOptions;
import com.gallavio.client.storage.Table;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The screens of one source that the side menu opens, with the theme the manifest gives them: Docs lists the documents; Music's search field opens the search of the music, which finds the matching songs. */
@RunWith(RobolectricTestRunner.class)
public class SourcePagerScreensTest {

    /**
     * The rule gives each test a fresh app state with no signed-in user, so each test signs in
     * itself.
     */
    @Rule
    public final TestRule freshApp = ScreenTestSupport.freshAppAndSignOut();

    /** Opens the main screen, taps the side menu's item and opens the screen it starts. */
    static <T extends SourcePagerActivity> T openFromSideMenu(int item, Class<T> type) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        AndroidMainScreen main = Robolectric.buildActivity(AndroidMainScreen.class, new Intent(context, AndroidMainScreen.class)).setup().get();
        // The home item opens the side menu's drawer, which must settle before its items are used.
        main.handleMenuItem(android.R.id.home);
        MainScreenTest.settleDrawer(main);
        ((NavigationView) main.findViewById(R.id.slidingmenu_navigation_view)).getMenu().performIdentifierAction(item, 0);
        // The screen opens once the menu has closed, from the application context.
        MainScreenTest.settleDrawer(main);
        // The intent is read from the application shadow because the screen is started from the
        // application context.
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // The screen is built from the exact intent the menu started, so its extras carry over.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static RecyclerView list(SourcePagerActivity screen) throws InterruptedException {
        // The fragment may attach after setup, so this waits for it before searching its view for
        // the first RecyclerView.
        ScreenTestSupport.waitFor(() -> ScreenTestSupport.findFragment(screen, FullSourceView.class) != null);
        return ScreenTestSupport.findView(ScreenTestSupport.findFragment(screen, FullSourceView.class).getView(), RecyclerView.class);
    }

    @Test
    public void docsListsTheDocuments() throws Exception {
        ScreenTestSupport.signIn();
        // The documents table may still hold the backups of an earlier test.
        ((SQLSourcePlugin) Controller.getInstance().getContentStore().getSource(256)).reset();
        // The table is opened before any record is inserted.
        Table table = Controller.getInstance().getContentStore().getSource(256).getTable();
        table.open();
        for (String name : new String[] {"Notes.pdf", "Budget.xls"}) {
            StorageRecord record = table.newRecord();
            // Both records are marked as files and not deleted, and the list below expects exactly
            // these two.
            record.setField(table.getColumnIndex("media_type"), "file");
            record.setField(table.getColumnIndex("name"), name);
            record.setField(table.getColumnIndex("deleted"), 0L);
            table.insert(record);
        }

        DocsScreen docs = openFromSideMenu(R.id.menuid_mainscreen_docs, DocsScreen.class);

        RecyclerView files = list(docs);
        // waitFor returns whether the condition came true, so the assertion fails if the adapter
        // never reaches 2 items.
        assertTrue(ScreenTestSupport.waitFor(() -> files.getAdapter().getItemCount() == 2));
    }

    @Test
    public void musicSearchFindsTheMatchingSongs() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ScreenTestSupport.signIn();
        DeviceMediaStore.install();
        for (String name : new String[] {"Summer Song.mp3", "Winter Song.mp3", "Overture.mp3"}) {
            DeviceMediaStore.insertAudio(context, "100MEDIA", name, 1_600_000_000_000L);
        }
        // With the scanner enabled, blockingAwait makes the scan of the three audio files finish
        // before the music screen opens.
        MediaScannerOptions options = new MediaScannerOptions();
        options.isEnabled = true;
        Controller.getInstance().getContentStore().getSource(512).getScanner().scan(options).blockingAwait();
        MusicScreen music = openFromSideMenu(R.id.menuid_mainscreen_music, MusicScreen.class);

        // The user taps the search field.
        ((SearchView) music.findViewById(R.id.searchView)).setIconified(false);
        // Expanding the search field starts another screen rather than filtering in place, and
        // NextScreen reads that started intent.
        Intent next = NextScreen.of(music);
        assertEquals(AndroidSearchScreenFilesAndAudio.class.getName(), next.getComponent().getClassName());
        AndroidSearchScreenFilesAndAudio search = Robolectric.buildActivity(AndroidSearchScreenFilesAndAudio.class, next).setup().get();
        ((SearchView) search.findViewById(R.id.search_view)).setQuery("Song", true);

        // The results fragment attaches after the query, so the test waits for it before looking
        // up its list.
        ScreenTestSupport.waitFor(() -> search.getSupportFragmentManager().findFragmentById(R.id.search_screen_content) != null);
        RecyclerView songs = ScreenTestSupport.findView(
                search.getSupportFragmentManager().findFragmentById(R.id.search_screen_content).getView(), RecyclerView.class);
        // "Song" matches "Summer Song.mp3" and "Winter Song.mp3" but not "Overture.mp3", so the
        // list settles at 2.
        assertTrue(ScreenTestSupport.waitFor(() -> songs.getAdapter().getItemCount() == 2));
    }
}
