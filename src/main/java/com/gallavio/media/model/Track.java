/*
 * Item for audio tracks; the constructor fixes its media type to Music.
 */
package com.gallavio.media.model;

public class Track extends Item {

    public Track() {
        setMediatype(MediaType.Music);
    }

}
