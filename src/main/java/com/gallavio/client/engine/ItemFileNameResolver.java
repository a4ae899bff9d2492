/*
 * Chooses a local file name for a stored item. Items whose origin is "facebook" get a name built
 * from the creation date and the remote URL's extension; all others use the name column. Column
 * lookups that throw IllegalArgumentException fall back instead of failing.
 */
package com.gallavio.client.engine;

import com.gallavio.client.source.StorageRecord;

public class ItemFileNameResolver {

    private static String buildFacebookFileName(StorageRecord item) {
        Long date;
        String remoteUrl;
        try {
            date = item.getLong(item.getColumnIndex("creation_date"));
            remoteUrl = item.getNullableString(item.getColumnIndex("item_remote_url"));
        }catch (IllegalArgumentException ex) {
            // If either column lookup throws, date becomes 0 and the URL null, giving
            // "IMG_0.jpeg".
            date = 0L;
            remoteUrl = null;
        }

        // Date 1700 with the URL "x/p.mp4?s=1" gives "VID_1700.mp4"; any extension other than jpg
        // or mp4 gives a ".jpeg" name.
        if (getFileExtension(remoteUrl).equals("jpg") ){
            return "IMG_" + Long.toString(date) + ".jpg";
        }else if (getFileExtension(remoteUrl).equals("mp4") ){
            return "VID_" + Long.toString(date) + ".mp4";
        }
        return "IMG_" + Long.toString(date) + ".jpeg";
    }

    public static String getFileName(StorageRecord item){

        try {
            String origin = item.getString(item.getColumnIndex("origin"));
            if ("facebook".equals(origin)){
                return buildFacebookFileName(item);
            }
        } catch (IllegalArgumentException ignored) {

        }

        try {
            return item.getString(item.getColumnIndex("name"));
        } catch (IllegalArgumentException e) {
            // Null when the item has no name column.
            return null;
        }
    }

    public static String getFileExtension(String uri) {
        if (uri == null) {
            return "";
        }
        // The extension ends at an encoded "%3F" if present, else at "?", else at the end:
        // "a/b.jpg%3Fs=1" gives "jpg" and "a/b" gives "".
        String sep = "%3F";
        int uriStart = uri.indexOf(sep);
        if (uriStart == -1) {
            uriStart = uri.indexOf("?");
            if (uriStart == -1) {
                uriStart = uri.length();
            }
        }
        int lastSeparatorIndex = uri.substring(0, uriStart).lastIndexOf(".");
        if (lastSeparatorIndex != -1 && lastSeparatorIndex + 1 < uriStart) {
            return uri.substring(lastSeparatorIndex + 1, uriStart);
        }
        return "";
    }
}
