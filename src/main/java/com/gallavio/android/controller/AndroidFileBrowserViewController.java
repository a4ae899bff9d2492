/*
 * Shows a file system directory as a list. A background AsyncTask fetches the children from the
 * base controller, hands them to the FilesAdapter, and then calls the onFilesLoaded hook that
 * subclasses override. The adapter inflates one of two row layouts, directory or file. File rows
 * get an icon tinted according to the extension, and a check mark when the file is selected. Item
 * clicks go back to onFileSelected with the file at the clicked position, and onViewChanged only
 * invalidates the adapter, so rows are redrawn without a reload.
 */
package com.gallavio.android.controller;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import bd.com.robi.mydrive.R;

import com.gallavio.android.fragments.FileBrowserFragment;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FileBrowserController;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.ValueHolder;
import com.gallavio.util.AppLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Android version of interface to access to internal and external file systems.
 */
public class AndroidFileBrowserViewController extends FileBrowserController implements AdapterView.OnItemClickListener {

    private static final String TAG = "AndroidFileBrowserViewController";

    protected FileBrowserFragment fragment;
    /**
     * Built in the constructor and attached to the fragment, so the fragment must already have an
     * activity when the controller is created.
     */
    protected FilesAdapter adapter;

    public AndroidFileBrowserViewController(FileBrowserFragment fragment, Controller controller) {
        super(fragment, controller);

        this.fragment = fragment;

        adapter = new FilesAdapter(this.fragment.getActivity().getLayoutInflater());
        this.fragment.setAdapter(adapter);
    }

    /**
     * The fragment's payload, as the ScreenContext used for loading indicators and messages.
     */
    protected ScreenContext getScreenContext() {
        return (ScreenContext)fragment.getPayload();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked row position indexes straight into the adapter's file list, so positions
        // follow the getFiles order.
        if (adapter != null) {
            onFileSelected(adapter.getItem(position));
        }
    }

    @Override
    protected List<File> getFiles() {
        // Returns the adapter's own list: what the last load produced, or an empty list before any
        // load.
        return adapter.getFiles();
    }

    /**
     * Hook run on the UI thread after each load has filled the adapter; it does nothing here.
     */
    protected void onFilesLoaded() {
    }

    @Override
    protected void onViewChanged() {
        if (AppLogger.isLoggable(Log.DEBUG)) {
            AppLogger.trace(TAG, "Refreshing files list view");
        }
        if (adapter != null) {
            // Asks the list to redraw its rows from the adapter, so selection marks change without
            // reloading the files.
            adapter.notifyDataSetInvalidated();
        }
    }

    @Override
    protected void onReload() {
        if (AppLogger.isLoggable(Log.DEBUG)) {
            AppLogger.trace(TAG, "Reloading files list view");
        }
        // Each reload starts a new task, because an AsyncTask instance can be executed only once.
        new FilesLoadTask().execute();
    }

    protected class FilesAdapter extends BaseAdapter {

        /**
         * Starts empty so getCount works before the first load; setFiles replaces the reference
         * instead of copying the list.
         */
        private List<File> files;
        private LayoutInflater inflater;

        public FilesAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
            this.files = new ArrayList<File>();
        }

        public void setFiles(List<File> files) {
            this.files = files;
            // Notifies the list so it redraws with the new files.
            this.notifyDataSetChanged();
        }

        public List<File> getFiles() {
            return files;
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public File getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so they shift whenever the list changes.
            return position;
        }

