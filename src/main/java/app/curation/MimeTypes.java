package app.curation;

import com.altarel.util.PathUtils;

import java.util.HashMap;

/**
 * Method table for MIME type operations.
 *
 */
public final class MimeTypes {
    /**
     * These lists feed getTypeFromExtension only and are separate from the MIME registrations
     * below.
     */
    private static String[] audioExtensions = {
            "aac", "wma", "m4a", "mp3", "wav", "ra", "aif", "aiff"
    };

    private static String[] videoExtensions = {
            "3gp", "3gpp", "m4v", "mp4", "wmv", "asf", "avi", "divx", "mkv", "mov", "flv", "rm", "rv", "rmvb"
    };

    private static String[] imageExtensions = {
        "png", "bmp", "bm", "jpeg", "jpg", "jpe", "webp", "jp2", "tif", "tiff", "gif", "pict", "heif", "heic"
    };

    /**
     * MIME type info.
     */
    private static class MimeInfo {
        /** the container identifier */
        public int container;

        /** the canonical extension */
        public String extension;
    }

    /** the table of MIME type definitions */
    private static HashMap<String, MimeInfo> mimeInfos = new HashMap<String, MimeInfo>();

    /** the table of container codec IDs */
    private static HashMap<String, Integer> containerCodecIds;

    /** the table of video codec IDs */
    private static HashMap<String, Integer> videoCodecIds;

    /** the table of audio codec IDs */
    private static HashMap<String, Integer> audioCodecIds;

    static {
        // media types: 0 audio, 1 video, 2 image

        // audio
        registerMimeType("audio/mpeg", 0, 7, new String[] { "mp3" }, null);
        // Aliases of one MIME type repeat the same media type and container so lookups agree
        // whichever alias a file reports.
        registerMimeType("audio/mpeg3", 0, 7, new String[] { "mp3" }, null);
        registerMimeType("audio/x-mpeg-3", 0, 7, new String[] { "mp3" }, null);
        registerMimeType("audio/x-pn-realaudio", 0, 9, new String[] { "ra" }, null);
        // A container of -1 marks a type with no container identifier.
        registerMimeType("audio/aiff", 0, -1, new String[] { "aiff", "aif" }, "aiff");
        registerMimeType("audio/x-aiff", 0, -1, new String[] { "aiff", "aif" }, "aiff");

        // images
        registerMimeType("image/png", 2, 16, new String[] {"png"}, null);
        registerMimeType("image/jpeg", 2, 14, new String[] { "jpeg", "jpg", "jpe" }, "jpg");
        registerMimeType("image/pjpeg", 2, 14, new String[] { "jpeg", "jpg", "jpe" }, "jpg");
        // The duplicated extension has no effect since only the canonical or first entry is
        // stored.
        registerMimeType("image/jpeg2000", 2, 19, new String[] { "jp2", "jp2" }, "jp2");
        registerMimeType("image/gif", 2, 15, new String[] { "gif" }, null);
        registerMimeType("image/bmp", 2, 18, new String[] {"bmp", "bm"}, "bmp");
        registerMimeType("image/x-windows-bmp", 2, 18, new String[] {"bmp", "bm"}, "bmp");
        registerMimeType("image/tiff", 2, 17, new String[] {"tif", "tiff"}, "tiff");
        registerMimeType("image/heif", 2, 20, new String[] {"heif", "heic"}, "heif");
        registerMimeType("image/heic", 2, 20, new String[] {"heic"}, "heic");

        // video
        registerMimeType("video/mpeg", 1, -1, new String[0], null);
        registerMimeType("video/mp4", 1, 1, new String[] { "mp4" }, null);
        registerMimeType("video/ogg", 1, -1, new String[0], null);
        registerMimeType("video/quicktime", 1, 2, new String[] { "mov" }, null);
        // This registration pairs the WebM video type with its own extension.
        registerMimeType("video/webm", 1, 12, new String[] { "webm" }, null);
        registerMimeType("video/x-matroska", 1, 5, new String[] { "mkv" }, null);
        registerMimeType("video/x-ms-wmv", 1, 10, new String[] { "wmv" }, null);
        registerMimeType("video/flv", 1, 6, new String[] { "flv" }, null);
        registerMimeType("video/x-flv", 1, 6, new String[] { "flv" }, null);
        registerMimeType("application/vnd.rn-realmedia", 1, 9, new String[] { "rm", "rmvb", "rv" }, "rv");
        registerMimeType("video/3gpp", 1, 1, new String[] { "3gp", "3gpp" }, "3gpp");
        registerMimeType("video/3gpp2", 1, 1, new String[] { "3gp", "3gpp" }, "3gpp");
        registerMimeType("application/x-troff-msvideo", 1, 4, new String[] { "avi" }, null);
        registerMimeType("video/x-msvideo", 1, 4, new String[] { "avi" }, null);
        registerMimeType("video/avi", 1, 4, new String[] { "avi" }, null);

        // container codecs
        containerCodecIds = new HashMap<String, Integer>(29);
        containerCodecIds.put("mp4", 1);
        containerCodecIds.put("mov", 2);
        containerCodecIds.put("dmf", 3);
        containerCodecIds.put("avi", 4);
        containerCodecIds.put("mkv", 5);
        containerCodecIds.put("flv", 6);
        containerCodecIds.put("mp3", 7);
        containerCodecIds.put("ts", 8);
        containerCodecIds.put("m2ts", 8);
        containerCodecIds.put("bmp", 18);
        containerCodecIds.put("rm", 9);
        containerCodecIds.put("rv", 9);
        containerCodecIds.put("rmvb", 9);
        containerCodecIds.put("wmv", 10);
        containerCodecIds.put("wma", 10);
        containerCodecIds.put("jpg", 14);
        containerCodecIds.put("jpeg", 14);
        containerCodecIds.put("jpe", 14);
        containerCodecIds.put("jif", 14);
        containerCodecIds.put("jfif", 14);
        containerCodecIds.put("jp2", 19);
        containerCodecIds.put("gif", 15);
        containerCodecIds.put("png", 16);
        containerCodecIds.put("mpegps", 11);
        containerCodecIds.put("mpegraw", 13);
        containerCodecIds.put("tif", 17);
        containerCodecIds.put("tiff", 17);
        containerCodecIds.put("heif", 20);
        containerCodecIds.put("heic", 20);

        // video codecs
        videoCodecIds = new HashMap<String, Integer>(13);
        // Video codec IDs are distinct powers of two, so they can be combined as bit flags.
        videoCodecIds.put("h264", 1);
        videoCodecIds.put("mpeg4", 2);
        videoCodecIds.put("vp6", 4);
        videoCodecIds.put("vp8", 8);
        videoCodecIds.put("rv7", 16);
        videoCodecIds.put("rv8", 32);
        videoCodecIds.put("rv9", 64);
        videoCodecIds.put("wmv1", 128);
        videoCodecIds.put("wmv2", 256);
        videoCodecIds.put("wmv3", 512);
        videoCodecIds.put("vc1", 1024);
        videoCodecIds.put("mp43", 2048);
        videoCodecIds.put("div2", 4096);

        // audio codecs
        audioCodecIds = new HashMap<String, Integer>();
        // Audio codec IDs are also single-bit values from 1 to 512.
        audioCodecIds.put("aac", 1);
        audioCodecIds.put("mp3", 2);
        audioCodecIds.put("ac3", 4);
        audioCodecIds.put("raac", 8);
        audioCodecIds.put("cook", 16);
        audioCodecIds.put("sipr", 32);
        audioCodecIds.put("atrc", 64);
        audioCodecIds.put("ralf", 128);
        audioCodecIds.put("161", 256);
        audioCodecIds.put("162", 512);
    }

