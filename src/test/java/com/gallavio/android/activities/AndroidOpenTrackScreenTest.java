package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import bd.com.robi.mydrive.R;

import com.gallavio.android.media2.DeviceMediaStore;
import com.gallavio.android.media2.MediaBaseThumbnailView;
import com.gallavio.android.services.BackgroundMusicPlayerService;
import com.gallavio.client.controller.AndroidQueryResultProvider;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.scanner.MediaScannerOptions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Music: the music screen lists the scanned tracks, a tap opens the track screen, which plays the tapped track in the background service; next plays the other. */
@RunWith(RobolectricTestRunner.class)
public class AndroidOpenTrackScreenTest {

    @Rule
    public final TestRule freshApp = ScreenTestSupport.freshAppAndSignOut();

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

        Intent musicIntent = new Intent(context, Controller.getInstance().getUiState().getScreenClass(Controller.ScreenID.MUSIC_SCREEN));
        org.robolectric.android.controller.ActivityController<MusicScreen> controller = Robolectric.buildActivity(MusicScreen.class, musicIntent);
        // The theme without an action bar that the manifest gives the screen, whose layout has its own toolbar.
        controller.get().setTheme(bd.com.robi.mydrive.R.style.AppTheme_NoActionBar);
        MusicScreen music = controller.setup().get();
        ScreenTestSupport.waitFor(() -> ScreenTestSupport.findFragment(music, FullSourceView.class) != null);
        FullSourceView tracks = ScreenTestSupport.findFragment(music, FullSourceView.class);
        assertNotNull(tracks);
        RecyclerView list = ScreenTestSupport.findView(tracks.getView(), RecyclerView.class);
        ScreenTestSupport.waitFor(() -> list.getAdapter().getItemCount() > 0);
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

        // The music player service answers the binding with its local binder, as on a device.
        BackgroundMusicPlayerService service = Robolectric.buildService(BackgroundMusicPlayerService.class).create().get();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, BackgroundMusicPlayerService.class), service.onBind(new Intent(context, BackgroundMusicPlayerService.class)));
        // The device's player knows every track: a second long, prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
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
}
