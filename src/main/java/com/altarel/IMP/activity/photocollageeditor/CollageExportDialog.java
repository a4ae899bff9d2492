/*
 * Runs a modal progress dialog that exports a queue of collages one after another, each through
 * its own PhotoCollageExporter. The caller sets the collages and options before the dialog becomes
 * visible, and onVisible sizes the progress bar and starts the first export. Each exporter reports
 * progress and completion back here; both are handled on the UI thread, and completion records the
 * result and starts the next collage. The dialog dismisses with 1 once the queue is empty, and the
 * cancel button stops the running exporter and dismisses with 0. Results are read afterwards
 * through getExportedItems, getExportedItem and getError.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.util.DateFormats;
import com.altarel.util.RtLogger;

import bd.com.robi.mydrive.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class CollageExportDialog extends ViewController implements View.OnClickListener, PhotoCollageExporter.ProgressListener, PhotoCollageExporter.ExportListener {
    /**
     * Number of collages whose export has finished, successful or not; each one shifts the running
     * collage's progress by 100 units.
     */
    private int completedCount;
    private boolean cancelled;
    /**
     * Queue of collages not yet started; exportNext removes from the front, so it shrinks as each
     * export begins and must be set before onVisible reads its size.
     */
    private ArrayList<PhotoCollage> pendingCollages;
    private PhotoCollageExporter exporter;
    private PhotoCollage currentCollage;
    private boolean saveToRealtimes;
    private ProgressBar progressBar;
    private TextView percentageText;
    private ArrayList<MediaItem> exportedItems = new ArrayList<>(0);
    private ArrayList<PhotoCollage> failedCollages = new ArrayList<>(0);
    private boolean withDateTitle;
    private Throwable error;

    /**
     * Must run before the first exportNext, while the queue still holds every collage; three
     * collages give a bar maximum of 300.
     */
    private int calculateMaxProgress() {
        // 100 progress units per collage

        return pendingCollages.size() * 100;
    }

    private void exportNext() {
        // The empty check comes before the cancel check, so finishing the last collage always
        // reaches the dismiss.
        if (pendingCollages.isEmpty()) {
            // No more collages to export

            dismiss(1);
            return;
        }

        if (cancelled) {
            return;
        }

        // Start next export task

        currentCollage = pendingCollages.remove(0);
        // 1600 is passed through to the renderer as its target width.
        exporter = new PhotoCollageExporter(getActivity(), currentCollage, 1600);
        if (withDateTitle) {
            final Date date = currentCollage.getReleaseDate();
            // With the date title on, the exported item is titled with the collage's release date
            // as month, day and year.
            final String title = DateFormats.getInstance().getMonthDayYear().format(date);
            exporter.setTitle(title);
        }
        exporter.start(saveToRealtimes, this, this);
    }

    public MediaItem getExportedItem() {
        // Returns the first successful item, or null when nothing was exported.
        return (!exportedItems.isEmpty() ? exportedItems.get(0) : null);
    }

    public List<MediaItem> getExportedItems() {
        return exportedItems;
    }

    public Throwable getError() {
        return error;
    }

    @Override
    public int getModalTheme() {
        return R.style.Theme_RPC_Light_Dialog_Alert;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.cancel_button) {
            cancelExport();

            dismiss(0);
        }
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_collage_exporter_layout, container, false);

        TextView progressText = view.findViewById(R.id.progress_text);
        percentageText = view.findViewById(R.id.percentage_text);
        progressBar = view.findViewById(R.id.progress_bar);

        view.findViewById(R.id.cancel_button).setOnClickListener(this);

        return view;
    }

    @Override
    protected void onVisible() {
        super.onVisible();

        progressBar.setMax(calculateMaxProgress());
        progressBar.setProgress(0);

        // Start export

        exportNext();
    }

    public void setCollages(List<PhotoCollage> collages) {
        pendingCollages = new ArrayList<>(collages);
    }

    public void setSaveToRealtimes(boolean saveToRealtimes) {
        this.saveToRealtimes = saveToRealtimes;
    }

    private void cancelExport() {
        // The cancel flag is set only while an exporter exists; later callbacks then skip error
        // recording, and exportNext starts no further collage.
        if (exporter != null) {
            cancelled = true;

            exporter.cancel();
            exporter = null;
        }
    }

    private void updateProgress(int progress) {
        // The views exist only after onCreateContentView, so progress arriving earlier is dropped.
        if (progressBar != null) {
            // Example: progress 125 with a maximum of 300 gives ceil(41.67) = 42%, then clamped to
            // 0..100.
            int perc = (int) (Math.ceil((float) progress / progressBar.getMax() * 100f));
            perc = Math.min(perc, 100);
            perc = Math.max(perc, 0);
            RtLogger.debug("RP-Application", "progress: " + progress + ", perc: " + perc + ", max progress: " + progressBar.getMax());
            percentageText.setText(Integer.toString(perc) + "%");
            progressBar.setProgress(progress);
        }
    }

    public void setSingleCollage(PhotoCollage collage) {
        pendingCollages = new ArrayList<>(1);
        pendingCollages.add(collage);
    }

    // ProgressListener

    @Override
    public void onExportProgress(PhotoCollageExporter exporter, final float progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The exporter sends 0 to 0.5 while rendering and 1.0 once the file is written, so
                // one collage adds 0 to 100 units; with one collage done and 0.25 reported, the
                // total is 100 + 25 = 125.
                int perc = (int) (Math.ceil(progress * 100f));
                int totalProgress = (completedCount * 100) + perc;
                updateProgress(totalProgress);
            }
        });
    }

    // ExportListener

    @Override
    public void onExportFinished(PhotoCollageExporter exporter, final PhotoCollage collage, final MediaItem item, final Throwable throwable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (throwable == null) {
                    exportedItems.add(item);
                } else if (!cancelled) {
                    // Remember and report only one error

                    if (error == null) {
                        error = throwable;
                    }

                    // currentCollage is still the collage that just finished, because the next
                    // export only starts in exportNext below.
                    failedCollages.add(currentCollage);
                }

                // Counted for failures and cancels too, so later progress stays aligned with the
                // bar's maximum.
                completedCount++;

                exportNext();
            }
        });
    }

    public void setWithDateTitle(boolean withDateTitle) {
        this.withDateTitle = withDateTitle;
    }

}