    /**
     * Retrieves the container identifier registered for the specified MIME type.
     * @param mimeType the MIME type to retrieve a container identifier for.
     * @return the container identifier, 0 for a null or empty MIME type, or -1 if the MIME type is unknown.
     */
    public static int getContainerType(String mimeType) {
        // Null or empty input returns 0, which is also the audio media type, so callers cannot
        // tell them apart.
        if (mimeType == null || mimeType.length() == 0) {
            return 0;
        }

        MimeInfo mi = findMimeInfo(mimeType);
        // The value returned is the stored container identifier; the media type is not stored.
        return mi != null ? mi.container : -1;
    }

    /**
     * Returns 1 for video, 0 for audio, 2 for image and -1 when the extension is in none of the
     * lists; matching ignores case.
     */
    public static int getTypeFromExtension(String path) {
        String extension = PathUtils.getExtension(path);
        for (String e : videoExtensions) {
            if (e.equalsIgnoreCase(extension)) {
                return 1;
            }
        }

        for (String e : audioExtensions) {
            if (e.equalsIgnoreCase(extension)) {
                return 0;
            }
        }

        for (String e : imageExtensions) {
            if (e.equalsIgnoreCase(extension)) {
                return 2;
            }
        }

        return -1;
    }

    /**
     * Retrieves the <code>MimeInfo</code> object that corresponds to the specified MIME type.
     * @param mimeType the MIME type to retrieve a MIME info object for.
     * @return the <code>MimeInfo</code> object for the specified MIME type, or <code>null</code> if the MIME type
     *         is unknown.
     */
    private static MimeInfo findMimeInfo(String mimeType) {
        // Keys are looked up in lower case, so registrations must use lower-case MIME types to be
        // found.
        return mimeType != null ? mimeInfos.get(mimeType.toLowerCase()) : null;
    }

    /**
     * Retrieves the canonical extension for the specified MIME type.
     * @param mimeType the MIME type to retrieve an extension for.
     * @return the canonical extension for the specified MIME type, or <code>null</code> if the MIME type is unknown.
     */
    public static String getExtension(String mimeType) {
        MimeInfo mi = findMimeInfo(mimeType);
        return mi != null ? mi.extension : null;
    }

    /**
     * Registers a MIME type.
     * @param mimeType the MIME type to register.
     * @param type the media type identifier.
     * @param container the container identifier, stored for the MIME type.
     * @param extensions the extensions for the specified MIME type.
     * @param canonical the canonical extension for the specified MIME type, or <code>null</code> to use the first
     *                  extension in <code>extensions</code>.
     */
    private static void registerMimeType(String mimeType, int type, int container, String[] extensions, String canonical) {
        MimeInfo mi = new MimeInfo();
        // Only the container is kept; the media type argument is not stored.
        mi.container = container;
        // Canonical wins, else the first extension, else null for an empty array.
        mi.extension = canonical != null ? canonical : extensions.length > 0 ? extensions[0] : null;
        // A later registration of the same MIME type replaces the earlier one.
        mimeInfos.put(mimeType, mi);
    }

}
