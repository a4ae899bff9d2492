/*
 * Launches an external photo editor on an image and, when the edited result comes back, imports
 * the edited file as a new stored item. On Android Q and later, the file is first copied into
 * MediaStore as a pending image and then imported by content URI. On older versions the file is
 * imported directly. After import, the new item takes its dates and parent folder from the item as
 * it was before editing. It can also be added to a label, and a bus message announces the result.
 * The storage context given to the factory methods is passed to every LocalItemHandler this class
 * creates.
 */
package com.gallavio.android.photoedit;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.Toast;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.BaseFragment;
import com.gallavio.client.controller.LabelActionsHandler;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.photoedit.NoOpPhotoEditor;
import com.gallavio.photoedit.PhotoEditedBusMessage;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.storage.LocalItemHandler;
import com.gallavio.util.AppLogger;
import com.gallavio.util.DisposableUtils;
import com.gallavio.util.StringUtils;
import com.gallavio.util.bus.EventBus;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.db.SourceContext;
import app.di.ServiceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import kotlin.Unit;

public class PhotoEditorManager {

    /**
     * Handed to each LocalItemHandler built in handleEditedPicture; it is null when the instance
     * comes from withoutHandler.
     */
    private final SourceContext storage;

    private PhotoEditorManager(SourceContext storage) {
        this.storage = storage;
    }

    public static PhotoEditorManager forHandler(SourceContext storage) {
        return new PhotoEditorManager(storage);
    }

    public static PhotoEditorManager withoutHandler() {
        return new PhotoEditorManager(null);
    }

