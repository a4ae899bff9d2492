package com.gallavio.android.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import bd.com.robi.mydrive.R;

import com.gallavio.android.media2.DeviceMediaStore;
import com.gallavio.android.media2.MediaBaseThumbnailView;
import com.gallavio.android.services.BackgroundMusicPlayerService;
import com.gallavio.android.work.media.refresh.RefreshWorker;
import com.gallavio.android.work.media.transfer.download.DownloadService;
import com.gallavio.client.controller.AndroidQueryResultProvider;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.scanner.MediaScannerOptions;
import com.gallavio.network.NetworkStatusObserver;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.Store;

/**
 * Music: the music screen lists the scanned tracks, each row naming its artist and album; a tap opens the track
 * screen, which plays the tapped track in the background service; next plays the other. A song of the cloud server's
 * stand-in is fetched first, then played; next streams the other from its url, which the device's player reads as it
 * is.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidOpenTrackScreenTest {

    @Rule
    public final CloudServerRule cloud = new CloudServerRule();

    /** Opens the music screen and waits for its list of tracks to show. */
    private static MusicScreen openMusicScreen(Context context) throws InterruptedException {
        Intent musicIntent = new Intent(context, Controller.getInstance().getUiState().getScreenClass(Controller.ScreenID.MUSIC_SCREEN));
        org.robolectric.android.controller.ActivityController<MusicScreen> controller = Robolectric.buildActivity(MusicScreen.class, musicIntent);
        // The theme without an action bar that the manifest gives the screen, whose layout has its own toolbar.
        controller.get().setTheme(bd.com.robi.mydrive.R.style.AppTheme_NoActionBar);
        MusicScreen music = controller.setup().get();
        ScreenTestSupport.waitFor(() -> ScreenTestSupport.findFragment(music, FullSourceView.class) != null);
        return music;
    }

    /** Opens the music screen, waits for it to list the two tracks and taps the first: the track screen's intent. */
    private static Intent tapFirstTrack(Context context) throws InterruptedException {
        MusicScreen music = openMusicScreen(context);
        FullSourceView tracks = ScreenTestSupport.findFragment(music, FullSourceView.class);
        assertNotNull(tracks);
        RecyclerView list = ScreenTestSupport.findView(tracks.getView(), RecyclerView.class);
        ScreenTestSupport.waitFor(() -> list.getAdapter().getItemCount() > 1);
        assertEquals(2, list.getAdapter().getItemCount());
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        ShadowLooper.idleMainLooper();
        MediaBaseThumbnailView row = ScreenTestSupport.findView(list, MediaBaseThumbnailView.class);
        row.performClick();
        ScreenTestSupport.waitFor(() -> Shadows.shadowOf(music).peekNextStartedActivity() != null);
        Intent open = Shadows.shadowOf(music).getNextStartedActivity();
        assertNotNull(open);
        assertEquals(AndroidOpenTrackScreen.class.getName(), open.getComponent().getClassName());
        return open;
    }

    /** The music player service, which answers the binding with its local binder as on a device; the device's player knows every track: a second long, prepared at once. */
    private static BackgroundMusicPlayerService playerService(Context context) {
        BackgroundMusicPlayerService service = Robolectric.buildService(BackgroundMusicPlayerService.class).create().get();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, BackgroundMusicPlayerService.class), service.onBind(new Intent(context, BackgroundMusicPlayerService.class)));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        return service;
    }

    /**
     * The device's player as on a phone: it reads the address that it is handed itself, with none of the app's headers or
     * cookies, and is prepared once the bytes have come (one it can't read stays preparing). The bytes that it read.
     */
    private static byte[] devicePlayerReads(Context context, ShadowMediaPlayer[] player) throws Exception {
        assertTrue(ScreenTestSupport.waitFor(() -> player[0] != null && player[0].getState() == ShadowMediaPlayer.State.PREPARING));
        Uri source = player[0].getSourceUri();
        byte[] bytes;
        if (source.getScheme().startsWith("http")) {
            HttpURLConnection stream = (HttpURLConnection) new URL(source.toString()).openConnection();
            assertEquals(source.toString(), 200, stream.getResponseCode());
            try (InputStream in = stream.getInputStream()) {
                bytes = in.readAllBytes();
            }
        } else {
            try (InputStream in = context.getContentResolver().openInputStream(source)) {
                bytes = in.readAllBytes();
            }
        }
        player[0].invokePreparedListener();
        return bytes;
    }

    @Test
    public void tappedTrackPlaysAndNextPlaysTheOther() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ScreenTestSupport.signIn();
        DeviceMediaStore.install();
        DeviceMediaStore.insertAudio(context, "100MEDIA", "Song.mp3", 1_600_000_000_000L);
        DeviceMediaStore.insertAudio(context, "100MEDIA", "Tune.mp3", 1_600_000_100_000L);
        MediaScannerOptions options = new MediaScannerOptions();
        options.isEnabled = true;
        Controller.getInstance().getContentStore().getSource(512).getScanner().scan(options).blockingAwait();

        Intent open = tapFirstTrack(context);
        BackgroundMusicPlayerService service = playerService(context);
        AndroidOpenTrackScreen screen = Robolectric.buildActivity(AndroidOpenTrackScreen.class, open).setup().get();
        ImageView play = screen.findViewById(R.id.track_play);
        // Playing, the screen shows the pause control.
        assertTrue(ScreenTestSupport.waitFor(() -> service.getPlayerState() == 2
                && Shadows.shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.music_player_pause_button));
        long tapped = ((AndroidQueryResultProvider) open.getParcelableExtra("OPEN_ITEM_QUERY_RESULT_PROVIDER_PARAM")).getParentId();
        assertEquals(Long.valueOf(tapped), service.getEmbeddedPlayer().getCurrentItem().getItemId());

        screen.findViewById(R.id.track_next).performClick();
        assertTrue(ScreenTestSupport.waitFor(() -> !Long.valueOf(tapped).equals(service.getEmbeddedPlayer().getCurrentItem().getItemId())
                && service.getPlayerState() == 2));
    }

    @Test
    public void scannedTrackRowNamesItsArtistAndAlbum() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ScreenTestSupport.signIn();
        DeviceMediaStore.install();
        Uri song = DeviceMediaStore.insertAudio(context, "100MEDIA", "Song.mp3", 1_600_000_000_000L);
        ContentValues tags = new ContentValues();
        tags.put(MediaStore.Audio.Media.ARTIST, "Band");
        tags.put(MediaStore.Audio.Media.ALBUM, "Live");
        tags.put(MediaStore.Audio.Media.TRACK, 3);
        context.getContentResolver().update(song, tags, null, null);
        MediaScannerOptions options = new MediaScannerOptions();
        options.isEnabled = true;
        Controller.getInstance().getContentStore().getSource(512).getScanner().scan(options).blockingAwait();

        MusicScreen music = openMusicScreen(context);
        RecyclerView list = ScreenTestSupport.findView(ScreenTestSupport.findFragment(music, FullSourceView.class).getView(), RecyclerView.class);
        ScreenTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 1);
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        // The row's subtitle: the artist, and the album in brackets.
        assertTrue(ScreenTestSupport.waitFor(() -> ScreenTestSupport.findText(list, "Band (Live)") != null));
    }

    @Test
    public void tappedCloudSongIsFetchedAndPlaysAndNextPlaysTheOther() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        cloud.signIn(Store.USER, Store.PASSWORD);
        Shadows.shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkStatusObserver.getInstance().refresh();
        byte[] first = "the first song".getBytes(StandardCharsets.UTF_8);
        cloud.store().addItem(cloud.account(), "Cloud_Song_One.mp3", "audio/mpeg", first, 1_600_000_000_000L);
        byte[] second = "the second song".getBytes(StandardCharsets.UTF_8);
        cloud.store().addItem(cloud.account(), "Cloud_Song_Two.mp3", "audio/mpeg", second, 1_600_000_100_000L);
        // The music's refresh, as the refresh work that the app schedules runs it, lists them.
        Data data = new Data.Builder().putIntArray("WORK_EXTRA_REFRESHABLE_PLUGINS", new int[] {512}).build();
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), data, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, WorkerFactory.getDefaultWorkerFactory(), null, null);
        ((Worker) WorkerFactory.getDefaultWorkerFactory().createWorkerWithDefaultFallback(context, RefreshWorker.class.getName(), params)).doWork();

        Intent open = tapFirstTrack(context);
        BackgroundMusicPlayerService service = playerService(context);
        // The device's player reads each track itself (devicePlayerReads).
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = shadow);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, -1));
        AndroidOpenTrackScreen screen = Robolectric.buildActivity(AndroidOpenTrackScreen.class, open).setup().get();
        // The song is fetched first: the download service that the screen starts, run as the OS runs it, brings it from
        // the stand-in, and it plays.
        ShadowApplication application = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        assertTrue(ScreenTestSupport.waitFor(() -> application.peekNextStartedService() != null));
        Intent download = application.getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        // The player's track: the copy that the download put in the device's music.
        assertArrayEquals(first, devicePlayerReads(context, player));
        assertTrue(ScreenTestSupport.waitFor(() -> service.getPlayerState() == 2));
        assertEquals("Cloud_Song_One", String.valueOf(screen.getTitle()));
        Long tapped = service.getEmbeddedPlayer().getCurrentItem().getItemId();

        // Next streams the second from its url, which the device's player fetches as it is.
        screen.findViewById(R.id.track_next).performClick();
        assertArrayEquals(second, devicePlayerReads(context, player));
        assertTrue(ScreenTestSupport.waitFor(() -> !tapped.equals(service.getEmbeddedPlayer().getCurrentItem().getItemId())
                && service.getPlayerState() == 2));
        assertEquals("Cloud_Song_Two", String.valueOf(screen.getTitle()));
    }
}
