/*
 * Controls the open screen for an audio track: it builds the label and value rows shown for the
 * track and keeps the screen's progress display ticking while playback runs. A self-rescheduling
 * Runnable posted on an Android Handler updates progress once per second and keeps going while the
 * player is active; onResume, onAction and restartRefresh start that loop and stopRefresh ends it.
 * showItem builds tag rows from two ordered label tables plus duration and size, then replaces
 * them with plugin item infos for items whose origin is not omh. Construction also subscribes to
 * connectivity change messages.
 */
package com.gallavio.client.controller;

import android.os.Handler;

import com.gallavio.client.collection.StorageAudioItem;
import app.media.MediaTypePluginRegistry;
import com.gallavio.client.source.media.ItemInfoFactory;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.network.ConnectivityChangeMessage;
import com.gallavio.util.AppLogger;
import com.gallavio.util.ItemFormatter;
import com.gallavio.util.StringUtils;
import com.gallavio.util.bus.BusSubscriber;
import com.gallavio.util.bus.EventBus;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class OpenTrackScreenController extends OpenItemWithRemoteVersionScreenController implements BusSubscriber{

    private boolean paused;

    /**
     * LinkedHashMap keeps insertion order, which is the row order on screen: artist and album come
     * before the duration row, and genre, track number, file name and origin after it.
     */
    private static final Map<String, String> primaryLabels = new LinkedHashMap<String, String>();
    private static final Map<String, String> secondaryLabels = new LinkedHashMap<String, String>();

    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * controller.
     */
    private final Handler refreshHandler;
    /**
     * Each run schedules the next one 1000 ms later while player.isActive(), so the loop ends by
     * itself once playback stops; progress is pushed only while playing with a screen attached.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                OpenItemScreen s = screen;
                if (s != null) {
                    s.updateProgress(player.getOffset(), player.getDelay());
                }
            }
            if (refreshHandler != null && player.isActive()) {
                refreshHandler.postDelayed(refreshRunnable, 1000);
            }
        }
    };

    static {
        primaryLabels.put("trackArtist", "open_track_artist");
        primaryLabels.put("trackAlbum", "open_track_album");
        secondaryLabels.put("trackGenre", "open_track_genre");
        secondaryLabels.put("trackNumber", "open_track_number");
        secondaryLabels.put("name", "open_track_file_name");
        secondaryLabels.put("origin", "open_track_file_source");
    }


    public OpenTrackScreenController() {
        refreshHandler = new Handler();
        EventBus.getInstance().subscribe(ConnectivityChangeMessage.class, this);
    }

    private void startRefresh() {
        // play is called before the first tick is posted, so the first progress update comes about
        // a second after playback is requested.
        play();
        refreshHandler.postDelayed(refreshRunnable, 1000);
    }

    @Override
    protected boolean supportsPreview() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no screen attached yet, starting playback is deferred as a pending action instead
        // of run now.
        if (screen == null) {
            addPendingAction(() -> {
                AppLogger.trace("OpenTrackScreenController", () -> "running postponed play");
                startRefresh();
            });
        } else {
            startRefresh();
        }
    }

    @Override
    protected void showItem(StorageRecord record) {
        Vector<String> labels = new Vector<String>();
        Vector<String> values = new Vector<String>();

        for (Map.Entry<String, String> i : primaryLabels.entrySet()) {
            addTagInfo(labels, values, record, i);
        }

        addDurationInfo(labels, values, record);

        for (Map.Entry<String, String> i : secondaryLabels.entrySet()) {
            addTagInfo(labels, values, record, i);
        }

        addSizeInfo(labels, values, record);

        StorageAudioItem audioItem = new StorageAudioItem(record);
        String title = audioItem.getTitle();

        String[] sharedWith = getExportedEntries(record);
        String message = null;
        if(sharedWith != null) {
            message = strings.lookup("open_item_shared");
        }
        // OMH items keep the tag info, the others show the item infos
        try {
            // For origins other than omh, the tag rows built above are discarded and rebuilt from
            // the media plugin's item infos, skipping the name entry; any exception here keeps the
            // tag rows.
            String origin = record.getString(record.getColumnIndex("origin"));
            if(!"omh".equals(origin)){
                List<ItemInfoFactory.ItemInfo> infos = MediaTypePluginRegistry.findPluginForItem(record).create(record, null, strings);
                labels = new Vector<String>();
                values = new Vector<String>();
                for (ItemInfoFactory.ItemInfo i : infos) {
                    if ("name".equals(i.key)) {
                        continue;
                    }
                    labels.addElement(i.label);
                    values.addElement(i.value);
                }
            }
        } catch (Exception e) {
        }

        OpenItemScreen s = screen;
        // The screen may have detached while rows were built; then nothing is shown.
        if (s != null) {
            s.showItemInfo(title, getItemSize(record), labels, values, message, sharedWith, MediaMetadataUtils.isUploadDone(record));
        }
    }

    public void seek (int pos)
    {
        player.setDelay(pos);
    }

    @Override
    protected boolean confirmDelete(){
        // Deleting is refused with a message while the track is playing or preparing; otherwise
        // the base confirmation runs.
        if (isPlaying() || isPreparing()) {
            appController.getUiState().showMessage(screen, appController.getCoreServices().lookup("open_item_cannot_delete_track_being_played"));
           return false;
        } else {
            return super.confirmDelete();
        }


    }

    public boolean isPaused() {
        return paused;
    }

    public void togglePaused() {
        // Flips only this flag; the player itself is not touched here.
        paused = !paused;
    }

    public void restartRefresh() {
        if (refreshHandler != null) {
            // Removing first leaves exactly one pending tick after this call.
            refreshHandler.removeCallbacks(refreshRunnable);
            refreshHandler.postDelayed(refreshRunnable, 1000);
        }
    }

    public void stopRefresh() {
        if (refreshHandler != null) {
            refreshHandler.removeCallbacks(refreshRunnable);
        }
    }

    private void addSizeInfo(Vector<String> labels, Vector<String> values, StorageRecord record) {
        Long size = getItemSize(record);
        // Shown only for positive sizes; bytes become megabytes with two decimals, so 5,242,880
        // bytes puts 5.00 in place of ${M}. String.format uses the default locale, so the decimal
        // separator follows it.
        if (size > 0) {
            String format = strings.lookup("open_track_size_value");
            String str_size;
            str_size = StringUtils.replaceAllOccurrences(format, "${M}", String.format("%1.2f", ((float) size / 1024f / 1024f)));
            values.add(str_size);
            labels.add(strings.lookup("open_track_size"));
        }
    }

    @Override
    public void onAction() {
        super.onAction();
        // Restarts the progress tick after the base action handling.
        refreshHandler.postDelayed(refreshRunnable, 1000);

    }

    @Override
    protected void onPlaybackStateChanged(Playback.Position pane) {
        // Only a position whose index equals the current playback index updates the status line,
        // which then shows the item's formatted size; any other position is logged as an error.
        if(pane.getIndex().equals(getPlaybackState().getIndex())) {
            OpenItemScreen s = screen;
            if (s != null) {
                s.setStatusMessage(ItemFormatter.formatSize(getItemSize(currentItem)));
            }
        } else {
            AppLogger.error("OpenTrackScreenController", () -> "Can paste item only on current position");
        }
    }

    private void addTagInfo(Vector<String> labels, Vector<String> values, StorageRecord record, Map.Entry<String, String> i) {
        String k = i.getKey();
        String v = i.getValue();
        int idx = record.getColumnIndex(k);
        if (!record.isNull(idx)) {
            String value = record.getString(idx);
            // the omh source is not shown
            if (v.equals("open_track_file_source") && value.equals("omh")) {
                return;
            }
            labels.add(strings.lookup(v));
            values.add(value);
        }
    }

    private void addDurationInfo(Vector<String> labels, Vector<String> values, StorageRecord record) {
        if (!record.isNull(record.getColumnIndex("trackDuration"))) {
            Long duration = record.getLong(record.getColumnIndex("trackDuration"));
            if (duration > 0)  {
                String format = strings.lookup("open_track_duration_value");
                // Duration is in milliseconds: 125000 gives 125 seconds, so ${S} becomes "05"
                // after zero padding and ${M} becomes "2"; minutes are not capped, so 3,725,000
                // gives 62 and 05.
                String sec = String.valueOf((duration/1000) % 60);
                if ((duration/1000) % 60 < 10) {
                    sec = "0" + sec;
                }
                String min = String.valueOf((duration/1000) / 60);
                String str_duration;
                str_duration = StringUtils.replaceAllOccurrences(format, "${S}", sec );
                str_duration = StringUtils.replaceAllOccurrences(str_duration, "${M}", min);
                values.add(str_duration);
                labels.add(strings.lookup("open_track_duration"));
            }
        }
    }

    @Override
    public void restartActionBarTimer() {

    }
}
