/*
 * Static helpers that check a player options map before use and build audio asset entries. One
 * prepares a shared directory named in the options, one fills a default subscriber ID, checks
 * mandatory keys and saves the ID to preferences, and one validates audio details and packs them
 * into a map.
 */
package com.altarel.realtimes.sdksupport;

import com.altarel.IMP.configuration.PreferenceStore;
import com.altarel.realtimes.RealTimesException;
import com.altarel.realtimes.StoryPlayer;
import com.altarel.util.IMPUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SdkHelper {

    public static void ensureSharedDirectory(Map<String, Object> options,
                                             String sharedDirOptionKey,
                                             boolean createNoMediaFile)
            throws RealTimesException {
        if (!options.keySet().contains(sharedDirOptionKey)) {
            throw new RealTimesException("Expecting a shared to be passed to the player");
        }
        // The option value is cast straight to File, so any other type fails with
        // ClassCastException.
        File sharedDir = (File) options.get(sharedDirOptionKey);
        boolean exists = sharedDir.exists();
        if (exists && sharedDir.isFile()) {
            throw new RealTimesException("Shared directory location exists and it is a file");
        }
        if (!exists) {
            if (!sharedDir.mkdirs()) {
                throw new RealTimesException("Unable to create shared directory");
            }
        }
        // setWritable and setReadable with ownerOnly false open the directory to every user, while
        // setExecutable(true) applies to the owner only; the check below confirms this process
        // ended up with all three rights.
        sharedDir.setWritable(true, false);
        sharedDir.setReadable(true, false);
        sharedDir.setExecutable(true);
        if (!sharedDir.canRead() || !sharedDir.canWrite() || !sharedDir.canExecute()) {
            throw new RealTimesException("Insufficient privileges on shared directory");
        }
        if (!createNoMediaFile) {
            return;
        }
        // create the nomedia file
        File nomedia = new File(sharedDir, ".nomedia");
        // An existing .nomedia file is kept as is, so repeated calls succeed without touching it.
        if (nomedia.exists()) {
            return;
        }
        try {
            if (!nomedia.createNewFile()) {
                throw new RealTimesException("Shared directory not writable");
            }
        } catch (IOException e) {
            // The IOException is wrapped so callers only deal with RealTimesException, with the
            // IOException kept as its cause.
            RealTimesException e1 = new RealTimesException("Shared directory not writable");
            e1.initCause(e);
            throw e1;
        }
    }

    public static void validateOptions(Map<String, Object> options) throws RealTimesException {
        Set<String> keySet = options.keySet();
        // Default subscriber ID when none is given
        String subscriber_id = (String) options.get(StoryPlayer.OPTION_SUBSCRIBER_ID);
        if (subscriber_id == null) {
            options.put(StoryPlayer.OPTION_SUBSCRIBER_ID, "32768");
        }

        // check the set of mandatory options.
        for (String mandatoryOption : StoryPlayer.MANDATORY_OPTIONS) {
            if (!keySet.contains(mandatoryOption)) {
                throw new RealTimesException("Mandatory option not passed to StoryPlayer. Please refer to documentation");
            }
        }
        // The subscriber ID, given or defaulted, is saved to preferences only after every
        // mandatory option is found.
        PreferenceStore.putString("SDK_Caller.subscriber.id", (String) options.get(StoryPlayer.OPTION_SUBSCRIBER_ID));
    }

    public static Object createAudioAsset(String audioAsset, int artworkId, String title, String artist) {
        return createAudioAsset(audioAsset, artworkId, title, artist, "Other");
    }

    /**
     * Title and genre must be non-blank while artist may be empty but not null; the result is a
     * HashMap returned as Object, with artworkId boxed as an Integer. The four-argument overload
     * passes genre "Other".
     */
    public static Object createAudioAsset(String audioAsset, int artworkId, String title, String artist, String genre) {
        if (IMPUtil.isBlank(audioAsset)) {
            throw new IllegalArgumentException("audioAsset must not be null or empty");
        }
        if (IMPUtil.isBlank(title)) {
            throw new IllegalArgumentException("title must not be null or empty");
        }
        if (artist == null) {
            throw new IllegalArgumentException("artist must not be null");
        }
        if (IMPUtil.isBlank(genre)) {
            throw new IllegalArgumentException("genre must not be null or empty");
        }
        HashMap<String, Object> audioAssetDictionary = new HashMap<>();
        audioAssetDictionary.put("audioAsset", audioAsset);
        audioAssetDictionary.put("artworkId", Integer.valueOf(artworkId));
        audioAssetDictionary.put("title", title);
        audioAssetDictionary.put("artist", artist);
        audioAssetDictionary.put("genre", genre);
        return audioAssetDictionary;
    }
}
