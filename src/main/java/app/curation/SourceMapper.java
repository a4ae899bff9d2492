/*
 * Maps a source name, ignoring case, to a single bit flag: exact names for the camera and social
 * sources, a prefix test for the last group, and 0 for null, empty or unknown names. Example:
 * "Android_Camera" lowers to a camera name and yields 16.
 */
package app.curation;

public final class SourceMapper {
    public static int sourceFlags(String s) {
        int sourceFlags = 0;
        if (s != null && s.length() > 0) {
            String lowerCase = s.toLowerCase();
            if (lowerCase.equals("facebook")) {
                sourceFlags = 2;
            } else if (lowerCase.equals("facebook_liked")) {
                sourceFlags = 32;
            } else if (lowerCase.equals("facebook_shared")) {
                sourceFlags = 64;
            } else if (lowerCase.equals("ioscam") || lowerCase.equals("ios_camera") || lowerCase.equals("android_camera") || lowerCase.equals("camera_roll")) {
                sourceFlags = 16;
            } else if (lowerCase.startsWith("realtimes") || lowerCase.startsWith("real_times")) {
                sourceFlags = 256;
            }
        }
        return sourceFlags;
    }
}
