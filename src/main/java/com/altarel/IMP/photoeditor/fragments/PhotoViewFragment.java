/*
 * Shows the photo editor's main screen: a scaled preview of the current edit, a horizontal strip
 * of edit tools, and cancel, save, share and custom-action buttons. Tapping a tool either swaps
 * the strip to that tool's submenu or hands a new editor fragment to photoEditor, the shared host
 * that also supplies the bitmap, EXIF, name, options and event counters. Save, share and the
 * custom action each disable the buttons and show the progress overlay, write the bitmap as a JPEG
 * with EXIF on a background thread, then post back to the UI thread to restore the buttons and
 * report the result. The fragment's own state is its view references, the save folder from its
 * arguments, and a scaled preview bitmap that it recycles when replaced or on detach.
 */
package com.altarel.IMP.photoeditor.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.curation.BitmapUtils;
import app.curation.CustomActionHolder;
import app.core.editor.EditorPlugin;
import app.editor.PhotoEditorFragment;
import app.core.editor.PluginRegistry;

import com.altarel.IMP.configuration.AppConfigProvider;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.GpidHelper;
import com.altarel.IMP.realtimes.AssetCacheManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.action.MediaActionHandler;
import com.altarel.IMP.ui.viewcontroller.AlertDialogController;
import com.altarel.IMP.ui.viewcontroller.MediaActionViewController;
import com.altarel.IMP.ui.viewcontroller.ToastHelper;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.ViewUtils;
import com.altarel.realtimes.EditorAction;
import com.altarel.realtimes.EditorCustomAction;
import com.altarel.realtimes.EditorType;
import com.altarel.realtimes.internal.ExifCopier;
import com.altarel.util.PathUtils;
import com.altarel.util.RtLogger;
import com.altarel.util.URL;
import com.altarel.widget.FadingProgressBar;

