/*
 * Item for pictures; the constructor fixes its media type to Picture.
 */
package com.gallavio.media.model;

public class Picture extends Item {

    public Picture() {
        setMediatype(MediaType.Picture);
    }

}
