package com.gallavio.android.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import bd.com.robi.mydrive.R;

import com.gallavio.client.controller.Controller;
import com.gallavio.network.NetworkStatusObserver;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import server.Store;

/**
 * Against the cloud server's stand-in: the user has joined another user's documents album of two PDFs. From the
 * Docs screen's albums tab he opens it, taps a document and, on its page, the open button: the document is saved
 * to the phone and opened in a viewer. He swipes to the other document and opens it too; back on the first, it
 * opens again without a new download.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudDocumentsAlbumTest {

    @Rule
    public final CloudServerRule cloud = new CloudServerRule();

    /** A call of the stand-in's SAPI in the session of the key: the "data" of its answer. */
    private static JsonObject sapi(String key, String action, String body) throws Exception {
        HttpURLConnection call = (HttpURLConnection) new URL(Controller.getInstance().getConfiguration().getBrowserUrl()
                + action + "&validationkey=" + key).openConnection();
        call.setDoOutput(true);
        call.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = call.getInputStream()) {
            JsonObject answer = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            return answer.has("data") ? answer.getAsJsonObject("data") : answer;
        }
    }

    /** The user presses the page's open button: the viewer that is started, with its file's bytes. */
    private static Intent open(CollectionPreviewActivity screen, String name, byte[] bytes) throws Exception {
        FilePreviewFragment page = (FilePreviewFragment) screen.getPreviewFragment();
        TextView label = page.getView().findViewById(R.id.openitem_lblname);
        TextView button = page.getView().findViewById(R.id.fileprev_btnopen);
        assertTrue(name, ScreenTestSupport.waitFor(() -> name.equals(String.valueOf(label.getText())) && label.isShown() && button.isShown()));
        assertEquals("Open", String.valueOf(button.getText()));
        button.performClick();
        assertTrue(name, ScreenTestSupport.waitFor(() -> Shadows.shadowOf(screen).peekNextStartedActivity() != null));
        Intent viewer = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        try (InputStream in = screen.getContentResolver().openInputStream(viewer.getData())) {
            assertArrayEquals(name + " " + viewer.getData(), bytes, in.readAllBytes());
        }
        return viewer;
    }

    @Test
    public void eachDocumentOfADocumentsAlbumOpensInTheViewer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Alice's two PDFs, uploaded earlier, in her documents album "Papers", which the user joined from its link.
        Store.Account alice = cloud.store().createAccount("alice", "secret", "alice@example.test");
        String[] names = {"Report_A.pdf", "Report_B.pdf"};
        byte[][] pdfs = new byte[2][];
        long[] ids = new long[2];
        for (int i = 0; i < 2; i++) {
            pdfs[i] = ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj 2 0 obj<</Type/Pages/Kids[]/Count 0>>endobj\n"
                    + "trailer<</Root 1 0 R>>\n%" + names[i] + "\n%%EOF\n").getBytes(StandardCharsets.US_ASCII);
            ids[i] = cloud.store().addItem(alice, names[i], "application/pdf", pdfs[i], 1_600_000_000_000L + i).id;
        }
        String key = cloud.store().openSession(alice);
        String album = sapi(key, "/sapi/label?action=save", "{\"data\":{\"name\":\"Papers\",\"items\":[" + ids[0] + "," + ids[1] + "]}}").get("labelid").getAsString();
        String link = sapi(key, "/sapi/media/set?action=save", "{\"data\":{\"set\":{\"labelid\":" + album + "}}}").get("url").getAsString();
        sapi(cloud.store().openSession(cloud.account()), "/sapi/label?action=join&token=" + link.replaceAll(".*joinLabelToken=([^&]*).*", "$1"), "{}");

        cloud.signIn(Store.USER, Store.PASSWORD);
        Shadows.shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkStatusObserver.getInstance().refresh();
        Future<Boolean> refresh = Executors.newSingleThreadExecutor().submit(() -> Controller.getInstance().getRefreshTrigger()
                .refresh(true, List.of(Controller.getInstance().getContentStore().getSourceById(256))));
        assertTrue(ScreenTestSupport.waitFor(refresh::isDone));

        // The Docs screen's albums tab lists "Papers"; a tap opens it, and a tap on the first document its page.
        DocsScreen docs = SourcePagerScreensTest.openFromSideMenu(R.id.menuid_mainscreen_docs, DocsScreen.class);
        ((TabLayout) docs.findViewById(R.id.tablayout)).getTabAt(1).select();
        TextView[] row = new TextView[1];
        assertTrue(ScreenTestSupport.waitFor(() -> (row[0] = ScreenTestSupport.findText(docs.findViewById(R.id.view_pager), "Papers")) != null));
        ScreenTestSupport.tap(row[0]);
        AndroidSetCollectionScreen set = Robolectric.buildActivity(AndroidSetCollectionScreen.class, NextScreen.named(AndroidSetCollectionScreen.class)).setup().get();
        RecyclerView list = ScreenTestSupport.findView(set.findViewById(android.R.id.content), RecyclerView.class);
        assertTrue(ScreenTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2));
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        TextView[] document = new TextView[1];
        assertTrue(ScreenTestSupport.waitFor(() -> (document[0] = ScreenTestSupport.findText(list, names[0])) != null));
        ScreenTestSupport.tap(document[0]);
        AndroidCollectionFileItemPreview screen = Robolectric.buildActivity(AndroidCollectionFileItemPreview.class,
                NextScreen.named(AndroidCollectionFileItemPreview.class)).setup().get();
        assertTrue(ScreenTestSupport.waitFor(() -> screen.getPreviewFragment() instanceof FilePreviewFragment));
        FilePreviewFragment first = (FilePreviewFragment) screen.getPreviewFragment();
        Intent viewer = open(screen, names[0], pdfs[0]);

        // He swipes to the second document and opens it; back on the first, it opens from the phone at once.
        ViewPager pager = screen.findViewById(R.id.pager);
        int shown = pager.getCurrentItem();
        pager.setCurrentItem(1 - shown);
        open(screen, names[1], pdfs[1]);
        pager.setCurrentItem(shown);
        assertSame(first, screen.getPreviewFragment());
        ShadowToast.reset();
        assertEquals(viewer.getData(), open(screen, names[0], pdfs[0]).getData());
        assertFalse(ShadowToast.showedToast(Controller.getInstance().getCoreServices().lookup("save_to_device_toast")));
    }
}