import bd.com.robi.mydrive.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class PhotoViewFragment extends PhotoEditorFragment {
    private View progressFrame;
    private FadingProgressBar progressView;
    private ImageView imageView;

    private ImageButton customButton;
    private View confirmButton;
    private View saveButton;
    private View shareButton;

    /**
     * Read from the "SaveDir" argument in onCreate; while null, createOutputFile writes into the
     * activity's private files directory instead.
     */
    private File saveDir = null;
    private RecyclerView optionList;
    private OptionAdapter optionAdapter;
    /**
     * Preview copy shown in imageView; setPreviewBitmap recycles the previous copy once a
     * different one replaces it, and onDetach recycles the last one.
     */
    private Bitmap scaledBitmap;

    /**
     * GONE rather than INVISIBLE, so a hidden custom button takes no room in the toolbar.
     */
    private int customButtonVisibility() {
       return photoEditor.getOptions().getCustomActionEnabled()? View.VISIBLE : View.GONE;
    }

    /**
     * Puts the toolbar back in its default state after a finished edit: confirm is hidden and
     * loses any click listener, save is shown, and share and custom follow the editor options.
     */
    private void updateButtons() {
        confirmButton.setVisibility(View.GONE);
        confirmButton.setOnClickListener(null);
        saveButton.setVisibility(View.VISIBLE);
        shareButton.setVisibility(shareButtonVisibility());
        customButton.setVisibility(customButtonVisibility());
    }

    private int shareButtonVisibility() {
        return photoEditor.getOptions().isSharingEnabled() ? View.VISIBLE : View.GONE;
    }

    /**
     * The bitmap and EXIF are read on the UI thread before the worker starts, so the JPEG reflects
     * the edit at the moment of the tap. Save, share and custom stay disabled until a posted
     * runnable restores them.
     */
    private void shareImage() {
        saveButton.setEnabled(false);
        shareButton.setEnabled(false);
        customButton.setEnabled(false);
        setProgressVisible(true);

        Bitmap bitmap = photoEditor.getBitmap();
        ExifInterface exif = photoEditor.getExif();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // If the activity is already gone the worker stops here, and the buttons stay
                // disabled because the fragment is no longer in use.
                if (!ViewUtils.isActivityAlive(getActivity())) {
                    return;
                }

                // Each share gets its own file, "_share_" followed by the current time in
                // milliseconds, so two shares never write the same name unless tapped within one
                // millisecond.
                final String outputFileName = "_share_" + System.currentTimeMillis() + ".jpg";
                final File outputFile = AssetCacheManager.getInstance().removeAsset(outputFileName, -1L);

                // path is null if the JPEG could not be written. Then the buttons are restored
                // and nothing is shared.
                final String path = writeImage(bitmap, exif, outputFile);

                if (path == null) {
                    ViewUtils.runIfActivityAlive(getActivity(), new Runnable() {
                        @Override
                        public void run() {
                            saveButton.setEnabled(true);
                            shareButton.setEnabled(true);
                            customButton.setEnabled(true);
                            setProgressVisible(false);
                        }
                    });
                    return;
                }

                // Success is only reported while the activity lives; the media item records the
                // written file's size and the current network device.
                if (ViewUtils.isActivityAlive(getActivity())) {
                    long filesize = outputFile.length();
                    Device device = DeviceManager.getInstance().getNetworkDevice();
                    final MediaItem item = createMediaItem(device, bitmap, filesize, path);
                    // The share counter is bumped on the worker thread, before the UI runnable is
                    // posted.
                    photoEditor.getBroadcastEvent().incrementPhotoShareCount();
                    ViewUtils.runIfActivityAlive(getActivity(), new Runnable() {
                        @Override
                        public void run() {
                            saveButton.setEnabled(true);
                            shareButton.setEnabled(true);
                            customButton.setEnabled(true);
                            // Visibility is re-read from the options here as well, so a
                            // custom-action toggle made during the share takes effect.
                            customButton.setVisibility(customButtonVisibility());
                            setProgressVisible(false);
                            MediaActionHandler.getInstance().processEntity(item, new MediaActionViewController());
                            // deleteOnExit only marks the file for removal when the VM ends, so
                            // the action handler can still read it afterwards.
                            outputFile.deleteOnExit();
                        }
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * Returns true when the strip was showing a submenu and has been switched back to the
     * top-level tools, false when it already showed them.
     */
    public boolean restoreOptions() {
        return optionAdapter.resetOptions();
    }

    /**
     * The ordinal of each value is the id OptionPlugin reports, so reordering these values changes
     * the built-in tool ids.
     */
    public enum EditOption {
        TransformSubmenu,
        Crop,
        Rotation,
        Text,
        Adjust,
        ImageFilters,
        Stickers,
        Vignette,
        AutoEnhance,
        Markup,
        None
    }

    /**
     * Wraps a built-in tool as an EditorPlugin so it sits in the same option list as plugins from
     * PluginRegistry; it is always enabled.
     */
    private static class OptionPlugin implements EditorPlugin {
        private final EditOption option;
        private final int labelRes;
        private final int iconRes;

        public OptionPlugin(EditOption option, int iconRes, int labelRes) {
            this.option = option;
            this.iconRes = iconRes;
            this.labelRes = labelRes;
        }


        @Override
        public int getId() {
            return option.ordinal();
        }

        @Override
        public int getLabelRes() {
            return labelRes;
        }

        @Override
        public int getIconRes() {
            return iconRes;
        }

        @Override
        public boolean isEnabled(Context context) {
            return true;
        }

        @Override
        public PhotoEditorFragment createFragment() {
            // TransformSubmenu and None have no editor and fall through to the exception; the
            // TransformSubmenu item carries children, so a tap on it opens the submenu instead of
            // reaching here.
            switch (option) {
            case Crop:
                return new CropFragment();
            case Rotation:
                return new RotationFragment();
            case Text:
                return new TextEditorFragment();
            case Adjust:
                return new PhotoColorsFragment();
            case ImageFilters:
                return new FiltersFragment();
            case Stickers:
                return new PhotoStickersFragment();
            case Vignette:
                return new VignetteFragment();
            case AutoEnhance:
                return new PhotoEnhanceFragment();
            case Markup:
                return new MarkupFragment();
            }

            throw new IllegalArgumentException("Invalid editor option");
        }
    }

    /**
     * Unlike saveWithListener, this path calls onComplete whenever the activity is still alive,
     * and no listener is involved.
     */
    public void saveToGallery() {
        saveButton.setEnabled(false);
        shareButton.setEnabled(false);
        setProgressVisible(true);

        final Bitmap bitmap = photoEditor.getBitmap();
        final ExifInterface exif = photoEditor.getExif();
        final String name = photoEditor.getName();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (!ViewUtils.isActivityAlive(getActivity())) {
                    return;
                }

                // Name and folder come from createOutputFile, so a fixed file name from the
                // options makes each save overwrite the same file.
                final File outputFile = createOutputFile(name);
                final String path = writeImage(bitmap, exif, outputFile);

                // Asks the media scanner to index the new file so gallery apps can list it.
                MediaScannerConnection.scanFile(getContext(), new String[] { outputFile.getPath() }, null, null);

                photoEditor.getBroadcastEvent().incrementPhotoSaveCount();
                // The buttons are re-enabled even if the activity is gone. The toast and
                // onComplete need a live activity; the toast also needs a written file, and
                // onComplete reports a null path as a failed save.
                photoEditor.postOnUI(new Runnable() {
                    @Override
                    public void run() {
                        saveButton.setEnabled(true);
                        shareButton.setEnabled(true);
                        customButton.setEnabled(true);
                        setProgressVisible(false);

                        if (ViewUtils.isActivityAlive(getActivity())) {
                            if (path != null && photoEditor.getOptions().shouldShowToastAfterSave()) {
                                ToastHelper.showThrottled(getActivity(), R.string.collage_editor_save_as_photo_done_toast_sticker_context);
                            }

                            photoEditor.onComplete(path);
                        }
                    }
                });
            }
        });
        thread.start();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are only present when the fragment came from newInstance; otherwise saveDir
        // stays null.
        if (getArguments() != null) {
            saveDir = (File)getArguments().getSerializable("SaveDir");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_editor_view, container, false);
        // A clickable root consumes touches so they do not fall through to views underneath the
        // editor.
        view.setClickable(true);

        progressFrame = view.findViewById(R.id.progress_frame);
        progressView = (FadingProgressBar) view.findViewById(R.id.progress_view);
        imageView = (ImageView) view.findViewById(R.id.image_view);

        view.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoEditor.onEditResultCancel();
            }
        });

        confirmButton = view.findViewById(R.id.confirm_button);
        confirmButton.setVisibility(View.GONE);

        shareButton = view.findViewById(R.id.share_button);
        shareButton.setVisibility(shareButtonVisibility());
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareImage();
            }
        });

        customButton = (ImageButton) view.findViewById(R.id.custom_button);
        customButton.setVisibility(customButtonVisibility());
        // The dialog's completion handler starts the custom action only for index 1; the save runs
        // first, and its listener passes the written path to runCustomAction.
        customButton.setOnClickListener((View.OnClickListener) v -> {
            AlertDialogController.showListAlertFromResources(
                    R.string.rt_custom_action_alert_title,
                    R.string.rt_custom_action_alert_question,
                    R.string.rt_custom_action_yes,
                    R.string.cancel,
                    null,
                    new ViewController.PresentationCompletionHandler() {
                        @Override
                        public void viewControllerDidFinishPresentation(ViewController viewController, int selectedIndex) {
                            if (selectedIndex == 1) {
                                saveWithListener(name -> runCustomAction(name));
                            }
                        }
                    });
        });


        saveButton = view.findViewById(R.id.save_photo_button);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveToGallery();
            }
        });

        // Zero is never a valid resource id, so it means no override and the layout's own label is
        // kept; setting the text relies on the save view being a Button.
        int overrideText = photoEditor.getOptions().getSaveButtonTextOverrideId();
        if (overrideText != 0) {
            ((Button)saveButton).setText(overrideText);
        }

        // The editor may not have a bitmap yet; the progress overlay then stays up until
        // showBitmap delivers one.
        Bitmap bitmap = photoEditor.getBitmap();
        if (bitmap != null) {
            setPreviewBitmap(bitmap);
        } else {
            setProgressVisible(true);
        }

        ((TextView)view.findViewById(R.id.editor_title_view)).setText(R.string.photo_editor_title);

        optionList = (RecyclerView) view.findViewById(R.id.edit_options);
        // Horizontal, not reversed, so tools appear left to right in the order buildOptions adds
        // them.
        optionList.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        optionAdapter = new OptionAdapter();
        optionList.setAdapter(optionAdapter);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Freeing the preview copy here releases its pixel memory as soon as the fragment leaves
        // its activity.
        if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
            scaledBitmap.recycle();
            scaledBitmap = null;
        }
    }

    private void setProgressVisible(boolean visible) {
        progressFrame.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            progressView.show();
        } else {
            progressView.hide();
        }
    }

    @Override
    public void showBitmap(Bitmap bitmap, boolean continuationMode) {
        // Before onCreateView has run there are no views, so a bitmap sent early is ignored.
        if (imageView != null) {
            setPreviewBitmap(bitmap);
            setProgressVisible(false);
            // In continuation mode the button state is left as it is; otherwise updateButtons
            // resets it.
            if (!continuationMode) {
                updateButtons();
            }
        }
    }

    /**
     * The folder travels in the arguments bundle, so it is restored with the fragment when the
     * system recreates it.
     */
    public static PhotoViewFragment newInstance(File saveDir) {
        PhotoViewFragment fragment = new PhotoViewFragment();

        Bundle args = new Bundle();
        args.putSerializable("SaveDir", saveDir);
        fragment.setArguments(args);

        return fragment;
    }

    private File createOutputFile(String name) {
        // Falls back to the activity's files directory when no save folder was passed in.
        File folder = saveDir;
        if (folder == null) {
            folder = getActivity().getFilesDir();
        }

        // mkdirs creates any missing parent folders as well.
        if (!folder.exists()) {
            folder.mkdirs();
        }

        String filename = photoEditor.getOptions().getFileName();
        // Without a configured name the file is the editor name plus "_edit_", the time in
        // milliseconds and ".jpg", for example "beach_edit_<millis>.jpg" for the name "beach".
        if (filename == null) {
            filename = name + "_edit_" + System.currentTimeMillis() + ".jpg";
        }

        return new File(folder, filename);
    }

    private void setPreviewBitmap(Bitmap bitmap) {
        float scale;
        float width = imageView.getWidth();
        float height = imageView.getHeight();
        // Fall back to a fixed bound until the view has been laid out
        if (width == 0 || height == 0) {
            width = 2048;
            height = 2048;
        }

        // The larger of the two ratios is used so both sides fit. Example: a 4000x3000 bitmap in a
        // 1080x1920 view gives 3.70 and 1.56, so scale 3.70 and factor 0.27, about 1080x810; a
        // bitmap smaller than the view gives a scale below 1 and is enlarged.
        float scaleX = bitmap.getWidth() / width;
        float scaleY = bitmap.getHeight() / height;
        scale = Math.max(scaleX, scaleY);

        // Scale is only zero when the bitmap has a zero dimension; then it is shown as it is.
        if (scale > 0) {
            Bitmap old = scaledBitmap;
            scaledBitmap = BitmapUtils.scaleByFactor(bitmap, 1 / scale);
            imageView.setImageBitmap(scaledBitmap);

            // The old copy is recycled only after the view holds the new one, so imageView never
            // draws a recycled bitmap.
            if (old != scaledBitmap && old != null && !old.isRecycled()) {
                old.recycle();
            }
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    private void logError(String message, Exception cause) {
        RtLogger.errorWithThrowable("PhotoEditor", message, cause);
    }

    /**
     * Feeds the tool strip; currentOptions points either at the top-level list or at a submenu's
     * children list, and setOptions tells them apart by reference.
     */
    private class OptionAdapter extends RecyclerView.Adapter {
        private ArrayList<OptionItem> allOptions;
        private ArrayList<OptionItem> transformOptions;
        private ArrayList<OptionItem> currentOptions;

        OptionAdapter() {
            buildOptions();

            currentOptions = allOptions;
        }

        /**
         * Built-in tools and registry plugins share one list; enabled registry plugins go between
         * Filters and Adjust, and disabled ones are only logged. requireContext works because the
         * adapter is created in onCreateView, while the fragment is attached.
         */
        private void buildOptions() {
            allOptions = new ArrayList<>(4);

            // Crop and Rotation appear only inside the transform submenu, not in the top-level
            // list.
            transformOptions = new ArrayList<>(2);
            transformOptions.add(new OptionItem(
                    new OptionPlugin(EditOption.Crop, R.drawable.icn_crop, R.string.crop_editor_title)));
            transformOptions.add(new OptionItem(
                    new OptionPlugin(EditOption.Rotation, R.drawable.icn_rotation, R.string.editor_rotation_title)));

            allOptions.add(new OptionItem(
                    new OptionPlugin(EditOption.AutoEnhance, R.drawable.icn_auto_adjustment, R.string.rt_photo_editor_autoenhance)));

            allOptions.add(new OptionItem(
                    new OptionPlugin(EditOption.TransformSubmenu, R.drawable.icn_transform_tools, R.string.editor_transform_tools),
                    transformOptions));

            allOptions.add(new OptionItem(
                    new OptionPlugin(EditOption.ImageFilters, R.drawable.icn_filters, R.string.rt_photo_editor_filters)));

            for (EditorPlugin plugin : PluginRegistry.getPlugins()) {
                Log.d("PhotoEditor", "Adding plugin tool id=" + plugin.getId());
                if (plugin.isEnabled(requireContext())) {
                    allOptions.add(new OptionItem(plugin));
                } else {
                    RtLogger.info("PhotoEditor", "Plugin " + plugin.getId() + " is not enabled!");
                }
            }

            allOptions.add(new OptionItem(
                    new OptionPlugin(EditOption.Adjust, R.drawable.icn_adjust, R.string.rt_photo_editor_adjust)));

            allOptions.add(new OptionItem(
                    new OptionPlugin(EditOption.Stickers, R.drawable.icn_stickers, R.string.collage_editor_stickers_title)));

            allOptions.add(new OptionItem(
                    new OptionPlugin(EditOption.Text, R.drawable.icn_text_tool, R.string.editor_text_tools)));

            allOptions.add(new OptionItem(
                    new OptionPlugin(EditOption.Markup, R.drawable.icn_markup, R.string.rt_photo_editor_Markup)));
            allOptions.add(new OptionItem(
                    new OptionPlugin(EditOption.Vignette, R.drawable.icn_vignette, R.string.rt_photo_editor_vignette)));
        }

        /**
         * Compares by reference, so passing the list already shown does nothing and returns false;
         * notifyDataSetChanged goes through the outer optionAdapter field, which is this adapter
         * once onCreateView has assigned it.
         */
        public boolean setOptions(ArrayList<OptionItem> options) {
            if (currentOptions != options) {
                currentOptions = options;
                optionAdapter.notifyDataSetChanged();
                return true;
            }

            return false;
        }

        public boolean resetOptions() {
            return setOptions(allOptions);
        }

        @Override
        public int getItemCount() {
            return currentOptions.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((OptionViewHolder)holder).bind(currentOptions.get(position));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.edit_option_view, parent, false);
            return new OptionViewHolder(view);
        }

        /**
         * Holders are reused as the strip scrolls; bind replaces item, so a click always acts on
         * the tool shown at that moment.
         */
        private class OptionViewHolder extends RecyclerView.ViewHolder  implements View.OnClickListener {
            private final Button button;
            private OptionItem item;

            public OptionViewHolder(View itemView) {
                super(itemView);
                button = (Button) itemView.findViewById(R.id.button);
                button.setOnClickListener(this);
            }

            void bind(OptionItem item) {
                this.item = item;
                button.setCompoundDrawablesWithIntrinsicBounds(0, item.iconRes, 0, 0);
                button.setText(item.labelRes);
            }

            /**
             * Items with children open a submenu, the others open their editor
             */
            @Override
            public void onClick(View v) {
                // Items with children open a submenu, the others open their editor
                if (item.children != null) {
                    setOptions(item.children);
                } else {
                    // After an editor opens, the strip goes back to the top-level tools, so a
                    // submenu is not still showing when the user returns.
                    photoEditor.onEditOption(item.plugin.createFragment());
                    resetOptions();
                }
            }
        }
    }

    /**
     * Icon and label are copied from the plugin when the item is built; children is non-null only
     * for an entry that opens a submenu.
     */
    private static class OptionItem {
        EditorPlugin plugin;
        int labelRes;
        int iconRes;
        ArrayList<OptionItem> children;

        OptionItem(EditorPlugin plugin) {
            this(plugin, null);
        }

        OptionItem(EditorPlugin plugin, ArrayList<OptionItem> children) {
            this(plugin, plugin.getIconRes(), plugin.getLabelRes(), children);
        }

        OptionItem(EditorPlugin plugin, int iconRes, int labelRes, ArrayList<OptionItem> children) {
            this.plugin = plugin;
            this.iconRes = iconRes;
            this.labelRes = labelRes;
            this.children = children;
        }
    }

    /**
     * Receives the absolute path of a JPEG that was written; saveWithListener never calls it with
     * null.
     */
    interface SaveListener {
        void onSaved(String outputPath);
    }

    /**
     * Builds a MediaItem for the share flow that describes the JPEG at path: its name and size, a
     * persistent id built from both, the current device's key, local-file URLs, and the bitmap's
     * dimensions in the width and height fields. Every date field is set to the same moment.
     */
    public MediaItem createMediaItem(Device device, Bitmap bitmap, long filesize, String path) {
        MediaItem item = new MediaItem();

        String filename = PathUtils.getFileName(path);
        Date now = new Date();

        item.setFileSize(filesize);
        item.setFileName(filename);
        item.setGlobalPersistentID(GpidHelper.buildGpidFromLong(filename, filesize));
        item.setDeviceID(device.getKey());
        item.setMediaType(65536);
        item.setAssetURL(URL.fromLocalPath(path));
        item.setArtworkURL(URL.fromLocalPath(path));
        item.setAssetSource("other");
        item.setDateTaken(now);
        item.setLibraryInsertionDate(now);
        item.setLastPlayedDate(now);
        item.setLastModificationDate(now);
        item.setReleaseDate(now);

        item.setLocalFileLocation(32);
        item.setLocalFileOrigin(512);
        item.setContainerFileType(14);
        item.setVideoWidth(bitmap.getWidth());
        item.setVideoHeight(bitmap.getHeight());

        try {
            // The file's EXIF DateTime is also rewritten to that moment; a failure here is only
            // printed, and the item is still returned.
            ExifInterface exif = new ExifInterface(path);
            String date = DateFormat.format("yyyy:MM:dd HH:mm:ss", now).toString();
            exif.setAttribute(ExifInterface.TAG_DATETIME, date);
            exif.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return item;
    }

    /**
     * Same flow as saveToGallery, but it reports the written path to the listener. onComplete is
     * called only when a listener is given, the listener only when the file was written.
     */
    public void saveWithListener(SaveListener listener) {
        // Runs the same steps as saveToGallery, except that the activity check happens only after
        // writing: scanning, the save counter and the UI update are skipped if the activity is
        // gone.
        saveButton.setEnabled(false);
        shareButton.setEnabled(false);
        customButton.setEnabled(false);
        setProgressVisible(true);

        final Bitmap bitmap = photoEditor.getBitmap();
        final ExifInterface exif = photoEditor.getExif();
        final String name = photoEditor.getName();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final File outputFile = createOutputFile(name);
                final String path = writeImage(bitmap, exif, outputFile);

                if (ViewUtils.isActivityAlive(getActivity())) {
                    MediaScannerConnection.scanFile(getActivity(), new String[]{outputFile.getPath()}, null, null);

                    photoEditor.getBroadcastEvent().incrementPhotoSaveCount();
                    ViewUtils.runIfActivityAlive(getActivity(), new Runnable() {
                        @Override
                        public void run() {
                            saveButton.setEnabled(true);
                            shareButton.setEnabled(true);
                            customButton.setEnabled(true);
                            setProgressVisible(false);

                            // With no listener, the result goes nowhere and onComplete is not
                            // called; with one, onComplete always gets the path, null included.
                            if (listener != null) {
                                if (path != null) {
                                    listener.onSaved(path);
                                }
                                photoEditor.onComplete(path);
                            }
                        }
                    });
                }
            }
        });
        thread.start();
    }

    private void runCustomAction(String path) {
        // The counter is incremented even when the action below does not run.
        photoEditor.getBroadcastEvent().incrementCustomActionCount();
        EditorCustomAction customAction = CustomActionHolder.getEditorAction();
        // The action runs only when the options allow it and a custom action has been registered
        // with CustomActionHolder.
        if (photoEditor.getOptions().getCustomActionEnabled() && customAction != null) {
            customAction.execute(EditorType.PHOTO_EDITOR, EditorAction.CUSTOM_ACTION, path);
        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 100, then adds EXIF. Returns the absolute path once
     * the pixels are on disk, even if any EXIF step fails, and null only when opening, compressing
     * or closing the file throws.
     */
    private String writeImage(Bitmap bitmap, ExifInterface sourceExif, File file) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            // The stream is closed before EXIF work starts, so ExifInterface reads the finished
            // JPEG.
            out.close();

            String outputPath = file.getAbsolutePath();

            try {
                ExifInterface exif = prepareExif(sourceExif, outputPath);

                if (exif != null) {
                    try {
                        String date = DateFormat.format("yyyy:MM:dd HH:mm:ss", new Date()).toString();
                        exif.setAttribute(ExifInterface.TAG_DATETIME, date);
                        // DateTimeOriginal is overwritten only when the app config asks for it;
                        // otherwise any copied original date is kept.
                        if (AppConfigProvider.getAppConfig().shouldWriteOriginalDateTime()) {
                            exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, date);
                        }
                        exif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(bitmap.getWidth()));
                        exif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(bitmap.getHeight()));
                        // Orientation is forced to normal so viewers show the pixels as stored and
                        // do not rotate them again because of a tag copied from the source.
                        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));

                        exif.setAttribute(ExifInterface.TAG_USER_COMMENT, AppConfigProvider.getAppConfig().getExifUserComment());
                        exif.saveAttributes();
                    } catch (Exception e) {
                        logError("saveEditedImage - save exif failed", e);
                    }
                }
            } catch (Exception e) {
                logError("saveEditedImage - save exif failed", e);
            }

            return outputPath;
        } catch(Exception e) {
            logError("saveEditedImage - write image failed", e);
        }

        return null;
    }

    /**
     * Prefers a copy of the source image's EXIF written onto the output file; if there is none or
     * the copy fails, it opens the output file's own EXIF. An IOException from that fallback goes
     * to the caller, where writeImage logs it and still returns the path.
     */
    private ExifInterface prepareExif(ExifInterface sourceExif, String outputPath) throws IOException {
        ExifInterface exif = null;

        if (sourceExif != null) {
            try {
                exif = ExifCopier.copyExifTo(outputPath, sourceExif);
            } catch (Exception e) {
                logError("saveEditedImage - copy exif from original image failed", e);
            }
        }

        if (exif == null) {
            exif = new ExifInterface(outputPath);
        }

        return exif;
    }
}
