/*
 * Lists the device's photo and video folders, read from the media store on an io thread and shown
 * through BucketsAdapter as one row with a switch per folder. Each switch writes its folder's
 * exclusion to the ExcludedFoldersManager at once, and each row reads that state back from the
 * same manager when it is drawn. foldersManager is set before the load starts and is read only
 * once rows exist.
 */
package com.gallavio.android.activities;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.WatchFolderSelectionController;
import com.gallavio.client.source.ExcludedFoldersManager;
import com.gallavio.util.AppLogger;
import com.gallavio.util.DisposableUtils;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the device's photo and video folders with a switch each: the folders switched on are
 * backed up automatically. A change of the selection is reported once, when the screen leaves.
 */
public class AndroidWatchfolderSelectionScreen extends ScreenBasicFragmentActivity {

    private static final String TAG = "AndroidWatchfolderSelectionScreen";

    private final WatchFolderSelectionController selectionController = new WatchFolderSelectionController();
    private ExcludedFoldersManager foldersManager;
    private BucketsAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The list is built in code, with no layout resource.
        ListView bucketsList = new ListView(this);
        setContentView(bucketsList);
        adapter = new BucketsAdapter();
        bucketsList.setAdapter(adapter);

        setTitle(Controller.getInstance().getCoreServices().lookup("watchfolders_title"));
        // getSupportActionBar returns null when the theme has no action bar, hence the check.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Set before the load is subscribed; getView reads it, and rows only exist after
        // setBuckets.
        foldersManager = Controller.getInstance().getMediaSourceManager();
        // The query runs on an io thread and the list is replaced on the main thread; a failure is
        // only logged and leaves the list empty.
        getLifecycleSubscriptions().add(Single.fromCallable(this::loadBuckets)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(adapter::setBuckets, DisposableUtils.LOG_ERROR));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Listens to the configuration changes made from here on.
        selectionController.unregister();
    }

    @Override
    protected void onStop() {
        // Reports the change, if there was one, and stops listening.
        selectionController.register();
        super.onStop();
    }

    /**
     * The folders holding photos or videos, each once, in the order the media store gives them.
     */
    private List<Bucket> loadBuckets() {
        // LinkedHashMap keeps first-seen order and drops repeats: image buckets A, B followed by
        // video buckets B, C give A, B, C, with B named as in the images query.
        Map<Integer, Bucket> buckets = new LinkedHashMap<>();
        readBuckets(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, buckets);
        readBuckets(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, buckets);
        return new ArrayList<>(buckets.values());
    }

    private void readBuckets(Uri uri, Map<Integer, Bucket> buckets) {
        String[] projection = {MediaStore.MediaColumns.BUCKET_ID, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME};
        // try-with-resources closes the cursor; a null cursor adds nothing.
        try (Cursor cursor = getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor == null) {
                return;
            }
            while (cursor.moveToNext()) {
                // Column indexes follow the projection: 0 is the bucket id and 1 its display name.
                int id = cursor.getInt(0);
                if (!buckets.containsKey(id)) {
                    buckets.put(id, new Bucket(id, cursor.getString(1)));
                }
            }
        } catch (Exception e) {
            // A failure partway through keeps the buckets added so far, and the video query still
            // runs afterwards.
            AppLogger.error(TAG, () -> "Cannot read the media folders", e);
        }
    }

    private void setBucketIncluded(Bucket bucket, boolean included) {
        // The switch means included while the manager stores excluded, hence the negation; errors
        // are only logged and the switch is not reset.
        getLifecycleSubscriptions().add(foldersManager.setFolderExcluded(bucket.id, !included)
                .subscribeOn(Schedulers.io())
                .subscribe(DisposableUtils.EMPTY_ACTION, DisposableUtils.LOG_ERROR));
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.WATCHFOLDER_SELECTION_SCREEN_ID;
    }

    private static class Bucket {
        final int id;
        final String name;

        Bucket(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private class BucketsAdapter extends BaseAdapter {

        private List<Bucket> buckets = new ArrayList<>();

        void setBuckets(List<Bucket> buckets) {
            this.buckets = buckets;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return buckets.size();
        }

        @Override
        public Bucket getItem(int position) {
            return buckets.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The bucket id serves as the row id.
            return buckets.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep the structure built below, so the name is always child 0 and the
            // switch child 1.
            LinearLayout row = (LinearLayout) convertView;
            if (row == null) {
                row = new LinearLayout(parent.getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                // 16 dp in pixels: at density 2.0 that is 32 px on each side.
                int padding = Math.round(16 * parent.getResources().getDisplayMetrics().density);
                row.setPadding(padding, padding, padding, padding);
                TextView name = new TextView(parent.getContext());
                // Width 0 with weight 1 gives the name all the spare width and keeps the switch at
                // the row's end.
                row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                row.addView(new SwitchCompat(parent.getContext()));
            }
            Bucket bucket = getItem(position);
            TextView name = (TextView) row.getChildAt(0);
            SwitchCompat included = (SwitchCompat) row.getChildAt(1);
            name.setText(bucket.name);
            // The old listener is dropped first; otherwise setting the recycled switch's state
            // could fire it and write that state onto the bucket the row showed before.
            included.setOnCheckedChangeListener(null);
            included.setChecked(!foldersManager.isExcludedFolder(bucket.id, bucket.name, null));
            // The listener captures this row's bucket, so it is replaced each time the row is
            // rebound.
            included.setOnCheckedChangeListener((buttonView, isChecked) -> setBucketIncluded(bucket, isChecked));
            return row;
        }
    }
}
