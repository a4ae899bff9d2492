package app.core.editor;

import java.util.Collections;
import java.util.List;

/**
 * The photo editor tools added beside the built-in ones.
 */
public final class PluginRegistry {

    private PluginRegistry() {
    }

    /**
     * No extra tool ships with the app, so the list is empty; the built-in tools are the options
     * that the photo editor adds itself.
     */
    public static List<EditorPlugin> getPlugins() {
        return Collections.emptyList();
    }
}
