/*
 * Describes the audio media type to the plugin framework. It supplies an AudioTupleFiller to map
 * synced items into storage records, opens items with the track screen controller, and reports
 * fixed identifiers and capability flags. The accepted file extensions depend on the server's SAPI
 * version, which getServerVersion reads from the capabilities of the shared Controller instance;
 * subclasses may override that lookup.
 */
package app.cache.audio;

import app.media.MediaTypePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.OpenItemScreenController;
import com.gallavio.client.controller.OpenTrackScreenController;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.controller.UnknownSapiVersionException;
import com.gallavio.client.source.FolderItemHandler;
import com.gallavio.client.source.FolderSourceStore;
import com.gallavio.util.MediaStore2;
import com.gallavio.util.Version;

public abstract class AudioSource extends MediaTypePlugin {

    /**
     * Base extension list, used for older servers and whenever the server version is unknown.
     */
    private static final String[] shortExtensions = new String[] {
            "mp3",
            "aac",
            "m4a",
    };
    private static final String[] extendedExtensions = new String[] {
            "mp3",
            "aac",
            "m4a",
            "3gp",
            "wav",
    };

    @Override
    public FolderItemHandler createItemMapper(FolderSourceStore folderSourceStore, MediaStore2 mediaStore2) {
        return new AudioTupleFiller(folderSourceStore, mediaStore2);
    }

    @Override
    public OpenItemScreenController getActionHandler() {
        return new OpenTrackScreenController();
    }

    @Override
    public String getTypeId() {
        return "audio";
    }

    @Override
    public String getTypeLabel() {
        return "audios";
    }

    @Override
    public String getDescription() {
        return "music";
    }

    @Override
    public boolean supportsPreview() {
        return false;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public String[] getSupportedMimeTypes() {
        try {
            // Servers from SAPI 20.0.1.1 on accept the extended format list
            Version serverVersion = getServerVersion();
            return serverVersion.compareTo(Version.parse("20.0.1.1")) >= 0 ? extendedExtensions : shortExtensions;
        } catch (UnknownSapiVersionException e) {
            return shortExtensions;
        }
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    protected Version getServerVersion() throws UnknownSapiVersionException {
        ServerCaps caps = ServerCaps.of(Controller.getInstance());
        return caps.getSapiVersion();
    }
}
