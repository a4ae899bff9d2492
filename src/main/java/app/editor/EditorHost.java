package app.editor;

import android.graphics.Bitmap;

import androidx.exifinterface.media.ExifInterface;

import com.altarel.IMP.eventtracker.PhotoEditorEvent;
import com.altarel.realtimes.photoutils.editor.PhotoEditorOptions;

/**
 * The activity that hosts the photo editor fragments: it holds the photo being edited and takes
 * the result of each editor.
 */
public interface EditorHost {

    /**
     * The photo as edited so far; null until it is loaded.
     */
    Bitmap getBitmap();

    /**
     * The usage event that the editors add to.
     */
    PhotoEditorEvent getBroadcastEvent();

    /**
     * The exif data of the source photo; null when it could not be read.
     */
    ExifInterface getExif();

    /**
     * The name of the photo being edited.
     */
    String getName();

    PhotoEditorOptions getOptions();

    /**
     * The edited photo was saved to imagePath (null when nothing was saved).
     */
    void onComplete(String imagePath);

    /**
     * Shows the given editor over the photo.
     */
    void onEditOption(PhotoEditorFragment editorFragment);

    /**
     * The active editor finished with the edited bitmap, or with an error.
     */
    void onEditResult(Bitmap editedBitmap, Exception e);

    /**
     * The active editor was left without a change.
     */
    void onEditResultCancel();

    /**
     * Runs the runnable on the main thread while the host is alive.
     */
    void postOnUI(Runnable runnable);
}