        @Override
        public int getViewTypeCount()   { return 2; }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).isDirectory() ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            File file = getItem(position);
            ItemViewHolder holder;
            // A new row gets the layout for its kind, with a holder cached in its tag; a recycled
            // row reuses that holder, which works because getItemViewType keeps the two kinds
            // apart.
            if (convertView == null) {
                if (file.isDirectory()) {
                    convertView = inflater.inflate(
                        R.layout.vwfilebrowseritem_directory, parent, false);
                } else {
                    convertView = inflater.inflate(
                        R.layout.vwfilebrowseritem_file, parent, false);
                }
                holder = new ItemViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder)convertView.getTag();
            }
            if (file.isDirectory()) {
                bindDirectory(file, holder);
            } else {
                bindFile(file, holder);
            }
            return convertView;
        }

        /**
         * Directory rows show only the name.
         */
        private void bindDirectory(File file, ItemViewHolder holder) {
            holder.fileName.setText(getDisplayName(file));
        }

        private void bindFile(File file, ItemViewHolder holder) {
            holder.fileName.setText(getDisplayName(file));

            String fileExtension;
            // The extension is the text after the last dot: report.final.pdf gives pdf. A name
            // with no dot, or one ending in a dot, gives an empty extension.
            if (file.getName().lastIndexOf('.') >= 0) {
                fileExtension = file.getName().substring(file.getName().lastIndexOf('.') + 1);
            } else {
                fileExtension = "";
            }

            ValueHolder fileTypeInfo = customization.getFileTypeInfo(fileExtension);
            // Only extensions with file type info get an icon; the info's value is the drawable
            // resource id of that icon.
            if (fileTypeInfo != null) {
                Resources resources = fragment.getResources();
                int fileColor = ResourcesCompat.getColor(resources, controller.getCustomization().getFileColor(fileExtension), null);
                int thumbnailColor = getThumbnailStrokeColor(resources);
                int id = (Integer)fileTypeInfo.getValue();
                // The icon background is a layer list: the colour layer is tinted with the
                // extension's colour, and the thumbnail layer is replaced by the type icon,
                // centred and tinted with the stroke colour.
                LayerDrawable bg = (LayerDrawable) holder.fileIcon.getBackground();
                Drawable layerColor = bg.findDrawableByLayerId(R.id.file_color_indicator);
                layerColor.setColorFilter(fileColor, PorterDuff.Mode.SRC_IN);
                BitmapDrawable thumbnailIcon = (BitmapDrawable)ResourcesCompat.getDrawable(resources, id, null);
                thumbnailIcon.setGravity(Gravity.CENTER);
                thumbnailIcon.setColorFilter(thumbnailColor, PorterDuff.Mode.SRC_IN);
                // If no layer has the thumbnail id, the replacement fails and the background is
                // set back on the view.
                if (!bg.setDrawableByLayerId(R.id.file_thumbnail_icon, thumbnailIcon)) {
                    holder.fileIcon.setBackground(bg);
                }
            }

            // Selected indicator
            if (!isSelected(file)) {
                // Unselected files hide both the selection overlay and the check mark; selected
                // ones show both.
                holder.selectedIndicator.setVisibility(View.GONE);
                holder.checkmark.setVisibility(View.GONE);
            } else {
                holder.selectedIndicator.setVisibility(View.VISIBLE);
                holder.checkmark.setVisibility(View.VISIBLE);
            }
        }

        private int getThumbnailStrokeColor(Resources resources) {
            return ResourcesCompat.getColor(resources, R.color.file_thumbnail_stroke, null);
        }

        /**
         * Holds the row's child views, found once per inflated row, so binding a recycled row
         * skips the lookups.
         */
        private class ItemViewHolder {

            TextView fileName;
            ImageView fileIcon;
            View selectedIndicator;
            ImageView checkmark;

            ItemViewHolder(View v) {
                fileName = (TextView)v.findViewById(R.id.file_name);
                fileIcon = (ImageView)v.findViewById(R.id.file_icon);
                selectedIndicator = v.findViewById(R.id.file_selected);
                checkmark = (ImageView) v.findViewById(R.id.file_checkmark);
            }
        }
    }

    private class FilesLoadTask extends AsyncTask<Void, Void, List<File>> {

        /**
         * -1 means no loading indicator was shown; onPreExecute stores the id that onPostExecute
         * uses to hide it.
         */
        private int loadingId = -1;

        @Override
        protected List<File> doInBackground(Void... params) {
            // Runs off the UI thread; only the file listing happens here.
            return getChildren();
        }

        @Override
        protected void onPostExecute(List<File> files) {
            if (loadingId != -1) {
                navigator.hideLoading(getScreenContext(), loadingId);
            }
            // Back on the UI thread, after the indicator is hidden, the new list replaces the
            // adapter's and the hook runs.
            adapter.setFiles(files);
            onFilesLoaded();
        }

        @Override
        protected void onPreExecute() {
            // Shows the loading indicator on the UI thread before the background listing starts.
            String loadingString = strings.lookup("loading_string");
            loadingId = navigator.showLoading(getScreenContext(), loadingString);
        }
    }
}
