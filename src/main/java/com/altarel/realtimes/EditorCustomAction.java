package com.altarel.realtimes;

/**
 * The application's own action for an edited photo or collage, registered with
 * {@link RealTimesSDK#initEditorCustomAction(EditorCustomAction)}.
 */
public interface EditorCustomAction {

    /**
     * Runs the action for the file that the editor saved.
     *
     * @param editorType the editor that asks for the action
     * @param action     the action chosen by the user
     * @param path       path of the saved file
     */
    void execute(EditorType editorType, EditorAction action, String path);
}
