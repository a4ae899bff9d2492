package com.altarel.IMP.activity.gallery;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import com.altarel.IMP.medialibrary.RealTimesGroup;

/**
 * Presents one story at a time in the story editor, over the content of the calling activity,
 * and shows a spinner while a story is being prepared for it.
 */
public final class GalleryViewController {

    private static StoryEditor activeEditor;
    private static ProgressBar preparationSpinner;

    private GalleryViewController() {
    }

    /**
     * Opens the story editor for the story; an editor already open is closed first.
     */
    public static void playStory(RealTimesGroup group, Activity activity) {
        if (activeEditor != null) {
            activeEditor.close();
        }
        activeEditor = new StoryEditor((FragmentActivity) activity, group);
        activity.setContentView(activeEditor.getView());
        activeEditor.start();
    }

    public static boolean isPresentationActive() {
        return activeEditor != null;
    }

    /**
     * The open story editor handles back first.
     * @return true when the editor took the key
     */
    public static boolean onBackPressed() {
        return activeEditor != null && activeEditor.onBackKeyPressed();
    }

    public static void showPreparationSpinnerForTargetGroup(RealTimesGroup group, Activity activity) {
        hidePreparationSpinner();
        preparationSpinner = new ProgressBar(activity);
        preparationSpinner.setIndeterminate(true);
        activity.addContentView(preparationSpinner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    static void hidePreparationSpinner() {
        if (preparationSpinner != null && preparationSpinner.getParent() instanceof ViewGroup) {
            ((ViewGroup) preparationSpinner.getParent()).removeView(preparationSpinner);
        }
        preparationSpinner = null;
    }

    static void onEditorClosed(StoryEditor editor) {
        if (activeEditor == editor) {
            activeEditor = null;
        }
    }
}