    /**
     * Any exception from launching the editor is logged and shown to the user as a short toast; it
     * is not rethrown.
     */
    public void showEditor(Uri imageUri, BaseFragment currentFragment, Context context) {
        try {
            NoOpPhotoEditor.create().launchEditor(
                    imageUri,
                    currentFragment,
                    context,
                    ServiceFactory.createPackageUpdater(context));
        } catch (Exception e) {
            AppLogger.error("PhotoEditorManager", () -> "Error showing the photo editor", e);
            Toast.makeText(context, R.string.editor_unsupported_device_error, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * When itemKey is nonzero, the imported item is added to the label with that id and the bus
     * message is marked edited; zero skips the label step. Synchronous exceptions are logged here,
     * while errors inside the import stream go to the LOG_ERROR subscriber.
     */
    public void handleEditedPicture(Intent intent, Context context, long itemKey, LabelActionsHandler labelActionsHandler, StorageRecord itemBeforeEditing) {
        try {
            String filePath = NoOpPhotoEditor.create().resolvePath(intent, context);

            LocalItemHandler localItemHandler = new LocalItemHandler(storage, context);

            // From Q on, the item enters storage through a MediaStore URI rather than a raw file
            // path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Uri externalUri = insertIntoMediaStore(new File(filePath), context);
                // The temporary file is deleted right after the copy, so the URI import must not
                // rely on filePath afterwards. It is kept when the insert failed.
                if (externalUri != null) {
                    new File(filePath).delete();
                }
                // The URI is null when the MediaStore insert returned null or any step of
                // insertIntoMediaStore threw; only Crashlytics records that case.
                if (externalUri != null) {
                    // The callback receives the newly imported item and returns Unit.INSTANCE
                    // because it implements a Kotlin function type.
                    localItemHandler.importUri(externalUri, LocalItemHandler.OperationType.Manual, (item) -> {
                        copyMetadata(item, itemBeforeEditing);

                        if (itemKey != 0) {
                            // addItemsToLabel takes a vector of keys, so the single new item id is
                            // wrapped in a one-element Vector.
                            Vector<Long> keys = new Vector<>();
                            Long itemId = (Long) item.getKey();
                            keys.add(itemId);
                            labelActionsHandler.addItemsToLabel(keys, new Labels().getLabelById(itemKey), true);
                        }

                        PhotoEditedBusMessage photoEditedMsg = new PhotoEditedBusMessage((Long) item.getKey());
                        photoEditedMsg.setEdited(itemKey != 0);
                        EventBus.getInstance().post(photoEditedMsg);
                        return Unit.INSTANCE;
                    }).subscribe(DisposableUtils.emptyConsumer(), DisposableUtils.LOG_ERROR);
                } else {
                    FirebaseCrashlytics.getInstance().recordException(new Exception("Failed to retrieve edited image uri"));
                }

            } else {
                // Before Q, the edited file is imported from its path and is not deleted here.
                localItemHandler.importFile(new File(filePath), LocalItemHandler.OperationType.Manual, (item) -> {
                    copyMetadata(item, itemBeforeEditing);

                    if (itemKey != 0) {
                        Vector<Long> keys = new Vector<>();
                        Long itemId = (Long) item.getKey();
                        keys.add(itemId);
                        labelActionsHandler.addItemsToLabel(keys, new Labels().getLabelById(itemKey), true);
                    }

                    PhotoEditedBusMessage photoEditedMsg = new PhotoEditedBusMessage((Long) item.getKey());
                    photoEditedMsg.setEdited(itemKey != 0);
                    EventBus.getInstance().post(photoEditedMsg);
                    return Unit.INSTANCE;
                }).subscribe(DisposableUtils.emptyConsumer(), DisposableUtils.LOG_ERROR);
            }
        } catch (Exception e) {
            AppLogger.error("PhotoEditorManager", () -> "Error handling the edited picture", e);
        }
    }

    /**
     * Overwrites the destination's creation date, modification date and parent folder id with the
     * source's values. Each field index is looked up by name on its own record, so the edited copy
     * keeps the original's dates and folder.
     */
    private void copyMetadata(StorageRecord destination, StorageRecord source) {
        destination.setFieldValue(
                destination.getFieldIndex("creation_date"),
                source.getFieldValue(source.getFieldIndex("creation_date"))
        );
        destination.setFieldValue(
                destination.getFieldIndex("modification_date"),
                source.getFieldValue(source.getFieldIndex("modification_date"))
        );
        destination.setFieldValue(
                destination.getFieldIndex("parent_folder_id"),
                source.getFieldValue(source.getFieldIndex("parent_folder_id"))
        );
    }

    /**
     * Inserts an image row with IS_PENDING set to 1, so MediaStore hides the entry until the bytes
     * are written, then copies the file and clears the flag. The MIME type comes from the file
     * extension; for example, "edit.jpg" is looked up as "jpg". Any Throwable yields null, and a
     * null from insert is returned as is.
     */
    private Uri insertIntoMediaStore(File file, Context context) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.ImageColumns.SIZE, file.length());
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE,
                PlatformLocator.getUrlHelper().getMimeType(StringUtils.getFileExtension(file.getName()))
        );

        values.put(MediaStore.Images.ImageColumns.IS_PENDING, 1);

        ContentResolver resolver = context.getContentResolver();

        try {
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                OutputStream stream = resolver.openOutputStream(uri);
                if (stream != null) {
                    copyFile(file, stream);
                    values.clear();
                    // The Video column constant names the same is_pending column that MediaColumns
                    // defines for images, so this clears the flag set earlier.
                    values.put(MediaStore.Video.VideoColumns.IS_PENDING, 0);
                    resolver.update(uri, values, null, null);
                }
            }
            return uri;
        } catch (Throwable error) {
            AppLogger.error("PhotoEditorManager", () -> "Failed to add item to media provider", error);
            return null;
        }
    }

    /**
     * Availability is decided by a freshly created editor instance.
     */
    public boolean isEditorSupported() {
        return NoOpPhotoEditor.create().isAvailable();
    }

    /**
     * Closes both streams, including the caller's output stream. Read and write errors are printed
     * and rethrown, so a partial copy never goes on to clear the pending flag.
     */
    private void copyFile(File file, OutputStream stream) {
        try {
            // Copies in 1 KB chunks; the loop stops when read returns -1 at end of file.
            byte[] buf = new byte[1024];
            InputStream in = new FileInputStream(file);
            try {
                int len;
                while ((len = in.read(buf)) > 0) {
                    stream.write(buf, 0, len);
                }
            } finally {
                stream.close();
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
}
