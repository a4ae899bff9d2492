/*
 * Item for plain files; the constructor fixes its media type to File.
 */
package com.gallavio.media.model;

public class File extends Item {

    public File() {
        setMediatype(MediaType.File);
    }

}
