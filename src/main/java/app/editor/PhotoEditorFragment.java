/*
 * Fragment base that holds its host context as the photo editor between attach and detach, and
 * lets subclasses hide every action button except confirm.
 */
package app.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.altarel.realtimes.photoutils.editor.PhotoEditor;

import bd.com.robi.mydrive.R;

/**
 * Base class for photo editor fragments.
 */
public class PhotoEditorFragment extends Fragment {
    protected EditorHost photoEditor;

    /**
     * The view must contain all four buttons; a missing id makes `findViewById` return null and
     * the call throws.
     */
    protected void hideButtonsExceptConfirm(View view) {
        view.findViewById(R.id.save_photo_button).setVisibility(View.GONE);
        view.findViewById(R.id.custom_button).setVisibility(View.GONE);
        view.findViewById(R.id.confirm_button).setVisibility(View.VISIBLE);
        view.findViewById(R.id.share_button).setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must be a `PhotoEditor`, or the cast throws `ClassCastException`.
        photoEditor = (PhotoEditor) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, so code running outside the attached period must expect null.
        photoEditor = null;
    }

    /**
     * Empty here, so calls do nothing unless a subclass overrides it.
     */
    public void showBitmap(Bitmap bitmap, boolean reset) {
    }
}
