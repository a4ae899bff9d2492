package app.core.editor;

import android.content.Context;

import app.editor.PhotoEditorFragment;

/**
 * A tool of the photo editor: its toolbar entry and the editor fragment it opens.
 */
public interface EditorPlugin {

    int getId();

    int getLabelRes();

    int getIconRes();

    /**
     * Whether the tool is offered in the given context.
     */
    boolean isEnabled(Context context);

    PhotoEditorFragment createFragment();
}
